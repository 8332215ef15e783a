// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a user's profile. */
public class InstagramUser {
    private long pk;
    private String username;
    private String profile_pic_url;
    private InstagramMediaUrl hd_profile_pic_url_info;

    public long getPk() {
        return pk;
    }

    public String getUsername() {
        return username;
    }

    public String getProfile_pic_url() {
        return profile_pic_url;
    }

    public InstagramMediaUrl getHd_profile_pic_url_info() {
        return hd_profile_pic_url_info;
    }
}
