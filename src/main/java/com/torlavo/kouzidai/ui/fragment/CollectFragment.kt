/*
 * Hosts a web page in a WebView and lets that page drive native features through a JavaScript
 * bridge. initView configures the WebView and its clients, and builds the start URL with app,
 * version and channel query parameters; onResume loads that URL and tells the page it became
 * active. Pages call postMessage with a JSON command whose "method" picks an action: opening
 * screens or settings, playing video, checking permissions or sharing. The command is only acted
 * on after the page URL recorded in onPageStarted is checked. Answers go back through callJs, and
 * file picks wait in a callback field until onActivityResult delivers them.
 */
package com.torlavo.kouzidai.ui.fragment

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.provider.Settings
import android.support.v4.app.NotificationManagerCompat
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import com.meituan.android.walle.WalleChannelReader
import com.torlavo.kouzidai.MainApplication
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.support.ExoPlayerManager
import com.torlavo.kouzidai.ui.activity.UmengShareListener
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.utils.AndroidUtil
import com.torlavo.kouzidai.utils.Configure
import com.umeng.message.PushAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.media.UMusic

import kotlinx.android.synthetic.main.activity_webview.*

import java.net.URLEncoder

import org.json.JSONObject

class CollectFragment : BaseFragment() {

    companion object {
        /**
         * Created once when the companion is initialised, so getInstance hands out this same
         * fragment object on every call.
         */
        private val instance: CollectFragment = CollectFragment()
        fun getInstance(): CollectFragment {
            return instance
        }

    }

    /**
     * Set once a load reaches 100; together with isHome it stops onWebProgress from touching the
     * progress bar again.
     */
    var isFirstLoaded: Boolean = false
    private lateinit var shareListener: UMShareListener
    /**
     * Set to true at the end of initView, so after the first complete load later page loads leave
     * the progress bar alone.
     */
    var isHome: Boolean = false
    var isTitleAuto: Boolean = false
    /**
     * Callback parked by openFileChooser for a single Uri; answered and cleared in
     * onActivityResult under FILECHOOSER_RESULTCODE.
     */
    var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Callback parked by onShowFileChooser for an array of Uris; answered and cleared in
     * onActivityResult under REQUEST_SELECT_FILE.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    private var isGetData: Boolean = false
    /**
     * Filled in initView and read both by the navigation client and by the tbopen bridge command
     * to choose between the native app and a web page.
     */
    var taobaoIsInstall: Boolean = false

    /**
     * Start URL built once in initView, so its _t timestamp stays fixed for every later onResume
     * load; null until initView runs.
     */
    var url: String? = null

    // The page that the WebView shows, read by the bridge on its own thread
    @Volatile
    private var currentPageUrl: String? = null

    override fun getLayoutResId(): Int = R.layout.activity_webview

