/*
 * Shows the logged-in user's replies as a pull-to-refresh list, or a "no replies" message when the
 * list is empty. fetchReplies asks User.getReplies for the data and stores it in mReplies.
 * showReplies then builds a fresh SightedHistoryListAdapter on the main thread and passes it the
 * shared mThumbnailCache, so downloaded thumbnails are reused across adapters. Replies survive
 * recreation through the saved instance state. Tapping a row opens SightedReplyDetailActivity with
 * that reply, and the ad container is hidden.
 */
package com.prinoto.specular;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.prinoto.api.PrinoTo;
import com.prinoto.api.Reply;
import com.prinoto.api.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SightedHistoryActivity extends PrinoToActivity implements SwipeRefreshLayout.OnRefreshListener {
    // Constants
    private static final String TAG = "BS_SightedHistory";

    // Internal
    private PrinoTo mPrinoTo = PrinoTo.getInstance();
    private ListView mHistoryListView;
    private List<Reply> mReplies;
    /**
     * Bound to the main looper, so showReplies can be called from the network callback and still
     * touch views.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by thumbnail URL. The same map instance goes to every adapter this activity creates,
     * and the adapters fill it.
     */
    private HashMap<String, Bitmap> mThumbnailCache;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mNoReplies;
    private FrameLayout mAdsContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sighted_history);

        mThumbnailCache = new HashMap<>();
        mHistoryListView = (ListView) findViewById(R.id.sighted_history_list_view);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.sighted_history_swipe_refresh);
        mNoReplies = (TextView) findViewById(R.id.sighted_history_no_replies);
        mAdsContainer = (FrameLayout) findViewById(R.id.sighted_history_ad_container);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.PrinoToColor);
        // Sets the spinner's end position 24 dp from the top, e.g. 48 px at density 2.0, with no
        // scale animation and a start offset of 0.
        mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics()));

        // After recreation the saved replies and thumbnails are shown straight away, without
        // waiting for the network. The thumbnails are kept in memory across a configuration change
        // only, since a saved state can't hold bitmaps.
        if (savedInstanceState != null) {
            // This is null when nothing was saved under "replies", and in that case the list is
            // fetched below.
            mReplies = savedInstanceState.getParcelableArrayList("replies");
            if (getLastCustomNonConfigurationInstance() != null) {
                mThumbnailCache = (HashMap<String, Bitmap>) getLastCustomNonConfigurationInstance();
            }
        }

        // Without restored replies, onCreate fetches and onResume, which always follows onCreate,
        // fetches again.
        if (mReplies != null) {
            showReplies();
        }
        else {
            fetchReplies();
        }

        // If item in list is clicked, open SightedReplyDetailActivity
        mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Reply reply = (Reply) parent.getItemAtPosition(position);

                Intent intent = new Intent(SightedHistoryActivity.this, SightedReplyDetailActivity.class);

                intent.putExtra("reply", reply);
                startActivity(intent);
            }
        });

        mAdsContainer.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refetches every time the screen returns to the foreground, for example after the detail
        // screen closes, so the list follows the server's current replies.
        fetchReplies();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The next instance gets this map back from getLastCustomNonConfigurationInstance in its
        // onCreate.
        return mThumbnailCache;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The cast requires mReplies to be an ArrayList. If no fetch has finished yet, null is
        // saved, and the recreated activity then fetches.
        outState.putParcelableArrayList("replies", (ArrayList<? extends Parcelable>) mReplies);

        super.onSaveInstanceState(outState);
    }

    private void fetchReplies() {
        mSwipeRefreshLayout.setRefreshing(true);

        // Requires a logged-in user, since loggedUser is dereferenced directly.
        mPrinoTo.auth.loggedUser.getReplies(new User.GetRepliesCallback() {
            @Override
            public void onSuccess(List<Reply> replies) {
                super.onSuccess(replies);
                mReplies = replies;
                Log.d(TAG, "Fetched " + replies.size() + " replies to show");

                showReplies();
            }

            @Override
            public void onFailure(Exception exception) {
                // On failure the views are left as they are, so any list already shown stays on
                // screen.
                super.onFailure(exception);
            }

            @Override
            public void onCompletion() {
                super.onCompletion();
                // Posted to the layout so the spinner is stopped on its UI thread.
                mSwipeRefreshLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    private void showReplies() {
        // Display replies using a SightedHistoryListAdapter
        // so that details, author pictures, and quality scores can be customized
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // mReplies is read when the runnable runs, not when it is posted, and must not be
                // null by then.
                if (mReplies.size() > 0) {
                    SightedHistoryListAdapter sightedHistoryListAdapter = new SightedHistoryListAdapter(getApplicationContext(), mReplies, mThumbnailCache);
                    mHistoryListView.setAdapter(sightedHistoryListAdapter);
                    mNoReplies.setVisibility(View.GONE);
                    mHistoryListView.setVisibility(View.VISIBLE);
                } else {
                    mNoReplies.setVisibility(View.VISIBLE);
                    mHistoryListView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        fetchReplies();
    }
}
