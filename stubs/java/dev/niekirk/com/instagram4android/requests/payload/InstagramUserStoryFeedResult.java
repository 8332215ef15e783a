// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a user's story feed; either part is null when the user has none. */
public class InstagramUserStoryFeedResult {
    private InstagramStoryReel reel;
    private InstagramPostLiveItem post_live_item;

    public InstagramStoryReel getReel() {
        return reel;
    }

    public InstagramPostLiveItem getPost_live_item() {
        return post_live_item;
    }
}
