/*
 * Prepares the Robolectric application and returns the running InstagramServer, which the caller
 * owns and must shut down.
 */
package com.cyvenia.storysaver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.internal.FacebookInitProvider;
import com.squareup.picasso.PicassoProvider;

import instagramserver.InstagramServer;

import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of starting the app that Robolectric leaves undone: the manifest's content
 * providers and the granted permissions. It also starts the stand-in Instagram server and points
 * the app's client at it.
 */
public final class Host {
    private Host() {
    }

    public static InstagramServer start() throws IOException {
        // PicassoProvider and FacebookInitProvider are what initialise Picasso and the Facebook
        // SDK, so without them the app's first use of either fails.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.cyvenia.storysaver.com.squareup.picasso");
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.cyvenia.storysaver.FacebookInitProvider");
        // Both permissions are granted up front; ViewerTest denies WRITE_EXTERNAL_STORAGE itself
        // when it needs the request path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        InstagramServer server = new InstagramServer();
        server.start();
        // Called after start, because the server's address only exists once it is listening.
        server.useForClient();
        return server;
    }
}
