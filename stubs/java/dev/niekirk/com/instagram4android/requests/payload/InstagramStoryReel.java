// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.util.List;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a user's current story items. */
public class InstagramStoryReel {
    private List<InstagramFeedItem> items;

    public List<InstagramFeedItem> getItems() {
        return items;
    }
}
