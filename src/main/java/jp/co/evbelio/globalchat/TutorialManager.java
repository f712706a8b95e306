/*
 * Runs a stepwise in-app tutorial whose progress is one integer stored through Settings under
 * key_tutorial_state. A screen calls show with the states it can present, and if the stored state
 * is among them a chain of non-cancelable dialogs starts, one per page from getLayoutParamsList.
 * Each tap dismisses the current page and opens the next. Tapping the last page stores the state
 * plus one and calls a TutorialClickListener. The singleton's showing flag blocks a second chain
 * while one is up, and initialize clears that flag and rewinds unfinished mid-tutorial states.
 */
package jp.co.evbelio.globalchat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.evbelio.globalchat.settings.Settings;

public class TutorialManager {

    /**
     * Advancing stores the current state plus one, so the numeric order of these values is the
     * order of the tutorial.
     */
    public static final int STATE_NO = -1;
    public static final int STATE_TOP = 0;
    public static final int STATE_TOPIC = 1;
    public static final int STATE_CHAT = 2;
    public static final int STATE_FOLLOW1 = 3;
    public static final int STATE_FOLLOW2 = 4;
    public static final int STATE_MENU = 5;
    public static final int STATE_MESSAGE = 6;
    public static final int STATE_GLOBE1 = 7;
    public static final int STATE_GLOBE2 = 8;
    public static final int STATE_FINISH = 9;
    public static final int STATE_FINISHED = 10;

    /**
     * These sentinels go into a coach-mark RectF in place of dp numbers. EDGE means an 8dp inset
     * from the side. CENTER centres the rect on that axis. The two CENTER_UPPER values centre the
     * rect vertically and then lift it 80dp or 50dp.
     */
    public static final float EDGE = -1;
    public static final float CENTER = -2;
    public static final float CENTER_UPPER_GLOBE = -3;
    public static final float CENTER_UPPER_FOLLOW = -4;

    /**
     * Set when a dialog is built. Cleared after the last page of a state or by initialize. While
     * it is true, show does nothing.
     */
    private boolean mShowing;

    /**
     * Created on the first getInstance call. It holds only the showing flag; the progress itself
     * lives in Settings.
     */
    private static TutorialManager sInstance;

    public static TutorialManager getInstance() {
        if (sInstance == null) {
            sInstance = new TutorialManager();
        }
        return sInstance;
    }

