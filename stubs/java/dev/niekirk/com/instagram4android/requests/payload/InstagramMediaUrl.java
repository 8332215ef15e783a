// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.io.Serializable;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of one media file's address. */
public class InstagramMediaUrl implements Serializable {
    private String url;

    public String getUrl() {
        return url;
    }
}
