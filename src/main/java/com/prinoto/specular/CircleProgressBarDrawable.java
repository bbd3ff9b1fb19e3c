/*
 * Draws a Drawee progress bar as a ring centred on the canvas. The filled share is drawn in one
 * colour, starting at the top and running clockwise, and the rest in a second colour.
 * onLevelChange stores the level and forces a redraw, and draw turns that level into an angle.
 */
package com.prinoto.specular;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.facebook.drawee.drawable.ProgressBarDrawable;

public class CircleProgressBarDrawable extends ProgressBarDrawable {

  private int mLevel;
  private final int mMaxLevel = 10000;  // same as ClipDrawable.MAX_LEVEL

  private final int mRadiusDP = 35;
  private final int mStrokeWidthDP = 5;
  private final int mColor = 0xee43b6b4;
  private final int mBGColor = 0x90ffbbbb;

  private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

  private final RectF mOval = new RectF();
  private Context context;

  public CircleProgressBarDrawable(Context context) {
    super();
    this.context = context;
    mLevel = 0;
    // Converts 5 dp to pixels with rounding; at density 2 this gives (int)(10.5) = 10 px.
    mPaint.setStrokeWidth((int) (mStrokeWidthDP * context.getResources().getDisplayMetrics().density + 0.5f));
    mPaint.setStyle(Paint.Style.STROKE);
  }

    @Override
  protected boolean onLevelChange(int level) {
    mLevel = level;
    invalidateSelf();
    return true;
  }

  @Override
  public void draw(Canvas canvas) {
    final int radius = (int) (mRadiusDP * context.getResources().getDisplayMetrics().density + 0.5f);
    mOval.set(canvas.getWidth() / 2 - radius, canvas.getHeight() / 2 - radius, canvas.getWidth() / 2 + radius, canvas.getHeight() / 2 + radius);
    drawCircle(canvas, mLevel);
  }

    private void drawCircle(Canvas canvas, float level) {
    // Level 2500 of 10000 gives 90 degrees. The first arc sweeps from -90 (12 o'clock) to 0, and
    // the second from 0 over the remaining 270.
    int angle = Math.round(360 * level / mMaxLevel);
    // arcs
    mPaint.setColor(mColor);
    canvas.drawArc(mOval, -90, angle, false, mPaint);
    mPaint.setColor(mBGColor);
    canvas.drawArc(mOval, angle-90, 360 - angle, false, mPaint);
  }
}
