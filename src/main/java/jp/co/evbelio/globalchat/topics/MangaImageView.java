/*
 * Sizes an image from its measured width to fit the panel frame. With the default TOP gravity, the
 * height is width / 1.5, the same height as the frame's top panel. With any other gravity, the
 * height is 0.9 × width, and a negative top margin pulls the image up under the slanted cut.
 * setGravity must be called before layout to take effect.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MangaImageView extends ImageView {
    private int mGravity;

    public MangaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGravity = Gravity.TOP;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();

        if (mGravity == Gravity.TOP) {
            float h = width / 1.5f;
            setMeasuredDimension(width, (int) h);

        } else {
            float ratio = 0.9f;
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
            // width * 2/3 * 0.3 equals wCut in MangaComawariView, so for width 300 the margin is
            // -60. This requires MarginLayoutParams and changes them during measure.
            params.topMargin = (int) (-width * 0.6666667f * 0.3f);
            setMeasuredDimension(width, (int) (width * ratio));
        }

    }

    public void setGravity(int gravity) {
        mGravity = gravity;
    }
}
