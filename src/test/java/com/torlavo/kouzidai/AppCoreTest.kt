/*
 * Tests core pieces against the shared test server: the singleton audio player, the per-install
 * id, the query parameters NszdpApi adds, and how the API host setting rewrites server URLs.
 */
package com.torlavo.kouzidai

import android.net.Uri

import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.support.ExoPlayerManager
import com.torlavo.kouzidai.utils.Installation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import java.io.File

class AppCoreTest : AppTest() {

    @Test
    fun playVedioPlaysTheUrlOnTheSharedPlayerAndStopPlayStopsIt() {
        val manager = ExoPlayerManager.getInstance(app)
        // Playback fetches the file from the test server; waitUntil pumps the main looper until
        // the player reports playing.
        manager.playVedio(server.url + "/files/voice.wav")
        waitUntil { manager.isPlaying() }
        assertEquals(1, requested("/files/voice.wav"))
        // getInstance must hand back the very same player object.
        assertTrue(ExoPlayerManager.getInstance(app) === manager)
        manager.stopPlay()
        waitUntil { !manager.isPlaying() }
    }

    @Test
    fun uuidIsOnePerInstallKeptAcrossCallsAndStarts() {
        val id = Installation.id()
        assertEquals(id, Installation.id())
        assertEquals(id, File(app.filesDir, "INSTALLATION").readText())
        // Once the file exists, id() returns its contents as they are, even text written by
        // something else.
        File(app.filesDir, "INSTALLATION").writeText("kept-by-an-earlier-start")
        assertEquals("kept-by-an-earlier-start", Installation.id())
        // addUuid starts a query with ? or extends an existing one with &.
        assertEquals("http://h/a?uuid=kept-by-an-earlier-start", NszdpApi.addUuid("http://h/a"))
        assertEquals("http://h/a?b=1&uuid=kept-by-an-earlier-start", NszdpApi.addUuid("http://h/a?b=1"))
    }

    @Test
    fun addParamsAddsAppNamePackageChannelVersionAndTime() {
        val url = Uri.parse(NszdpApi.addParams(NszdpApi.searchUrl.replace("#", "")))
        assertEquals("android", url.getQueryParameter("from"))
        assertEquals("你是真的皮", url.getQueryParameter("app_name"))
        assertEquals("com.torlavo.kouzidai", url.getQueryParameter("bundle_id"))
        // The channel comes through as the literal text "null" here.
        assertEquals("null", url.getQueryParameter("channel"))
        assertEquals("1.0.0", url.getQueryParameter("app_ver"))
        assertEquals("1", url.getQueryParameter("build_ver"))
        // _t only has to parse as a positive long; its exact value is not checked.
        assertTrue(url.getQueryParameter("_t")!!.toLong() > 0)
        assertTrue(NszdpApi.addParams("http://h/a?b=1").startsWith("http://h/a?b=1&from=android&"))
    }

    @Test
    fun hostSettingReplacesBothServersAndKeepsPaths() {
        assertEquals(server.url + "/api/v2/app/client/app-detail/196", NszdpApi.jumpJudgmentUrl)
        assertEquals(server.url + "/voice/#/search", NszdpApi.searchUrl)
        // The two data URLs must have left the example host and must differ from each other.
        assertFalse(NszdpApi.hotDatahUrl.contains("example"))
        assertNotEquals(NszdpApi.hotDatahUrl, NszdpApi.kingDatahUrl)
    }
}
