/*
 * Hosts a web page in a WebView and links it to native features: the page sends JSON commands to
 * postMessage through the "android_wkcon" interface, and native code answers or notifies the page
 * through callJs, which evaluates window.JSBridgeFn. onCreate sets up the WebView, an optional
 * floating-window service, a share listener and a connectivity receiver, and onDestroy undoes
 * them. An instance launched without a "url" extra is the home screen: it builds its start URL
 * from app and channel metadata and hides the action bar, while other instances show a title and
 * an up arrow. onResume and onPause tell the page whether the activity is active and hide or show
 * the floating window, and onActivityResult routes overlay-permission and file-chooser results.
 */
package com.torlavo.kouzidai.ui.activity

import android.Manifest
import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

import com.meituan.android.walle.WalleChannelReader
import com.torlavo.kouzidai.MainApplication
import com.torlavo.kouzidai.MyChromeClient
import com.torlavo.kouzidai.MyDownloadListener
import com.torlavo.kouzidai.MyWebClient
import com.torlavo.kouzidai.NetReceiver
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.service.FloatWindowService
import com.torlavo.kouzidai.support.ExoPlayerManager
import com.torlavo.kouzidai.utils.AndroidUtil
import com.torlavo.kouzidai.utils.Configure
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.umeng.socialize.media.UMusic

import java.net.URLEncoder

import kotlinx.android.synthetic.main.activity_webview.*

import org.json.JSONObject

class WebViewActivity : AppCompatActivity() {

    /**
     * Built with this activity at construction; onActivityResult reads this same instance's
     * request codes and pending upload callbacks, so it must be the client set on the WebView.
     */
    val chromeClient = MyChromeClient(this)
    /**
     * Assigned in initBroadcast; onDestroy unregisters it, so initBroadcast must have run first or
     * the lateinit access throws.
     */
    lateinit var netReceiver: NetReceiver
    private lateinit var shareListener: UMShareListener
    /**
     * Set only when the bound service connects, which may never happen (not the home state, or no
     * overlay permission), so every use first checks isInitialized.
     */
    lateinit var floatWindowService: FloatWindowService
    /**
     * Set when a url is given without a title, in which case a placeholder title is shown.
     */
    var isTitleAuto = false
    /**
     * isHome and isFirstLoaded together make onWebProgress stop updating the bar once the home
     * page has fully loaded once.
     */
    var isHome = false
    var isFirstLoaded = false
    var taobaoIsInstall = false

    // The page that the WebView shows, set by MyWebClient and read by the bridge on its own thread
    @Volatile
    var currentPageUrl: String? = null
    /**
     * Created on the main thread, so it posts there; its delayed overlay prompt is cleared in
     * onDestroy.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        taobaoIsInstall = AndroidUtil.isApplicationAvilible(this, "com.taobao.taobao")
        initWebview()
        initFloatService()
        initUmengShare()
        initBroadcast()
    }

    private fun initFloatService() {
        // Read from the launching intent, defaulting to 0; only when it equals
        // Configure.isWebViewHome() is the floating service started or permissions requested.
        state = intent.getIntExtra("state", 0);
        if (state == Configure.isWebViewHome()) {
            // Below API 23 no overlay check exists here, and initPermisson starts the service
            // instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    val intent = Intent(this, FloatWindowService::class.java)
                    startService(intent)
                    // Starting as well as binding keeps the service alive after unbindService,
                    // until it is stopped; binding delivers floatWindowService through
                    // floatServiceConnection.
                    bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE)
                } else {
                    // Without overlay permission the user is sent to the settings screen after
                    // 20000 ms (20 s); the outcome returns to onActivityResult.
                    handler.postDelayed({
                        getFloatWindowPermisson();
                    }, 20000)
                }
            }
            // Runs whether or not overlay permission exists: below API 23 it starts and binds the
            // service, and on API 23+ it only requests runtime permissions.
            initPermisson();
        }

    }

    private fun initBroadcast() {
        netReceiver = NetReceiver(this)
        // Delivers connectivity-change broadcasts to netReceiver until onDestroy unregisters it.
        val filter = IntentFilter("android.net.conn.CONNECTIVITY_CHANGE")
        registerReceiver(netReceiver, filter)
    }

    private fun initUmengShare() {
        // All four callbacks are empty; only the "webpage" share to "wx" attaches this listener.
        shareListener = object : UMShareListener {
            override fun onStart(platform: SHARE_MEDIA?) {
            }

            override fun onResult(platform: SHARE_MEDIA?) {
            }

            override fun onError(platform: SHARE_MEDIA?, t: Throwable?) {
            }

            override fun onCancel(platform: SHARE_MEDIA?) {
            }
        }
    }

    private val floatServiceConnection: ServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast assumes the service returns a FloatWindowBinder; from here on
            // floatWindowService.isInitialized is true for the lifecycle methods.
            floatWindowService = (binder as FloatWindowService.FloatWindowBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        Log.i("==== requestCode === ", requestCode.toString())
        // Overlay settings return with this code; the permission is checked again because the user
        // may have left it off, and on success the service is started and bound as in
        // initFloatService.
        if (requestCode == Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    val service = Intent(this, FloatWindowService::class.java)
                    Toast.makeText(this, "已开启悬浮窗", Toast.LENGTH_SHORT).show()
                    startService(service)
                    bindService(service, floatServiceConnection, Context.BIND_AUTO_CREATE) // 绑定服务端
                } else {
                    Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (requestCode == chromeClient.REQUEST_SELECT_FILE) {
                    // parseResult turns the result into an array of Uris, null on cancel; the
                    // callback must be answered even with null or the page's file input stops
                    // responding, and clearing it lets the next chooser register.
                    var results: Array<Uri>? = WebChromeClient.FileChooserParams.parseResult(resultCode, intent)
                    val uploadMsg = chromeClient.uploadMessage
                    uploadMsg?.onReceiveValue(results)
                    chromeClient.uploadMessage = null
                }
            } else {
                if (requestCode == chromeClient.FILECHOOSER_RESULTCODE) {
                    // Before Lollipop the chooser yields a single Uri from the returned intent's
                    // data, null if cancelled.
                    val results = intent?.data
                    val mUploadMessage = chromeClient.mUploadMessage
                    mUploadMessage?.onReceiveValue(results)
                    chromeClient.mUploadMessage = null
                }
            }
        }
    }

    /**
     * Forwards connectivity to the page, for example window.JSBridgeFn('onConnectChange', false).
     */
    fun onConnectChange(isConnected: Boolean) {
        callJs("onConnectChange", isConnected)
    }

