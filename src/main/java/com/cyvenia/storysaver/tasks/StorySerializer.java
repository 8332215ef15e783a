/*
 * Writes a story list on a background thread to the file named by StoryUtils.currentUsername plus
 * storiesFileName. The success flag goes to a listener on the UI thread. It uses
 * UserWriter.SaveListener, so one listener type serves both writers.
 */
package com.cyvenia.storysaver.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;

import java.util.List;

/**
 * Saves the stories for this account; the listener learns whether the save worked.
 */
public class StorySerializer extends AsyncTask<List<UserStories>, Void, Boolean> {
    private final Context context;
    private UserWriter.SaveListener listener;

    public StorySerializer(Context context) {
        this.context = context.getApplicationContext();
    }

    @SafeVarargs
    @Override
    protected final Boolean doInBackground(List<UserStories>... stories) {
        // Only the first list passed to execute is written, and the file name uses currentUsername
        // as it is when the task runs.
        return StoryUtils.saveStories(context, stories[0], StoryUtils.currentUsername + StoryUtils.storiesFileName);
    }

    public void setListener(UserWriter.SaveListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        super.onPostExecute(saved);
        // Called without a null check, so setListener must come before execute.
        listener.onSaved(saved);
    }
}
