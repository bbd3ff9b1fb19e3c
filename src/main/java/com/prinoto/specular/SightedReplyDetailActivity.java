package com.prinoto.specular;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.prinoto.api.Reply;
import com.prinoto.api.ReplyStatus;

/**
 * Shows a request together with the user's reply and its rating, and offers menu actions to
 * delete the reply, report the request, block its author or see info about the request
 */

public class SightedReplyDetailActivity extends AppCompatActivity {
    protected Toolbar mToolbar;
    private SightedRequestFragment mRequestFragment;
    private SightedMessageFragment mReplyFragment;
    private SightedHistoryRatingFragment mRatingFragment;
    private Reply mReply;
    private Handler mHandler = new Handler();
    private View mReplyViewContainer, mDeletedReplyView;
    public static final String TAG = "BS_SighReplyDetail";

    /**
     * Building the fragments here lets onCreate set their listeners right after the replace
     * transactions, before the fragments reach onActivityCreated.
     */
    public SightedReplyDetailActivity() {
        mRequestFragment = new SightedRequestFragment();
        mReplyFragment = new SightedMessageFragment();
        mRatingFragment = new SightedHistoryRatingFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sighted_reply_detail);

        mToolbar = (Toolbar) findViewById(R.id.Toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDeletedReplyView = findViewById(R.id.sighted_reply_detail_deleted_reply_container);
        mReplyViewContainer = findViewById(R.id.sighted_reply_detail_reply_container);

        // Extract reply from passed arguments
        mReply = getIntent().getExtras().getParcelable("reply");
        // The intent must carry a "reply" whose request and author are set. The title and every
        // menu action read them.
        setTitle(getString(R.string.sighted_reply_detail_request_by, mReply.request.author.firstName));

        // Add request fragment
        Bundle requestBundle = new Bundle();
        requestBundle.putParcelable("request", mReply.request);
        mRequestFragment.setArguments(requestBundle);
        // commitAllowingStateLoss does not throw if the state was already saved, but then the
        // transaction can be lost on restore. Each replace drops the fragment that a recreation
        // restored in its container, so only the new ones, with their listeners, are shown.
        getSupportFragmentManager().beginTransaction().replace(R.id.sighted_reply_detail_request_container, mRequestFragment).commitAllowingStateLoss();
        // Each message fragment stops the other when it starts playing, so the request and the
        // reply are never heard together.
        mRequestFragment.requestMessageFragment.setListener(new SightedMessageFragment.Listener() {
            @Override
            public void onBeginListening() {
                mReplyFragment.stopPlayback();
            }
        });

        // If the reply has not been canceled, show it.
        // If it has been canceled, show the 'reply deleted' text
        if (mReply.status != ReplyStatus.CANCELED) {
            // Add my reply to the reply container
            Bundle replyArguments = getIntent().getExtras();
            // The reply fragment gets the whole extras bundle, so it finds "reply" and shows its
            // text or audio. "title" replaces the author's name shown above it.
            replyArguments.putString("title", getString(R.string.sighted_reply_detail_your_reply));
            mReplyFragment.setArguments(replyArguments);
            getSupportFragmentManager().beginTransaction().replace(R.id.sighted_reply_detail_reply_container, mReplyFragment).commitAllowingStateLoss();
            mReplyFragment.setListener(new SightedMessageFragment.Listener() {
                @Override
                public void onBeginListening() {
                    mRequestFragment.requestMessageFragment.stopPlayback();
                }
            });

            // Show reply panel, hide 'deleted' panel
            mDeletedReplyView.setVisibility(View.GONE);
            mReplyViewContainer.setVisibility(View.VISIBLE);
        } else {
            // Hide reply panel, show 'deleted' panel
            mDeletedReplyView.setVisibility(View.VISIBLE);
            mReplyViewContainer.setVisibility(View.GONE);
        }

        // Add rating bar
        mRatingFragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.sighted_reply_detail_rating_container, mRatingFragment).commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the reply is stopped here. The request fragment stops its own player in its
        // onPause.
        mReplyFragment.stopPlayback();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sighted_reply_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.sighted_reply_detail_popup_menu_delete:
                DeleteReplyController dr = new DeleteReplyController(this, mReply);
                dr.setListener(new DeleteReplyController.Listener() {
                    @Override
                    public void onCompletion() {
                        // The controller may call us off the UI thread, while
                        // we need to make changes to the UI - so post ourselves on
                        // the UI thread
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Show "deleted" panel and hide the panel that shows the reply text
                                mDeletedReplyView.setVisibility(View.VISIBLE);
                                mReplyViewContainer.setVisibility(View.GONE);
                            }
                        });

                    }
                });
                dr.showAlert();
                break;

            case R.id.sighted_reply_detail_popup_menu_report:
                AbuseReportController ar = new AbuseReportController(this, mReply.request);
                ar.showAlert();
                break;

            case R.id.sighted_reply_detail_popup_menu_block:
                BlockUserController bu = new BlockUserController(this, mReply.request.author);
                bu.showAlert();
                break;

            case R.id.sighted_reply_detail_popup_menu_info:
                Intent intent = new Intent(this, SightedRequestInfoActivity.class);
                Bundle info = new Bundle();
                info.putParcelable("request", mReply.request);
                intent.putExtras(info);
                startActivity(intent);
        }

        // Returning the super result passes items not handled above, such as the up button, to the
        // default handling.
        return super.onOptionsItemSelected(item);
    }
}