    fun initWebview() {
        val webSettings = webview.settings
        // JavaScript is needed for the bridge; file access is off, DOM storage on, and
        // LOAD_NO_CACHE makes every load go to the network.
        webSettings.javaScriptEnabled = true
        webSettings.setAllowFileAccess(false)
        webSettings.setDomStorageEnabled(true)
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging of the page is enabled only when the app is built debuggable.
            WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        }
        // Exposes this activity's @JavascriptInterface method, postMessage, to pages as
        // window.android_wkcon.
        webview.addJavascriptInterface(this, "android_wkcon")
        webview.webViewClient = MyWebClient(this)
        webview.webChromeClient = chromeClient
        webview.setDownloadListener(MyDownloadListener(this))
        var url = intent.getStringExtra("url")
        // No "url" extra marks this instance as the home screen.
        if (url == null) {
            isHome = true;
            val pm = getPackageManager()
            var pkgName = getPackageName()
            val pkgInfo = pm.getPackageInfo(pkgName, 0)
            var appName = getApplicationInfo().loadLabel(pm).toString()
            val channel = WalleChannelReader.getChannel(applicationContext)
            // Gives for example
            // "?from=android&app_name=...&bundle_id=com.torlavo.kouzidai&channel=...&app_ver=...&build_ver=...&_t=...";
            // only app_name is URL-encoded, and the millisecond timestamp makes each start URL
            // distinct.
            val params = "?from=android" +
                    "&app_name=" + URLEncoder.encode(appName, "utf-8") +
                    "&bundle_id=" + pkgName +
                    "&channel=" + channel +
                    "&app_ver=" + pkgInfo.versionName +
                    "&build_ver=" + pkgInfo.versionCode +
                    "&_t=" + System.currentTimeMillis()
            Log.i("==== params ====", params)
            url = NszdpApi.index + params
            supportActionBar?.hide()
        } else {

            var title = intent.getStringExtra("title")
            if (title == null) {
                isTitleAuto = true
                title = "加载中"
            }
            setTitle(title)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // Applied to both home and opened links before loading.
        url = NszdpApi.addUuid(url)
        webview.loadUrl(url)
    }

