// Stand-in for Umeng share's ShareAction (Umeng share is not served): share() hands the title,
// description and link to the chosen platform's app and reports onStart, then onResult, or onError
// when that app is not installed.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.BaseMediaObject;

public class ShareAction {
    private final Activity activity;
    private BaseMediaObject media;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(BaseMediaObject media) {
        this.media = media;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        if (callback != null) callback.onStart(platform);
        try {
            activity.getPackageManager().getPackageInfo(platform.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (callback != null) callback.onError(platform, new IllegalStateException(platform + " is not installed"));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, media.getTitle());
        StringBuilder text = new StringBuilder();
        for (String part : new String[]{media.getTitle(), media.getDescription(), media.getShareLink()}) {
            if (part != null) text.append(text.length() > 0 ? "\n" : "").append(part);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (platform.activityName != null) {
            intent.setClassName(platform.packageName, platform.activityName);
        } else {
            intent.setPackage(platform.packageName);
        }
        activity.startActivity(intent);
        // Here onResult follows straight on starting the platform's app, and onCancel is never
        // called. The Umeng SDK reports the outcome only once the platform answers.
        if (callback != null) callback.onResult(platform);
    }
}
