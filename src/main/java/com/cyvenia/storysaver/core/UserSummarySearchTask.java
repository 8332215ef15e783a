/*
 * Resolves one username to a user summary on a background thread and hands the outcome to a
 * listener on the UI thread. searchUser makes the request and builds the summary, and
 * deliverResult passes it to the listener set through setListener, which must be set before
 * execute.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.requests.InstagramSearchUsernameRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

public class UserSummarySearchTask extends AsyncTask<String, Integer, InstagramUserSummary> {
    private UserSearchListener listener;

    @Override
    protected InstagramUserSummary doInBackground(String... params) {
        return searchUser(params);
    }

    @Override
    protected void onPostExecute(InstagramUserSummary result) {
        deliverResult(result);
    }

    /**
     * Looks up one username through the shared client. Any failure, including no logged-in client,
     * returns null. The summary holds only pk, username and profile picture URL, which is all
     * StoryBatchFetchTask reads.
     */
    protected InstagramUserSummary searchUser(String... params) {
        InstagramUserSummary item = null;
        // Only the first argument is searched. With no arguments this line throws before the try,
        // so the task itself fails.
        String searchedUsername = params[0];
        try {
            // sendRequest blocks until the response arrives, which is why the call has to stay
            // inside doInBackground.
            InstagramUser user = StoryUtils.client.sendRequest(new InstagramSearchUsernameRequest(searchedUsername)).getUser();
            item = new InstagramUserSummary();
            item.setPk(user.getPk());
            item.setUsername(user.getUsername());
            item.setProfile_pic_url(user.getProfile_pic_url());

        } catch (Exception e) {
            e.printStackTrace();
        }
        return item;
    }

    public void setListener(UserSearchListener listener) {
        this.listener = listener;
    }

    /**
     * The listener must be set before the task runs, and it gets null when the search failed.
     */
    protected void deliverResult(InstagramUserSummary result) {
        super.onPostExecute(result);
        listener.onUserSearchFinished(result);
    }

    /**
     * Called on the UI thread once per finished search. It is not called for a cancelled task,
     * because onCancelled is not overridden.
     */
    public interface UserSearchListener {
        public void onUserSearchFinished(InstagramUserSummary user);
    }
}
