/*
 * Checks the VIP request detail screen: the question, stepping through replies, playback, rating,
 * the further-replies switch, notifications, saving the picture, and reporting, blocking and
 * deleting. Each test adds uploads, a request and replies to the server under its lock. It then
 * opens the screen with an intent carrying the request fetched from the server, as a notification
 * would. open and leave share one ActivityController. Opening another screen stops the current
 * one, and leave destroys it. click and star wait after acting, so the test reads the screen and
 * the server only after the app's calls are done.
 */
package com.prinoto.specular;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.prinoto.api.Request;
import com.prinoto.apiserver.ApiServer.ReplyRec;
import com.prinoto.apiserver.ApiServer.ReportRec;
import com.prinoto.apiserver.ApiServer.RequestRec;
import com.prinoto.apiserver.ApiServer.UploadRec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.provider.MediaStore.Images.Media.DATA;
import static android.provider.MediaStore.Images.Media.DESCRIPTION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/**
 * Requests of vip.ok@example.com with replies of sighted.ok (Sam) and sighted2.ok (Sofia).
 */
public class VIPRequestDetailActivityTest extends PrinoToTestBase {
    /**
     * User ids of the VIP who owns every request here and of the two repliers.
     */
    private static final int VERA = 1, SAM = 10, SOFIA = 11;
    /**
     * Question text of text requests, and the reply text that saving also puts into the picture's
     * description.
     */
    private static final String Q = "What is written on this box?", A = "It says cornflakes";
    /**
     * Data of every upload; the saved picture file must hold exactly these bytes.
     */
    private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    /**
     * One counter for uploads, requests and replies, so their ids never collide.
     */
    private int nextId = 500;
    private ActivityController<VIPRequestDetailActivity> controller;
    private VIPRequestDetailActivity activity;

    @Test
    public void showsTheRequestAndItsRepliesOneAtATimeMarkingThemReceived() {
        RequestRec request = request(Q, "OK");
        // The text reply is added first and is shown first; the recorded reply is second.
        ReplyRec text = reply(request, SAM, A), audio = reply(request, SOFIA, null);
        open(request, 0);
        // The request was created 3 hours and a minute ago, shown as "3 hours ago".
        assertTrue(shownTexts(activity).containsAll(Arrays.asList(
                "Request sent 3 hours ago", Q, "Reply 1 of 2, from Sam", A, "Please rate this reply")));
        // Showing a text reply is enough to mark it received.
        waitFor(() -> received(text));
        // The previous button is off on the first reply, and the next button is off on the last.
        assertFalse(activity.findViewById(R.id.vip_replies_previous_button).isEnabled());

        click(R.id.vip_replies_next_button);
        assertEquals("Reply 2 of 2, from Sofia", text(R.id.vip_replies_title));
        assertFalse(activity.findViewById(R.id.vip_replies_next_button).isEnabled());
        // A recorded reply is not marked received when it is only shown; it is marked once it
        // plays.
        assertFalse(received(audio));
        click(R.id.vip_replies_play_button);
        assertEquals("Stop", text(R.id.vip_replies_play_button));
        waitFor(() -> received(audio));
        click(R.id.vip_replies_previous_button);
        assertEquals("Reply 1 of 2, from Sam", text(R.id.vip_replies_title));

        // Passing a reply id opens the screen on that reply instead of the first.
        open(request, audio.id);  // as a notification of Sofia's reply opens it
        assertEquals("Reply 2 of 2, from Sofia", text(R.id.vip_replies_title));
    }

    @Test
    public void audioRequestPlaysAndRequestsWithoutRepliesSaySo() {
        // A null text makes a recorded request with empty text, so the screen offers to play the
        // question.
        open(request(null, "OK"), 0);
        assertTrue(shownTexts(activity).containsAll(Arrays.asList("Play question", "No replies yet")));
        click(R.id.vip_request_detail_request_play_button);
        assertEquals("Stop", text(R.id.vip_request_detail_request_play_button));

        // An UNSOLVED request without replies gets its own message in place of "No replies yet".
        open(request(Q, "UNSOLVED"), 0);
        assertEquals("This request expired without replies", text(R.id.vip_request_detail_no_replies));
    }

