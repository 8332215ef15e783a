/*
 * Requests, on a background thread, the story feed of each user in one window of the given list
 * through the shared StoryUtils.client. It gathers each user's reel items and post-live broadcasts
 * into UserStories entries. After each user it publishes progress, and the framework's UI-thread
 * callbacks pass progress and results to the listener. The window start lives in the static
 * StoryUtils.startIndex, which each run reads at the start and writes back at the end, so runs
 * must not overlap.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.requests.InstagramUserStoryFeedRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserStoryFeedResult;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches stories for one window of up to batchSize users from the list given to execute. It
 * starts at StoryUtils.startIndex and moves it forward, so repeated runs page through the whole
 * list.
 */
public class StoryBatchFetchTask extends AsyncTask<List<InstagramUserSummary>, Integer, List<UserStories>> {
    /**
     * Has no default and is used by every callback, so it must be set through setListener before
     * execute.
     */
    private StoriesListener listener;
    /**
     * The number of users fetched per run, and also the divisor of the progress step.
     */
    private int batchSize = 30;

    @Override
    protected List<UserStories> doInBackground(List<InstagramUserSummary>... params) {
        // Only the first list passed to execute is read, and any further lists are ignored.
        return loadStories(params);
    }

    @Override
    protected void onPostExecute(List<UserStories> result) {
        deliverStories(result);
    }

    @Override
    protected void onCancelled(List<UserStories> result) {
        // After cancel() the framework calls this instead of onPostExecute, passing whatever
        // loadStories returned.
        handleCancelled(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }

    @SafeVarargs
    protected final List<UserStories> loadStories(List<InstagramUserSummary>... params) {
        List<UserStories> result = new ArrayList<>();
        StoryUtils.log("requesting stories..." + "\n index starts by " + StoryUtils.startIndex);

        // Declared outside the loop so that its final value can be written back to startIndex.
        // Example: 45 users and a start of 30 end the loop at 45 after 15 users. A break on cancel
        // leaves it at the first user not yet fetched.
        int i = StoryUtils.startIndex;
        // The window also stops at the end of the list. A start at or past the size runs no
        // iterations, returns an empty list and writes the same index back.
        for (i = StoryUtils.startIndex; i < StoryUtils.startIndex + batchSize && i < params[0].size(); i++) {
            // Checked before each request, so a cancel takes effect between users and never in the
            // middle of one.
            if (isCancelled()) {
                break;
            }
            InstagramUserSummary user = params[0].get(i);
            List<InstagramFeedItem> storyItems = new ArrayList<>();
            List<InstagramBroadcast> broadcasts = new ArrayList<>();
            try {
                // The numeric pk is turned into a String for the request, and the request blocks
                // this thread. If it throws, both lists stay empty and the user gets no entry
                // below.
                InstagramUserStoryFeedResult stories = StoryUtils.client.sendRequest(new InstagramUserStoryFeedRequest(user.getPk() + ""));
                //requesting the items within try/catch so if one of both throws exception we still save the other type of stories
                try {
                    // If either getter in this chain returns null, the call throws and the inner
                    // catch only logs it, so the reel items are still read.
                    List<InstagramBroadcast> broads = stories.getPost_live_item().getBroadcasts();
                    if (broads != null && !broads.isEmpty()) {
                        broadcasts.addAll(broads);
                    }
                } catch (Exception e) {
                    StoryUtils.log("Coud not retrieve broadcasts for " + user.getUsername() + " cause: " + e.getMessage());
                }
                try {
                    List<InstagramFeedItem> items = stories.getReel().getItems();
                    if (items != null && !items.isEmpty()) {
                        storyItems.addAll(items);
                    }
                } catch (Exception e) {
                    StoryUtils.log("Coud not retrieve stories for " + user.getUsername() + " cause: " + e.getMessage());
                }


            } catch (Exception e) {
                StoryUtils.log("Could not get stories for -> " + user.getUsername() + " cause: " + e.getMessage());

            }
            //drop null items and log each story's media; the loops walk copies of the lists they prune
            for (InstagramFeedItem feedItem : new ArrayList<>(storyItems)) {
                if (feedItem == null) {
                    StoryUtils.log("Null check for safety, hardly ever null");
                    storyItems.remove(feedItem);
                    continue;
                }
                StoryUtils.log("MediaType: " + feedItem.getMedia_type() + " --> " + feedItem.getImage_versions2().getCandidates().get(0).getUrl());
            }

            for (InstagramBroadcast broadcast : new ArrayList<>(broadcasts)) {
                if (broadcast == null) {
                    StoryUtils.log("Null check for safety, hardly ever null");
                    broadcasts.remove(broadcast);
                    continue;
                }
                StoryUtils.log("POST LIVE -> coverFrame: " + broadcast.getCover_frame_url() + " DASH playback url -> " + broadcast.getDash_playback_url() + " DASH ABR playback url -> " + broadcast.getDash_abr_playback_url());

            }
            // A user with neither kind of story gets no entry, so the result can hold fewer
            // entries than the number of users visited.
            if (!storyItems.isEmpty() || !broadcasts.isEmpty()) {
                UserStories userStories = new UserStories();
                userStories.setStoryItems(storyItems);
                userStories.setBroadcasts(broadcasts);
                userStories.setUsername(user.getUsername());
                userStories.setProfilePicUrl(user.getProfile_pic_url());
                result.add(userStories);
                // A user may have only broadcasts, so get(0) on storyItems can throw here. The
                // catch keeps that from ending the loop.
                try {
                    StoryUtils.log("Obtained stories for user >> " + userStories.getUsername() + ". first story preview >> " + userStories.getStoryItems().get(0).getImage_versions2().getCandidates().get(0).getUrl());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            StoryUtils.log("index -> " + i);
            // This is integer division. With batchSize 30, 100 / 30 is 3, so each user adds 3 and
            // the last user of a full window reports 87.
            publishProgress(100 / batchSize * (i - StoryUtils.startIndex));

        }
        // Written back so the next run resumes at the first user not yet fetched. A full window of
        // 30 starting at 0 leaves this at 30.
        StoryUtils.startIndex = i;
        // On a cancelled run this partial list reaches handleCancelled instead of deliverStories.
        return result;
    }

    public void setListener(StoriesListener listener) {
        this.listener = listener;
    }

    /**
     * setListener must be called before the task runs, because the listener is called here and in
     * the other callbacks without a null check.
     */
    protected void deliverStories(List<UserStories> result) {
        // Runs on the UI thread through onPostExecute, once per run that was not cancelled.
        super.onPostExecute(result);
        listener.onStoriesLoaded(result);
    }

    /**
     * values[0] is the single step value published per user. It is 0 for the first user of the
     * window and rises by 100 / batchSize per user.
     */
    protected void reportProgress(Integer... values) {
        super.onProgressUpdate(values);
        listener.onProgress(values[0]);
    }

    /**
     * On cancel the listener still gets whatever was collected, through the same callback as a
     * normal finish. result may be null here.
     */
    protected void handleCancelled(List<UserStories> result) {
        super.onCancelled(result);
        StoryUtils.log("onCancelled -> result: " + ((result != null) ? result.size() : " "));
        listener.onStoriesLoaded(result);
    }

    /**
     * Both methods run on the UI thread. onStoriesLoaded is called once per run, whether the run
     * finished or was cancelled, and onProgress once per user processed.
     */
    public interface StoriesListener {
        void onStoriesLoaded(List<UserStories> result);

        void onProgress(Integer progress);
    }

}
