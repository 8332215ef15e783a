/*
 * Serializable holder for one IGTV post: the fetcher fills shortcode, title, duration and the
 * video flag, and the details task adds display, video and thumbnail URLs.
 */
package com.cyvenia.storysaver.igtv;

import java.io.Serializable;

public class IgtvNode implements Serializable {

    private String displayUrl;
    private String displayUrl2;
    private String videoUrl;
    private String thumbnailUrl;
    private String title;

    private double duration;

    private boolean isVideo;

    public String getDisplayUrl() {
        return displayUrl2;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl2 = displayUrl;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getShortcode() {
        return displayUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /**
     * The shortcode is kept in the displayUrl field and read back by getShortcode, while
     * setDisplayUrl and getDisplayUrl use displayUrl2, so the two values never overwrite each
     * other.
     */
    public void setShortcode(String shortcode) {
        this.displayUrl = shortcode;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
