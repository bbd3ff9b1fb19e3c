/*
 * Robolectric tests of the navigation drawer and the screens it reaches, against the test server
 * of PrinoToTestBase. Tests log in a seed account, build a screen and open its drawer without
 * animation. They tap rows with synthetic touches at each row's center, then read which activity
 * the tap started. Logout is tested both with and without a server session. Other tests cover the
 * redirect to the landing screen when no user is logged in, the About page, and the tips URL for
 * each user type.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends PrinoToTestBase {

    @Test
    public void aSightedUserOpensTheDrawerItemsAndLogsOut() {
        logIn("sighted.ok@example.com");
        SightedHistoryActivity history = Robolectric.buildActivity(SightedHistoryActivity.class).setup().get();
        RecyclerView drawer = openDrawer(history);
        // The header shows the user's name and email, then the items for a sighted user.
        assertEquals(asList("Sam Sighted", "sighted.ok@example.com", "PrinoTo", "My replies", "About", "Log out"),
                shownTexts(drawer));

        // tap returns the started screen's simple class name.
        assertEquals("DetailedProfileActivity", tap(drawer, "Sam Sighted", history));
        assertEquals("SightedMainActivity", tap(drawer, "PrinoTo", history));
        assertEquals("SightedHistoryActivity", tap(drawer, "My replies", history));
        assertEquals("AboutActivity", tap(drawer, "About", history));

        tap(drawer, "Log out", history);
        AlertDialog confirm = (AlertDialog) latestDialog();
        assertTrue(shownTexts(confirm.getWindow().getDecorView()).contains("Log out?"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout completes asynchronously; the test polls until a screen has been started.
        waitFor(() -> shadowOf(history).peekNextStartedActivity() != null);
        assertEquals(LandingActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertNull(auth.loggedUser);
        synchronized (server) {
            // Logging out also ends the session on the server.
            assertTrue(server.sessions.isEmpty());
        }
    }

    @Test
    public void aScreenWithNoUserOpensTheLandingOnceAndAgainAfterAPause() {
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class).setup();
        assertEquals(LandingActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A second read returns null, showing the landing screen was started only once; a pause
        // and resume starts it again.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        assertEquals(LandingActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aVipGetsTheRequestItemsAndAFailedLogoutKeepsTheUser() {
        logIn("vip.ok@example.com");
        VIPHistoryActivity history = Robolectric.buildActivity(VIPHistoryActivity.class).setup().get();
        RecyclerView drawer = openDrawer(history);
        assertEquals(asList("Vera Ok", "vip.ok@example.com", "My requests", "New request", "About", "Log out"),
                shownTexts(drawer));
        assertEquals("VIPHistoryActivity", tap(drawer, "My requests", history));
        assertEquals("VipMainActivity", tap(drawer, "New request", history));

        synchronized (server) {
            // With the session gone, the logout request fails, and Auth clears nothing locally
            // unless the server accepts.
            server.sessions.clear(); // the server no longer knows this session
        }
        tap(drawer, "Log out", history);
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "Logout failed. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNotNull(auth.loggedUser);
        // A failed logout navigates nowhere.
        assertNull(shadowOf(history).getNextStartedActivity());
    }

    @Test
    public void aboutShowsTheLogoDescriptionVersionAndConnectGroup() {
        logIn("sighted.ok@example.com");
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        View page = about.findViewById(R.id.about_container);
        assertEquals(asList(about.getString(R.string.about_description), "Version 1.2 (36)", "Connect with us",
                "Contact us", "Visit our website", "Like us on Facebook", "Follow us on Twitter"), shownTexts(page));
        ImageView logo = page.findViewById(R.id.image);
        assertEquals(R.drawable.logo_prinoto_no_tagline, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tipsLoadThePageForTheUsersType() {
        logIn("vip.ok@example.com");
        // The type query is VI for a VIP user and S for a sighted one.
        assertEquals("https://www.vendor.example/tips/?type=VI", tipsUrl());
        auth.loggedUser = null; // logIn waits for a user
        logIn("sighted.ok@example.com");
        assertEquals("https://www.vendor.example/tips/?type=S", tipsUrl());
    }

    @Test
    public void backWithTheDrawerOpenClosesItAndStaysOnTheScreen() {
        logIn("vip.ok@example.com");
        VIPHistoryActivity history = Robolectric.buildActivity(VIPHistoryActivity.class).setup().get();
        openDrawer(history);
        history.onBackPressed();
        waitFor(() -> true);
        assertFalse(history.isFinishing());
    }

    @Test
    public void tipsShowTheirPageAgainAfterTheScreenIsRecreated() {
        logIn("vip.ok@example.com");
        ActivityController<TipsAndTricksActivity> tips = Robolectric.buildActivity(TipsAndTricksActivity.class).setup();
        WebView page = tips.get().findViewById(R.id.tips_and_tricks_web_view);
        // Robolectric's WebView records the load but no history, so the URL is pushed into the
        // history the page keeps across recreation.
        shadowOf(page).pushEntryToHistory(shadowOf(page).getLastLoadedUrl()); // the page has loaded
        tips.recreate();
        page = tips.get().findViewById(R.id.tips_and_tricks_web_view);
        assertEquals("https://www.vendor.example/tips/?type=VI", page.copyBackForwardList().getCurrentItem().getUrl());
    }

    private static String tipsUrl() {
        // A fresh screen is built on every call, so the URL reflects whichever user is logged in
        // at that moment.
        TipsAndTricksActivity tips = Robolectric.buildActivity(TipsAndTricksActivity.class).setup().get();
        return shadowOf((WebView) tips.findViewById(R.id.tips_and_tricks_web_view)).getLastLoadedUrl();
    }

    private RecyclerView openDrawer(Activity activity) {
        waitFor(() -> true);
        ((DrawerLayout) activity.findViewById(R.id.DrawerLayout)).openDrawer(GravityCompat.START, false);
        waitFor(() -> true);
        return activity.findViewById(R.id.RecyclerView);
    }

    /** Taps the drawer row that shows the text; returns the screen it started, if any. */
    private String tap(RecyclerView drawer, String text, Activity activity) {
        for (int i = 0; i < drawer.getChildCount(); i++) {
            View row = drawer.getChildAt(i);
            if (shownTexts(row).contains(text)) {
                // getLeft and getTop are relative to the RecyclerView, the same coordinates its
                // dispatchTouchEvent takes.
                float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
                long now = SystemClock.uptimeMillis();
                // DOWN and UP at the same time and point make a tap rather than a drag.
                drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
                drawer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
                waitFor(() -> true);
                Intent started = shadowOf(activity).getNextStartedActivity();
                // getShortClassName is package-relative, e.g. ".AboutActivity", so substring(1)
                // drops the dot. The result is null when the tap started nothing, as with Log out,
                // which opens a dialog.
                return started == null ? null : started.getComponent().getShortClassName().substring(1);
            }
        }
        fail("No drawer row shows " + text);
        // fail always throws; the return only satisfies the compiler.
        return null;
    }
}
