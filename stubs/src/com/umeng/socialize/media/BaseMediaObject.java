// Stand-in for Umeng share's com.umeng.socialize.media.BaseMediaObject: title and text of a
// shared item.
package com.umeng.socialize.media;

public abstract class BaseMediaObject {

    private String title;
    private String description;

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
