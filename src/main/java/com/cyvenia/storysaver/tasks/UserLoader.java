/*
 * Reads the saved user list on a background thread and hands it to a listener on the UI thread.
 * The file name is StoryUtils.currentUsername followed by usersFileName, read when the task runs.
 * Only the application context is held.
 */
package com.cyvenia.storysaver.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.util.List;

/**
 * Reads this account's saved user list; the listener gets an empty list when there is none.
 */
public class UserLoader extends AsyncTask<Void, Void, List<InstagramUserSummary>> {
    private final Context context;
    private UsersListener listener;

    public UserLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected List<InstagramUserSummary> doInBackground(Void... voids) {
        // If currentUsername is still null at this point, string concatenation makes the file name
        // begin with the text null.
        return StoryUtils.readUsers(context, StoryUtils.currentUsername + StoryUtils.usersFileName);
    }

    public void setListener(UsersListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<InstagramUserSummary> users) {
        super.onPostExecute(users);
        // Called without a null check, so setListener must come before execute.
        listener.onUsersLoaded(users);
    }

    public interface UsersListener {
        void onUsersLoaded(List<InstagramUserSummary> users);
    }
}
