/*
 * Robolectric tests of the profile screen against the in-process API server of PrinoToTestBase;
 * its maps are read and seeded under its monitor. Each test logs in a seed account and seeds
 * records through small helpers (uploads, requests, replies) that take ids from one counter. It
 * then opens the profile and polls with waitFor until toasts, texts or loaded bitmaps show the
 * expected state. Finally it checks both the screen and the server's records. Picture loads only
 * complete as the polls move the clock forward.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.prinoto.apiserver.ApiServer.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The profile, opened as the drawer header opens it, on seed accounts.
 */
public class DetailedProfileActivityTest extends PrinoToTestBase {
    /**
     * Seed user ids: Marco is the "vip.company" account and Sam the "sighted.ok" account.
     */
    private static final int MARCO = 2, SAM = 10;
    /**
     * Records made here start at 500, and every helper takes the next id. One test depends on
     * knowing the id of an upload before it exists.
     */
    private int nextId = 500;

    @Test
    public void vipWithACompanySeesDetailsAndChangesBioAndLanguage() {
        synchronized (server) {
            // Marco's company gets a logo 5 px wide; that width later shows the real bitmap has
            // loaded rather than a placeholder.
            server.users.get(MARCO).company.invertedLogoMediaID = upload(MARCO, 5);
        }
        // A single request makes the requests counter read "1".
        request();
        DetailedProfileActivity activity = open("vip.company@example.com");
        assertEquals(asList("Marco Business", "1", "Requests", "Works for Acme Vision.", "English"), texts(activity,
                R.id.user_profile_name, R.id.user_profile_number_of_requests_counter, R.id.user_profile_number_of_requests_label,
                R.id.user_profile_biography, R.id.user_profile_primary_language));
        assertFalse(activity.findViewById(R.id.user_profile_number_of_points).isShown());
        assertCompleteness(activity, 27); // 10 + a 22-letter bio
        assertEquals(R.drawable.default_profile, shadowOf(picture(activity).getDrawable()).getCreatedFromResId());
        assertEquals(0xFF1E88E5, ((ColorDrawable) activity.findViewById(R.id.user_profile_bsb_logo_container).getBackground()).getColor());
        assertEquals(asList("Your replies are provided by Acme Vision."), texts(activity, R.id.user_profile_bsb_desc));
        ImageView logo = activity.findViewById(R.id.user_profile_bsb_logo);
        // advanced() moves the clock on every poll so the loader can deliver.
        waitFor(() -> advanced() && logo.getDrawable() instanceof BitmapDrawable && width(logo) == 5);

        // The first click opens the bio for editing; the second, after the new text is in, saves
        // it.
        activity.findViewById(R.id.user_profile_biography_edit_button).performClick();
        ((TextView) activity.findViewById(R.id.user_profile_biography)).setText("Cooks pasta for friends.");
        activity.findViewById(R.id.user_profile_biography_edit_button).performClick();
        waitFor(() -> "Bio saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Cooks pasta for friends.", user(MARCO).bio);
        assertCompleteness(activity, 29);

        activity.findViewById(R.id.user_profile_primary_language).performClick();
        Spinner spinner = find(latestDialog().getWindow().getDecorView(), Spinner.class);
        // Three languages offered, with the current one preselected.
        assertEquals(asList(3, "English"), asList(spinner.getCount(), spinner.getSelectedItem()));
        // The test chooses by label, not position, so the order of the languages doesn't matter.
        for (int i = 0; i < spinner.getCount(); i++) if ("Italiano".equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        ((AlertDialog) latestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> "Primary language saved".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("it", user(MARCO).lang);
        // The change must reach both the server's record and the locally held user.
        assertEquals("it", auth.loggedUser.lang.code);
        assertEquals(asList("Italiano"), texts(activity, R.id.user_profile_primary_language));
    }

    @Test
    public void sightedSeesCountersUploadsAndRemovesPictureAndRefreshes() throws Exception {
        // Points are 10 + 2 × rating, so a rating of 5 gives the "20" checked below.
        reply(5);
        DetailedProfileActivity activity = open("sighted.ok@example.com");
        assertEquals(asList("1", "Replies", "20"), texts(activity, R.id.user_profile_number_of_requests_counter,
                R.id.user_profile_number_of_requests_label, R.id.user_profile_number_of_points_counter));
        assertFalse(activity.findViewById(R.id.user_profile_bsb).isShown());
        assertCompleteness(activity, 22); // 10 + a 14-letter bio

        pictureAction(activity, "Choose from gallery");
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        // The picker arrives wrapped in a chooser; the GET_CONTENT request is its EXTRA_INTENT.
        Intent asked = gallery.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(asList(Intent.ACTION_GET_CONTENT, "image/*"), asList(asked.getAction(), asked.getType()));
        // The host's MediaStore makes the picked picture's bitmap.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        waitFor(() -> "Profile picture updated".equals(ShadowToast.getTextOfLatestToast()));
        // Kept so that removing the picture can be checked to delete this upload.
        Integer mediaId = user(SAM).profilePictureMediaID;
        // The picked image reaches the server as JPEG.
        assertEquals("image/jpeg", upload(mediaId).contentType);
        // Kept to check that the picture shown after the refresh is the same one, now served back
        // by the server.
        int width = width(picture(activity));
        // The picture adds 50 to completeness: 22 becomes 72, and removing it gives 22 again.
        assertCompleteness(activity, 72);

        // Pull to refresh reloads /me: a new rated reply, and the picture as the server serves it.
        reply(3);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.user_profile_swipe_refresh);
        // The refresh listener is fired directly by reading SwipeRefreshLayout's private mListener
        // field through reflection.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The second reply, rated 3, adds 10 + 2 × 3 = 16, so the points go from 20 to 36.
        waitFor(() -> texts(activity, R.id.user_profile_number_of_points_counter).equals(asList("36")) && !swipe.isRefreshing());
        assertEquals(asList("2"), texts(activity, R.id.user_profile_number_of_requests_counter));
        waitForPicture(activity, width);

        pictureAction(activity, "Remove picture");
        waitFor(() -> "Profile picture removed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user(SAM).profilePictureMediaID);
        // Removing the picture also deletes its upload on the server.
        assertNull(upload(mediaId));
        assertEquals(R.drawable.default_profile, shadowOf(picture(activity).getDrawable()).getCreatedFromResId());
        assertCompleteness(activity, 22);
    }

    @Test
    public void aTappedBioIsSavedOnLeavingItAndATooLongOneFails() {
        TextView bio = open("sighted.ok@example.com").findViewById(R.id.user_profile_biography);
        // 201 characters is one over the 200 limit; the second text is a valid bio.
        for (String typed : new String[] {new String(new char[201]).replace('\0', 'a'), "Glad to help."}) {
            bio.performClick();
            assertTrue(bio.requestFocus());
            bio.setText(typed);
            // Losing focus is what saves a bio that was tapped for editing.
            bio.clearFocus();
            waitFor(() -> ShadowToast.shownToastCount() > 0);
            assertEquals(typed.length() > 200 ? "The bio could not be saved" : "Bio saved", ShadowToast.getTextOfLatestToast());
            // A refused bio leaves the seed text "Happy to help." on the server.
            assertEquals(typed.length() > 200 ? "Happy to help." : typed, user(SAM).bio);
            // Clearing the toasts makes the next pass wait for a fresh one.
            ShadowToast.reset();
        }
    }

    @Test
    public void aPictureThatCannotLoadIsRetriedByTappingTheText() {
        synchronized (server) {
            // No helper has run yet, so nextId is the id the coming upload will take; for now the
            // picture can't load.
            server.users.get(SAM).profilePictureMediaID = nextId; // the next upload: not on the server yet
        }
        DetailedProfileActivity activity = open("sighted.ok@example.com");
        View cantLoad = activity.findViewById(R.id.user_profile_image_cannot_load_text);
        waitFor(() -> advanced() && cantLoad.isShown());
        // The edit button stays hidden while the picture has failed.
        assertFalse(activity.findViewById(R.id.user_profile_image_edit_button).isShown());

        // The upload takes that same id, so the retry finds a 6 px picture.
        upload(SAM, 6);
        cantLoad.performClick();
        waitForPicture(activity, 6);
        assertFalse(cantLoad.isShown());
    }

    @Test
    public void savingALanguageBeforeTheLanguagesHaveArrivedChangesNothing() {
        logIn("sighted.ok@example.com");
        // Stopped after login, so the list of languages gets no answer.
        server.stop(); // the languages never arrive
        // Unlike open(), nothing is settled here, so the screen has only its preloaded language.
        DetailedProfileActivity activity = Robolectric.buildActivity(DetailedProfileActivity.class).setup().get();
        activity.findViewById(R.id.user_profile_primary_language).performClick();
        ((AlertDialog) latestDialog()).getButton(BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(asList("English"), texts(activity, R.id.user_profile_primary_language));
    }

    /** Opens the profile as the drawer header does, and lets the screen's calls be answered. */
    private DetailedProfileActivity open(String email) {
        logIn(email);
        DetailedProfileActivity activity = Robolectric.buildActivity(DetailedProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DetailedProfileActivity.class)).setup().get();
        settle();
        return activity;
    }

    private void pictureAction(DetailedProfileActivity activity, String item) {
        activity.findViewById(R.id.user_profile_image_edit_button).performClick();
        ListView items = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // The view argument may be null; position and id are both the row index.
            if (item.equals(items.getItemAtPosition(i).toString())) items.performItemClick(null, i, i);
        }
    }

    /** Picasso delivers on the clock, which only moves when the test moves it. */
    private static boolean advanced() {
        // Each call moves the clock 100 ms. It returns true so that it can lead a && chain inside
        // a waitFor condition.
        idleFor(100);
        return true;
    }

    private void waitForPicture(DetailedProfileActivity activity, int width) {
        // The edit button shows only after a picture has loaded, as the cannot-load test checks.
        waitFor(() -> advanced() && activity.findViewById(R.id.user_profile_image_edit_button).isShown()
                && picture(activity).getDrawable() instanceof BitmapDrawable && width(picture(activity)) == width);
    }

    private static int width(ImageView image) {
        return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
    }

    private static void assertCompleteness(DetailedProfileActivity activity, int percent) {
        assertEquals(asList("Profile " + percent + "% complete"), texts(activity, R.id.user_profile_completeness_label));
        assertEquals(percent, ((ProgressBar) activity.findViewById(R.id.user_profile_completeness_progress_bar)).getProgress());
    }

    private static ImageView picture(Activity activity) {
        return activity.findViewById(R.id.user_profile_image);
    }

    private static List<String> texts(Activity activity, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) activity.findViewById(id)).getText().toString());
        return texts;
    }

    private UserRec user(int id) {
        synchronized (server) {
            return server.users.get(id);
        }
    }

    private UploadRec upload(int id) {
        synchronized (server) {
            return server.uploads.get(id);
        }
    }

    /** A PNG picture of size x size pixels owned by the user. */
    private int upload(int owner, int size) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The bitmap is blank; only its size matters to the checks.
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        UploadRec upload = new UploadRec();
        upload.id = nextId++;
        upload.ownerId = owner;
        upload.contentType = "image/png";
        upload.data = png.toByteArray();
        synchronized (server) {
            server.uploads.put(upload.id, upload);
        }
        return upload.id;
    }

    /** A request by Marco (the server counts requests, it shows none of them here). */
    private RequestRec request() {
        RequestRec request = new RequestRec();
        request.id = nextId++;
        request.authorId = MARCO;
        // No pictures, so the request adds to Marco's counter only.
        request.imageIds = Collections.emptyList();
        request.textMsg = "What is on this plate?";
        synchronized (server) {
            server.requests.put(request.id, request);
        }
        return request;
    }

    /** Sam's reply to a new request, rated as the server rates. */
    private void reply(int rating) {
        ReplyRec reply = new ReplyRec();
        reply.id = nextId++;
        // Every reply answers a request of its own, so two replies make the counter read "2".
        reply.requestId = request().id;
        reply.authorId = SAM;
        reply.textMsg = "A plate of spaghetti with tomato sauce";
        reply.rating = rating;
        reply.pointsDelta = 10 + 2 * rating;
        synchronized (server) {
            server.replies.put(reply.id, reply);
        }
    }
}
