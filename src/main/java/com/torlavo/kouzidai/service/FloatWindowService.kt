/*
 * Runs a floating window that lists the user's favorite folders and, after a folder is picked, the
 * voice clips in it, playing a clip through a shared player. onCreate creates the binder, gets the
 * player, then inflates both views and wires the adapters and click handlers. The request methods
 * fetch JSON, parse it with Gson and swap the adapter on one RecyclerView. currentType records
 * which list is showing, and the back button acts on it. requestCollectVoiceData reads
 * collectionFolderList, so requestCollectDirData must have succeeded first.
 */
package com.torlavo.kouzidai.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.torlavo.kouzidai.MainApplication
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.adapter.FloatDetailFavoritesAdapter
import com.torlavo.kouzidai.adapter.FloatDetailVoiceAdapter
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.net.OkHttpManager
import com.torlavo.kouzidai.pojo.CollectionFolderPojo
import com.torlavo.kouzidai.pojo.CollectionVoiceListPojo
import com.torlavo.kouzidai.support.ExoPlayerManager
import com.torlavo.kouzidai.utils.LogUtil
import com.torlavo.kouzidai.widget.FloatWindow
import okhttp3.Request
import java.io.IOException

class FloatWindowService : Service() {

    private var tvTitle: TextView? = null
    private lateinit var ivFloat: ImageView
    private var statusBarHeight = -1
    private var extractorsFactory: DefaultExtractorsFactory? = null
    private var videoSource: ProgressiveMediaSource? = null
    private lateinit var exoPlayerManager: ExoPlayerManager
    // 获取WindowManager
    private lateinit var windowManager: WindowManager
    private var params: WindowManager.LayoutParams? = null

    private var imgBack: ImageButton? = null
    private lateinit var rvVoices: RecyclerView
    private lateinit var floatDetailFavoritesAdapter: FloatDetailFavoritesAdapter
    private lateinit var floatDetailVoiceAdapter: FloatDetailVoiceAdapter
    private lateinit var collectionVoiceListPojo: CollectionVoiceListPojo
    private lateinit var collectionFolderList: List<CollectionFolderPojo>
    private lateinit var floatDetailView: View
    private lateinit var floatView: View
    /**
     * 0 while the folder list is shown, 1 while a folder's voice list is shown; set to 1 on a
     * successful voice request and back to 0 by the back button.
     */
    var currentType: Int = 0

    /**
     * Created in onCreate and handed to every binding client by onBind.
     */
    lateinit var sBinder : FloatWindowBinder

    private lateinit var floatWindow: FloatWindow

    companion object {
        private val TAG = "MainService"
    }

