/*
 * Hosts the topic tabs and the buttons around them. setupPager builds a new pager adapter from
 * three fixed tabs (joined, popular, new) and then one tab per stored category. Each tab's query
 * carries the selected country code, so any change to that code rebuilds the pager. The fragment
 * tracks the selected tab, its category id and the country code, which the create and globe
 * buttons pass on to the screens they open. The footer buttons fade and slide with the app bar's
 * offset, and on first visit a three-step showcase tutorial runs.
 */
package jp.co.evbelio.globalchat.topics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import io.realm.Realm;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.PagerAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.chat.Message;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.globe.GlobeFragment;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

public class TopicsFragment extends Fragment implements GlobeFragment.GlobeFragmentListener,
        AlertDialogFragmentListener {

    /**
     * Dialog names serve as alert tags: onClickAlert maps a tag back with valueOf, which throws
     * IllegalArgumentException for any tag that is not a constant here.
     */
    private enum Dialog {
        CANCEL_COUNTRY_SELECT
    }

    /**
     * Tabs are added as joined (0), popular (1) and new (2), so index 1 opens the popular tab.
     */
    private final static int INITIAL_TAB_INDEX = 1;

    public static TopicsFragment newInstance() {
        return new TopicsFragment();
    }

    public static class TopicListModel extends ListModel<Topic> {
        public static final Creator<TopicListModel> CREATOR = new Creator<TopicListModel>() {
            @Override
            public TopicListModel createFromParcel(final Parcel source) {
                return new TopicListModel(source);
            }

            @Override
            public TopicListModel[] newArray(final int size) {
                return new TopicListModel[size];
            }
        };

        /**
         * Public and mutable; no code in this class reads or writes it.
         */
        public int selectedIndex;

        public TopicListModel(int viewType, String name, String path) {
            super(viewType, name, path);
        }

        public TopicListModel(Parcel source) {
            super(source);
        }

        @Override
        public Creator<Topic> getItemCreator() {
            return Topic.CREATOR;
        }
    }

    private String mSelectedCategoryId;
    private String mSelectedCountryCode;
    private AppBarLayout mAppBarLayout;
    private View mFooterButtons;
    /**
     * Kept across setupPager rebuilds, so a country change reopens the tab the user was on.
     */
    private int mSelectedPosition = INITIAL_TAB_INDEX;

    @Override
    public void onDestroyView() {
        Log.d(TopicsFragment.class.getName(), "onDestroyView");
        // Runs before super.onDestroyView, while getView() still returns the view.
        unbindAdapter();
        super.onDestroyView();
    }

    private void unbindAdapter() {
        try {
            View view = getView();
            if (view != null) {
                ViewPager pager = (ViewPager) getView().findViewById(R.id.pager);
                if (pager != null && pager.getAdapter() != null) {
                    PagerSlidingTabStrip strip = (PagerSlidingTabStrip) view.findViewById(R.id.strip);
                    if (strip != null) {
                        // No list models are added to this adapter, so the pager and the strip are
                        // rebound to a fresh adapter with no tabs. Any Throwable is logged and
                        // swallowed, so view teardown goes on.
                        PagerAdapter adapter = new TopicPagerAdapter(getChildFragmentManager());
                        pager.setAdapter(adapter);
                        strip.setViewPager(pager);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e(TopicsFragment.class.getName(), e.toString());
        }
    }

    private final AppBarLayout.OnOffsetChangedListener mAppBarChangedListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            if (mAppBarLayout != null && mFooterButtons != null) {
                int height = appBarLayout.getMeasuredHeight();
                // verticalOffset is 0 with the app bar fully shown and grows negative as it
                // collapses. With height 200 and offset -50, alpha is 1 - 0.25 = 0.75; the clamp
                // keeps it between 0 and 1.
                float alpha = (1f + (float) verticalOffset / height);
                alpha = alpha < 0 ? 0 : alpha > 1f ? 1f : alpha;
                mFooterButtons.setAlpha(alpha);
                // The shift grows faster than the collapse. Offset -60 gives 3600 / 120 + 60 = 90
                // pixels down, and offset 0 gives none.
                mFooterButtons.setTranslationY((verticalOffset * verticalOffset) / 120f - verticalOffset);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (mAppBarLayout != null) {
            // The listener is added only while the fragment is resumed and removed in onPause.
            // mAppBarLayout is set in onActivityCreated, which runs before the first onResume.
            mAppBarLayout.addOnOffsetChangedListener(mAppBarChangedListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mAppBarLayout != null) {
            mAppBarLayout.removeOnOffsetChangedListener(mAppBarChangedListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_topics, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        if (activity != null) {
            Context c = activity.getApplicationContext();

            // The app bar belongs to the activity, not to this fragment's view, so it is looked up
            // from the activity.
            mAppBarLayout = (AppBarLayout) activity.findViewById(R.id.appbar);

            View view = getView();
            if (view != null) {
                view.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Replaces the full-screen container with the post form for the currently
                        // selected category and adds it to the back stack, so Back returns here.
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.replace(R.id.fullscreen_container,
                                PostTopicFragment.newInstance(mSelectedCategoryId),
                                PostTopicFragment.class.getName());
                        transaction.addToBackStack(PostTopicFragment.class.getName());
                        transaction.commit();
                    }
                });

                final ImageView globeButton = (ImageView) view.findViewById(R.id.globe_button);
                globeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction = getFragmentManager().beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // Opens the globe with the current category and country. Its choice comes
                        // back through setCountryCode.
                        transaction.replace(R.id.fullscreen_container,
                                GlobeFragment.newInstance(mSelectedCategoryId, mSelectedCountryCode),
                                GlobeFragment.class.getName());
                        transaction.addToBackStack(GlobeFragment.class.getName());
                        transaction.commit();
                    }
                });
                // Posted so the drawable is restarted after the view is attached. Stopping it and
                // selecting frame 0 first makes the animation play from its first frame.
                globeButton.post(new Runnable() {
                    @Override
                    public void run() {
                        Drawable drawable = globeButton.getDrawable();
                        if (drawable instanceof AnimationDrawable) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                            animationDrawable.stop();
                            animationDrawable.selectDrawable(0);
                            animationDrawable.start();
                        }
                    }
                });

                // Must be set before the app bar listener is added in onResume, because the
                // listener skips its work while this is null.
                mFooterButtons = view.findViewById(R.id.footer_buttons);

                // setupPager looks up the pager and strip in this view, so it runs after the view
                // exists.
                setupPager();

                showTutorial();
            }
        }
    }

    private void setupPager() {
        final Activity activity = getActivity();
        if (activity != null) {
            Context c = activity.getApplicationContext();

            mAppBarLayout = (AppBarLayout) activity.findViewById(R.id.appbar);

            View view = getView();
            if (view != null) {
                // A new adapter on every call, so models built with an earlier country code are
                // dropped.
                final PagerAdapter adapter = new TopicPagerAdapter(getChildFragmentManager());

                addFixModels(activity.getApplicationContext(), adapter);

                // Fixed tabs go in first, so category tabs start at index 3.
                addCategoryModels(activity, adapter);

                final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
                pager.setAdapter(adapter);
                // Restores the saved tab. This does not set mSelectedCategoryId; only
                // onPageSelected below does.
                pager.setCurrentItem(mSelectedPosition);

                final int[] tabColors = c.getResources().getIntArray(R.array.topics_tab_colors);

                final PagerSlidingTabStrip strip = (PagerSlidingTabStrip) view.findViewById(R.id.strip);
                strip.setViewPager(pager);
                // A previous position of -1 highlights the selected tab without resetting any
                // other tab.
                changeTabColor(strip, tabColors, mSelectedPosition, -1);

                strip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i2) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        Log.d(TopicsFragment.class.getName(), "topics.onPageSelected");
                        changeTabColor(strip, tabColors, i, mSelectedPosition);
                        mSelectedPosition = i;
                        // The merged category tab stores a list of ids whose first element is its
                        // own id, so get(0) yields that category. Other category tabs store a
                        // single string. The fixed tabs put no category_id, so choosing one leaves
                        // mSelectedCategoryId null when the query returns null for a missing key.
                        if (adapter.getListModels().get(mSelectedPosition).getQuery().get("category_id") instanceof ArrayList<?>) {
                            mSelectedCategoryId = ((ArrayList<String>) adapter.getListModels().get(mSelectedPosition).getQuery().get("category_id")).get(0);
                        } else {
                            mSelectedCategoryId = (String) adapter.getListModels().get(mSelectedPosition).getQuery().get("category_id");
                        }
                        System.gc();
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                    }
                });
            }
        }
    }

    private void changeTabColor(PagerSlidingTabStrip strip, int[] tabColors, int selectedPos, int prevPos) {
        if (selectedPos < tabColors.length) {
            // The strip's first child is the row of tab views, and tab i sits at child index i.
            // Nothing is changed before the tabs exist.
            if (strip.getChildCount() == 0) return;

            ViewGroup innerView = (ViewGroup) strip.getChildAt(0);
            if (selectedPos < innerView.getChildCount()) {
                int color = tabColors[selectedPos];
                strip.setIndicatorColor(color);
                ViewGroup tabView = (ViewGroup) innerView.getChildAt(selectedPos);
                // The selected tab gets its colour at alpha 0xAA behind a white title. Positions
                // beyond topics_tab_colors are left as they are.
                tabView.setBackgroundColor(Color.argb(0xAA, Color.red(color), Color.green(color), Color.blue(color)));
                ((TextView) tabView.findViewById(R.id.tab_title)).setTextColor(Color.WHITE);

                // The previous tab goes back to a clear background and its own colour, and only
                // when its index is valid in both the tab row and the colour array.
                if (prevPos >= 0 && prevPos < innerView.getChildCount() && prevPos < tabColors.length) {
                    ViewGroup prevTabView = (ViewGroup) innerView.getChildAt(prevPos);
                    prevTabView.setBackgroundColor(Color.TRANSPARENT);
                    ((TextView) prevTabView.findViewById(R.id.tab_title)).setTextColor(tabColors[prevPos]);
                }
            }
        }
    }

    private void addFixModels(Context c, PagerAdapter adapter) {
        TopicListModel model;

        // joined topics
        model = new TopicListModel(ListModel.VIEW_TYPE_GRID, getString(R.string.topic_list_joined_tab), "topics");
        // Topic ids are read from the message data Realm, which is closed before the model is
        // added.
        Realm messageRealm = Realm.getInstance(c, Message.MESSAGEDATA_FILE_NEME);
        List<Integer> ids = Message.getReadTopicIds(messageRealm);
        messageRealm.close();
        if (ids.size() == 0) {
            model.setPath(""); // certainly empty
        } else {
            // The country filter is added only when there are ids; with none, the tab has no path
            // and no query.
            model.getQuery().put("ids", ids);
            if (!TextUtils.isEmpty(mSelectedCountryCode)) {
                model.putQueryString("country_code", mSelectedCountryCode);
            }
        }
        adapter.addListModel(model);

        // popular topics
        model = new TopicListModel(ListModel.VIEW_TYPE_MANGA, getString(R.string.topic_list_popular_tab), "topics/ranking");
        // The popular tab asks the ranking path for the "feature" kind.
        model.putQueryString(ListModel.QUERY_KEY_KIND, "feature");
        if (!TextUtils.isEmpty(mSelectedCountryCode)) {
            model.putQueryString("country_code", mSelectedCountryCode);
        }
        adapter.addListModel(model);

        // newly topics
        model = new TopicListModel(ListModel.VIEW_TYPE_MANGA, getString(R.string.topic_list_new_tab), "topics");
        // The value comes from saveInformationReadAt; with none stored, the new tab has no read
        // filter.
        String informationReadAt = Settings.getString(c, R.string.key_information_read_at, "");
        if (!TextUtils.isEmpty(informationReadAt)) {
            model.putQueryString("information_read_at", informationReadAt);
        }
        if (!TextUtils.isEmpty(mSelectedCountryCode)) {
            model.putQueryString("country_code", mSelectedCountryCode);
        }
        adapter.addListModel(model);
    }

    private void addCategoryModels(final Activity activity, final PagerAdapter adapter) {
        Context c = activity.getApplicationContext();

        Realm realm = Realm.getInstance(c, MasterDataApiClient.MASTERDATA_FILE_NEME);

        // One manga tab per category, in the order fetchAll returns them. The master data Realm
        // stays open for the whole loop, because fetchDeleted also reads from it.
        List<Category> categories = Category.fetchAll(realm);
        ListModel model;
        List<ListModel> tabModels = new ArrayList<>();
        for (Category category : categories) {
            model = new TopicListModel(ListModel.VIEW_TYPE_MANGA, Category.getName(category, c), "topics");
            if (category.getId() == 17L) { // deleted categories are listed under this one
                List<Category> deleted = Category.fetchDeleted(realm);
                List<String> ids = new ArrayList<>();
                ids.add(Long.toString(category.getId()));
                for (Category ct : deleted) {
                    ids.add(Long.toString(ct.getId()));
                }
                // Holds this category's own id first, then each id from fetchDeleted.
                model.getQuery().put("category_id", ids);
            } else {
                model.getQuery().put("category_id", Long.toString(category.getId()));
            }
            if (!TextUtils.isEmpty(mSelectedCountryCode)) {
                model.putQueryString("country_code", mSelectedCountryCode);
            }
            tabModels.add(model);
        }
        realm.close();

        // All category tabs are added in one call, after the fixed ones.
        adapter.addListModels(tabModels);
    }

    public static void saveInformationReadAt(Context c, Date date) {
        // Uses UTC and Locale.US so the stored text has ASCII digits and no local offset.
        // addFixModels sends this same text back unchanged as information_read_at.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        Settings.set(c, R.string.key_information_read_at, df.format(date));
    }

    //region GlobeFragment.GlobeFragmentListener
    @Override
    public void setCountryCode(String countryCode) {
        // Stored before setupPager, which copies it into every tab's query as country_code.
        mSelectedCountryCode = countryCode;

        final ImageView flagImage = (ImageView) getActivity().findViewById(R.id.toolbar_flag_image);
        Context c = getActivity().getApplicationContext();
        flagImage.setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(c, countryCode));
        flagImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert uses the child fragment manager and the CANCEL_COUNTRY_SELECT name as
                // its tag; onClickAlert reads that tag.
                AlertDialogFragment alert = AlertDialogFragment.newInstance(getString(R.string.topic_list_cancel_country_select),
                        null,
                        getString(R.string.common_yes),
                        getString(R.string.common_no));
                alert.show(getChildFragmentManager(), Dialog.CANCEL_COUNTRY_SELECT.name());
            }
        });
        // Rebuilds every tab, so all of them load again with the new country filter.
        setupPager();
    }
    //endregion

    //region AlertDialogFragmentListener
    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag != null) {
            // Only the positive answer acts: it clears the flag and the country code and rebuilds
            // the tabs without a country filter. Any other answer changes nothing.
            switch (Dialog.valueOf(tag)) {
                case CANCEL_COUNTRY_SELECT:
                    switch (which) {
                        case POSITIVE:
                            ImageView flagImage = (ImageView) getActivity().findViewById(R.id.toolbar_flag_image);
                            flagImage.setImageDrawable(null);
                            mSelectedCountryCode = null;
                            setupPager();
                            break;
                    }
                    break;
            }
        }
    }
    //endregion

    private void showTutorial() {
        Context c = getActivity().getApplicationContext();

        // Steps run in the order added: the globe button, the create button, then the language
        // marker.
        if (!TutorialV2Manager.TutorialV2.isFinish(c, TutorialV2Manager.TutorialV2.TOPICS)) {
            // ready for config
            ShowcaseConfig config = new ShowcaseConfig();
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity());
            sequence.setConfig(config);

            // add with sequence parameter.
            sequence.addSequenceItem(new MaterialShowcaseView.Builder(getActivity())
                    .setTarget(getActivity().findViewById(R.id.globe_button))
                    .setDismissOnTouch(true)
                    .setContentText(getString(R.string.tutorial_globe_button) + "\n\n" + getString(R.string.tutorial_globe_button_description))
                    .build());
            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.create_button))
                            .setDismissOnTouch(true)
                            .setContentText(getString(R.string.tutorial_new_topic) + "\n\n" + getString(R.string.tutorial_new_topic_description))
                            .build());
            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.tutorial_language_marker))
                            .setDismissOnTouch(true)
                            .setContentText(getString(R.string.tutorial_language) + "\n\n" + getString(R.string.tutorial_language_description))
                            .build());
            sequence.start();

            // Marked finished as soon as the sequence starts, so it is not shown again even if the
            // user leaves midway.
            TutorialV2Manager.TutorialV2.finish(c, TutorialV2Manager.TutorialV2.TOPICS);
        }
    }
}
