package com.prinoto.specular;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinoto.api.APIClient;
import com.prinoto.api.Auth;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.Request;
import com.prinoto.apiserver.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new stand-in server from the seed, on a free loopback port, and no session.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinoToTestBase {

    protected ApiServer server;
    protected final Auth auth = PrinoTo.getInstance().auth;

    @Before
    public void startServer() {
        server = new ApiServer("stubs/seed.json");
        server.start(0);
        System.setProperty("prinoto.api.baseURL", server.getBaseURL());
        auth.loggedUser = null;
    }

    @After
    public void stopServer() {
        APIClient.getInstance().client.dispatcher().cancelAll();
        server.stop();
    }

    /**
     * Runs the main looper until the condition holds: API answers arrive on OkHttp's threads and
     * post to the main thread.
     */
    protected void waitFor(Callable<Boolean> condition) {
        long deadline = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
        fail("Timed out waiting");
    }

    /**
     * Waits until no API call is running or queued, then runs what their answers posted.
     */
    protected void settle() {
        waitFor(() -> APIClient.getInstance().client.dispatcher().runningCallsCount()
                + APIClient.getInstance().client.dispatcher().queuedCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock on, running what falls due.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The request as the app fetches it from the server.
     */
    protected Request fetch(int id) {
        Request[] fetched = new Request[1];
        Request.fetch(id, new Request.FetchCallback() {
            @Override
            public void onSuccess(Request request) {
                fetched[0] = request;
            }
        });
        waitFor(() -> fetched[0] != null);
        return fetched[0];
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected void logIn(String email) {
        auth.loggedUser = null;
        auth.login(email, "secret1", "test device", new Auth.LoginCallback());
        waitFor(() -> auth.loggedUser != null);
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    protected static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(shownTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static List<String> shownTexts(Activity activity) {
        return shownTexts(activity.getWindow().getDecorView());
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
