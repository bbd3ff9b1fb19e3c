/*
 * Drives MyFirebaseMessagingService with hand-built data messages and checks who handles them.
 * Either the activity on top shows the change, or a tagged system notification is posted; tapping
 * that notification goes through LandingActivity to the target screen. Requests and replies are
 * made straight over the server's HTTP API, each with its own session, so the app only learns of
 * them through the pushes. push waits for the service's broadcast and then for the API calls that
 * follow. tap replays the notification's intent and runs LandingActivity to see what it opens.
 * Push tokens are read from the server as copies taken under its lock.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.prinoto.api.PrinoTo;
import com.prinoto.api.Request;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message goes through MyFirebaseMessagingService to the screen on top, or else to the
 * fallback system notification, whose tap opens LandingActivity and from there the right screen.
 */
public class PushNotificationTest extends PrinoToTestBase {

    /**
     * Seeded user ids; helpers open sessions for them directly on the server to act as the VIP or
     * as one of two sighted users.
     */
    private static final int VIP = 1, SIGHTED = 10, SIGHTED_2 = 11;

    @Test
    public void newRequestReachesSightedMainOrANotificationThatOpensIt() throws Exception {
        logIn("sighted.ok@example.com");
        ActivityController<SightedMainActivity> main = Robolectric.buildActivity(SightedMainActivity.class).setup();
        // The smile image is waited for before any request exists, as the screen's loaded state.
        waitFor(() -> main.get().findViewById(R.id.sighted_main_smile_image) != null);

        int requestID = createRequest("What colour is this shirt please");
        push("new_request", requestID, null);
        waitFor(() -> shownTexts(main.get()).contains("What colour is this shirt please"));
        // The screen on top took the message, so the fallback posted nothing.
        assertTrue(notifications().getAllNotifications().isEmpty());

        // In the background: the fallback posts the notification, a revoke takes it back.
        main.pause().stop();
        push("new_request", requestID, null);
        // Notifications are looked up by a tag that matches the message type in capitals, with id
        // 0.
        assertNotNull(notification("NEW_REQUEST"));
        // The content text is the body that push builds, "Message " followed by the type.
        assertEquals("Message new_request", shadowOf(notification("NEW_REQUEST")).getContentText());
        // The request is cancelled on the server first, so the revoke matches what the server now
        // holds.
        cancelRequest(requestID);
        push("revoke_request", requestID, null);
        assertNull(notification("NEW_REQUEST"));

        // Tapping the next one opens the app on that request.
        push("new_request", createRequest("Which bus number is this one"), null);
        Intent opened = tap(notification("NEW_REQUEST"));
        assertEquals(SightedMainActivity.class.getName(), opened.getComponent().getClassName());
        // The activity is built from the tapped intent, so it opens on the request that was
        // pushed.
        SightedMainActivity shown = Robolectric.buildActivity(SightedMainActivity.class, opened).setup().get();
        waitFor(() -> shownTexts(shown).contains("Which bus number is this one"));
        // After the tap's session recovery, the server holds exactly this device's token for the
        // sighted user.
        waitFor(() -> tokensOf(SIGHTED).equals(Collections.singleton(FirebaseInstanceId.getInstance().getToken())));
    }

