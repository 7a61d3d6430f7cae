/*
 * Tests the favourites overlay that the home and H5 activities drive through FloatWindowService. A
 * real service instance is registered for binding before any activity launches. Overlay windows
 * are read from the service's WindowManager shadow, and the lists inside the single window are
 * walked by clicking RecyclerView rows.
 */
package com.torlavo.kouzidai

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.WindowManager
import android.widget.TextView

import com.torlavo.kouzidai.service.FloatWindowService
import com.torlavo.kouzidai.support.ExoPlayerManager
import com.torlavo.kouzidai.ui.activity.NewMainActivity
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.utils.Configure

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl

import java.time.Duration

class FloatWindowTest : AppTest() {
    private lateinit var service: FloatWindowService
    private lateinit var controller: ActivityController<NewMainActivity>

    /** Android's part: the service that a bind reaches. */
    @Before
    fun serviceForBinding() {
        service = Robolectric.buildService(FloatWindowService::class.java).create().get()
        // Created once per test, so every activity that binds gets this one instance, which
        // bound() compares by identity.
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, FloatWindowService::class.java), service.onBind(Intent()))
    }

    @After
    fun closeHome() {
        // Every test assigns controller; this runs the rest of the home activity's lifecycle after
        // it.
        controller.pause().stop().destroy()
    }

    /** The windows over other apps. */
    private fun windows(): List<View> =
            (shadowOf(service.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views
                    .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

    /**
     * The getter is found by reflection; a missing method or a thrown exception gives null, so
     * this stays false until the connection has delivered this exact service.
     */
    private fun bound(activity: Any) =
            runCatching { activity.javaClass.getMethod("getFloatWindowService").invoke(activity) }.getOrNull() === service

    private fun rows(): List<String> {
        // single() fails on zero or several overlay windows, so each helper also asserts that
        // exactly one is up.
        val list = windows().single().findViewById<RecyclerView>(R.id.rv_voices)
        // Only laid-out children are read, each cast straight to a TextView.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    private fun tapRow(i: Int) = windows().single().findViewById<RecyclerView>(R.id.rv_voices).getChildAt(i).performClick()

    private fun title() = windows().single().findViewById<TextView>(R.id.tv_title).text.toString()

    private fun back() = windows().single().findViewById<View>(R.id.ib_back).performClick()

    @Test
    fun favouritesWindowShowsOverOtherAppsWhileHomeIsPaused() {
        // Permission is granted up front, so the home starts the service without asking.
        ShadowSettings.setCanDrawOverlays(true)
        controller = launch(NewMainActivity::class.java)
        val main = controller.get()
        assertEquals(FloatWindowService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        waitUntil { bound(main) }
        // Pausing the home is what puts the mini window up.
        controller.pause()
        val mini = windows().single()
        // Tapping the mini view swaps in the detail view, which lists the two favourite categories
        // from the sample data.
        mini.performClick()
        waitUntil { rows() == listOf("开黑常用", "搞笑") }
        // The first category opens its voice list and its name becomes the title.
        tapRow(0)
        waitUntil { rows() == listOf("兄弟们冲啊", "稳住我们能赢") }
        assertEquals("开黑常用", title())
        val player = ExoPlayerManager.getInstance(app)
        // Stops anything already playing, so the playing state below comes from the next tap
        // alone.
        player.stopPlay()
        waitUntil { !player.isPlaying() }
        tapRow(0)
        waitUntil { player.isPlaying() }
        // The server must have been asked for the file exactly once.
        assertEquals(1, requested("/files/voice.wav"))
        tapRow(1)
        // After tapping the second row the player must end up not playing.
        waitUntil { !player.isPlaying() }
        // Back from a voice list returns to the categories under the favourites title.
        back()
        waitUntil { rows() == listOf("开黑常用", "搞笑") }
        assertEquals(app.getString(R.string.favorites), title())
        back()
        // The second back swaps to the very same mini view object.
        assertSame(mini, windows().single())
        controller.resume()
        // Resuming the home removes every overlay window.
        assertTrue(windows().isEmpty())
    }

    @Test
    fun withoutOverlayPermissionSettingsOpenAfterTwentySecondsAndTheResultDecides() {
        ShadowSettings.setCanDrawOverlays(false)
        controller = launch(NewMainActivity::class.java)
        val main = controller.get()
        // Without permission the home first asks at runtime with request code 300.
        assertEquals(300, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        // After 19 seconds of looper time the settings screen must not have been requested yet;
        // the sequence drains every started-for-result record.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivityForResult }.none { it.requestCode == Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One more second reaches the 20-second mark, and the settings request appears.
        val settings = generateSequence { shadowOf(main).nextStartedActivityForResult }
                .first { it.requestCode == Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.action)
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_CANCELED, null)
        // A cancelled result while permission is still off gives the not-granted toast.
        assertEquals("not granted", ShadowToast.getTextOfLatestToast())
        ShadowSettings.setCanDrawOverlays(true)
        // With permission now on, an OK result shows a different toast, then starts and binds the
        // service.
        shadowOf(main).receiveResult(settings.intent, Activity.RESULT_OK, null)
        assertEquals("已开启悬浮窗", ShadowToast.getTextOfLatestToast())
        assertEquals(FloatWindowService::class.java.name, shadowOf(main).nextStartedService.component!!.className)
        waitUntil { bound(main) }
    }

    @Test
    fun h5HomeStartsAndBindsTheServiceToo() {
        ShadowSettings.setCanDrawOverlays(true)
        controller = launch(NewMainActivity::class.java)
        // This state value makes WebViewActivity the H5 home, which must start and bind the
        // service as well.
        val intent = Intent(app, WebViewActivity::class.java).putExtra("state", Configure.isWebViewHome())
        val h5 = launch(WebViewActivity::class.java, intent).get()
        assertEquals(FloatWindowService::class.java.name, shadowOf(h5).nextStartedService.component!!.className)
        waitUntil { bound(h5) }
    }
}
