// Stand-in for Umeng share's SHARE_MEDIA (Umeng share is not served): each platform names the app
// that a share goes to, and for WeChat the screen (chat, moments, favourites).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"),
    WEIXIN_CIRCLE("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"),
    WEIXIN_FAVORITE("com.tencent.mm", "com.tencent.mm.ui.tools.AddFavoriteUI"),
    QQ("com.tencent.mobileqq", null),
    SINA("com.sina.weibo", null);

    public final String packageName;
    public final String activityName;

    SHARE_MEDIA(String packageName, String activityName) {
        this.packageName = packageName;
        this.activityName = activityName;
    }
}
