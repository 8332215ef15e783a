package com.cyvenia.storysaver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyvenia.storysaver.Hosted;

import instagramserver.InstagramServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import org.junit.Test;

public class CoreRulesTest extends Hosted {

    @Test
    public void chunkedChannelFlushesWhenFullAndRefusesOversizeWrites() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ChunkedWritableChannel channel = new ChunkedWritableChannel(out);
        channel.write(ByteBuffer.wrap(new byte[999_000]));
        assertEquals(0, out.size());
        channel.write(ByteBuffer.wrap(new byte[2_000]));
        assertEquals(999_000, out.size());
        channel.close();
        assertEquals(1_001_000, out.size());
        try {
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
    }
}
