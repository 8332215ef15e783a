/*
 * Requests one user's story feed through StoryUtils.client and packs its story items and post-live
 * broadcasts into a UserStories, together with the user's name and profile picture URL. Each part
 * is read in its own try block, so a missing reel still lets the broadcasts through and a missing
 * live item still lets the stories through. A failed request leaves both parts empty. The listener
 * gets the result, or null, on the main thread.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.requests.InstagramUserStoryFeedRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserStoryFeedResult;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StoryFetchTask extends AsyncTask<InstagramUserSummary, String, UserStories> {
    private StoriesListener listener;
    private int limit = 30;

    @Override
    protected UserStories doInBackground(InstagramUserSummary... summaries) {
        StoryUtils.log("requesting stories...\n index starts by " + StoryUtils.startIndex);

        InstagramUserSummary userSummary = summaries[0];
        UserStories userStories = null;
        List<InstagramFeedItem> storiesList = new ArrayList<>();
        List<InstagramBroadcast> broadcastList = new ArrayList<>();

        try {
            InstagramUserStoryFeedResult result
                    = StoryUtils.client.sendRequest(new InstagramUserStoryFeedRequest(userSummary.getPk()+""));

            try {
                // If getPost_live_item returns null, the resulting exception is caught just below,
                // only logged, and the broadcast list stays empty.
                List<InstagramBroadcast> broadcasts = result.getPost_live_item().getBroadcasts();
                if(broadcasts != null && !broadcasts.isEmpty()) {
                    broadcastList.addAll(broadcasts);
                }
            } catch (Exception e) {
                StoryUtils.log("Could not retrieve broadcasts for " + userSummary.getUsername() +
                        " cause: " + e.getMessage());
            }

            try {
                List<InstagramFeedItem> stories = result.getReel().getItems();
                if (stories != null && !stories.isEmpty()) {
                    storiesList.addAll(stories);
                }
            } catch (Exception e) {
                StoryUtils.log("Could not retrieve stories for " + userSummary.getUsername() +
                        " cause: " + e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Null entries are removed, so UserStories holds only non-null items. For the others, the
        // media type and the first candidate URL are printed.
        if(!storiesList.isEmpty()) {
            Iterator<InstagramFeedItem> iterator = storiesList.iterator();
            while(iterator.hasNext()) {
                InstagramFeedItem item = iterator.next();
                if (item == null) {
                    System.out.println("Null check for safety, hardly ever null");
                    iterator.remove();
                    continue;
                }
                int mediaType = item.getMedia_type();
                String url = item.getImage_versions2().getCandidates().get(0).getUrl();
                System.out.println("MediaType: " + mediaType + " --> " + url);
            }
        }
        // Returns null when neither part has entries, so the listener receives null rather than an
        // empty UserStories.
        if( storiesList.isEmpty() && broadcastList.isEmpty() ) {
            return null;
        }

        userStories = new UserStories();
        userStories.setStoryItems(storiesList);
        userStories.setBroadcasts(broadcastList);
        userStories.setUsername(userSummary.getUsername());
        userStories.setProfilePicUrl(userSummary.getProfile_pic_url());

        StoryUtils.log("Obtained stories for user >> " + userStories.getUsername());

        return userStories;
    }

    public void setListener(StoriesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(UserStories stories) {
        super.onPostExecute(stories);
        // Called without a null check, so setListener must run before the task completes.
        listener.onDoneGettingStories(stories);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    public interface StoriesListener {
        public void onDoneGettingStories(UserStories stories);
    }
}
