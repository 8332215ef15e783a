package com.cyvenia.storysaver.core;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Muxes the first track of the video file into the movie built from the audio file. The video file
 * must hold at least one track. Returns false when either input cannot be parsed or the output
 * cannot be opened or written.
 */
public class Mp4Merger {
    //add the first track of the video mp4 to the audio mp4 and write the result
    public boolean mergeMp4Files(String audioMp4Path, String videoMp4Path, String muxedFilePath) {
        Movie videoFileBase;
        Movie audioTracks;
        try {
            audioTracks = new MovieCreator().build(audioMp4Path);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        try {
            videoFileBase = new MovieCreator().build(videoMp4Path);
        } catch (IOException e) {
            e.printStackTrace();
            return false;

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
        // The audio movie is the base, so its tracks come first and the video track is added after
        // them.
        audioTracks.addTrack(videoFileBase.getTracks().get(0));
        com.coremedia.iso.boxes.Container result = new DefaultMp4Builder().build(audioTracks);
        FileOutputStream fosAudio;
        try {
            fosAudio = new FileOutputStream(muxedFilePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        ChunkedWritableChannel fcAudio = new ChunkedWritableChannel(fosAudio);
        try {
            result.writeContainer(fcAudio);
            // The channel is closed before the stream it wraps.
            fcAudio.close();
            fosAudio.close();
        } catch (IOException | RuntimeException e) {
            // The channel wraps a failed write, such as on a full disk, in a RuntimeException.
            e.printStackTrace();
            try {
                fosAudio.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
            }
            return false;
        }
        return true;
    }
}
