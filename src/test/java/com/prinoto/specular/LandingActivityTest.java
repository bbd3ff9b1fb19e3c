/*
 * Checks where LandingActivity sends a fresh start. Each test logs a seeded account in through
 * Auth, then clears auth.loggedUser so that only the stored session is left. It then builds the
 * activity and reads which screen it started, what its layout shows, and what the server holds in
 * its sessions and push tokens. Server answers come back asynchronously, so every check that
 * depends on them goes through waitFor. Server collections are only read or changed inside
 * synchronized (server) blocks.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingActivityTest extends PrinoToTestBase {

    @Test
    public void aNewStartRecoversTheStoredSessionRoutesAndSendsThePushToken() {
        logIn("vip.ok@example.com");
        auth.loggedUser = null; // a new start: only the stored session token is left

        // setup() runs create, start and resume, so the recovery request is sent before any
        // assertion.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();

        assertEquals("VipMainActivity", startedScreen(landing));
        // The progress view stays up and the default view stays hidden while the activity routes
        // away.
        assertEquals(View.VISIBLE, landing.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.GONE, landing.findViewById(R.id.default_view).getVisibility());
        assertEquals("vip.ok@example.com", auth.loggedUser.email);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is registered against user 1, the account just logged in, and arrives some
        // time after the screen has been started.
        waitFor(() -> {
            synchronized (server) {
                return server.pushTokens.getOrDefault(1, Collections.emptySet()).contains(token);
            }
        });
    }

    @Test
    public void withoutNetworkItShowsTheNoNetworkViewThenTryAgainOffersSignupAndLogin() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the activity finds no connection and shows its no-network
        // view instead of contacting the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // An always-true condition makes waitFor idle the main looper once, running what was
        // posted.
        waitFor(() -> true);
        assertEquals(asList("No network connection.", "Try again"), shownTexts(landing));

        // The network is connected again before the retry, so Try again can reach the server this
        // time.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        landing.findViewById(R.id.landing_no_network_try_again_button).performClick();
        waitFor(() -> true);
        assertEquals(asList("Sign up", "Log in"), shownTexts(landing));
        landing.findViewById(R.id.landing_signup_button).performClick();
        // getNextStartedActivity consumes the intent, so the login check below only sees the
        // second click.
        assertEquals("SignupActivity", startedScreen(landing));
        landing.findViewById(R.id.landing_login_button).performClick();
        assertEquals("LoginActivity", startedScreen(landing));
    }

    @Test
    public void theRecoveredUserIsRoutedOrLoggedOutByTypeAndStatus() {
        // Each pair is an account's local part and the screen expected, or null when recovery must
        // log out; for example vip.waiting gets no screen, its session is deleted and Sign up and
        // Log in are shown.
        String[][] routes = {{"vip.screening", "VipMainActivity"}, {"vip.ready", "VipMainActivity"},
                {"vip.waiting", null}, {"vip.banned", null},
                {"sighted.waiting", "SightedMainActivity"}, {"sighted.new", null}, {"sighted.deleted", null}};
        for (String[] route : routes) {
            auth.loggedUser = null; // logIn waits for a user
            logIn(route[0] + "@example.com");
            // Cleared again after the login so that LandingActivity has to recover the user from
            // the stored session.
            auth.loggedUser = null;
            LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
            if (route[1] != null) {
                assertEquals(route[0], route[1], startedScreen(landing));
            } else {
                waitFor(() -> {
                    synchronized (server) {
                        return server.sessions.isEmpty();
                    }
                });
                waitFor(() -> auth.loggedUser == null);
                waitFor(() -> shownTexts(landing).equals(asList("Sign up", "Log in")));
                assertNull(route[0], shadowOf(landing).getNextStartedActivity());
            }
            synchronized (server) {
                // Routed accounts keep their session, so clearing the sessions lets the next
                // logged-out case check isEmpty against its own session only.
                server.sessions.clear();
            }
        }
    }

    @Test
    public void aStoredSessionOfAnAccountNoLongerAdmittedEndsOnSignupAndLogin() {
        logIn("vip.screening@example.com");
        auth.loggedUser = null;
        synchronized (server) {
            // The status changes after login, so the stored session is still valid but the account
            // is refused on recovery.
            server.users.get(3).status = "WAITING";
        }

        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        waitFor(() -> shownTexts(landing).equals(asList("Sign up", "Log in")));
        synchronized (server) {
            assertTrue(server.sessions.isEmpty());
        }
    }

    private String startedScreen(Activity activity) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The short class name is given relative to the package, for example ".VipMainActivity",
        // and substring(1) drops the dot.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName().substring(1);
    }
}
