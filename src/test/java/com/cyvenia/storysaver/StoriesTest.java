/*
 * Robolectric tests of the stories screen, run against the InstagramServer from Hosted. The tests
 * check that a scan of followed users fills the RecyclerView grid, that StoryUtils saves the
 * result to per-account files, and how load more, stop, refresh, search and back behave. Most
 * tests meet at waitForGrid, which waits until the adapter count, the hidden progress bar and the
 * saved stories file all agree. State is shared through StoryUtils statics (currentUsername,
 * startIndex, file names) and the server fixture. In that fixture, 33 users are followed, the
 * first 30 are scanned and 27 of those have something to show.
 */
package com.cyvenia.storysaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvenia.storysaver.adapters.StoryListAdapter;
import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserStories;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StoriesTest extends Hosted {

    static RecyclerView grid(StoriesActivity stories) {
        return stories.findViewById(R.id.rv_story_list);
    }

    static File saved(StoriesActivity stories, String fileName) {
        // The file name is the current username with the fixed file name appended, so each account
        // keeps its own users and stories files in the app's files directory.
        return new File(stories.getFilesDir(), StoryUtils.currentUsername + fileName);
    }

    /** Waits until a load has filled the grid with this many users and saved it. */
    static void waitForGrid(StoriesActivity stories, int users) {
        // All three conditions must hold at once: the adapter can reach the count before the save
        // has finished, so the file is re-read on every check until its size also matches.
        waitFor(() -> grid(stories).getAdapter().getItemCount() == users
                && stories.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && StoryUtils.readStories(stories, StoryUtils.currentUsername + StoryUtils.storiesFileName).size() == users);
    }

    /**
     * Creates a fresh holder and binds it through the adapter's own methods, so a row can be
     * inspected whether or not the RecyclerView has laid out that position; view type 0 is passed
     * for every row.
     */
    private static View row(StoriesActivity stories, int position) {
        StoryListAdapter adapter = (StoryListAdapter) grid(stories).getAdapter();
        StoryListAdapter.StoryViewHolder holder = adapter.createHolder(grid(stories), 0);
        adapter.bindHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void firstLoadFillsTheGridAndSavesIt() {
        StoriesActivity stories = openStories();
        // 33 followed users; the first 30 are scanned, and three of them have nothing to show.
        // alice_travels' feed also holds a null item, which the scan drops.
        waitForGrid(stories, 27);
        View header = ((android.support.design.widget.NavigationView) stories.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("saver_demo", ((TextView) header.findViewById(R.id.nav_username)).getText().toString());
        // The users file keeps all 33 followed users, including the three past the first scan.
        assertEquals(33, StoryUtils.readUsers(stories, StoryUtils.currentUsername + StoryUtils.usersFileName).size());
        assertEquals(87, ((ProgressBar) stories.findViewById(R.id.progressBar)).getProgress());
        // -1 is the fallback, so this also fails if the key "saver_demo" + maxIdKey was never
        // written; 30 matches the number of users scanned.
        assertEquals(30, stories.getSharedPreferences(StoryUtils.sharedPrefsName, 0)
                .getInt("saver_demo" + StoryUtils.maxIdKey, -1));

        // Fixture rows: alice_travels has IGTV only, bob_cooks has both badges, and the third row
        // has live only.
        View alice = row(stories, 0);
        assertEquals("alice_travels", ((TextView) alice.findViewById(R.id.tv_username)).getText().toString());
        assertEquals(View.VISIBLE, alice.findViewById(R.id.img_has_igtv).getVisibility());
        assertEquals(View.GONE, alice.findViewById(R.id.img_has_live).getVisibility());
        View bob = row(stories, 1);
        assertEquals(View.VISIBLE, bob.findViewById(R.id.img_has_igtv).getVisibility());
        assertEquals(View.VISIBLE, bob.findViewById(R.id.img_has_live).getVisibility());
        View carol = row(stories, 2);
        assertEquals(View.GONE, carol.findViewById(R.id.img_has_igtv).getVisibility());
        assertEquals(View.VISIBLE, carol.findViewById(R.id.img_has_live).getVisibility());
        // Load more stays visible because three followed users are still unscanned.
        assertEquals(View.VISIBLE, stories.findViewById(R.id.btn_load_more).getVisibility());
    }

    @Test
    public void loadMoreScansTheRestThenGoes() {
        StoriesActivity stories = openStories();
        waitForGrid(stories, 27);
        // a batch that comes in while a search filters the grid is saved whole
        search(stories).setQuery("gus", false);
        stories.findViewById(R.id.btn_load_more).performClick();
        // The test waits on the file rather than the grid, because the grid only shows rows
        // matching "gus" while the batch comes in.
        waitFor(() -> StoryUtils.readStories(stories, StoryUtils.currentUsername + StoryUtils.storiesFileName).size() == 30);
        search(stories).setQuery("", false);
        waitForGrid(stories, 30);
        // After the last three users are scanned, no followed user is left, so the button goes.
        assertEquals(View.GONE, stories.findViewById(R.id.btn_load_more).getVisibility());
        List<UserStories> shown = StoryUtils.readStories(stories, StoryUtils.currentUsername + StoryUtils.storiesFileName);
        // The new batch is appended, so the last scanned user sits at index 29.
        assertEquals("gus_cars", shown.get(29).getUsername());
    }

    @Test
    public void stopCancelsTheScanAndKeepsWhatCameIn() {
        StoriesActivity stories = openStories();
        View stop = stories.findViewById(R.id.btn_stop);
        // The click only does something once the activity has attached its listener, so the test
        // waits for that before pressing stop.
        waitFor(stop::hasOnClickListeners);
        stop.performClick();
        waitFor(() -> stories.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        // A startIndex below 30 shows that the scan ended before it reached all 30 users.
        assertTrue(StoryUtils.startIndex < 30);
        int shown = grid(stories).getAdapter().getItemCount();
        // Whatever count the grid reached must also be what was saved, so that count is passed to
        // waitForGrid.
        waitForGrid(stories, shown);
        assertEquals(View.VISIBLE, stories.findViewById(R.id.btn_load_more).getVisibility());
    }

    @Test
    public void savedListsComeBackWithoutTheServer() throws Exception {
        StoriesActivity first = openStories();
        waitForGrid(first, 27);
        // With the server down, the second activity can only fill its grid from the saved files.
        server.shutdown();
        // Zeroing startIndex means the assertion that it is 30 below proves it was restored from
        // saved state, not left over from the first activity.
        StoryUtils.startIndex = 0;

        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class).setup().get();
        waitForGrid(stories, 27);
        // Without the server, the screen must still stay open rather than finish.
        assertFalse(stories.isFinishing());
        View header = ((android.support.design.widget.NavigationView) stories.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("saver_demo", ((TextView) header.findViewById(R.id.nav_username)).getText().toString());
        assertEquals(30, StoryUtils.startIndex);
        assertEquals(View.VISIBLE, stories.findViewById(R.id.btn_load_more).getVisibility());
    }

    @Test
    public void refreshLoadsAgainFromTheServer() {
        StoriesActivity stories = openStories();
        waitForGrid(stories, 27);
        int requests = server.getRequestCount();

        shadowOf(stories).clickMenuItem(R.id.action_refresh);
        // Refresh empties the grid and deletes both saved files before it returns, so these checks
        // run before any reload.
        assertEquals(0, grid(stories).getAdapter().getItemCount());
        assertFalse(saved(stories, StoryUtils.usersFileName).exists());
        assertFalse(saved(stories, StoryUtils.storiesFileName).exists());
        waitForGrid(stories, 27);
        // Going over 30 new requests shows the users were fetched again from the server, not read
        // back from files.
        assertTrue(server.getRequestCount() > requests + 30);

        requests = server.getRequestCount();
        // The swipe-to-refresh path is checked the same way as the menu item.
        stories.refreshListener.onRefresh();
        assertEquals(0, grid(stories).getAdapter().getItemCount());
        waitForGrid(stories, 27);
        assertTrue(server.getRequestCount() > requests + 30);
    }

    private static SearchView search(StoriesActivity stories) {
        Toolbar toolbar = stories.findViewById(R.id.stories_toolbar);
        // The toolbar menu is inflated after the activity is built, so the search item can be
        // missing at first.
        waitFor(() -> toolbar.getMenu().findItem(R.id.action_search) != null);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    private static ListView suggestions(StoriesActivity stories) {
        PopupWindow popup = shadowOf(stories.getApplication()).getLatestPopupWindow();
        // Gives null when no popup exists or the newest one is closed, which lets callers assert
        // that the suggestions were dismissed.
        return popup != null && popup.isShowing() ? popup.getContentView().findViewById(R.id.popup_list) : null;
    }

    /** The user whose stories the newest dialog shows, or null. */
    static String viewerUser() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The lookup gives null when the newest dialog has no viewer_username view, for example an
        // alert, so callers wait until the viewer itself is newest.
        TextView user = dialog == null ? null : dialog.findViewById(R.id.viewer_username);
        return user == null ? null : user.getText().toString();
    }

    @Test
    public void searchFiltersSuggestsAndOpens() {
        MainActivity main = logIn("saver_demo", "letmein");
        waitFor(main::isFinishing);
        // the app's tasks queue behind this one, so the following list has not come in yet
        CountDownLatch hold = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so this blocking task holds back every app
        // task queued after it until hold is released.
        AsyncTask.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of silently releasing the
                // queue.
                throw new AssertionError(e);
            }
        });
        // The stories screen is built from the intent that MainActivity started after the login.
        StoriesActivity stories = Robolectric.buildActivity(StoriesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        SearchView search = search(stories);
        // The query is typed while the following list is still held back; the later waitForGrid
        // checks the grid still fills once the list arrives and the query is cleared.
        search.setQuery("ali", false);
        hold.countDown();
        search.setQuery("", false);
        waitForGrid(stories, 27);

        search.setQuery("ALI", false);
        // Upper case "ALI" still matches alice_travels, so the filter ignores case.
        assertEquals(1, grid(stories).getAdapter().getItemCount());
        ListView list = suggestions(stories);
        // The first suggestion is a made-up entry made of the search_public text and the query,
        // offering a public search for that name.
        assertEquals(stories.getString(R.string.search_public) + " ALI",
                ((InstagramUserSummary) list.getAdapter().getItem(0)).getUsername());
        search.setQuery("", false);
        assertEquals(27, grid(stories).getAdapter().getItemCount());

        // gus_cars is followed but not scanned yet, so it is only a suggestion
        search.setQuery("gus", false);
        // gus_cars is among the three unscanned users, so the filtered grid is empty.
        assertEquals(0, grid(stories).getAdapter().getItemCount());
        list = suggestions(stories);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).performItemClick(0);
        waitFor(() -> "gus_cars".equals(viewerUser()));

        // Submitting the query (true) searches directly: a public user opens the viewer, an
        // unknown one gives user_not_found, and a user with nothing to show gives no_stories_found
        // followed by the name.
        search.setQuery("paula_public", true);
        waitFor(() -> "paula_public".equals(viewerUser()));
        search.setQuery("nobody_here", true);
        waitFor(() -> stories.getString(R.string.user_not_found).equals(ShadowToast.getTextOfLatestToast()));
        search.setQuery("dave_quiet", true);
        waitFor(() -> (stories.getString(R.string.no_stories_found) + " dave_quiet").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void backClosesPopupThenDrawerThenScreen() {
        StoriesActivity stories = openStories();
        waitForGrid(stories, 27);
        search(stories).setQuery("dave", false);
        assertTrue(suggestions(stories) != null);
        DrawerLayout drawer = stories.findViewById(R.id.drawer_layout);
        drawer.openDrawer(stories.findViewById(R.id.nav_view), false);

        // Back is handled in layers: the first press closes only the suggestion popup, the second
        // the drawer, and only the third finishes the screen.
        stories.onBackPressed();
        assertTrue(suggestions(stories) == null);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        stories.onBackPressed();
        // Robolectric draws no frames: step the drawer's closing animation as drawing would
        for (int frame = 0; frame < 60; frame++) {
            // 60 steps of 20 ms give 1.2 s of main-looper time, and computeScroll lets the drawer
            // advance its settle animation on each step.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(stories.isFinishing());
        stories.onBackPressed();
        waitFor(stories::isFinishing);
    }
}
