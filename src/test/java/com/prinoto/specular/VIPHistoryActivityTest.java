/*
 * Puts requests and replies of known age and status into the API server, opens the VIP history
 * screen as user VERA, and checks the two texts of each row. It also checks which rows open the
 * detail screen, and how refreshes and a request-updated notification change a row. The row waits
 * count the ListView's child views, which exist only for rows laid out on screen. The class's
 * tall-screen qualifier lets every added row be laid out.
 */
package com.prinoto.specular;

import android.content.Intent;
import android.os.Parcel;
import android.widget.ListView;

import com.prinoto.api.Request;
import com.prinoto.apiserver.ApiServer.ReplyRec;
import com.prinoto.apiserver.ApiServer.RequestRec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * vip.ok@example.com's requests, answered by sighted.ok@example.com and sighted2.ok@example.com.
 */
@Config(qualifiers = "h1000dp")
public class VIPHistoryActivityTest extends PrinoToTestBase {
    /**
     * User ids of the VIP who owns the listed requests and of the two users whose replies are
     * added.
     */
    private static final int VERA = 1, SAM = 10, SOFIA = 11;
    /**
     * One counter gives ids to both requests and replies, so no two records added here share an
     * id.
     */
    private int nextId = 500;
    private VIPHistoryActivity activity;
    private ListView list;

    @Test
    public void listsMyRequestsWithTheirSubtitlesAndOpensOne() {
        request(2, "OK", 1);  // another VIP's request, not listed
        request(VERA, "CANCELED", 26);
        request(VERA, "UNSOLVED", 5);
        request(VERA, "OK", 4);
        reply(request(VERA, "SOLVED", 3), SAM, true);
        reply(request(VERA, "OK", 2), SAM, false);
        // This request gets four replies. The cancelled one is not counted, which leaves 3, and
        // two of those are not received yet, so its row reads "3 replies, 2 new".
        int busy = request(VERA, "OK", 1);
        reply(busy, SAM, true);
        reply(busy, SOFIA, false);
        reply(busy, SOFIA, true).status = "CANCELED";  // deleted by its author, not counted
        reply(busy, SOFIA, false);

        // Six rows, because the other VIP's request is left out.
        open(6);
        // Rows come newest first; an UNSOLVED request reads "Expired", and 26 hours reads "1 day
        // ago".
        assertEquals(Arrays.asList("1 hour ago", "3 replies, 2 new", "2 hours ago", "1 new reply",
                "3 hours ago", "1 reply", "4 hours ago", "No replies yet", "5 hours ago", "Expired",
                "1 day ago", "Cancelled"), shownTexts(list));

        // A cancelled request does not open; any other one opens its detail.
        list.performItemClick(list.getChildAt(5), 5, 5);
        // Row 5 is the cancelled request.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Row 1 is the request from 2 hours ago with its single unreceived reply by SAM.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIPRequestDetailActivity.class.getName(), opened.getComponent().getClassName());
        Parcel parcel = Parcel.obtain();  // the request travels parcelled, as between processes
        opened.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        VIPRequestDetailActivity detail = Robolectric.buildActivity(VIPRequestDetailActivity.class,
                Intent.CREATOR.createFromParcel(parcel)).setup().get();
        // The detail screen built from the unparcelled intent still finds the request's reply.
        waitFor(() -> shownTexts(detail).contains("Reply 1 of 1, from Sam"));
    }

    @Test
    public void pullAndMenuRefreshFetchTheRequestsAgain() {
        int id = request(VERA, "OK", 2);
        open(1);
        assertEquals(Arrays.asList("2 hours ago", "No replies yet"), shownTexts(list));

        ReplyRec reply = reply(id, SAM, false);
        activity.onRefresh();  // what the SwipeRefreshLayout calls on a pull
        waitFor(() -> shownTexts(list).contains("1 new reply"));
        // The refresh indicator must also turn off once the answer is in.
        waitFor(() -> !((android.support.v4.widget.SwipeRefreshLayout) activity.findViewById(R.id.vip_history_swipe_refresh)).isRefreshing());

        synchronized (server) {
            // Marked received on the server, so the next fetch turns "1 new reply" into "1 reply".
            reply.received = true;
        }
        shadowOf(activity).clickMenuItem(R.id.vip_history_menu_refresh);
        waitFor(() -> shownTexts(list).contains("1 reply"));
    }

    @Test
    public void requestUpdatedNotificationUpdatesItsRow() {
        int id = request(VERA, "OK", 2);
        ReplyRec first = reply(id, SAM, false);
        open(1);
        assertEquals("1 new reply", shownTexts(list).get(1));

        synchronized (server) {
            first.received = true;
        }
        // The first reply is now received and this second one is not, so the row should read "2
        // replies, 1 new".
        reply(id, SOFIA, false);
        RemoteNotification notification = new RemoteNotification();
        notification.type = RemoteNotificationType.REQUEST_UPDATED;
        // The notification carries a Request fetched from the server; fetch answers through its
        // callback, hence the wait.
        Request.fetch(id, new Request.FetchCallback() {
            @Override
            public void onSuccess(Request request) {
                notification.request = request;
            }
        });
        waitFor(() -> notification.request != null);
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
                new Intent("com.prinoto.onremotenotification").putExtra("remoteNotification", notification), null);
        // The row changes from the request in the notification alone, with no pull or menu
        // refresh.
        waitFor(() -> shownTexts(list).equals(Arrays.asList("2 hours ago", "2 replies, 1 new")));
    }

    private void open(int rows) {
        logIn("vip.ok@example.com");
        activity = Robolectric.buildActivity(VIPHistoryActivity.class).setup().get();
        list = activity.findViewById(R.id.vip_history_list_view);
        // Waits until the ListView holds the expected number of row views.
        waitFor(() -> list.getChildCount() == rows);
        // The empty-state view must be hidden once there are rows.
        assertFalse(activity.findViewById(R.id.sighted_history_no_requests).isShown());
    }

    private int request(int author, String status, int hoursAgo) {
        synchronized (server) {
            RequestRec request = new RequestRec();
            request.id = nextId++;
            request.authorId = author;
            request.imageIds = Collections.singletonList(1);
            request.textMsg = "What is written on this box?";
            request.status = status;
            // The extra minute keeps the age clear of the hour boundary: hoursAgo 2 puts creation
            // 7,260,000 ms back, shown as "2 hours ago".
            request.creation = new Date(System.currentTimeMillis() - hoursAgo * 3600_000L - 60_000);
            // Records are added under the server's lock, which the tests also hold whenever they
            // read or change them.
            server.requests.put(request.id, request);
            return request.id;
        }
    }

    private ReplyRec reply(int requestId, int author, boolean received) {
        synchronized (server) {
            ReplyRec reply = new ReplyRec();
            reply.id = nextId++;
            reply.requestId = requestId;
            reply.authorId = author;
            reply.textMsg = "It says cornflakes";
            reply.received = received;
            server.replies.put(reply.id, reply);
            return reply;
        }
    }
}
