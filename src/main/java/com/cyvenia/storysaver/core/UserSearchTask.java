/*
 * Looks up one username through StoryUtils.client in the background. The user found, or null when
 * the request throws IOException, is passed to the listener on the main thread. Only the first
 * string passed to execute is used.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.requests.InstagramSearchUsernameRequest;
import dev.niekirk.com.instagram4android.requests.payload.InstagramSearchUsernameResult;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;

import java.io.IOException;

public class UserSearchTask extends AsyncTask<String, Void, InstagramUser> {
    private UserInfoListener listener;

    @Override
    protected InstagramUser doInBackground(String... usernames) {
        InstagramUser info = null;
        try {
            InstagramSearchUsernameResult usernameResult = StoryUtils.client.sendRequest(new InstagramSearchUsernameRequest(usernames[0]));
            info = usernameResult.getUser();
        } catch (IOException e) {
            e.printStackTrace();
            StoryUtils.log("PROBLEM GETTING USER INFO: " + e.getMessage());
        }
        return info;
    }

    public void setListener(UserInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(InstagramUser instagramUser) {
        super.onPostExecute(instagramUser);
        // Called without a null check, so the listener must be set before the task completes and
        // must handle a null user.
        listener.onUserInfoObtained(instagramUser);
    }

    public interface UserInfoListener {
        public void onUserInfoObtained(InstagramUser user);
    }
}
