/*
 * Shows the splash layout, asks the server for an app-info switch, then opens WebViewActivity or
 * NewMainActivity and finishes. startTime is set before the request so that a successful reply
 * still keeps the splash up for at least delayedTime. A failed request opens the native home at
 * once, and onDestroy cancels any open still waiting on handler.
 */
package com.torlavo.kouzidai.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.google.gson.Gson
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.net.NszdpApi
import com.torlavo.kouzidai.net.OkHttpManager
import com.torlavo.kouzidai.pojo.AppInfoPojo
import com.torlavo.kouzidai.utils.Configure
import com.torlavo.kouzidai.utils.LogUtil
import java.io.IOException
import java.util.Calendar
import java.util.Date
import okhttp3.Request

class SplashActivity : Activity() {

    private val delayedTime = 1500L
    private lateinit var startTime: Date
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        startTime = Calendar.getInstance().time
        init()
    }

    private fun init() {
        OkHttpManager.getAsync(NszdpApi.addUuid(NszdpApi.jumpJudgmentUrl), object : OkHttpManager.DataCallBack {
            override fun requestSuccess(result: String?) {
                if (result != null){
                    val appInfo = Gson().fromJson(result,AppInfoPojo::class.java)
                    val endTime = Calendar.getInstance().time
                    // Elapsed time minus the minimum. A reply after 400 ms gives -1100, so
                    // startHome is posted 1100 ms later. A reply after 2000 ms gives 500, so
                    // startHome runs at once, and exactly 0 posts with no delay.
                    val temp = endTime.time - startTime.time - delayedTime
                    LogUtil.d("===================================================##", "$temp")
                    if (temp>0) startHome(appInfo) else handler.postDelayed({startHome(appInfo)}, Math.abs(temp))
                }
            }

            // Without the switch the native home opens.
            override fun requestFailure(request: Request?, e: IOException?) {
                if (e != null) {
                    e.printStackTrace()
                }
                startHome(null)
            }

        })
    }

    private fun startHome(appInfoPojo: AppInfoPojo?) {
        // Left with Back before the switch arrived: nothing opens.
        if (isFinishing) return
        // With a null pojo the left side is null, so WebViewActivity opens only if isWebViewHome()
        // is also null. On a match the state travels as the "state" extra.
        if (appInfoPojo?.state == Configure.isWebViewHome()){
            val intent = Intent(this,WebViewActivity::class.java)
            intent.putExtra("state",appInfoPojo.state)
            startActivity(intent)
        }else{
            val intent = Intent(this,NewMainActivity::class.java)
            startActivity(intent)
        }
        finish()
    }

    override fun onDestroy() {
        // Drops a startHome still pending from postDelayed, so it cannot start a screen after this
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
