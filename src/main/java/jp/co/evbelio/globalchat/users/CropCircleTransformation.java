package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that center-crops a bitmap to a square and clips it to a circle, for user
 * icons. The corners outside the circle are transparent.
 */
public class CropCircleTransformation extends BitmapTransformation {

    public CropCircleTransformation(final Context context) {
        super(context);
    }

    /**
     * outWidth and outHeight are ignored; the circle's diameter is the source's shorter side. For
     * example, a 300 x 400 source gives a 300 x 300 result taken from y = 50.
     */
    @Override
    protected Bitmap transform(final BitmapPool bitmapPool, final Bitmap source, final int outWidth,
            final int outHeight) {
        final int size = Math.min(source.getWidth(), source.getHeight());
        final int x = (source.getWidth() - size) / 2;
        final int y = (source.getHeight() - size) / 2;

        Bitmap result = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        final BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Shifting by -x, -y puts the centered square at the origin.
        final Matrix matrix = new Matrix();
        matrix.setTranslate(-x, -y);
        shader.setLocalMatrix(matrix);

        final Paint paint = new Paint();
        paint.setShader(shader);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);

        final float radius = size / 2f;
        new Canvas(result).drawCircle(radius, radius, radius, paint);

        return result;
    }

    @Override
    public String getId() {
        return CropCircleTransformation.class.getName();
    }
}
