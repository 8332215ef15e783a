// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.util.List;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a page of users; next_max_id is null on the last page. */
public class InstagramGetUserFollowersResult {
    private List<InstagramUserSummary> users;
    private String next_max_id;

    public List<InstagramUserSummary> getUsers() {
        return users;
    }

    public String getNext_max_id() {
        return next_max_id;
    }
}
