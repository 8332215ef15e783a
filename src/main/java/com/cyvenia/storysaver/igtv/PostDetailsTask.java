/*
 * Completes each IgtvNode by loading its /tv/ post page and copying the display, video and
 * thumbnail URLs from the embedded JSON onto the node in place. All requests are enqueued together
 * on the shared OkHttp client. A shared counter goes up once per request whatever the outcome, and
 * when it reaches the node count the PostDetailsListener is told, on an OkHttp thread.
 * doInBackground returns false straight away, so its Boolean result says nothing about the
 * fetches.
 */
package com.cyvenia.storysaver.igtv;

import android.os.AsyncTask;

import com.cyvenia.storysaver.core.StoryUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostDetailsTask extends AsyncTask<List, Boolean, Boolean> {

    private PostDetailsListener listener;

    // The request callbacks run on OkHttp's threads, several at once, so the count is atomic.
    private AtomicInteger finishedCount = new AtomicInteger();

    /**
     * Must be called before execute, because the request callbacks invoke the listener without a
     * null check.
     */
    public void setListener(PostDetailsListener listener) {
        this.listener = listener;
    }

    public interface PostDetailsListener {
        void onGetNodeDetails();
    }

    /**
     * When several PostPage entries exist, each overwrites the node's URLs, so the last one wins.
     * All three getString calls run before any setter, so a missing key throws and leaves that
     * entry's values unset.
     */
    private void parseJson(String json, IgtvNode node) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);

        JSONArray postPageItems = jsonObj.getJSONObject("entry_data").getJSONArray("PostPage");

        for (int i = 0; i < postPageItems.length(); i++) {

            JSONObject shortcodeMedia = postPageItems.getJSONObject(i).getJSONObject("graphql").getJSONObject("shortcode_media");

            String preview     = shortcodeMedia.getString("display_url");
            String videoUrl    = shortcodeMedia.getString("video_url");
            String thumbUrl    = shortcodeMedia.getString("thumbnail_src");

            node.setDisplayUrl(preview);
            node.setVideoUrl(videoUrl);
            node.setThumbnailUrl(thumbUrl);
            StoryUtils.log("preview: " + preview + " videoUrl: " + videoUrl);
        }
    }

    protected Boolean fetchDetails(final List<IgtvNode>... nodes) {

        OkHttpClient client = StoryUtils.client.getClient();

        for (final IgtvNode node : nodes[0]) {
            Request request = new Request.Builder()
                    .url("https://www.instagram.com/tv/" + node.getShortcode())
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    StoryUtils.log("OkHttp3 error -> " + e.getMessage());
                    // A failure still counts toward the total; with two nodes, one failure plus
                    // one response reaches two and fires the listener.
                    if (finishedCount.incrementAndGet() >= nodes[0].size()) {
                        listener.onGetNodeDetails();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (response.isSuccessful()) {
                        String html = response.body().string();
                        try {
                            // Cut the window._sharedData JSON out of the page's inline script
                            String jsonShared = html.substring(html.indexOf("<script type=\"text/javascript\">window._sharedData = ") + 1);
                            String json = jsonShared.substring(0, jsonShared.indexOf("</script>")).replace("script type=\"text/javascript\">window._sharedData = ", "");

                            parseJson(json, node);
                        } catch (Exception e) {
                            e.printStackTrace();
                            StoryUtils.log("Failed to parse json " + e.getMessage());
                        }
                    }
                    response.close();

                    // This is counted even after a non-success status or a page that cannot be
                    // cut or parsed, so one bad page cannot keep the listener from firing.
                    if (finishedCount.incrementAndGet() >= nodes[0].size()) {
                        listener.onGetNodeDetails();
                    }
                }
            });
        }
        return false;
    }

    protected void handleResult(Boolean b) {
        super.onPostExecute(b);
    }

    @Override
    protected Boolean doInBackground(List... lists) {
        return fetchDetails(lists);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }
}
