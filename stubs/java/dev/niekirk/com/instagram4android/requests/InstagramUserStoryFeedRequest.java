// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserStoryFeedResult;

/** Part of the stand-in Instagram client: a user's story items and post-live broadcasts. */
public class InstagramUserStoryFeedRequest extends InstagramRequest<InstagramUserStoryFeedResult> {
    public InstagramUserStoryFeedRequest(String pk) {
        super("feed/user/" + pk + "/story/", InstagramUserStoryFeedResult.class);
    }
}
