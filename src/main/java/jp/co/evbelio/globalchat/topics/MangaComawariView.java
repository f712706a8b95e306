/*
 * Draws a manga-style panel frame over its area, working only from the measured width. A top panel
 * has a slanted bottom edge, and below it a slanted divider splits a second tier into a left panel
 * and a right panel. Black strokes draw the panel outlines, and gray-filled bands of the
 * configured stroke width separate the panels. colSize (default 3) chooses which second-tier
 * panels get black outlines and which are filled gray: 3 outlines both, 2 outlines only the left,
 * and anything below 2 outlines neither. The constructor casts its Context to Activity, so the
 * view must be inflated with an Activity context.
 */
package jp.co.evbelio.globalchat.topics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import jp.co.evbelio.globalchat.R;

public class MangaComawariView extends View {

    private Paint mWhitePaint;
    private Paint mLinePaint;
    private Path mPath;

    /**
     * Thickness of the gray separator bands; half of it goes on each side of a dividing line.
     */
    private float mStrokeWidth;
    /**
     * Insets the outlines by half a pixel so that strokes along the view's edges are not clipped.
     */
    private static final float LINE_MARGIN = 0.5f;
    /**
     * Vertical offset that moves the top of the second-tier divider band away from topCutY.
     */
    private float mRag;

    /**
     * Read only in onDraw; setColSize does not invalidate, so a new value shows at the next draw.
     */
    private int colSize;

    public MangaComawariView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mStrokeWidth = context.getResources().getDimensionPixelSize(R.dimen.manga_line_stroke_width);

        // 白線 （領域塗りつぶし）
        mWhitePaint = new Paint();
        mWhitePaint.setStyle(Paint.Style.FILL);
        mWhitePaint.setColor(context.getResources().getColor(R.color.background_gray));
        mWhitePaint.setAntiAlias(true);

        // 黒線
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStrokeCap(Paint.Cap.BUTT);
        mLinePaint.setAntiAlias(true);

        mPath = new Path();

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mRag = context.getResources().getDimension(R.dimen.manga_line_rag);

        colSize = 3;
    }

    public void setColSize(int colSize) {
        this.colSize = colSize;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Heights come from the width alone, so the view's height must leave room for imageBottom,
        // for example 410 when the width is 300.
        int width = getMeasuredWidth();
        float strokeHalfWidth = mStrokeWidth / 2;

        canvas.save();

        /* 上段のコマ */
        float h = width / 1.5f;
        // For width 300: h = 200 and wCut = 60, so the top panel's bottom edge runs from y = 200
        // on the left up to y = 140 on the right.
        float wCut = h * 0.3f;
        float leftCutH = h;
        float rightCutH = h - wCut;    //rightはカット

        // 1段目は、下の矩形と同色で斜線で分割
        mPath.reset();
        // 左下から始点
        mPath.moveTo(0, leftCutH - strokeHalfWidth);   // 左下
        mPath.lineTo(width, rightCutH - strokeHalfWidth);    // 右上
        mPath.lineTo(width, rightCutH + strokeHalfWidth);    // 右下
        mPath.lineTo(0, leftCutH + strokeHalfWidth);   // 左下
        mPath.lineTo(0, leftCutH - strokeHalfWidth);   // 始点
        // Paints a gray band mStrokeWidth thick along the slanted cut, separating the top panel
        // from the tier below.
        canvas.drawPath(mPath, mWhitePaint);
        // 上段の黒枠
        mPath.reset();
        mPath.moveTo(LINE_MARGIN, LINE_MARGIN);   // 左上 始点
        mPath.lineTo(width - LINE_MARGIN, LINE_MARGIN);    // 右上
        mPath.lineTo(width - LINE_MARGIN, rightCutH - strokeHalfWidth);    // 右下
        mPath.lineTo(LINE_MARGIN, leftCutH - strokeHalfWidth);   // 左下
        mPath.lineTo(LINE_MARGIN, LINE_MARGIN);   // 始点
        canvas.drawPath(mPath, mLinePaint);

        /* 2段目 */
        float middleWidth = width / 2 + wCut / 2;  // 二分割だと中央で切れないので調整。
        // Trace for width 300: width / 2 is integer division, giving 150, so middleWidth = 180,
        // middleCutW = 54 and imageLeft = 120.
        float middleCutW = middleWidth * 0.3f;
        float imageLeft = width - middleWidth;
        // Trace for width 300: 140 + 30 + 30 * (2/3) * 0.3 = 176, which is where the divider
        // starts just below the slanted cut.
        float topCutY = rightCutH + wCut / 2 + wCut / 2 * (2.0f / 3.0f) * 0.3f;
        // 下段の区切り線の上端のx座標
        float imageTopLeft = imageLeft + wCut / 2 * 0.3f;
        // Trace for width 300: 140 + 180 * 1.5 = 410. The divider band runs from x = 129 at the
        // top (imageTopLeft) to x = 174 at the bottom.
        float imageBottom = rightCutH + middleWidth * 1.5f;

        // 2:区切りの斜線を背景色で塗る
        mPath.reset();
        mPath.moveTo(imageTopLeft - strokeHalfWidth, topCutY - mRag);    // 左上
        mPath.lineTo(imageTopLeft + strokeHalfWidth, topCutY - mRag);    // 右上
        mPath.lineTo(imageLeft + middleCutW + strokeHalfWidth, imageBottom+LINE_MARGIN);  // 右下
        mPath.lineTo(imageLeft + middleCutW - strokeHalfWidth, imageBottom+LINE_MARGIN);  // 左下
        mPath.lineTo(imageTopLeft - strokeHalfWidth, topCutY);    // 始点
        canvas.drawPath(mPath, mWhitePaint);

        // 2:塗りつぶしと黒線（左）
        mPath.reset();
        mPath.moveTo(LINE_MARGIN, leftCutH + strokeHalfWidth);    //  左上
        mPath.lineTo(imageTopLeft - strokeHalfWidth, topCutY + mRag);    // 右上
        mPath.lineTo(imageLeft + middleCutW - strokeHalfWidth, imageBottom - LINE_MARGIN);  // 右下
        mPath.lineTo(LINE_MARGIN, imageBottom - LINE_MARGIN);    // 左下
        mPath.lineTo(LINE_MARGIN, leftCutH + strokeHalfWidth);    //  始点
        // Any colSize of 2 or more outlines the left panel in black; a single column fills it gray
        // so that it blends into the background.
        if (colSize >=2) {
            canvas.drawPath(mPath, mLinePaint);
        } else {
            canvas.drawPath(mPath, mWhitePaint);
        }

        // 右の塗りつぶし
        mPath.reset();
        mPath.moveTo(imageTopLeft + strokeHalfWidth, topCutY - mRag);    // 左上
        mPath.lineTo(width - LINE_MARGIN, rightCutH + strokeHalfWidth);    // 右上
        mPath.lineTo(width - LINE_MARGIN, imageBottom - LINE_MARGIN);  // 右下
        mPath.lineTo(imageLeft + middleCutW + strokeHalfWidth, imageBottom - LINE_MARGIN);  // 左下
        mPath.lineTo(imageTopLeft + strokeHalfWidth, topCutY - mRag);    // 始点
        // Only exactly 3 outlines the right panel; with 2 or fewer it is filled gray.
        if (colSize == 3) { // 3カラムの場合
            canvas.drawPath(mPath, mLinePaint);
        } else { // それ以外
                canvas.drawPath(mPath, mWhitePaint);
        }

        canvas.restore();
    }
}
