/*
 * Robolectric tests of what follows a tap on a grid row: the viewer dialog with a pager per kind
 * of media, saving to the public Downloads folder, and the drawer menu and rate prompt. openGrid
 * wraps the adapter's click listener so that the UserStories given to it is kept in tapped, then
 * forwards it to the activity's storyClickListener. The helpers viewer, pages and progress all
 * read ShadowDialog's newest dialog, so they are only meaningful while the viewer is the last
 * dialog shown. save clicks the save button and treats the "saved to" progress text with the file
 * path as the only sign that the download has finished.
 */
package com.cyvenia.storysaver;

import static com.cyvenia.storysaver.StoriesTest.grid;
import static com.cyvenia.storysaver.StoriesTest.viewerUser;
import static com.cyvenia.storysaver.StoriesTest.waitForGrid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvenia.storysaver.adapters.BroadcastPagerAdapter;
import com.cyvenia.storysaver.adapters.FeedItemPagerAdapter;
import com.cyvenia.storysaver.adapters.StoryListAdapter;
import com.cyvenia.storysaver.adapters.IgtvNodePagerAdapter;
import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import instagramserver.InstagramServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends Hosted {
    private StoriesActivity stories;
    /**
     * Set on each tap by the wrapped listener; read by the IGTV test to check the media the app
     * recorded for that user.
     */
    private UserStories tapped;

    private void openGrid() {
        stories = openStories();
        waitForGrid(stories, 27);
        // the app's own click listener still opens the stories; this only notes which user it was given
        ((StoryListAdapter) grid(stories).getAdapter()).setItemClickListener(userStories -> {
            tapped = userStories;
            stories.storyClickListener.onItemClickListener(userStories);
        });
    }

    private void tap(int position) {
        // A row may not be laid out yet after the grid fills, so the test waits for its holder
        // before clicking.
        waitFor(() -> grid(stories).findViewHolderForAdapterPosition(position) != null);
        // The click goes through the row's real view, so the adapter's own click handling runs.
        grid(stories).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static Dialog viewer() {
        return ShadowDialog.getLatestDialog();
    }

    private static PagerAdapter pages() {
        return ((ViewPager) viewer().findViewById(R.id.viewer_pager)).getAdapter();
    }

    private static String progress() {
        return ((TextView) viewer().findViewById(R.id.viewer_progress)).getText().toString();
    }

    private static File downloads(String name) {
        // This is where the app is expected to write: the public Downloads directory, then
        // StoryUtils.downloadFolderName, then the file name.
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), StoryUtils.downloadFolderName), name);
    }

    /** Saves the viewer's current page and waits until it tells where the file is. */
    private File save(String name) throws Exception {
        File file = downloads(name);
        viewer().findViewById(R.id.btn_save).performClick();
        // The exact text with the full path is awaited, so a file saved under another name or
        // folder never matches and the wait does not end.
        waitFor(() -> progress().equals(stories.getString(R.string.saved_to) + " " + file.getPath()));
        return file;
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void tapOpensTheViewerBehindThePermissionGate() {
        openGrid();
        tap(0);
        assertEquals("alice_travels", viewerUser());
        // Feed stories get their pager at once, while the IGTV pager for bob_cooks appears only
        // later, so that check waits.
        assertTrue(pages() instanceof FeedItemPagerAdapter);
        tap(1);
        assertEquals("bob_cooks", viewerUser());
        waitFor(() -> pages() instanceof IgtvNodePagerAdapter);
        tap(2);
        assertTrue(pages() instanceof BroadcastPagerAdapter);

        // Once the permission is denied, a tap requests it instead of opening the viewer.
        shadowOf(stories.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog shown = ShadowDialog.getLatestDialog();
        tap(0);
        ShadowActivity.PermissionsRequest request = shadowOf(stories).getLastRequestedPermission();
        // The request goes out with code 5501, and the newest dialog is still the one shown before
        // the tap.
        assertEquals(5501, request.requestCode);
        assertEquals(shown, ShadowDialog.getLatestDialog());

        // When Android says a rationale should be shown, an explanation alert comes first, and
        // only its positive button asks again.
        shadowOf(stories.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        tap(0);
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The shadow records each request as a new object, so waiting for a different one shows a
        // second request was made.
        waitFor(() -> shadowOf(stories).getLastRequestedPermission() != request);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(stories).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void savesStoryImageAndVideo() throws Exception {
        openGrid();
        tap(0);
        // The saved file must be byte-for-byte the server's fixture file, so any re-encoding or
        // partial write fails here.
        assertArrayEquals(bytes(new File(InstagramServer.FOLDER + "media/story.png")), bytes(save("story.png")));
        ((ViewPager) viewer().findViewById(R.id.viewer_pager)).setCurrentItem(1);
        assertArrayEquals(bytes(new File(InstagramServer.FOLDER + "media/video.mp4")), bytes(save("video.mp4")));
    }

    @Test
    public void igtvPagesShowPreviewsAndSaveTheVideo() throws Exception {
        openGrid();
        tap(1);
        waitFor(() -> pages() instanceof IgtvNodePagerAdapter);
        // Two IGTV pages, whose display URLs point at the server's story.png and profile.png
        // media.
        assertEquals(2, pages().getCount());
        assertEquals(server.media("story.png"), tapped.getDownloadedMedia().get(0).getDisplayUrl());
        assertEquals(server.media("profile.png"), tapped.getDownloadedMedia().get(1).getDisplayUrl());
        ((ViewPager) viewer().findViewById(R.id.viewer_pager)).setCurrentItem(1);
        assertArrayEquals(bytes(new File(InstagramServer.FOLDER + "media/video.mp4")), bytes(save("video.mp4")));
    }

    @Test
    public void savesABroadcastAsOneMp4() throws Exception {
        openGrid();
        tap(2);
        List<String> messages = new ArrayList<>();
        ((TextView) viewer().findViewById(R.id.viewer_progress)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                messages.add(s.toString());
            }
        });
        File muxed = save("b301.mp4");
        // The broadcast is saved in three steps, in this order: audio track download, video track
        // download, then muxing.
        assertEquals(stories.getString(R.string.downloading_audio_track), messages.get(0));
        assertEquals(stories.getString(R.string.downloading_video_track), messages.get(1));
        assertEquals(stories.getString(R.string.muxing_tracks), messages.get(2));
        List<String> handlers = new ArrayList<>();
        // The output is parsed with mp4parser; "soun" and "vide" are the MP4 handler types of
        // audio and video tracks, so the file holds both.
        for (Track track : MovieCreator.build(muxed.getPath()).getTracks()) {
            handlers.add(track.getHandler());
        }
        assertTrue(handlers.contains("soun"));
        assertTrue(handlers.contains("vide"));
        // The intermediate audiofile and videofile downloads are gone once the merged file exists.
        assertFalse(downloads("audiofile").exists());
        assertFalse(downloads("videofile").exists());
    }

    @Test
    public void drawerItems() {
        openGrid();
        Menu drawer = ((NavigationView) stories.findViewById(R.id.nav_view)).getMenu();

        drawer.performIdentifierAction(R.id.item_contact, 0);
        AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) contact.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0)).setText("Nice app");
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(stories).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(stories).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The message sent by the chooser's inner intent carries the typed text as EXTRA_TEXT.
        assertEquals("Nice app", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        drawer.performIdentifierAction(R.id.item_rate_app, 0);
        assertEquals("market://details?id=com.cyvenia.storysaver", shadowOf(stories).getNextStartedActivity().getDataString());
        // Choosing "rate app" also sets the "rated" preference.
        assertTrue(stories.getSharedPreferences(StoryUtils.sharedPrefsName, 0).getBoolean("rated", false));
        // With checkActivities on, Robolectric fails startActivity when no activity resolves the
        // market link, which drives the app's "Play Store Not Installed" path.
        shadowOf(stories.getApplication()).checkActivities(true);
        drawer.performIdentifierAction(R.id.item_rate_app, 0);
        assertEquals("Play Store Not Installed", ShadowToast.getTextOfLatestToast());
        // Turned off again so the later intents in this test are only recorded.
        shadowOf(stories.getApplication()).checkActivities(false);

        drawer.performIdentifierAction(R.id.item_help, 0);
        Intent help = shadowOf(stories).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is whatever StoryUtils.decodeBase64 gives for encodedString.
        assertEquals(StoryUtils.decodeBase64(StoryUtils.encodedString), help.getDataString());

        drawer.performIdentifierAction(R.id.item_follower_master, 0);
        Dialog promo = ShadowDialog.getLatestDialog();
        promo.findViewById(R.id.btn_install).performClick();
        assertEquals("market://details?id=com.example.followermaster", shadowOf(stories).getNextStartedActivity().getDataString());
        promo.findViewById(R.id.btn_cancel).performClick();
        assertFalse(promo.isShowing());

        // A Facebook token valid for one more hour (3_600_000 ms) is installed so that logout has
        // one to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-demo-token", FacebookSdk.getApplicationId(), "42",
                null, null, AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3_600_000), null, null));
        drawer.performIdentifierAction(R.id.item_logout, 0);
        // Logout clears the shared client and startIndex and the Facebook token, returns to
        // MainActivity and finishes this screen.
        assertEquals(null, StoryUtils.client);
        assertEquals(0, StoryUtils.startIndex);
        assertEquals(null, AccessToken.getCurrentAccessToken());
        assertEquals(MainActivity.class.getName(), shadowOf(stories).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stories.isFinishing());
    }

    @Test
    public void ratePromptOnTheSixthResume() {
        ActivityController<StoriesActivity> controller = startStories();
        waitForGrid(controller.get(), 27);
        Dialog before = ShadowDialog.getLatestDialog();
        // The resume during setup counts as the first, so this loop makes resumes 2 to 5, and none
        // of them may show a dialog.
        for (int resume = 2; resume < 6; resume++) {
            controller.pause().resume();
        }
        assertEquals(before, ShadowDialog.getLatestDialog());
        // The sixth resume shows the rate prompt.
        controller.pause().resume();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.rate_message),
                ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertEquals("market://details?id=com.cyvenia.storysaver", shadowOf(controller.get()).getNextStartedActivity().getDataString());
        // Six more resumes (7 to 12) must not bring up another dialog after the prompt was
        // accepted.
        for (int resume = 7; resume <= 12; resume++) {
            controller.pause().resume();
        }
        assertEquals(rate, ShadowDialog.getLatestDialog());
    }
}
