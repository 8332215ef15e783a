/*
 * Writes a user list on a background thread to the file named by StoryUtils.currentUsername plus
 * usersFileName. The boolean result goes to a SaveListener on the UI thread. That listener type is
 * also used by StorySerializer.
 */
package com.cyvenia.storysaver.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.util.List;

/**
 * Saves the user list for this account; the listener learns whether the save worked.
 */
public class UserWriter extends AsyncTask<List<InstagramUserSummary>, Void, Boolean> {
    private final Context context;
    private SaveListener listener;

    public UserWriter(Context context) {
        this.context = context.getApplicationContext();
    }

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(List<InstagramUserSummary>... users) {
        // Only the first list passed to execute is written.
        return StoryUtils.saveUsers(context, users[0], StoryUtils.currentUsername + StoryUtils.usersFileName);
    }

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        super.onPostExecute(saved);
        listener.onSaved(saved);
    }

    /**
     * Called on the UI thread with the save result, by this writer and by StorySerializer.
     */
    public interface SaveListener {
        void onSaved(boolean saved);
    }
}
