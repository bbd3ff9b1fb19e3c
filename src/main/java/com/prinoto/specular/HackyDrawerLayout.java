/*
 * Wraps DrawerLayout so that a failure while deciding whether to take over a touch gesture costs
 * only that one decision. The three constructors pass straight through, and only
 * onInterceptTouchEvent differs.
 */
package com.prinoto.specular;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

/**
 * Subclass of {@link DrawerLayout} that catches and logs exceptions thrown by
 * {@link DrawerLayout#onInterceptTouchEvent(MotionEvent)}, not intercepting the event in that case.
 */
public class HackyDrawerLayout extends DrawerLayout {
  
  private final String TAG = "HackyDrawerLayout";

    public HackyDrawerLayout(Context context) {
        super(context);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HackyDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Starts false, so a thrown exception leaves the touch to the child views.
        boolean wantedResult = false;
        try {
            wantedResult = super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            Log.e(TAG, "Drawer layout IllegalArgumentException caught. " + e.getMessage());
        }
        return wantedResult;
    }
}
