// Stand-in for the Kotlin Android Extensions accessors of layout activity_webview.
package kotlinx.android.synthetic.main.activity_webview

import android.app.Activity
import android.support.v4.app.Fragment
import android.webkit.WebView
import android.widget.ProgressBar

import com.torlavo.kouzidai.R

import kotlinx.android.synthetic.main.syntheticView

/**
 * Each read searches by id anew, whereas the plugin cached found views.
 */
val Activity.webview: WebView get() = syntheticView(R.id.webview)
val Activity.progressBar: ProgressBar get() = syntheticView(R.id.progressBar)

val Fragment.webview: WebView get() = syntheticView(R.id.webview)
val Fragment.progressBar: ProgressBar get() = syntheticView(R.id.progressBar)
