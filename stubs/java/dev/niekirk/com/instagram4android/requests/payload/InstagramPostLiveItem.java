// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.util.List;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a user's post-live broadcasts. */
public class InstagramPostLiveItem {
    private List<InstagramBroadcast> broadcasts;

    public List<InstagramBroadcast> getBroadcasts() {
        return broadcasts;
    }
}
