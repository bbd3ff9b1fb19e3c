/*
 * Drives the sighted user's reply history and reply-detail screens under Robolectric against the
 * test server, whose record maps the helpers fill directly. Records get ids from one shared
 * counter and are put into the server's maps under its lock. openHistory logs in and starts the
 * list. openDetail clicks a row, round-trips the started intent through a Parcel and starts the
 * detail activity from that copy. Assertions then read views and, through waitForServer, the
 * server's records, which the server thread also changes.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.Parcel;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.prinoto.api.Reply;
import com.prinoto.api.Request;
import com.prinoto.apiserver.ApiServer.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * sighted.ok@example.com's replies to vip.ok@example.com's requests, and a reply's detail.
 */
public class SightedHistoryActivityTest extends PrinoToTestBase {
    /**
     * User ids of the request author and of the logged-in replier; reports and blocks are checked
     * against them.
     */
    private static final int VERA = 1, SAM = 10;
    /**
     * One counter for uploads, requests and replies, so every record the test makes gets a
     * distinct id.
     */
    private int nextId = 500;

    @Test
    public void listsMyRepliesAndTheDetailDeletesReportsBlocksAndInforms() {
        // Rating 5 gives pointsDelta 10 + 2 * 5 = 20; the bus reply below, rated 3, gives 16.
        ReplyRec gold = reply(request("What colour is this shirt?", null, 2), "The shirt is dark blue", null, 5);
        reply(request("Which bus is this?", null, 1), "It is the number 12", null, 3);
        ListView list = openHistory(2);
        // The later-made bus reply is expected in row 0, with +16 and the silver star for rating
        // 3. Row 1 is the rating-5 reply, with +20 and star_5.
        assertRow(list.getChildAt(0), "+16", R.color.PrinoToColor, R.drawable.star_silver);
        assertRow(list.getChildAt(1), "+20", R.color.PrinoToColor, R.drawable.star_5);
        // The request's picture as the server serves it (Picasso delivers on the clock, which
        // only moves when the test moves it).
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.sighted_history_request_preview);
        // Polls until the placeholder is replaced by a bitmap 8 pixels wide, the size request()
        // draws its PNG at.
        waitFor(() -> {
            idleFor(100);
            return shadowOf(thumbnail.getDrawable()).getCreatedFromResId() != R.drawable.picture_placeholder
                    && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 8;
        });

        SightedReplyDetailActivity detail = openDetail(list, 1);
        assertEquals("Request by Vera", detail.getTitle().toString());
        assertTrue(shownTexts(detail).containsAll(asList("What colour is this shirt?", "Your reply", "The shirt is dark blue", "+20")));
        // Two pages, matching the two pictures request() uploaded for this request.
        assertEquals(2, ((MultiTouchViewPager) detail.findViewById(R.id.sighted_request_multitouch_view_pager)).getAdapter().getCount());
        assertStar(detail.findViewById(R.id.sighted_reply_detail_rating_star), R.drawable.star_5);

        // Delete asks for confirmation. Only after the positive button does the server mark the
        // reply CANCELED, and the screen then swaps to the deleted-reply view.
        shadowOf(detail).clickMenuItem(R.id.sighted_reply_detail_popup_menu_delete);
        confirm();
        waitForServer(() -> gold.status.equals("CANCELED"));
        waitFor(() -> detail.findViewById(R.id.sighted_reply_detail_deleted_reply_container).isShown());
        assertFalse(detail.findViewById(R.id.sighted_reply_detail_reply_container).isShown());

        shadowOf(detail).clickMenuItem(R.id.sighted_reply_detail_popup_menu_report);
        // The report dialog's text field carries the reason, which the server stores as the report
        // message.
        find(latestDialog().getWindow().getDecorView(), EditText.class).setText("Offensive picture");
        confirm();
        waitForServer(() -> server.reports.size() == 1);
        ReportRec report = server.reports.get(0);
        // The report targets the request the reply answered, not the reply itself.
        assertEquals(asList(SAM, "request", gold.requestId, "Offensive picture"),
                asList(report.reporterId, report.targetType, report.targetId, report.msg));

        shadowOf(detail).clickMenuItem(R.id.sighted_reply_detail_popup_menu_block);
        confirm();
        // Blocks are stored as a set of blocked user ids per blocker. getOrDefault keeps the check
        // false rather than failing before the first block arrives.
        waitForServer(() -> server.blocks.getOrDefault(SAM, Collections.emptySet()).contains(VERA));

        shadowOf(detail).clickMenuItem(R.id.sighted_reply_detail_popup_menu_info);
        // Parcelled so the Request extra is read back as the next activity would receive it.
        Intent info = parcelled(shadowOf(detail).getNextStartedActivity());
        assertEquals(SightedRequestInfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals(gold.requestId, (int) ((Request) info.getParcelableExtra("request")).requestID);
    }

