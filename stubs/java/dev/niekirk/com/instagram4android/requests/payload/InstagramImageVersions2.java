// Part of the stand-in for the Instagram client library (not served by any registry); see README.md.
package dev.niekirk.com.instagram4android.requests.payload;

import java.io.Serializable;
import java.util.List;

/** Part of the stand-in Instagram client (see Instagram4Android): JSON payload of an item's image sizes, largest first. */
public class InstagramImageVersions2 implements Serializable {
    private List<InstagramMediaUrl> candidates;

    public List<InstagramMediaUrl> getCandidates() {
        return candidates;
    }
}