    @Test
    public void revokeReachesTheSightedMainShowingThatRequest() throws Exception {
        // Created before login, so the main screen shows the request on its first load.
        int requestID = createRequest("Is this milk still good to drink");
        logIn("sighted.ok@example.com");
        SightedMainActivity main = Robolectric.buildActivity(SightedMainActivity.class).setup().get();
        waitFor(() -> shownTexts(main).contains("Is this milk still good to drink"));
        cancelRequest(requestID);
        push("revoke_request", requestID, null);
        // After the revoke the screen drops back to its smile image and shows a dialog saying the
        // request is gone.
        waitFor(() -> main.findViewById(R.id.sighted_main_smile_image) != null);
        assertTrue(shownTexts(latestDialog().getWindow().getDecorView()).contains("Request no longer available"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void vipScreensOnTopTakeRequestUpdatesAndNewReplies() throws Exception {
        logIn("vip.ok@example.com");
        ActivityController<VipMainActivity> vipMain = Robolectric.buildActivity(VipMainActivity.class).setup();
        int requestID = sendRequestFromVipMain(vipMain.get());
        // The reply is made as sighted user 10, and the push below tells the VIP screen to
        // refetch.
        int replyID = reply(requestID, "It is a red shirt", SIGHTED);
        push("request_updated", requestID, null);
        waitFor(() -> shownTexts(vipMain.get()).contains("One person has replied."));
        // The reply count appears both on screen and as a toast.
        assertEquals("One person has replied.", ShadowToast.getTextOfLatestToast());
        push("new_reply", requestID, replyID);
        // With VipMainActivity on top, the new_reply push posts no notification either.
        assertTrue(notifications().getAllNotifications().isEmpty());
        // Stopping the main screen makes the history screen the one on top.
        vipMain.pause().stop();

        int secondID = createRequest("Which bus number is this one");
        ActivityController<VIPHistoryActivity> history = Robolectric.buildActivity(VIPHistoryActivity.class).setup();
        waitFor(() -> shownTexts(history.get()).contains("No replies yet"));
        reply(secondID, "It is the number nine", SIGHTED);
        push("request_updated", secondID, null);
        waitFor(() -> shownTexts(history.get()).contains("1 new reply"));
        // This push carries no reply id, and the history screen on top still takes it without a
        // notification.
        push("new_reply", secondID, null);
        assertTrue(notifications().getAllNotifications().isEmpty());
        history.pause().stop();

        int thirdID = createRequest("What does this letter say please");
        // The detail screen reads the request from the "request" extra, filled here with the
        // server's copy.
        Intent open = new Intent().putExtra("request", fetch(thirdID));
        VIPRequestDetailActivity detail = Robolectric.buildActivity(VIPRequestDetailActivity.class, open).setup().get();
        assertTrue(shownTexts(detail).contains("No replies yet"));
        int thirdReplyID = reply(thirdID, "It says you have won", SIGHTED);
        push("new_reply", thirdID, thirdReplyID);
        // The new reply appears on the open detail screen.
        waitFor(() -> shownTexts(detail).contains("It says you have won"));
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void newReplyInTheBackgroundOpensTheRequestAtThatReply() throws Exception {
        int requestID = createRequest("What colour is this shirt please");
        reply(requestID, "It is a red shirt", SIGHTED);
        // Two replies from different sighted users; the push names the second, so the screen must
        // open at reply 2 of 2.
        int replyID = reply(requestID, "Dark red with white buttons", SIGHTED_2);
        logIn("vip.ok@example.com");
        push("request_updated", requestID, null);
        push("new_reply", requestID, replyID);
        assertNotNull(notification("NEW_REPLY"));
        // The request_updated push left no notification behind, only new_reply did.
        assertNull(notification("REQUEST_UPDATED"));
        Intent opened = tap(notification("NEW_REPLY"));
        assertEquals(VIPRequestDetailActivity.class.getName(), opened.getComponent().getClassName());
        VIPRequestDetailActivity detail = Robolectric.buildActivity(VIPRequestDetailActivity.class, opened).setup().get();
        waitFor(() -> shownTexts(detail).contains("Dark red with white buttons"));
        assertTrue(shownTexts(detail).contains("Reply 2 of 2, from Sofia"));
    }

    @Test
    public void notificationsWithoutRequestOpenTipsOrThePageAndWrongUserStaysOnLanding() throws Exception {
        logIn("vip.ok@example.com");
        // Neither message carries a request, so both go to the fallback notification.
        push("goto_tips", null, null);
        Map<String, String> web = new HashMap<>();
        web.put("type", "goto_web");
        web.put("url", "https://example.com/news");
        web.put("body", "News");
        push(web);

        // Both stand side by side; each opens its own target.
        Intent view = tap(notification("GOTO_WEB"));
        // goto_web opens the message's url as a view intent rather than a screen of the app.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/news"), view.getData());
        assertEquals(TipsAndTricksActivity.class.getName(), tap(notification("GOTO_TIPS")).getComponent().getClassName());

        // A new-request notification tapped by a VIP opens nothing.
        push("new_request", createRequest("What colour is this shirt please"), null);
        // A VIP tapping a new-request notification gets nothing started; tap stops waiting once
        // LandingActivity logs an error.
        assertNull(tap(notification("NEW_REQUEST")));
    }

    @Test
    public void tokenRefreshRegistersNowOrOnceAUserLogsIn() {
        String token = FirebaseInstanceId.getInstance().getToken();
        MyFirebaseInstanceIDService service = Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get();
        service.onTokenRefresh();
        // Advancing the clock lets any delayed registration run; with nobody logged in, none
        // reaches the server.
        idleFor(5000);
        synchronized (server) {
            assertTrue(server.pushTokens.isEmpty());
        }
        logIn("sighted.ok@example.com");
        // After login the token registration goes out, and the token is saved under "InstanceID".
        idleFor(2000);
        waitFor(() -> tokensOf(SIGHTED).contains(token));
        assertEquals(token, PrinoTo.getInstance().sharedPreferences.getString("InstanceID", null));

        // A refresh while logged in drops the previous token from the server.
        PrinoTo.getInstance().sharedPreferences.edit().putString("InstanceID", "old-token").apply();
        synchronized (server) {
            // The server is given the stale token too, so dropping it on refresh can be seen.
            server.pushTokens.get(SIGHTED).add("old-token");
        }
        service.onTokenRefresh();
        // The refresh removes the old token and keeps only the current one.
        waitFor(() -> !tokensOf(SIGHTED).contains("old-token"));
        assertEquals(Collections.singleton(token), tokensOf(SIGHTED));
    }

    // Helpers

    private void push(String type, Integer requestID, Integer replyID) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("body", "Message " + type);
        // Ids are sent as strings and left out when null, as the goto_tips case does.
        if (requestID != null) data.put("requestID", requestID.toString());
        if (replyID != null) data.put("replyID", replyID.toString());
        push(data);
    }

    /** Hands the message to the service and waits until its broadcast has gone round. */
    private void push(Map<String, String> data) {
        // Broadcasts are counted before delivery, so the wait ends once the service has sent a new
        // one.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        int before = sent.size();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        waitFor(() -> sent.size() > before);
        // settle then waits for the API calls started by the receiver, and runs what their answers
        // posted.
        settle();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private Notification notification(String tag) {
        return notifications().getNotification(tag, 0);
    }

    /** Taps the notification: LandingActivity recovers the session and returns what it started. */
    private Intent tap(Notification notification) throws Exception {
        notification.contentIntent.send();
        // Each notification's intent must first start LandingActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), intent.getComponent().getClassName());
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        // The wait ends either when LandingActivity starts a screen or when it logs an error under
        // its tag; in the second case null is returned.
        waitFor(() -> shadowOf(landing).peekNextStartedActivity() != null
                || ShadowLog.getLogsForTag("BS_LandingActivity").stream().anyMatch(log -> log.type == Log.ERROR));
        return shadowOf(landing).getNextStartedActivity();
    }

    private Set<String> tokensOf(int userID) {
        synchronized (server) {
            // A copy taken under the lock, so callers can compare it without holding the server.
            return new HashSet<>(server.pushTokens.getOrDefault(userID, Collections.emptySet()));
        }
    }

    /** Picks a gallery picture, types the question and sends it; returns the new request's id. */
    private int sendRequestFromVipMain(VipMainActivity vipMain) {
        vipMain.findViewById(R.id.vip_main_upload_from_gallery_button).performClick();
        // The gallery pick is answered with a content URI whose stream holds a tiny 8 by 8 PNG, so
        // the app can read a real image.
        Intent pick = shadowOf(vipMain).getNextStartedActivityForResult().intent;
        Uri picture = Uri.parse("content://media/external/images/media/1");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(vipMain.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(vipMain).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        waitFor(() -> vipMain.findViewById(R.id.vip_main_request_creation_view).getVisibility() == View.VISIBLE);
        vipMain.findViewById(R.id.vip_main_type_request_button).performClick();
        AlertDialog typing = (AlertDialog) latestDialog();
        findEditText(typing.getWindow().getDecorView()).setText("What colour is this shirt");
        // The first dialog's positive button takes the question. Idling lets the next dialog
        // appear, and that dialog's positive button sends the request.
        typing.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> vipMain.findViewById(R.id.vip_main_waiting_for_replies_view).getVisibility() == View.VISIBLE);
        synchronized (server) {
            // The new request is taken as the largest id in the server's request map.
            return Collections.max(server.requests.keySet());
        }
    }

    private static EditText findEditText(View view) {
        // Depth-first search; returns the first EditText found, or null when there is none.
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The VIP uploads a picture and asks about it, through the server's HTTP API. */
    private int createRequest(String text) throws Exception {
        // A fresh VIP session is opened on the server for each call, apart from the app's own
        // session.
        String token = server.openSession(VIP, "setup");
        int imageID = http(token, "/uploads/image", new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("image_bin", "p.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build())
                .get("imageID").getAsInt();
        // imageIDs is sent as a JSON array; for example image 7 becomes "[7]".
        return http(token, "/requests", new FormBody.Builder().add("imageIDs", "[" + imageID + "]").add("textMsg", text).build())
                .get("id").getAsInt();
    }

    private void cancelRequest(int requestID) throws Exception {
        // A null body makes http send DELETE on the request, which cancels it.
        http(server.openSession(VIP, "setup"), "/requests/" + requestID, null);
    }

    private int reply(int requestID, String text, int sightedID) throws Exception {
        String token = server.openSession(sightedID, "setup");
        return http(token, "/requests/" + requestID + "/reply", new FormBody.Builder().add("textMsg", text).build())
                .get("id").getAsInt();
    }

    private JsonObject http(String token, String path, RequestBody body) throws Exception {
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.getBaseURL() + path)
                .header("Authorization", "Bearer " + token).method(body == null ? "DELETE" : "POST", body).build();
        // A separate OkHttpClient runs this call synchronously outside the app's dispatcher, so
        // settle does not count it. The response is closed after its body is parsed.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        }
    }
}