    public void setShowing(boolean showing) {
        mShowing = showing;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Missing progress reads as STATE_TOP, so a fresh install starts at the first state.
     */
    public static int currentState(Context c) {
        return Settings.getInt(c, R.string.key_tutorial_state, STATE_TOP);
    }

    /**
     * Clears any showing flag left from an earlier run. Stored states TOPIC, CHAT, FOLLOW1,
     * FOLLOW2 and MESSAGE go back to STATE_MENU, while TOP, MENU and GLOBE1 onward stay as they
     * are. For example, a stored 3 or 6 becomes 5.
     */
    public void initialize(Context c) {
        setShowing(false);

        int state = Settings.getInt(c, R.string.key_tutorial_state, STATE_TOP);

        if (state > STATE_TOP && state < STATE_MENU) {
            Settings.set(c, R.string.key_tutorial_state, STATE_MENU);
        } else if (state > STATE_MENU && state < STATE_GLOBE1) {
            Settings.set(c, R.string.key_tutorial_state, STATE_MENU);
        }
    }

    /**
     * Only the stored state can be shown, and only if the caller lists it; listing it twice
     * changes nothing. Because -1 also marks "not found", STATE_NO never shows. STATE_FINISHED and
     * unknown states yield no pages, so show does nothing for them either.
     */
    public void show(Context c, FragmentManager manager, Fragment targetFragment, int... states) {
        if (!isShowing()) {
            int state = currentState(c);

            StringBuilder builder = new StringBuilder();
            int requestState = -1;
            for (int s : states) {
                builder.append(s).append(",");
                if (s == state) {
                    requestState = s;
                }
            }

            Log.d(TutorialManager.class.getName(), "tutorial:" + state + ":" + builder.toString() + ":" + mShowing);

            if (requestState != -1) {
                ArrayList<LayoutParams> layouts = getLayoutParamsList(requestState);
                if (layouts.size() != 0) {
                    showState(manager, requestState, layouts, targetFragment);
                }
            }
        }
    }

    /**
     * The dialog's click handler also calls this with the remaining pages, so every page is a
     * fresh dialog under the same tag.
     */
    private void showState(FragmentManager manager, int requestState, ArrayList<LayoutParams> paramsList, Fragment targetFragment) {
        if (paramsList.size() != 0) {
            TutorialDialogFragment fragment = TutorialDialogFragment.newInstance(requestState, paramsList, targetFragment);
            fragment.show(manager, TutorialDialogFragment.class.getName());
        }
    }

    /**
     * Restarts the tutorial at STATE_TOP and removes the stored information read time.
     */
    public static void clear(Context c) {
        Settings.set(c, R.string.key_tutorial_state, TutorialManager.STATE_TOP);
        Settings.set(c, R.string.key_information_read_at, null);
    }

    /**
     * Jumps to STATE_FINISH. Its four pages still show the next time a screen lists that state,
     * and tapping the last one stores STATE_FINISHED.
     */
    public static void finish(Context c) {
        Settings.set(c, R.string.key_tutorial_state, TutorialManager.STATE_FINISH);
    }

    /**
     * Each entry is one page, shown in list order. The arguments are, in order: rules for the
     * stamp-and-bubble group, the stamp drawable, the stamp rules, the bubble drawable, the bubble
     * rules, the bubble text, and a coach rect in dp (null for none). STATE_MENU's (-50, 4, 50,
     * 50) gives a 50dp square flush with the right edge, spanning 4dp to 54dp down.
     */
    private static ArrayList<LayoutParams> getLayoutParamsList(int state) {
        ArrayList<LayoutParams> paramsList = new ArrayList<>();

        switch (state) {
            case STATE_TOP:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_IN_PARENT),
                        R.drawable.stamp201, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi)), R.drawable.tutorial_fukidashi_right_top, null, R.string.tutorial_top_1, null));
                // The hole is a full-width strip inset 8dp at each side, from 120dp to 300dp down.
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp208,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.drawable.tutorial_fukidashi_left_bottom, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_stamp), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)),
                        R.string.tutorial_top_2, new RectF(EDGE, 120f, EDGE, 180f)));
                break;
            case STATE_TOPIC:
                paramsList.add(new LayoutParams(createRules(createRule(RelativeLayout.CENTER_VERTICAL), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)),
                        R.drawable.stamp208, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_topic_1, new RectF(EDGE, -140f, EDGE, 55f)));
                break;
            case STATE_CHAT:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_VERTICAL), R.drawable.stamp206,
                        createRules(createRule(RelativeLayout.RIGHT_OF, R.id.tutorial_fukidashi)), R.drawable.tutorial_fukidashi_left, null, R.string.tutorial_chat_1, new RectF(EDGE, 60f, EDGE, 200f)));
                // Here 35 is a width, so the hole is a 35dp square 8dp from the left and 90dp
                // down.
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_VERTICAL), R.drawable.stamp206,
                        createRules(createRule(RelativeLayout.RIGHT_OF, R.id.tutorial_fukidashi)), R.drawable.tutorial_fukidashi_left, null, R.string.tutorial_chat_2, new RectF(EDGE, 90f, 35f, 35f)));
                break;
            case STATE_FOLLOW1:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp202,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_follow_1, new RectF(-200f, CENTER_UPPER_FOLLOW, EDGE, 60f)));
                break;
            case STATE_FOLLOW2:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp204,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_follow_2, new RectF(-200f, CENTER_UPPER_FOLLOW, EDGE, 60f)));
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp204,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_follow_3, new RectF(-200f, CENTER_UPPER_FOLLOW, EDGE, 60f)));
                break;
            case STATE_MENU:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_TOP),
                        R.drawable.stamp208, createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.drawable.tutorial_fukidashi_left_bottom,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_stamp), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.string.tutorial_menu_1, new RectF(-50f, 4f, 50f, 50f)));

                break;
            case STATE_MESSAGE:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM),
                        R.drawable.stamp203, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_message_1, new RectF(-270f, 185f, EDGE, 60f)));
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM),
                        R.drawable.stamp205, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_message_2, new RectF(-270f, 185f, EDGE, 60f)));
                break;
            case STATE_GLOBE1:
                // The hole is an 80dp square 8dp from the left, with its top 105dp above the
                // bottom edge, so it ends 25dp above that edge.
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM),
                        R.drawable.stamp208, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_globe_1, new RectF(8f, -105f, 80f, 80f)));

                break;
            case STATE_GLOBE2:
                // A left of -2f equals CENTER, so it is neither scaled nor read as an offset: the
                // 140dp-wide hole is centred horizontally and lifted 80dp above the vertical
                // centre.
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM),
                        R.drawable.stamp203, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_globe_2, new RectF(-2f, CENTER_UPPER_GLOBE, 140f, 120f)));
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.ALIGN_PARENT_BOTTOM),
                        R.drawable.stamp203, createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_globe_3, new RectF(8f, 8f, 80f, 80f)));
                break;
            case STATE_FINISH:
                paramsList.add(new LayoutParams(createRules(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.CENTER_VERTICAL), R.drawable.stamp208,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.ALIGN_PARENT_RIGHT)), R.drawable.tutorial_fukidashi_left_top,
                        createRules(RelativeLayout.ALIGN_PARENT_RIGHT), R.string.tutorial_category_1, new RectF(EDGE, 50f, EDGE, 70f)));
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp205,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.CENTER_HORIZONTAL)), R.drawable.tutorial_fukidashi_right_top,
                        createRules(RelativeLayout.CENTER_HORIZONTAL), R.string.tutorial_language_1, new RectF(-140f, 142f, EDGE, 50f)));
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp208,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.CENTER_HORIZONTAL)), R.drawable.tutorial_fukidashi_right_top,
                        createRules(RelativeLayout.CENTER_HORIZONTAL), R.string.tutorial_post_1, new RectF(-88f, -105f, 80f, 80f)));
                // This page has no coach rect, so its new TutorialLayout keeps an all-zero rect
                // and nothing is left undimmed.
                paramsList.add(new LayoutParams(createRules(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.ALIGN_PARENT_BOTTOM), R.drawable.stamp203,
                        createRules(createRule(RelativeLayout.BELOW, R.id.tutorial_fukidashi), createRule(RelativeLayout.CENTER_HORIZONTAL)), R.drawable.tutorial_fukidashi_right_top,
                        createRules(RelativeLayout.CENTER_HORIZONTAL), R.string.tutorial_finish_1, null));
                break;
            // Covers STATE_NO, STATE_FINISHED and unknown values; the empty list makes show do
            // nothing.
            default:
                break;
        }

        return paramsList;
    }

    /**
     * One tutorial page. It is Parcelable so the page list can travel in the dialog's argument
     * Bundle. Rules are stored as strings, either a bare verb or "verb,anchorId" as built by
     * createRule.
     */
    private static class LayoutParams implements Parcelable {

        public List<String> viewsRules;
        public int stampRes;
        public List<String> stampRules;
        public int fukidashiRes;
        public List<String> fukidashiRules;
        public int commentRes;
        public RectF coachRect;

        public LayoutParams(List<String> viewsRules, int stampRes, List<String> stampRules, int fukidashiRes, List<String> fukidashiRules, int commentRes, RectF coachRect) {
            this.viewsRules = viewsRules;
            this.stampRes = stampRes;
            this.stampRules = stampRules;
            this.fukidashiRes = fukidashiRes;
            this.fukidashiRules = fukidashiRules;
            this.commentRes = commentRes;
            this.coachRect = coachRect;
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them. Changing one order
         * without the other misreads every later field.
         */
        public LayoutParams(Parcel in) {
            viewsRules = in.readArrayList(ArrayList.class.getClassLoader());
            stampRes = in.readInt();
            stampRules = in.readArrayList(ArrayList.class.getClassLoader());
            fukidashiRes = in.readInt();
            fukidashiRules = in.readArrayList(ArrayList.class.getClassLoader());
            commentRes = in.readInt();
            coachRect = in.readParcelable(RectF.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeList(viewsRules);
            dest.writeInt(stampRes);
            dest.writeList(stampRules);
            dest.writeInt(fukidashiRes);
            dest.writeList(fukidashiRules);
            dest.writeInt(commentRes);
            dest.writeParcelable(coachRect, flags);
        }

        public static final Parcelable.Creator<LayoutParams> CREATOR = new Creator<LayoutParams>() {
            @Override
            public LayoutParams createFromParcel(Parcel source) {
                return new LayoutParams(source);
            }

            @Override
            public LayoutParams[] newArray(int size) {
                return new LayoutParams[size];
            }
        };
    }

    /**
     * Shows one page as a full-screen transparent dialog; a tap anywhere on the container moves
     * the chain on.
     */
    public static class TutorialDialogFragment extends DialogFragment {

        private static final String EXTRA_REQUEST_STATE = "requestState";
        private static final String EXTRA_PARAMS_LIST = "paramsList";

        /**
         * The target fragment is optional. Without it, the click handler looks to the activity for
         * the listener.
         */
        public static TutorialDialogFragment newInstance(int requestState, ArrayList<LayoutParams> paramsList, Fragment targetFragment) {
            Bundle args = new Bundle();
            args.putInt(EXTRA_REQUEST_STATE, requestState);
            args.putParcelableArrayList(EXTRA_PARAMS_LIST, paramsList);
            TutorialDialogFragment fragment = new TutorialDialogFragment();
            fragment.setArguments(args);
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, 0);
            }
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Dialog dialog = super.onCreateDialog(savedInstanceState);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_tutorial);
            // Back presses and outside taps are disabled, so the container click is the only way
            // forward. That keeps the stored state and the showing flag in step.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);

            final Window window = dialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Clears the system dim, because TutorialLayout paints its own dim with the hole cut
            // out.
            window.setFlags(0, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            final int requestState = getArguments().getInt(EXTRA_REQUEST_STATE);
            final ArrayList<LayoutParams> paramsList = getArguments().getParcelableArrayList(EXTRA_PARAMS_LIST);
            // Draws the first remaining page. showState never builds a dialog with an empty list,
            // so index 0 exists.
            final LayoutParams params = paramsList.get(0);

            window.findViewById(R.id.container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // On the last page of this state: advance the stored state by one, notify the
                    // listener, and release the showing flag so a later show call can start a new
                    // chain.
                    if (paramsList.size() == 1) {
                        Context c = getActivity().getApplicationContext();
                        Settings.set(c, R.string.key_tutorial_state, requestState + 1);
                        TutorialClickListener listener = null;
                        try {
                            // A null target casts to null and sends the lookup on to the activity.
                            // A target that does not implement the interface is logged and also
                            // falls through.
                            listener = (TutorialClickListener) getTargetFragment();
                        } catch (ClassCastException e) {
                            Log.e(TutorialManager.class.getName(), e.toString());
                        }
                        if (listener == null) {
                            try {
                                listener = (TutorialClickListener) getActivity();
                            } catch (ClassCastException e) {
                                Log.e(TutorialManager.class.getName(), e.toString());
                            }
                        }
                        if (listener != null) {
                            listener.onTutorialClick();
                        }
                        TutorialManager.getInstance().setShowing(false);
                    } else {
                        // With more pages left, drop the one just shown and open a new dialog for
                        // the rest. The showing flag stays true across the whole chain.
                        paramsList.remove(0);
                        TutorialManager.getInstance().showState(getFragmentManager(), requestState, paramsList, getTargetFragment());
                    }
                }
            });

            // Entries here are parsed as a bare verb with no anchor. Every list built for this
            // slot in getLayoutParamsList holds single-verb rules only.
            if (params.viewsRules != null) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) window.findViewById(R.id.tutorial_views).getLayoutParams();
                for (String rule : params.viewsRules) {
                    layoutParams.addRule(Integer.parseInt(rule));
                }
            }

            addRules(params.stampRules, R.id.tutorial_stamp, window);
            addRules(params.fukidashiRules, R.id.tutorial_fukidashi, window);

            ((ImageView) window.findViewById(R.id.tutorial_stamp)).setImageResource(params.stampRes);
            TextView comment = (TextView) window.findViewById(R.id.tutorial_fukidashi);
            comment.setText(params.commentRes);
            comment.setBackgroundResource(params.fukidashiRes);
            ((TutorialLayout) window.findViewById(R.id.container)).setCoachMarkRect(params.coachRect);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;

            TutorialManager.getInstance().setShowing(true);

            return dialog;
        }

        /**
         * Each rule string is split on the comma: one part is a verb alone, two parts are a verb
         * and an anchor view id. A null list leaves the view as inflated.
         */
        private void addRules(List<String> rules, int id, Window window) {
            View v = window.findViewById(id);
            if (rules != null) {
                RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) v.getLayoutParams();
                for (String rule : rules) {
                    String[] split = rule.split(",");
                    if (split.length == 1) {
                        layoutParam.addRule(Integer.parseInt(split[0]));
                    } else if (split.length >= 2) {
                        layoutParam.addRule(Integer.parseInt(split[0]), Integer.parseInt(split[1]));
                    }
                }
            }
        }
    }

    /**
     * Called once after the last page of a state is tapped: on the target fragment if it
     * implements this, otherwise on the activity.
     */
    public interface TutorialClickListener {
        public void onTutorialClick();
    }

    /**
     * Turns rule verbs into the string form LayoutParams keeps, each int becoming a single-verb
     * rule.
     */
    public static List<String> createRules(int... rules) {
        List<String> list = new ArrayList<>();
        for (int rule : rules) {
            list.add(Integer.toString(rule));
        }
        return list;
    }

    /**
     * Copies ready-made rule strings into a growable ArrayList rather than keeping the fixed-size
     * list that Arrays.asList returns.
     */
    public static List<String> createRules(String... rule) {
        return new ArrayList<>(Arrays.asList(rule));
    }

    public static String createRule(int rule) {
        return Integer.toString(rule);
    }

    /**
     * Encodes a rule with an anchor view id as "rule,target", the form addRules splits apart
     * again.
     */
    public static String createRule(int rule, int target) {
        return rule + "," + target;
    }
}
