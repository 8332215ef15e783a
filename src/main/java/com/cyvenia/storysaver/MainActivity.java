/*
 * Runs the login screen, which signs in through either typed credentials or a Facebook access
 * token, using an asynchronous LoginTask. Both paths go through loginInstagram, and LoginTask's
 * listener returns to handleLoginResult, which opens StoriesActivity on success. Facebook sign-in
 * results only arrive if onActivityResult forwards them to callbackManager. Privacy-policy
 * acceptance and the last typed username are kept in shared preferences and restored in onCreate,
 * which skips the screen entirely when the static StoryUtils.client is already logged in.
 */
package com.cyvenia.storysaver;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.cyvenia.storysaver.core.LoginTask;
import com.cyvenia.storysaver.core.StoryUtils;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dev.niekirk.com.instagram4android.requests.payload.InstagramLoginResult;

import java.util.Arrays;

public class MainActivity extends AppCompatActivity {

    private EditText usernameField;
    private EditText passwordField;
    private CircularProgressButton normalLoginButton;
    private CircularProgressButton facebookLoginButton;
    private SharedPreferences preferences;
    /**
     * Alias for this, so anonymous listeners and lambdas can pass the activity as a Context.
     */
    private MainActivity context;
    private CheckBox agreeCheckBox;
    /**
     * Set in onCreate only after the already-logged-in check, so it stays null when that check
     * redirects.
     */
    private CallbackManager callbackManager;

