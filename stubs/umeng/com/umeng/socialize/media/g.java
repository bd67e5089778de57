/*
 * Stand-in for the Umeng share SDK, which no registry serves: a web page to share (link, title,
 * description, thumbnail). Own code, written from the callers.
 */
package com.umeng.socialize.media;

public class g {

    public final String url;
    public String title;
    public String description;
    public d thumb;

    public g(String url) {
        this.url = url;
    }

    /** Title. */
    public void b(String title) {
        this.title = title;
    }

    /** Description. */
    public void a(String description) {
        this.description = description;
    }

    /** Thumbnail. */
    public void a(d thumb) {
        this.thumb = thumb;
    }
}
