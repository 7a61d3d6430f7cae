// Stand-in for Umeng share's UMWeb (Umeng share is not served): a web page to share.
package com.umeng.socialize.media;

public class UMWeb extends BaseMediaObject {
    private UMImage thumb;

    public UMWeb(String url) {
        super(url);
    }

    public void setThumb(UMImage thumb) {
        this.thumb = thumb;
    }
}