    @Test
    public void noRepliesUntilARefreshBringsAGreyStarlessCancelledOne() {
        // With no rows the wait in openHistory ends at once, so the empty view is awaited
        // separately here.
        ListView list = openHistory(0);
        View noReplies = ((Activity) list.getContext()).findViewById(R.id.sighted_history_no_replies);
        waitFor(noReplies::isShown);
        assertFalse(list.isShown());

        ReplyRec poor = reply(request("What does this sign say?", null, 1), "No idea really sorry", null, 2);
        synchronized (server) {
            poor.pointsDelta = 9; // as a server that takes points away would
            poor.status = "CANCELED";
        }
        // The list sits inside the swipe layout, whose refreshing flag tells when the reload has
        // finished.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        ((SightedHistoryActivity) list.getContext()).onRefresh();
        // Both conditions are needed, since the row can appear before the spinner stops.
        waitFor(() -> list.getChildCount() == 1 && !swipe.isRefreshing());
        assertFalse(noReplies.isShown());
        // With status CANCELED the row is grey and has no star, even though a rating of 2 was
        // stored.
        assertRow(list.getChildAt(0), "+9", R.color.PrinoToGray, 0);

        SightedReplyDetailActivity detail = openDetail(list, 0);
        assertTrue(detail.findViewById(R.id.sighted_reply_detail_deleted_reply_container).isShown());
        assertFalse(detail.findViewById(R.id.sighted_reply_detail_reply_container).isShown());
        TextView points = detail.findViewById(R.id.sighted_reply_detail_rating_points);
        // The detail shows the server's pointsDelta, not 10 + 2 * rating, which would be +14.
        assertEquals("+9", points.getText().toString());
        assertEquals(detail.getColor(R.color.PrinoToGray), points.getCurrentTextColor());
        assertStar(detail.findViewById(R.id.sighted_reply_detail_rating_star), 0);
    }

    @Test
    public void aRecordedReplyAndARecordedQuestionNeverPlayTogether() {
        playOneAtATime(false);
    }

    @Test
    public void aRecreatedDetailShowsEachMessageOnceAndStillPlaysOneAtATime() {
        playOneAtATime(true);
    }