    @Test
    public void ratingNeedsListeningFirstThenSendsTheStars() {
        RequestRec request = request(Q, "OK");
        ReplyRec audio = reply(request, SOFIA, null);
        open(request, 0);
        // Rating a recorded reply that has not been played is refused with an alert.
        star(3);
        assertEquals("Please listen to the reply before rating it", dialogTexts().get(0));

        answer(BUTTON_POSITIVE);
        click(R.id.vip_replies_play_button);
        waitFor(() -> received(audio));
        settle();
        // Example: 3 stars give the title "3 stars. Fair." and a stored rating of 3.
        star(3);
        waitFor(() -> text(R.id.vip_replies_rating_title).equals("You rated this reply: 3 stars. Fair."));
        assertEquals(3, audio.rating);
        assertFalse(latestDialog().isShowing());  // under 4 stars, no question about further replies
    }

    @Test
    public void highRatingAsksWhetherToKeepFurtherReplies() {
        RequestRec request = request(Q, "OK");
        ReplyRec text = reply(request, SAM, A);
        open(request, 0);
        waitFor(() -> received(text));
        settle();
        // Five stars bring the question about further replies, and the rating is also shown as a
        // toast.
        star(5);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals(Arrays.asList("Do you want to receive further replies?", "No", "Yes"), dialogTexts());
        assertEquals(5, text.rating);
        assertEquals("You rated this reply: 5 stars. Excellent.", getTextOfLatestToast());

        // Answering No solves the request, and the switch turns off to match.
        answer(BUTTON_NEGATIVE);
        waitFor(() -> status(request).equals("SOLVED"));
        settle();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.vip_further_replies_control_switch)).isChecked());
    }

    @Test
    public void furtherRepliesSwitchSolvesOrReopensTheRequest() {
        RequestRec request = request(Q, "OK");
        reply(request, SAM, A);
        open(request, 0);
        SwitchCompat further = activity.findViewById(R.id.vip_further_replies_control_switch);
        // A request with status OK starts with the switch on; turning it off solves the request
        // and turning it on reopens it.
        assertTrue(further.isChecked());
        further.performClick();
        waitFor(() -> status(request).equals("SOLVED"));
        settle();
        further.performClick();
        waitFor(() -> status(request).equals("OK"));
        settle();
        assertTrue(further.isChecked());

        // Opening only shows the status: a copy from while the request was open (as VIP main keeps
        // from a notification) does not reopen it once solved.
        Request whileOpen = fetch(request.id);
        further.performClick();
        waitFor(() -> status(request).equals("SOLVED"));
        // Opening with that older copy must leave the server's SOLVED status as it is.
        open(whileOpen, 0);
        assertEquals("SOLVED", status(request));

        // The server does not open an expired request again.
        RequestRec expired = request(Q, "UNSOLVED");
        reply(expired, SAM, A);
        open(expired, 0);
        SwitchCompat expiredSwitch = activity.findViewById(R.id.vip_further_replies_control_switch);
        // Turning the switch on for an UNSOLVED request is refused: the alert appears, the switch
        // goes back off and the status does not become OK.
        expiredSwitch.performClick();
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("Not possible", dialogTexts().get(0));
        settle();
        assertFalse(expiredSwitch.isChecked());
        assertNotEquals("OK", status(expired));
    }

    @Test
    public void leavingBeforeTheServerAnswersDoesNotCrash() {
        RequestRec request = request(Q, "OK");
        ReplyRec text = reply(request, SAM, A);
        open(request, 0);
        waitFor(() -> received(text));
        settle();
        ((ViewGroup) activity.findViewById(R.id.vip_replies_rating_bar)).getChildAt(2).performClick();
        leave();
        settle();  // the rating's answer comes after the screen has gone
        // The server still stored the rating sent before leaving.
        assertEquals(3, text.rating);

        RequestRec expired = request(Q, "UNSOLVED");
        reply(expired, SAM, A);
        open(expired, 0);
        ((SwitchCompat) activity.findViewById(R.id.vip_further_replies_control_switch)).performClick();
        // Left right after the switch click, before the refusal arrives.
        leave();
        settle();  // and so does the refusal to reopen
        assertEquals("UNSOLVED", status(expired));
    }

    @Test
    public void playWaitsUntilTheRecordingIsLoadedAndLeavingReleasesThePlayers() {
        // Collects the shadow of every MediaPlayer the screen creates.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        RequestRec request = request(null, "OK");
        ReplyRec audio = reply(request, SOFIA, null);
        for (int id : Arrays.asList(request.audioId, audio.audioId)) {  // loading takes a second
            // These entries replace the ones upload registered without delay: each recording lasts
            // 4000 ms and is ready 1000 ms after preparing starts.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(server.getBaseURL() + "/uploads/" + id)), new ShadowMediaPlayer.MediaInfo(4000, 1000));
        }
        open(request, 0);
        // Both presses come while the players are still preparing.
        click(R.id.vip_request_detail_request_play_button);  // both still loading
        click(R.id.vip_replies_play_button);
        // The reply is not marked received before its recording could start.
        assertFalse(received(audio));
        // After a second both recordings are ready.
        idleFor(1000);
        click(R.id.vip_request_detail_request_play_button);
        click(R.id.vip_replies_play_button);  // stops the question
        // The question's player ends paused and the reply's player ends started.
        assertEquals(new HashSet<>(Arrays.asList(State.PAUSED, State.STARTED)), states(players));
        waitFor(() -> received(audio));

        leave();
        // Leaving releases every player, so all states collapse to END.
        assertEquals(Collections.singleton(State.END), states(players));
    }

    /**
     * Duplicates collapse, so any number of players in one state give a one-element set.
     */
    private static Set<State> states(List<ShadowMediaPlayer> players) {
        Set<State> states = new HashSet<>();
        for (ShadowMediaPlayer player : players) states.add(player.getState());
        return states;
    }

    @Test
    public void newReplyNotificationRefreshesTheReplies() {
        RequestRec request = request(Q, "OK");
        reply(request, SAM, A);
        open(request, 0);
        // The new reply is added on the server before the notification is sent.
        notifyNewReply(reply(request, SOFIA, "Cornflakes, with honey"));
        // The screen keeps the reply it was showing, but the count grows to 2 and the next button
        // is enabled.
        waitFor(() -> text(R.id.vip_replies_title).equals("Reply 1 of 2, from Sam"));
        assertTrue(activity.findViewById(R.id.vip_replies_next_button).isEnabled());

        // A request without replies; the notification of its first reply fills the empty screen.
        RequestRec unanswered = request("Which bus is this?", "OK");
        open(unanswered, 0);
        notifyNewReply(reply(unanswered, SAM, "It is the number 12"));
        waitFor(() -> shownTexts(activity).contains("It is the number 12"));
        assertFalse(activity.findViewById(R.id.vip_request_detail_no_replies).isShown());
    }

    @Test
    public void savesThePictureWithTheReplyAsItsDescription() throws Exception {
        RequestRec request = request(Q, "OK");
        reply(request, SAM, A);
        open(request, 0);
        // The media store as a device gives it to an app targeting SDK 25 (Robolectric's refuses _data).
        List<ContentValues> gallery = new ArrayList<>();
        // Every insert is kept in gallery and answered with a URI ending in "1"; queries return no
        // cursor.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues values) { gallery.add(values); return Uri.withAppendedPath(u, "1"); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        menu(R.id.vip_replies_save_reply);
        // The save dialog starts with the reply text as the description.
        assertEquals(A, findEditText(latestDialog().getWindow().getDecorView()).getText().toString());
        answer(BUTTON_POSITIVE);
        waitFor(() -> "Picture saved".equals(getTextOfLatestToast()));
        // The saved entry's description is the reply text, and the file at its DATA path holds
        // PICTURE.
        assertEquals(A, gallery.get(0).getAsString(DESCRIPTION));
        assertArrayEquals(PICTURE, Files.readAllBytes(new File(gallery.get(0).getAsString(DATA)).toPath()));

        synchronized (server) {
            server.uploads.remove(request.imageIds.get(0));  // the server answers 404
        }
        menu(R.id.vip_replies_save_reply);
        answer(BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("The picture could not be saved"));
        // The failed save added no gallery entry.
        assertEquals(1, gallery.size());
        // Closes the error alert before the next attempt.
        answer(BUTTON_POSITIVE);

        server.stop();  // a picture that cannot be downloaded
        menu(R.id.vip_replies_save_reply);
        answer(BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("The picture could not be saved"));
    }

    @Test
    public void reportsTheReplyOnceBlocksItsAuthorAndDeletesTheRequest() {
        RequestRec request = request(Q, "OK");
        ReplyRec reply = reply(request, SAM, "Buy a better camera");
        open(request, 0);
        menu(R.id.vip_replies_report_abuse);
        // The trailing space is trimmed, so the server receives "Rude".
        findEditText(latestDialog().getWindow().getDecorView()).setText("Rude ");
        answer(BUTTON_POSITIVE);
        waitFor(() -> "Thank you. Your report has been sent.".equals(getTextOfLatestToast()));
        // The only report names VERA as reporter, the reply as target, and the trimmed text.
        ReportRec report = server.reports.get(0);
        assertEquals(Arrays.asList(VERA, "reply", reply.id, "Rude"),
                Arrays.asList(report.reporterId, report.targetType, report.targetId, report.msg));
        menu(R.id.vip_replies_report_abuse);
        // A second report of the same reply is refused, and the count of reports stays at one.
        answer(BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("Already reported"));
        assertEquals(1, server.reports.size());

        menu(R.id.vip_replies_block_user);
        // The block dialog names the reply's author.
        assertTrue(dialogTexts().contains("Block Sam? You will no longer receive replies from this user."));
        answer(BUTTON_POSITIVE);
        waitFor(() -> dialogTexts().contains("User blocked"));
        // The block is stored under VERA's id and holds only SAM.
        assertEquals(Collections.singleton(SAM), server.blocks.get(VERA));

        menu(R.id.vip_replies_delete_request);
        answer(BUTTON_POSITIVE);
        // Deleting sets the request to CANCELED, and the history screen then lists it as
        // cancelled.
        waitFor(() -> status(request).equals("CANCELED"));
        VIPHistoryActivity history = Robolectric.buildActivity(VIPHistoryActivity.class).setup().get();
        waitFor(() -> shownTexts(history).contains("Cancelled"));
    }

    /** Opens the request's detail as a notification does; the screen before goes to the back. */
    private void open(RequestRec request, int replyID) {
        // Logs in only when nobody is logged in, so a test can open several screens in one
        // session.
        if (auth.loggedUser == null) logIn("vip.ok@example.com");
        // The screen gets a Request fetched from the server, not the record added here, so it sees
        // what the API returns.
        open(fetch(request.id), replyID);
    }

    private void open(Request request, int replyID) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VIPRequestDetailActivity.class)
                .putExtra("request", request).putExtra("replyID", replyID);
        // The earlier screen is stopped but not destroyed. Only the newest controller is kept, so
        // leave tears down just that one.
        if (controller != null) controller.pause().stop();
        controller = Robolectric.buildActivity(VIPRequestDetailActivity.class, intent).setup();
        activity = controller.get();
        settle();  // the calls of opening, such as marking the shown reply received, are done
    }

    /** Leaves the screen with back. */
    private void leave() {
        controller.pause().stop().destroy();
        // Cleared so the next open does not pause and stop a screen that is already destroyed.
        controller = null;
    }

    private void notifyNewReply(ReplyRec reply) {
        RemoteNotification notification = new RemoteNotification();
        notification.type = RemoteNotificationType.NEW_REPLY;
        // The notification carries the parent request as the server returns it now, plus the new
        // reply's id.
        notification.request = fetch(reply.requestId);
        notification.replyID = reply.id;
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("com.prinoto.onremotenotification").putExtra("remoteNotification", notification), null);
    }

    /** Waits until the app's API calls and their callbacks are done. */
    private void click(int id) {
        activity.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /**
     * star(n) clicks the rating bar's child at index n - 1, so star(3) clicks child 2.
     */
    private void star(int stars) {
        ((ViewGroup) activity.findViewById(R.id.vip_replies_rating_bar)).getChildAt(stars - 1).performClick();
        waitFor(() -> true);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
    }

    private void answer(int button) {
        ((AlertDialog) latestDialog()).getButton(button).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private List<String> dialogTexts() {
        // Texts of the newest dialog's whole window, buttons included, as the "No" and "Yes"
        // entries show.
        return shownTexts(latestDialog().getWindow().getDecorView());
    }

    private static EditText findEditText(View view) {
        // Depth-first search that returns the first EditText found, or null if there is none; for
        // a view that is no ViewGroup the loop does not run.
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private boolean received(ReplyRec reply) {
        // Reads under the server's lock, the same lock held where records are written.
        synchronized (server) { return reply.received; }
    }

    private String status(RequestRec request) {
        synchronized (server) { return request.status; }
    }

    /** An upload of Vera's; a recording gets its media info for the player. */
    private int upload(String contentType) {
        // Called only from request and reply, inside their lock on the server.
        UploadRec upload = new UploadRec();
        upload.id = nextId++;
        upload.ownerId = VERA;
        upload.contentType = contentType;
        upload.data = PICTURE;
        server.uploads.put(upload.id, upload);
        Uri url = Uri.parse(server.getBaseURL() + "/uploads/" + upload.id);
        // Every upload, images too, gets media info of a 4000 ms recording that is ready at once;
        // the playback test registers its own.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), url),
                new ShadowMediaPlayer.MediaInfo(4000, 0));
        return upload.id;
    }

    /** A request sent three hours ago, as text or (text null) as a recording. */
    private RequestRec request(String text, String status) {
        synchronized (server) {
            RequestRec request = new RequestRec();
            // Uploads take their ids before the request does. In a new test, request(null, ...)
            // gives the image 500, the recording 501 and the request 502.
            request.imageIds = Collections.singletonList(upload("image/png"));
            request.audioId = text == null ? upload("audio/mp4") : null;
            request.id = nextId++;
            request.authorId = VERA;
            request.textMsg = text == null ? "" : text;
            request.status = status;
            // Three hours and one minute back, shown as "3 hours ago".
            request.creation = new Date(System.currentTimeMillis() - 3 * 3600_000L - 60_000);
            server.requests.put(request.id, request);
            return request;
        }
    }

    /** A text reply, or (text null) a recorded one. */
    private ReplyRec reply(RequestRec request, int author, String text) {
        synchronized (server) {
            ReplyRec reply = new ReplyRec();
            // A recorded reply's upload takes its id before the reply does.
            reply.audioId = text == null ? upload("audio/mp4") : null;
            reply.id = nextId++;
            reply.requestId = request.id;
            reply.authorId = author;
            // A recorded reply keeps an empty text rather than null.
            reply.textMsg = text == null ? "" : text;
            server.replies.put(reply.id, reply);
            return reply;
        }
    }
}
