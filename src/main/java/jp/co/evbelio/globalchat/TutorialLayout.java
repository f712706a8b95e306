/*
 * Dims the whole view with translucent black except for a rectangular coach-mark hole, then draws
 * its children above the dim layer. setCoachMarkRect stores a dp rect that may hold
 * TutorialManager sentinels, and dispatchDraw resolves that rect against the canvas size on every
 * draw.
 */
package jp.co.evbelio.globalchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class TutorialLayout extends RelativeLayout {

    private Paint mBackgroundPaint;

    private Path mCoachMarkPath;

    private RectF mCoachMarkRect;

    private float mDensity;

    public TutorialLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        mDensity = context.getResources().getDisplayMetrics().density;

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setAntiAlias(true);
        mBackgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        mBackgroundPaint.setStrokeWidth(4 * mDensity);
        mBackgroundPaint.setColor(Color.argb(180, 0, 0, 0));

        mCoachMarkPath = new Path();
        mCoachMarkRect = new RectF();
    }

    /**
     * Scales each field from dp to pixels, but keeps sentinel values raw so dispatchDraw can still
     * recognise them. A null rect keeps the previous rect, which on a new layout is all zero and
     * gives a zero-size hole.
     */
    public void setCoachMarkRect(RectF rect) {
        if (rect != null) {
            float left = rect.left;
            if (isValue(rect.left)) {
                left *= mDensity;
            }
            float top = rect.top;
            if (isValue(rect.top)) {
                top *= mDensity;
            }
            float right = rect.right;
            if (isValue(rect.right)) {
                right *= mDensity;
            }
            float bottom = rect.bottom;
            if (isValue(rect.bottom)) {
                bottom *= mDensity;
            }
            mCoachMarkRect.set(left, top, right, bottom);
        }
    }

    /**
     * False only for the four TutorialManager sentinels; any other number, negative ones included,
     * counts as a real dp value.
     */
    private static boolean isValue(float value) {
        return value != TutorialManager.EDGE && value != TutorialManager.CENTER && value != TutorialManager.CENTER_UPPER_GLOBE && value != TutorialManager.CENTER_UPPER_FOLLOW;
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        canvas.save();

        mCoachMarkPath.reset();
        // The outer rect runs clockwise and the hole counter-clockwise, so under the path's
        // default winding fill they cancel and drawPath leaves the inner rect unpainted.
        mCoachMarkPath.addRect(0, 0, canvas.getWidth(), canvas.getHeight(), Path.Direction.CW);

        if (mCoachMarkRect != null) {
            RectF rect = mCoachMarkRect;
            float l = rect.left;
            float t = rect.top;
            float r = rect.right;
            float b = rect.bottom;

            if (rect.left == TutorialManager.EDGE) {
                l = 8 * mDensity;
            } else if (rect.left == TutorialManager.CENTER) {
                l = canvas.getWidth() / 2 - rect.right / 2;
            } else if (rect.left < 0) {
                l = canvas.getWidth() + rect.left;
            }
            if (rect.right == TutorialManager.EDGE) {
                r = canvas.getWidth() - 8 * mDensity;
            } else {
                r += l;
            }
            if (rect.top == TutorialManager.CENTER) {
                t = canvas.getHeight() / 2 - rect.bottom / 2;
            } else if (rect.top == TutorialManager.CENTER_UPPER_GLOBE) {
                t = canvas.getHeight() / 2 - rect.bottom / 2 - 80 * mDensity;
            } else if (rect.top == TutorialManager.CENTER_UPPER_FOLLOW) {
                t = canvas.getHeight() / 2 - rect.bottom / 2 - 50 * mDensity;
            } else if (rect.top < 0) {
                t = canvas.getHeight() + rect.top;
            }
            b += t;

            Log.d(TutorialLayout.class.getName(), "----" + rect.toShortString() + "----" + l + ":" + t + ":" + r + ":" + b);
            mCoachMarkPath.addRect(l, t, r, b, Path.Direction.CCW);
        }

        canvas.drawPath(mCoachMarkPath, mBackgroundPaint);

        canvas.restore();

        // Children are drawn after the overlay, so the stamp and the speech bubble sit above the
        // dim layer.
        super.dispatchDraw(canvas);
    }
}
