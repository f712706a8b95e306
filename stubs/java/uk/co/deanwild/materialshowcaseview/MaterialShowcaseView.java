/*
 * Each step is a plain dimmed overlay with its text placed above or below the target, and it is
 * closed by a click. The library's view instead cuts a highlighted shape around the target and
 * animates in and out, and this stub does neither.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for MaterialShowcaseView's MaterialShowcaseView, one coach mark: a dimmed full-screen
 * overlay added to the activity's decor view, with the content text just below its target (above
 * it when the target is in the lower half of the screen). The overlay takes every touch; with
 * dismiss-on-touch a tap (click) removes it and the sequence shows its next step.
 */
public class MaterialShowcaseView extends FrameLayout {

    private final TextView contentTextView;
    private View target;
    private boolean dismissOnTouch;
    private MaterialShowcaseSequence sequence;

    MaterialShowcaseView(Activity activity) {
        super(activity);
        setBackgroundColor(0xdd000000);
        contentTextView = new TextView(activity);
        contentTextView.setTextColor(Color.WHITE);
        contentTextView.setGravity(Gravity.CENTER);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        contentTextView.setPadding(padding, padding, padding, padding);
        addView(contentTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismissOnTouch) {
                    dismiss();
                }
            }
        });
    }

    void show(Activity activity, MaterialShowcaseSequence sequence) {
        this.sequence = sequence;
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        if (target != null && target.getHeight() > 0) {
            int[] location = new int[2];
            target.getLocationInWindow(location);
            LayoutParams params = (LayoutParams) contentTextView.getLayoutParams();
            if (location[1] + target.getHeight() / 2 < decorView.getHeight() / 2) {
                params.gravity = Gravity.TOP;
                params.topMargin = location[1] + target.getHeight();
            } else {
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = decorView.getHeight() - location[1];
            }
        }
        decorView.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        ((ViewGroup) getParent()).removeView(this);
        sequence.showNext();
    }

    public static class Builder {

        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setDismissOnTouch(boolean dismissOnTouch) {
            view.dismissOnTouch = dismissOnTouch;
            return this;
        }

        public Builder setContentText(String text) {
            view.contentTextView.setText(text);
            return this;
        }

        public MaterialShowcaseView build() {
            return view;
        }
    }
}
