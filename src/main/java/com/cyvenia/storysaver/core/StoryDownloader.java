/*
 * Chains two DownloadTasks and a MuxTask through their completion callbacks. startDownload fixes
 * the output path and starts the audio download; its completion starts the video download, and
 * that completion starts Mp4Merger on a background thread. Since DownloadListener carries no
 * result, a failed download still moves on to the next step. Both listeners must be set before
 * startDownload, because progress messages and the final callback call them unchecked.
 */
package com.cyvenia.storysaver.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.cyvenia.storysaver.R;

import java.io.File;

/**
 * Downloads the audio track, then the video track, then muxes both into one file.
 */
public class StoryDownloader {
    /**
     * The temporary track files and the output folder all sit under the public Downloads
     * directory, in StoryUtils.downloadFolderName. These paths are fixed when the object is built.
     */
    private String audioPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + StoryUtils.downloadFolderName + "/audiofile";
    private String videoPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + StoryUtils.downloadFolderName + "/videofile";
    private String directoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + StoryUtils.downloadFolderName + "/";
    private String outputPath;
    private Context context;
    private MuxListener muxListener;
    private ProgressListener progressListener;

    public StoryDownloader(Context context) {
        this.context = context;
    }

    private void muxTracks() {
        progressListener.sendUpdates(context.getString(R.string.muxing_tracks));
        new MuxTask().execute();
    }

    private void downloadVideo(String videoUrl) {
        DownloadTask task = new DownloadTask(videoPath);
        progressListener.sendUpdates(context.getString(R.string.downloading_video_track));
        task.execute(videoUrl);
        task.setListener(()->this.muxTracks());
    }

    public void setMuxListener(MuxListener listener) {
        this.muxListener = listener;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void startDownload(String audioUrl, String videoUrl, String filePath) {
        // filePath is a name relative to the download folder: "clip.mp4" becomes the folder path
        // followed by clip.mp4.
        outputPath = directoryPath + filePath;
        progressListener.sendUpdates(context.getString(R.string.downloading_audio_track));
        DownloadTask task = new DownloadTask(audioPath);
        task.execute(audioUrl);
        task.setListener(()->this.downloadVideo(videoUrl));
    }

    class MuxTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            Mp4Merger merger = new Mp4Merger();
            // Mp4Merger receives the video path first and the audio path second; its boolean
            // result decides what the listener gets.
            return merger.mergeMp4Files(videoPath, audioPath, outputPath);
        }

        @Override
        protected void onPostExecute(Boolean muxSuccessful) {
            super.onPostExecute(muxSuccessful);

            StoryUtils.log("muxing " + (muxSuccessful ? "successful" : "failed"));

            // Temporary track files are no longer needed
            File audioFile = new File(audioPath);
            if(audioFile.exists()) {
                audioFile.delete();
            }

            File videoFile = new File(videoPath);
            if(videoFile.exists()) {
                videoFile.delete();
            }

            // Passes null on failure, so the listener must treat null as "no file".
            muxListener.onVideoMux(muxSuccessful ? outputPath : null);
        }
    }

    public interface ProgressListener {
        public void sendUpdates(String message);
    }

    public interface MuxListener {
        public void onVideoMux(String outputPath);
    }
}
