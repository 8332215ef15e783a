// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.io.Serializable;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a post-live broadcast; its DASH manifest names the audio and the video track. */
public class InstagramBroadcast implements Serializable {
    private String id;
    private String cover_frame_url;
    private String dash_playback_url;
    private String dash_abr_playback_url;
    private String dash_manifest;

    public String getId() {
        return id;
    }

    public String getCover_frame_url() {
        return cover_frame_url;
    }

    public String getDash_playback_url() {
        return dash_playback_url;
    }

    public String getDash_abr_playback_url() {
        return dash_abr_playback_url;
    }

    public String getDash_manifest() {
        return dash_manifest;
    }
}
