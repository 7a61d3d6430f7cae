/*
 * Receives connectivity broadcasts for WebViewActivity and reports whether the active network is
 * connected.
 */
package com.torlavo.kouzidai

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.torlavo.kouzidai.ui.activity.WebViewActivity

/**
 * Tells the page whether the device is online whenever connectivity changes.
 */
class NetReceiver(private val activity: WebViewActivity) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the chain yields null, which the == true check turns into false.
        @Suppress("DEPRECATION")
        activity.onConnectChange(manager.activeNetworkInfo?.isConnected == true)
    }
}
