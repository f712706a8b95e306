package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MaterialShowcaseView's MaterialShowcaseSequence: {@link #start} shows the added
 * steps one at a time, in order, each over the activity; dismissing one shows the next.
 */
public class MaterialShowcaseSequence {

    private final Activity activity;
    private final List<MaterialShowcaseView> items = new ArrayList<>();

    public MaterialShowcaseSequence(Activity activity) {
        this.activity = activity;
    }

    /** Accepted and ignored: the config holds nothing. */
    public void setConfig(ShowcaseConfig config) {
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView item) {
        items.add(item);
        return this;
    }

    public void start() {
        showNext();
    }

    void showNext() {
        if (!items.isEmpty()) {
            items.remove(0).show(activity, this);
        }
    }
}
