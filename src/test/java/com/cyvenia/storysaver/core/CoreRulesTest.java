/*
 * Checks of core helpers without the stories screen. They cover ChunkedWritableChannel's buffering
 * and size limit, DownloadTask on an HTTP error, Mp4Merger's false result on bad paths, and that
 * FollowingFetchTask and NodeScanTask still report back when the server fails part way. useClient
 * puts a newly built and set up Instagram4Android into the shared StoryUtils.client, which both
 * tasks read, so it must run before they execute.
 */
package com.cyvenia.storysaver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvenia.storysaver.Hosted;
import com.cyvenia.storysaver.igtv.NodeScanTask;

import dev.niekirk.com.instagram4android.Instagram4Android;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import instagramserver.InstagramServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

import org.junit.Test;

public class CoreRulesTest extends Hosted {

    @Test
    public void chunkedChannelFlushesWhenFullAndRefusesOversizeWrites() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedWritableChannel channel = new ChunkedWritableChannel(out);
        // 999_000 bytes fit in the buffer, so nothing reaches the stream yet.
        channel.write(ByteBuffer.wrap(new byte[999_000]));
        assertEquals(0, out.size());
        // 2_000 more bytes would overflow, so the buffered 999_000 are written first and the new
        // bytes are kept; close then writes them, giving 1_001_000.
        channel.write(ByteBuffer.wrap(new byte[2_000]));
        assertEquals(999_000, out.size());
        channel.close();
        assertEquals(1_001_000, out.size());
        try {
            // 1_000_001 bytes exceed even an empty buffer, so the write throws
            // BufferOverflowException instead of splitting the data.
            new ChunkedWritableChannel(out).write(ByteBuffer.wrap(new byte[1_000_001]));
            throw new AssertionError("an oversize write was taken");
        } catch (BufferOverflowException expected) {
            assertFalse(channel.isOpen());
        }
    }

    @Test
    public void downloadReportsAnErrorStatusWithoutWritingAFile() throws Exception {
        File target = File.createTempFile("download", ".png");
        assertTrue(target.delete());
        DownloadTask task = new DownloadTask(target.getPath());
        // doInBackground is called directly, so it runs on this thread and its result is the error
        // message.
        assertEquals("Server returned HTTP 404 Client Error", task.doInBackground(server.media("missing.png")));
        assertFalse(target.exists());
    }

    @Test
    public void mergerReportsUnreadableOrUnwritableFiles() throws Exception {
        String audio = InstagramServer.FOLDER + "media/audio.mp4";
        String video = InstagramServer.FOLDER + "media/video.mp4";
        Mp4Merger merger = new Mp4Merger();
        assertFalse(merger.mergeMp4Files(video, "no/such/audio.mp4", "muxed.mp4"));
        assertFalse(merger.mergeMp4Files(video, audio, "no/such/folder/out.mp4"));
        // a full disk
        assertFalse(merger.mergeMp4Files(video, audio, "/dev/full"));
    }

    private static void useClient() {
        StoryUtils.client = Instagram4Android.builder().build();
        StoryUtils.client.setup();
    }

    @Test
    public void followingFetchEndsWhenAPageFails() throws Exception {
        QueueDispatcher pages = new QueueDispatcher();
        // The first page names a next_max_id, so the task asks for a second page.
        pages.enqueueResponse(new MockResponse().setBody("{\"status\":\"ok\",\"next_max_id\":\"1\",\"users\":[{\"username\":\"first_page\"}]}"));
        // the second page, and any later request, is refused
        pages.setFailFast(true);
        MockWebServer api = new MockWebServer();
        api.setDispatcher(pages);
        api.start();
        // The client built in useClient reads this property, so it talks to this MockWebServer.
        System.setProperty(Instagram4Android.BASE_URL_PROPERTY, api.url("/").toString());
        useClient();
        List<List<InstagramUserSummary>> got = new ArrayList<>();
        FollowingFetchTask task = new FollowingFetchTask();
        task.setListener(got::add);
        task.execute(new InstagramUser());
        // The listener still gets the first page's users even though the second page failed.
        waitFor(() -> !got.isEmpty());
        assertEquals("first_page", got.get(0).get(0).getUsername());
        api.shutdown();
    }

    @Test
    public void igtvScanFinishesWhenAChannelPageIsMissing() {
        useClient();
        UserStories gone = new UserStories();
        gone.setUsername("nobody_here");
        AtomicBoolean scanned = new AtomicBoolean();
        NodeScanTask task = new NodeScanTask();
        task.setListener(() -> scanned.set(true));
        // A user the server does not know must still end the scan and call the listener.
        task.execute(Collections.singletonList(gone));
        waitFor(scanned::get);
    }
}