    /**
     * Called by LoginTask's listener once the task finishes. It dismisses the dialog and stops the
     * spinner on whichever button started the attempt. A null result counts as failure, and
     * success requires a status of "ok" in any letter case.
     */
    private void handleLoginResult(ProgressDialog pd, boolean facebookLogin, String username, InstagramLoginResult result) {
        pd.dismiss();
        CircularProgressButton button = facebookLogin ? facebookLoginButton : normalLoginButton;
        button.revertAnimation();
        if (result == null) {
            Toast.makeText(context, getString(R.string.login_fail_toast_2), Toast.LENGTH_LONG).show();
            return;
        }

        if (result.getStatus().equalsIgnoreCase("ok")) {
            // succeeded.
            StoryUtils.log("Succeeded to log in as " + result.getLogged_in_user().getUsername());
            StoryUtils.currentUsername = result.getLogged_in_user().getUsername();
            // The Facebook path passes an empty username, so only a typed username is saved for
            // prefilling next time.
            if(!facebookLogin)
                preferences.edit().putString("username", username).apply();
            Intent intent = new Intent(context, StoriesActivity.class);
            intent.putExtra("username", StoryUtils.currentUsername);
            startActivity(intent);
            finish();
        } else
            Toast.makeText(context, getString(R.string.login_fail_toast) + " - " + result.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * Its signature matches DialogInterface.OnClickListener so the dialog's negative button can
     * call it through a lambda.
     */
    private static void logOutOfFacebook(DialogInterface dialog, int which) {
        LoginManager.getInstance().logOut();
    }

    /**
     * Uses the token as the password argument with an empty username and the facebook flag set.
     */
    private void continueWithFacebook(AccessToken token, DialogInterface dialog, int which) {
        loginInstagram(true, "", token.getToken());
    }

    private void logMessage(String message) {
        StoryUtils.log(message);
    }
    private LoginManager loginManager;

    /**
     * Shared by both login buttons, so it tells them apart by view id. Nothing starts until the
     * checkbox is ticked, and acceptance is saved before either branch runs.
     */
    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!agreeCheckBox.isChecked()) {
                Toast.makeText(context, getString(R.string.agree_first), Toast.LENGTH_SHORT).show();
                return;
            }

            // write on prefs that the user has accepted the privacy policy.
            preferences.edit().putBoolean(StoryUtils.acceptedPrefKey, true).apply();
            switch (v.getId()) {
                case R.id.btn_normal_login:
                    normalLoginButton.startAnimation();
                    loginInstagram(false, usernameField.getText().toString(), passwordField.getText().toString());
                    break;
                case R.id.btn_facebook_login:
                    facebookLoginButton.startAnimation();

                    loginManager = LoginManager.getInstance();
                    // WEB_ONLY makes the Facebook login run in a web dialog.
                    loginManager.setLoginBehavior(LoginBehavior.WEB_ONLY);
                    loginManager.logInWithReadPermissions(context, Arrays.asList("instagram_basic", "public_profile"));
                    // The outcome comes back through callbackManager, which only receives it via
                    // onActivityResult.
                    loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            logMessage("Facebook login was successful... now instagram->"
                            );
                            // Reads the globally current token, which the Facebook SDK has just
                            // updated, rather than the one in loginResult.
                            loginInstagram(true, "", AccessToken.getCurrentAccessToken().getToken());
                        }

                        @Override
                        public void onCancel() {
                            logMessage("canceled");
                            facebookLoginButton.revertAnimation();
                        }

                        @Override
                        public void onError(FacebookException e) {
                            facebookLoginButton.revertAnimation();
                            logMessage(e.toString() + " " + e.getCause() + " " + e.getMessage());
                        }
                    });
                    break;
                default:
                    return;
            }

        }
    };

    /**
     * Shows an indeterminate progress dialog, then starts LoginTask with three string arguments:
     * the flag as "true" or "false", the username and the password or token. The final pd is
     * captured by the listener lambda so handleLoginResult can dismiss it.
     */
    private void loginInstagram(boolean facebook, String username, String password) {
        final ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(getString(R.string.pd_logging_in));
        pd.setIndeterminate(true);
        pd.show();

        LoginTask loginTask = new LoginTask();
        loginTask.setListener(result -> handleLoginResult(pd, facebook, username, result));
        loginTask.execute(String.valueOf(facebook), username, password);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this forwarding, the FacebookCallback registered in the click listener never
        // fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_main);
        preferences = getSharedPreferences(StoryUtils.sharedPrefsName, MODE_PRIVATE);
        // skip logging in if already logged in.
        if (StoryUtils.client != null && StoryUtils.client.isLoggedIn()) {
            Intent intent = new Intent(context, StoriesActivity.class);
            intent.putExtra("username", StoryUtils.client.getUsername());
            intent.putExtra("bypassed", true);
            startActivity(intent);
            finish();
            return;
        }
        callbackManager = CallbackManager.Factory.create();
        agreeCheckBox = findViewById(R.id.checkBox);
        String[] split = getString(R.string.i_agree_policy).split(":");
        final String policyUrl = "storymaster://view/" + "privacypolicy";
        String checkboxText = split[0] + " <a href=\"" + policyUrl + "\">" + split[1] + "</a>";
        // On API 24 and later the mode-taking overload is used; older versions only have the
        // single-argument form.
        Spanned htmlText = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(checkboxText, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(checkboxText);
        agreeCheckBox.setText(htmlText);
        // Without a LinkMovementMethod, the link in the checkbox text would not respond to taps.
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
        boolean alreadyAgreed = preferences.getBoolean(StoryUtils.acceptedPrefKey, false);
        // Restores acceptance so returning users don't have to tick the box again.
        agreeCheckBox.setChecked(alreadyAgreed);

        usernameField = findViewById(R.id.ig_username);
        passwordField = findViewById(R.id.ig_password);
        String username = preferences.getString("username", null);
        // Null means nothing was ever saved; an empty saved value is also skipped.
        if (username != null && !username.isEmpty())
            usernameField.setText(username);
        normalLoginButton = findViewById(R.id.btn_normal_login);
        normalLoginButton.setOnClickListener(loginClickListener);
        facebookLoginButton = findViewById(R.id.btn_facebook_login);
        facebookLoginButton.setOnClickListener(loginClickListener);
        // offer to continue with a still valid Facebook session, or to log out of it.
        final AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        // Only a present, unexpired token offers the continue-or-log-out dialog. Continuing skips
        // the Facebook login flow and goes straight to loginInstagram.
        boolean loggedIn = facebookToken != null && !facebookToken.isExpired();
        if (loggedIn) {
            String name = Profile.getCurrentProfile().getName();
            new AlertDialog.Builder(context).setTitle(getString(R.string.log_in_facebook))
                    .setMessage(getString(R.string.continue_as) + " " + name)
                    .setPositiveButton(getString(R.string.dialog_continue), (dialog, which) -> continueWithFacebook(facebookToken, dialog, which))
                    .setNegativeButton(getString(R.string.dialog_log_out), (dialog, which) -> logOutOfFacebook(dialog, which)).create().show();
        }
    }

}
