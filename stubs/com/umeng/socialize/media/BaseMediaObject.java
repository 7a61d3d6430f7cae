// Stand-in for Umeng share's media base (Umeng share is not served): a link with title and description.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {
    protected final String url;
    private String title;
    private String description;

    protected BaseMediaObject(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** The link that a share hands on. */
    public String getShareLink() {
        return url;
    }
}
