/*
 * Pops up a topic's details: image, title, author, comment count, time left, language, flag and
 * body, plus an open button. The factories store the topic, a report flag and an optional event
 * name as arguments. onActivityCreated reads them into fields, then wires the click handlers
 * before filling the views. The report flag changes both halves: the open button either enters the
 * topic's chat or opens a report dialog, and it is restyled or hidden to match. A tutorial click
 * also closes the dialog and opens the chat.
 */
package jp.co.evbelio.globalchat.dialog.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.player.YouTubePlayerDialogFragment;
import jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.LanguageManager;
import jp.co.evbelio.globalchat.utils.TimeFormatter;

import rx.functions.Action1;

public class PopupTopicDialogFragment extends DialogFragment
        implements  TutorialManager.TutorialClickListener {

    /**
     * The report flag is read in both initListener and initView, so the button's behaviour and its
     * look stay in step.
     */
    private static final String KEY_IS_REPORT = "topic_is_report";
    private static final String KEY_TOPIC = "topic";
    private static final String KEY_EVENT_NAME = "topic_event_name";
    private static final String TAG =  "PopupTopicDialogFr";

    /**
     * Filled in onActivityCreated; every handler and view step below dereferences it.
     */
    private Topic mTopic;
    private String mEventName;

    /**
     * View mode without an event name; the chat is opened with a null event name.
     */
    public static PopupTopicDialogFragment newViewInstance(Topic topic, Context c) {
        return newViewInstance(topic, c, null);
    }

    public static PopupTopicDialogFragment newViewInstance(Topic topic, Context c, String eventName) {
        return newInstance(topic, c, false, eventName);
    }

    /**
     * Report mode never carries an event name.
     */
    public static PopupTopicDialogFragment newReportInstance(Topic topic, Context c) {
        return newInstance(topic, c, true, null);
    }

    private static PopupTopicDialogFragment newInstance(Topic topic, Context c, boolean isReport, String eventName) {
        PopupTopicDialogFragment fragment = new PopupTopicDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_REPORT, isReport);
        args.putParcelable(KEY_TOPIC, topic);
        // The event name key is added only when a name is given, and reading it back with a null
        // default gives null when it is absent.
        if (eventName != null) {
            args.putString(KEY_EVENT_NAME, eventName);
        }
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // Touches outside do not close the popup, so it ends only through its buttons, an action
        // that opens another screen, or the base dialog's cancel handling.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with no parent, so the layout root's parameters are not taken from the dialog
        // container.
        return layoutInflater.inflate(R.layout.fragment_dialog_popup_topic, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        // Without an activity or view, the method returns before mTopic is read, so no handlers
        // are wired.
        if (activity == null) {
            return;
        }

        final View view = this.getView();
        if (view == null) {
            return;
        }

        // Get topic.
        mTopic = getArguments().getParcelable(KEY_TOPIC);
        mEventName = getArguments().getString(KEY_EVENT_NAME, null);

        // Handlers are wired before the views are filled; both steps need mTopic set just above.
        initListener(activity, view);
        initView(activity, view);
    }

    private void initListener(final Activity activity, final View view) {
        // Topic Image.
        view.findViewById(R.id.popup_topic_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "---click Topic Image");

                // The click matches the play icon set in initView: with no YouTube ID the full
                // image opens, otherwise the video player opens; both are shown through the child
                // fragment manager.
                if(TextUtils.isEmpty(mTopic.getYoutube_id())) {
                    ImageDialogFragment.newInstance(
                            mTopic.getResource_url()).show(getChildFragmentManager(), null);
                } else {
                    YouTubePlayerDialogFragment.newInstance(mTopic.getYoutube_id())
                            .show(getChildFragmentManager(), null);
                }

            }
        });

        // User Image.
        View.OnClickListener popupTopicUserListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = mTopic.getUser();
                Log.d(TAG, "---click UserID: " + user.getId());

                // A private chat room with the author is created first. Only on success is the
                // user chat opened and this popup dismissed. A failure only shows a network error
                // toast and leaves the popup open.
                ChatClient.getInstance(getActivity().getApplicationContext()).createPrivateChatRoom(user)
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object ignored) {
                                UserChatActivity.launch(getActivity(), user);
                                PopupTopicDialogFragment.this.dismiss();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                Toast.makeText(
                                        activity, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        };


        // Information topics get no user listener.
        if (!mTopic.is_information()) {
            // Information topics leave the author image without a click handler, so tapping it
            // does nothing.
            view.findViewById(R.id.popup_topic_user_image).setOnClickListener(popupTopicUserListener);
        }

        // Open/ReportButton.
        View.OnClickListener popupTopicViewListener;
        if (getArguments().getBoolean(KEY_IS_REPORT)) {
            popupTopicViewListener = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Log.d(TAG, "---click Report TopicID: " + mTopic.getId());
                    // The report dialog goes to the same fragment manager that holds this popup,
                    // with the translated title as its tag, and the popup stays open behind it.
                    ReportDialogFragment reportDialogFragment =
                            ReportDialogFragment.newTopicViewInstance(mTopic.getId(), getString(R.string.report_topic));

                    reportDialogFragment.show(
                            getFragmentManager(), mTopic.getTranslatedTitle(activity.getApplicationContext()));
                }
            };
        } else {
            popupTopicViewListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    Log.d(TAG, "---click View TopicID: " + mTopic.getId());
                    // Passes the event name through to the chat; it is null unless one was given
                    // at creation.
                    ChatActivity.launch(PopupTopicDialogFragment.this.getActivity(), mTopic, mEventName);
                    dismiss();
                }
            };
        }
        view.findViewById(R.id.popup_topic_open).setOnClickListener(popupTopicViewListener);

        // Close Button.
        View.OnClickListener popupTopicCloseListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dismiss();
            }
        };
        view.findViewById(R.id.popup_topic_close).setOnClickListener(popupTopicCloseListener);
    }

    private void initView(final Activity activity, final View view) {
        Context c = activity.getApplicationContext();
        LanguageManager manager = LanguageManager.sharedManager();

        // Topic Image.
        ImageView topicImageView = (ImageView) view.findViewById(R.id.popup_topic_image);

        // Both images skip the memory cache and keep the source data in the disk cache, so a
        // reopened popup is loaded from disk rather than memory.
        Glide.with(activity.getApplicationContext())
                .load(GlideUrlFactory.getInstance(c).create(mTopic.getReducedResourceUrl()))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .into(topicImageView);

        // Topic Title.
        TextView titleView = (TextView) view.findViewById(R.id.popup_topic_title);
        titleView.setText(mTopic.getTranslatedTitle(c));

        // Play Icon
        if (TextUtils.isEmpty(mTopic.getYoutube_id())) {
            view.findViewById(R.id.popup_topic_play_icon).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.popup_topic_play_icon).setVisibility(View.VISIBLE);
        }

        // User Image.
        String userImageUrl = mTopic.getUser().getReducedImageUrl();
        // The author's image is circle-cropped, and a default icon based on the username is shown
        // until it loads.
        Glide.with(activity.getApplicationContext())
                .load(userImageUrl)
                .placeholder(mTopic.getUser().getDefaultIconForUsername(c))
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .bitmapTransform(new CropCircleTransformation(c))
                .into((ImageView) view.findViewById(R.id.popup_topic_user_image));

        // User Name.
        String userNickName = mTopic.getUser().getNicknameOrDefault(c);
        ((TextView) view.findViewById(R.id.popup_topic_user)).setText(userNickName);

        // Comment Count.
        TextView commentNumView = (TextView) view.findViewById(R.id.popup_topic_comment_num);
        // Shown as the plain number from the topic, e.g. 12 becomes "12".
        commentNumView.setText(String.valueOf(mTopic.getComment_num()));

        // Time Left.
        TextView expirationAtView = (TextView) view.findViewById(R.id.popup_topic_expiration_at);
        // The deadline text is built from the topic by TimeFormatter using this fragment's
        // resources.
        expirationAtView.setText(TimeFormatter.topicDeadlineTime(getResources(), mTopic));

        // Country Flag.
        if (mTopic.is_information()) {
            ((TextView) view.findViewById(R.id.popup_topic_user_country)).setText(getString(R.string.common_ateam));
            ((ImageView) view.findViewById(R.id.popup_topic_flag)).setImageResource(
                    manager.getFlagImageByLanguage(c, null));
            ((TextView) view.findViewById(R.id.popup_topic_language)).setText(getString(R.string.menu_information));
        } else {
            ((TextView) view.findViewById(R.id.popup_topic_user_country)).setText(
                    manager.getCountryDisplayName(c, mTopic.getUser().getCountry_code()));
            ((ImageView) view.findViewById(R.id.popup_topic_flag)).setImageResource(
                    manager.getFlagImageByLanguage(c, mTopic.getLanguage()));
            ((TextView) view.findViewById(R.id.popup_topic_language)).setText(
                    manager.getLanguageDisplayName(c, mTopic.getLanguage()));
        }

        // Topic text.
        TextView bodyView = (TextView) view.findViewById(R.id.popup_topic_description);
        bodyView.setText(mTopic.getTranslatedBody(c));

        // Open/ReportButton.
        if (getArguments().getBoolean(KEY_IS_REPORT)) {
            // In report mode, a topic written by the current user hides the button entirely, so
            // nobody reports their own topic. For other authors the button is turned red with
            // report text and no icons.
            if (mTopic.getUser().getUsername().equals(User.currentUser(activity.getApplicationContext()).getUsername())) {
                view.findViewById(R.id.popup_topic_open).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.popup_topic_open).setBackgroundResource(R.drawable.button_red);
                ((TextView) view.findViewById(R.id.popup_topic_open_text)).setText(R.string.common_report);
                ((TextView) view.findViewById(R.id.popup_topic_open_text)).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // Runs after the report branch and overrides it. An information topic with no comments has
        // its button made invisible but still taking up its space.
        if (mTopic.is_information() && mTopic.getComment_num() == 0) {
            view.findViewById(R.id.popup_topic_open).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onTutorialClick() {
        // A failing dismiss is only logged, so the chat still opens; this path passes no event
        // name.
        try { dismiss(); } catch (Throwable e) { Log.e(PopupTopicDialogFragment.class.getName(), e.toString()); }
        ChatActivity.launch(getActivity(), mTopic);
    }
}
