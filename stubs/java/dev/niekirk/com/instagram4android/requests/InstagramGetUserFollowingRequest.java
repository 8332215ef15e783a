// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests;

import dev.niekirk.com.instagram4android.requests.payload.InstagramGetUserFollowersResult;

/** Part of the stand-in Instagram client: one page of the accounts a user follows. */
public class InstagramGetUserFollowingRequest extends InstagramRequest<InstagramGetUserFollowersResult> {
    public InstagramGetUserFollowingRequest(long pk, String maxId) {
        super("friendships/" + pk + "/following/" + (maxId == null ? "" : "?max_id=" + maxId),
                InstagramGetUserFollowersResult.class);
    }
}