    override fun initView() {
        shareListener = UmengShareListener()
        // The result is cached here, so an app installed or removed while this fragment lives is
        // not noticed.
        taobaoIsInstall = AndroidUtil.isApplicationAvilible(activity!!, "com.taobao.taobao")
        webview.settings.javaScriptEnabled = true
        webview.settings.allowFileAccess = false  //  不允许访问文件
        webview.settings.domStorageEnabled = true
        webview.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets the WebView decide which HTTP subresources may still load on
            // an HTTPS page, instead of blocking all of them.
            webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of page contents is turned on only for builds whose manifest marks
            // the app debuggable.
            WebView.setWebContentsDebuggingEnabled(activity!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        }
        // Exposes this fragment to page scripts as window.android_wkcon; only methods annotated
        // @JavascriptInterface, here postMessage, can be called from JavaScript.
        webview.addJavascriptInterface(this, "android_wkcon")

        webview.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                Log.i("==== js console ====", consoleMessage?.message() + " -- From line " + consoleMessage?.lineNumber() + " of " + consoleMessage?.sourceId())
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                Log.i("==== progress ==", newProgress.toString())
                // Progress is passed on to onWebProgress, which decides whether the bar should
                // move.
                onWebProgress(newProgress)
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {

                super.onReceivedTitle(view, title)

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)

            override fun onShowFileChooser(mWebView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {

                // The WebView waits on this callback until onActivityResult hands back the chosen
                // files.
                uploadMessage = filePathCallback
                val intent = fileChooserParams.createIntent()
                // Returning true tells the WebView the chooser is handled and that
                // filePathCallback will be answered later.
                startActivityForResult(intent, Configure.REQUEST_SELECT_FILE)

                return true
            }
        }

        WebView.setWebContentsDebuggingEnabled(activity!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        webview.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // This overload is called with a WebResourceRequest, which only exists from
                // Lollipop on; earlier versions return false and the WebView loads the URL itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return false
                }
                val url = request?.url.toString()
                if (url.startsWith("http")) {
                    view?.loadUrl(url)
                    return true
                }
                else if ( url.startsWith("tbopen") && !taobaoIsInstall){
                    // With the tbopen app missing, false lets the WebView try the link itself.
                    return false
                }
                else {
                    // Other schemes go to whatever app declares them; if none resolves, nothing is
                    // started and the WebView still gets false.
                    val uri = Uri.parse(url)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    activity?.let { if (intent.resolveActivity(it.packageManager) != null) it.startActivity(intent) }
                }
                return false

            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Written on the UI thread and read by postMessage on the bridge thread, which is
                // why the field is volatile.
                currentPageUrl = url
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = ProgressBar.GONE
                super.onPageFinished(view, url)
            }


            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel() // 证书校验失败时终止加载
            }
        }
        isHome = true

        val pm = activity?.packageManager

        val info: PackageInfo? = pm?.getPackageInfo(activity?.getPackageName(), 0)
        val applicationName = activity?.getApplicationInfo()?.loadLabel(pm).toString()
        val channel = activity?.getApplicationContext()?.let { WalleChannelReader.getChannel(it) }
        // For example, with versionName 1.2 and versionCode 12 the string ends
        // "&app_ver=1.2&build_ver=12&_t=" followed by the current milliseconds; a null channel is
        // written as the text "null".
        val params = "?from=android&app_name=${URLEncoder.encode(applicationName, "utf-8")}&bundle_id=${activity?.getPackageName()}&channel=$channel&app_ver=${info?.versionName}&build_ver=${info?.versionCode}&_t=${System.currentTimeMillis()}"
        Log.i("==== params ====", params)
        // The query is appended to collectTabUrl before NszdpApi.addUuid is applied to the whole
        // string.
        url = NszdpApi.addUuid(NszdpApi.collectTabUrl + params)
    }

    protected fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String) {
        // Parked until onActivityResult receives FILECHOOSER_RESULTCODE; the chooser only offers
        // images, whatever acceptType says.
        mUploadMessage = uploadMsg
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "File Browser"), Configure.FILECHOOSER_RESULTCODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Configure.REQUEST_SELECT_FILE) {
            // parseResult turns the chooser result into an array of Uris; the callback is then
            // cleared so the same one is not answered twice.
            uploadMessage?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
            uploadMessage = null
        } else if (requestCode == Configure.FILECHOOSER_RESULTCODE) {
            // The single picked Uri, or null when data is null, is delivered to the single-file
            // callback.
            mUploadMessage?.onReceiveValue(data?.data)
            mUploadMessage = null
        }
    }

    /**
     * Moves the progress bar for a load. Values below 100 show the bar: when the bar is under 90
     * and the new value is not ahead of it, the bar only creeps by 5, so 40 with newProgress 30
     * becomes 45. Otherwise the bar jumps to newProgress, for example 40 to 70.
     */
    fun onWebProgress(newProgress: Int) {
        if (isHome && isFirstLoaded) {
            return
        }
        if (newProgress >= 100) {
            isFirstLoaded = true
            progressBar.progress = 100
            progressBar.visibility = ProgressBar.GONE//设置ProgressBar不可见

        } else {
            progressBar.visibility = ProgressBar.VISIBLE//设置ProgressBar可见
            if (progressBar.progress < 90) {
                if (newProgress <= progressBar.progress) {
                    progressBar.incrementProgressBy(5)
                    return
                }
            }
            // The animated setProgress overload is only used above Nougat.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                progressBar.setProgress(newProgress, true)
            } else {
                progressBar.progress = newProgress
            }
        }
    }

    /**
     * Called from page JavaScript on the WebView's bridge thread, not the UI thread, with a JSON
     * string such as {"method":"openLink","url":"..."}.
     */
    @JavascriptInterface
    fun postMessage(opts: String) {
        Log.i("==== onConsole ==", opts)
        // Commands are dropped unless NszdpApi.isOwnPage accepts the page URL last seen in
        // onPageStarted.
        if (!NszdpApi.isOwnPage(currentPageUrl)) return

        // A malformed string or a missing "method" key makes JSONObject throw; a method with no
        // matching branch does nothing.
        val jsonObj = JSONObject(opts)
        val method = jsonObj.get("method").toString()

        when (method) {
            //在webview中打开H5链接；
            "openLink" -> {
                val urlPath = jsonObj.get("url").toString()

                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("url", urlPath)

                val title = if (jsonObj.has("title")) {
                    jsonObj.get("title").toString()
                } else {
                    null
                }
                intent.putExtra("title", title)

                startActivity(intent)
            }
            //已安装淘宝时打开淘宝，否则在webview中打开H5链接；
            "XKZAPP://tbopen" -> {
                var scheme = ""
                val urlPath = jsonObj.get("url").toString()
                val url = if (urlPath.contains("&schemeUrl=")) {
                    scheme = urlPath.substringAfter("&schemeUrl=")
                    urlPath.substringBefore("&schemeUrl=")

                } else {
                    urlPath
                }

                if (taobaoIsInstall){
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    val url = Uri.parse(scheme)
                    intent.data = url
                    // The intent is pinned to an explicit activity class inside the
                    // com.taobao.taobao package.
                    intent.setClassName("com.taobao.taobao",  "com.taobao.tao.detail.activity.DetailActivity")
                    startActivity(intent)
                }else {
                    val intent = Intent(activity, WebViewActivity::class.java)
                    intent.putExtra("url", url)
                    startActivity(intent)
                }
            }
            //打开系统设置
            "systemSetting" -> {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            "setting"->{
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                // Opens the system details screen for this app's own package.
                val uri = Uri.fromParts("package", activity?.application?.packageName, null)
                intent.data = uri
                startActivity(intent)
            }
            //视频播放
            "XKZAPP://avplayer" -> {
                val urlPath = jsonObj.get("url").toString()
                // Hands the URL to the shared ExoPlayerManager instance built from the
                // MainApplication.
                val mainApp = activity?.application as MainApplication
                val manager = ExoPlayerManager.getInstance(mainApp)
                manager.playVedio(urlPath)

            }
            "checkAuth" -> {
                val target = jsonObj.get("target").toString()
                var auth = true
                // Only the "notification" target is actually checked; any other target is reported
                // as granted.
                when (target) {
                    "notification" -> {
                        auth = NotificationManagerCompat.from(activity!!).areNotificationsEnabled()
                    }
                }
                // A boolean is sent unquoted, e.g. window.JSBridgeFn('checkAuth', false).
                callJs(method, auth)
            }
            "popVC" -> {
            }

            "getDeviceToken" -> {
                val mPushAgent = PushAgent.getInstance(activity)
                // The push registration id is returned to the page as a quoted string.
                val deviceToken= mPushAgent.registrationId
                callJs(method,deviceToken)
            }
            //分享功能
            "share" -> {
                //分享功能
                val type = jsonObj.opt("type")?.toString()
                // opt yields null for a missing key, so title and desc may be null.
                val title = jsonObj.opt("title")?.toString()
                val desc = jsonObj.opt("desc")?.toString()
                when (type) {
                    //分享音乐
                    "music" -> {
                        val pageUrl = jsonObj.get("pageUrl").toString()
                        val dataUrl = jsonObj.get("dataUrl").toString()

                        val target = jsonObj.get("target").toString()
                        val umMusic = UMusic(dataUrl)
                        umMusic.title = title
                        umMusic.description = desc
                        umMusic.setmTargetUrl(pageUrl)
                        when (target) {
                        //微信
                            "wx" -> {
                                // Scene defaults to 0; a value other than 0, 1 or 2 leaves no
                                // platform set before share() is called.
                                val scene = jsonObj.optInt("scene", 0)
                                val share = ShareAction(activity).withMedia(umMusic)
                                when (scene) {
                                //会话
                                    0 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN)
                                    }
                                //朋友圈
                                    1 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)

                                    }
                                //收藏
                                    2 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)

                                    }
                                }
                                share.share()
                            }
                        //qq
                            "qq" -> {
                                ShareAction(activity).withMedia(umMusic).setPlatform(SHARE_MEDIA.QQ).share()
                            }
                        //微博
                            "wb" -> {
                                ShareAction(activity).withMedia(umMusic).setPlatform(SHARE_MEDIA.SINA).share()
                            }
                        }

                    }
                    "webpage" -> {
                        val pageUrl = jsonObj.get("pageUrl").toString()
                        val target = jsonObj.get("target").toString()
                        // optString falls back to an empty string when thumbImg is absent.
                        val thumbUrl = jsonObj.optString("thumbImg")
                        val umWeb = UMWeb(pageUrl)
                        umWeb.title = title
                        umWeb.setThumb(UMImage(activity, thumbUrl))
                        umWeb.description = desc
                        when (target) {
                        //微信
                            "wx" -> {
                                val scene = jsonObj.optInt("scene", 0)
                                // Unlike the music branch and the qq and wb targets, only this
                                // WeChat webpage share reports its outcome to shareListener.
                                val share = ShareAction(activity).withMedia(umWeb).setCallback(shareListener)
                                when (scene) {
                                //会话
                                    0 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN)
                                    }
                                //朋友圈
                                    1 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    }
                                //收藏
                                    2 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)
                                    }
                                }
                                share.share()
                            }
                        //qq
                            "qq" -> {
                                ShareAction(activity).withMedia(umWeb).setPlatform(SHARE_MEDIA.QQ).share()
                            }
                        //微博
                            "wb" -> {
                                ShareAction(activity).withMedia(umWeb).setPlatform(SHARE_MEDIA.SINA).share()
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Calls window.JSBridgeFn(method, data) in the page. Strings are wrapped in single quotes and
     * other values use toString, so callJs("onActiveChange", true) runs window.JSBridgeFn &&
     * window.JSBridgeFn('onActiveChange', true).
     */
    fun callJs(method: String, data: Any) {
        val jsStr = data.toString()
        var js = "window.JSBridgeFn('$method', ${if (data is String) {
            "'" + data + "'"
        } else {
            jsStr
        }})"
        // posting moves the call onto the UI thread, because postMessage arrives on the bridge
        // thread and WebView methods must run on the thread that owns the view.
        webview.post {
            // The "window.JSBridgeFn &&" prefix skips the call when the page has not defined that
            // function.
            webview.evaluateJavascript("window.JSBridgeFn" + " && " + js, null)

        }
    }

    /**
     * Reloads whatever page is showing, but only once initView has built url.
     */
    fun reLoadUrl() {
        if (url != null) {
            webview.reload()
        }
    }

    override fun onResume() {
        super.onResume()
        // The start URL is loaded again on every resume, so a return to this fragment goes back to
        // the start page.
        webview.loadUrl(url)
        isGetData = true
        // Tells the page it is visible; onPause sends false.
        callJs("onActiveChange", true)
    }

    override fun onPause() {
        super.onPause()
        callJs("onActiveChange", false)
    }

    override fun onDestroy() {
        // The WebView is torn down before the share API is released and before the base class
        // finishes destruction.
        destroyWebView()
        UMShareAPI.get(activity).release();
        super.onDestroy()
    }

    private fun destroyWebView() {
        if (webview != null) {
            // Child views are removed before destroy so the WebView is empty when it is destroyed.
            webview.removeAllViews()
            webview.destroy()
        }
    }
}
