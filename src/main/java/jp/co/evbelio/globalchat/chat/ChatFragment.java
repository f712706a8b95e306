/*
 * Runs one chat screen: onActivityCreated reads the Messageable from the arguments, builds a
 * ChatViewModel, and fills the message list from that view model's observables. Information chats
 * get an InformationChatAdapter and no input. Other chats get a ChatAdapter over RealmResults that
 * keeps or moves the scroll position on each update. When input is allowed, setupInputViews wires
 * free text, the word picker, images, search results and stamps, which need mViewModel to exist
 * first. A failed send shows a retry dialog whose tag is a Dialog name, and onClickAlert maps that
 * tag back to the matching resend call.
 */
package jp.co.evbelio.globalchat.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.kii.cloud.storage.KiiObject;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.RecyclerView;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchResultListener;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.ImageUtils;
import jp.co.evbelio.globalchat.utils.LanguageManager;
import jp.co.evbelio.globalchat.utils.StringUtils;

import rx.Observable;
import rx.functions.Action1;

/**
 * Also handles alert and picker dialog clicks, image and movie search results, and tutorial
 * clicks, each reported through the implemented listener interfaces.
 */
public class ChatFragment extends Fragment implements AlertDialogFragmentListener,
        ResourceSearchResultListener, PickerDialogFragmentListener.SinglePickerListener,
        TutorialManager.TutorialClickListener {

    /**
     * Maximum length of a free-input message: at 145 characters afterTextChanged disables the send
     * button and shows an error dialog.
     */
    private static final int MESSAGE_LIMIT_NUM = 144;

    /**
     * Each constant's name() is the tag of the dialog it belongs to, and onClickAlert and
     * onSelectPicker turn that tag back into a constant with valueOf.
     */
    private static enum Dialog {
        RETRY_SEND_WORDS,
        RETRY_SEND_STAMP,
        RETRY_SEND_IMAGE,
        RETRY_SEND_IMAGE_URL,
        RETRY_SEND_YOUTUBE,
        SELECT_LANGUAGE,
    }

    /**
     * Created in onActivityCreated only when arguments with a messageable exist, so it stays null
     * when newInstance got null.
     */
    private ChatViewModel mViewModel;
    /**
     * Set only by setupInputViews, so it is null for information chats, expired chats and hidden
     * private-chat inputs that skip that call.
     */
    private SelectWordViewModel mSelectWordViewModel;
    private SelectImageViewModel mSelectImageViewModel;

    /**
     * The list, edit field and button below are looked up on the activity, not on this fragment's
     * view, so their ids must resolve uniquely in the activity layout.
     */
    private ListView mMessagesContainer;
    private ChatEditText mMessageEditText;
    private Button mSendButton;
    /**
     * Footer with the share button; it is added and removed as the keyboard, the view model and
     * information mode require, with a footer count check before each add so it is never added
     * twice.
     */
    private View mShareFooter;

    private View mSelectImageContainer;
    private View mSelectStampContainer;
    /**
     * Exactly one of these two adapters gets created, chosen by whether the view model is in
     * information mode.
     */
    private ChatAdapter mChatAdapter;
    private InformationChatAdapter mInfomationChatAdapter;

    /**
     * Set right before the camera launches and read back in onActivityResult, where ImageUtils
     * loads the photo from it.
     */
    private Uri mCameraImageUri;

    /**
     * Header above the list that shows one of mAlertStrings at a time; the scroll listener fades
     * it and rotates through the strings.
     */
    private TextView mAlertHeader;
    private List<String> mAlertStrings;

    /**
     * Pending stamp send kept for the retry dialog: -1 and null mean nothing is pending; the
     * failure callback of sendStamp sets both and the success callback clears both.
     */
    private int mStampId = -1;
    private Messageable mMessageable;

    // 単語リクエストイベントの重複送信抑制用
    private String mLastSentRequestWord;

    /**
     * Without a messageable no arguments are set, and onActivityCreated then returns before
     * building anything.
     */
    public static ChatFragment newInstance(Messageable messageable) {

        ChatFragment fragment = new ChatFragment();
        if (messageable != null) {
            Bundle args = new Bundle();

            args.putParcelable(Messageable.EXTRA_MESSAGEABLE, messageable);

            fragment.setArguments(args);
        }

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState)
    {

        // Passing false leaves attaching the view to the fragment manager; the views are looked up
        // later in onActivityCreated, after the activity exists.
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    /**
     * Builds the whole screen once the activity exists: view model, list and footer, the message
     * subscriptions, the alert header, analytics, input views and the toolbar header, in that
     * order.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        // Without an activity or arguments nothing is set up, and every field keeps its default;
        // onDestroy and refresh check for that.
        if (activity == null) {
            return;
        }

        Bundle args = getArguments();

        if (args == null) {
            return;
        }

        final Messageable messageable = args.getParcelable(Messageable.EXTRA_MESSAGEABLE);

        // The application context is used so the view model does not hold the activity; the child
        // fragment manager lets it show dialogs tied to this fragment.
        mViewModel = new ChatViewModel(activity.getApplicationContext(), messageable, getChildFragmentManager());

        // Views
        mMessagesContainer = (ListView) activity.findViewById(R.id.messages_container);
        mMessageEditText = (ChatEditText) activity.findViewById(R.id.message_edit);
        mSendButton = (Button) activity.findViewById(R.id.chat_send_button);
        // Inflated with no parent because a ListView footer is attached through addFooterView, not
        // through the layout tree.
        mShareFooter = View.inflate(getActivity(), R.layout.layout_chat_messages_footer, null);
        View shareButton = mShareFooter.findViewById(R.id.share_button);

        Drawable drawable = activity.getResources().getDrawable(R.drawable.in_message_bg);

        // SRC_ATOP tints only the drawable's opaque pixels, so the bubble shape stays and gets the
        // given colour.
        drawable.setColorFilter(Color.rgb(28, 69, 115), PorterDuff.Mode.SRC_ATOP);
        shareButton.setBackgroundDrawable(drawable);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareText();
            }
        });
        // add to listview
        mMessagesContainer.addFooterView(mShareFooter);

        // Messages
        if (mViewModel.isInformation()) {

            // Each emission carries the full message list: the first one creates the adapter, and
            // later ones replace its messages.
            mViewModel.getInformationObservable().subscribe(new Action1<List<InformationMessage>>() {
                @Override
                public void call(List<InformationMessage> informationMessages) {
                    if (mInfomationChatAdapter == null) {
                        // 初回
                        mInfomationChatAdapter = new InformationChatAdapter(
                                activity,
                                informationMessages,
                                (Topic) messageable,
                                getChildFragmentManager()
                        );
                        mMessagesContainer.setAdapter(mInfomationChatAdapter);

                        // Information chats never show the share footer, so it is removed as soon
                        // as the adapter is set.
                        mMessagesContainer.removeFooterView(mShareFooter);
                    } else {
                        // 更新
                        mInfomationChatAdapter.setMessages(informationMessages);
                    }
                }
            });

        } else {

            // The first emission creates the adapter and its listeners; each later one swaps the
            // results while keeping or moving the scroll position.
            mViewModel.getMessageObservable().subscribe(new Action1<RealmResults<Message>>() {

                @Override
                public void call(RealmResults<Message> messages) {

                    if (mChatAdapter == null) {
                        // 初回
                        mChatAdapter = new ChatAdapter(activity, messages, mViewModel, getChildFragmentManager());
                        mMessagesContainer.setAdapter(mChatAdapter);
                        // ChatViewModel の条件にあわせてリストビューからフッター削除
                        if (!mViewModel.isNeedShowFooter()) {
                            // The footer was added before any adapter was set; here it is taken
                            // off again when the view model says it is not wanted.
                            mMessagesContainer.removeFooterView(mShareFooter);
                        }

                        if (messages.size() > 0) {
                            // Opens at the newest message, the last index; an empty result leaves
                            // the list at the top.
                            mMessagesContainer.setSelection(messages.size() - 1);
                        }

                        // Tapping the quoted text of a reply jumps to the original message at
                        // toPosition and swaps the input bar for a back bar that can return to
                        // fromPosition.
                        mChatAdapter.setOnReplyTextClickListener(new ChatAdapter.OnReplyTextClickListener() {
                            @Override
                            public void onReplyTextClick(final int fromPosition, final int toPosition) {

                                View replyBackContainer = activity.findViewById(R.id.reply_back_container);
                                final View messageEditContainer = activity.findViewById(R.id.message_edit_container);

                                mMessagesContainer.setSelection(toPosition);

                                // The back button and the back text both restore the input bar and
                                // scroll back to fromPosition; the close button only restores the
                                // input bar, leaving the scroll where it is.
                                replyBackContainer.findViewById(R.id.reply_back_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);

                                        mMessagesContainer.setSelection(fromPosition);
                                    }
                                });

                                replyBackContainer.findViewById(R.id.reply_back_text).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);

                                        mMessagesContainer.setSelection(fromPosition);
                                    }
                                });

                                replyBackContainer.findViewById(R.id.reply_back_close_button).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        messageEditContainer.setVisibility(View.VISIBLE);
                                        replyBackContainer.setVisibility(View.GONE);
                                    }
                                });

                                // The keyboard is hidden first so it does not cover the back bar.
                                // INVISIBLE, unlike GONE, keeps the input bar's space in the
                                // layout, so the list does not resize.
                                hideSoftwareKeyboard(mMessageEditText);
                                replyBackContainer.setVisibility(View.VISIBLE);
                                messageEditContainer.setVisibility(View.INVISIBLE);
                            }
                        });

                        // A chosen reply target goes in as an index string: free input puts it
                        // before the current text, and word-picking mode hands it with the reply
                        // id to the word view model.
                        mChatAdapter.setOnReplySelectListener(new ChatAdapter.OnReplySelectListener() {
                            @Override
                            public void onReplySelect(int numIndex, String replyId) {
                                String index = ChatViewModel.getMessageIndexStringFromNum(numIndex);

                                if (mViewModel.isFreeInput()) {
                                    // The existing text is kept after the index and a space, and
                                    // the cursor moves to the end so typing continues after it.
                                    mMessageEditText.setText(TextUtils.concat(index, " ", mMessageEditText.getText()));
                                    mMessageEditText.setSelection(mMessageEditText.getText().length());
                                } else {
                                    if (mSelectWordViewModel != null) {
                                        mSelectWordViewModel.setReply(index, replyId);
                                    }
                                }
                            }
                        });

                    } else {
                        // 更新
                        boolean isScrollToTheLatestMessage = false;

                        // Checked before the update: if the last message row is the last visible
                        // position, the user was at the bottom and should follow new messages.
                        if (mMessagesContainer.getLastVisiblePosition() == mChatAdapter.getCount() - 1) {
                            isScrollToTheLatestMessage = true;
                        }

                        if (messages.size() > 0) {
                            // A newest message from the current user also scrolls down, so a sent
                            // message shows up even when the user had scrolled up.
                            if (messages.last().getUsername().equals(User.currentUser(activity.getApplicationContext()).getUsername())) {
                                isScrollToTheLatestMessage = true;
                            }
                        }

                        // First visible position and its pixel offset from the top, saved before
                        // the data changes; for example index 12 at y = -40 puts row 12 back 40
                        // pixels above the top edge.
                        int index = mMessagesContainer.getFirstVisiblePosition();
                        int y = mMessagesContainer.getChildAt(0) == null ? 0 : mMessagesContainer.getChildAt(0).getTop();

                        // Swapped only after the position was read, since the new data can change
                        // the child views that getChildAt measures.
                        mChatAdapter.updateRealmResults(messages);

                        if (isScrollToTheLatestMessage) {
                            mMessagesContainer.setSelection(messages.size() - 1);
                        } else {
                            // retain the position like before
                            mMessagesContainer.setSelectionFromTop(index, y);
                        }

                        // ChatViewModel の条件にあわせてリストビューにフッター追加
                        if (mViewModel.isNeedShowFooter()) {
                            // The footer may already be attached from the keyboard listener, so it
                            // is added only when none is present.
                            if (mMessagesContainer.getFooterViewsCount() == 0) {
                                mMessagesContainer.addFooterView(mShareFooter);
                            }
                        }
                    }
                }
            });
        }

        // Alert Header
        mAlertHeader = (TextView) activity.findViewById(R.id.messages_alert_header);
        // Private chats get one alert string, public topics three (the first naming the topic
        // language), and information chats none.
        mAlertStrings = new ArrayList<>();
        if (mViewModel.isUserChat()) {
            mAlertStrings.add(getString(R.string.chat_private_alert_message_1));
        } else if (!mViewModel.isInformation()) {
            Topic topic = (Topic) messageable;
            mAlertStrings.add(getString(R.string.chat_public_alert_message_1, LanguageManager.sharedManager().getLanguageDisplayName(activity.getApplicationContext(), topic.getLanguage())));
            mAlertStrings.add(getString(R.string.chat_public_alert_message_2));
            mAlertStrings.add(getString(R.string.chat_public_alert_message_3));
        }

        if (mAlertStrings.isEmpty()) {
            // タイトルを表示せずに終了
            mAlertHeader.setVisibility(View.GONE);
        } else {
            // The header starts with the first string; mAlertStringIndex in the scroll listener
            // starts at 0 to match.
            mAlertHeader.setText(mAlertStrings.get(0));

            // Rotates and fades the header on scroll state changes only; onScroll is left empty,
            // so positions are compared between state changes rather than on every frame.
            mMessagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {
                // Starts at the list's first visible position when the listener is set, as the
                // baseline for the direction checks.
                private int mLastFirstVisibleItem = mMessagesContainer.getFirstVisiblePosition();
                private int mAlertStringIndex = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    if (view.getId() == mMessagesContainer.getId()) {
                        // Only alpha 0 or 1 counts as settled; a value in between means a 300 ms
                        // fade is still running, and the event is ignored so fades do not overlap.
                        if ((mAlertHeader.getAlpha() != 0 && mAlertHeader.getAlpha() != 1)) return;

                        final int currentFirstVisibleItem = mMessagesContainer.getFirstVisiblePosition();
                        float alpha = mAlertHeader.getAlpha();

                        // A touch scroll that starts at the top toggles the header. When it is
                        // hidden the next string is picked first: with three strings, index 2 goes
                        // to 3, wraps to 0, and the first string fades in.
                        if (currentFirstVisibleItem == 0 && scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                            if (alpha == 0) {
                                mAlertStringIndex++;
                                if (mAlertStringIndex >= mAlertStrings.size()) {
                                    mAlertStringIndex = 0;
                                }
                                mAlertHeader.setText(mAlertStrings.get(mAlertStringIndex));
                            }
                            mAlertHeader.animate().alpha(alpha == 0 ? 1 : 0).setDuration(300).start();
                        } else if (currentFirstVisibleItem > mLastFirstVisibleItem && alpha == 1) {
                            mAlertHeader.animate().alpha(0).setDuration(300).start();
                        } else if (currentFirstVisibleItem < mLastFirstVisibleItem && alpha == 0) {
                            mAlertStringIndex++;
                            if (mAlertStringIndex >= mAlertStrings.size()) {
                                mAlertStringIndex = 0;
                            }
                            mAlertHeader.setText(mAlertStrings.get(mAlertStringIndex));
                            mAlertHeader.animate().alpha(1).setDuration(300).start();
                        }

                        // Saved for the next state change, so each check compares with the
                        // position at the last one.
                        mLastFirstVisibleItem = currentFirstVisibleItem;
                    }
                }

                @Override
                public void onScroll(
                        AbsListView view,
                        int firstVisibleItem,
                        int visibleItemCount,
                        int totalItemCount)
                {

                }
            });
        }

        if (!mViewModel.isInformation() && !mViewModel.isUserChat()) {
        }

        // Google Analytics
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
        // Every chat sets a screen name. Only public topics fill the event with the TopicPageView
        // category, expired or opening as the action, the topic id as the label and a value of 1.
        String screenName;
        if (mViewModel.isUserChat()) {
            screenName = "PrivateChat";
        } else if (mViewModel.isInformation()) {
            screenName = "InformationChat";
        } else {
            final String category = "TopicPageView";
            final String labelPrefix = "";
            String action;
            String label;

            screenName = "PublicChat";
            Topic topic = (Topic) messageable;
            action = mViewModel.isExpired() ? "expired" : "opening";
            label = labelPrefix + Long.toString(topic.getId());
            Long value = 1L;

            eventBuilder.setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .setValue(value);

        }

        // Sets the screen name on the shared tracker before the event is sent, so the event is
        // recorded under this screen.
        Application.tracker.setScreenName(screenName);
        Application.tracker.send(eventBuilder.build());

        // Input Views
        if (mViewModel.isInformation() || mViewModel.isExpired() || (mViewModel.isUserChat() && !mViewModel.isEachFollowing())) {
            // hide input
            activity.findViewById(R.id.message_edit_container).setVisibility(View.GONE);
            if (mViewModel.isUserChat()) {
                // The private chat's title, icon and flag are set up with the input views, which
                // stay hidden.
                setupInputViews(activity, messageable);
            }
        } else {
            // Open public topics and mutually followed private chats get the full input setup.
            setupInputViews(activity, messageable);
        }

        // Header
        TextView toolbarTitle = (TextView) activity.findViewById(R.id.toolbarTitle);
        final ImageView toolbarFlag = (ImageView) activity.findViewById(R.id.toolbarFlag);
        final ImageView toolbarIcon = (ImageView) activity.findViewById(R.id.toolbarIcon);
        // The flag and icon are shown for private chats, whose images and click handlers come from
        // setupInputViews, and hidden for every other chat.
        toolbarFlag.setVisibility(View.VISIBLE);
        toolbarIcon.setVisibility(View.VISIBLE);
        if (!mViewModel.isUserChat()) {
            toolbarFlag.setVisibility(View.GONE);
            toolbarIcon.setVisibility(View.GONE);
            // Topic title
            Topic topic = (Topic) messageable;
            // The topic title is translated for the current context, and tapping it hides the
            // keyboard and opens the topic popup dialog for that topic.
            toolbarTitle.setText(topic.getTranslatedTitle(activity.getApplicationContext()));
            toolbarTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftwareKeyboard(mMessageEditText);
                    PopupTopicDialogFragment dialogFragment = PopupTopicDialogFragment.newReportInstance((Topic) messageable, activity);
                    dialogFragment.show(getChildFragmentManager(), PopupTopicDialogFragment.class.getName());
                }
            });
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // Each resume rebinds the visible rows, so data those rows read from other sources is
        // redrawn.
        refresh();
    }

    public void refresh() {

        // Still null before the first message emission and in information chats, which use the
        // other adapter.
        if (mChatAdapter != null) {
            mChatAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Releases what the view models hold. The view model exists only when onActivityCreated
        // got a messageable, and the word view model only when setupInputViews ran.
        if (mViewModel != null) {
            mViewModel.cleanUp();
        }

        if (mSelectWordViewModel != null) {
            mSelectWordViewModel.cleanUp();
        }
    }

    /**
     * Wires every input control and, for private chats, the toolbar title, icon and language flag.
     * It runs only after mViewModel is set, and it assigns mSelectWordViewModel,
     * mSelectImageViewModel and both panel containers.
     */
    private void setupInputViews(FragmentActivity activity, Messageable messageable) {

        final Context context = activity.getApplicationContext();

        // Only free-input mode sends typed text through this button; in word-picking mode it is
        // hidden and words go through the word container's own send button.
        if (!mViewModel.isFreeInput()) {
            mSendButton.setVisibility(View.GONE);
        }

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text is ignored; the field is cleared only after its text has been handed
                // to the view model.
                if (!TextUtils.isEmpty(mMessageEditText.getText())) {
                    mViewModel.sendMessage(mMessageEditText.getText().toString());
                    mMessageEditText.setText("");
                }
            }
        });

        final View selectWordContainer = activity.findViewById(R.id.select_word_container);

        // Backs the candidate word strip, the selected-word preview and the visibility of the word
        // container through its observables.
        mSelectWordViewModel = new SelectWordViewModel(context, messageable);
        RecyclerView selectWordView = (RecyclerView) selectWordContainer.findViewById(R.id.select_word_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Candidate words scroll sideways in one row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        selectWordView.setLayoutManager(layoutManager);

        final SelectWordAdapter adapter = new SelectWordAdapter(context, mSelectWordViewModel);

        selectWordView.setAdapter(adapter);

        // The watcher does two things: in word-picking mode it logs deleted keywords to analytics,
        // and after each change it either checks free text or passes the new keyword to the word
        // view model.
        mMessageEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // 単語リクエストイベントの重複送信を抑制する
                boolean deleteKey = (count - after == 1);

                // Lazily set to empty so the startsWith check below never sees null; every string
                // starts with the empty string, so the first qualifying delete is still logged.
                if (mLastSentRequestWord == null) {
                    mLastSentRequestWord = "";
                }

                // Logs a delete of one net character in word-picking mode, where s is the text
                // before the delete. Example: after "apx" is logged, deleting from "ap" is skipped
                // because "apx" starts with "ap", while deleting from a new text "bq" is logged.
                if (!mViewModel.isFreeInput() && deleteKey && !TextUtils.isEmpty(s) && s.length() > 1 && !mLastSentRequestWord.startsWith(s.toString())) {
                    String requestHint = s.toString();

                    // Google Analytics
                    final String category = "WordReauestSend";
                    final String labelPrefix = "auto_";
                    String label = requestHint;
                    Long value = 1L;

                    // The action is the auto_ prefix followed by the current language code.
                    String action = TextUtils.concat(labelPrefix, LanguageManager.getCurrentLanguage(context)).toString();

                    HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value);

                    Application.tracker.setScreenName("PublicChat");
                    Application.tracker.send(eventBuilder.build());

                    // Remembered so the following deletes of the same word are not logged again.
                    mLastSentRequestWord = requestHint;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (mViewModel.isFreeInput()) {
                    String wordsString = s.toString();
                    // Text starting with # needs a second space-separated part and no trailing
                    // space: "#tag" and "#tag hi " are rejected, "#tag hi" is accepted.
                    boolean isInvalidString = wordsString.startsWith("#") && (wordsString.split(" ").length < 2 || wordsString.endsWith(" "));
                    mSendButton.setEnabled(!TextUtils.isEmpty(s) && !isInvalidString);

                    // The length check runs after the validity check so it can turn the button off
                    // again; the error dialog is shown on every edit while the text stays over the
                    // limit.
                    if (s.length() > MESSAGE_LIMIT_NUM) {
                        mSendButton.setEnabled(false);

                        AlertDialogFragment.newOKInstance(getString(R.string.common_error), getString(R.string.common_error_input_over)).show(getChildFragmentManager(), ChatFragment.class.getName());
                    }
                } else {
                    // Word mode passes the raw keyword to the view model, whose words observable
                    // then returns the matching candidates below.
                    mSelectWordViewModel.setNewKeyword(s.toString());
                }
            }
        });

        // A delete key on an empty field removes the last selected word, so backspace keeps going
        // into the chosen words.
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
            public void onClick(View v) {

                sendWords();
            }
        });

        // A single candidate that equals the input, either as the current-language word or as
        // kana, is added directly; any other result fills the candidate strip.
        mSelectWordViewModel.getWordsObservable().subscribe(new Action1<List<WordTranslationModel>>() {
            @Override
            public void call(List<WordTranslationModel> wordTranslationModels) {

                String input = mMessageEditText.getText().toString();

                if (wordTranslationModels.size() == 1
                        && (input.equals(wordTranslationModels.get(0).getCurrentLanguageWord(context))
                        || StringUtils.getKanaString(input).equals(wordTranslationModels.get(0).getCurrentLanguageKana(context))))
                {
                    // 入力値と一致した単語はそのまま選択済みに追加
                    mSelectWordViewModel.addSelectedWord(wordTranslationModels.get(0));
                } else {
                    // 入力値と一致しない場合は候補単語欄に表示
                    adapter.setWords(wordTranslationModels);
                }
            }
        });

        final TextView previewText = (TextView) selectWordContainer.findViewById(R.id.select_word_preview_text);

        mSelectWordViewModel.getPreviewTextObservable().subscribe(new Action1<String>() {

            @Override
            public void call(final String s) {

                // The word send button is off for an empty preview and for a # preview with fewer
                // than two space-separated parts; here a trailing space is not checked.
                if (TextUtils.isEmpty(s) || s.startsWith("#") && s.split(" ").length < 2) {
                    sendWordsButton.setEnabled(false);
                } else {
                    sendWordsButton.setEnabled(true);
                }

                // The field is cleared each time the preview changes, so the text typed to find a
                // word disappears once the word is selected.
                previewText.setText(s);

                // NOTE: ここのタイミングでテキストフィールドはクリア
                mMessageEditText.setText("");
            }
        });

        mSelectWordViewModel.getVisibilityObservable().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer visibility) {

                // The value is a View visibility constant emitted by the word view model.
                selectWordContainer.setVisibility(visibility);
            }
        });

        mSelectImageContainer = activity.findViewById(R.id.select_image_container);
        mSelectStampContainer = activity.findViewById(R.id.select_stamp_container);

        // When the keyboard opens, the footer is removed and both panels close; when it closes,
        // the footer comes back if the view model asks for it and none is attached.
        setKeyboardListener(new OnKeyboardVisibilityListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                if (visible) {
                    if (mMessagesContainer.getFooterViewsCount() > 0) {
                        mMessagesContainer.removeFooterView(mShareFooter);
                    }
                    mSelectImageContainer.setVisibility(View.GONE);
                    mSelectStampContainer.setVisibility(View.GONE);
                } else {
                    if (mViewModel.isNeedShowFooter() && mMessagesContainer.getFooterViewsCount() == 0) {
                        mMessagesContainer.addFooterView(mShareFooter);
                    }
                }
            }
        });

        // The container fills the area behind the panel, so a tap outside the panel's buttons
        // reaches this listener and closes it.
        mSelectImageContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide if click black area
                mSelectImageContainer.setVisibility(View.GONE);
            }
        });
        mSelectStampContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hide if click black area
                mSelectStampContainer.setVisibility(View.GONE);
            }
        });

        mSelectImageViewModel = new SelectImageViewModel(context, messageable);

        ImageView imageButton = (ImageView) activity.findViewById(R.id.message_image_button);
        // Toggles the image panel; opening it closes the word and stamp panels and the keyboard,
        // so only one of them is open at a time.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // 画像選択画面表示ボタンを押した時の処理
                if (mSelectImageContainer.getVisibility() == View.VISIBLE) {
                    mSelectImageContainer.setVisibility(View.GONE);
                } else {
                    mSelectImageContainer.setVisibility(View.VISIBLE);
                    selectWordContainer.setVisibility(View.GONE);
                    mSelectStampContainer.setVisibility(View.GONE);

                    hideSoftwareKeyboard(mMessageEditText);
                }
            }
        });

        mSelectImageContainer.findViewById(R.id.select_image_camera_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectImageContainer.setVisibility(View.GONE);
                // The URI is created and stored before launching, because the camera writes to it
                // and onActivityResult reads it from the field.
                mCameraImageUri = ImageUtils.createImageUri();
                ImageUtils.launchCamera(ChatFragment.this, mCameraImageUri);
            }
        });
        mSelectImageContainer.findViewById(R.id.select_image_library_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectImageContainer.setVisibility(View.GONE);
                ImageUtils.launchGallery(ChatFragment.this);
            }
        });
        mSelectImageContainer.findViewById(R.id.select_image_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mSelectImageContainer.setVisibility(View.GONE);

                // The search screen reports its pick back through setSearchImageResult or
                // setSearchMovieResult.
                showFullscreenFragment(ResourceSearchFragment.newInstance());
            }
        });

        // スタンプ関連
        final RecyclerView selectStampView = (RecyclerView) mSelectStampContainer.findViewById(R.id.select_stamp_recycler_view);
        // Stamps are listed vertically, unlike the horizontal word strip.
        LinearLayoutManager stampLayoutManager = new LinearLayoutManager(activity);
        stampLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        selectStampView.setLayoutManager(stampLayoutManager);

        final SelectStampAdapter stampAdapter = new SelectStampAdapter(context, messageable, mViewModel);

        selectStampView.setAdapter(stampAdapter);

        // The stamp list starts on package 0, the package of the first tab.
        stampAdapter.setStampPackage(0);
        // Picking a stamp closes the panel and sends it with the messageable this setup was given.
        stampAdapter.setOnSelectStampListener(new SelectStampAdapter.OnSelectStampListener() {
            @Override
            public void onSelectStamp(int stampId) {

                mSelectStampContainer.setVisibility(View.GONE);
                sendStamp(stampId, messageable);
            }
        });

        ImageView stampButton = (ImageView) activity.findViewById(R.id.message_stamp_button);
        // Same toggle rule as the image button: opening the stamp panel closes the other two
        // panels and the keyboard.
        stampButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mSelectStampContainer.getVisibility() == View.VISIBLE) {
                    mSelectStampContainer.setVisibility(View.GONE);
                } else {
                    mSelectStampContainer.setVisibility(View.VISIBLE);
                    selectWordContainer.setVisibility(View.GONE);
                    mSelectImageContainer.setVisibility(View.GONE);

                    // hide keyboard
                    hideSoftwareKeyboard(mMessageEditText);
                }
            }
        });

        // Tab index i selects stamp package i, matching the package numbers passed to
        // setStampPackage.
        final View[] tabs = new View[4];

        tabs[0] = mSelectStampContainer.findViewById(R.id.select_stamp_tab_button1);
        tabs[1] = mSelectStampContainer.findViewById(R.id.select_stamp_tab_button2);
        tabs[2] = mSelectStampContainer.findViewById(R.id.select_stamp_tab_button3);
        tabs[3] = mSelectStampContainer.findViewById(R.id.select_stamp_tab_button4);

        for (int i = 0; i < tabs.length; i++) {

            // Each listener gets its own copy of the loop index as its package number.
            final int finalI = i;

            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stampAdapter.setStampPackage(finalI);

                    // Only the tapped tab is shaded; the other three are set back to white.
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

        // The private chat header is set here, so it is built even when the input bar itself stays
        // hidden.
        if (mViewModel.isUserChat()) {
            final User user = (User) messageable;
            TextView titleView = (TextView) activity.findViewById(R.id.toolbarTitle);
            titleView.setText(user.getNicknameOrDefault(context));
            titleView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileDialogFragment userProfileDialogFragment = UserProfileDialogFragment.newViewInstance(user);
                            userProfileDialogFragment.show(getChildFragmentManager(), UserProfileDialogFragment.class.getName());
                        }
                    }
            );
            ImageView iconView = (ImageView) activity.findViewById(R.id.toolbarIcon);
            // The icon is cropped to a circle, cached on disk in every form, and shows the user's
            // default icon until the image has loaded.
            Glide.with(context)
                    .load(user.getReducedImageUrl())
                    .placeholder(user.getDefaultIconForUsername(context))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .bitmapTransform(new CropCircleTransformation(context))
                    .into(iconView);
            iconView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileDialogFragment userProfileDialogFragment = UserProfileDialogFragment.newViewInstance(user);
                            userProfileDialogFragment.show(getChildFragmentManager(), UserProfileDialogFragment.class.getName());
                        }
                    }
            );

            final ImageView flagView = (ImageView) activity.findViewById(R.id.toolbarFlag);
            // Opens a language picker whose index 0 is the all-languages entry, pre-checked at the
            // device display language; a name not in the list gives -1, so nothing is checked.
            flagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSoftwareKeyboard(mMessageEditText);
                    // list生成
                    LanguageManager languageManager = LanguageManager.sharedManager();
                    List<String> languages = languageManager.getLanguageNames();
                    // 全言語
                    languages.add(0, getString(R.string.common_multilanguage));
                    String selectedLanguage = Locale.getDefault().getDisplayLanguage();

                    int checkedItem = languages.indexOf(selectedLanguage);
                    PickerDialogFragment pickerDialog = PickerDialogFragment.newInstance(languages, checkedItem);
                    // Tagged SELECT_LANGUAGE so onSelectPicker can map the result back.
                    pickerDialog.show(getChildFragmentManager(), Dialog.SELECT_LANGUAGE.name());
                }
            });
            // 閲覧言語選択
            mViewModel.getLatestLanguageObservable()
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String s) {
                            // Each language emission updates the flag and shows or hides the send
                            // button again, since the free-input mode is checked again on each
                            // emission.
                            flagView.setImageResource(LanguageManager.sharedManager().getFlagImageByLanguage(activity.getApplicationContext(), s));
                            if (mViewModel.isFreeInput()) {
                                mSendButton.setVisibility(View.VISIBLE);
                            } else {
                                mSendButton.setVisibility(View.GONE);
                            }
                        }
                    });
        }
    }

    /**
     * Sends the selected words; a failure shows a retry dialog whose positive button calls this
     * method again, relying on the word view model still holding the words.
     */
    private void sendWords() {

        Observable<KiiObject> observable = mSelectWordViewModel.sendWords();

        observable.subscribe(new Action1<KiiObject>() {
                                 @Override
                                 public void call(KiiObject kiiObject) {
                                     // Nothing to do
                                 }
                             },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEND_WORDS.name());
                    }
                });
    }

    /**
     * Retry entry point: it resends only when a failed send left both mStampId and mMessageable
     * set.
     */
    private void sendStamp() {
        if (mStampId >= 0 && mMessageable != null) {
            sendStamp(mStampId, mMessageable);
        }
    }

    /**
     * Success clears the pending stamp; failure stores stampId and messageable so the retry dialog
     * can resend them through the overload above.
     */
    private void sendStamp(final int stampId, final Messageable messageable) {

        // Needs the fragment to be attached, since getActivity supplies the context for
        // ChatClient.
        Context context = getActivity().getApplicationContext();

        ChatClient.getInstance(context).sendStamp(stampId, messageable).subscribe(new Action1<KiiObject>() {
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
                AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEND_STAMP.name());
            }
        });
    }

    /**
     * A non-null bitmap starts a new send; null, as passed by the retry path, calls the view
     * model's no-argument sendImage.
     */
    private void sendImage(Bitmap image) {

        Observable<KiiObject> observable;

        if (image == null) {
            observable = mSelectImageViewModel.sendImage();
        } else {
            observable = mSelectImageViewModel.sendImage(image);
        }

        observable.subscribe(new Action1<KiiObject>() {
                                 @Override
                                 public void call(KiiObject kiiObject) {
                                     // Nothing to do
                                 }
                             },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEND_IMAGE.name());
                    }
                });
    }

    /**
     * A null URL, as passed by the retry path, calls the view model's no-argument sendImageUrl.
     */
    private void sendImageUrl(String imageUrl) {

        Observable<KiiObject> observable;

        if (imageUrl == null) {
            observable = mSelectImageViewModel.sendImageUrl();
        } else {
            observable = mSelectImageViewModel.sendImageUrl(imageUrl);
        }

        observable.subscribe(new Action1<KiiObject>() {
                                 @Override
                                 public void call(KiiObject kiiObject) {
                                     // Nothing to do
                                 }
                             },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEND_IMAGE_URL.name());
                    }
                });
    }

    /**
     * Either argument being null, as in the retry path, calls the view model's no-argument
     * sendYoutube.
     */
    private void sendYoutube(String youtubeId, String imageUrl) {

        Observable<KiiObject> observable;

        if (youtubeId == null || imageUrl == null) {
            observable = mSelectImageViewModel.sendYoutube();
        } else {
            observable = mSelectImageViewModel.sendYoutube(youtubeId, imageUrl);
        }

        observable.subscribe(new Action1<KiiObject>() {
                                 @Override
                                 public void call(KiiObject kiiObject) {
                                     // Nothing to do
                                 }
                             },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEND_YOUTUBE.name());
                    }
                });
    }

    /**
     * Every alert click goes to the view model first; only tags that name a Dialog constant are
     * handled further here.
     */
    @Override
    public void onClickAlert(String tag, final AlertDialogFragment.Which which) {

        // 各種ハンドラ
        mViewModel.handleOnClickAlert(tag, which);

        if (tag != null) {
            boolean isPresent = false;

            // The name is checked before valueOf because valueOf throws IllegalArgumentException
            // on a tag that matches no constant.
            for (Dialog dialog : Dialog.values()) {
                if (dialog.name().equals(tag)) {
                    isPresent = true;
                    break;
                }
            }

            if (!isPresent) return;

            Dialog dialog = Dialog.valueOf(tag);

            // Only the positive button resends; any other button does nothing here, and
            // SELECT_LANGUAGE has no case because it comes through onSelectPicker.
            switch (dialog) {
                case RETRY_SEND_WORDS:
                    switch (which) {
                        case POSITIVE:
                            sendWords();
                            break;
                    }
                    break;

                case RETRY_SEND_STAMP:
                    switch (which) {
                        case POSITIVE:
                            sendStamp();
                            break;
                    }
                    break;

                case RETRY_SEND_IMAGE:
                    switch (which) {
                        case POSITIVE:
                            sendImage(null);
                            break;
                    }
                    break;

                case RETRY_SEND_IMAGE_URL:
                    switch (which) {
                        case POSITIVE:
                            sendImageUrl(null);
                            break;
                    }
                    break;

                case RETRY_SEND_YOUTUBE:
                    switch (which) {
                        case POSITIVE:
                            sendYoutube(null, null);
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results with an image request code go on; ImageUtils turns the data or
        // mCameraImageUri into a bitmap, and a null bitmap is dropped.
        if (Activity.RESULT_OK == resultCode && ImageUtils.isImageResult(requestCode)) {

            ImageUtils.onActivityResult(getActivity(), requestCode, data, mCameraImageUri, new ImageUtils.OnGetImageCallback() {
                @Override
                public void onGetImage(Bitmap image) {
                    if (image != null) {
                        sendImage(image);
                    }
                }
            });
        }
    }

    @Override
    public void setSearchImageResult(String url) {
        // Search picks pass non-null values, so these calls take the fresh-send branch of each
        // send method.
        sendImageUrl(url);
    }

    @Override
    public void setSearchMovieResult(String id, String url) {
        sendYoutube(id, url);
    }

    /**
     * valueOf throws on a tag that names no Dialog constant; the only picker shown here is tagged
     * SELECT_LANGUAGE.
     */
    @Override
    public void onSelectPicker(String tag, int which) {
        Dialog dialog = Dialog.valueOf(tag);

        switch (dialog) {
            // 言語閲覧
            case SELECT_LANGUAGE:
                // index 0 は「全言語」
                if (which == 0) {
                    mViewModel.setLatestLanguage("");
                } else {
                    LanguageManager languageManager = LanguageManager.sharedManager();
                    String selectedLanguageCode = languageManager.getLanguageCodes().get(which - 1);
                    mViewModel.setLatestLanguage(selectedLanguageCode);
                }
                break;
        }
    }

    // キーボード表示の検知用インターフェース
    public interface OnKeyboardVisibilityListener {
        /**
         * Receives true when the keyboard is judged open, false when closed.
         */
        void onVisibilityChanged(boolean visibility);
    }

    /**
     * Measures the visible window frame on every global layout of the content root's first child,
     * and calls the listener only when the open or closed state changes. It needs an attached
     * activity with content already set.
     */
    public final void setKeyboardListener(OnKeyboardVisibilityListener listener) {
        final ViewGroup activityRootView = (ViewGroup) getActivity().findViewById(android.R.id.content);
        final OnKeyboardVisibilityListener mlistener = listener;
        ViewTreeObserver observer = activityRootView.getChildAt(0).getViewTreeObserver();

        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Reused on each layout pass instead of allocating a new Rect every time.
            private final Rect r = new Rect();
            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {
                // アプリのビューエリア算出
                activityRootView.getChildAt(0).getWindowVisibleDisplayFrame(r);
                // A keyboard shrinks the visible frame: a 1920-pixel root with 1100 pixels visible
                // gives 820, which is over 100, so the keyboard counts as open.
                int heightDiff = activityRootView.getChildAt(0).getRootView().getHeight() - r.height();
                boolean isOpen = heightDiff > 100;
                // Layout passes that do not change the state are dropped, so the listener sees
                // only real open and close changes.
                if (isOpen == wasOpened) {
                    return; // 以前と変わっていなければ何もしない
                }
                wasOpened = isOpen;
                mlistener.onVisibilityChanged(isOpen); // リスナー呼び出し
            }
        });
    }

    /**
     * Builds one targeted text/plain share intent per app that can receive it and shows them all
     * in one chooser. It does nothing when no app matches.
     */
    private void shareText() {
        final Context context = getContext();
        final String title = context.getString(R.string.chat_share_title);

        Intent mainIntent = new Intent(Intent.ACTION_SEND);
        mainIntent.setType("text/plain");
        List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(mainIntent, 0);
        if (!resInfo.isEmpty()) {
            String shareText = context.getString(R.string.share_line_text);
            String shareTextFacebook = context.getString(R.string.share_facebook_url);
            // When the view model has a share URL, the general text becomes the format string, a
            // blank line, the URL and the tag string, and the URL alone is used for the one
            // package checked below.
            if (!TextUtils.isEmpty(mViewModel.getShareHtmlUrl())) {
                shareText = TextUtils.concat(getString(R.string.share_html_format), "\n\n", mViewModel.getShareHtmlUrl(), context.getString(R.string.share_twitter_tag)).toString();
                shareTextFacebook = mViewModel.getShareHtmlUrl();
            }

            List<Intent> targetedShareIntents = new ArrayList<>();
            for (ResolveInfo resolveInfo : resInfo) {
                // Cloned per app so each copy carries its own text and package.
                Intent intent = (Intent) mainIntent.clone();
                // facebook には URL のみを渡す
                if (resolveInfo.activityInfo.packageName.toLowerCase().equals("com.facebook.katana")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareTextFacebook);
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, shareText);
                }

                // The package limits each intent to one app, so the chooser lists each app with
                // the text made for it.
                intent.setPackage(resolveInfo.activityInfo.packageName);
                targetedShareIntents.add(intent);
            }

            // The first intent becomes the chooser's main one and the rest are added as extra
            // choices; remove(0) cannot fail because resInfo was not empty.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), title);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[] {}));

            startActivity(chooserIntent);
        }
    }

    @Override
    public void onTutorialClick() {
        // Only information chats have this adapter; the profile of the first message's user is
        // shown, and an empty list does nothing.
        if (mInfomationChatAdapter != null) {
            // ユーザープロファイル ダイアログ 表示
            if (mInfomationChatAdapter.getCount() > 0) {
                final InformationMessage informationMessage = mInfomationChatAdapter.getItem(0);
                UserProfileDialogFragment userProfileDialogFragment = UserProfileDialogFragment.newViewInstance(informationMessage.getUser());
                // Shown through getFragmentManager rather than the child manager used by other
                // dialogs here.
                userProfileDialogFragment.show(getFragmentManager(), UserProfileDialogFragment.class.getName());
            }
        }
    }

    /**
     * Closes the image panel, or else the stamp panel, and returns true when it closed one. It
     * returns false when neither is open or setupInputViews never ran.
     */
    public boolean onBackHanddle() {
        if (mSelectImageContainer != null && mSelectImageContainer.getVisibility() == View.VISIBLE) {
            mSelectImageContainer.setVisibility(View.GONE);
            return true;
        } else if (mSelectStampContainer != null && mSelectStampContainer.getVisibility() == View.VISIBLE) {
            mSelectStampContainer.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
