// The start: launches the app as a device does, under Robolectric, which stands in for Android.
// It starts the stand-in server (stubs/) on stubs/sample-data.json, points the app's API host
// setting at it, starts the activity that answers the launcher intent, then each activity that the
// app asks to start, in turn, and prints each screen: its activity, its title and the texts, list
// rows and web pages it shows. Run it with: mvn -q test -Dtest=StartApp
package launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.StubServer

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = StubServer(File("stubs/sample-data.json"), File("stubs/files")).start()
        System.setProperty("kouzidai.apiHost", server.url)
        println("stand-in server at " + server.url)
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(launcher, 0).first().activityInfo
        var intent: Intent? = launcher.setClassName(info.packageName, info.name)
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            intent = null
            val asked = mutableListOf<Intent>()
            val end = System.currentTimeMillis() + 4000
            while (intent == null && System.currentTimeMillis() < end) {
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                val started = shadowOf(activity).nextStartedActivity ?: continue
                if (started.component?.packageName == app.packageName) intent = started else asked.add(started)
            }
            printScreen(activity)
            asked.forEach { println("   asks Android for: " + it) }
        }
        server.stop()
    }

    private fun printScreen(activity: Activity) {
        println("\n== " + activity.javaClass.simpleName + ", title: " + activity.title)
        printView(activity.window.decorView, "   ")
    }

    private fun printView(view: View, indent: String) {
        // Robolectric lays out no WebView content, so a WebView shows where its parent does.
        if (!view.isShown || (view !is WebView && !view.getGlobalVisibleRect(Rect()))) return
        when (view) {
            is WebView -> println(indent + "web page: " + shadowOf(view).lastLoadedUrl)
            is TextView -> if (view.text.isNotEmpty()) println(indent + view.text)
            is RecyclerView -> for (i in 0 until view.childCount) {
                val texts = mutableListOf<String>()
                collectTexts(view.getChildAt(i), texts)
                println(indent + "row " + (i + 1) + ": " + texts.joinToString(" | "))
            }
            is ViewGroup -> for (i in 0 until view.childCount) printView(view.getChildAt(i), indent)
        }
    }

    private fun collectTexts(view: View, texts: MutableList<String>) {
        if (view is TextView && view.text.isNotEmpty()) texts.add(view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) collectTexts(view.getChildAt(i), texts)
    }
}
