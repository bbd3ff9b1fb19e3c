/*
 * A ViewPager adapter with one page per URL. Each page is a new SimpleDraweeView whose hierarchy
 * shows a CircleProgressBarDrawable while Fresco loads the image, fitted and centered. Pages are
 * added to and removed from the container on demand, and each page's view doubles as its key
 * object.
 */
package com.prinoto.specular;

import android.app.Activity;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

/**
 * One page per picture of the request, each loaded by Fresco with a circular progress bar.
 */
public class SightedMainRequestImagesPagerAdapter extends PagerAdapter {

    private final List<String> mImageURLs;
    private final Activity mActivity;

    public SightedMainRequestImagesPagerAdapter(List<String> imageURLs, Activity activity) {
        // The list is kept, not copied. getCount reads its size each time, so a change to it needs
        // notifyDataSetChanged.
        mImageURLs = imageURLs;
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mImageURLs.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity check is enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Each page builds its own hierarchy, because a Fresco hierarchy can belong to only one
        // drawee view.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(mActivity.getResources())
                .setProgressBarImage(new CircleProgressBarDrawable(mActivity))
                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                .build();
        SimpleDraweeView draweeView = new SimpleDraweeView(mActivity, hierarchy);
        draweeView.setImageURI(Uri.parse(mImageURLs.get(position)));
        container.addView(draweeView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return draweeView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key object is the view added in instantiateItem, so the cast always holds.
        container.removeView((View) object);
    }
}
