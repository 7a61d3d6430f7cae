/*
 * Keeps at most one of two views in the WindowManager as an overlay, tracked in shownView. Every
 * swap removes the current view before adding the next.
 */
package com.torlavo.kouzidai.widget

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.WindowManager

/**
 * A window over other apps: the mini view shows first, a tap on it swaps in the detail view and
 * turnMini() swaps back.
 */
class FloatWindow(context: Context, private val detailView: View, private val miniView: View) {
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private val density = context.resources.displayMetrics.density
    private var shownView: View? = null

    init {
        miniView.setOnClickListener { swapTo(detailView) }
    }

    fun show() {
        // Adds only when nothing is shown, so repeated calls never stack a second window.
        if (shownView == null) {
            add(miniView)
        }
    }

    fun turnMini() {
        swapTo(miniView)
    }

    fun dismiss() {
        // removeView runs only for a view this class added; shownView is cleared either way, so a
        // later show adds again.
        shownView?.let { windowManager.removeView(it) }
        shownView = null
    }

    private fun swapTo(view: View) {
        dismiss()
        add(view)
    }

    private fun add(view: View) {
        val params = WindowManager.LayoutParams()
        // From Android O apps must use TYPE_APPLICATION_OVERLAY for such windows; older releases
        // take the phone type.
        params.type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        params.format = PixelFormat.RGBA_8888
        // Not focusable, so key input goes on to whatever is underneath.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        if (view === miniView) {
            params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
            params.width = WindowManager.LayoutParams.WRAP_CONTENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        } else {
            params.gravity = Gravity.CENTER
            // The detail size is in dp: at density 2.0 it is 560 by 800 pixels.
            params.width = (280 * density).toInt()
            params.height = (400 * density).toInt()
        }
        windowManager.addView(view, params)
        shownView = view
    }
}
