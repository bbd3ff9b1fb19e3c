/*
 * Binds each Reply to a history row. A row shows a thumbnail, the request author's first name, how
 * long ago the reply was made, the points delta and a star badge for the rating. A thumbnail URL
 * on the request is loaded by Picasso. Otherwise the legacy URL is downloaded with the app's
 * OkHttp client and authentication headers, decoded to a Bitmap and stored in the shared cache.
 * ListView recycles rows, so the ImageView's tag holds the URL the row wants now, and a download
 * result is applied only while the tag still matches. Cache reads and writes run on the main
 * thread.
 */
package com.prinoto.specular;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.prinoto.api.APIClient;
import com.prinoto.api.Reply;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.ocpsoft.prettytime.PrettyTime;

public class SightedHistoryListAdapter extends ArrayAdapter<Reply> {
    // Constants
    private static final String TAG = "BS_SightHistoryAdapter";

    // Internal
    private Context mContext;
    private List<Reply> mReplies;
    private HashMap<String, Bitmap> mThumbnailCache;
    /**
     * Bound to the main looper so the OkHttp callbacks, which run on background threads, can
     * update views and the cache.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public SightedHistoryListAdapter(Context context, List<Reply> replies,
                                     HashMap<String, Bitmap> thumbnailCache) {
        super(context, 0,replies);

        // Store the passed in list
        mContext = context;
        mReplies = replies;
        mThumbnailCache = thumbnailCache;
    }

    @Override
    public int getCount() {
        // The count comes from the list given at construction, the same list getItem indexes.
        return mReplies.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Reply reply = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // The row is inflated with the parent for its layout params but not attached; the
            // ListView attaches it.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_sighted_replies_history, parent, false);
        }

        // Lookup view for data population
        final ImageView imagePreview = (ImageView) convertView.findViewById(R.id.sighted_history_request_preview);
        TextView title = (TextView) convertView.findViewById(R.id.sighted_history_request_title);
        TextView subtitle = (TextView) convertView.findViewById(R.id.sighted_history_request_subtitle);
        TextView points = (TextView) convertView.findViewById(R.id.sighted_history_points);
        ImageView imageStars = (ImageView) convertView.findViewById(R.id.sighted_history_rating_star);

        // Populate data into the template view using the data object
        if (reply.request.imageThumbnailURL != null && reply.request.imageThumbnailURL.length() > 0) {
            // Clearing the tag makes a pending legacy download for this recycled row see a
            // mismatch and leave the view alone. Picasso also cancels its own earlier request for
            // this ImageView when into is called again.
            imagePreview.setTag(null);

            Picasso.with(mContext)
                    .load(reply.request.imageThumbnailURL)
                    .placeholder(R.drawable.picture_placeholder)
                    .into(imagePreview);

            imagePreview.setVisibility(View.VISIBLE);

        }
        else {
            Log.i(TAG, "Using legacy ImageThumbnailURL");

            final String thumbnailURL = reply.request.getLegacyImageThumbnailURL();
            // The tag names the thumbnail this row shows now, so a download for a recycled row's
            // earlier reply leaves the view alone.
            imagePreview.setTag(thumbnailURL);

            try {
                // On a cache hit the bitmap is shown at once and no request is made.
                if (mThumbnailCache.containsKey(thumbnailURL)) {
                    Log.d(TAG, "Fetching image from cache");
                    imagePreview.setImageBitmap(mThumbnailCache.get(thumbnailURL));
                    imagePreview.setVisibility(View.VISIBLE);
                }
                else {
                    // The placeholder replaces whatever a recycled row last showed, until the
                    // download finishes.
                    imagePreview.setImageResource(R.drawable.picture_placeholder);

                    Request.Builder requestBuilder = new Request.Builder().url(thumbnailURL);
                    // The legacy thumbnail request carries the app's authentication headers.
                    APIClient.addAuthenticationHeadersToRequestBuilder(requestBuilder);
                    APIClient.getInstance().client.newCall(requestBuilder.build()).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The preview is hidden only if the row still wants this URL;
                                    // a row reused for another reply is left as it is.
                                    if (thumbnailURL.equals(imagePreview.getTag())) {
                                        imagePreview.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Decoding runs on the OkHttp thread, so the main thread only receives
                            // the finished bitmap.
                            InputStream inputStream = response.body().byteStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            response.close();

                            // The map is only touched on the main thread, where getView reads it.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Log.d(TAG, "Storing image to cache");
                                    mThumbnailCache.put(thumbnailURL, bitmap);
                                    if (thumbnailURL.equals(imagePreview.getTag())) {
                                        imagePreview.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                    });

                    imagePreview.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                // Any exception while building or enqueuing the request, such as a malformed URL
                // rejected by Request.Builder, hides the preview instead of failing the whole row.
                imagePreview.setVisibility(View.INVISIBLE);
            }

        }

        title.setText(reply.request.author.firstName);
        PrettyTime p = new PrettyTime();
        // PrettyTime formats the time relative to now, e.g. "3 hours ago".
        subtitle.setText(p.format(reply.creation));
        points.setText("+" + reply.pointsDelta);

        // The threshold is 10 points or more: +10 is shown in the brand colour, +9 in gray.
        if (reply.pointsDelta >= 10) // Points earned, deep color
            points.setTextColor(ContextCompat.getColor(mContext, R.color.PrinoToColor));
        else // No points earned, light color
            points.setTextColor(ContextCompat.getColor(mContext, R.color.PrinoToGray));

        // Stars: rating 3 or 4: silver, rating 5: gold
        if (reply.rating == null ) { // No stars
            imageStars.setVisibility(View.INVISIBLE);
        } else if (reply.rating == 5) { // Gold stars
            imageStars.setImageResource(R.drawable.star_5);
            imageStars.setVisibility(View.VISIBLE);
        } else if (reply.rating == 4 || reply.rating == 3) { // Silver stars
            imageStars.setImageResource(R.drawable.star_silver);
            imageStars.setVisibility(View.VISIBLE);
        } else {
            imageStars.setVisibility(View.INVISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;
    }

    @Override
    public Reply getItem(int position) {
        // Reads mReplies directly; a position at or beyond getCount throws
        // IndexOutOfBoundsException.
        return mReplies.get(position);
    }
}
