/*
 * Drives the VIP request screen in Robolectric against the test's API server. Each test opens
 * VipMainActivity and makes a request by taking or picking pictures and recording or typing a
 * question. It answers the dialogs, then checks what the server stored and which views, alerts and
 * toasts show. The helpers play the devices by reaching into shadows and fields: focus and
 * takeJpeg call the camera callbacks the activity registered, pick answers the gallery chooser
 * with a small JPEG, and record writes known bytes into the cached recording between press and
 * release. Every read or write of the server's maps happens inside synchronized (server).
 */
package com.prinoto.specular;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prinoto.api.Request;
import com.prinoto.api.User;
import com.prinoto.apiserver.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The VIP's request screen. The devices are Robolectric's: a back camera whose autofocus result and
 * JPEG the test hands over, the recorder and players, and the device clock, which the app's own
 * classes read once instrumented.
 */
@Config(instrumentedPackages = "com.prinoto.specular", shadows = VipMainActivityTest.BusyCamera.class)
public class VipMainActivityTest extends PrinoToTestBase {

    /** A camera that another app holds when busy is set. */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static, so it is shared by every camera and every test; setUpDevices resets it to false
         * so a test that sets it cannot leak into the next.
         */
        static boolean busy;

        /**
         * Replaces Camera.open for the whole test class; when busy is false it defers to the stock
         * shadow.
         */
        @Implementation
        protected static Camera open(int cameraId) {
            if (busy) throw new RuntimeException("Fail to connect to camera service");
            return ShadowCamera.open(cameraId);
        }
    }

    /**
     * Both start with the JPEG start-of-image marker 0xFF 0xD8 and differ only in the third byte,
     * so the upload checks can tell which picture landed in which image slot.
     */
    private static final byte[] JPEG_1 = {(byte) 0xFF, (byte) 0xD8, 1}, JPEG_2 = {(byte) 0xFF, (byte) 0xD8, 2};
    /**
     * record writes these bytes into the recording file, and the send test expects them back as
     * the audio upload's body.
     */
    private static final byte[] VOICE = "voice".getBytes();
    private static final String QUESTION = "What colour is this shirt?";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener with every media player shadow; the reply-sound check clears
     * it first so index 0 is the player made for that notification.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so a test can drive the lifecycle on to pause, stop and destroy.
     */
    private ActivityController<VipMainActivity> controller;
    private VipMainActivity activity;
    /**
     * Read from the activity's mCamera field in open; focus and takeJpeg act on it.
     */
    private Camera camera;

    @Before
    public void setUpDevices() {
        logIn("vip.ok@example.com");
        // Grants both runtime permissions so the screen can open the camera and recorder.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Set to true here so every test starts with a camera; the no-camera test turns it off
        // itself.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.clearCameraInfo();
        // Exactly one camera, id 0, with a default CameraInfo whose facing field is 0, that is
        // CAMERA_FACING_BACK.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        BusyCamera.busy = false;
        // MediaInfo(100, 0) gives every source a 100 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void sendsAVoiceRequestWithTwoPicturesAndATypedOneFromTheGallery() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        shoot(R.id.vip_main_additional_picture_button, JPEG_2);
        // A 3000 ms hold is over the limit that rejects record(2000) in the short-audio test, so
        // the send confirmation follows.
        record(3000);
        assertAlert(R.string.vip_main_send_request_confirmation_alert_title);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(R.id.vip_main_waiting_for_replies_view));
        assertEquals(text(R.string.vip_main_request_sent_toast), ShadowToast.getTextOfLatestToast());
        // imageIds keeps shooting order: slot 0 holds the first picture's upload, slot 1 the
        // additional one.
        ApiServer.RequestRec voice = lastRequest();
        synchronized (server) {
            assertArrayEquals(JPEG_1, server.uploads.get(voice.imageIds.get(0)).data);
            assertArrayEquals(JPEG_2, server.uploads.get(voice.imageIds.get(1)).data);
            assertArrayEquals(VOICE, server.uploads.get(voice.audioId).data);
            assertEquals("audio/mp4", server.uploads.get(voice.audioId).contentType);
        }

        // The second request goes through the gallery. After the first pick, the additional
        // picture button reads as an upload button rather than a camera one.
        click(R.id.vip_main_new_request_button);
        pick(R.id.vip_main_upload_from_gallery_button);
        assertEquals(text(R.string.vip_main_upload_additional_picture_button), shownText(R.id.vip_main_additional_picture_button));
        pick(R.id.vip_main_additional_picture_button);
        type(QUESTION);
        // type has already confirmed the typing dialog; this confirms the send.
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(R.id.vip_main_waiting_for_replies_view));
        ApiServer.RequestRec typed = lastRequest();
        assertEquals(QUESTION, typed.textMsg);
        assertEquals(2, typed.imageIds.size());
        // A typed request carries its text and no audio id.
        assertNull(typed.audioId);
        assertEquals(2, server.requests.size());

        auth.loggedUser = null; // logIn waits for a user
        // The sighted account asks the server for a request meant for it. The checks expect the
        // first, voice request with its images and audio.
        logIn("sighted.ok@example.com");
        Request[] forMe = new Request[1];
        auth.loggedUser.getRequestForMe(new User.GetRequestCallback() {
            @Override
            public void onSuccess(Request request) {
                forMe[0] = request;
            }
        });
        waitFor(() -> forMe[0] != null);
        assertEquals(voice.imageIds, forMe[0].getImagesIDs());
        assertEquals(voice.audioId, forMe[0].audioID);
    }

    @Test
    public void withoutACameraOrWhenItCannotStartTheCameraAlertShows() {
        // With no camera feature the alert is already up when setup returns, so it is asserted at
        // once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        activity = Robolectric.buildActivity(VipMainActivity.class).setup().get();
        assertAlert(R.string.vip_main_camera_error_alert_title);
        latestDialog().dismiss();

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // Here the failure comes from Camera.open, so the alert is waited for, the preview stays
        // without a surface view and the take button only toasts that the camera is not ready.
        BusyCamera.busy = true;
        activity = Robolectric.buildActivity(VipMainActivity.class).setup().get();
        waitForAlert(R.string.vip_main_camera_error_alert_title);
        assertEquals(0, ((FrameLayout) activity.findViewById(R.id.vip_main_video_preview)).getChildCount());
        click(R.id.vip_main_take_picture_button);
        assertEquals(text(R.string.vip_main_camera_not_ready_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autofocusIsTriedFiveTimesThenGivesUp() {
        open();
        // Tapping asks for autofocus but shows no toast until the first result comes back.
        click(R.id.vip_main_take_picture_button);
        assertEquals(0, ShadowToast.shownToastCount());
        focus(false);
        assertEquals(text(R.string.vip_main_focusing_toast), ShadowToast.getTextOfLatestToast());
        // Attempts 2 to 5 follow the first failure, five failures in all.
        for (int attempt = 2; attempt <= 5; attempt++) {
            focus(false);
        }
        assertEquals(text(R.string.vip_main_autofocus_unsuccessful_toast), ShadowToast.getTextOfLatestToast());
        // focus clears this field before each call, so null means the app made no sixth autofocus
        // request.
        assertNull(ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback"));
        // Giving up returns to media selection and uploads nothing.
        assertTrue(shown(R.id.vip_main_select_media_view));
        assertEquals(0, uploads());

        click(R.id.vip_main_take_picture_button);
        // One failure then a success is enough for the app to take the picture and upload it.
        focus(false);
        focus(true);
        takeJpeg(JPEG_1);
        waitFor(() -> uploads() == 1 && shown(R.id.vip_main_request_creation_view));
    }

    @Test
    public void aTapOrAVoiceQuestionUnderTwoAndAHalfSecondsIsNotSent() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        View button = activity.findViewById(R.id.vip_main_record_request_button);
        // Down and up at once: a tap, not a hold.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idleFor(200);
        assertAlert(R.string.vip_main_keep_pressed_alert_title);
        answer(AlertDialog.BUTTON_POSITIVE);

        // The hold lasts 400 + 2000 = 2400 ms, under 2.5 s, so the audio is refused and the button
        // goes back to its tap-and-hold label.
        record(2000);
        assertAlert(R.string.vip_main_request_audio_too_short_alert_title);
        assertTrue(shown(R.id.vip_main_request_creation_view));
        assertEquals(text(R.string.vip_main_tap_and_hold_button), shownText(R.id.vip_main_record_request_button));
        // Only the picture is on the server, and no request was made.
        assertEquals(1, uploads());
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aTypedQuestionUnderFourWordsReopensTheTypingWithTheText() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        // Three words, one under the limit.
        type("What is this");
        assertAlert(R.string.vip_main_short_textual_request_error_alert_title);
        answer(AlertDialog.BUTTON_POSITIVE);
        // OK on the short-text alert reopens the typing dialog with the same text still in its
        // field.
        EditText edit = find(latestDialog().getWindow().getDecorView(), EditText.class);
        assertEquals("What is this", edit.getText().toString());
        // Makes it four words, so confirming now leads to the send confirmation.
        edit.append(" shirt?");
        answer(AlertDialog.BUTTON_POSITIVE);
        assertAlert(R.string.vip_main_send_request_confirmation_alert_title);
    }

    @Test
    public void aSendThatGetsNoAnswerOffersToTryAgain() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        // Stopping the server before the send makes the send fail and offers a retry.
        server.stop();
        type(QUESTION);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForAlert(R.string.vip_main_send_request_error_alert_title);

        // Restarted on the same port, parsed from the base URL, so the app's stored address still
        // reaches it; OK on the error alert resends.
        server.start(Uri.parse(server.getBaseURL()).getPort());
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(R.id.vip_main_waiting_for_replies_view));
        assertEquals(QUESTION, lastRequest().textMsg);
        assertEquals(1, lastRequest().imageIds.size());
    }

    @Test
    public void cancellingAsksThenDeletesEveryUploadedPictureAndAudio() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        shoot(R.id.vip_main_additional_picture_button, JPEG_2);
        click(R.id.vip_main_cancel_request_button);
        assertAlert(R.string.vip_main_cancel_request_confirmation_alert_title);
        // Declining keeps both uploads on the server.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, uploads());
        click(R.id.vip_main_cancel_request_button);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletes both uploads, then toasts that the request was canceled.
        waitFor(() -> uploads() == 0 && text(R.string.vip_main_cancel_request_canceled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(R.id.vip_main_select_media_view));

        // After a failed send the audio is on the server too
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        record(3000);
        // Only the picture is uploaded at this point, since audio uploads after the send is
        // confirmed, so index 0 is that picture; its absence makes the send fail.
        ApiServer.UploadRec picture = lose(0);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForAlert(R.string.vip_main_send_request_error_alert_title);
        // Putting the picture back shows both uploads, picture and audio, on the server; declining
        // the retry must delete them both.
        restore(picture);
        assertEquals(2, uploads());
        answer(AlertDialog.BUTTON_NEGATIVE);
        waitFor(() -> uploads() == 0 && shown(R.id.vip_main_select_media_view));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void aFailedUploadBringsTheButtonsBackAndStopsTheTicking() {
        open();
        // Saved before stopping, since the restart must reuse the same port.
        int port = Uri.parse(server.getBaseURL()).getPort();
        server.stop();
        click(R.id.vip_main_take_picture_button);
        focus(true);
        takeJpeg(JPEG_1);
        // A failed picture upload alerts and returns to media selection.
        waitForAlert(R.string.vip_main_uploading_picture_error_alert_title);
        assertTrue(shown(R.id.vip_main_select_media_view));

        server.start(port);
        answer(AlertDialog.BUTTON_POSITIVE);
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        record(3000);
        // Stopped after recording but before confirming, so the audio upload fails.
        server.stop();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitForAlert(R.string.vip_main_uploading_audio_error_alert_title);
        assertTrue(shown(R.id.vip_main_request_creation_view));
        // Reads the private ticking sound and its mIsRunning flag; false means the progress
        // ticking stopped with the failure.
        assertFalse(ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mProgressTickingSound"), "mIsRunning"));
    }

    @Test
    public void leavingTheScreenFreesTheCameraAndItsNotificationReceiver() {
        open();
        Camera first = camera;
        // Running the rest of the lifecycle must release the camera.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(first).isReleased());

        open();  // the screen again
        // Counts receivers for the remote-notification action whose class name starts with
        // VipMainActivity's, which takes in its nested and anonymous classes. A count of 1 means
        // the destroyed screen's receiver is gone and only the new one is left.
        long receivers = shadowOf(app).getReceiversForIntent(new Intent("com.prinoto.onremotenotification")).stream()
                .filter(receiver -> receiver.getClass().getName().startsWith(VipMainActivity.class.getName())).count();
        assertEquals(1, receivers);
    }

    @Test
    public void moreOpenRequestsThanTheLimitGiveTheLimitAlert() {
        server.requestsLimit = 0; // so this one is over it
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        type(QUESTION);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Over the limit, the alert shows, the screen returns to media selection and the server
        // keeps no request.
        waitForAlert(R.string.vip_main_sending_request_limit_exceeded_error_alert_title);
        assertTrue(shown(R.id.vip_main_select_media_view));
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void whileWaitingRepliesAreCountedShownAndSounded() {
        open();
        shoot(R.id.vip_main_take_picture_button, JPEG_1);
        type(QUESTION);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(R.id.vip_main_waiting_for_replies_view));
        int id = lastRequest().id;

        synchronized (server) {
            // Marks user 10 as replying to this request; the screen learns of it only from the
            // notification below.
            server.requests.get(id).replying.add(10);
        }
        notify(RemoteNotificationType.REQUEST_UPDATED, fetch(id));
        assertEquals(text(R.string.vip_main_request_status_one_replying), shownText(R.id.vip_main_waiting_for_replies_label));
        // While someone is only replying there is no reply to show.
        assertFalse(shown(R.id.vip_main_waiting_for_replies_show_replies));

        ApiServer.ReplyRec reply = new ApiServer.ReplyRec();
        reply.id = 900;
        reply.requestId = id;
        reply.authorId = 10;
        reply.textMsg = "A red shirt with white stripes";
        synchronized (server) {
            server.replies.put(reply.id, reply);
        }
        notify(RemoteNotificationType.REQUEST_UPDATED, fetch(id));
        // With one stored reply the label changes and a link to view the reply appears.
        assertEquals(text(R.string.vip_main_request_status_one_replied), shownText(R.id.vip_main_waiting_for_replies_label));
        assertEquals(text(R.string.vip_main_request_status_view_reply), shownText(R.id.vip_main_waiting_for_replies_show_replies));
        click(R.id.vip_main_waiting_for_replies_show_replies);
        // The link starts VIPRequestDetailActivity with the request, whose requestID must match.
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIPRequestDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, (int) ((Request) detail.getParcelableExtra("request")).requestID);

        players.clear();
        notify(RemoteNotificationType.NEW_REPLY, fetch(id));
        // A new-reply notification starts a sound: the first player made after the clear is
        // started.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        // The next request waits for its own replies.
        click(R.id.vip_main_new_request_button);
        pick(R.id.vip_main_upload_from_gallery_button);
        type(QUESTION);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shown(R.id.vip_main_waiting_for_replies_view));
        // The new request starts from the waiting label, with no link from the earlier reply.
        assertEquals(text(R.string.vip_main_request_status_waiting_for_replies), shownText(R.id.vip_main_waiting_for_replies_label));
        assertFalse(shown(R.id.vip_main_waiting_for_replies_show_replies));
    }

    // ---- The screen, the devices and the server ----

    private void open() {
        // setup runs create, start and resume; the preview surface may be added afterwards, hence
        // the wait.
        controller = Robolectric.buildActivity(VipMainActivity.class).setup();
        activity = controller.get();
        FrameLayout preview = activity.findViewById(R.id.vip_main_video_preview);
        waitFor(() -> preview.getChildCount() == 1);
        assertTrue(preview.getChildAt(0) instanceof CameraPreviewSurfaceView);
        // Private field read so the device helpers can work on the same camera the screen opened.
        camera = ReflectionHelpers.getField(activity, "mCamera");
    }

    /** Takes a picture that focuses at once, with the take or the additional picture button. */
    private void shoot(int button, byte[] jpeg) {
        // Counting first lets this work when earlier uploads exist; it waits for one more upload
        // and the request creation view.
        int before = uploads();
        click(button);
        focus(true);
        takeJpeg(jpeg);
        waitFor(() -> uploads() == before + 1 && shown(R.id.vip_main_request_creation_view));
    }

    /** The autofocus result the camera hands to the callback the app asked for. */
    private void focus(boolean success) {
        // The camera shadow keeps the callback the app passed to autoFocus in this field. Clearing
        // it before the call means any retry by the app stores a fresh one, which the next focus
        // call asserts on.
        Camera.AutoFocusCallback callback = ReflectionHelpers.getField(shadowOf(camera), "autoFocusCallback");
        assertNotNull("autofocus asked", callback);
        ReflectionHelpers.setField(shadowOf(camera), "autoFocusCallback", null);
        callback.onAutoFocus(success, camera);
    }

    private void takeJpeg(byte[] jpeg) {
        // The callback stored in the camera's mJpegCallback field, handed the given bytes as the
        // taken picture.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
    }

    private void pick(int button) {
        // An 8 by 6 bitmap compressed at quality 90 gives real JPEG bytes for the content resolver
        // to serve.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // Ending the URI with the current upload count gives each pick in a test its own URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + uploads());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));
        int before = uploads();
        click(button);
        // The button starts a chooser for result that wraps an ACTION_GET_CONTENT intent, and the
        // result carries the registered URI back.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> uploads() == before + 1 && shown(R.id.vip_main_request_creation_view));
    }

    /** Holds the record button for the time given; the microphone's bytes go into the recording file. */
    private void record(long millis) {
        View button = activity.findViewById(R.id.vip_main_record_request_button);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // After 400 ms the button must show the recording label, so recording has started and its
        // file exists.
        idleFor(400);
        assertEquals(text(R.string.vip_main_recording_in_progress), shownText(R.id.vip_main_record_request_button));
        // Overwrites each cached file named with the com_prinoto_audio prefix with VOICE, so the
        // audio upload's body is known.
        for (File file : activity.getCacheDir().listFiles((dir, name) -> name.startsWith("com_prinoto_audio"))) {
            try {
                Files.write(file.toPath(), VOICE);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        // The total hold is 400 + millis: 3400 ms for record(3000), 2400 ms for record(2000).
        idleFor(millis);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Runs the work posted by the release.
        idleFor(0);
    }

    /**
     * Opens the typing dialog, fills it and confirms it; callers answer whatever dialog comes
     * next.
     */
    private void type(String question) {
        click(R.id.vip_main_type_request_button);
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText(question);
        answer(AlertDialog.BUTTON_POSITIVE);
    }

    private void notify(RemoteNotificationType type, Request request) {
        RemoteNotification notification = new RemoteNotification();
        notification.type = type;
        notification.request = request;
        // Sent as an ordered broadcast limited to the app's own package, with the notification in
        // the remoteNotification extra; idling afterwards delivers it.
        app.sendOrderedBroadcast(new Intent("com.prinoto.onremotenotification").setPackage(app.getPackageName())
                .putExtra("remoteNotification", notification), null);
        idleFor(0);
    }

    /** The server loses the upload at this index, as if it had been removed there. */
    private ApiServer.UploadRec lose(int index) {
        synchronized (server) {
            return server.uploads.remove(new ArrayList<>(server.uploads.keySet()).get(index));
        }
    }

    private void restore(ApiServer.UploadRec upload) {
        synchronized (server) {
            server.uploads.put(upload.id, upload);
        }
    }

    private ApiServer.RequestRec lastRequest() {
        synchronized (server) {
            // The last of the map's values, taken under the lock.
            List<ApiServer.RequestRec> requests = new ArrayList<>(server.requests.values());
            return requests.get(requests.size() - 1);
        }
    }

    private int uploads() {
        synchronized (server) {
            return server.uploads.size();
        }
    }

    private void click(int id) {
        // Idling after the click runs whatever the click posted.
        activity.findViewById(id).performClick();
        idleFor(0);
    }

    private void answer(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        // Idles so the button's posted work runs before the next check.
        idleFor(0);
    }

    private void assertAlert(int title) {
        assertTrue(latestDialog().isShowing());
        // On failure the message lists every text the dialog shows.
        assertTrue(dialogTexts().toString(), dialogTexts().contains(text(title)));
    }

    private void waitForAlert(int title) {
        // The null check lets this poll before any dialog exists.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && dialogTexts().contains(text(title)));
    }

    private List<String> dialogTexts() {
        return shownTexts(latestDialog().getWindow().getDecorView());
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String shownText(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return app.getString(id);
    }
}
