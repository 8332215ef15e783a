/*
 * Logs in to Instagram on a background thread and hands the result to a listener on the main
 * thread. doInBackground passes its string arguments to performLogin, which builds a new client,
 * stores it in the shared StoryUtils.client and calls loginFb or login. onPostExecute then passes
 * the result through deliverResult to the listener, so setListener must be called before the task
 * finishes.
 */
package com.cyvenia.storysaver.core;

import android.os.AsyncTask;

import dev.niekirk.com.instagram4android.Instagram4Android;
import dev.niekirk.com.instagram4android.requests.payload.InstagramLoginResult;

import java.io.IOException;

public class LoginTask extends AsyncTask<String, Integer, InstagramLoginResult> {
    private LoginListener listener;

    @Override
    protected InstagramLoginResult doInBackground(String... params) {
        return performLogin(params);
    }

    @Override
    protected void onPostExecute(InstagramLoginResult instagramLoginResult) {
        deliverResult(instagramLoginResult);
    }

    /**
     * Expects three parameters in order: the Facebook flag as text, the username and the password;
     * fewer than three throws ArrayIndexOutOfBoundsException. Returns null when the login call
     * throws IOException.
     */
    protected InstagramLoginResult performLogin(String... params) {
        // parseBoolean gives true only for "true" in any letter case; any other text, or null,
        // selects the plain login.
        boolean isFromFacebook = Boolean.parseBoolean(params[0]);
        InstagramLoginResult result = null;
        String username = params[1];
        String pass = params[2];

        //create a new client
        StoryUtils.client = Instagram4Android.builder().username(username).password(pass).build();
        // The client is set up and published in StoryUtils before login is tried, so it stays
        // there even when login fails.
        StoryUtils.client.setup();
        //try to login
        try {
            if (isFromFacebook) {
                result = StoryUtils.client.loginFb();
            } else {
                result = StoryUtils.client.login();
            }
        } catch (IOException e) {
            e.printStackTrace();
            StoryUtils.log(e.getCause() + " " + e.getMessage());
        }
        return result;
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

    protected void deliverResult(InstagramLoginResult result) {
        super.onPostExecute(result);
        listener.onLoginListener(result);
    }

    public interface LoginListener {
        void onLoginListener(InstagramLoginResult result);
    }
}
