/*
 * Tells whether a package is installed by asking PackageManager for its info;
 * NameNotFoundException means absent, and flag 0 asks for no extra details.
 */
package com.torlavo.kouzidai.utils

import android.content.Context
import android.content.pm.PackageManager

object AndroidUtil {
    /**
     * True when the package is installed.
     */
    fun isApplicationAvilible(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
