/*
 * Drives the login screen against the local server and checks what the user would see and what
 * state is left behind. Covered are the first screen, the policy link, consent, wrong and right
 * passwords, an unreachable server, Facebook sessions and the shortcut for a client that is
 * already logged in. Background results are awaited with Hosted.waitFor. Each test then inspects
 * toasts, started intents, shared preferences and the static fields of StoryUtils.
 */
package com.cyvenia.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cyvenia.storysaver.core.StoryUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Every test starts from the logged-out state and the fresh server that Hosted sets up.
 */
public class LoginTest extends Hosted {

    @Test
    public void startShowsTheLoginScreen() {
        // The username is stored before the activity is built, so the field should show it
        // prefilled while the password field stays empty.
        RuntimeEnvironment.getApplication().getSharedPreferences(StoryUtils.sharedPrefsName, Context.MODE_PRIVATE)
                .edit().putString("username", "saver_demo").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox box = main.findViewById(R.id.checkBox);
        // The consent box starts unchecked even when a username is remembered.
        assertFalse(box.isChecked());
        URLSpan[] links = ((Spanned) box.getText()).getSpans(0, box.length(), URLSpan.class);
        // The first link span in the consent text must point at the policy view.
        assertEquals("storymaster://view/privacypolicy", links[0].getURL());
        assertEquals("saver_demo", ((EditText) main.findViewById(R.id.ig_username)).getText().toString());
        assertEquals("", ((EditText) main.findViewById(R.id.ig_password)).getText().toString());
        assertTrue(main.findViewById(R.id.btn_normal_login).isShown());
        assertTrue(main.findViewById(R.id.btn_facebook_login).isShown());
    }

    /** Robolectric renders no page; this finishes each page load the way a browser engine would. */
    @Implements(WebView.class)
    public static class PageLoadingWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Runs the client's page-load callbacks first, then lets the default shadow record the
            // URL so that getLastLoadedUrl can report it.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }
    }

    @Test
    @Config(shadows = PageLoadingWebView.class)
    public void policyLinkOpensTheBundledPolicy() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CheckBox box = main.findViewById(R.id.checkBox);
        ((Spanned) box.getText()).getSpans(0, box.length(), URLSpan.class)[0].onClick(box);
        // Clicking the span fires an intent that Robolectric records instead of starting.
        Intent link = shadowOf(main).getNextStartedActivity();
        // The intent is resolved through the package manager, so the test checks that the manifest
        // routes the link to WebActivity.
        assertEquals(WebActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        WebActivity web = Robolectric.buildActivity(WebActivity.class, link).setup().get();
        // The WebView may be added after setup returns, so the test polls until the content view
        // has a child.
        waitFor(() -> ((ViewGroup) web.findViewById(android.R.id.content)).getChildCount() > 0);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/privacypolicy.html", shadowOf(page).getLastLoadedUrl());
        // A positive first byte shows that the policy asset is bundled and has content.
        assertTrue(web.getAssets().open("privacypolicy.html").read() > 0);
    }

    @Test
    public void passwordLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With the box unchecked, the click shows only the consent toast. A request count of zero
        // proves that nothing reached the server.
        main.findViewById(R.id.btn_normal_login).performClick();
        assertEquals(main.getString(R.string.agree_first), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
        assertNull(shadowOf(main).getNextStartedActivity());

        main = logIn("saver_demo", "wrong");
        // The first toast came from the consent check, so a count above one means the failed login
        // has reported back.
        waitFor(() -> ShadowToast.shownToastCount() > 1);
        // The server's error text is appended to the failure message after a dash.
        assertEquals(main.getString(R.string.login_fail_toast) + " - The password you entered is incorrect.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main = logIn("saver_demo", "letmein");
        waitFor(main::isFinishing);
        // A successful login starts the stories screen, stores the username in shared preferences
        // and sets the static current username.
        assertEquals(StoriesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("saver_demo", main.getSharedPreferences(StoryUtils.sharedPrefsName, Context.MODE_PRIVATE)
                .getString("username", null));
        assertEquals("saver_demo", StoryUtils.currentUsername);
    }

    @Test
    public void noAnswerFromTheServer() throws Exception {
        // With the server down the request cannot connect, which gives the second failure text
        // instead of a message from the server.
        server.shutdown();
        MainActivity main = logIn("saver_demo", "letmein");
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(main.getString(R.string.login_fail_toast_2), ShadowToast.getTextOfLatestToast());
    }

    private static void finishFacebookLogin(String token) {
        // Sets the SDK's current token and profile as a finished Facebook login would, with the
        // token valid for one hour, since 3,600,000 ms is 60 minutes.
        AccessToken.setCurrentAccessToken(new AccessToken(token, FacebookSdk.getApplicationId(), "42",
                Collections.singleton("public_profile"), null, AccessTokenSource.WEB_VIEW,
                new Date(System.currentTimeMillis() + 3_600_000), new Date(), null));
        Profile.setCurrentProfile(new Profile("42", "Sam", null, "Saver", "Sam Saver", null));
    }

    @Test
    public void facebookSession() {
        finishFacebookLogin("fb-demo-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With a current token in place, starting the screen offers to continue with it.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // Accepting logs the client in and moves on to the stories screen.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(main::isFinishing);
        assertEquals(StoriesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("saver_demo", StoryUtils.currentUsername);
        assertTrue(StoryUtils.client.isLoggedIn());

        // Clearing the client makes the next screen show the offer again instead of skipping the
        // login.
        StoryUtils.client = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> AccessToken.getCurrentAccessToken() == null);
        assertNull(Profile.getCurrentProfile());
    }

    @Test
    public void facebookButtonStartsTheSdkLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(true);
        main.findViewById(R.id.btn_facebook_login).performClick();
        // The SDK login is started for a result, so it is read with
        // getNextStartedActivityForResult.
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void loggedInClientSkipsTheLogin() {
        MainActivity main = logIn("saver_demo", "letmein");
        waitFor(main::isFinishing);
        // StoryUtils.client is still logged in from the first login, so a second screen finishes
        // at once and starts the stories screen with the bypassed flag set.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(StoriesActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("bypassed", false));
    }
}