    /**
     * Shared by the two playback tests. When recreated is true, the detail goes through recreate()
     * first, to check that a rebuilt activity keeps one view per message and the same playback
     * rule.
     */
    private void playOneAtATime(boolean recreated) {
        // Both recordings are 64 zero bytes; the shadow player is told their duration below
        // instead of decoding them.
        int question = upload(VERA, "audio/mp4", new byte[64]), answer = upload(SAM, "audio/mp4", new byte[64]);
        for (int audio : new int[] {question, answer}) {
            // Registers each upload's URL with the shadow player as a 5000 ms clip, so preparing
            // it succeeds without real audio.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(server.getBaseURL() + "/uploads/" + audio)), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        // Rating 4 gives 10 + 2 * 4 = 18 points and the silver star.
        reply(request("", question, 1), "", answer, 4);
        SightedReplyDetailActivity detail = openDetail(openHistory(1), 0, recreated);
        List<String> once = asList("Vera", "Your reply", "+18");
        // Filtering keeps only these texts, in screen order, so equality means each appears
        // exactly once and in this order.
        assertEquals(once, shownTexts(detail).stream().filter(once::contains).collect(Collectors.toList()));
        View requestPlay = detail.findViewById(R.id.sighted_reply_detail_request_container).findViewById(R.id.sighted_message_playback_listen_button);
        View replyPlay = detail.findViewById(R.id.sighted_reply_detail_reply_container).findViewById(R.id.sighted_message_playback_listen_button);
        waitFor(() -> requestPlay.isShown() && replyPlay.isShown());
        assertStar(detail.findViewById(R.id.sighted_reply_detail_rating_star), R.drawable.star_silver);

        // A listen button shows pause while its message plays. Starting one message must switch
        // the other button back to play.
        replyPlay.performClick();
        assertPlaying(replyPlay, true);
        requestPlay.performClick();
        assertPlaying(requestPlay, true);
        assertPlaying(replyPlay, false);
        replyPlay.performClick();
        assertPlaying(replyPlay, true);
        assertPlaying(requestPlay, false);
    }

    /** Sam's list of replies, once it has that many rows. */
    private ListView openHistory(int rows) {
        logIn("sighted.ok@example.com");
        ListView list = Robolectric.buildActivity(SightedHistoryActivity.class).setup().get().findViewById(R.id.sighted_history_list_view);
        // Waits until the adapter has produced the expected number of rows; for zero rows this
        // holds at once.
        waitFor(() -> list.getChildCount() == rows);
        return list;
    }

    private static SightedReplyDetailActivity openDetail(ListView list, int position) {
        return openDetail(list, position, false);
    }

    /** recreated: as after rotating the phone. */
    private static SightedReplyDetailActivity openDetail(ListView list, int position, boolean recreated) {
        // The click goes through the list so the activity's item listener starts the detail for
        // that row's reply.
        list.performItemClick(list.getChildAt(position), position, position);
        Intent intent = parcelled(shadowOf((SightedHistoryActivity) list.getContext()).getNextStartedActivity());
        assertEquals(SightedReplyDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SightedReplyDetailActivity> detail = Robolectric.buildActivity(SightedReplyDetailActivity.class, intent).setup();
        // recreate() destroys and rebuilds the activity from saved state, exercising the restore
        // path.
        return (recreated ? detail.recreate() : detail).get();
    }

    /** The intent as the system hands it to the next activity: through a parcel. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Reading must start from the beginning of what was just written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this loader, unparcelling the Reply and Request extras could fail to find their
        // classes.
        copy.setExtrasClassLoader(Reply.class.getClassLoader());
        // The parcel goes back to the pool only after the copy has read everything from it.
        parcel.recycle();
        return copy;
    }

    private static void assertRow(View row, String points, int colour, int star) {
        // Every row shares the author and the age set by reply(), three days before now; only the
        // points differ.
        assertEquals(asList("Vera", "3 days ago", points), shownTexts(row));
        assertEquals(row.getContext().getColor(colour), ((TextView) row.findViewById(R.id.sighted_history_points)).getCurrentTextColor());
        assertStar(row.findViewById(R.id.sighted_history_rating_star), star);
    }

    /** star 0: none shown. */
    private static void assertStar(View star, int drawable) {
        // A zero drawable means the star must be hidden. Otherwise the star must be shown with
        // exactly that resource.
        assertEquals(drawable != 0, star.isShown());
        if (drawable != 0) assertEquals(drawable, shadowOf(((ImageView) star).getDrawable()).getCreatedFromResId());
    }

    private static void assertPlaying(View listenButton, boolean playing) {
        // The listen button's drawable is pause while playing and play otherwise.
        assertEquals(playing ? R.drawable.pause : R.drawable.play, shadowOf(((ImageView) listenButton).getDrawable()).getCreatedFromResId());
    }

    /**
     * Presses the positive button of the newest dialog, which must be a support AlertDialog.
     */
    private static void confirm() {
        ((AlertDialog) latestDialog()).getButton(BUTTON_POSITIVE).performClick();
    }

    private void waitForServer(Supplier<Boolean> condition) {
        // The condition reads server records, so it runs under the server's lock, matching the
        // server thread's writes.
        waitFor(() -> {
            synchronized (server) {
                return condition.get();
            }
        });
    }

    private int upload(int owner, String contentType, byte[] data) {
        UploadRec upload = new UploadRec();
        // The id comes from the shared counter; the stored record is returned so callers can take
        // its id.
        upload.id = nextId++;
        upload.ownerId = owner;
        upload.contentType = contentType;
        upload.data = data;
        return put(server.uploads, upload.id, upload).id;
    }

    /** A request by Vera with that many 8-pixel pictures. */
    private RequestRec request(String text, Integer audioId, int pictures) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Every picture is the same 8x8 PNG, which the history thumbnail check relies on.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        RequestRec request = new RequestRec();
        request.imageIds = new ArrayList<>();
        while (request.imageIds.size() < pictures) request.imageIds.add(upload(VERA, "image/png", png.toByteArray()));
        request.id = nextId++;
        request.authorId = VERA;
        request.textMsg = text;
        // A null audioId makes a text-only request.
        request.audioId = audioId;
        return put(server.requests, request.id, request);
    }

    /** Sam's reply three days ago, rated by Vera as the server rates. */
    private ReplyRec reply(RequestRec request, String text, Integer audioId, int rating) {
        ReplyRec reply = new ReplyRec();
        reply.id = nextId++;
        reply.requestId = request.id;
        reply.authorId = SAM;
        reply.textMsg = text;
        reply.audioId = audioId;
        reply.rating = rating;
        // For example, rating 3 gives 16 and rating 5 gives 20; a test may overwrite the value
        // afterwards.
        reply.pointsDelta = 10 + 2 * rating;
        // Three days back, which the rows show as "3 days ago".
        reply.creation = new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
        return put(server.replies, reply.id, reply);
    }

    private <T> T put(Map<Integer, T> records, int id, T record) {
        // The maps are shared with the server thread, hence the lock.
        synchronized (server) {
            records.put(id, record);
        }
        return record;
    }
}