    override fun onBind(intent: Intent): IBinder? {
        return sBinder
    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "service start")
        sBinder = FloatWindowBinder()
        initExoPlayer()
        initFloatWindow()
    }

    fun requestCollectDirData() {
        // Runs asynchronously; on failure the stack trace is printed and the folder list keeps its
        // previous data, or stays uninitialized.
        OkHttpManager.getAsync(NszdpApi.addUuid(NszdpApi.collectNameUrl), object : OkHttpManager.DataCallBack { override fun requestFailure(request: Request?, e: IOException?) {
            e?.printStackTrace()
        }

            override fun requestSuccess(result: String?) {
                result?.let {
                    // The TypeToken keeps the generic element type, so Gson builds
                    // CollectionFolderPojo items instead of plain maps. This list is cached for
                    // the voice request and for the back button.
                    collectionFolderList = Gson().fromJson(result, object : TypeToken<List<CollectionFolderPojo>>() {}.type)
                    floatDetailFavoritesAdapter.updateData(collectionFolderList)
                    LogUtil.d(result)
                }
            }
        })
    }

    fun requestCollectVoiceData(position: Int) {
        // position indexes the cached folder list; the lookup happens before the request and
        // throws if no folder list has loaded yet.
        val typeId = collectionFolderList[position].typeId
        // For a typeId of 7 the appended query is "&state=1&typeId=7".
        OkHttpManager.getAsync(NszdpApi.addUuid(NszdpApi.collectVoiceList + "&state=1&typeId=" + typeId), object : OkHttpManager.DataCallBack {
            override fun requestSuccess(result: String?) {
                result?.let {
                    collectionVoiceListPojo = Gson().fromJson(result, CollectionVoiceListPojo::class.java)
                    floatDetailVoiceAdapter.updateData(collectionVoiceListPojo.rows)
                    // Replacing the adapter switches the screen from folders to voices. Setting
                    // currentType to 1 makes the back button return to folders instead of
                    // minimizing.
                    rvVoices.adapter = floatDetailVoiceAdapter
                    currentType = 1
                    val title = floatDetailView.findViewById(R.id.tv_title) as TextView
                    title.text = collectionFolderList[position].title
                    LogUtil.d(result)
                }
            }

            override fun requestFailure(request: Request?, e: IOException?) {
                e?.printStackTrace()
            }
        })
    }

    private fun initFloatWindow() {
        floatView = LayoutInflater.from(application).inflate(R.layout.layout_float_window, null)
        floatDetailView = LayoutInflater.from(application).inflate(R.layout.layout_float_detail_window, null)
        rvVoices = floatDetailView.findViewById(R.id.rv_voices) as RecyclerView
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rvVoices.layoutManager = layoutManager
        // Both adapters start with no data and are filled only by the request callbacks.
        floatDetailFavoritesAdapter = FloatDetailFavoritesAdapter(null)
        floatDetailVoiceAdapter = FloatDetailVoiceAdapter(null)
        // Starting on the folder adapter matches the initial currentType of 0.
        rvVoices.adapter = floatDetailFavoritesAdapter
        floatDetailFavoritesAdapter.setFloatDetailOnClickListener(object : FloatDetailFavoritesAdapter.FloatDetailOnClickListener {
            override fun onClick(position: Int) {
                requestCollectVoiceData(position)
            }
        })
        extractorsFactory = DefaultExtractorsFactory()
        floatDetailVoiceAdapter.setFloatDetailOnClickListener(object : FloatDetailVoiceAdapter.FloatDetailOnClickListener {
            override fun onClick(postion: Int) {
                // The intro field is used as the clip URL. If anything is playing, a tap on any
                // row only stops it; a second tap then starts that row's clip.
                val url = collectionVoiceListPojo.rows[postion].intro
                if (exoPlayerManager.isPlaying()) {
                    exoPlayerManager.stopPlay()
                } else {
                    exoPlayerManager.playVedio(url)
                }
            }
        })
        // Receives both the detail view and the small floating view.
        floatWindow = FloatWindow(this, floatDetailView, floatView)
        val imgBack = floatDetailView.findViewById(R.id.ib_back) as ImageButton
        imgBack.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // In the folder list the back button minimizes the window. In a voice list it
                // restores the cached folders without a new request.
                if (currentType == 0) {
                    floatWindow.turnMini()
                } else {
                    val title = floatDetailView.findViewById(R.id.tv_title) as TextView
                    title.text = getString(R.string.favorites)
                    floatDetailFavoritesAdapter.updateData(collectionFolderList)
                    rvVoices.adapter = floatDetailFavoritesAdapter
                    currentType = 0
                }
            }
        })
    }

    private fun initExoPlayer() {
        // The player comes from an application-wide instance, so playback state is shared outside
        // this service.
        exoPlayerManager = ExoPlayerManager.getInstance(application as MainApplication)
    }

    fun show() {
        if (floatWindow != null) {
            floatWindow.show()
        }
    }

    fun dismiss() {
        // The isInitialized check avoids an UninitializedPropertyAccessException when dismiss is
        // called before initFloatWindow has run.
        if (this::floatWindow.isInitialized) {
            floatWindow.dismiss()
        }
    }

    override fun onDestroy() {
        // 移除悬浮窗口
        if (this::ivFloat.isInitialized) {
            windowManager.removeView(floatView)
        }
        super.onDestroy()
    }

    inner class FloatWindowBinder : Binder() {
        /**
         * Lets clients in the same process reach the service directly to call show, dismiss or the
         * request methods.
         */
        fun getService(): FloatWindowService {
            return this@FloatWindowService
        }
    }
}
