/*
 * A thin Log.d wrapper; the one-argument form logs under the fixed app tag.
 */
package com.torlavo.kouzidai.utils

import android.util.Log

object LogUtil {
    private const val TAG = "kouzidai"

    fun d(msg: String) {
        d(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }
}
