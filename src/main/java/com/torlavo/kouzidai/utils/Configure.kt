/*
 * Holds the request codes shared by the WebView file pickers and the overlay permission flow, plus
 * the home-state value.
 */
package com.torlavo.kouzidai.utils

object Configure {
    // 应用状态：为此值时启动页打开H5首页，否则打开原生首页
    private const val WEB_VIEW_HOME_STATE = 2

    const val ACTION_MANAGE_OVERLAY_PERMISSION_CODE = 1001
    const val REQUEST_SELECT_FILE = 1002
    const val FILECHOOSER_RESULTCODE = 1003

    fun isWebViewHome(): Int = WEB_VIEW_HOME_STATE
}
