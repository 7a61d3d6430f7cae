package com.torlavo.kouzidai

import android.app.Activity
import android.content.Intent
import android.os.Looper

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import stubserver.StubServer

import java.io.File
import java.time.Duration

/**
 * The app against the stand-in server, which the API host setting points at before NszdpApi
 * starts; each test begins with the sample data.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        private val sample = File("stubs/sample-data.json")
        val server: StubServer by lazy {
            StubServer(sample, File("stubs/files")).start().also { System.setProperty("kouzidai.apiHost", it.url) }
        }
    }

    val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun resetServer() {
        server.data = JsonParser.parseString(sample.readText()).asJsonObject
        server.requests.clear()
    }

    fun appRecord(): JsonObject = server.data.getAsJsonArray("apps")[0].asJsonObject

    fun requested(part: String) = server.requests.count { it.contains(part) }

    /** Runs the main looper, its clock in step with real time, until the condition holds. */
    fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            step()
        }
    }

    fun runFor(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): ActivityController<T> =
            Robolectric.buildActivity(type, intent).setup()

    fun nextStarted(activity: Activity): Intent? = shadowOf(activity).nextStartedActivity

    /** The next activity that [activity] started that matches, passing over any others. */
    fun started(activity: Activity, match: (Intent) -> Boolean): Intent {
        while (true) {
            val intent = nextStarted(activity) ?: throw AssertionError("no such activity started")
            if (match(intent)) return intent
        }
    }

    fun started(activity: Activity, type: Class<*>): Intent = started(activity) { it.component?.className == type.name }
}
