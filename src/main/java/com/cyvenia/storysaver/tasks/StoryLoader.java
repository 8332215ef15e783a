/*
 * Reads the saved stories on a background thread and hands them to a listener on the UI thread.
 * The file name is StoryUtils.currentUsername followed by storiesFileName. It is built when the
 * task runs, so currentUsername must be set by then. Only the application context is held.
 */
package com.cyvenia.storysaver.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;

import java.util.List;

/**
 * Reads this account's saved stories; the listener gets an empty list when there are none.
 */
public class StoryLoader extends AsyncTask<Void, Void, List<UserStories>> {
    private final Context context;
    private StoriesListener listener;

    public StoryLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected List<UserStories> doInBackground(Void... voids) {
        return StoryUtils.readStories(context, StoryUtils.currentUsername + StoryUtils.storiesFileName);
    }

    public void setListener(StoriesListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(List<UserStories> stories) {
        super.onPostExecute(stories);
        // Called without a null check, so setListener must come before execute.
        listener.onStoriesLoaded(stories);
    }

    public interface StoriesListener {
        void onStoriesLoaded(List<UserStories> stories);
    }
}
