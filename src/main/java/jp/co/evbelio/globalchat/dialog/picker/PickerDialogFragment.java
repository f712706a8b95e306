/*
 * Shows one or two wheel pickers over string lists and reports the chosen indexes back to the
 * parent fragment. A factory puts the lists and starting indexes into the arguments.
 * onActivityCreated reads them, fills the left picker and hides the right one when no right list
 * was given, wires the buttons and plays the slide-in animation. Done, cancel and back all play
 * the slide-out animation and dismiss when it ends. Done also calls the parent fragment's listener
 * with the selected indexes before the animation finishes.
 */
package jp.co.evbelio.globalchat.dialog.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;

/**
 * 選択式ダイアログを表示するDialogFragmentクラス.
 */
public class PickerDialogFragment extends DialogFragment {

    /**
     * Argument keys for the two string lists; the presence of the right key is what later marks
     * the dialog as a double picker.
     */
    private static final String KEY_VALUES_LEFT = "left_value";
    private static final String KEY_VALUES_RIGHT = "right_value";

    /**
     * Argument keys for the starting index of each picker.
     */
    private static final String KEY_INDEX_LEFT = "left_index";
    private static final String KEY_INDEX_RIGHT = "right_index";

    /**
     * Set in onActivityCreated and read again in the done handler.
     */
    private NumberPicker leftPicker;
    private NumberPicker rightPicker;

    /**
     * Single-picker form: passing null as the right list leaves the right keys out of the
     * arguments, so the right picker is hidden and the single listener is used.
     */
    public static PickerDialogFragment newInstance(List<String> values, int selectedIndex) {
        return newInstance(values, null, selectedIndex, 0);
    }

    /**
     * Both lists are cast to ArrayList to fit the Bundle, so callers must pass ArrayList
     * instances; the right index is stored only together with a non-null right list.
     */
    public static PickerDialogFragment newInstance(
            List<String> values1, List<String> values2, int selectedIndex1, int selectedIndex2) {

        Bundle args = new Bundle();
        args.putStringArrayList(KEY_VALUES_LEFT, (ArrayList<String>) values1);
        args.putInt(KEY_INDEX_LEFT, selectedIndex1);
        if (values2 != null) {
            args.putStringArrayList(KEY_VALUES_RIGHT, (ArrayList<String>) values2);
            args.putInt(KEY_INDEX_RIGHT, selectedIndex2);
        }

        PickerDialogFragment pickerDialogFragment = new PickerDialogFragment();
        pickerDialogFragment.setArguments(args);
        return pickerDialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_picker, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Indexes map onto the list, so values ["A","B","C"] with index 1 give a range of 0 to 2
        // showing "B". An empty list would give a max value of -1, which NumberPicker rejects.
        leftPicker = (NumberPicker) getView().findViewById(R.id.picker_left);
        if (getArguments().containsKey(KEY_VALUES_LEFT)) {
            List<String> value = getArguments().getStringArrayList(KEY_VALUES_LEFT);
            Log.d("PickerDialogFragment", value.toString());

            leftPicker.setDisplayedValues(value.toArray(new String[0]));
            leftPicker.setMinValue(0);
            leftPicker.setMaxValue(value.size() - 1);
            leftPicker.setValue(getArguments().getInt(KEY_INDEX_LEFT));
            // Turning off wrapping stops the wheel from scrolling from the last entry back to the
            // first.
            leftPicker.setWrapSelectorWheel(false);
        } else {
            leftPicker.setVisibility(View.GONE);
        }

        rightPicker = (NumberPicker) getView().findViewById(R.id.picker_right);
        if (getArguments().containsKey(KEY_VALUES_RIGHT)) {
            List<String> value = getArguments().getStringArrayList(KEY_VALUES_RIGHT);

            rightPicker.setDisplayedValues(value.toArray(new String[0]));
            rightPicker.setMinValue(0);
            rightPicker.setMaxValue(value.size() - 1);
            rightPicker.setValue(getArguments().getInt(KEY_INDEX_RIGHT));
            rightPicker.setWrapSelectorWheel(false);
        } else {
            rightPicker.setVisibility(View.GONE);
        }

        getView().findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateDismiss();

                // Only a fragment that showed this dialog through its child fragment manager has a
                // parent here; otherwise no result is delivered.
                Fragment fragment = getParentFragment();
                if (fragment != null) {
                    // A double picker reports both indexes when the parent supports that. In every
                    // other case it falls back to the single listener with the left index only. A
                    // parent implementing neither gets nothing.
                    if (getArguments().containsKey(KEY_VALUES_RIGHT) &&
                            fragment instanceof PickerDialogFragmentListener.DoublePickerListener) {
                        PickerDialogFragmentListener.DoublePickerListener listener =
                                (PickerDialogFragmentListener.DoublePickerListener) fragment;
                        // The dialog's tag lets a parent that opens several pickers tell the
                        // results apart.
                        listener.onSelectPicker(
                                getTag(), leftPicker.getValue(), rightPicker.getValue());
                    } else if (fragment instanceof PickerDialogFragmentListener.SinglePickerListener) {
                        PickerDialogFragmentListener.SinglePickerListener listener =
                                (PickerDialogFragmentListener.SinglePickerListener) fragment;
                        listener.onSelectPicker(getTag(), leftPicker.getValue());
                    }
                }
            }
        });

        getView().findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateDismiss();
            }
        });

        animateShow();
    }

    private void animateShow() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_picker_in);
        getView().findViewById(R.id.content).startAnimation(anim);
    }

    /**
     * dismiss runs only in onAnimationEnd, so the slide-out is seen first; the done callback has
     * already run by then.
     */
    private void animateDismiss() {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.dialog_picker_out);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        getView().findViewById(R.id.content).startAnimation(anim);
    }

    /**
     * Back uses the same animated exit as the buttons instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        animateDismiss();
    }
}
