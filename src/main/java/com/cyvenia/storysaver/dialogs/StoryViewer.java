/*
 * Opens a dialog whose pager shows one UserStories entry, picking the adapter by viewer type, and
 * wires a save button to the media of the current page. Story items and IGTV nodes are saved as
 * one file each through DownloadTask. A post-live broadcast has its DASH manifest parsed for one
 * audio and one video URL, which StoryDownloader fetches and muxes. Every outcome ends in onSaved,
 * which writes to the dialog's progress line and shows a toast.
 */
package com.cyvenia.storysaver.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvenia.storysaver.R;
import com.cyvenia.storysaver.adapters.BroadcastPagerAdapter;
import com.cyvenia.storysaver.adapters.FeedItemPagerAdapter;
import com.cyvenia.storysaver.adapters.IgtvNodePagerAdapter;
import com.cyvenia.storysaver.core.DownloadTask;
import com.cyvenia.storysaver.core.StoryDownloader;
import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;
import com.cyvenia.storysaver.igtv.PostDetailsTask;

import dev.niekirk.com.instagram4android.requests.payload.InstagramBroadcast;
import dev.niekirk.com.instagram4android.requests.payload.InstagramFeedItem;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shows one user's story items, IGTV videos or post-live broadcasts in a dialog, a page each, and
 * saves the current page's media under Downloads/{@link StoryUtils#downloadFolderName}/.
 */
public class StoryViewer {
    /**
     * A story item with this media type is saved from its video versions, and any other type from
     * its image candidates.
     */
    private static final int MEDIA_TYPE_VIDEO = 2;

    private final Context context;
    private final UserStories userStories;
    private final ViewerType type;
    private final ViewPager pager;
    private final TextView progressMessage;
    /**
     * Built once per viewer from the folder name StoryUtils holds at that moment. The folder is
     * created on each save, not here.
     */
    private final File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), StoryUtils.downloadFolderName);

    public StoryViewer(Context context, UserStories userStories, ViewerType type) {
        this.context = context;
        this.userStories = userStories;
        this.type = type;
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_story_viewer);
        pager = dialog.findViewById(R.id.viewer_pager);
        progressMessage = dialog.findViewById(R.id.viewer_progress);
        TextView username = dialog.findViewById(R.id.viewer_username);
        username.setText(userStories.getUsername());
        dialog.findViewById(R.id.btn_save).setOnClickListener(view -> save());
        switch (type) {
            case STORIES:
                pager.setAdapter(new FeedItemPagerAdapter(context, userStories));
                break;
            case IGTV:
                // The details arrive on OkHttp's thread; the pages are made on the UI thread.
                PostDetailsTask task = new PostDetailsTask();
                // The adapter is set only when the task's listener fires, so until then the pager
                // has no adapter and shows no pages. Handler posts the adapter setup to the main
                // looper.
                task.setListener(() -> new Handler(Looper.getMainLooper()).post(() ->
                        pager.setAdapter(new IgtvNodePagerAdapter(context, userStories.getDownloadedMedia()))));
                task.execute(userStories.getDownloadedMedia());
                break;
            case POSTLIVES:
                pager.setAdapter(new BroadcastPagerAdapter(context, userStories));
                break;
        }
        dialog.show();
    }

    private void save() {
        // mkdirs does nothing when the folder already exists, so running it on every save only
        // costs a check.
        directory.mkdirs();
        // The page index is also the index into the list that save reads, so the adapter and that
        // list must hold the same entries in the same order.
        int position = pager.getCurrentItem();
        switch (type) {
            case STORIES:
                InstagramFeedItem item = userStories.getStoryItems().get(position);
                // Takes the first video version for videos and the first image candidate
                // otherwise, so the chosen list must not be empty.
                download(item.getMedia_type() == MEDIA_TYPE_VIDEO ? item.getVideo_versions().get(0).getUrl()
                        : item.getImage_versions2().getCandidates().get(0).getUrl());
                break;
            case IGTV:
                download(userStories.getDownloadedMedia().get(position).getVideoUrl());
                break;
            case POSTLIVES:
                saveBroadcast(userStories.getBroadcasts().get(position));
                break;
        }
    }

    private void download(String url) {
        File file = new File(directory, StoryUtils.fileNameFromUrl(url));
        DownloadTask task = new DownloadTask(file.getPath());
        // A failed download creates no file.
        task.setListener(() -> onSaved(file.exists() ? file.getPath() : null));
        task.execute(url);
    }

    /**
     * Downloads the broadcast's audio and video track, named in its DASH manifest, and muxes them
     * into one file named by the broadcast's id.
     */
    private void saveBroadcast(InstagramBroadcast broadcast) {
        String[] tracks;
        // A manifest that fails to parse or lacks either track is reported as a failed save, and
        // no download starts.
        try {
            tracks = dashTracks(broadcast.getDash_manifest());
        } catch (Exception e) {
            StoryUtils.log("unreadable DASH manifest: " + e);
            onSaved(null);
            return;
        }
        StoryDownloader downloader = new StoryDownloader(context);
        // Each progress text from the downloader replaces the dialog's progress line.
        downloader.setProgressListener(progressMessage::setText);
        downloader.setMuxListener(this::onSaved);
        // tracks[0] is the audio URL and tracks[1] the video URL, in the order dashTracks returns
        // them.
        downloader.startDownload(tracks[0], tracks[1], broadcast.getId() + ".mp4");
    }

    /**
     * The first BaseURL of the manifest's audio and of its video adaptation set, in that order.
     */
    private static String[] dashTracks(String manifest) throws Exception {
        // getElementsByTagName searches the whole parsed tree in document order, so adaptation
        // sets at any depth are visited.
        NodeList sets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(manifest))).getElementsByTagName("AdaptationSet");
        String[] tracks = new String[2];
        for (int i = 0; i < sets.getLength(); i++) {
            Element set = (Element) sets.item(i);
            // A set counts as audio when its contentType or mimeType mentions audio, and as video
            // otherwise. Example: mimeType audio/mp4 fills slot 0, and video/mp4 fills slot 1.
            int track = (set.getAttribute("contentType") + set.getAttribute("mimeType")).contains("audio") ? 0 : 1;
            NodeList urls = set.getElementsByTagName("BaseURL");
            // Only the first set of each kind that has a BaseURL is kept, and later sets of that
            // kind are ignored.
            if (tracks[track] == null && urls.getLength() > 0) {
                tracks[track] = urls.item(0).getTextContent().trim();
            }
        }
        // Both slots must be filled, because the muxer needs one audio input and one video input.
        if (tracks[0] == null || tracks[1] == null) {
            throw new IllegalArgumentException("no audio or no video track");
        }
        return tracks;
    }

    /** Tells where the saved file is, or, for a null path, that saving failed. */
    private void onSaved(String path) {
        String message = path != null ? context.getString(R.string.saved_to) + " " + path : context.getString(R.string.save_failed);
        progressMessage.setText(message);
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses both the adapter the pager gets and the list that save reads from.
     */
    public enum ViewerType {
        STORIES, IGTV, POSTLIVES
    }
}
