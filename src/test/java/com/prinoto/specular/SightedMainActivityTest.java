/*
 * Exercises the sighted home screen end to end. Each test first has a VIP account create requests
 * through the app's own API calls, then logs the sighted account in, starts SightedMainActivity
 * and drives it with synthetic touches, menu actions and dialog buttons. Push messages are fed
 * straight into the messaging service. Server state is read or changed through onServer under the
 * server's lock. ask always ends with the sighted account logged in again, so it can run before or
 * after start, and the controller field lets tests recreate or tear down the screen.
 */
package com.prinoto.specular;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.messaging.RemoteMessage;
import com.prinoto.api.MediaUpload;
import com.prinoto.api.Request;
import com.prinoto.apiserver.ApiServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import me.relex.circleindicator.CircleIndicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sighted home screen against the stand-in server: a VIP (Vera, or Marco) asks through the
 * real API, then Sam (sighted) answers. The app package is instrumented so that its
 * System.currentTimeMillis follows the looper clock (recording lengths).
 */
@Config(instrumentedPackages = "com.prinoto.specular")
public class SightedMainActivityTest extends PrinoToTestBase {

    /**
     * Login names of the two asking accounts, passed to logIn.
     */
    private static final String VERA = "vip.ok@example.com", MARCO = "vip.company@example.com";
    /**
     * The sighted user's server id; the server's replying, skipped, politeness and blocks records
     * are keyed by it.
     */
    private static final int SAM = 10;
    /**
     * Set by start() and used by tests that recreate or tear down the screen.
     */
    private ActivityController<SightedMainActivity> controller;

