// Stand-in for Umeng share's UMusic (Umeng share is not served): music, shared by its page when it
// has one.
package com.umeng.socialize.media;

public class UMusic extends BaseMediaObject {
    private String targetUrl;

    public UMusic(String url) {
        super(url);
    }

    public void setmTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    @Override
    public String getShareLink() {
        return targetUrl != null ? targetUrl : url;
    }
}
