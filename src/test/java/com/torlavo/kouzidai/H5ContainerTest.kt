/*
 * Tests the two page containers, WebViewActivity and the CollectFragment tab inside
 * NewMainActivity. They cover the URL each one loads, the JSON bridge messages posted from the
 * page, link routing, connectivity, downloads and the file chooser round trip. The shadow WebView
 * only records loads, so page starts are driven by calling its client directly. Scripts sent back
 * to the page are read from the shadow after idling the main looper.
 */
package com.torlavo.kouzidai

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView

import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.ui.activity.NewMainActivity
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.ui.fragment.CollectFragment
import com.torlavo.kouzidai.utils.Installation

import kotlinx.android.synthetic.main.activity_webview.*

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

import java.lang.reflect.Proxy

/** Android's WebView provider parses a file chooser's result; Robolectric has none, so this does. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    /**
     * parseResult is static on the real class, hence a JvmStatic companion; it gives a one-element
     * array only for RESULT_OK with a data URI, and null otherwise.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
                data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

class H5ContainerTest : AppTest() {
    /**
     * Nullable because only tests that open the collect tab launch the home.
     */
    private var home: ActivityController<NewMainActivity>? = null

    @After
    fun closeHome() {
        // The ?. chain skips teardown in tests that never launched the home.
        home?.pause()?.stop()?.destroy()
    }

    /**
     * Pages under this path count as the app's own site for the bridge's page check.
     */
    private val site get() = server.url + "/voice/"

    /** Starts the page as the WebView does, which tells its client. */
    private fun start(view: WebView, url: String = shadowOf(view).lastLoadedUrl) =
            shadowOf(view).webViewClient.onPageStarted(view, url, null)

    /**
     * A null url opens the H5 home and a null title leaves the title to the page, as the tests
     * below check.
     */
    private fun open(url: String? = null, title: String? = null): WebViewActivity {
        val intent = Intent(app, WebViewActivity::class.java).putExtra("url", url).putExtra("title", title)
        // The bridge checks the current page URL, which only a page start sets, so each container
        // is started before messages are posted.
        return launch(WebViewActivity::class.java, intent).get().also { start(it.webview) }
    }

    private fun openCollect(): Pair<NewMainActivity, CollectFragment> {
        home = launch(NewMainActivity::class.java)
        return (home!!.get() to CollectFragment.getInstance()).also { start(it.second.webview) }
    }

    private fun install(vararg packages: String) = packages.forEach {
        // A bare PackageInfo is enough for getPackageInfo to succeed, which is how the
        // installed-app checks see these packages.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    private fun js(view: WebView): String {
        // Idling first lets any script queued on the main looper run before the last one is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(view).lastEvaluatedJavascript
    }

    /**
     * scene picks the share screen: 0, 1 and 2 map to the three screen classes checked below.
     */
    private fun share(type: String, target: String, scene: Int = 0) =
            """{"method":"share","type":"$type","target":"$target","scene":$scene,"title":"T","desc":"D",
               "pageUrl":"http://h/page","dataUrl":"http://h/a.mp3","thumbImg":"http://h/t.png"}"""

    /** The bridge methods that both containers answer alike. */
    private fun assertBridge(host: Activity, view: WebView, post: (String) -> Unit) {
        // openLink starts a new WebViewActivity carrying url and title as extras.
        post("""{"method":"openLink","url":"http://h/x","title":"X"}""")
        val link = started(host, WebViewActivity::class.java)
        assertEquals("http://h/x", link.getStringExtra("url"))
        assertEquals("X", link.getStringExtra("title"))
        // setting opens this app's details page in system settings.
        post("""{"method":"setting"}""")
        assertEquals(Uri.parse("package:com.torlavo.kouzidai"), started(host) { it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }.data)
        post("""{"method":"systemSetting"}""")
        started(host) { it.action == Settings.ACTION_SETTINGS }
        // The scheme comes from the schemeUrl part of url and, with the package installed, opens
        // in that app.
        post("""{"method":"XKZAPP://tbopen","url":"http://h/item&schemeUrl=tbopen://item"}""")
        val taobao = started(host) { it.component?.packageName == "com.taobao.taobao" }
        assertEquals("tbopen://item", taobao.dataString)
        // Only the server request for the file is checked here.
        post("""{"method":"XKZAPP://avplayer","url":"${server.url}/files/voice.wav"}""")
        waitUntil { requested("/files/voice.wav") > 0 }
        post("""{"method":"checkAuth","target":"notification"}""")
        // The window.JSBridgeFn && guard keeps the script from erroring on pages that lack the
        // function.
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('checkAuth', true)", js(view))
        post("""{"method":"getDeviceToken"}""")
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('getDeviceToken', '')", js(view))
        // Scene 1 sends plain text made of title, description and page URL, one per line.
        post(share("webpage", "wx", 1))
        val moments = started(host) { it.action == Intent.ACTION_SEND }
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", moments.component!!.className)
        assertEquals("T\nD\nhttp://h/page", moments.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun opensTheGivenUrlWithUuidAndTitleOrLoadingUntilThePageTitleArrives() {
        // A given title is shown as is, and the uuid joins with & because the URL already has a
        // query.
        val titled = open("http://h/page?a=1", "T")
        assertEquals("T", titled.title)
        assertEquals("http://h/page?a=1&uuid=" + Installation.id(), shadowOf(titled.webview).lastLoadedUrl)
        assertTrue(titled.supportActionBar!!.displayOptions and android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP != 0)
        val auto = open("http://h/page")
        // Without a title the activity shows a loading placeholder until the page reports one.
        assertEquals("加载中", auto.title)
        val chrome = shadowOf(auto.webview).webChromeClient
        chrome.onProgressChanged(auto.webview, 50)
        assertEquals(View.VISIBLE, auto.progressBar.visibility)
        assertEquals(50, auto.progressBar.progress)
        chrome.onReceivedTitle(auto.webview, "Page")
        assertEquals("Page", auto.title)
        shadowOf(auto.webview).webViewClient.onPageFinished(auto.webview, "http://h/page")
        assertEquals(View.GONE, auto.progressBar.visibility)
    }

    @Test
    fun opensTheH5HomeWithoutActionBarAndBackWalksThePageHistoryFirst() {
        // With no url the activity loads the H5 index with the common parameters and uuid.
        val h5 = open()
        val url = shadowOf(h5.webview).lastLoadedUrl
        assertTrue(url, url.startsWith(NszdpApi.index + "?from=android&app_name="))
        assertTrue(url, url.endsWith("&uuid=" + Installation.id()))
        assertFalse(h5.supportActionBar!!.isShowing)
        shadowOf(h5.webview).setCanGoBack(true)
        // Back walks page history while the WebView can go back, and finishes only once it cannot.
        h5.onBackPressed()
        assertEquals(1, shadowOf(h5.webview).goBackInvocations)
        assertFalse(h5.isFinishing)
        shadowOf(h5.webview).setCanGoBack(false)
        h5.onBackPressed()
        assertTrue(h5.isFinishing)
    }

    @Test
    fun webViewActivityBridge() {
        install("com.taobao.taobao", "com.tencent.mm")
        val page = open(site + "page")
        assertBridge(page, page.webview) { page.postMessage(it) }
        // Scenes 0 and 2 pick the other two share screens.
        for ((scene, screen) in listOf(0 to "ShareImgUI", 2 to "AddFavoriteUI")) {
            page.postMessage(share("webpage", "wx", scene))
            assertEquals("com.tencent.mm.ui.tools.$screen", started(page) { it.action == Intent.ACTION_SEND }.component!!.className)
        }
        page.postMessage(share("music", "wx"))
        assertEquals("T\nD\nhttp://h/page", started(page) { it.action == Intent.ACTION_SEND }.getStringExtra(Intent.EXTRA_TEXT))
        // With only pageUrl, the text is just that URL, with no empty title or description lines.
        page.postMessage("""{"method":"share","type":"webpage","target":"wx","pageUrl":"http://h/page"}""")
        assertEquals("http://h/page", started(page) { it.action == Intent.ACTION_SEND }.getStringExtra(Intent.EXTRA_TEXT))
        // Share targets other than wx start nothing.
        page.postMessage(share("webpage", "qq"))
        page.postMessage(share("music", "wb"))
        assertNull(nextStarted(page))
        page.postMessage("""{"method":"openLink","url":"http://h/y"}""")
        // Without a title in the message the extra is absent.
        assertNull(started(page, WebViewActivity::class.java).getStringExtra("title"))
        page.postMessage("""{"method":"popVC"}""")
        assertTrue(page.isFinishing)
    }

    @Test
    fun tbopenWithoutTaobaoOpensTheLinkInAWebView() {
        val page = open(site + "page")
        // Without the package installed, the plain http part of url opens in a new
        // WebViewActivity.
        page.postMessage("""{"method":"XKZAPP://tbopen","url":"http://h/item&schemeUrl=tbopen://item"}""")
        assertEquals("http://h/item", started(page, WebViewActivity::class.java).getStringExtra("url"))
    }

    @Test
    fun collectPageBridgeAndLifecycle() {
        install("com.taobao.taobao", "com.tencent.mm")
        val (main, collect) = openCollect()
        val url = shadowOf(collect.webview).lastLoadedUrl
        assertTrue(url, url.startsWith(NszdpApi.collectTabUrl + "?from=android&app_name="))
        assertTrue(url, url.endsWith("&uuid=" + Installation.id()))
        // Becoming visible tells the page it is active; pausing the home tells it that it is not.
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('onActiveChange', true)", js(collect.webview))
        assertBridge(main, collect.webview) { collect.postMessage(it) }
        home!!.pause()
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('onActiveChange', false)", js(collect.webview))
    }

    @Test
    fun onlyTheH5SitesPagesReachTheBridgeAndNeitherFilesNorMixedScriptsLoad() {
        val page = open(site + "page")
        val (main, collect) = openCollect()
        // The same checks run for both containers, each with its own host activity, WebView and
        // bridge entry point.
        for ((host, view, post) in listOf(Triple(page, page.webview, page::postMessage), Triple(main, collect.webview, collect::postMessage))) {
            assertFalse(view.settings.allowFileAccess)
            assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, view.settings.mixedContentMode)
            // Drains earlier started activities so the null checks below see only what this loop
            // starts.
            while (nextStarted(host) != null) continue
            // Another host, https instead of http, or another port each leave the site, so
            // openLink from those pages must start nothing.
            for (other in listOf("https://other.example/", server.url.replace("http:", "https:") + "/voice/", server.url.replace(Regex(":\\d+$"), ":1") + "/voice/")) {
                start(view, other)
                post("""{"method":"openLink","url":"http://h/x"}""")
                assertNull(nextStarted(host))
            }
            start(view, site + "next")
            post("""{"method":"openLink","url":"http://h/x"}""")
            started(host, WebViewActivity::class.java)
        }
    }

    /**
     * A dynamic proxy whose getUrl returns the given URI; every other method returns null.
     */
    private fun request(url: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
        if (method.name == "getUrl") Uri.parse(url) else null
    } as WebResourceRequest

    @Test
    fun linksStayInTheWebViewOrGoToTheAppThatHandlesThem() {
        val page = open("http://h/page")
        val client = shadowOf(page.webview).webViewClient
        // An https link loads in the same WebView and counts as handled.
        assertTrue(client.shouldOverrideUrlLoading(page.webview, request("https://h/next")))
        assertEquals("https://h/next", shadowOf(page.webview).lastLoadedUrl)
        // Without the package installed, tbopen is handed back to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(page.webview, request("tbopen://item")))
        val dial = Intent(Intent.ACTION_VIEW, Uri.parse("tel:10086"))
        // A resolver for tel: lets the client find an app and start the dial intent.
        shadowOf(app.packageManager).addResolveInfoForIntent(dial, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.phone"; name = "Dialer" }
        })
        assertTrue(client.shouldOverrideUrlLoading(page.webview, request("tel:10086")))
        assertEquals("tel:10086", started(page) { it.action == Intent.ACTION_VIEW }.dataString)
        val (main, collect) = openCollect()
        val collectClient = shadowOf(collect.webview).webViewClient
        while (nextStarted(main) != null) continue
        collectClient.shouldOverrideUrlLoading(collect.webview, request("tel:10086"))
        // Intents are compared through toUri because Intent has no value equality.
        assertEquals(dial.toUri(0), nextStarted(main)!!.toUri(0))
        // With activity checking on, starting an unresolved intent would throw, so the client's
        // resolve check must skip it and start nothing.
        shadowOf(app).checkActivities(true)
        collectClient.shouldOverrideUrlLoading(collect.webview, request("weixin://dl/chat"))
        assertNull(nextStarted(main))
    }

    @Test
    fun connectivityChangesReachThePageAndDownloadsGoToTheBrowser() {
        val page = open("http://h/page")
        // The default shadow network is connected, so the page hears true.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('onConnectChange', true)", js(page.webview))
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertEquals("window.JSBridgeFn && window.JSBridgeFn('onConnectChange', false)", js(page.webview))
        // A download becomes a VIEW intent for its URL.
        shadowOf(page.webview).downloadListener.onDownloadStart("http://h/f.apk", "", "", "", 1)
        assertEquals("http://h/f.apk", started(page) { it.action == Intent.ACTION_VIEW }.dataString)
    }

    /**
     * The shadow supplies parseResult so the picked result can be turned into URIs.
     */
    @Test
    @Config(shadows = [ShadowFileChooserParams::class])
    fun aChosenFileReachesThePageInBothContainers() {
        val page = open("http://h/page")
        val (main, collect) = openCollect()
        for ((host, view) in listOf(page to page.webview, main to collect.webview)) {
            var chosen: Array<Uri>? = null
            // A minimal FileChooserParams whose intent is a plain GET_CONTENT.
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            }
            shadowOf(view).webChromeClient.onShowFileChooser(view, ValueCallback { chosen = it }, params)
            val request = shadowOf(host).nextStartedActivityForResult
            // For the collect tab the result arrives through the main activity; in both containers
            // it must reach the callback as a single URI.
            shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/1")))
            assertEquals(Uri.parse("content://files/1"), chosen!!.single())
        }
    }
}
