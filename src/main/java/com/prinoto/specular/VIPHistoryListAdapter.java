/*
 * Draws each request as a row: its creation time in relative form, and a subtitle that sums up its
 * state. Rows come from mRequests, which getCount and getItem read instead of the list given to
 * ArrayAdapter. That lets updateRequests swap in a new list and redraw. The subtitle chooses among
 * deleted, expired, no replies, one reply (read or new), and a reply count with an unread count
 * appended.
 */
package com.prinoto.specular;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.prinoto.api.Reply;
import com.prinoto.api.Request;
import com.prinoto.api.RequestStatus;

import java.util.List;

import org.ocpsoft.prettytime.PrettyTime;

public class VIPHistoryListAdapter extends ArrayAdapter<Request> {

    private static final String TAG = "BS_VIPHistoryAdapter";

    private Context mContext;
    private List<Request> mRequests;

    public VIPHistoryListAdapter(Context context, List<Request> requests) {
        super(context, 0, requests);
        mContext = context;
        mRequests = requests;
    }

    /**
     * Called by the history screen after it replaces an entry; notifyDataSetChanged makes the list
     * view ask getCount and getView again.
     */
    public void updateRequests(List<Request> requests) {
        mRequests = requests;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mRequests.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Request request = getItem(position);

        // Rows are recycled: a reused view keeps its layout, and both texts are set again below on
        // every path.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_vip_requests_history, parent, false);
        }

        TextView title = (TextView) convertView
                .findViewById(R.id.vip_history_request_title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.vip_history_request_subtitle);

        // Formats the time relative to now; for example, a request created two hours earlier reads
        // like "2 hours ago".
        PrettyTime p = new PrettyTime();

        title.setText(p.format(request.creation));

        if (request.status == RequestStatus.CANCELED) {
            subtitle.setText(mContext.getString(R.string.vip_requests_history_deleted));
        } else if (request.replies == null || request.replies.size() == 0) {
            // With no replies, an UNSOLVED request reads as expired, and any other status reads as
            // having no replies.
            if (request.status == RequestStatus.UNSOLVED) {
                subtitle.setText(mContext.getString(R.string.vip_requests_history_expired));
            } else {
                subtitle.setText(mContext.getString(R.string.vip_requests_history_no_replies));
            }
        } else {
            // Request has at least 1 reply
            if (request.replies.size() == 1) {
                // Request has one reply
                if (request.replies.get(0).received) {
                    subtitle.setText(mContext.getString(R.string.vip_requests_history_one_reply));
                } else {
                    subtitle.setText(mContext.getString(R.string.vip_requests_history_new_reply));
                }

            } else {
                // Request has more than one reply
                String subtitleText = mContext.getString(R.string.vip_requests_history_N_replies, request.replies.size());
                // Example: 3 replies with 2 not yet received give the N-replies text followed by
                // the 2-new text; with none unread, only the first part shows.
                int unreadReplies = 0;
                for (Reply reply : request.replies) {
                    if (!reply.received)
                        unreadReplies++;
                }
                if (unreadReplies > 0)
                    subtitleText += mContext.getString(R.string.vip_requests_history_N_new_replies, unreadReplies);

                subtitle.setText(subtitleText);
            }
        }

        return convertView;
    }

    @Override
    public Request getItem(int position) {
        return mRequests.get(position);
    }

    
}
