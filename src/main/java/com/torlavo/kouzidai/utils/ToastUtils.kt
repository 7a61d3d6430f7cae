/*
 * Shows a short toast, and does nothing at all when the context is null.
 */
package com.torlavo.kouzidai.utils

import android.content.Context
import android.widget.Toast

object ToastUtils {
    fun showShort(context: Context?, text: CharSequence) {
        context?.let { Toast.makeText(it, text, Toast.LENGTH_SHORT).show() }
    }
}
