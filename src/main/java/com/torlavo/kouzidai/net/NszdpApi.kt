/*
 * Holds the H5 page and API URLs the app opens or requests, plus helpers that append query
 * parameters to them. Every URL starts from one of two fixed hosts, and host() may swap in a base
 * URL taken from a system property. The init block runs last because Kotlin initialises an
 * object's members in source order, and it rebuilds the derived URLs from index and apiHost so
 * they follow that swap. addUuid and addParams add their parameters after '?', or after '&' when
 * the URL already has a '?'.
 */
package com.torlavo.kouzidai.net

import android.net.Uri
import android.util.Log

import com.meituan.android.walle.WalleChannelReader
import com.torlavo.kouzidai.MainApplication
import com.torlavo.kouzidai.utils.Installation

import java.net.URLEncoder

object NszdpApi {
    // The API host setting: a base URL that replaces both servers' hosts; unset, they stay.
    private val hostSetting: String? = System.getProperty("kouzidai.apiHost")

    private fun host(url: String) = hostSetting?.let { url.replace(Regex("^https://h5\\.(voice-service|app-config)\\.example"), it) } ?: url

    val apiHost = host("https://h5.voice-service.example/api/v4/")

    // 采集音台
    var collectTabUrl = "https://h5.voice-service.example/voice/#/?tab=1&"
        private set
    val index = host("https://h5.voice-service.example/voice/#/")
    var searchUrl = "https://h5.voice-service.example/voice/#/search"
        private set

    // 分类列表详情
    var listDetailUrl = "https://h5.voice-service.example/voice/#/voice-list/"
        private set
    var hotDatahUrl = "https://h5.voice-service.example/api/v4/app/info/list/voiceType?state=1&limit=20&__order=clickNum+desc&needPay=0"
        private set
    var kingDatahUrl = "https://h5.voice-service.example/api/v4/app/info/list/voiceType?state=1&limit=20&__order=clickNum+desc&needPay=1"
        private set
    var collectNameUrl = "https://h5.voice-service.example/api/v4/zhenpi/favor/voice-type"
        private set
    var collectVoiceList = "https://h5.voice-service.example/api/v4/app/info/list/favor?tab=VoiceList"
        private set


    fun addUuid(url: String): String {
        // For example, 'a?b=1' becomes 'a?b=1&uuid=' followed by the installation id, and 'a'
        // becomes 'a?uuid=' followed by it.
        return if (url.contains("?")) url + "&uuid=" + Installation.id() else url + "?uuid=" + Installation.id()
    }

    // Only the H5 site's pages (its scheme, host and port) may use the app's JavaScript bridge
    fun isOwnPage(url: String?): Boolean {
        val page = Uri.parse(url ?: return false)
        val own = Uri.parse(index)
        // Uri.getPort gives -1 when no port is written, so an https page with an explicit ':443'
        // does not match an index written without a port.
        return page.scheme == own.scheme && page.host == own.host && page.port == own.port
    }

    fun addParams(url: String): String {
        val app = MainApplication.instance
        val pm = app.packageManager
        val pi = pm.getPackageInfo(app.packageName, 0)
        val appName = app.applicationInfo.loadLabel(pm).toString()
        val channelInfo = WalleChannelReader.getChannel(app.applicationContext)
        // Only the app name is URL-encoded. The _t millisecond timestamp makes each call's URL
        // different.
        val params = ("from=android&app_name=" + URLEncoder.encode(appName, "utf-8") + "&bundle_id=" + app.packageName + "&channel=" + channelInfo
                + "&app_ver=" + pi.versionName + "&build_ver=" + pi.versionCode) + "&_t=" + System.currentTimeMillis()
        Log.i("==== params ====", params)

        return if (url.contains("?")) url + "&" + params else url + "?" + params
    }

    // 判断开关
    val jumpJudgmentUrl = host("https://h5.app-config.example/api/v2/app/client/app-detail/196")


    // Rebuild the derived URLs from index and apiHost
    init {
        collectTabUrl = index + "?tab=1&"
        searchUrl = index + "search"
        listDetailUrl = index + "voice-list/"
        hotDatahUrl = apiHost + "app/info/list/voiceType?state=1&limit=20&__order=clickNum+desc&needPay=0"
        kingDatahUrl = apiHost + "app/info/list/voiceType?state=1&limit=20&__order=clickNum+desc&needPay=1"
        collectNameUrl = apiHost + "zhenpi/favor/voice-type"
        collectVoiceList = apiHost + "app/info/list/favor?tab=VoiceList"

    }
}
