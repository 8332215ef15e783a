/*
 * Gathers every account a user follows, page by page, through the shared StoryUtils.client, then
 * hands the combined list to the listener on the main thread. Each request carries the previous
 * page's next max id; the first request carries null. Only the first user passed to execute is
 * used.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.requests.InstagramGetUserFollowingRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramGetUserFollowersResult;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FollowingFetchTask extends AsyncTask<InstagramUser, Void, List<InstagramUserSummary>> {
    /**
     * Called without a null check in onPostExecute, so setListener must run before the task
     * completes.
     */
    private FollowingListener listener;

    @Override
    protected List<InstagramUserSummary> doInBackground(InstagramUser... instagramUsers) {

        InstagramGetUserFollowersResult result = null;
        List<InstagramUserSummary> users = new ArrayList<>();
        String maxId = null;
        // Pages through the following list until no next max id is returned or a page fails
        do {
            try {
                result = StoryUtils.client.sendRequest(
                        new InstagramGetUserFollowingRequest(instagramUsers[0].getPk(), maxId)
                );
                users.addAll(result.getUsers());
                maxId = result.getNext_max_id();
                StoryUtils.log("maxID = " + maxId);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }while(maxId != null);
        StoryUtils.log("retrieved max amount of users");
        // Users of every page received, in order; after a failed page, those of the pages before it.
        return users;
    }

    public void setListener(FollowingListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<InstagramUserSummary> summaries) {
        super.onPostExecute(summaries);
        // summaries is never null here, because doInBackground always returns its list, even after
        // a failure on the first page.
        StoryUtils.log("finished acquiring list of users following. -- size >> " + summaries.size());
        listener.onGetFollowingListener(summaries);
    }

    public interface FollowingListener {
        public void onGetFollowingListener(List<InstagramUserSummary> summaries);
    }
}
