/*
 * Shows the author of the request passed in the "request" extra: their picture, first name,
 * request count and bio, with the first name also in the title. When that request is missing, only
 * an error is logged and the views keep what the layout gives them.
 */
package com.prinoto.specular;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.prinoto.api.Request;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class SightedRequestInfoActivity extends AppCompatActivity {
    private CircleImageView mProfilePicture;
    private TextView mUserName, mUserDetails, mUserBio;
    private Request mRequest;
    protected Toolbar mToolbar;
    private static final String TAG = "BS_SightedRequestInfo";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sighted_request_info);

        mProfilePicture = (CircleImageView) findViewById(R.id.sighted_request_info_user_profile_image);
        mUserName = (TextView) findViewById(R.id.sighted_request_info_user_name);
        mUserDetails = (TextView) findViewById(R.id.sighted_request_info_user_details);
        mUserBio = (TextView) findViewById(R.id.sighted_request_info_bio);

        // Extras can be null when the activity is started without any, so mRequest then stays
        // null.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            mRequest = args.getParcelable("request");
        } else {
            Log.e(TAG, "SightedRequestInfoActivity started without arguments");
        }

        // With no request, the toolbar is never made the action bar and the views are left
        // unfilled.
        if (mRequest == null) {
            Log.e(TAG, "cannot find 'request' within the SightedRequestInfoActivity activity arguments");
        } else {
            // Setup toolbar
            mToolbar = (Toolbar) findViewById(R.id.Toolbar);
            setSupportActionBar(mToolbar);
            // getSupportActionBar returns the toolbar set on the line above.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // Set title
            setTitle(getString(R.string.request_info_title, mRequest.author.firstName));

            // Profile image
            if (mRequest.author.profilePictureURL != null) {
                // Picasso loads the image asynchronously, showing default_profile until it
                // arrives; with a null URL no load starts and the image keeps the layout's
                // drawable.
                Picasso.with(this).load(mRequest.author.profilePictureURL).placeholder(R.drawable.default_profile).into(mProfilePicture);
            }
            mUserName.setText(mRequest.author.firstName);
            mUserDetails.setText(getString(R.string.request_info_user_details, mRequest.author.requestsCount));
            // An empty bio hides its view instead of leaving a blank gap.
            if (mRequest.author.bio.length() > 0) {
                mUserBio.setText(mRequest.author.bio);
                mUserBio.setVisibility(View.VISIBLE);
            } else {
                mUserBio.setVisibility(View.GONE);
            }
        }
    }
}