    @Test
    public void showsTheNextRequestWithItsPicturesAndRecording() {
        // A null text makes ask upload a recording too, so this request has audio and two
        // pictures.
        int id = ask(VERA, null, 2);
        SightedMainActivity activity = start();

        assertEquals(id, (int) shown(activity).getRequest().requestID);
        MultiTouchViewPager pager = activity.findViewById(R.id.sighted_request_multitouch_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Pages are drawee views, so the pictures load through that library.
        assertTrue(pager.getChildAt(0) instanceof SimpleDraweeView);
        // The indicator holds one dot per page.
        assertEquals(2, ((CircleIndicator) activity.findViewById(R.id.sighted_request_page_indicator)).getChildCount());
        waitFor(activity.findViewById(R.id.sighted_message_playback_listen_button)::isShown);
        // Past the first text come the author, then the elapsed and total times; the total comes
        // from the 3000 ms clip that start() gives every media source.
        assertEquals(Arrays.asList("Vera", "0:00", "0:03"), shownTexts(activity).subList(1, 4));
        activity.findViewById(R.id.sighted_message_playback_listen_button).performClick();
        // After 1.5 s of looper time the current time reads 0:01, in whole seconds.
        idleFor(1500);
        assertEquals("0:01", ((TextView) activity.findViewById(R.id.sighted_message_playback_time_current)).getText().toString());
        // Showing the request leaves its server status unchanged.
        assertEquals("OK", onServer(() -> server.requests.get(id).status));
    }

    @Test
    public void noRequestScreenUntilANewRequestNotification() {
        SightedMainActivity activity = start();
        assertTrue(shownTexts(activity).contains(activity.getString(R.string.layout_sighted_main_no_request)));
        View screen = activity.getSupportFragmentManager().findFragmentById(R.id.sighted_main_fragments_container).getView();
        ImageView face = activity.findViewById(R.id.sighted_main_smile_image);
        // A touch near the left edge shows the tongue face mirrored (scaleX -1). Dragging to the
        // right edge turns it back, and lifting the finger shows the happy face.
        touch(screen, MotionEvent.ACTION_DOWN, 1);
        assertEquals(R.drawable.smiley_tongue, shadowOf(face.getDrawable()).getCreatedFromResId());
        assertEquals(-1, face.getScaleX(), 0);
        touch(screen, MotionEvent.ACTION_MOVE, screen.getWidth() - 1);
        assertEquals(1, face.getScaleX(), 0);
        touch(screen, MotionEvent.ACTION_UP, screen.getWidth() - 1);
        assertEquals(R.drawable.smiley_happy, shadowOf(face.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.sighted_main_tips_and_tricks_button).performClick();
        assertEquals(TipsAndTricksActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        int id = ask(VERA, "Which bus is this one", 1);
        // The request already exists on the server; the push only tells the open screen about it.
        push("new_request", id);
        waitFor(() -> shownTexts(activity).contains("Which bus is this one"));
        assertEquals(id, (int) shown(activity).getRequest().requestID);
    }

    @Test
    public void revokedRequestEndsWithAnAlertAndTheNextComes() {
        int first = ask(VERA, "Is the oven switched off", 1), second = ask(VERA, "Is this milk still good", 1);
        SightedMainActivity activity = start();
        // A push that arrives while a request is shown does not replace it, so the first request
        // stays.
        push("new_request", second);
        assertEquals(first, (int) shown(activity).getRequest().requestID);

        // The server must already report the request cancelled when the revoke push arrives.
        onServer(() -> server.requests.get(first).status = "CANCELED");
        push("revoke_request", first);
        assertTrue(texts(dialog("Request no longer available")).contains("This request has been answered or cancelled."));
        waitFor(() -> shownTexts(activity).contains("Is this milk still good"));
    }

    @Test
    public void textReplyIsSentAndThePolitenessRated() {
        int id = ask(VERA, "What colour is this shirt", 2);
        ask(VERA, "Is this milk still good", 1);
        SightedMainActivity activity = start();
        // The request has two pictures. Swiping to the second one meets the rule that every
        // picture be seen before replying.
        swipe(activity.findViewById(R.id.sighted_request_multitouch_view_pager));
        EditText reply = activity.findViewById(R.id.sighted_main_reply_composer_reply_text);
        // Tapping the reply field makes the server record this user as replying.
        tap(reply);
        waitFor(() -> onServer(() -> server.requests.get(id).replying.contains(SAM)));
        reply.setText("It is a red shirt");
        activity.findViewById(R.id.sighted_main_reply_composer_send_button).performClick();
        answer(dialog("Send reply?"), DialogInterface.BUTTON_POSITIVE);
        // The good rating is stored as 3 for this user, which is checked below.
        dialog("How polite was this request?").findViewById(R.id.sighted_main_politeness_good).performClick();

        // After the rating, the next queued request is shown.
        waitFor(() -> shownTexts(activity).contains("Is this milk still good"));
        // Only one reply exists on the server, so the first value is the one sent.
        ApiServer.ReplyRec sent = onServer(() -> server.replies.values().iterator().next());
        assertEquals(Arrays.asList(id, SAM, "It is a red shirt"), Arrays.asList(sent.requestId, sent.authorId, sent.textMsg));
        assertEquals(3, (int) onServer(() -> server.requests.get(id).politeness.get(SAM)));
    }

    @Test
    public void voiceReplyIsRecordedUploadedAndSent() {
        int id = ask(VERA, null, 1);
        SightedMainActivity activity = start();
        // The listen button appears once the recording is prepared, and listening is required
        // before a voice reply.
        waitFor(activity.findViewById(R.id.sighted_message_playback_listen_button)::isShown);
        activity.findViewById(R.id.sighted_message_playback_listen_button).performClick();
        View mic = activity.findViewById(R.id.sighted_main_reply_composer_mic_button);
        // Holding the mic records, and after 3 s the slide hint shows.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        idleFor(3000);
        assertTrue(activity.findViewById(R.id.sighted_main_reply_composer_recording_swipe).isShown());
        // Lifting the finger ends the held recording and leads to the send confirmation.
        touch(mic, MotionEvent.ACTION_UP, 10000);
        answer(dialog("Send reply?"), DialogInterface.BUTTON_POSITIVE);
        // The politeness dialog is confirmed without picking a rating, so the server holds no
        // politeness entry, as the last check expects.
        answer(dialog("How polite was this request?"), DialogInterface.BUTTON_POSITIVE);

        waitFor(() -> shownTexts(activity).contains(activity.getString(R.string.layout_sighted_main_no_request)));
        ApiServer.ReplyRec sent = onServer(() -> server.replies.values().iterator().next());
        assertEquals(Arrays.asList(id, SAM, "audio/mp4"), Arrays.asList(sent.requestId, sent.authorId,
                onServer(() -> server.uploads.get(sent.audioId).contentType)));
        assertTrue(onServer(() -> server.requests.get(id).replying.contains(SAM) && server.requests.get(id).politeness.isEmpty()));
    }

    @Test
    public void replyingWaitsForTheRecordingAndEveryPictureAndRefusesShortReplies() {
        ask(VERA, null, 2);
        SightedMainActivity activity = start();
        waitFor(activity.findViewById(R.id.sighted_message_playback_listen_button)::isShown);
        View mic = activity.findViewById(R.id.sighted_main_reply_composer_mic_button);
        EditText reply = activity.findViewById(R.id.sighted_main_reply_composer_reply_text);
        // A quick press on the mic before the question was heard shows a prompt instead of
        // recording.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        touch(mic, MotionEvent.ACTION_UP, 0);
        // The prompt draws its own text, so it is found through accessibility descriptions rather
        // than text views.
        assertTrue(prompted(activity.getWindow().getDecorView(), "Listen to the question"));
        activity.findViewById(R.id.sighted_message_playback_listen_button).performClick();
        tap(reply);
        // Only one of the two pictures has been seen, so replying is refused with this dialog.
        assertTrue(texts(dialog("Look at all pictures")).contains("This request has 2 pictures. Please look at all of them before you reply."));
        swipe(activity.findViewById(R.id.sighted_request_multitouch_view_pager));

        // This text is refused as too short; the alert's positive button dismisses it.
        reply.setText("A red shirt");
        activity.findViewById(R.id.sighted_main_reply_composer_send_button).performClick();
        answer(dialog("Reply too short"), DialogInterface.BUTTON_POSITIVE);
        reply.setText("");
        // A quick tap on the mic starts a recording that runs until the stop button; 1.5 s of it
        // is still too short.
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        touch(mic, MotionEvent.ACTION_UP, 0);
        idleFor(1500);
        activity.findViewById(R.id.sighted_main_reply_composer_recording_stop_button).performClick();
        dialog("Reply too short");
        // Neither short reply reached the server.
        assertTrue(onServer(() -> server.replies.isEmpty()));
    }

    @Test
    public void failedReplyShowsTheErrorAlert() {
        int id = ask(VERA, "What colour is this shirt", 1);
        SightedMainActivity activity = start();
        // Cancelling the request on the server makes the send fail.
        onServer(() -> server.requests.get(id).status = "CANCELED");
        ((EditText) activity.findViewById(R.id.sighted_main_reply_composer_reply_text)).setText("It is a red shirt");
        activity.findViewById(R.id.sighted_main_reply_composer_send_button).performClick();
        answer(dialog("Send reply?"), DialogInterface.BUTTON_POSITIVE);
        Dialog error = dialog("Error");
        assertTrue(texts(error).contains("Your reply could not be sent. Please try again."));
        // The sending progress dialog must be dismissed once the error shows.
        Dialog sending = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertTrue(texts(sending).contains("Sending reply…") && !sending.isShowing());
        answer(error, DialogInterface.BUTTON_POSITIVE);
        // Dismissing the error moves on, and with no other request the empty screen shows.
        waitFor(() -> shownTexts(activity).contains(activity.getString(R.string.layout_sighted_main_no_request)));
        assertTrue(onServer(() -> server.replies.isEmpty()));
    }

    @Test
    public void failedSkipShowsItsAlertAndMovesOn() {
        int id = ask(VERA, "First question for you", 1);
        SightedMainActivity activity = start();
        // Removing the request from the server makes the skip call fail.
        onServer(() -> server.requests.remove(id));
        menu(activity, R.id.sighted_main_request_popup_menu_skip_extended);
        answer(dialog("Skip request?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(texts(dialog("Error")).contains("The request could not be skipped. Please try again."));
        waitFor(() -> shownTexts(activity).contains(activity.getString(R.string.layout_sighted_main_no_request)));
    }

    @Test
    public void menuShowsInfoAndSkipsReportsAndBlocks() {
        int skipped = ask(VERA, "First question for you", 1), reported = ask(VERA, "Second question for you", 1);
        ask(MARCO, "Third question for you", 1);
        ask(MARCO, "Fourth question for you", 1);
        // Gives user 1 one of the skipped request's images as profile picture, so the info screen
        // has a real picture to load.
        onServer(() -> server.users.get(1).profilePictureMediaID = server.requests.get(skipped).imageIds.get(0));
        SightedMainActivity activity = start();
        menu(activity, R.id.sighted_main_request_popup_menu_info);
        SightedRequestInfoActivity info = Robolectric.buildActivity(SightedRequestInfoActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // VERA asked two of the four requests, hence "2 requests sent".
        assertEquals(Arrays.asList("About Vera", "Vera", "2 requests sent", "Blind since birth, loves cooking."), shownTexts(info));
        ImageView picture = info.findViewById(R.id.sighted_request_info_user_profile_image);
        waitFor(() -> { // Picasso delivers its loads in batches, 200 ms apart on the looper clock
            idleFor(100);
            return shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.default_profile;
        });

        // Skipping shows VERA's next request.
        menu(activity, R.id.sighted_main_request_popup_menu_skip_extended);
        answer(dialog("Skip request?"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shownTexts(activity).contains("Second question for you"));
        assertTrue(onServer(() -> server.requests.get(skipped).skipped.contains(SAM)));

        menu(activity, R.id.sighted_main_request_popup_menu_report);
        Dialog report = dialog("Report abuse");
        ((EditText) ((ViewGroup) ((ViewGroup) report.findViewById(R.id.custom)).getChildAt(0)).getChildAt(0)).setText("Not a real question");
        answer(report, DialogInterface.BUTTON_POSITIVE);
        // Reporting also moves on, here to MARCO's first request.
        waitFor(() -> shownTexts(activity).contains("Third question for you"));
        ApiServer.ReportRec rec = onServer(() -> server.reports.get(0));
        assertEquals(Arrays.asList(SAM, reported, "request", "Not a real question"), Arrays.asList(rec.reporterId, rec.targetId, rec.targetType, rec.msg));

        menu(activity, R.id.sighted_main_request_popup_menu_block);
        // Blocking the shown request's author also drops that author's remaining request, so the
        // empty screen follows.
        answer(dialog("Block user"), DialogInterface.BUTTON_POSITIVE);
        dialog("User blocked");
        waitFor(() -> shownTexts(activity).contains(activity.getString(R.string.layout_sighted_main_no_request)));
        // Blocked id 2 is expected to be the author of the third and fourth requests.
        assertEquals(Collections.singleton(2), onServer(() -> server.blocks.get(SAM)));
    }

    @Test
    public void aRecreatedScreenStillShowsPushedRequestsAndPauses() {
        ask(VERA, "First question for you", 1);
        SightedMainActivity activity = start();
        menu(activity, R.id.sighted_main_request_popup_menu_skip_extended);
        answer(dialog("Skip request?"), DialogInterface.BUTTON_POSITIVE);
        String none = activity.getString(R.string.layout_sighted_main_no_request);
        waitFor(() -> shownTexts(activity).contains(none));

        // Recreated while the empty screen shows; a later push must still reach the rebuilt
        // activity.
        SightedMainActivity recreated = controller.recreate().get(); // as on rotating the phone
        waitFor(() -> shownTexts(recreated).contains(none));
        int id = ask(VERA, "Second question for you", 1);
        push("new_request", id);
        waitFor(() -> shownTexts(recreated).contains("Second question for you"));
        // Exactly once, so the rebuilt screen must not show the request fragment twice.
        assertEquals(1, Collections.frequency(shownTexts(recreated), "Second question for you"));
        controller.pause().stop().destroy();
    }

    @Test
    public void leavingDuringATapRecordingStopsItAndDropsTheFile() {
        ask(VERA, null, 1);
        SightedMainActivity activity = start();
        waitFor(activity.findViewById(R.id.sighted_message_playback_listen_button)::isShown);
        activity.findViewById(R.id.sighted_message_playback_listen_button).performClick();
        View mic = activity.findViewById(R.id.sighted_main_reply_composer_mic_button);
        touch(mic, MotionEvent.ACTION_DOWN, 0);
        // A quick tap starts a recording that continues until it is stopped.
        touch(mic, MotionEvent.ACTION_UP, 0);
        idleFor(1500);
        assertTrue(activity.findViewById(R.id.sighted_main_reply_composer_recording_stop_button).isShown());
        // The running recording has written one cache file.
        assertEquals(1, activity.getCacheDir().list((dir, name) -> name.startsWith("com_prinoto_audio")).length);
        controller.pause().stop().destroy();
        // Destroying the screen mid-recording must delete that file.
        assertEquals(0, activity.getCacheDir().list((dir, name) -> name.startsWith("com_prinoto_audio")).length);
    }

    /** Logs in as the VIP, uploads the pictures (and recording) and asks through the real API, then logs Sam in. */
    private int ask(String vip, String text, int pictures) {
        // Clears the session so logIn switches to the VIP account.
        auth.loggedUser = null;
        logIn(vip);
        List<Integer> images = new ArrayList<>();
        for (int i = 0; i < pictures; i++) {
            images.add(upload(false));
        }
        // A request without text gets a recording instead.
        Integer audioID = text == null ? upload(true) : null;
        int[] created = new int[1];
        // The callback stores the id the server assigned to the new request.
        Request.create(images, audioID, text, 5000, null, new Request.CreateCallback() {
            @Override
            public void onSuccess(Request request) {
                created[0] = request.requestID;
            }
        });
        // Relies on server ids never being 0, since 0 here means no answer yet.
        waitFor(() -> created[0] != 0);
        // Switches back to the sighted account, so the tests' later calls run as that user.
        auth.loggedUser = null;
        logIn("sighted.ok@example.com");
        return created[0];
    }

    private int upload(boolean audio) {
        int[] id = new int[1];
        MediaUpload.MediaUploadCallback callback = new MediaUpload.MediaUploadCallback() {
            @Override
            public void onSuccess(Integer mediaUploadID) {
                id[0] = mediaUploadID;
            }
        };
        if (audio) {
            // The bytes are arbitrary; only the upload and its content type matter here.
            MediaUpload.uploadAudio(new byte[]{4, 5, 6}, "audio/mp4", callback);
        } else {
            MediaUpload.uploadImage(new byte[]{1, 2, 3}, "image/jpeg", callback);
        }
        waitFor(() -> id[0] != 0);
        return id[0];
    }

    private SightedMainActivity start() {
        // Every media source reports 3000 ms, so request recordings show 0:03.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Granted up front so the mic never runs into a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        if (auth.loggedUser == null) {
            logIn("sighted.ok@example.com");
        }
        controller = Robolectric.buildActivity(SightedMainActivity.class).setup();
        SightedMainActivity activity = controller.get();
        // setup() returns before the first request has loaded; the loading view is hidden only
        // once it has.
        waitFor(() -> activity.findViewById(R.id.sighted_main_loading_view).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * A push message as the server sends it, handed to the app's messaging service; returns once
     * its broadcast is delivered (two ordered broadcasts in flight to one receiver would share a
     * pending result under Robolectric).
     */
    private void push(String type, int requestID) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("requestID", String.valueOf(requestID));
        // Calls the handler directly, as the platform would when a message is delivered.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
        settle();
    }

    /**
     * Reads or writes server state under its lock. Checked exceptions from the callable become
     * assertion errors, so callers' lambdas need no try.
     */
    private <T> T onServer(Callable<T> read) {
        synchronized (server) {
            try {
                return read.call();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void touch(View view, int action, int x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the event sits at the view's vertical middle.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private static void tap(View view) {
        // Down then up at the same point, with no move in between.
        touch(view, MotionEvent.ACTION_DOWN, 1);
        touch(view, MotionEvent.ACTION_UP, 1);
    }

    /** Drags the pager a page to the left, finger down at its right edge. */
    private static void swipe(View pager) {
        int width = pager.getWidth();
        touch(pager, MotionEvent.ACTION_DOWN, width - 1);
        // Moves in quarter-width steps from the right edge past the left. With width 400 it goes
        // 399, 299, down to -301, then lifts at -400, a drag of more than one page.
        for (int x = width - 1; x >= -width; x -= width / 4) {
            touch(pager, MotionEvent.ACTION_MOVE, x);
        }
        touch(pager, MotionEvent.ACTION_UP, -width);
    }

    private void menu(SightedMainActivity activity, int item) {
        Toolbar toolbar = activity.findViewById(R.id.Toolbar);
        // Menu items exist only once the toolbar menu is built, so the item is awaited.
        waitFor(() -> toolbar.getMenu().findItem(item) != null);
        toolbar.getMenu().performIdentifierAction(item, 0);
    }

    /** Waits for the showing dialog with this title. */
    private Dialog dialog(String title) {
        // Requiring a showing dialog with this title skips a dialog that was just dismissed or has
        // not yet been replaced.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && texts(latestDialog()).contains(title));
        return latestDialog();
    }

    /** Whether a view under this one tells accessibility the text (MaterialTapTargetPrompt draws its texts). */
    private static boolean prompted(View view, String text) {
        CharSequence said = view.createAccessibilityNodeInfo().getContentDescription();
        boolean found = said != null && said.toString().contains(text);
        // Checks every descendant without stopping early, so any match makes the result true.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found |= prompted(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    private static List<String> texts(Dialog dialog) {
        return shownTexts(dialog.getWindow().getDecorView());
    }

    private static void answer(Dialog dialog, int which) {
        // Dialogs come from both the support and the framework AlertDialog classes, whose
        // getButton methods are unrelated.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
        button.performClick();
    }

    private static SightedMainRequestFragment shown(SightedMainActivity activity) {
        // Whatever fragment fills the container is cast to the request fragment, so call this only
        // while a request is shown.
        return (SightedMainRequestFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sighted_main_fragments_container);
    }
}
