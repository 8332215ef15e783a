// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a login. */
public class InstagramLoginResult {
    private String status;
    private String message;
    private InstagramUser logged_in_user;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public InstagramUser getLogged_in_user() {
        return logged_in_user;
    }
}
