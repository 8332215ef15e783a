/*
 * Boots the app from the launch intent declared in the manifest, then walks the login screen's
 * view tree depth-first. For each visible TextView it prints the class, text, hint and any links,
 * and it shuts the server down at the end.
 */
package com.cyvenia.storysaver;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import instagramserver.InstagramServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric the way Android starts it, at the launcher activity, with the
 * stand-in Instagram server running, and prints what the login screen shows. Run it with the
 * README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        InstagramServer server = Host.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("Started " + launch.getComponent().getClassName());
        // MainActivity is built directly with the launch intent; the printed class name shows
        // which activity the manifest actually declares as the launcher.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        print(activity.findViewById(android.R.id.content));
        server.shutdown();
    }

    private static void print(View view) {
        // Only a TextView's own visibility is checked, so a visible text inside a hidden ViewGroup
        // is still printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView text = (TextView) view;
            // Buttons and EditTexts are TextViews too, but only EditTexts print their hint.
            String hint = text instanceof EditText && text.getHint() != null ? " (" + text.getHint() + ")" : "";
            System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + hint);
            if (text.getText() instanceof Spanned) {
                // Link spans are printed one per line, so links in styled text (such as
                // HTML-formatted strings) show up.
                for (URLSpan link : ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class)) {
                    System.out.println("  link: " + link.getURL());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
