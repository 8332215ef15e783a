// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests;

import dev.niekirk.com.instagram4android.requests.payload.InstagramSearchUsernameResult;

/** Part of the stand-in Instagram client: looks a user up by name. */
public class InstagramSearchUsernameRequest extends InstagramRequest<InstagramSearchUsernameResult> {
    public InstagramSearchUsernameRequest(String username) {
        super("users/" + username + "/usernameinfo/", InstagramSearchUsernameResult.class);
    }
}
