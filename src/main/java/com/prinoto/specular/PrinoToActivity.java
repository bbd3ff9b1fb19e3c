/*
 * Base for screens that need a logged-in user. It sets up the toolbar and a navigation drawer
 * whose menu depends on the user's type, and opens LandingActivity when no user is logged in.
 * onStart finds the views, builds the menu, and attaches a row touch listener and a drawer toggle,
 * which onStop removes again; onResume repeats the login check. Taps on drawer rows go to
 * onDrawerMenuHeaderSelected or onDrawerMenuItemSelected, which start other screens or, for
 * logout, confirm first and then call auth.logout. A subclass must set a content view containing
 * the Toolbar, DrawerLayout and RecyclerView ids before onStart runs.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.prinoto.api.APIError;
import com.prinoto.api.Auth;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.RemoteLogger;
import com.prinoto.specular.DrawerMenuAdapter.DrawerItem;

import java.util.ArrayList;
import java.util.List;

public class PrinoToActivity extends AppCompatActivity {

    //set this to true in onCreate to disable the back button
    protected boolean disableBackButton = false;

    /**
     * Shared singleton. Its auth.loggedUser decides whether this screen may show and which menu it
     * gets.
     */
    protected PrinoTo mPrinoTo = PrinoTo.getInstance();
    /**
     * Main-looper handler used to move API callback work onto the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Toolbar mToolbar;
    protected DrawerLayout mDrawer;
    private RecyclerView mRecyclerView;
    // The drawer's listeners, added on every start and removed on every stop.
    private RecyclerView.OnItemTouchListener mDrawerItemTouchListener;
    private ActionBarDrawerToggle mActionBarDrawerToggle;
    // Set while onStart has just opened LandingActivity, so the onResume that follows opens no second one.
    private boolean mLandingStartedOnStart;

    /**
     * onStart runs on every return to the foreground, so the menu and listeners are rebuilt each
     * time from the current user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        mToolbar = (Toolbar) findViewById(R.id.Toolbar);
        mDrawer = (DrawerLayout) findViewById(R.id.DrawerLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.RecyclerView);

        mRecyclerView.setHasFixedSize(true);

        setSupportActionBar(mToolbar);

        // With no logged user, onStart returns before the drawer is built, and the flag stops
        // onResume from opening a second landing screen.
        if (mPrinoTo.auth.loggedUser == null) {
            RemoteLogger.log("PrinoToActivity.java was started, but logged user is null. Starting the LoadingActivity");
            Intent landingActivityIntent = new Intent(this, LandingActivity.class);
            startActivity(landingActivityIntent);
            mLandingStartedOnStart = true;
            return;
        }

        // Sighted users get PrinoTo and Replies, other users get Requests and Make Request, and
        // About and Logout follow in both. The adapter shows a header first, so each row's adapter
        // position is its list index plus one.
        final List<DrawerItem> menuItems = new ArrayList<>();
        if (mPrinoTo.auth.loggedUser.isTypeSighted()) {
            menuItems.add(new DrawerItem(drawerMenuItemsTags.PrinoToItem, R.string.prinoto_activity_drawer_item_prinoto, R.mipmap.ic_launcher));
            menuItems.add(new DrawerItem(drawerMenuItemsTags.RepliesItem, R.string.prinoto_activity_drawer_item_replies, R.drawable.inbox));
        } else {
            menuItems.add(new DrawerItem(drawerMenuItemsTags.RequestsItem, R.string.prinoto_activity_drawer_item_requests, R.drawable.inbox));
            menuItems.add(new DrawerItem(drawerMenuItemsTags.MakeRequestItem, R.string.prinoto_activity_drawer_item_make_request, R.drawable.camera));
        }
        menuItems.add(new DrawerItem(drawerMenuItemsTags.AboutItem, R.string.prinoto_activity_drawer_item_about, R.drawable.info));
        menuItems.add(new DrawerItem(drawerMenuItemsTags.LogoutItem, R.string.prinoto_activity_drawer_item_logout, R.drawable.logout));

        final DrawerMenuAdapter drawerMenuAdapter = new DrawerMenuAdapter(menuItems, mPrinoTo.auth.loggedUser, this);
        mRecyclerView.setAdapter(drawerMenuAdapter);

        // The gesture listener only confirms taps: onTouchEvent returns true on a single tap up,
        // so drags and scrolls are not taken as selections.
        final GestureDetector gestureDetector =
                new GestureDetector(
                        PrinoToActivity.this,
                        new GestureDetector.SimpleOnGestureListener() {
                            @Override
                            public boolean onSingleTapUp(MotionEvent e)
                            {
                                return true;
                            }
                        }
                );

        mDrawerItemTouchListener = new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {
                // There is no child between rows or below the last one, and such touches are
                // ignored.
                View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
                if (child != null && gestureDetector.onTouchEvent(motionEvent)) {
                    mDrawer.closeDrawers();
                    // Example for a sighted user: the list is PrinoTo, Replies, About, Logout.
                    // Tapping adapter position 3 selects menuItems.get(2), which is About.
                    int position = recyclerView.getChildAdapterPosition(child);
                    // position 0 is the drawer header, items follow it
                    if (position == 0) {
                        PrinoToActivity.this.onDrawerMenuHeaderSelected();
                    } else {
                        PrinoToActivity.this.onDrawerMenuItemSelected(menuItems.get(position - 1));
                    }
                    // Returning true intercepts the gesture, so the RecyclerView does not also
                    // handle it.
                    return true;
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }

        };
        // The listener is kept in a field so onStop can remove this exact instance. Otherwise each
        // start would add another, and one tap would trigger each of them.
        mRecyclerView.addOnItemTouchListener(mDrawerItemTouchListener);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The toggle ties the toolbar's navigation icon to the drawer, and opening the drawer also
        // hides the soft keyboard.
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, mToolbar,
                R.string.prinoto_activity_open_drawer, R.string.prinoto_activity_close_drawer) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                //hide the keyboard if opened
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when an input method is active and a view has focus,
                // because the focused view supplies the window token.
                if (imm.isAcceptingText()) {
                    if (getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }
                }
            }
        };

        mDrawer.addDrawerListener(actionBarDrawerToggle);
        mActionBarDrawerToggle = actionBarDrawerToggle;

        // Aligns the toolbar icon with whether the drawer is currently open.
        actionBarDrawerToggle.syncState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes what onStart added, so repeated stop and start cycles do not pile up listeners.
        mRecyclerView.removeOnItemTouchListener(mDrawerItemTouchListener);
        mDrawer.removeDrawerListener(mActionBarDrawerToggle);
    }

    /**
     * The check is repeated on resume because the user can be logged out while this screen is only
     * paused; after a start, onStart has already made it.
     */
    protected void onResume () {
        super.onResume();
        // The flag is read and cleared in one step. After onStart opened the landing screen, this
        // resume opens nothing; a later resume with no user opens it again.
        boolean landingStarted = mLandingStartedOnStart;
        mLandingStartedOnStart = false;
        if (mPrinoTo.auth.loggedUser == null && !landingStarted) {
            RemoteLogger.log("PrinoToActivity.java was resumed, but logged user is null. Starting the LoadingActivity");
            Intent landingActivityIntent = new Intent(this, LandingActivity.class);
            startActivity(landingActivityIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is only closed. Otherwise back navigates, unless disableBackButton
        // blocks it.
        if (!disableBackButton && !mDrawer.isDrawerOpen(Gravity.START)) {
            // When the drawer is open this branch is skipped, and only the closing step below
            // runs.
            super.onBackPressed();
        }
        if (mDrawer.isDrawerOpen(Gravity.START)) {
            mDrawer.closeDrawers();
        }
    }

    /**
     * The drawer header is position 0 and opens the detailed profile.
     */
    public void onDrawerMenuHeaderSelected() {
        Intent detailedProfileIntent = new Intent(this, DetailedProfileActivity.class);
        startActivity(detailedProfileIntent);
    }

    /**
     * SettingsItem is never added to the menu in onStart. PrinoToItem only acts for sighted
     * users, the only menu that contains it.
     */
    public void onDrawerMenuItemSelected(DrawerItem selectedItem) {
        // Tags are enum constants, so == compares identity. This expects a logged user, because
        // the menu is built only when onStart found one.
        if (selectedItem.tag == drawerMenuItemsTags.PrinoToItem) {

            if (mPrinoTo.auth.loggedUser.isTypeSighted()) {
                Intent sightedMainActivityIntent = new Intent(this, SightedMainActivity.class);
                startActivity(sightedMainActivityIntent);
            }

        } else if (selectedItem.tag == drawerMenuItemsTags.RepliesItem) {

            Intent repliesActivityIntent = new Intent(this, SightedHistoryActivity.class);
            startActivity(repliesActivityIntent);

        } else if (selectedItem.tag == drawerMenuItemsTags.RequestsItem) {

            Intent requestsActivityIntent = new Intent(this, VIPHistoryActivity.class);
            startActivity(requestsActivityIntent);

        } else if (selectedItem.tag == drawerMenuItemsTags.MakeRequestItem) {

            Intent newRequestActivityIntent = new Intent(this, VipMainActivity.class);
            startActivity(newRequestActivityIntent);

        } else if (selectedItem.tag == drawerMenuItemsTags.SettingsItem) {

            Toast.makeText(getBaseContext(), "TODO: show settings", Toast.LENGTH_LONG).show();

        } else if (selectedItem.tag == drawerMenuItemsTags.AboutItem) {

            Intent aboutActivityIntent = new Intent(this, AboutActivity.class);
            startActivity(aboutActivityIntent);

        } else if (selectedItem.tag == drawerMenuItemsTags.LogoutItem) {

            onConfirmLogoutAlert();
        }
    }

    /**
     * Logging out takes two steps: confirm here, then a progress dialog while auth.logout runs.
     * Cancel only closes the alert.
     */
    private void onConfirmLogoutAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.prinoto_activity_confirm_logout_alert_title);
        alertDialogBuilder.setNegativeButton(R.string.prinoto_activity_confirm_logout_alert_cancel, null);
        alertDialogBuilder.setPositiveButton(R.string.prinoto_activity_confirm_logout_alert_logout, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                final ProgressDialog logoutProgressDialog = new ProgressDialog(PrinoToActivity.this, R.style.AppTheme_Dark_Dialog);
                logoutProgressDialog.setIndeterminate(true);
                logoutProgressDialog.setMessage(getString(R.string.prinoto_activity_logout_in_progress));
                logoutProgressDialog.show();

                mPrinoTo.auth.logout(new Auth.LogoutCallback() {

                    @Override
                    public void onFailure(APIError error, Exception exception) {
                        super.onFailure(error, exception);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On failure the user stays on this screen and only sees a toast.
                                Toast.makeText(getBaseContext(), getString(R.string.prinoto_activity_logout_failed_toast), Toast.LENGTH_LONG).show();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        super.onSuccess();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On success the landing screen is opened from here; this activity
                                // is not finished by this code.
                                Intent landingActivityIntent = new Intent(PrinoToActivity.this, LandingActivity.class);
                                startActivity(landingActivityIntent);
                            }
                        });
                    }

                    @Override
                    public void onCompletion() {
                        // Called after success or failure to close the progress dialog if it is
                        // still showing.
                        super.onCompletion();
                        if (logoutProgressDialog.isShowing()) {
                            logoutProgressDialog.dismiss();
                        }
                    }
                });
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Menu rows are identified by these tags rather than by position, because positions depend on
     * the user's type.
     */
    protected enum drawerMenuItemsTags {
        PrinoToItem,
        RepliesItem,
        RequestsItem,
        MakeRequestItem,
        SettingsItem,
        AboutItem,
        LogoutItem
    }

}
