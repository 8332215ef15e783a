/*
 * Runs one IgtvFetcher per user in the first list passed to execute, attaching each user's
 * non-empty node list to that user. It tells the ScanListener once as many fetches have reported
 * as there are users. doInBackground only enqueues the requests, so onPostExecute usually runs
 * before the fetches finish, and completion is signalled from an OkHttp thread.
 */
package com.cyvenia.storysaver.igtv;

import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class NodeScanTask extends AsyncTask<List, List<UserStories>, List<UserStories>> {

    /**
     * Must be set before the task runs, because the fetch callbacks call it without a null check.
     */
    private ScanListener listener;

    public interface ScanListener {
        void onNodesScanned();
    }

    // The fetch callbacks run on OkHttp's threads, several at once, so the count is atomic.
    AtomicInteger finishedCount = new AtomicInteger();

    protected List<UserStories> scanProfiles(final List<UserStories>... lists) {

        for (final UserStories user : lists[0]) {

            IgtvFetcher fetcher = new IgtvFetcher();
            fetcher.fetchIgtvNodes(user.getUsername(), new IgtvFetcher.IgtvCallback() {
                @Override
                public void onNodesLoaded(List<IgtvNode> nodes) {
                    if (nodes != null && !nodes.isEmpty()) {
                        user.setDownloadedMedia(nodes);
                    } else {
                        StoryUtils.log("List of IGTV Nodes is empty");
                    }

                    // Success and error each count once; with three users, the third report fires
                    // onNodesScanned, whatever order the reports arrive in.
                    if (finishedCount.incrementAndGet() >= lists[0].size()) {
                        listener.onNodesScanned();
                    }
                }

                @Override
                public void onError() {
                    StoryUtils.log("Error retrieving nodes");

                    if (finishedCount.incrementAndGet() >= lists[0].size()) {
                        listener.onNodesScanned();
                    }
                }
            });
        }
        // Only the list is copied; the UserStories objects are shared, so media set later by the
        // callbacks is visible through this copy too.
        return new ArrayList<>(lists[0]);
    }

    public void setListener(ScanListener listener) {
        this.listener = listener;
    }

    protected void handleResult(List<UserStories> users) {
        super.onPostExecute(users);
    }


    @Override
    protected List<UserStories> doInBackground(List... lists) {
        return scanProfiles(lists);
    }

    @Override
    protected void onPostExecute(List<UserStories> users) {
        handleResult(users);
    }
}
