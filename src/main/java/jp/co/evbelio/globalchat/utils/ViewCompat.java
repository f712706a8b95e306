package jp.co.evbelio.globalchat.utils;

import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;

/**
 * Releases the drawables of a view tree when its screen is destroyed, so the bitmaps behind them
 * can be collected sooner.
 */
public class ViewCompat {

    /**
     * Detaches the background and image drawables of the view and of every view below it. A null
     * view is ignored, and so is a SwipeRefreshLayout's progress circle, whose background the
     * layout still uses while it is detached.
     */
    public static void unbindDrawableWithAllViews(View view) {
        if (view == null || (view instanceof ImageView && view.getParent() instanceof SwipeRefreshLayout)) {
            return;
        }

        Drawable background = view.getBackground();
        if (background != null) {
            background.setCallback(null);
            ViewUtils.setBackground(view, null);
        }

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
                imageView.setImageDrawable(null);
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                unbindDrawableWithAllViews(viewGroup.getChildAt(i));
            }
        }
    }

    /**
     * Drops the tab change listener of the TabHost (android.R.id.tabhost) under the view and
     * releases the drawables of its tabs. A null view or one without a TabHost is ignored.
     */
    public static void unbindTabHost(View view) {
        if (view == null) {
            return;
        }

        View tabHostView = view.findViewById(android.R.id.tabhost);
        if (tabHostView instanceof TabHost) {
            TabHost tabHost = (TabHost) tabHostView;
            tabHost.setOnTabChangedListener(null);
            unbindDrawableWithAllViews(tabHost.getTabWidget());
        }
    }
}
