/*
 * Hosts a two-page ViewPager of fragments under an icon-only tab bar that stays in step with the
 * pager. It also runs a floating-window service around the activity lifecycle. The service is
 * started and bound once overlay drawing is allowed: directly below API 23, and on API 23 and up
 * after a check or a trip to the settings screen. Its instance arrives through
 * floatServiceConnection; after that, onPause asks it for collect data and shows the float window,
 * and onResume hides the window again. Startup also requests a batch of runtime permissions, whose
 * result is only logged, and reports the app start to Umeng push.
 */
package com.torlavo.kouzidai.ui.activity

import android.annotation.TargetApi
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.torlavo.kouzidai.R
import com.torlavo.kouzidai.pojo.TabEntity
import com.torlavo.kouzidai.service.FloatWindowService
import com.torlavo.kouzidai.ui.fragment.CollectFragment
import com.torlavo.kouzidai.ui.fragment.HomeFragment
import com.torlavo.kouzidai.utils.Configure
import com.umeng.analytics.MobclickAgent
import com.umeng.message.PushAgent

class NewMainActivity : FragmentActivity() {
    /**
     * Order matters: index 0 is the home page, and index 1 must be the CollectFragment because
     * onPageSelected casts it.
     */
    private val mFragments:ArrayList<Fragment> = ArrayList()
    private val mTabEntities = ArrayList<CustomTabEntity>()

    private lateinit var mViewPager : ViewPager
    private lateinit var tabLayout : CommonTabLayout

    /**
     * Set only in onServiceConnected, so every use first checks isInitialized.
     */
    lateinit var floatWindowService: FloatWindowService
    /**
     * Created with the activity on the main thread; it carries the delayed overlay prompt, which
     * onDestroy clears.
     */
    private val handler = Handler()

