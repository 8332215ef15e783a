package com.cyvenia.storysaver.core;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Muxes the first track of the audio file into the movie built from the video file. The audio file
 * must hold at least one track. Returns false when either input cannot be parsed or the output
 * cannot be opened or written.
 */
public class Mp4Merger {
    //add the first track of the audio mp4 to the video mp4 and write the result
    public boolean mergeMp4Files(String videoMp4Path, String audioMp4Path, String muxedFilePath) {
        Movie audioMovie;
        Movie videoMovie;
        try {
            videoMovie = new MovieCreator().build(videoMp4Path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            audioMovie = new MovieCreator().build(audioMp4Path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        // The video movie is the base, so its tracks come first and the audio track is added after
        // them.
        videoMovie.addTrack(audioMovie.getTracks().get(0));
        Container result = new DefaultMp4Builder().build(videoMovie);
        FileOutputStream muxedStream;
        try {
            muxedStream = new FileOutputStream(muxedFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        ChunkedWritableChannel muxedChannel = new ChunkedWritableChannel(muxedStream);
        try {
            result.writeContainer(muxedChannel);
            // The channel is closed before the stream it wraps.
            muxedChannel.close();
            muxedStream.close();
        } catch (IOException | RuntimeException e) {
            // The channel wraps a failed write, such as on a full disk, in a RuntimeException.
            e.printStackTrace();
            try {
                muxedStream.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        return true;
    }
}
