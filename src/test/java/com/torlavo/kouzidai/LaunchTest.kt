/*
 * Tests the app's start: the splash screen hands over to the native home or the H5 home depending
 * on the served app record, and the HTTP helper reports failures. splashOpens launches
 * SplashActivity, waits for the next activity it asks to start and times the whole wait. The three
 * splash tests first change the served data and then call it. The last test drives OkHttpManager
 * on its own.
 */
package com.torlavo.kouzidai

import com.torlavo.kouzidai.net.OkHttpManager
import com.torlavo.kouzidai.ui.activity.NewMainActivity
import com.torlavo.kouzidai.ui.activity.SplashActivity
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.utils.Configure

import okhttp3.Request

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

import java.io.IOException

class LaunchTest : AppTest() {

    /**
     * Returns the intent that the splash started and the milliseconds from just before launch
     * until that start was seen. The time therefore covers launching and polling as well as any
     * delay in the splash.
     */
    private fun splashOpens(): Pair<android.content.Intent, Long> {
        val opened = System.currentTimeMillis()
        val splash = launch(SplashActivity::class.java).get()
        var next: android.content.Intent? = null
        // The also keeps each result, so next holds the non-null intent that ended the wait.
        waitUntil { nextStarted(splash).also { next = it } != null }
        assertTrue(splash.isFinishing)
        return next!! to System.currentTimeMillis() - opened
    }

    @Test
    fun splashOpensNativeHomeNoSoonerThanOneAndAHalfSeconds() {
        val (next, waited) = splashOpens()
        assertEquals(NewMainActivity::class.java.name, next.component!!.className)
        assertTrue("waited $waited ms", waited >= 1500)
        assertEquals(1, requested("/api/v2/app/client/app-detail/196?uuid="))
    }

    @Test
    fun splashOpensH5HomeWithStateWhenStateIsWebViewHome() {
        appRecord().addProperty("state", Configure.isWebViewHome())
        val (next, _) = splashOpens()
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals(Configure.isWebViewHome(), next.getIntExtra("state", 0))
    }

    @Test
    fun splashOpensNativeHomeWhenTheServerFails() {
        // Removes the first entry of the served apps array, after which the splash must still fall
        // back to the native home.
        server.data.getAsJsonArray("apps").remove(0)
        val (next, _) = splashOpens()
        assertEquals(NewMainActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun okHttpManagerReportsNon2xxAndUnreachableServersAsFailures() {
        val failures = mutableListOf<IOException?>()
        val callBack = object : OkHttpManager.DataCallBack {
            override fun requestSuccess(result: String?) = throw AssertionError(result)
            override fun requestFailure(request: Request?, e: IOException?) { failures.add(e) }
        }
        OkHttpManager.getAsync(server.url + "/no/such/path", callBack)
        // Nothing is expected to listen on port 1 of the loopback address, which gives the second
        // failure. Only the 404 failure is checked by its message.
        OkHttpManager.getAsync("http://127.0.0.1:1/", callBack)
        waitUntil { failures.size == 2 }
        assertTrue(failures.any { it!!.message!!.contains("404") })
    }
}