    //未选中icon
    private val mIconUnselectIds: IntArray = intArrayOf(R.mipmap.ic_home, R.mipmap.ic_like)
    //选中icon
    private val mIconSelectIds: IntArray = intArrayOf(R.mipmap.ic_homefill, R.mipmap.ic_likefill)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_main)

        // Runs first, so the pager and tabs exist before any service or permission work.
        init()

        // Overlay drawing became a user-granted setting in API 23; initPermisson handles older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.canDrawOverlays(this)) {
                val intent = Intent(this, FloatWindowService::class.java)
                startService(intent)
                // startService keeps the service alive apart from this binding, and bindService
                // delivers the instance to floatServiceConnection.
                bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE)
            }else{
                // Without the grant, waits 20000 ms (20 s) before sending the user to the overlay
                // settings; onActivityResult handles the return.
                handler.postDelayed(object : Runnable{
                    override fun run() {
                        getFloatWindowPermisson()
                    }
                },20000)
            }
        }

        initPermisson()
        initUmeng()
    }

    private fun initUmeng(){
        // Reports this app start to Umeng's push agent.
        PushAgent.getInstance(this).onAppStart()
    }

    private fun init(){
        mFragments.add(HomeFragment.instance)
        mFragments.add(CollectFragment.getInstance())

        // The range 0..1 matches the two pages; each entry takes an empty title plus the i-th icon
        // from each array, so both arrays need at least two entries.
        for(i in 0..1){
            mTabEntities.add(TabEntity("",mIconSelectIds[i],mIconUnselectIds[i]))
        }

        tabLayout = findViewById(R.id.tab_layout)
        mViewPager = findViewById(R.id.view_pager)
        // The adapter reads mFragments, which is already filled above.
        mViewPager.adapter = MyPagerAdapter(supportFragmentManager)

        tabLayout.setTabData(mTabEntities)

        // The title views belong to the tabs that setTabData builds, so hiding them must follow
        // it; this leaves icon-only tabs.
        tabLayout.getTitleView(0).visibility = View.GONE
        tabLayout.getTitleView(1).visibility = View.GONE

        tabLayout.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabReselect(position: Int) {
            }

            override fun onTabSelect(position: Int) {
                // A tab tap moves the pager, and the pager listener below sets the tab back,
                // keeping the two in step either way.
                mViewPager.currentItem = position
            }
        })

        mViewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                tabLayout.currentTab = position

                // Each time the second page is selected, the collect page reloads.
                if(position == 1){
                    (mFragments.get(1) as CollectFragment).reLoadUrl()
                }
            }
        })

        // Opens on the home page.
        mViewPager.currentItem = 0
    }

    /**
     * dismiss float window
     */
    override fun onResume() {
        super.onResume()

        // Binding is asynchronous, so on the first resume the service may not be connected yet.
        if (this::floatWindowService.isInitialized){
            floatWindowService.dismiss()
        }

        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()

        if (this::floatWindowService.isInitialized){
            // Asks the service to request its collect data before the float window is shown while
            // the activity is paused.
            floatWindowService.requestCollectDirData()

            floatWindowService.show()
        }

        MobclickAgent.onPause(this)
    }

    override fun onDestroy() {
        // Drops the pending 20-second overlay prompt, so settings cannot open after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null)
        // Unbinds only after onServiceConnected has set the service.
        if (this::floatWindowService.isInitialized) {
            unbindService(floatServiceConnection)
        }
        super.onDestroy()
    }

    /**
     * float window permisson getting, only above API23
     */
    private fun getFloatWindowPermisson() {
        // The request code lets onActivityResult recognise the return from the overlay settings
        // screen.
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        Toast.makeText(this, "你是真的皮需要取得权限以使用悬浮窗", Toast.LENGTH_LONG).show()
        startActivityForResult(intent, Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE)
    }

    /**
     * permission getting, only above API 23
     */
    private fun initPermisson() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.System.canWrite(this)
        } else {
            // Below API 23 the overlay permission is granted at install, so the service is started
            // and bound without a check.
            val intent = Intent(this, FloatWindowService::class.java)
            startService(intent)
            bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE)
        }
        checkPermission()
    }

    private fun checkPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All the listed permissions go into one request dialog.
            var mPermissionList:Array<String>  = arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.READ_LOGS, android.Manifest.permission.READ_PHONE_STATE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.SET_DEBUG_APP,
                    android.Manifest.permission.SYSTEM_ALERT_WINDOW, android.Manifest.permission.GET_ACCOUNTS,
                    android.Manifest.permission.WRITE_APN_SETTINGS)
            // Request code 300 is the value onRequestPermissionsResult matches.
            ActivityCompat.requestPermissions(this, mPermissionList, 300)
        }else{
            Log.i("devlog","------------- Build.VERSION.SDK_INT < 23 ------------")
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The results are only logged, and nothing depends on grantResults.
        if (requestCode == 300) {
            Log.i("devlog", "--------------requestCode == 300->" + requestCode + "," + permissions.size + "," + grantResults.size)
        } else {
            Log.i("devlog", "--------------requestCode != 300->" + requestCode + "," + permissions + "," + grantResults)
        }
    }

    /**
     * 设置沉浸式状态栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private fun  setTranslucentStatus(on:Boolean){
        // FLAG_TRANSLUCENT_STATUS exists only from KITKAT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            val win:Window = window

            val winParams:WindowManager.LayoutParams = win.attributes

            val bits:Int = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS

            // on sets the bit with OR, and off clears it with AND of its complement, so other
            // window flags stay as they were.
            if (on){
                winParams.flags = winParams.flags or bits
            }else{
                winParams.flags = winParams.flags and (bits.inv())
            }

            // Writing the attributes back applies the changed flags to the window.
            win.attributes = winParams
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Configure.ACTION_MANAGE_OVERLAY_PERMISSION_CODE) {
            // resultCode is not consulted; the grant is read again from Settings.canDrawOverlays
            // after the settings screen returns.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    val intent = Intent(this, FloatWindowService::class.java)
                    Toast.makeText(this, "已开启悬浮窗", Toast.LENGTH_SHORT).show()
                    startService(intent)
                    bindService(intent, floatServiceConnection, Context.BIND_AUTO_CREATE)
                } else {
                    Toast.makeText(this, "not granted", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private val floatServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // The cast holds because only FloatWindowService is bound through this connection.
            floatWindowService = (binder as FloatWindowService.FloatWindowBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * An inner class, so it can read the activity's mFragments; FragmentPagerAdapter calls getItem
     * only when no fragment exists yet for that position.
     */
    private inner class MyPagerAdapter(fm:FragmentManager):FragmentPagerAdapter(fm) {

        override fun getCount(): Int {
            return mFragments.size
        }

        override fun getPageTitle(position: Int): CharSequence {
            // The titles are empty because the tab bar shows icons only.
            return ""
        }

        override fun getItem(position: Int): Fragment {
            return mFragments.get(position)
        }
    }

}
