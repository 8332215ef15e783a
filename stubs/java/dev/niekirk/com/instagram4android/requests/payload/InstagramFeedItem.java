// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.io.Serializable;
import java.util.List;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of a story item; media_type 1 is an image, 2 a video. */
public class InstagramFeedItem implements Serializable {
    private int media_type;
    private InstagramImageVersions2 image_versions2;
    private List<InstagramMediaUrl> video_versions;

    public int getMedia_type() {
        return media_type;
    }

    public InstagramImageVersions2 getImage_versions2() {
        return image_versions2;
    }

    public List<InstagramMediaUrl> getVideo_versions() {
        return video_versions;
    }
}
