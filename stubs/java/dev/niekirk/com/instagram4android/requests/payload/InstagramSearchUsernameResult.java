// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a user lookup; the user is null when none has that name. */
public class InstagramSearchUsernameResult {
    private InstagramUser user;

    public InstagramUser getUser() {
        return user;
    }
}
