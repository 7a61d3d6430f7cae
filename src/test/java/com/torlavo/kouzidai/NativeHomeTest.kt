/*
 * Tests the native home screen inside NewMainActivity: the bottom tabs and pager, the voice grid
 * with its Hot and King switches, and the grid, search and banner taps. Before each test, openHome
 * launches the activity and waits until the grid has three rows both in its adapter and laid out
 * as children. After each test, closeHome takes the activity through pause, stop and destroy.
 */
package com.torlavo.kouzidai

import android.content.ClipboardManager
import android.content.Context
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.flyco.tablayout.CommonTabLayout
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.ui.activity.NewMainActivity
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.ui.fragment.CollectFragment
import com.torlavo.kouzidai.ui.fragment.HomeFragment

import kotlinx.android.synthetic.main.activity_webview.webview
import kotlinx.android.synthetic.main.fragment_home.*

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class NativeHomeTest : AppTest() {
    private lateinit var controller: ActivityController<NewMainActivity>
    /**
     * A single instance, taken from HomeFragment when the test object is built. Its views are only
     * read after the launch in openHome.
     */
    private val home = HomeFragment.instance
    private lateinit var grid: RecyclerView

    @Before
    fun openHome() {
        controller = launch(NewMainActivity::class.java)
        grid = home.rv_home_voices
        // Both counts are checked because the adapter can hold the rows before the RecyclerView
        // has laid them out, and row() reads the laid-out children.
        waitUntil { grid.adapter!!.itemCount == 3 && grid.childCount == 3 }
    }

    @After
    fun closeHome() {
        controller.pause().stop().destroy()
    }

    /**
     * Text of the view with the given id inside the grid's i-th child, so i counts laid-out rows
     * only.
     */
    private fun row(i: Int, id: Int) = grid.getChildAt(i).findViewById<TextView>(id).text.toString()

    /**
     * Gives the resource id that the first child of tab i was last set from, read through
     * Robolectric's shadow of its drawable. This relies on each tab's first child being its icon.
     */
    private fun tabIcon(tabs: CommonTabLayout, i: Int) =
            shadowOf(((tabs.getChildAt(i) as ViewGroup).getChildAt(0) as ImageView).drawable).createdFromResId

    @Test
    fun tabsAndPagesStayInStepAndCollectReloadsWhenSelected() {
        val main = controller.get()
        val tabs = main.findViewById<CommonTabLayout>(R.id.tab_layout)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(R.mipmap.ic_homefill, tabIcon(tabs, 0))
        assertEquals(R.mipmap.ic_like, tabIcon(tabs, 1))
        // Clicks the tab's own view, so the change goes through its click listener and not through
        // setCurrentTab.
        tabs.getChildAt(1).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(1, tabs.currentTab)
        assertEquals(R.mipmap.ic_likefill, tabIcon(tabs, 1))
        // Selecting the collect tab should reload the collect page's WebView exactly once.
        assertEquals(1, shadowOf(CollectFragment.getInstance().webview).reloadInvocations)
        // Moving the pager back must move the tab bar with it and restore the unselected collect
        // icon.
        pager.currentItem = 0
        assertEquals(0, tabs.currentTab)
        assertEquals(R.mipmap.ic_like, tabIcon(tabs, 1))
    }

    @Test
    fun hotListShowsMostClickedFirstAndEachListIsFetchedOnce() {
        assertEquals("王者搞笑语音", row(0, R.id.tv_title))
        assertEquals("18条语音", row(0, R.id.tv_count))
        assertEquals("吃鸡开黑语音", row(2, R.id.tv_title))
        waitUntil { grid.getChildAt(0).findViewById<ImageView>(R.id.iv_img).drawable != null }
        runFor(300) // RadioGroup.check() in initView reports the check twice, so two fetches may be on their way
        // From here on the counts only cover the taps below. After two King taps and two Hot taps
        // there must be one needPay=1 request and no needPay=0 request, so a list fetched once is
        // reused.
        server.requests.clear()
        home.rb_king.performClick()
        home.rb_hot.performClick() // before the King list arrives, which then leaves the Hot rows
        waitUntil { requested("needPay=1") == 1 }
        // Gives the late King response time to land before the row count is checked.
        runFor(300)
        assertEquals(3, grid.adapter!!.itemCount)
        home.rb_king.performClick()
        // The second King tap must show the two King rows without a new request, since needPay=1
        // is still counted once at the end.
        waitUntil { grid.adapter!!.itemCount == 2 && grid.childCount == 2 }
        assertEquals("王者主播精选", row(0, R.id.tv_title))
        home.rb_hot.performClick()
        waitUntil { grid.childCount == 3 }
        assertEquals("王者搞笑语音", row(0, R.id.tv_title))
        assertEquals(0, requested("needPay=0"))
        assertEquals(1, requested("needPay=1"))
    }

    @Test
    fun gridSearchAndBannerOpenTheirTargets() {
        val main = controller.get()
        grid.getChildAt(0).performClick()
        val detail = started(main, WebViewActivity::class.java).getStringExtra("url")!!
        // Only the start is compared, because the test does not fix the value after app_name=.
        assertTrue(detail, detail.startsWith(NszdpApi.listDetailUrl + "2?title=王者搞笑语音&from=android&app_name="))
        home.rl_search.performClick()
        val search = started(main, WebViewActivity::class.java).getStringExtra("url")!!
        assertTrue(search, search.startsWith(NszdpApi.searchUrl + "?from=android&app_name="))
        // The banner tap starts no activity. It copies a QQ number to the clipboard and confirms
        // this with a toast.
        home.iv_banner.performClick()
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("100000000", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制QQ号到剪贴板", ShadowToast.getTextOfLatestToast())
    }
}
