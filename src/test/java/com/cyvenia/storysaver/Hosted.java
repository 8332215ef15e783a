/*
 * Base for Robolectric tests that need a running host. Before each test it clears the static login
 * state in StoryUtils and starts the server that Host.start returns, and after each test it shuts
 * that server down. Its helpers drive the login screen and let the main looper run until
 * background work has landed, so a subclass can go from login to the stories screen in a few
 * calls.
 */
package com.cyvenia.storysaver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvenia.storysaver.core.StoryUtils;

import instagramserver.InstagramServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Runs each test on a fresh host with the stand-in Instagram server. */
@RunWith(RobolectricTestRunner.class)
public abstract class Hosted {
    protected InstagramServer server;

    @Before
    public void startHost() throws Exception {
        // These StoryUtils fields are static and outlive a single test, so each test starts logged
        // out and at index 0.
        StoryUtils.client = null;
        StoryUtils.currentUsername = null;
        StoryUtils.startIndex = 0;
        server = Host.start();
    }

    @After
    public void stopHost() throws Exception {
        server.shutdown();
    }

    /** Lets the main looper run until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Twenty seconds of wall time; once it has passed, the assertion below fails the test.
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs everything posted to the main looper, where AsyncTask results and Handler
            // posts are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives background threads time to progress before the condition
                // is checked again.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Types the password and logs in at the login screen; returns the screen that it finished with. */
    protected MainActivity logIn(String username, String password) {
        // The box is checked first because without it the login click only shows a toast and sends
        // nothing.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(true);
        ((EditText) main.findViewById(R.id.ig_username)).setText(username);
        ((EditText) main.findViewById(R.id.ig_password)).setText(password);
        main.findViewById(R.id.btn_normal_login).performClick();
        return main;
    }

    /** Logs in with the shipped account and opens the stories screen that the login starts. */
    protected ActivityController<StoriesActivity> startStories() {
        MainActivity main = logIn("saver_demo", "letmein");
        // The login screen finishes only after a successful login. Its started Intent is then used
        // by hand to build the stories activity, because Robolectric records the start but
        // launches nothing.
        waitFor(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(StoriesActivity.class, next).setup();
    }

    protected StoriesActivity openStories() {
        return startStories().get();
    }
}
