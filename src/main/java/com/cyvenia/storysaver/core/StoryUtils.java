/*
 * Keeps app-wide static settings and state, and provides helpers. The helpers save and load lists
 * with Java serialization in the app's private files directory, guess a file name from a URL,
 * decode Base64, share by email, open the store page and write debug logs. The save methods write
 * with openFileOutput and the read methods open the same name by path under getFilesDir, so a list
 * saved under a name is read back under that name.
 */
package com.cyvenia.storysaver.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.ShareCompat;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.cyvenia.storysaver.R;

import dev.niekirk.com.instagram4android.Instagram4Android;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared static state for the tasks: the logged-in client, the paging index used by
 * StoryBatchFetchTask, and the file names for the serialized lists.
 */
public class StoryUtils {
    public static InstagramUser loggedInUser;
    public static boolean loggingEnabled = true;
    /**
     * Index of the next user StoryBatchFetchTask fetches. The task reads and rewrites it, so set it
     * back to 0 to start again from the first user.
     */
    public static int startIndex = 0;
    public static String currentUsername;
    /**
     * rateApp records its "rated" flag in the preferences file of this name.
     */
    public static String sharedPrefsName = "myStorySaversharedprefsname";
    public static String acceptedPrefKey = "cbprefgsaccepted";
    public static String encodedString = "aHR0cDovL3Nvc2ZhbW9zb2Jyby5jb20vd2ViL2hvdy10by11c2Utc3RvcnktbWFzdGVyLWZvci1pbnN0YWdyYW0v";
    public static String storiesFileName = "stories.ser";
    public static String usersFileName = "users.ser";
    public static String downloadFolderName = "StoryMaster";
    /**
     * Replaced with a new client by LoginTask.performLogin on each login.
     */
    public static Instagram4Android client;
    public static String naviPrefsName = "naviinfoprefsname";
    public static String maxIdKey = "storiesMaxId";

    /**
     * Writes the whole list as one serialized object, replacing any file of that name. Returns
     * true only when writing and closing succeed. Every element must be serializable, or
     * NotSerializableException, an IOException, makes it return false.
     */
    public static boolean saveStories(Context context, List<UserStories> stories, String fileName) {
        boolean saved = false;
        ObjectOutputStream oos;
        log("Writing filename: " + fileName);
        // The file is closed on the error path too; closing it twice does no harm.
        try (FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            oos = new ObjectOutputStream(fout);
            oos.writeObject(stories);
            // Closing the object stream flushes its buffered bytes to the file; before this the
            // data may not have reached the file.
            oos.close();
            fout.close();
            log("File written");
            saved = true;
        } catch (IOException e1) {
            log("Problem saving file: " + e1);
        }
        return saved;
    }

    /**
     * Returns an empty list when the file is missing or cannot be read or deserialized, because
     * every exception is caught.
     */
    public static List<UserStories> readStories(Context context, String fileName) {
        ObjectInputStream ois;
        List<UserStories> result = new ArrayList<>();
        log("Reading filename:" + fileName);
        try (FileInputStream fin = new FileInputStream(context.getFilesDir() + "/" + fileName)) {
            ois = new ObjectInputStream(fin);
            // Because of erasure, the cast checks only that the object is a List; the element type
            // is checked only when elements are used.
            result = (List<UserStories>) ois.readObject();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * Works the same as saveStories, for a list of user summaries.
     */
    public static boolean saveUsers(Context context, List<InstagramUserSummary> users, String fileName) {
        boolean saved = false;
        ObjectOutputStream oos;
        log("Writing filename:" + fileName);
        // The file is closed on the error path too; closing it twice does no harm.
        try (FileOutputStream fout = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            oos = new ObjectOutputStream(fout);
            oos.writeObject(users);
            oos.close();
            fout.close();
            log("File written");
            saved = true;
        } catch (IOException e1) {
            log("Problem saving file: " + e1);
        }
        return saved;
    }

    /**
     * Mirrors readStories: an empty list on any failure.
     */
    public static List<InstagramUserSummary> readUsers(Context context, String fileName) {
        ObjectInputStream ois;
        List<InstagramUserSummary> result = new ArrayList<>();
        log("Reading filename:" + fileName);
        try (FileInputStream fin = new FileInputStream(context.getFilesDir() + "/" + fileName)) {
            ois = new ObjectInputStream(fin);
            result = (List<InstagramUserSummary>) ois.readObject();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return result;
    }

    /**
     * No content disposition or MIME type is passed, so the name is guessed from the URL alone.
     */
    public static String fileNameFromUrl(String url) {
        return URLUtil.guessFileName(url, null, null);
    }

    public static String decodeBase64(String stringEncoded) {
        // The decoded bytes are turned into text with the platform default charset. Malformed
        // input makes Base64.decode throw IllegalArgumentException.
        return new String(Base64.decode(stringEncoded, Base64.DEFAULT));
    }

    public static void shareByEmail(Activity context, String email, String body) {
        // The message/rfc822 type limits the chooser to apps that handle email messages, and the
        // subject is the app name.
        ShareCompat.IntentBuilder.from(context).setType("message/rfc822").addEmailTo(email).setSubject(context.getString(R.string.app_name)).setText(body).setChooserTitle("Email").startChooser();
    }

    /**
     * Opens the store page for this app's own package name. If no app can open the market link, a
     * toast is shown instead.
     */
    public static void rateApp(final Context context) {
        String name = context.getPackageName();
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + name)));
        } catch (Exception e) {
            Toast.makeText(context, "Play Store Not Installed", Toast.LENGTH_LONG).show();
        }
        // The flag is stored in both cases, even when the store page could not be opened.
        context.getSharedPreferences(StoryUtils.sharedPrefsName, Context.MODE_PRIVATE).edit().putBoolean("rated", true).apply();
    }

    /**
     * Logs under the STORYSAVER tag, and only while loggingEnabled is true.
     */
    public static void log(String msg) {
        if (loggingEnabled) {
            Log.d("STORYSAVER", msg);
        }
    }
}
