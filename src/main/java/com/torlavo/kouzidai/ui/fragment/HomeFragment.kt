/*
 * Shows a home screen with a search entry, a banner that copies text to the clipboard, and a
 * two-column grid of voice packages that a radio group switches between two tabs. Each tab's list
 * is fetched over HTTP, parsed with Gson into a VoiceListPojo, cached in a field and handed to the
 * one shared adapter. Later tab switches reuse that cache. Tapping an item looks it up in the
 * checked tab's list and opens its detail page in WebViewActivity.
 */
package com.torlavo.kouzidai.ui.fragment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.support.v7.widget.GridLayoutManager

import com.google.gson.Gson
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.net.OkHttpManager
import com.torlavo.kouzidai.pojo.VoiceListPojo
import com.torlavo.kouzidai.pojo.VoicePojo
import com.torlavo.kouzidai.ui.activity.WebViewActivity
import com.torlavo.kouzidai.ui.adapter.DividerGridItemDecoration
import com.torlavo.kouzidai.ui.adapter.VoicePackageRVAdapter
import com.torlavo.kouzidai.utils.ToastUtils

import java.io.IOException

import kotlinx.android.synthetic.main.fragment_home.*

import okhttp3.Request

class HomeFragment : BaseFragment() {

    internal lateinit var voicePackageRVAdapter: VoicePackageRVAdapter
    /**
     * Each tab has its own cached rows. An empty list counts as not loaded, so the next switch to
     * that tab sends a new request, even if the server had returned no rows.
     */
    private var hotData: List<VoicePojo> = arrayListOf()
    private var kingData: List<VoicePojo> = arrayListOf()

    override fun getLayoutResId(): Int {
        return R.layout.fragment_home
    }

    override fun initView() {
        rl_search.setOnClickListener {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra("url", NszdpApi.addParams(NszdpApi.searchUrl))
            startActivity(intent)
        }

        iv_banner.setOnClickListener {
            val cm = (activity?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            // 将文本内容放到系统剪贴板里。
            cm.setPrimaryClip(ClipData.newPlainText("qq", "100000000"))
            ToastUtils.showShort(context, "已复制QQ号到剪贴板")
        }

        // Vertical scrolling is turned off so the grid lays out all its rows inside the
        // surrounding scroll container. Auto-measure lets it size itself to its content.
        val layoutManager: GridLayoutManager = object : GridLayoutManager(context, 2) {
            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        layoutManager.isSmoothScrollbarEnabled = true
        layoutManager.isAutoMeasureEnabled = true
        rv_home_voices.layoutManager = layoutManager
        rv_home_voices.setHasFixedSize(false)
        rv_home_voices.isNestedScrollingEnabled = true
        rv_home_voices.addItemDecoration(DividerGridItemDecoration(context,25,R.color.white))
        // The adapter starts with the empty hot list. Rows arrive later through updateData.
        voicePackageRVAdapter = VoicePackageRVAdapter(context!!,hotData)
        voicePackageRVAdapter.setOnItemClickListener(object : VoicePackageRVAdapter.OnItemClickListener{
            override fun onItemClick(postion: Int) {
                val intent = Intent(context, WebViewActivity::class.java)
                // The position indexes the cache of whichever tab is checked, which matches what
                // the adapter shows once that tab's rows have been set. If neither button is
                // checked, data is null and the URL carries "null" for both id and title.
                val data = when {
                    rg_type.checkedRadioButtonId == rb_hot.id -> hotData[postion]
                    rg_type.checkedRadioButtonId == rb_king.id -> kingData[postion]
                    else -> null
                }
                intent.putExtra("url", NszdpApi.addParams(NszdpApi.listDetailUrl+"${data?.id}"+"?title="+"${data?.title}"))
                startActivity(intent)
            }
        })
        rv_home_voices.adapter = voicePackageRVAdapter

        rg_type.setOnCheckedChangeListener { group, checkedId ->
            when {
                checkedId == rb_hot.id -> when {
                    hotData.isEmpty() -> requestVoiceData(rb_hot.id)
                    else -> voicePackageRVAdapter.updateData(hotData)
                }
                checkedId == rb_king.id -> when {
                    kingData.isEmpty() -> requestVoiceData(rb_king.id)
                    else -> voicePackageRVAdapter.updateData(kingData)
                }
            }
        }
        // Checking the hot button fires the listener above, so the first request starts here. That
        // is why this call must come after the listener is set.
        rg_type.check(rb_hot.id)
    }

    private fun requestVoiceData(radioButtonId: Int) {
        // An id that matches neither button leaves the url empty, and the request is still sent.
        var url = ""
        when {
            radioButtonId == rb_hot.id-> url = NszdpApi.hotDatahUrl
            radioButtonId == rb_king.id -> url = NszdpApi.kingDatahUrl
        }
        OkHttpManager.getAsync(NszdpApi.addUuid(url), object : OkHttpManager.DataCallBack{
            override fun requestSuccess(result: String?) {
                if(result!=null){
                    val vlp = Gson().fromJson(result,VoiceListPojo::class.java)
                    // Rows only go to the adapter if the user is still on the tab that made the
                    // request, so a late response for the other tab cannot replace the visible
                    // list. The rows are cached either way.
                    if (rg_type.checkedRadioButtonId == radioButtonId) voicePackageRVAdapter.updateData(vlp.rows)
                    when {
                        radioButtonId == rb_hot.id -> hotData = vlp.rows
                        radioButtonId == rb_king.id -> kingData = vlp.rows

                    }
                }
            }

            override fun requestFailure(request: Request?, e: IOException?) {
                e?.printStackTrace()
                // Nothing is cached on failure, so switching back to this tab retries the request.
                ToastUtils.showShort(context, "加载失败，请检查网络")
            }
        })
    }

    companion object {
        /**
         * A single shared instance, created when the companion object is first accessed.
         */
        val instance = HomeFragment()
    }
}
