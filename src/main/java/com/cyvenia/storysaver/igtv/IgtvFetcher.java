/*
 * Downloads a profile's channel page and turns the JSON embedded in its inline script into
 * IgtvNode records, one per post edge under each ProfilePage entry. The request is enqueued on the
 * shared OkHttp client, so parsing happens later on an OkHttp thread and results reach the caller
 * only through the IgtvCallback. The callback hears onNodesLoaded after a full parse, or onError
 * after a network failure, a non-success status, or a page that cannot be cut or parsed.
 */
package com.cyvenia.storysaver.igtv;

import com.cyvenia.storysaver.core.StoryUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IgtvFetcher {

    private IgtvCallback callback;

    public interface IgtvCallback {
        void onNodesLoaded(List<IgtvNode> nodes);
        void onError();
    }

    /**
     * Replaced by a new list on each successful response, and that same list object is what
     * onNodesLoaded receives.
     */
    List<IgtvNode> nodes;
    
    /**
     * Returns as soon as the request is enqueued, so the parsed result comes through the callback
     * rather than through the return value.
     */
    public List<IgtvNode> fetchIgtvNodes(String username, IgtvCallback callback) {

        this.callback = callback;

        OkHttpClient client = StoryUtils.client.getClient();

        Request request = new Request.Builder()
                .url("https://www.instagram.com/" + username + "/channel/")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                StoryUtils.log("error retrieving source -> " + e.getMessage());
                callback.onError();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status reports onError, so callers counting callbacks hear from
                // every user.
                if (response.isSuccessful()) {
                    String html = response.body().string();
                    try {
                        // Cut the window._sharedData JSON out of the page's inline script
                        String jsonShared = html.substring(html.indexOf("<script type=\"text/javascript\">window._sharedData = ") + 1);
                        // A missing "</script>" makes indexOf return -1, so substring(0, -1)
                        // throws StringIndexOutOfBoundsException, which is caught below together
                        // with JSON errors.
                        String json = jsonShared.substring(0, jsonShared.indexOf("</script>")).replace("script type=\"text/javascript\">window._sharedData = ", "");
                        nodes = new ArrayList<>();
                        JSONObject jsonObj = new JSONObject(json);
                        JSONArray profilePages = jsonObj.getJSONObject("entry_data").getJSONArray("ProfilePage");

                        for (int i = 0; i < profilePages.length(); i++) {
                            // A missing key anywhere on this path throws JSONException, so one
                            // malformed entry fails the whole fetch instead of being skipped.
                            JSONArray edges = profilePages.getJSONObject(i).getJSONObject("graphql").getJSONObject("user").getJSONObject("edge_felix_video_timeline").getJSONArray("edges");
                            for (int j = 0; j < edges.length(); j++) {
                                JSONObject igtvPost = edges.getJSONObject(j).getJSONObject("node");
                                String shortcode = igtvPost.getString("shortcode");
                                String title = igtvPost.getString("title");
                                double duration = igtvPost.getDouble("video_duration");
                                boolean isVideo = igtvPost.getBoolean("is_video");

                                StoryUtils.log("IGTV NODE --> " + shortcode + " - " + title + " - " + duration);
                                IgtvNode node = new IgtvNode();
                                node.setShortcode(shortcode);
                                node.setTitle(title);
                                node.setDuration(duration);
                                node.setVideo(isVideo);
                                nodes.add(node);
                            }
                        }

                        callback.onNodesLoaded(nodes);

                    } catch (JSONException | StringIndexOutOfBoundsException e) {
                        e.printStackTrace();
                        StoryUtils.log("COULD NOT GET IGTV");
                        callback.onError();
                    }
                } else {
                    response.close();
                    callback.onError();
                }
            }
        });

        return nodes;
    }
}
