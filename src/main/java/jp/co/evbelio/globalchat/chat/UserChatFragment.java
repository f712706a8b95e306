/*
 * Runs one chat screen for a single Messageable, which can be a private chat with a User, a public
 * Topic chat, or a read-only information feed, and wires its views to ChatViewModel and the word,
 * image and stamp view models. onActivityCreated reads the Messageable from the arguments,
 * subscribes to the message stream and fills the header. setupInputViews adds the input controls
 * only when posting is allowed. Failed sends open retry dialogs tagged with a Dialog constant
 * name, and onClickAlert maps the tag back to the matching send method. Image results arrive
 * through onActivityResult or the search listener callbacks.
 */
package jp.co.evbelio.globalchat.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.kii.cloud.storage.KiiObject;

import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchResultListener;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.ImageUtils;
import jp.co.evbelio.globalchat.utils.LanguageManager;
import jp.co.evbelio.globalchat.utils.StringUtils;

import rx.Observable;
import rx.functions.Action1;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;

/**
 * Hosted by UserChatActivity, since onActivityCreated casts the activity to it. Most views are
 * looked up on the activity rather than on the fragment's own view. It listens for alert button
 * clicks and for image or video picks from ResourceSearchFragment.
 */
public class UserChatFragment extends Fragment
        implements AlertDialogFragmentListener, ResourceSearchResultListener {
    /**
     * Maximum length of a free-input message. afterTextChanged compares it with Editable.length(),
     * so 145 characters disables the send button and shows an error dialog.
     */
    private static final int MESSAGE_LIMIT_NUM = 144;
    private ChatViewModel mViewModel;
    private SelectWordViewModel mSelectWordViewModel;
    private SelectImageViewModel mSelectImageViewModel;
    private RecyclerView mMessagesContainer;
    private UserChatAdapter mChatAdapter;
    private UserInformationChatAdapter mInformationChatAdapter;
    private LinearLayoutManager mMessageContainerLayoutManager;
    private View mSelectImageContainer;
    private View mSelectStampContainer;
    private ChatEditText mMessageEditText;
    private Button mSendButton;
    /**
     * Last text reported as an automatic word request. beforeTextChanged uses it to stop the same
     * deletion run from being reported once per keystroke.
     */
    private String mLastSentRequestWord;
    private View mFooter;
    private TextView mAlertHeader;
    /**
     * Stamp id kept after a failed stamp send so the retry dialog can resend it. The value -1
     * means there is nothing to retry, and sendStamp() checks for it.
     */
    private int mStampId = -1;
    /**
     * Target of the stamp kept for retry. It is set together with mStampId on failure and cleared
     * with it on success.
     */
    private Messageable mMessageable;
    /**
     * Output location made before the camera starts. It is kept in a field so onActivityResult can
     * pass the same Uri to ImageUtils when the result comes back.
     */
    private Uri mCameraImageUri;
    /**
     * Texts cycled through the alert header while the list scrolls. A private chat holds one
     * entry, which the language subscriber in setupInputViews replaces. A topic chat holds three,
     * and an information feed holds none.
     */
    private List<String> mAlertStrings;
    AppBarLayout mAppBarLayout;
    CoordinatorLayout mCoordinatorLayout;
    CollapsingToolbarLayout mCollapsingToolbarLayout;

    /**
     * With a null messageable no arguments are set, so onActivityCreated returns at its arguments
     * check and leaves every view unbound.
     */
    public static UserChatFragment newInstance(Messageable messageable) {
        UserChatFragment fragment = new UserChatFragment();
        if (messageable != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(Messageable.EXTRA_MESSAGEABLE, messageable);
            fragment.setArguments(bundle);
        }
        return fragment;
    }

    /**
     * setHasOptionsMenu(true) is what makes the fragment receive onCreateOptionsMenu and
     * onOptionsItemSelected.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_user_chat, container, false);
    }

    /**
     * Builds the whole screen from the arguments. The steps are: toolbar, message list and message
     * subscription, alert header and its scroll cycling, an analytics hit, input views or a hidden
     * input bar, and finally the header for a user or a topic. It returns early without an
     * activity or arguments, and then every view field stays null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Without arguments, mViewModel is never created. onCreateOptionsMenu and onDestroy both
        // handle that null.
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        // Installs the toolbar as the action bar with an up arrow. The up arrow reaches
        // onOptionsItemSelected as android.R.id.home and finishes the activity.
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        ((UserChatActivity) activity).setSupportActionBar(toolbar);
        ((UserChatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCoordinatorLayout = (CoordinatorLayout) activity.findViewById(R.id.coordinator);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar);
        mAppBarLayout = (AppBarLayout) activity.findViewById(R.id.appbar);

        final Messageable messageable = bundle.getParcelable(Messageable.EXTRA_MESSAGEABLE);
        // The view model gets the child fragment manager, so any dialogs it opens belong to this
        // fragment, and its alert clicks arrive back through onClickAlert.
        mViewModel = new ChatViewModel(activity.getApplicationContext(), messageable, getChildFragmentManager());
        mMessagesContainer = (jp.co.evbelio.globalchat.RecyclerView) activity.findViewById(R.id.messages_container);
        mMessageContainerLayoutManager = new LinearLayoutManager(getActivity());
        mMessagesContainer.setLayoutManager(mMessageContainerLayoutManager);

        mMessageEditText = (ChatEditText) activity.findViewById(R.id.message_edit);
        mSendButton = (Button) activity.findViewById(R.id.chat_send_button);
        mFooter = activity.findViewById(R.id.messages_footer);
        // An information feed uses its own adapter and a plain list of InformationMessage. Every
        // other chat uses Realm-backed Message results and the scroll logic below.
        if (mViewModel.isInformation()) {
            mViewModel.getInformationObservable().subscribe(new Action1<List<InformationMessage>>() {
                @Override
                public void call(List<InformationMessage> informationMessages) {
                    if (mInformationChatAdapter == null) {
                        mInformationChatAdapter = new UserInformationChatAdapter(activity, informationMessages, (Topic) messageable, getChildFragmentManager());
                        mMessagesContainer.setAdapter(mInformationChatAdapter);
                    } else {
                        mInformationChatAdapter.setMessages(informationMessages);
                    }
                }
            });
        } else {
            final ImageView imageButton = (ImageView) activity.findViewById(R.id.message_image_button);
            final ImageView stampButton = (ImageView) activity.findViewById(R.id.message_stamp_button);
            // In a private chat the image and stamp buttons start hidden. They reappear in the
            // subscriber below as soon as getImageSendEnabled returns true.
            if (mViewModel.isUserChat()) {
                imageButton.setVisibility(View.GONE);
                stampButton.setVisibility(View.GONE);
            }

            // Called for each new result set. The first call creates the adapter and its reply
            // listeners. Later calls hand the results to the existing adapter and choose where the
            // list should stay.
            mViewModel.getMessageObservable().subscribe(new Action1<RealmResults<Message>>() {
                @Override
                public void call(RealmResults<Message> messages) {
                    // The footer is shown only while the chat has no messages. The keyboard
                    // listener in setupInputViews restores it on the same condition.
                    if (messages.isEmpty()) {
                        mFooter.setVisibility(View.VISIBLE);
                    } else {
                        mFooter.setVisibility(View.GONE);
                    }
                    if (mViewModel.getImageSendEnabled()) {
                        imageButton.setVisibility(View.VISIBLE);
                        stampButton.setVisibility(View.VISIBLE);
                    }
                    // The adapter is created only once. After that, updateRealmResults swaps in
                    // new data, so listeners set here are never attached twice.
                    if (mChatAdapter == null) {
                        mChatAdapter = new UserChatAdapter(activity, messages, mViewModel, getChildFragmentManager());
                        mMessagesContainer.setAdapter(mChatAdapter);
                        // Opens at the newest message. After 200 ms the app bar is collapsed, so
                        // the opening view gives its space to the messages.
                        if (messages.size() > 0) {
                            mMessagesContainer.scrollToPosition(messages.size() - 1);
                            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    hideProfile();
                                }
                            }, 200);
                        }
                        // Tapping a reply reference jumps to the quoted message at toPosition and
                        // swaps the input bar for a reply-back bar. The back button and the back
                        // text both return to fromPosition, and close only restores the input bar.
                        // The listeners are set again on every tap, so they always capture the
                        // latest fromPosition.
                        mChatAdapter.setOnReplyTextClickListener(new UserChatAdapter.OnReplyTextClickListener() {
                            @Override
                            public void onReplyTextClick(final int fromPosition, int toPosition) {
                                final View replyBackContainer = activity.findViewById(R.id.reply_back_container);
                                final View messageEditContainer = activity.findViewById(R.id.message_edit_container);
                                mMessagesContainer.scrollToPosition(toPosition);
                                replyBackContainer.findViewById(R.id.reply_back_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);
                                        mMessagesContainer.scrollToPosition(fromPosition);
                                    }
                                });
                                replyBackContainer.findViewById(R.id.reply_back_text).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);
                                        mMessagesContainer.scrollToPosition(fromPosition);
                                    }
                                });
                                replyBackContainer.findViewById(R.id.reply_back_close_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);
                                    }
                                });
                                hideSoftwareKeyboard(mMessageEditText);
                                replyBackContainer.setVisibility(View.VISIBLE);
                                // INVISIBLE rather than GONE keeps the input bar's space in the
                                // layout, so the list does not jump while the reply-back bar is on
                                // screen.
                                messageEditContainer.setVisibility(View.INVISIBLE);
                            }
                        });
                        // Selecting a message to reply to turns its position into an index string
                        // from ChatViewModel. In free input, that string plus a space goes in
                        // front of the current text and the cursor moves to the end. In
                        // word-selection mode it goes to SelectWordViewModel instead.
                        mChatAdapter.setOnReplySelectListener(new UserChatAdapter.OnReplySelectListener() {
                            @Override
                            public void onReplySelect(int position, String replyId) {
                                String indexString = ChatViewModel.getMessageIndexStringFromNum(position);
                                if (mViewModel.isFreeInput()) {
                                    mMessageEditText.setText(TextUtils.concat(indexString, " ", mMessageEditText.getText()));
                                    mMessageEditText.setSelection(mMessageEditText.getText().length());
                                } else if (mSelectWordViewModel != null) {
                                    mSelectWordViewModel.setReply(indexString, replyId);
                                }
                            }
                        });
                    } else {
                        // scroll position
                        boolean isScrollToLatest = false;
                        // The list follows new messages if the last item was already visible. For
                        // example, with 20 items and item 19 on screen, 19 equals 20 - 1, so it
                        // scrolls to the newest.
                        if (mMessageContainerLayoutManager.findLastVisibleItemPosition() == mChatAdapter.getItemCount() - 1) {
                            isScrollToLatest = true;
                        }
                        // The list also follows if the newest message was sent by the current
                        // user, so the user sees their own post even after scrolling back.
                        if (messages.size() > 0 && messages.last().getUsername().equals(User.currentUser(activity.getApplicationContext()).getUsername())) {
                            isScrollToLatest = true;
                        }
                        // The first visible position is read before updateRealmResults, because
                        // the adapter update can move items and change what the layout manager
                        // reports.
                        int position = mMessageContainerLayoutManager.findFirstVisibleItemPosition();

                        mChatAdapter.updateRealmResults(messages);

                        if (isScrollToLatest) {
                            mMessagesContainer.scrollToPosition(messages.size() - 1);
                        } else {
                            mMessagesContainer.scrollToPosition(position);
                        }
                    }
                }
            });
        }

        // The alert header shows one string at a time from mAlertStrings. A private chat starts
        // with it fully transparent, and the scroll listener fades it in.
        mAlertHeader = (TextView) activity.findViewById(R.id.messages_alert_header);
        mAlertStrings = new ArrayList<>();
        if (mViewModel.isUserChat()) {
            mAlertStrings.add(getString(R.string.chat_using_free_input));
            mAlertHeader.setAlpha(0f);
        } else if (!mViewModel.isInformation()) {
            final Topic topic = (Topic) messageable;
            mAlertStrings.add(getString(R.string.chat_public_alert_message_1,
                    LanguageManager.sharedManager().getLanguageDisplayName(activity.getApplicationContext(), topic.getLanguage())));
            mAlertStrings.add(getString(R.string.chat_public_alert_message_2));
            mAlertStrings.add(getString(R.string.chat_public_alert_message_3));

        }
        // An information feed adds no strings, so its header is hidden and no scroll listener is
        // attached.
        if (mAlertStrings.isEmpty()) {
            mAlertHeader.setVisibility(View.GONE);
        } else {
            mAlertHeader.setText(mAlertStrings.get(0));
            mMessagesContainer.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // Remembers the first visible position from the previous scroll-state change to
                // tell the scroll direction. mAlertStringIndex points to the string shown at the
                // moment.
                private int mLastFirstVisibleItem = mMessageContainerLayoutManager.findFirstVisibleItemPosition();
                private int mAlertStringIndex = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (recyclerView.getId() != mMessagesContainer.getId()) {
                        return;
                    }
                    // Any alpha strictly between 0 and 1 means a 300 ms fade is still running. The
                    // event is ignored so the text is never changed halfway through a fade.
                    if (mAlertHeader.getAlpha() != 0f && mAlertHeader.getAlpha() != 1f) {// is animating
                        return;
                    }
                    int currentFirstVisibleItem = mMessageContainerLayoutManager.findFirstVisibleItemPosition();
                    float alpha = mAlertHeader.getAlpha();
                    // Dragging while the first item is visible toggles the header. If it is
                    // hidden, the next string is loaded first and the header fades in; if it is
                    // visible, it fades out. With three topic strings the index goes 0, 1, 2, 0,
                    // and with one string it stays at 0.
                    if (currentFirstVisibleItem == 0 && newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        if (alpha == 0f) {
                            mAlertStringIndex++;
                            if (mAlertStringIndex >= mAlertStrings.size()) {
                                mAlertStringIndex = 0;
                            }
                            mAlertHeader.setText(mAlertStrings.get(mAlertStringIndex));
                        }
                        mAlertHeader.animate().alpha((alpha == 0f) ? 1f : 0f).setDuration(300).start();
                    } else if (currentFirstVisibleItem > mLastFirstVisibleItem && alpha == 1f) {// scrollUp
                        mAlertHeader.animate().alpha(0f).setDuration(300).start();
                    } else if (currentFirstVisibleItem < mLastFirstVisibleItem && alpha == 0f) {// scrollDown
                        mAlertStringIndex++;
                        if (mAlertStringIndex >= mAlertStrings.size()) {
                            mAlertStringIndex = 0;
                        }
                        mAlertHeader.setText(mAlertStrings.get(mAlertStringIndex));
                        mAlertHeader.animate().alpha(1f).setDuration(300).start();
                    }
                    // Saved after every change that passes the two early returns, so the next
                    // event compares against the latest position.
                    mLastFirstVisibleItem = currentFirstVisibleItem;
                }
            });
        }

        // Sends one analytics screen view. Only a topic chat also sets an event with the category
        // TopicPageView, an action of expired or opening, and the topic id as its label. The other
        // two chat types send the builder with no fields set.
        HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
        String screenName;
        if (mViewModel.isUserChat()) {
            screenName = "PrivateChat";
        } else if (mViewModel.isInformation()) {
            screenName = "InformationChat";
        } else {
            screenName = "PublicChat";
            Topic topic = (Topic) messageable;
            String action;
            if (mViewModel.isExpired()) {
                action = "expired";
            } else {
                action = "opening";
            }
            builder = builder
                    .setCategory("TopicPageView")
                    .setAction(action)
                    .setLabel(Long.toString(topic.getId()))
                    .setValue(1);
        }

        Application.tracker.setScreenName(screenName);
        Application.tracker.send(builder.build());

        // The input controls are built only for a chat that is not an information feed, not
        // expired, and not the user's own profile. Otherwise the input bar is hidden and
        // mSelectWordViewModel and the select containers stay null, which onDestroy and
        // onBackHanddle check for.
        if ((!mViewModel.isInformation() && !mViewModel.isExpired()) && !mViewModel.isMyProfile()) {
            setupInputViews(activity, messageable);
        } else {
            activity.findViewById(R.id.message_edit_container).setVisibility(View.GONE);
        }

        // In a private chat the header shows the partner's profile. Tapping the toolbar expands
        // the collapsed app bar again through showProfile.
        if (mViewModel.isUserChat()) {
            final User user = (User) messageable;

            findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showProfile();
                }
            });

            TextView titleView = (TextView) activity.findViewById(R.id.toolbar_title);
            titleView.setText(user.getNicknameOrDefault(getActivity()));

            TextView sexTextView = (TextView) activity.findViewById(R.id.toolbar_sex);
            sexTextView.setTextColor(user.getSex().getColor(getResources()));
            sexTextView.setText(user.getSex().getSymbol());

            TextView profileTextView = (TextView) activity.findViewById(R.id.profile_comment);
            // An empty profile comment is replaced by a placeholder string, so the field never
            // shows blank.
            profileTextView.setText(TextUtils.isEmpty(user.getComment()) ? getString(R.string.globe_user_no_profile) : user.getComment());

            // Glide shows a placeholder until the image loads and caches with
            // DiskCacheStrategy.ALL, so both the source and the resized image are kept on disk.
            Glide.with(this).load(user.getImage_url()).placeholder(R.drawable.profile_no_picture).diskCacheStrategy(DiskCacheStrategy.ALL).into(
                    (ImageView) activity.findViewById(R.id.user_image));

            LanguageManager languageManager = LanguageManager.sharedManager();

            ImageView countryImageView = (ImageView) activity.findViewById(R.id.country_image);
            countryImageView.setImageResource(languageManager.getFlagImageByCountry(getActivity(), user.getCountry_code()));

            TextView countryTextView = (TextView) activity.findViewById(R.id.country_text);
            countryTextView.setText(languageManager.getCountryDisplayName(getActivity(), user.getCountry_code()));

            TextView timeTextView = (TextView) activity.findViewById(R.id.time_text);
            // Shows the partner's current local time as HH:mm by formatting the current instant in
            // the user's time zone. It is computed once here and does not update while the screen
            // stays open.
            SimpleDateFormat convertFormat = new SimpleDateFormat("HH:mm", Locale.US);
            convertFormat.setTimeZone(user.getTimeZone());
            timeTextView.setText(convertFormat.format(new Date()));
        } else {
            // Topic and information chats use the plain toolbar title with the translated topic
            // title. Tapping it hides the keyboard and opens the topic popup dialog.
            TextView titleView = (TextView) activity.findViewById(R.id.toolbarTitle);
            ImageView titleFlag = (ImageView) activity.findViewById(R.id.toolbarFlag);
            ImageView titleIcon = (ImageView) activity.findViewById(R.id.toolbarIcon);
            titleFlag.setVisibility(View.VISIBLE);
            titleIcon.setVisibility(View.VISIBLE);

            if (!mViewModel.isUserChat()) {
                titleFlag.setVisibility(View.GONE);
                titleIcon.setVisibility(View.GONE);

                titleView.setText(((Topic) messageable).getTranslatedTitle(activity.getApplicationContext()));
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideSoftwareKeyboard(mMessageEditText);
                        PopupTopicDialogFragment dialogFragment = PopupTopicDialogFragment.newReportInstance(
                                (Topic) messageable, activity);
                        dialogFragment.show(getChildFragmentManager(), PopupTopicDialogFragment.class.getName());
                    }
                });
            }
        }
    }

    /**
     * Collapses the app bar by calling the AppBarLayout behavior's onNestedFling directly with a
     * large positive vertical velocity marked as consumed. This is the same path a content fling
     * would take, so no actual scroll is needed.
     */
    private void hideProfile() {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
        behavior.onNestedFling(mCoordinatorLayout, mAppBarLayout, null, 0, 10000, true);
    }

    /**
     * The reverse of hideProfile. A negative velocity passed as not consumed lets the behavior
     * fling the app bar open.
     */
    private void showProfile() {
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) mAppBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = (AppBarLayout.Behavior) lp.getBehavior();
        behavior.onNestedFling(mCoordinatorLayout, mAppBarLayout, null, 0, -10000, false);
    }

    /**
     * The tutorial is posted to run 100 ms later instead of being called directly, so its
     * findViewById lookups, including those for the menu item views, run after the current resume
     * pass. refresh redraws rows with current data, for example after a mute state changed
     * elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        new Handler(getActivity().getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                showTutorial();
            }
        }, 100);
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Only redraws the existing rows. It does not reload data, and before the first message
     * emission there is no adapter, so it does nothing.
     */
    public void refresh() {
        if (mChatAdapter != null) {
            mChatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view model exists only when onActivityCreated got a messageable, and the word view
        // model only when setupInputViews ran, hence the null checks.
        if (mViewModel != null) {
            mViewModel.cleanUp();
        }
        if (mSelectWordViewModel != null) {
            mSelectWordViewModel.cleanUp();
        }
    }

    /**
     * Picks the translate icon from the view model's input mode. Before the view model exists, the
     * off icon is used. The language subscriber in setupInputViews calls invalidateOptionsMenu,
     * which runs this again after a mode change.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_chat, menu);
        MenuItem item = menu.findItem(R.id.action_translate);
        if (mViewModel != null && !mViewModel.isFreeInput()) {
            item.setIcon(R.drawable.chat_translate_on);
        } else {
            item.setIcon(R.drawable.chat_translate_off);
        }
    }

    /**
     * Returns true for the up arrow, the translate toggle and the info menu. Any other item
     * returns false so the activity can handle it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isActionProcessed = true;
        Activity activity = getActivity();
        final Context c = activity.getApplicationContext();
        switch (item.getItemId()) {
            case android.R.id.home:
                activity.finish();
                break;
            case R.id.action_translate:
                toggleInputLanguage();
                break;
            case R.id.action_info: {
                // Only here is the messageable the chat partner; in a topic chat it is a Topic.
                final User user = (User) mViewModel.getMessageable();
                // The mute state is read when the menu opens and captured in the dialog. It
                // decides both the label of the second item and whether that item later mutes or
                // unmutes.
                final boolean isMuting = User.currentUser(c).isMuting(user.getId());
                CharSequence[] texts = {c.getString(R.string.common_report), isMuting ? c.getString(
                        R.string.profile_unblock) : c.getString(R.string.profile_block)};
                new AlertDialog.Builder(activity).setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item index follows the order of the texts array: 0 opens the report
                        // dialog for this user, and 1 blocks or unblocks the user.
                        switch (which) {
                            case 0:
                                ReportDialogFragment reportDialogFragment = ReportDialogFragment.newUserViewInstance(user.getId(),
                                        getString(R.string.report_user));
                                reportDialogFragment.show(getFragmentManager(), ReportDialogFragment.class.getName());
                                break;
                            case 1:
                                if (isMuting) {
                                    unmuteUser(user);
                                } else {
                                    muteUser(user);
                                }
                        }
                    }
                }).create().show();
                break;
            }
            default:
                isActionProcessed = false;
        }

        return isActionProcessed;
    }

    /**
     * Asks the API to mute the user. On success the rows are redrawn so the adapter can show the
     * new state, and a network error shows a short toast.
     */
    private void muteUser(User user) {
        final Context c = getActivity().getApplicationContext();
        ApiClient.getInstance(c).mute(user.getId()).subscribe(new Action1<Response<User>>() {
            @Override
            public void call(Response<User> userResponse) {
                refresh();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Mirrors muteUser with the unmute call, using the same refresh on success and the same toast
     * on failure.
     */
    public void unmuteUser(User user) {
        final Context c = getActivity().getApplicationContext();
        ApiClient.getInstance(c).unmute(user.getId()).subscribe(new Action1<Response<User>>() {
            @Override
            public void call(Response<User> userResponse) {
                refresh();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds the whole input area. This covers the free-text send button, the word-selection strip
     * and its preview, the keyboard watcher, the image and stamp pickers, the stamp tabs and, in a
     * private chat, the subscriber that switches input modes. It requires mViewModel, so it must
     * only run from onActivityCreated after the view model is created.
     */
    private void setupInputViews(final FragmentActivity activity, final Messageable messageable) {
        final Context context = activity.getApplicationContext();

        // In word-selection mode, messages are sent with the select-word send button, so the
        // free-text send button is hidden.
        if (!mViewModel.isFreeInput()) {
            mSendButton.setVisibility(View.GONE);
        }

        // Sends the raw text and then clears the field. An empty field does nothing.
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(mMessageEditText.getText())) {
                    mViewModel.sendMessage(mMessageEditText.getText().toString());
                    mMessageEditText.setText("");
                }
            }
        });

        final View selectWordContainer = activity.findViewById(R.id.select_word_container);

        mSelectWordViewModel = new SelectWordViewModel(context, messageable);
        jp.co.evbelio.globalchat.RecyclerView selectWordView = (jp.co.evbelio.globalchat.RecyclerView) selectWordContainer.findViewById(R.id.select_word_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectWordView.setLayoutManager(layoutManager);
        final SelectWordAdapter adapter = new SelectWordAdapter(context, mSelectWordViewModel);
        selectWordView.setAdapter(adapter);
        // One watcher serves both input modes. In free input it checks the text and the length
        // limit. In word-selection mode it passes each change on to SelectWordViewModel as the new
        // search keyword.
        mMessageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int count, int after) {
                // TextWatcher replaces count characters with after characters, so count - after ==
                // 1 means exactly one character is being removed. Deleting the o from hello gives
                // count 1 and after 0.
                boolean oneCharDeleted = count - after == 1;
                if (mLastSentRequestWord == null) {
                    mLastSentRequestWord = "";
                }
                // Reports the text before the first deletion as a word request. For example, hello
                // is logged, then hell is skipped because hello starts with hell. The event fires
                // only in word-selection mode and only for text longer than one character.
                if (!mViewModel.isFreeInput() && oneCharDeleted && !TextUtils.isEmpty(charSequence) && charSequence.length() > 1 && !mLastSentRequestWord
                        .startsWith(charSequence.toString())) {
                    String text = charSequence.toString();
                    HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                            .setCategory("WordReauestSend")
                            .setAction(TextUtils.concat("auto_", LanguageManager.getCurrentLanguage(context)).toString())
                            .setLabel(text)
                            .setValue(1);
                    Application.tracker.setScreenName("PublicChat");
                    Application.tracker.send(builder.build());
                    mLastSentRequestWord = text;
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // In free input, text that holds only a reply prefix cannot be sent. #3, and #3
                // followed by a space, both give fewer than two parts, because split drops
                // trailing empty strings, or they end in a space. #3 hi enables the button.
                if (mViewModel.isFreeInput()) {
                    boolean isReplyOnly = editable.toString().startsWith("#") && (editable.toString().split(
                            " ").length < 2 || editable.toString().endsWith(" "));
                    mSendButton.setEnabled(!TextUtils.isEmpty(editable) && !isReplyOnly);
                    // Past MESSAGE_LIMIT_NUM the button is turned off again even if the text is
                    // otherwise valid, and an error dialog appears on each change while the text
                    // stays too long.
                    if (editable.length() > MESSAGE_LIMIT_NUM) {
                        mSendButton.setEnabled(false);
                        AlertDialogFragment alertDialogFragment = AlertDialogFragment.newOKInstance(getString(
                                R.string.common_error), getString(R.string.common_error_input_over));
                        alertDialogFragment.show(getChildFragmentManager(), UserChatFragment.class.getName());
                    }
                } else {
                    // In word-selection mode the typed text is only a search keyword. The message
                    // itself is built from the selected words and shown in the preview.
                    mSelectWordViewModel.setNewKeyword(editable.toString());
                }
            }
        });
        // Pressing delete on an already empty field removes the last selected word. This lets the
        // user step back through the sentence built from words.
        mMessageEditText.setOnDeleteKeyListener(new ChatEditText.OnDeleteKeyListener() {
            @Override
            public void onDeleteKey() {
                if (TextUtils.isEmpty(mMessageEditText.getText())) {
                    mSelectWordViewModel.removeLastSelectedWord();
                }
            }
        });
        final Button sendWordsButton = (Button) selectWordContainer.findViewById(R.id.select_word_send_button);
        sendWordsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendWords();
            }
        });
        // A single candidate that matches the typed text exactly, either as the current-language
        // word or as its kana form from StringUtils.getKanaString, is selected at once. Otherwise
        // all candidates are listed for the user to pick from.
        mSelectWordViewModel.getWordsObservable().subscribe(new Action1<List<WordTranslationModel>>() {
            @Override
            public void call(List<WordTranslationModel> words) {
                String word = mMessageEditText.getText().toString();
                if (words.size() == 1 && (word.equals(words.get(0).getCurrentLanguageWord(
                        context)) || StringUtils.getKanaString(word).equals(words.get(0).getCurrentLanguageKana(context)))) {
                    mSelectWordViewModel.addSelectedWord(words.get(0));
                } else {
                    adapter.setWords(words);
                }
            }
        });
        final TextView previewText = (TextView) selectWordContainer.findViewById(R.id.select_word_preview_text);
        // Each preview update enables the send-words button unless the preview is empty or is only
        // a reply prefix, meaning it starts with # and has fewer than two space-separated parts.
        // Clearing the edit field afterwards also runs afterTextChanged, which passes an empty
        // keyword back to the view model.
        mSelectWordViewModel.getPreviewTextObservable().subscribe(new Action1<String>() {
            @Override
            public void call(String previewString) {
                if (TextUtils.isEmpty(previewString) || previewString.startsWith("#") && previewString.split(
                        " ").length < 2) {
                    sendWordsButton.setEnabled(false);
                } else {
                    sendWordsButton.setEnabled(true);
                }
                previewText.setText(previewString);
                mMessageEditText.setText("");
            }
        });
        // The view model controls whether the word strip is shown. The image and stamp buttons
        // also hide that strip directly when they open their panels.
        mSelectWordViewModel.getVisibilityObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer visibility) {
                selectWordContainer.setVisibility(visibility);
            }
        });

        mSelectImageContainer = activity.findViewById(R.id.select_image_container);
        mSelectStampContainer = activity.findViewById(R.id.select_stamp_container);

        // When the keyboard opens, the footer and both picker panels close. When it closes, the
        // footer comes back only if the chat has no messages, which matches the rule in the
        // message subscriber.
        setKeyboardListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    mFooter.setVisibility(View.GONE);
                    mSelectImageContainer.setVisibility(View.GONE);
                    mSelectStampContainer.setVisibility(View.GONE);
                } else if (mViewModel.isEmptyMessage()) {
                    mFooter.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the open panel's own background closes it. The stamp panel below has the same
        // behavior.
        mSelectImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectImageContainer.setVisibility(View.GONE);
            }
        });
        mSelectStampContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSelectStampContainer.setVisibility(View.GONE);
            }
        });

        // The image button toggles its panel. Opening it closes the word strip and the stamp
        // panel, hides the keyboard and collapses the app bar, so only one input panel is shown at
        // a time.
        mSelectImageViewModel = new SelectImageViewModel(context, messageable);
        ImageView imageButton = (ImageView) activity.findViewById(R.id.message_image_button);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectImageContainer.getVisibility() == View.VISIBLE) {
                    mSelectImageContainer.setVisibility(View.GONE);
                } else {
                    mSelectImageContainer.setVisibility(View.VISIBLE);
                    selectWordContainer.setVisibility(View.GONE);
                    mSelectStampContainer.setVisibility(View.GONE);
                    hideSoftwareKeyboard(mMessageEditText);
                    hideProfile();
                }
            }
        });
        mSelectImageContainer.findViewById(R.id.select_image_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectImageContainer.setVisibility(View.GONE);
                // The Uri is made before the camera launches and is stored in mCameraImageUri,
                // because onActivityResult needs it to find the captured image.
                mCameraImageUri = ImageUtils.createImageUri();
                ImageUtils.launchCamera(UserChatFragment.this, mCameraImageUri);
            }
        });
        mSelectImageContainer.findViewById(R.id.select_image_library_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectImageContainer.setVisibility(View.GONE);
                ImageUtils.launchGallery(UserChatFragment.this);
            }
        });
        mSelectImageContainer.findViewById(R.id.select_image_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectImageContainer.setVisibility(View.GONE);
                showFullscreenFragment(ResourceSearchFragment.newInstance());
            }
        });

        // The stamp list scrolls vertically and starts on package 0. Picking a stamp closes the
        // panel and sends it right away through sendStamp.
        jp.co.evbelio.globalchat.RecyclerView selectStampView = (jp.co.evbelio.globalchat.RecyclerView) mSelectStampContainer.findViewById(R.id.select_stamp_recycler_view);
        LinearLayoutManager stampLayoutManager = new LinearLayoutManager(activity);
        stampLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        selectStampView.setLayoutManager(stampLayoutManager);
        final SelectStampAdapter stampAdapter = new SelectStampAdapter(context, messageable, mViewModel);
        selectStampView.setAdapter(stampAdapter);
        stampAdapter.setStampPackage(0);
        stampAdapter.setOnSelectStampListener(new SelectStampAdapter.OnSelectStampListener() {
            @Override
            public void onSelectStamp(int stampId) {
                mSelectStampContainer.setVisibility(View.GONE);
                sendStamp(stampId, messageable);
            }
        });
        ImageView stampButton = (ImageView) activity.findViewById(R.id.message_stamp_button);
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSelectStampContainer.getVisibility() == View.VISIBLE) {
                    mSelectStampContainer.setVisibility(View.GONE);
                } else {
                    mSelectStampContainer.setVisibility(View.VISIBLE);
                    selectWordContainer.setVisibility(View.GONE);
                    mSelectImageContainer.setVisibility(View.GONE);
                    hideSoftwareKeyboard(mMessageEditText);
                    hideProfile();
                }
            }
        });

        // Four tab views map by array index to stamp packages 0 to 3. Tapping tab i loads package
        // i and marks that tab with a light grey background, while the other tabs turn white.
        final View[] tabs = {
                mSelectStampContainer.findViewById(R.id.select_stamp_tab_button1),
                mSelectStampContainer.findViewById(R.id.select_stamp_tab_button2),
                mSelectStampContainer.findViewById(R.id.select_stamp_tab_button3),
                mSelectStampContainer.findViewById(R.id.select_stamp_tab_button4),
        };
        for (int i = 0; i < tabs.length; i++) {
            final int finalI = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    stampAdapter.setStampPackage(finalI);
                    for (int j = 0; j < tabs.length; j++) {
                        if (finalI == j) {
                            tabs[j].setBackgroundColor(Color.rgb(238, 238, 238));
                        } else {
                            tabs[j].setBackgroundColor(Color.WHITE);
                        }
                    }
                }
            });
        }

        // Only a private chat can switch between free input and auto-translate. Each emitted
        // language rebuilds the alert header with a single mode string, shows or hides the
        // free-text send button, and invalidates the options menu so the translate icon is
        // redrawn.
        if (mViewModel.isUserChat()) {
            mViewModel.getLatestLanguageObservable().subscribe(new Action1<String>() {
                @Override
                public void call(String lang) {
                    mAlertStrings.clear();
                    if (mViewModel.isFreeInput()) {
                        mAlertStrings.add(getString(R.string.chat_using_free_input));
                        mSendButton.setVisibility(View.VISIBLE);
                    } else {
                        mAlertStrings.add(getString(R.string.chat_using_auto_translate));
                        mSendButton.setVisibility(View.GONE);
                    }
                    mAlertHeader.setText(mAlertStrings.get(0));
                    activity.invalidateOptionsMenu();
                }
            });
        }
    }

    /**
     * Switches the language stored in the view model. In free input it stores an empty string;
     * otherwise it stores the device's default language code. In a private chat, the subscriber
     * set up in setupInputViews applies any value the view model emits.
     */
    public void toggleInputLanguage() {
        if (mViewModel.isFreeInput()) {
            mViewModel.setLatestLanguage("");
        } else {
            mViewModel.setLatestLanguage(Locale.getDefault().getLanguage());
        }
    }

    /**
     * A successful send needs no UI work here. A failure opens a retry dialog tagged
     * RETRY_SEND_WORDS, and its positive button calls this method again through onClickAlert.
     */
    private void sendWords() {
        mSelectWordViewModel.sendWords().subscribe(new Action1<KiiObject>() {
            @Override
            public void call(KiiObject kiiObject) {

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newRetryInstance();
                alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_SEND_WORDS.name());
            }
        });
    }

    /**
     * Retry entry point used by onClickAlert. It resends the stamp saved by the last failed send
     * and does nothing if no failure is pending.
     */
    private void sendStamp() {
        if (mStampId < 0 || mMessageable == null) {
            return;
        }
        sendStamp(mStampId, mMessageable);
    }

    /**
     * On success the retry state is cleared. On failure the stamp and its target are saved before
     * the retry dialog opens, so sendStamp() can repeat the same send.
     */
    private void sendStamp(final int stampId, final Messageable messageable) {
        ChatClient.getInstance(getActivity().getApplicationContext()).sendStamp(
                stampId,
                messageable
        ).subscribe(new Action1<KiiObject>() {
            @Override
            public void call(KiiObject kiiObject) {
                mStampId = -1;
                mMessageable = null;
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable throwable) {
                mStampId = stampId;
                mMessageable = messageable;
                AlertDialogFragment dialogFragment = AlertDialogFragment.newRetryInstance();
                dialogFragment.show(getChildFragmentManager(), Dialog.RETRY_SEND_STAMP.name());
            }
        });
    }

    /**
     * A null bitmap means a retry from onClickAlert and calls the view model's no-argument
     * sendImage. A real bitmap comes from onActivityResult. sendImageUrl and sendYoutube below
     * follow the same null-means-retry rule.
     */
    private void sendImage(final Bitmap bitmap) {
        Observable<KiiObject> observable;
        if (bitmap == null) {
            observable = mSelectImageViewModel.sendImage();
        } else {
            observable = mSelectImageViewModel.sendImage(bitmap);
        }

        observable.subscribe(new Action1<KiiObject>() {
            @Override
            public void call(KiiObject kiiObject) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newRetryInstance();
                alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_SEND_IMAGE.name());
            }
        });
    }

    /**
     * A null url marks a retry. A non-null url comes from setSearchImageResult.
     */
    private void sendImageUrl(String url) {
        Observable<KiiObject> observable;
        if (url == null) {
            observable = mSelectImageViewModel.sendImageUrl();
        } else {
            observable = mSelectImageViewModel.sendImageUrl(url);
        }

        observable.subscribe(new Action1<KiiObject>() {
            @Override
            public void call(KiiObject kiiObject) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newRetryInstance();
                alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_SEND_IMAGE_URL.name());
            }
        });
    }

    /**
     * The retry form is used if either argument is null. Both values come from
     * setSearchMovieResult.
     */
    private void sendYoutube(String youtubeId, String url) {
        Observable<KiiObject> observable;
        if (youtubeId == null || url == null) {
            observable = mSelectImageViewModel.sendYoutube();
        } else {
            observable = mSelectImageViewModel.sendYoutube(youtubeId, url);
        }
        observable.subscribe(new Action1<KiiObject>() {
            @Override
            public void call(KiiObject kiiObject) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.newRetryInstance();
                alertDialogFragment.show(getChildFragmentManager(), Dialog.RETRY_SEND_YOUTUBE.name());
            }
        });
    }

    /**
     * Every alert click goes to the view model first, so the view model's own dialogs are handled
     * even when the tag is not a Dialog name. After that, only the positive button of a known
     * retry dialog triggers a resend.
     */
    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        mViewModel.handleOnClickAlert(tag, which);

        if (tag == null) {
            return;
        }
        // The tag is matched against the constant names before valueOf is called, because
        // Enum.valueOf throws IllegalArgumentException for a name it does not know.
        boolean isFound = false;
        for (Dialog d : Dialog.values()) {
            if (d.name().equals(tag)) {
                isFound = true;
                break;
            }
        }
        if (!isFound) {
            return;
        }

        switch (Dialog.valueOf(tag)) {
            case RETRY_SEND_WORDS: {
                switch (which) {
                    case POSITIVE:
                        sendWords();
                        break;
                }
                break;
            }
            case RETRY_SEND_STAMP: {
                switch (which) {
                    case POSITIVE:
                        sendStamp();
                        break;
                }
                break;
            }
            case RETRY_SEND_IMAGE: {
                switch (which) {
                    case POSITIVE:
                        sendImage(null);
                        break;
                }
                break;
            }
            case RETRY_SEND_IMAGE_URL: {
                switch (which) {
                    case POSITIVE:
                        sendImageUrl(null);
                        break;
                }
                break;
            }
            case RETRY_SEND_YOUTUBE: {
                switch (which) {
                    case POSITIVE:
                        sendYoutube(null, null);
                        break;
                }
                break;
            }
        }
    }

    /**
     * Handles only successful results for image request codes. ImageUtils turns the camera Uri or
     * the gallery data into a Bitmap, and a null bitmap is dropped without sending.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Activity.RESULT_OK != resultCode) {
            return;
        }

        if (ImageUtils.isImageResult(requestCode)) {
            ImageUtils.onActivityResult(getActivity(), requestCode, data, mCameraImageUri, new ImageUtils.OnGetImageCallback() {
                @Override
                public void onGetImage(Bitmap bitmap) {
                    if (bitmap != null) {
                        sendImage(bitmap);
                    }
                }
            });
        }
    }

    /**
     * Called when ResourceSearchFragment returns a picked image URL. That fragment is opened from
     * the search button in the image panel.
     */
    @Override
    public void setSearchImageResult(String imageURL) {
        sendImageUrl(imageURL);
    }

    /**
     * Called with a picked video's id and image URL, which are sent together through sendYoutube.
     */
    @Override
    public void setSearchMovieResult(String videoID, String imageURL) {
        sendYoutube(videoID, imageURL);
    }

    /**
     * Detects the soft keyboard from layout changes. On each global layout, the visible window
     * frame is compared with the root view's height. For example, a root of 1920 px with 1100 px
     * visible gives a difference of 820, which counts as open.
     */
    public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {
        final View activityRootView = ((ViewGroup) getActivity().findViewById(android.R.id.content)).getChildAt(0);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect r = new Rect();
            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                // r will be populated with the coordinates of your view that area still visible.
                activityRootView.getWindowVisibleDisplayFrame(r);

                // Only changes in the open state are passed on, so the listener is not called on
                // every layout pass.
                int heightDiff = activityRootView.getRootView().getHeight() - r.height();
                boolean isOpen = heightDiff > 100;// if more than 100 pixels, its probably a keyboard...
                if (isOpen != wasOpened) {
                    wasOpened = isOpen;
                    listener.onVisibilityChanged(isOpen);
                }
            }
        });
    }

    /**
     * Shares the chat through an app chooser. It builds one ACTION_SEND intent for each app that
     * can receive plain text. The app with the package name checked below gets the bare share URL,
     * and the others get formatted text with the URL. If no share URL is set, string resources are
     * used instead.
     */
    private void shareText() {
        String title = getString(R.string.chat_share_title);
        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        // The list is checked for being empty before use, because remove(0) further down would
        // throw on an empty list.
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
        if (!resInfo.isEmpty()) {

            String shareTextLine = getString(R.string.share_line_text);
            String shareTextFacebook = getString(R.string.share_facebook_url);
            if (!TextUtils.isEmpty(mViewModel.getShareHtmlUrl())) {
                shareTextLine = TextUtils.concat(getString(R.string.share_html_format), "\n\n", mViewModel.getShareHtmlUrl(), getString(
                        R.string.share_twitter_tag)).toString();
                shareTextFacebook = mViewModel.getShareHtmlUrl();
            }
            String shareText;
            List<Intent> targetShareIntents = new ArrayList<>();
            for (ResolveInfo info : resInfo) {
                // Each target gets a clone of the base intent, so the text and package set for one
                // app do not leak into the others.
                Intent targetShareIntent = (Intent) mainIntent.clone();
                if (info.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                    shareText = shareTextFacebook;
                } else {
                    shareText = shareTextLine;
                }
                targetShareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                targetShareIntent.setPackage(info.activityInfo.packageName);
                targetShareIntents.add(targetShareIntent);
            }

            // The first target becomes the chooser's main intent, and the rest are added through
            // EXTRA_INITIAL_INTENTS, so every resolved app appears with its own text.
            Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    /**
     * Returns true when the back press only closed the image panel or the stamp panel. Otherwise
     * it returns false so the caller can handle it. The null checks cover chats where
     * setupInputViews never ran.
     */
    public boolean onBackHanddle() {
        boolean processed = true;
        if (mSelectImageContainer != null && mSelectImageContainer.getVisibility() == View.VISIBLE) {
            mSelectImageContainer.setVisibility(View.GONE);
        } else if (mSelectStampContainer != null && mSelectStampContainer.getVisibility() == View.VISIBLE) {
            mSelectStampContainer.setVisibility(View.GONE);
        } else {
            processed = false;
        }
        return processed;
    }

    /**
     * Shows a three-step showcase once: the partner image, the translate menu item and the info
     * menu item, in that order. It is marked finished right after starting, so leaving partway
     * through does not show it again.
     */
    private void showTutorial() {
        Context c = getActivity().getApplicationContext();
        if (!TutorialV2Manager.TutorialV2.isFinish(c, TutorialV2Manager.TutorialV2.USER_CHAT)) {
            ShowcaseConfig config = new ShowcaseConfig();
            MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(getActivity());
            sequence.setConfig(config);

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.user_image))
                            .setDismissOnTouch(true)
                            .setContentText(getString(R.string.tutorial_user_info) + "\n\n" + getString(
                                    R.string.tutorial_user_info_description))
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.action_translate))
                            .setDismissOnTouch(true)
                            .setContentText(getString(R.string.tutorial_auto_translate) + "\n\n" + getString(
                                    R.string.tutorial_auto_translate_description))
                            .build()
            );

            sequence.addSequenceItem(
                    new MaterialShowcaseView.Builder(getActivity())
                            .setTarget(getActivity().findViewById(R.id.action_info))
                            .setDismissOnTouch(true)
                            .setContentText(getString(R.string.tutorial_user_block) + "\n\n" + getString(
                                    R.string.tutorial_user_block_description))
                            .build()
            );

            sequence.start();
            TutorialV2Manager.TutorialV2.finish(c, TutorialV2Manager.TutorialV2.USER_CHAT);
        }
    }

    /**
     * Receives only changes in keyboard state from setKeyboardListener, with true when the
     * keyboard has just opened.
     */
    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * Each constant's name() is used as the AlertDialogFragment tag, which lets onClickAlert turn
     * a clicked dialog back into the action to retry.
     */
    private enum Dialog {
        RETRY_SEND_WORDS,
        RETRY_SEND_STAMP,
        RETRY_SEND_IMAGE,
        RETRY_SEND_IMAGE_URL,
        RETRY_SEND_YOUTUBE,
        SELECT_LANGUAGE
    }
}
