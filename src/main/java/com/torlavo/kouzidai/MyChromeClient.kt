/*
 * Passes WebView progress and titles on to WebViewActivity and opens a system picker when the page
 * asks for a file. Each picker path parks the WebView's ValueCallback in a public field and starts
 * an activity for result with a code from Configure. The activity's result handler has to pick the
 * field by request code and invoke it to hand the choice back to the page.
 */
package com.torlavo.kouzidai

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.utils.Configure

/**
 * Page progress and titles for WebViewActivity, and the page's file input; the chosen file comes
 * back through WebViewActivity.onActivityResult.
 */
class MyChromeClient(private val activity: WebViewActivity) : WebChromeClient() {
    val REQUEST_SELECT_FILE = Configure.REQUEST_SELECT_FILE
    val FILECHOOSER_RESULTCODE = Configure.FILECHOOSER_RESULTCODE
    var mUploadMessage: ValueCallback<Uri>? = null
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        activity.onWebProgress(newProgress)
        super.onProgressChanged(view, newProgress)
    }

    override fun onReceivedTitle(view: WebView?, title: String?) {
        super.onReceivedTitle(view, title)
        // A page title replaces the activity title only while isTitleAuto is set; a null title
        // leaves the current one.
        if (activity.isTitleAuto && title != null) {
            activity.title = title
        }
    }

    override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
        uploadMessage = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE)
        return true
    }

    // 旧版WebView的文件选择
    fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        // This path always asks for images, whatever acceptType requests.
        i.type = "image/*"
        activity.startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE)
    }
}
