/*
 * Runs one HTTP GET in the background and streams the body into the file at outputPath in
 * 4096-byte reads. While reading, it publishes percent progress when the length is known. The
 * result is null on success or cancellation and an error text otherwise. onPostExecute logs that
 * result and then calls the listener on the main thread whatever the outcome, passing it no
 * result.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file; returns an error description, or null on success or cancel.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private String outputPath;
    private DownloadListener listener;

    public DownloadTask(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    protected String doInBackground(String... strings) {
        InputStream input = null;
        OutputStream fileOutputStream = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(strings[0]);
            connection = (HttpURLConnection)url.openConnection();
            connection.connect();

            // Any status other than 200 returns here, before the output file is opened.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
            }

            // Is -1 when the server sends no length, which turns progress reporting off below.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            fileOutputStream = new FileOutputStream(outputPath);

            byte[] data = new byte[4096];
            long total = 0;
            int count;

            while((count = input.read(data)) != -1) {
                // Cancellation is checked after each read. The bytes already written stay in the
                // file, and the return is null, the same as success.
                if(isCancelled()) {
                    input.close();
                    return null;
                }

                total = total + count;
                if(fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow. Example: 2,500,000 of
                    // 10,000,000 bytes gives 25.
                    publishProgress((int)(total * 100 / fileLength));
                }

                fileOutputStream.write(data, 0, count);
            }

        }catch(Exception e) {
            return e.toString();
        }finally {
            // The output is closed before the input. A failure while closing is swallowed, and
            // disconnect still runs after it.
            try {
                if(fileOutputStream != null) {
                    fileOutputStream.close();
                }

                if(input != null) {
                    input.close();
                }

            }catch(IOException ignored) {

            }

            if(connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Read only in onPostExecute on the main thread, so setting it from the main thread just after
     * execute is still seen.
     */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        StoryUtils.log("post execute result: " + result);
        if(listener != null) {
            listener.onDownloadFinished();
        }
    }

    public interface DownloadListener {
        public void onDownloadFinished();
    }
}