    fun onWebProgress(progress: Int) {
        // After the home page's first full load, later progress, such as in-page navigation, no
        // longer shows the bar.
        if (isHome && isFirstLoaded) return;
        if (progress >= 100) {
            isFirstLoaded = true
            progressBar.progress = 100;
            progressBar.visibility = View.GONE;
        } else {
            progressBar.visibility = View.VISIBLE;
            // When a report does not move the bar forward and the bar is under 90, it creeps by 5
            // instead, e.g. bar at 40 with report 30 gives 45.
            if (progressBar.progress < 90 && progress <= progressBar.progress) {
                progressBar.incrementProgressBy(5)
                return;
            }
            // The animated setProgress overload is used only above API 24 (N).
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                progressBar.setProgress(progress, true)
            } else {
                progressBar.setProgress(progress)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // The up arrow closes this activity rather than going back in web history.
        if (id == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun setTranslucentStatus(on: Boolean) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return
        }
        val win = window
        val winParams = win.attributes
        val bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * Filled from the "state" extra in initFloatService.
     */
    private var state = 0

    // Handles messages sent by the page through the "android_wkcon" bridge
    @JavascriptInterface
    fun postMessage(opts: String) {
        Log.i("==== onConsole ==", opts)
        // Runs on a WebView bridge thread, not the main thread, which is why currentPageUrl is
        // volatile; messages while a page that isOwnPage rejects is shown are dropped, and invalid
        // JSON or a missing "method" throws JSONException.
        if (!NszdpApi.isOwnPage(currentPageUrl)) return
        var json = JSONObject(opts)
        var type = json.get("method").toString()
        when (type) {
            "share" -> {
                // opt returns null for missing keys, so title and desc may be null, while a
                // missing "type" ends handling.
                var shareType = json.opt("type")?.toString()
                var title = json.opt("title")?.toString()
                var desc: String? = null;
                json.opt("desc")?.let {
                    desc = it.toString();
                }
                if (shareType == null) return;

                when (shareType) {
                    "music" -> {
                        // get throws if pageUrl, dataUrl or target is missing.
                        var pageUrl = json.get("pageUrl").toString()
                        var dataUrl = json.get("dataUrl").toString()
                        var target = json.get("target").toString()
                        val umMusic = UMusic(dataUrl)
                        umMusic.setTitle(title)
                        umMusic.setDescription(desc)
                        umMusic.setmTargetUrl(pageUrl)
                        when (target) {
                            "wx" -> {
                                // scene 0 picks SHARE_MEDIA.WEIXIN, 1 WEIXIN_CIRCLE, 2
                                // WEIXIN_FAVORITE; any other value sets no platform before
                                // share().
                                val scene: Int = json.optInt("scene", 0)
                                val share = ShareAction(this).withMedia(umMusic)
                                when (scene) {
                                    0 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN);
                                    }
                                    1 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    }
                                    2 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)
                                    }
                                }
                                share.share()
                            }
                            "qq" -> {
                                ShareAction(this).withMedia(umMusic).setPlatform(SHARE_MEDIA.QQ).share()
                            }
                            "wb" -> {
                                ShareAction(this).withMedia(umMusic).setPlatform(SHARE_MEDIA.SINA).share()
                            }
                        }
                    }
                    "webpage" -> {
                        // pageUrl and target are required; thumbImg is optional through optString.
                        var pageUrl = json.get("pageUrl").toString()
                        var target = json.get("target").toString()
                        val imgUrl = json.optString("thumbImg")
                        val umWeb = UMWeb(pageUrl)
                        umWeb.setTitle(title)//标题
                        umWeb.setThumb(UMImage(this, imgUrl))  //缩略图
                        umWeb.setDescription(desc)//描述
                        when (target) {
                            "wx" -> {
                                val scene: Int = json.optInt("scene", 0)
                                val share = ShareAction(this).withMedia(umWeb)
                                        .setCallback(shareListener)
                                when (scene) {
                                    0 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN);
                                    }
                                    1 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                    }
                                    2 -> {
                                        share.setPlatform(SHARE_MEDIA.WEIXIN_FAVORITE)
                                    }
                                }
                                share.share()
                            }
                            "qq" -> {
                                ShareAction(this).withMedia(umWeb).setPlatform(SHARE_MEDIA.QQ).share()
                            }
                            "wb" -> {
                                ShareAction(this).withMedia(umWeb).setPlatform(SHARE_MEDIA.SINA).share()
                            }
                        }
                    }
                }
            }
            "popVC" -> {
                finish()
            }
            "openLink" -> {
                // Opens the link in a new WebViewActivity; with no "title" the new screen shows a
                // placeholder title.
                var url = json.get("url").toString()
                val intent = Intent(this, WebViewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("title", if (json.has("title")) json.get("title").toString() else null)
                startActivity(intent)
            }

            "setting" -> {
                var intent = Intent()
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                val uri = Uri.fromParts("package", this.application.packageName, null);
                intent.setData(uri);
                startActivity(intent)
            }
            "XKZAPP://tbopen" -> {
                var url = json.get("url").toString()
                var schemeUrl: String = ""
                if (url.contains("&schemeUrl=")) {
                    schemeUrl = url.substringAfter("&schemeUrl=")
                    url = url.substringBefore("&schemeUrl=")
                }
                // With the app installed, the scheme URL goes to its explicit detail activity;
                // otherwise the plain url opens in a new WebViewActivity.
                if (taobaoIsInstall) {
                    val intent = Intent()
                    intent.setAction(Intent.ACTION_VIEW)
                    intent.setData(Uri.parse(schemeUrl))
                    intent.setClassName("com.taobao.taobao", "com.taobao.tao.detail.activity.DetailActivity")
                    startActivity(intent)
                } else {
                    val intent = Intent(this, WebViewActivity::class.java)
                    intent.putExtra("url", url)
                    startActivity(intent)
                }
            }
            "systemSetting" -> {
                startActivity(Intent(Settings.ACTION_SETTINGS))
            }
            "XKZAPP://avplayer" -> {
                var url = json.get("url").toString()
                // Hands the url to the ExoPlayerManager instance obtained from MainApplication.
                val manager = ExoPlayerManager.getInstance(application as MainApplication)
                manager.playVedio(url)
            }
            "checkAuth" -> {
                var targetType = json.get("target").toString()
                // Only the "notification" target is checked; any other target is answered true,
                // and the reply reuses the method name as action.
                var isYes = if (targetType == "notification") {
                    NotificationManagerCompat.from(this).areNotificationsEnabled()
                } else {
                    true
                }
                callJs(type, isYes)
            }
            "getDeviceToken" -> {
                // Returns the push registration id to the page under the "getDeviceToken" action.
                val pushAgent = PushAgent.getInstance(this);
                val deviceToken = pushAgent.registrationId;
                callJs(type, deviceToken)
            }
        }
    }

    fun callJs(action: String, data: Any) {
        var value = data.toString()
        // Strings are quoted and escaped (it's becomes 'it\'s'); other values use toString, so
        // true yields window.JSBridgeFn('onActiveChange', true); the action itself is inserted
        // unescaped.
        if (data is String) {
            // Escape the value so it stays inside the JS string literal
            value = "'" + data.replace("\\", "\\\\").replace("'", "\\'")
                    .replace("\n", "\\n").replace("\r", "\\r") + "'"
        }
        val fullCall = "window.JSBridgeFn('" + action + "', " + value + ")"
        // evaluateJavascript must run on the UI thread, and callers such as postMessage run on the
        // bridge thread; the "window.JSBridgeFn &&" guard skips the call when the page has not
        // defined the function.
        webview.post {
            webview.evaluateJavascript("window.JSBridgeFn" + " && " + fullCall, null)
        }
    }

    override fun onBackPressed() {
        // Back walks the web history first and closes the activity only when there is none.
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed()
        }
    }

    override fun onResume() {
        super.onResume()
        // The page learns it is active, and the floating window is hidden while the activity is in
        // front.
        callJs("onActiveChange", true)
        if (this::floatWindowService.isInitialized) {
            floatWindowService.dismiss();
        }
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        // requestCollectDirData is called before show so the floating window appears when the
        // activity leaves the front.
        callJs("onActiveChange", false)
        if (this::floatWindowService.isInitialized) {
            floatWindowService.requestCollectDirData()
            floatWindowService.show()
        }
        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        // Teardown order: drop the pending overlay prompt, unbind if bound, unregister the
        // receiver, destroy the WebView, release the share API, then call super.
        handler.removeCallbacksAndMessages(null)
        if (this::floatWindowService.isInitialized) {
            unbindService(floatServiceConnection)
        }
        unregisterReceiver(netReceiver)
        destroyWebView()
        UMShareAPI.get(this).release()
        super.onDestroy()
    }


    private fun destroyWebView() {
        if (webview != null) {
            // Child views are removed before destroy so the WebView is empty when it is released.
            webview.removeAllViews();
            webview.destroy();
        }
    }

    private fun getFloatWindowPermisson() {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        Toast.makeText(this, "你是真的皮需要取得权限以使用悬浮窗", Toast.LENGTH_LONG).show()
        // The request code routes the user's return from overlay settings to the first branch of
        // onActivityResult.
        startActivityForResult(intent, Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE)
    }

    private fun initPermisson() {
        // Below API 23 overlay permission is granted at install, so the service starts directly
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val service = Intent(this, FloatWindowService::class.java)
            startService(service)
            bindService(service, floatServiceConnection, Context.BIND_AUTO_CREATE)
        }
        checkPermission()
    }

    private fun checkPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS)
            // Requests the whole list under code 300; onRequestPermissionsResult only logs the
            // outcome.
            ActivityCompat.requestPermissions(this, permissions, 300)
        } else {
            Log.i("perm_check", "------------- Build.VERSION.SDK_INT < 23 ------------")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Logs how many permissions and results came back; no branch depends on what was granted.
        if (requestCode == 300) {
            Log.i("perm_check", "--------------requestCode == 300->$requestCode,${permissions.size},${grantResults.size}")
        } else {
            Log.i("perm_check", "--------------requestCode != 300->$requestCode,$permissions,$grantResults")

        }
    }

}
