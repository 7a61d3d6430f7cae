/*
 * Implements every UMShareListener callback with an empty body, so a share using it ignores start,
 * result, error and cancel events.
 */
package com.torlavo.kouzidai.ui.activity

import com.umeng.socialize.UMShareListener
import com.umeng.socialize.bean.SHARE_MEDIA

/**
 * 分享监听
 */
internal class UmengShareListener : UMShareListener {

    override fun onStart(platform: SHARE_MEDIA) {

    }

    override fun onResult(platform: SHARE_MEDIA) {

    }

    override fun onError(platform: SHARE_MEDIA, t: Throwable) {

    }

    override fun onCancel(platform: SHARE_MEDIA) {

    }
}
