/*
 * Lists the logged-in user's requests and keeps the list current while the screen is in front.
 * onCreate restores the list from the "requests" saved-state entry, or fetches it when there is
 * none; pull-to-refresh and the refresh menu item fetch it again. showRequests posts to the main
 * thread and either fills the list through VIPHistoryListAdapter or shows the no-requests text.
 * While the screen is resumed, a broadcast receiver handles app notifications: a request update
 * replaces the matching entry and refreshes the adapter, a new reply plays a sound, and both stop
 * the broadcast.
 */
package com.prinoto.specular;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.prinoto.api.PrinoTo;
import com.prinoto.api.Request;
import com.prinoto.api.RequestStatus;
import com.prinoto.api.User;

import java.util.ArrayList;
import java.util.List;

public class VIPHistoryActivity extends PrinoToActivity implements SwipeRefreshLayout.OnRefreshListener {

	private PrinoTo mPrinoTo = PrinoTo.getInstance();
	private static final String TAG = "BS_VIPHistory";
	/**
	 * Shared by the fetch callback, showRequests, the receiver and saved state; null until it is
	 * restored or fetched.
	 */
	private List<Request> mRequests;

	private VIPHistoryListAdapter mListAdapter;
	private BroadcastReceiver mMessageReceiver;

	private TextView mNoRequests;
	private ListView mHistoryListView;
	private SwipeRefreshLayout mSwipeRefreshLayout;

	/**
	 * Bound to the main looper so that showRequests can be called from fetch callbacks on any
	 * thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vip_history);

		mNoRequests = (TextView) findViewById(R.id.sighted_history_no_requests);
		mHistoryListView = (ListView) findViewById(R.id.vip_history_list_view);
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.vip_history_swipe_refresh);

		mSwipeRefreshLayout.setOnRefreshListener(VIPHistoryActivity.this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.PrinoToColor);
		// Places the refresh spinner 24 dp from the top, converted to pixels for the screen's
		// density.
		mSwipeRefreshLayout.setProgressViewOffset(false, 0, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources()
						.getDisplayMetrics()));

		if(savedInstanceState != null){
			mRequests = savedInstanceState.getParcelableArrayList("requests");
		}
		// Saved requests avoid a network call when the activity is recreated; otherwise the list
		// is fetched while the spinner shows.
		if(mRequests != null){
			showRequests();
		} else {
			fetchRequests();
		}

		mHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Request request = (Request) parent.getItemAtPosition(position);
				// Canceled requests stay in the list but open no detail screen.
				if(request.status != RequestStatus.CANCELED){
					Intent intent = new Intent(VIPHistoryActivity.this, VIPRequestDetailActivity.class);
					intent.putExtra("request", request);
					startActivity(intent);
				}
			}
		});

		setupBroadcastReceiver();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The cast needs the list to be an ArrayList; a null list is stored as null, which leads
		// to a fetch when the activity is recreated.
		outState.putParcelableArrayList("requests", (ArrayList) mRequests);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter("com.prinoto.onremotenotification");
		// The high priority lets the receiver run before others; when the broadcast is ordered,
		// its abortBroadcast calls stop lower-priority receivers.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// Registering here must stay paired with the unregister in onPause. Unregistering a
		// receiver that is not registered throws IllegalArgumentException. Not exported: only
		// this app's own notifications reach it.
		RemoteNotification.registerReceiver(this, mMessageReceiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();
		getApplicationContext().unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onRefresh() {
		fetchRequests();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_vip_history, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.vip_history_menu_refresh:
				fetchRequests();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void fetchRequests(){
		// The spinner is switched off again in onCompletion, posted to the layout.
		mSwipeRefreshLayout.setRefreshing(true);
		mPrinoTo.auth.loggedUser.getRequests(new User.GetRequestsCallback(){
			@Override
			public void onSuccess(List<Request> requests) {
				super.onSuccess(requests);
				// Replaces the whole list; showRequests then builds a fresh adapter on the main
				// thread.
				mRequests = requests;
				Log.d(TAG, "Fetched " + requests.size() + " requests to show");
				showRequests();
			}

			@Override
			public void onFailure(Exception exception) {
				super.onFailure(exception);
			}

			@Override
			public void onCompletion() {
				super.onCompletion();
				mSwipeRefreshLayout.post(new Runnable() {
					@Override
					public void run() {
						mSwipeRefreshLayout.setRefreshing(false);
					}
				});
			}
		});
	}

	private void showRequests(){
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Each non-empty list gets a new adapter; an empty list hides the list view and
				// shows the no-requests text instead.
				if(mRequests.size() > 0){
					mListAdapter = new VIPHistoryListAdapter(getApplicationContext(), mRequests);
					mHistoryListView.setAdapter(mListAdapter);
					mNoRequests.setVisibility(View.GONE);
					mHistoryListView.setVisibility(View.VISIBLE);
				}
				else
				{
					mNoRequests.setVisibility(View.VISIBLE);
					mHistoryListView.setVisibility(View.GONE);
				}
			}
		});
	}

	void setupBroadcastReceiver() {
		mMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final RemoteNotification remoteNotification = intent.getParcelableExtra("remoteNotification");

				Log.d(TAG, "VIP History received a broadcast notification");

				if (remoteNotification.type == RemoteNotificationType.REQUEST_UPDATED){
					boolean found = false;
					// the requests may not have been fetched yet
					for (int i = 0; mRequests != null && i < mRequests.size(); i++){
						if(mRequests.get(i).requestID.equals(remoteNotification.request.requestID)){
							mRequests.set(i, remoteNotification.request);
							mListAdapter.updateRequests(mRequests);
							found = true;
							Log.d(TAG, "Request to be update has been found in the list at index " + i);
						}
					}
					if(!found){
						Log.e(TAG, "Received a REQUEST_UPDATED notification, but the request cannot be found in the list");
					}
					// The broadcast is stopped even when no entry matched.
					abortBroadcast();
				} else if (remoteNotification.type == RemoteNotificationType.NEW_REPLY) {
					playNewReplySound();
					abortBroadcast();
				}

			}
		};
	}

	private void playNewReplySound() {
		// Each sound gets its own player, released when playback completes or when setup throws.
		MediaPlayer newReplyMediaPlayer = new MediaPlayer();

		AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.new_reply);
		newReplyMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// The player is released once the sound has been played.
		newReplyMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				player.release();
			}
		});
		try {
			newReplyMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			newReplyMediaPlayer.prepare();
			newReplyMediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			newReplyMediaPlayer.release();
		} finally {
			try {
				// The descriptor is closed whether or not playback started; MediaPlayer lets the
				// caller close it once setDataSource has returned.
				afd.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
