/*
 * Holds one user's story data, made serializable so StoryUtils.saveStories can write lists of it
 * with Java serialization. It stores the username, the profile picture URL, the story feed items,
 * the broadcasts and a list of IGTV nodes. Every list element type must itself be serializable for
 * a save to succeed. The serialized form follows these fields, so changing them can make
 * readStories fail on older files, and it then returns an empty list.
 */
package com.cyvenia.storysaver.core;

import com.cyvenia.storysaver.igtv.IgtvNode;

import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;

import java.io.Serializable;
import java.util.List;

public class UserStories implements Serializable {

    private String profilePicUrl;
    /**
     * The setters store the caller's list without copying it, and the getters return that same
     * list, so changes made by either side show up in the other.
     */
    private List<InstagramFeedItem> storyItems;
    private List<InstagramBroadcast> broadcasts;
    private List<IgtvNode> downloadedMedia;
    private String username;

    /**
     * StoryBatchFetchTask never sets this, so it is null for the stories it builds.
     */
    public List<IgtvNode> getDownloadedMedia() {
        return downloadedMedia;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        this.profilePicUrl = profilePicUrl;
    }

    public void setDownloadedMedia(List<IgtvNode> downloadedMedia) {
        this.downloadedMedia = downloadedMedia;
    }

    /**
     * Null until setBroadcasts is called.
     */
    public List<InstagramBroadcast> getBroadcasts() {
        return broadcasts;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @param broadcasts the broadcasts to set
     */
    public void setBroadcasts(List<InstagramBroadcast> broadcasts) {
        this.broadcasts = broadcasts;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }

    /**
     * @param stories the stories to set
     */
    public void setStoryItems(List<InstagramFeedItem> stories) {
        this.storyItems = stories;
    }

    /**
     * @return the stories
     */
    public List<InstagramFeedItem> getStoryItems() {
        return storyItems;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }
}
