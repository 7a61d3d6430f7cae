/*
 * Routes link clicks for WebViewActivity's page and reports page progress back to it:
 * onPageStarted records the current URL and onPageFinished hides the progress bar.
 */
package com.torlavo.kouzidai

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.torlavo.kouzidai.ui.activity.WebViewActivity

import kotlinx.android.synthetic.main.activity_webview.*

/**
 * http(s) links load in the WebView, tbopen links stay with the page when Taobao is absent, and
 * other schemes go to the app that handles them.
 */
class MyWebClient(private val activity: WebViewActivity) : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // With a null request the call chain yields the text "null", which falls through to the
        // intent path below.
        val url = request?.url.toString()
        // The prefix covers both http and https; loading here and returning true keeps navigation
        // inside this WebView.
        if (url.startsWith("http")) {
            view?.loadUrl(url)
            return true
        } else if (url.startsWith("tbopen") && !activity.taobaoIsInstall) {
            return false
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // A scheme that no installed app resolves is dropped, yet true is still returned, so the
        // WebView never tries to load it.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        }
        return true
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        activity.currentPageUrl = url
        super.onPageStarted(view, url, favicon)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        activity.progressBar.visibility = ProgressBar.GONE
        super.onPageFinished(view, url)
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        handler?.cancel() // 证书校验失败时终止加载
    }
}
