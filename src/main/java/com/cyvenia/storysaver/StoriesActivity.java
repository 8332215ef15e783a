/*
 * Shows story previews for the accounts the logged-in user follows, in a two-column grid. It loads
 * them first from a saved backup, otherwise from the network. At start, loadSavedData reads saved
 * users and stories; with no saved stories, fetchLoggedInUser resolves the account, loadFollowing
 * gets its following list, and scanUsers runs a batch fetch. The batch results then pass through
 * NodeScanTask before addStories appends and saveData persists them. The static
 * StoryUtils.startIndex is the paging cursor shared with the batch task and the saved preferences,
 * which is why refresh and logout set it to zero. The toolbar search filters the grid locally and
 * suggests followed users, or a public lookup, in a popup; opening a user or story first goes
 * through a storage-permission helper.
 */
package com.cyvenia.storysaver;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.cyvenia.storysaver.adapters.StoryListAdapter;
import com.cyvenia.storysaver.adapters.UserSuggestionAdapter;
import com.cyvenia.storysaver.core.FollowingFetchTask;
import com.cyvenia.storysaver.core.StoragePermissionHelper;
import com.cyvenia.storysaver.core.StoryFetchTask;
import com.cyvenia.storysaver.core.StoryBatchFetchTask;
import com.cyvenia.storysaver.core.StoryUtils;
import com.cyvenia.storysaver.core.UserSearchTask;
import com.cyvenia.storysaver.core.UserSummarySearchTask;
import com.cyvenia.storysaver.core.UserStories;
import com.cyvenia.storysaver.tasks.StoryLoader;
import com.cyvenia.storysaver.tasks.StorySerializer;
import com.cyvenia.storysaver.tasks.UserLoader;
import com.cyvenia.storysaver.tasks.UserWriter;
import com.cyvenia.storysaver.dialogs.RateDialog;
import com.cyvenia.storysaver.dialogs.StoryViewer;
import com.cyvenia.storysaver.igtv.NodeScanTask;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import dev.niekirk.com.instagram4android.requests.payload.InstagramUser;
import dev.niekirk.com.instagram4android.requests.payload.InstagramUserSummary;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class StoriesActivity extends AppCompatActivity {

    /**
     * Request code given to every StoragePermissionHelper created here; onRequestPermissionsResult
     * below does not compare against it.
     */
    private final int requestCode = 5501;
    /**
     * A tap on a grid item goes through the permission helper before the viewer opens.
     */
    StoryListAdapter.ItemClickListener storyClickListener = this::gatedOpenStories;
    /**
     * Built once in the constructor and attached to every batch task that scanUsers starts,
     * including load-more runs.
     */
    StoryBatchFetchTask.StoriesListener scanListener;
    /**
     * True while the popup holds only the synthetic public-search row, which changes how
     * onPopupItemClick reads the clicked entry.
     */
    boolean isPublicSearch = false;
    NavigationView.OnNavigationItemSelectedListener navigationListener;
    SwipeRefreshLayout.OnRefreshListener refreshListener;
    private StoryListAdapter storyAdapter;
    /**
     * Assigned in onCreate; the listeners built in the constructor read it only when they fire,
     * which is after onCreate.
     */
    private StoriesActivity context;
    private Toolbar toolbar;
    /**
     * Full following list for the account; search copies from it and never removes from it.
     */
    private List<InstagramUserSummary> allUsers = new ArrayList<>();
    private List<InstagramUserSummary> displayedUsers = new ArrayList<>(); // we'll use this to use in our user search dialog
    private UserSuggestionAdapter userListAdapter;
    private PopupWindow userPopup;
    private ProgressBar progressBar;
    private TextView progressMessage;
    /**
     * Every story fetched or restored; each search change rebuilds displayedStories from this
     * list.
     */
    private List<UserStories> allStories;
    private List<UserStories> displayedStories; //we'll use this in our recycler view
    private CircularProgressButton loadMoreButton;
    private SharedPreferences preferences;
    private DrawerLayout drawerLayout;
    private boolean loadingFlag = false;
    private InstagramUser loggedInUser;
    private NavigationView navigationView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private Button stopButton;

    /**
     * The listeners are created before any view exists, but they touch views and context only when
     * invoked, by which time onCreate has assigned them.
     */
    public StoriesActivity() {
        this.navigationListener = new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // Every case ends by returning false, so the tapped drawer item is not left shown
                // as selected.
                switch (menuItem.getItemId()) {
                    case R.id.item_logout:
                        logout();
                        break;
                    case R.id.item_contact:
                        final EditText editText = new EditText(context);
                        editText.setLines(4);
                        // The typed text goes to the email share helper only when the positive
                        // button is pressed; cancel just closes the dialog.
                        AlertDialog emailDialog = new AlertDialog.Builder(context).setTitle(getString(R.string.contact_dev))
                                .setView(editText)
                                .setPositiveButton(getString(R.string.send_email), (dialog, which) -> sendFeedback(editText, dialog, which)).setNegativeButton(getString(android.R.string.cancel), null).create();
                        emailDialog.show();
                        break;
                    case R.id.item_rate_app:
                        StoryUtils.rateApp(context);
                        break;
                    case R.id.item_help:
                        final Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(StoryUtils.decodeBase64(StoryUtils.encodedString)));
                        startActivity(helpIntent);
                        break;
                    case R.id.item_follower_master:
                        // The drawer is closed first so the promotion dialog appears over the main
                        // content.
                        drawerLayout.closeDrawers();
                        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_native, null, false);
                        TextView title = dialogView.findViewById(R.id.ad_title);
                        TextView message = dialogView.findViewById(R.id.ad_description);
                        Button installButton = dialogView.findViewById(R.id.btn_install);
                        Button cancelButton = dialogView.findViewById(R.id.btn_cancel);
                        ImageView bannerImage = dialogView.findViewById(R.id.img_banner);
                        Picasso.get().load("https://i.imgur.com/IbvM499.png").fit().centerCrop().into(bannerImage);
                        title.setText(getString(R.string.follower_master));
                        message.setText(getString(R.string.follower_master_message));
                        Dialog nativeAdDialog = new Dialog(context);
                        nativeAdDialog.setContentView(dialogView);
                        Window dialogWindow = nativeAdDialog.getWindow();
                        // Only the width is forced to match the screen; the height stays as the
                        // inflated layout sets it.
                        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        dialogWindow.setAttributes(layoutParams);
                        nativeAdDialog.show();
                        // The button listeners are attached after show(); this still works because
                        // clicks are delivered later on the UI thread.
                        installButton.setOnClickListener(view -> openPlayStore(view));
                        cancelButton.setOnClickListener(view -> dismissDialog(nativeAdDialog, view));
                    // The promotion case has no break and falls into default, which only breaks,
                    // so the effect is the same.
                    default:
                        break;
                }
                return false;
            }

            private void dismissDialog(Dialog dialog, View view) {
                dialog.dismiss();
            }

            private void openPlayStore(View view) {
                // startActivity throws when no app can handle the store URI; that exception is
                // turned into a long toast instead of crashing.
                try {
                    final Intent storeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.followermaster"));
                    startActivity(storeIntent);
                } catch (Exception e) {
                    Toast.makeText(context, "Play Store not installed", Toast.LENGTH_LONG).show();
                }
            }

            private void sendFeedback(final EditText editText, DialogInterface dialog, int which) {
                StoryUtils.shareByEmail(StoriesActivity.this, "support@mail.example", editText.getText().toString());
            }
        };
        refreshListener = this::onGestureRefresh;
        scanListener = new StoryBatchFetchTask.StoriesListener() {
            @Override
            public void onProgress(Integer integer) {
                loadMoreButton.setProgress(integer);
                progressBar.setProgress(integer);
            }

            // The scan's callback is moved onto the UI thread before the lists, adapter and views
            // are touched.
            private void postToUi(List<UserStories> userStories) {
                context.runOnUiThread(() -> onListUpdated(userStories));
            }

            private void onListUpdated(List<UserStories> userStories) {
                setLoading(false, "");
                addStories(userStories);
                StoryUtils.log("updated list after adding igtv to traylists");
            }

            @Override
            public void onStoriesLoaded(List<UserStories> result) {
                // Loading is cleared first and reopened with the IGTV message only when the batch
                // returned stories, so a null or empty batch leaves the screen idle.
                setLoading(false, null);
                loadMoreButton.revertAnimation();
                if (result != null && !result.isEmpty()) {
                    setLoading(true, getString(R.string.scanning_igtv));
                    NodeScanTask task = new NodeScanTask();
                    // The callback closes over result, so addStories later receives the same list
                    // object that NodeScanTask processed.
                    task.setListener(() -> postToUi(result));
                    task.execute(result);
                }

                // Load-more is hidden once every user has been scanned: StoryUtils.startIndex is
                // the next user to fetch, so with 50 users an index of 50 hides it and 49 still
                // shows it. This runs even when the batch was empty.
                if (StoryUtils.startIndex >= allUsers.size()) {
                    loadMoreButton.setVisibility(View.GONE);
                } else {
                    loadMoreButton.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Callback target for the single-user NodeScanTask; dialog dismissal and viewer launch must
     * run on the UI thread.
     */
    private void openStoriesOnUiThread(ProgressDialog dialog, UserStories stories) {
        runOnUiThread(() -> dismissAndOpenStories(dialog, stories));
    }

    /**
     * A null summary means the remote lookup found nobody; the dialog closes in both branches.
     */
    private void onUserFound(ProgressDialog dialog, InstagramUserSummary instagramUserSummary) {
        dialog.dismiss();
        if (instagramUserSummary != null) {
            gatedOpenUser(instagramUserSummary);
        } else {
            showToast(getString(R.string.user_not_found));
        }
    }

    /**
     * On success the dialog stays open through the IGTV scan and is closed in
     * dismissAndOpenStories; on null it is closed here, and a toast names the user.
     */
    private void onUserStoriesFound(ProgressDialog dialog, InstagramUserSummary user, UserStories userStories) {
        dialog.setMessage(getString(R.string.scanning_igtv));
        if (userStories != null) {
            // Wrapped in a one-element list because NodeScanTask takes a list, as in the batch
            // path.
            List<UserStories> list = new ArrayList<>();
            list.add(userStories);
            NodeScanTask nodeScanTask = new NodeScanTask();
            nodeScanTask.setListener(() -> openStoriesOnUiThread(dialog, userStories));
            nodeScanTask.execute(list);
        } else {
            dialog.dismiss();
            showToast(getString(R.string.no_stories_found) + " " + user.getUsername());
        }
    }

    /**
     * Builds the suggestion popup and wires the search box each time the options menu is created;
     * filtering runs on every keystroke.
     */
    private void setupSearchView(Menu menu) {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popup_user_list, null, false);
        userListAdapter = new UserSuggestionAdapter(context, displayedUsers);
        ListView userListView = popupView.findViewById(R.id.popup_list);
        userListView.setAdapter(userListAdapter);
        userListView.setOnItemClickListener((parent, view, position, id) -> onPopupItemClick(parent, view, position, id));

        // Outside touches are meant to close the popup (together with the background drawable),
        // and INPUT_METHOD_NEEDED keeps the keyboard usable while it shows.
        userPopup = new PopupWindow();
        userPopup.setOutsideTouchable(true);
        userPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        userPopup.setWindowLayoutMode(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        userPopup.setBackgroundDrawable(new BitmapDrawable());
        userPopup.setContentView(popupView);
        MenuItem searchMenuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                StoryUtils.log("SearchOnQueryTextSubmit: " + query);
                // Submitting opens the typed name directly, then iconifies and collapses the
                // search view.
                openUserByName(query);
                if (!searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                searchMenuItem.collapseActionView();
                // Returning false leaves the SearchView's default handling in place as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                StoryUtils.log("SearchOnQueryTextChanged: " + newText);
                // The grid list is rebuilt from allStories on every change, so deleting characters
                // brings back entries that were filtered out; empty text shows everything.
                displayedStories.clear();
                displayedStories.addAll(allStories);
                if (newText.isEmpty()) {
                    storyAdapter.refresh();
                    return false;
                }
                Iterator<UserStories> i = displayedStories.iterator();
                while (i.hasNext()) {
                    UserStories s = i.next(); // must be called before you can call i.remove()
                    // Case-insensitive substring match; for example "ann" keeps "Joanna" and drops
                    // "bob".
                    if (!(s.getUsername().toLowerCase().contains(newText.toLowerCase()))) {
                        i.remove();
                    } else {
                        StoryUtils.log(s.getUsername() + " does contain " + newText);
                    }
                }
                storyAdapter.refresh();

                // Grid filtering starts at one character, but suggestions need at least three;
                // shorter text closes the popup.
                if (newText.length() < 3) {
                    if (userPopup.isShowing()) {
                        userPopup.dismiss();
                    }
                    return false;
                }

                // construct new list for search
                displayedUsers.clear();
                displayedUsers.addAll(allUsers);
                final Iterator<InstagramUserSummary> iter = displayedUsers.iterator();
                while (iter.hasNext()) {
                    InstagramUserSummary u = iter.next(); // must be called before you can call i.remove()
                    if (!(u.getUsername().toLowerCase().contains(newText.toLowerCase()))) {
                        iter.remove();
                        StoryUtils.log("remianing items are " + displayedUsers.size());
                    } else {
                        // A matching user whose stories are already in the filtered grid is
                        // dropped from the suggestions. For example, with "joanna" in both lists,
                        // typing "ann" leaves her out of the popup.
                        final Iterator<UserStories> stories = displayedStories.iterator();
                        while (stories.hasNext()) {
                            UserStories s = stories.next();
                            if (s.getUsername().equalsIgnoreCase(u.getUsername())) {
                                StoryUtils.log(u.getUsername() + " is already in the main list");
                                iter.remove();
                            }
                        }
                    }
                }
                // The flag is reset before every rebuild, so a public row from an earlier query
                // does not change how the next click is read.
                isPublicSearch = false;
                if (displayedUsers.isEmpty()) {
                    // user not on list so we try on public
                    InstagramUserSummary publicOption = new InstagramUserSummary();
                    publicOption.setUsername(getString(R.string.search_public) + " " + newText);
                    displayedUsers.add(publicOption);
                    isPublicSearch = true;
                }
                // A fresh adapter is bound to the current displayedUsers each time, so it follows
                // that list even after setUserList has replaced the reference.
                userListAdapter = new UserSuggestionAdapter(context, displayedUsers);
                userListView.setAdapter(userListAdapter);
                if (!userPopup.isShowing()) {
                    // The popup drops down under the toolbar the first time; while it is already
                    // showing, update() lays it out again for the new rows.
                    userPopup.showAsDropDown(toolbar, 0, 0);
                    StoryUtils.log("is not showing... SHOW!");
                } else {
                    StoryUtils.log("is showing.. update!");
                    userPopup.update();
                }
                return false;
            }
        });
    }

    /**
     * The whole user list is passed again; the paging position lives in StoryUtils.startIndex, not
     * in the list.
     */
    private void onLoadMoreClicked(View view) {
        loadMoreButton.startAnimation();
        setLoading(true, getString(R.string.progress_loading_stories));
        scanUsers(allUsers);
    }

    /**
     * In public mode the only row reads "<search_public> name"; removing that label and its space
     * gives back the typed name, e.g. "<search_public> bob" gives "bob".
     */
    private void onPopupItemClick(AdapterView parent, View view, int position, long id) {
        if (!isPublicSearch) {
            gatedOpenUser(displayedUsers.get(position));
        } else {
            openUserByName(displayedUsers.get(position).getUsername().replace(getString(R.string.search_public) + " ", ""));
        }
    }

    /**
     * cancel(true) allows the running batch task to be interrupted; it is static because it needs
     * only the task.
     */
    private static void cancelScan(StoryBatchFetchTask fetchTask, View view) {
        fetchTask.cancel(true);
    }

    /**
     * The helper is created only for its effect; the viewer opens from its callback.
     */
    private void gatedOpenStories(UserStories userStories) {
        new StoragePermissionHelper(context, requestCode, () -> openStoryViewer(userStories));
    }

    /**
     * With a user, the name and HD picture URL are stored as "name~~url" under a per-account key.
     * With null, that pair is read back and split on "~~"; for example "bob~~pic" gives name "bob"
     * and picture "pic".
     */
    private void updateNavHeader(InstagramUser instagramUser) {
        String pic;
        String username;
        // The key is the account name plus a fixed suffix, so each account that logs in keeps its
        // own header.
        String usernameWithPicKey = StoryUtils.currentUsername + StoryUtils.naviPrefsName;
        if (instagramUser != null) {
            username = instagramUser.getUsername();
            pic = instagramUser.getHd_profile_pic_url_info().getUrl();
            preferences.edit().putString(usernameWithPicKey, username + "~~" + pic).apply();
        } else {
            String[] split = preferences.getString(usernameWithPicKey, "").split("~~");
            username = split[0];
            pic = split[1];
        }

        View navHeader = navigationView.getHeaderView(0);
        TextView nameTxt = navHeader.findViewById(R.id.nav_username);
        ImageView navProfilePic = navHeader.findViewById(R.id.nav_profile_pic);
        nameTxt.setText(username);
        Picasso.get().load(pic).fit().centerCrop().into(navProfilePic);
    }

    private void gatedOpenUser(InstagramUserSummary instagramUserSummary) {
        new StoragePermissionHelper(context, requestCode, () -> loadUserStories(instagramUserSummary));
    }

    /**
     * Followed users are matched case-insensitively without any network call; only unknown names
     * go to a remote summary lookup behind an indeterminate dialog.
     */
    private void openUserByName(String username) {
        for (InstagramUserSummary u : allUsers) {
            if (u.getUsername().equalsIgnoreCase(username)) {
                gatedOpenUser(u);
                return;
            }
        }
        ProgressDialog progress = new ProgressDialog(context);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.looking_up_username));
        progress.show();
        UserSummarySearchTask task = new UserSummarySearchTask();
        task.setListener(instagramUserSummary -> onUserFound(progress, instagramUserSummary));
        task.execute(username);

    }

    /**
     * Each list gets its own copy, so filtering displayedUsers never changes allUsers or the
     * caller's list.
     */
    private void setUserList(List<InstagramUserSummary> instagramUserSummaries) {
        allUsers = new ArrayList<>(instagramUserSummaries);
        displayedUsers = new ArrayList<>(instagramUserSummaries);
    }

    private static void logStoriesSaved(boolean saved) {
        StoryUtils.log("User list serialized -> " + (saved ? "ok" : "fail"));
    }

    /**
     * A single switch for the loading state: the message, progress bar, stop button and swipe
     * spinner all follow active, and the message text is set only when active.
     */
    private void setLoading(boolean active, String message) {
        int visibility;
        if (active) {
            progressMessage.setText(message);
            progressMessage.setVisibility(View.VISIBLE);
            visibility = View.VISIBLE;
        } else {
            progressMessage.setVisibility(View.GONE);
            visibility = View.GONE;
        }
        progressBar.setVisibility(visibility);
        stopButton.setVisibility(visibility);
        swipeRefreshLayout.setRefreshing(active);
    }

    /**
     * Viewer type priority: story items first, then downloaded media as IGTV, then broadcasts;
     * when all three are empty it stays STORIES.
     */
    private void dismissAndOpenStories(ProgressDialog progress, UserStories result) {
        progress.dismiss();
        StoryViewer.ViewerType type = StoryViewer.ViewerType.STORIES;
        if (result.getStoryItems() != null && !result.getStoryItems().isEmpty()) {
            type = StoryViewer.ViewerType.STORIES;
        } else if (result.getDownloadedMedia() != null && !result.getDownloadedMedia().isEmpty()) {
            type = StoryViewer.ViewerType.IGTV;
        } else if (result.getBroadcasts() != null && !result.getBroadcasts().isEmpty()) {
            type = StoryViewer.ViewerType.POSTLIVES;
        }
        new StoryViewer(context, result, type);
    }

    /**
     * Same type choice as dismissAndOpenStories, but for stories already in the grid, so there is
     * no dialog to close.
     */
    private void openStoryViewer(UserStories userStories) {
        StoryViewer.ViewerType type = StoryViewer.ViewerType.STORIES;
        if (userStories.getStoryItems() != null && !userStories.getStoryItems().isEmpty()) {
            type = StoryViewer.ViewerType.STORIES;
        } else if (userStories.getDownloadedMedia() != null && !userStories.getDownloadedMedia().isEmpty()) {
            type = StoryViewer.ViewerType.IGTV;
        } else if (userStories.getBroadcasts() != null && !userStories.getBroadcasts().isEmpty()) {
            type = StoryViewer.ViewerType.POSTLIVES;
        }
        new StoryViewer(context, userStories, type);
    }

    /**
     * The result arrives in onFollowingLoaded, which replaces the user lists and starts the batch
     * scan.
     */
    private void loadFollowing(InstagramUser user) {
        FollowingFetchTask t = new FollowingFetchTask();
        t.setListener(this::onFollowingLoaded);
        t.execute(user);
    }

    /**
     * This dialog is passed along and closed either in onUserStoriesFound or after the IGTV scan.
     */
    private void loadUserStories(InstagramUserSummary instagramUserSummary) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setIndeterminate(true);
        progress.setMessage(getString(R.string.check_user_stories));
        progress.show();
        StoryFetchTask task = new StoryFetchTask();
        task.setListener(userStories -> onUserStoriesFound(progress, instagramUserSummary, userStories));
        task.execute(instagramUserSummary);
    }

    private void showToast(String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.show();
    }

    /**
     * The bar becomes determinate so onProgress values are visible, and the stop button is rebound
     * to this task, so it cancels only the most recent scan.
     */
    private void scanUsers(List<InstagramUserSummary> users) {
        progressBar.setIndeterminate(false);
        StoryBatchFetchTask fetchTask = new StoryBatchFetchTask();
        fetchTask.setListener(scanListener);
        fetchTask.execute(users);
        stopButton.setOnClickListener(view -> cancelScan(fetchTask, view));
    }

    private static void logUserListSaved(boolean saved) {
        StoryUtils.log("User list serialized -> " + (saved ? "ok" : "fail"));
    }

    /**
     * A null user means the lookup failed and sends the app back to the login screen. A real user
     * is kept both here and in StoryUtils.loggedInUser before the following list is requested.
     */
    private void onUserLoggedIn(InstagramUser instagramUser) {
        if (instagramUser != null) {
            loggedInUser = instagramUser;
            StoryUtils.loggedInUser = instagramUser;
            StoryUtils.log("logged in as --------> " + loggedInUser.getUsername());
            setLoading(true, "logged in as " + loggedInUser.getUsername() + ". Retrieving list of following");
            loadFollowing(instagramUser);
            // Fresh account data also refreshes the cached name and picture pair for the nav
            // header.
            updateNavHeader(instagramUser);
        } else {
            StoryUtils.log("logging out");
            logout();
        }
    }

    /**
     * New stories are appended to both lists without reapplying the current search filter, and
     * everything is saved again after each append.
     */
    private void addStories(List<UserStories> list) {
        displayedStories.addAll(list);
        allStories.addAll(list);
        storyAdapter.refresh();
        saveData();
    }

    /**
     * The scan starts from StoryUtils.startIndex, which onCreate or clearAndReload has set to zero
     * before this point.
     */
    private void onFollowingLoaded(List<InstagramUserSummary> instagramUserSummaries) {
        setUserList(instagramUserSummaries);
        scanUsers(allUsers);
        setLoading(true, getString(R.string.progress_loading_stories));

    }

    /**
     * A non-empty backup restores the saved paging index, the nav header and the load-more button
     * without any network call; the key matches the one saveData writes.
     */
    private void onSavedStoriesLoaded(List<UserStories> userStories) {
        if (userStories != null && !userStories.isEmpty()) {
            StoryUtils.startIndex = preferences.getInt(StoryUtils.currentUsername + StoryUtils.maxIdKey, 0);
            StoryUtils.log("retrieved storiesMaxId = " + StoryUtils.startIndex);
            addStories(userStories);
            updateNavHeader(null);
            loadMoreButton.setVisibility(View.VISIBLE);
        } else {
            // if there's no backup, log the user -> save to disk and update loading progress bar
            StoryUtils.log("no backup list found");
            fetchLoggedInUser();
        }
    }

    /**
     * A null or empty saved user list leaves the current lists untouched.
     */
    private void onSavedUsersLoaded(List<InstagramUserSummary> users) {
        if (users != null && !users.isEmpty()) {
            setUserList(users);
        }
    }

    /**
     * Until "rated" is true, every resume increments a counter, and the dialog shows when the
     * count modulo six is 5, i.e. on counts 5, 11, 17. The check uses the value before the
     * increment.
     */
    private void checkRatePrompt() {
        boolean rateDialogShown = preferences.getBoolean("rated", false);
        if (!rateDialogShown) {
            int c = preferences.getInt("countForRate", 0);
            int countBeforePrompt = 6;
            int rem = c % countBeforePrompt;
            StoryUtils.log("countForRate: -> " + rem);
            if (rem == countBeforePrompt - 1) {
                new RateDialog(context);
            }
            c++;
            preferences.edit().putInt("countForRate", c).apply();
        }
    }

    /**
     * Both loaders start together and nothing here orders their completion; the stories result
     * decides whether to go to the network, while users only fill the lists.
     */
    private void loadSavedData() {
        UserLoader userLoader = new UserLoader(context);
        userLoader.setListener(this::onSavedUsersLoaded);
        userLoader.execute();
        StoryLoader storyLoader = new StoryLoader(context);
        storyLoader.setListener(this::onSavedStoriesLoaded);
        storyLoader.execute();
    }

    /**
     * With no stored current username there is nothing to look up, so the app logs out instead.
     */
    private void fetchLoggedInUser() {
        if (StoryUtils.currentUsername != null && !StoryUtils.currentUsername.isEmpty()) {
            UserSearchTask task = new UserSearchTask();
            task.setListener(this::onUserLoggedIn);
            task.execute(StoryUtils.currentUsername);
        } else {
            StoryUtils.log("logging out");
            logout();
        }
    }

    /**
     * Copies of all users and all stories, whatever the search shows, and the paging index are
     * saved together under per-account names, so onSavedStoriesLoaded can resume from the same
     * index. The writers get copies because the UI goes on changing the lists.
     */
    private void saveData() {
        UserWriter writer = new UserWriter(context);
        writer.setListener(StoriesActivity::logUserListSaved);
        writer.execute(new ArrayList<>(allUsers));
        StorySerializer serializer = new StorySerializer(context);
        serializer.setListener(StoriesActivity::logStoriesSaved);
        serializer.execute(new ArrayList<>(allStories));
        StoryUtils.log("storiesMaxId is stored as -> " + StoryUtils.startIndex);
        preferences.edit().putInt(StoryUtils.currentUsername + StoryUtils.maxIdKey, StoryUtils.startIndex).apply();
    }

    /**
     * Clears the shared client and paging index, ends a Facebook SDK session if its token is
     * present and unexpired, then replaces this screen with MainActivity.
     */
    private void logout() {
        StoryUtils.client = null;
        StoryUtils.startIndex = 0;
        AccessToken token = AccessToken.getCurrentAccessToken();
        boolean isLoggedIn = token != null && !token.isExpired();
        if (isLoggedIn) {
            LoginManager.getInstance().logOut();
        }
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }

    /**
     * All four lists are emptied and the per-account backup files deleted before refetching, so
     * the reload cannot be served from the old backup.
     */
    private void clearAndReload() {
        StoryUtils.startIndex = 0;
        allUsers.clear();
        displayedUsers.clear();
        displayedStories.clear();
        allStories.clear();
        // Backup paths are the app files directory plus the account name and a StoryUtils suffix.
        File usersFile = new File(getFilesDir() + "/" + StoryUtils.currentUsername + StoryUtils.usersFileName);
        if (usersFile.exists()) {
            usersFile.delete();
            StoryUtils.log("Serialized list of user deleted");
        }
        File storiesFile = new File(getFilesDir() + "/" + StoryUtils.currentUsername + StoryUtils.storiesFileName);
        if (storiesFile.exists()) {
            storiesFile.delete();
            StoryUtils.log("Serialized stories deleted");
        }
        fetchLoggedInUser();
    }

    private void onGestureRefresh() {
        StoryUtils.log("requested refresh from gesture");
        clearAndReload();
    }

    @Override
    public void onBackPressed() {
        // Back closes the suggestion popup first, then the drawer, and only after that leaves the
        // activity.
        if (userPopup != null && userPopup.isShowing()) {
            userPopup.dismiss();
            return;
        }
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before any listener created in the constructor can fire.
        context = this;
        setContentView(R.layout.activity_stories);
        preferences = getSharedPreferences(StoryUtils.sharedPrefsName, MODE_PRIVATE);
        toolbar = findViewById(R.id.stories_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);

        drawerLayout = findViewById(R.id.drawer_layout);
        progressBar = findViewById(R.id.progressBar);
        progressBar.setIndeterminate(true);
        progressMessage = findViewById(R.id.progressBarMessage);
        stopButton = findViewById(R.id.btn_stop);
        // The lists are created before the adapter because it is given displayedStories and later
        // refreshes rely on in-place changes to that same list.
        displayedStories = new ArrayList<>();
        allStories = new ArrayList<>();
        allStories.clear();
        displayedStories.clear();
        // A new session starts paging at the first followed user until a backup restores the saved
        // index.
        StoryUtils.startIndex = 0;
        storyAdapter = new StoryListAdapter(this, displayedStories);
        RecyclerView storyList = findViewById(R.id.rv_story_list);
        storyList.setLayoutManager(new GridLayoutManager(this, 2));
        storyList.setAdapter(storyAdapter);
        storyAdapter.setItemClickListener(storyClickListener);
        loadMoreButton = findViewById(R.id.btn_load_more);
        // Load-more stays hidden until stories are restored or a batch finishes.
        loadMoreButton.setVisibility(View.GONE);
        loadMoreButton.setOnClickListener(v -> onLoadMoreClicked(v));
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(navigationListener);
        swipeRefreshLayout = findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setOnRefreshListener(refreshListener);
        // The screen starts idle; loadSavedData then chooses between restoring and fetching.
        setLoading(false, "");
        loadSavedData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // Search setup needs the inflated menu's action view, so it happens here and not in
        // onCreate.
        setupSearchView(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar refresh does the same full clear and reload as the swipe gesture, then
            // still passes the item to super.
            case R.id.action_refresh:
                StoryUtils.log("requested refresh from toolbar");
                clearAndReload();
                break;
            case android.R.id.home:
                drawerLayout.openDrawer(Gravity.START);
                // Home is consumed here to open the drawer from the start edge.
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted result for the first permission is only logged; nothing is retried here.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            StoryUtils.log("Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume counts toward the rating prompt.
        checkRatePrompt();
    }
}
