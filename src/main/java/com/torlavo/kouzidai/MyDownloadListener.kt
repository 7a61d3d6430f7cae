package com.torlavo.kouzidai

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.DownloadListener

/**
 * A download that a page starts goes to the browser.
 */
class MyDownloadListener(private val activity: Activity) : DownloadListener {
    override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
