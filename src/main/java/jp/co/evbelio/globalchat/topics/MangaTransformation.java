/*
 * Glide bitmap transformation that center-crops an image to one panel's aspect ratio on a white
 * background and then cuts it to a comic panel outline. The top panel loses a triangle along its
 * bottom edge, the right panel loses one along its left edge, and the left panel stays
 * rectangular. The two-argument transform does the work; Glide calls it, and MangaListAdapter also
 * calls it directly to draw placeholders. getId gives Glide a key that differs for each gravity
 * and ratio.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Shader;
import android.util.Log;
import android.view.Gravity;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class MangaTransformation extends BitmapTransformation {
    /**
     * Width-to-height ratio of the top panel; the left panel uses 1.0 and the right panel uses the
     * inverse, about 0.667.
     */
    public static final float ASPECT_RATIO = 1.5f;
    /**
     * Fraction of the panel that the slanted edge cuts away.
     */
    public static final float CROP_RATIO = 0.3f;

    private String mId;
    private int mGravity;
    private float mRatio;

    public MangaTransformation(final Context context, final int gravity) {
        super(context);
        this.mGravity = gravity;
        // Top gets 1.5 and every other gravity gets 1 / 1.5; the next line then overrides left to
        // 1.0.
        this.mRatio = (gravity == Gravity.TOP) ? ASPECT_RATIO : 1.0f / ASPECT_RATIO;
        this.mRatio = (gravity == Gravity.LEFT) ? 1.0f : this.mRatio;
        this.mId = MangaTransformation.class.getName() + this.mGravity + mRatio;
    }

    @Override
    protected Bitmap transform(final BitmapPool bitmapPool, final Bitmap source, final int outWidth,
            final int outHeight) {
        // The size Glide requests is ignored; the output size depends only on the source size and
        // the ratio.
        return this.transform(bitmapPool, source);
    }

    public Bitmap transform(final BitmapPool bitmapPool, final Bitmap source) {
        final float srcRatio = (float) source.getWidth() / source.getHeight();
        int x = 0, y = 0, width, height;

        // A source narrower than the ratio keeps its width and loses height evenly from top and
        // bottom; a wider one keeps its height and loses width. For a 300x400 source with ratio
        // 1.5, the crop is 300x200 starting at y = 100.
        if (srcRatio < this.mRatio) {
            x = 0;
            width = source.getWidth();
            height = (int) (width / this.mRatio);
            y = source.getHeight() / 2 - height / 2;
        } else if (srcRatio > this.mRatio) {
            y = 0;
            height = source.getHeight();
            width = (int) (height * this.mRatio);
            x = source.getWidth() / 2 - width / 2;
        } else {
            x = 0;
            y = 0;
            width = source.getWidth();
            height = source.getHeight();
        }

        // 生成
        Bitmap cropped = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);

        if (cropped == null) {
            cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        // 切り抜いたものを絵に描く
        final Canvas canvas = new Canvas(cropped);
        canvas.drawColor(Color.WHITE);
        // Drawing at the negative offset moves the crop window to the bitmap origin, and white
        // shows through any transparent source pixels.
        canvas.drawBitmap(source, -x, -y, null);

        // マンガ化
        Bitmap result = bitmapPool.get(width, height, Bitmap.Config.ARGB_8888);

        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        final Canvas resultCanvas = new Canvas(result);
        final Paint paint = new Paint();
        final Shader shader = new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        if (this.mGravity == Gravity.TOP) {
            // 切り取るボトムを表す変数
            final float bottomAfter = height - (height * CROP_RATIO);

            final Path mask = new Path();
            mask.moveTo(0, 0);
            mask.lineTo(width, 0);
            mask.lineTo(width, bottomAfter);
            mask.lineTo(0, height);
            mask.lineTo(0, 0);
            resultCanvas.clipPath(mask, Region.Op.INTERSECT);
            resultCanvas.drawPaint(paint);
        } else if (this.mGravity == Gravity.LEFT) {
            resultCanvas.drawPaint(paint);
        } else if (this.mGravity == Gravity.RIGHT) {
            // The left edge slants from the top-left corner down to 30% of the width at the
            // bottom.
            final float leftAfter = width * CROP_RATIO;

            final Path mask = new Path();
            mask.moveTo(0, 0);
            mask.lineTo(width, 0);
            mask.lineTo(width, height);
            mask.lineTo(leftAfter, height);
            mask.lineTo(0, 0);
            resultCanvas.clipPath(mask, Region.Op.INTERSECT);
            resultCanvas.drawPaint(paint);
        }

        Log.d(MangaTransformation.class.getName(),
                "----" + source.getWidth() + ":" + source.getHeight() + "->" + width + ":" + height);

        return result;
    }

    @Override
    public String getId() {
        return this.mId;
    }
}
