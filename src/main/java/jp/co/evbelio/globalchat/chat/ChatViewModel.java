/*
 * Backs a chat screen for either a topic or a one-to-one user chat. The constructor opens two
 * Realm files and then takes one of two paths: an information topic fetches its information list,
 * and any other room emits its cached messages at once and then fetches newer ones from the
 * server. Messages, information and the outgoing language are exposed through BehaviorSubjects, so
 * a view that subscribes late still receives the current value. While a room is open, push events
 * trigger single-message fetches, and failed fetches or sends open retry dialogs whose tags come
 * back through handleOnClickAlert. Translations and per-message original-display flags are cached
 * in maps keyed by message uuid, and cleanUp ends the model's life by closing both Realms and
 * completing the subjects.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.reflect.TypeToken;
import com.kii.cloud.storage.KiiObject;
import com.kii.cloud.storage.PushMessageBundleHelper;
import com.kii.cloud.storage.ReceivedMessage;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.notification.Notification;
import jp.co.evbelio.globalchat.gcm.KiiPushBroadcastReceiver;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class ChatViewModel {

    /**
     * Message count at which a non-information topic shows its footer in isNeedShowFooter; for
     * example, 19 messages show no footer and 20 show one.
     */
    private static final int SHOW_FOOTER_MIN_NUM = 20;
    /**
     * Number of messages the chat partner must have sent before getImageSendEnabled allows images
     * in a user chat.
     */
    private static final int SEND_IMAGE_REPLY_COUNT = 3;

    /**
     * Kinds of retry dialog. Each name is used as the dialog's fragment tag, and
     * handleOnClickAlert matches the tag back to rerun the call that failed.
     */
    private enum Dialog {
        RETRY_FETCH_INFORMATION, RETRY_FETCH_MESSAGES, RETRY_FETCH_MESSAGE, RETRY_SEND_MESSAGE
    }

    private Context mContext;
    private Messageable mMessageable;
    /**
     * Fragment manager used only to show retry dialogs when a fetch or send fails.
     */
    private FragmentManager mFragmentManagerForRetry;

    /**
     * Language attached to outgoing messages. It starts as the device language for user chats and
     * as empty for topics, unless a free-input topic supplies its own; an empty value makes
     * isFreeInput false.
     */
    private BehaviorSubject<String> mLatestLanguageSubject;
    /**
     * Current message results of the room; it is null for information topics, which use
     * mInformationSubject instead.
     */
    private BehaviorSubject<RealmResults<Message>> mMessagesSubject;
    /**
     * Created only for information topics; it is null in every other room.
     */
    private BehaviorSubject<List<InformationMessage>> mInformationSubject;

    // メッセージが更新されたとき翻訳済み文字列リストに存在しないものは都度取得する
    private Map<Integer, String> mLanguageChangedList;
    /**
     * Translated text per message uuid, filled lazily by getTranslatedMessage; nothing in this
     * class removes entries while the model lives.
     */
    private Map<String, String> mTranslatedTexts;
    /**
     * Per-uuid flag saying whether the original text is shown under the translation; a missing key
     * means false.
     */
    private Map<String, Boolean> mIsOriginalDisplayFlags;

    /**
     * Subscription to the app-wide push subject. It is set only for non-information rooms, which
     * is why cleanUp unsubscribes it only on that branch.
     */
    private Subscription mPushSubscription;
    /** The room fetches in flight, released in cleanUp so none writes through the closed Realm. */
    private CompositeSubscription mFetchSubscriptions = new CompositeSubscription();

    /**
     * Uuid of the last single-message fetch that failed; the no-argument fetchMessage replays it
     * when the retry dialog is confirmed.
     */
    private String mRetryMessageId;
    /**
     * Text of the last failed send; the no-argument sendMessage replays it on retry, and a
     * successful send clears it.
     */
    private String mRetryMessageText;

    /**
     * Realm holding cached chat messages for every room.
     */
    private Realm mMessageRealm;
    /**
     * Realm holding master data, which Message.getTranslatedMessage uses to build translations.
     */
    private Realm mMasterRealm;


    public ChatViewModel(Context context, Messageable messageable, FragmentManager fragmentManagerForRetry) {
        mContext = context;
        mMessageable = messageable;
        mFragmentManagerForRetry = fragmentManagerForRetry;

        mMessageRealm = Realm.getInstance(mContext, Message.MESSAGEDATA_FILE_NEME);
        mMasterRealm = Realm.getInstance(mContext, MasterDataApiClient.MASTERDATA_FILE_NEME);

        if (isUserChat()) {
            // User chats start with the device language, so outgoing messages carry a language
            // even before any message has been loaded.
            mLatestLanguageSubject = BehaviorSubject.create(Locale.getDefault().getLanguage());
        } else {
            // Topics start with an empty language, which isFreeInput reads as fixed-phrase input.
            mLatestLanguageSubject = BehaviorSubject.create("");
        }
        if (isInformation()) {
            mInformationSubject = BehaviorSubject.create();
            fetchInformation();
        } else {
            if (mMessageable instanceof Topic && ((Topic)mMessageable).isFreeInput()) {
                // A free-input topic sends in the topic's own language rather than an empty one.
                setLatestLanguage(((Topic)mMessageable).getLanguage());
            }
            // This map is created before updateLanguage runs below; in user chats
            // updateLanguageList replaces it with a rebuilt map.
            mLanguageChangedList = new HashMap<>();
            // Cached messages are emitted immediately so the view can render before the network
            // call returns.
            RealmResults<Message> messages = Message.fetchChatRoom(mMessageable.getChatRoomName(), mMessageRealm);
            mMessagesSubject = BehaviorSubject.create(messages);

            // With an empty cache there is no latest message language to adopt, so updateLanguage
            // waits for fetched data.
            if (messages.size() > 0) {
                updateLanguage();
            }
            mTranslatedTexts = new HashMap<>();
            mIsOriginalDisplayFlags = new HashMap<>();
            fetchMessages();
            // Push events arrive on an app-wide subject and are observed on the main thread, so
            // each fetchMessage call starts from there.
            mPushSubscription = KiiPushBroadcastReceiver.pushMessageSubject
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<ReceivedMessage>() {
                        @Override
                        public void call(ReceivedMessage message) {
                            // Only app-targeted pushes count. A topic reacts to ACL changes in its
                            // own bucket, and a user chat reacts to objects created in a group
                            // whose id appears in the partner's group uri; both cases fetch only
                            // the named object.
                            if (message.pushMessageType() == PushMessageBundleHelper.MessageType.PUSH_TO_APP) {
                                Bundle data = message.getMessage();
                                // 自分のチャットルーム内でのACL変更か相手が変更したユーザーのmypageか
                                if (mMessageable instanceof Topic &&
                                        data.getString("type", "").equals("DATA_OBJECT_ACL_MODIFIED") &&
                                        data.getString("bucketID", "").equals(mMessageable.getChatRoomName())) {
                                    fetchMessage(data.getString("objectID", ""));
                                } else if (mMessageable instanceof User &&
                                        data.getString("type", "").equals("DATA_OBJECT_CREATED") &&
                                        ((User)mMessageable).getKii_group_uri().contains(data.getString("objectScopeGroupID", ""))) {
                                    fetchMessage(data.getString("objectID", ""));
                                }
                            }
                        }
                    });
        }
    }

    public Messageable getMessageable() { return mMessageable; }

    /**
     * Asks the server for messages changed since the newest cached modification date, stores them,
     * settles the chat nickname, then emits the results and refreshes languages. It does nothing
     * for one's own profile, and a failure shows a RETRY_FETCH_MESSAGES dialog.
     */
    private void fetchMessages() {
        if (!isMyProfile()) {
            // On a first view this date is null, and it is passed to ChatClient unchanged.
            Date modified = Message.getLastModified(mMessageable.getChatRoomName(), mMessageRealm);
            mFetchSubscriptions.add(ChatClient.getInstance(mContext)
                    .fetchChatRoom(mMessageable, modified)
                    .subscribe(new Action1<ChatResponse>() {
                        @Override
                        public void call(ChatResponse res) {
                            boolean isPrivate = mMessageable instanceof User;
                            // The returned results become the subject's whole value below, so they
                            // serve as the room's complete message list.
                            RealmResults<Message> messages = Message.createAndFetchChatRoom(res.getMessages(), mMessageable.getChatRoomName(), isPrivate, mMessageRealm);
                            User user = User.currentUser(mContext);
                            // Only an open topic, where the user has no profile nickname, gets a
                            // per-room chat nickname; every other case uses the profile nickname
                            // or its default.
                            if (!isExpired() && !isUserChat() && TextUtils.isEmpty(user.getNickname())) {
                                String nickname = null;
                                // Reuse the nickname from the user's own earlier message in this
                                // room, so the name stays the same across visits.
                                for (Message message : messages) {
                                    if (message.getUsername().equals(user.getUsername())) {
                                        nickname = message.getNickname();
                                        break;
                                    }
                                }
                                if (TextUtils.isEmpty(nickname)) {
                                    // With no earlier message, build a name from a country-based
                                    // base plus the next free number. For example, base B with B1,
                                    // B3 and Bx in the room gives B4, because Bx has no all-digit
                                    // suffix.
                                    String nicknameBase = ChatNicknameUtils.generateChatNickname(mContext, user.getCountry_code());
                                    int maxNumber = 0;
                                    for (Message message : messages) {
                                        // Only suffixes made entirely of digits are parsed, so
                                        // letters after the base never reach parseInt.
                                        if (message.getNickname().startsWith(nicknameBase) && message.getNickname().substring(nicknameBase.length()).matches("\\d+")) {
                                            int detectNumber = Integer.parseInt(message.getNickname().substring(nicknameBase.length()));
                                            if (maxNumber < detectNumber) {
                                                maxNumber = detectNumber;
                                            }
                                        }
                                    }
                                    nickname = nicknameBase + Integer.toString(maxNumber + 1);
                                }
                                user.setChatNickname(nickname);
                            } else {
                                user.setChatNickname(user.getNicknameOrDefault(mContext));
                            }
                            // Emit before updateLanguage, because updateLanguageList reads the
                            // messages back from this subject.
                            mMessagesSubject.onNext(messages);
                            updateLanguage();
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable e) {
                            // The dialog tag lets handleOnClickAlert rerun fetchMessages when the
                            // user accepts.
                            AlertDialogFragment.newRetryInstance().show(mFragmentManagerForRetry,
                                    Dialog.RETRY_FETCH_MESSAGES.name());
                        }
                    }));
        }
    }

    /**
     * Branches on isInformation because each kind of room created only its own subject, and only
     * message rooms hold a push subscription.
     */
    public void cleanUp() {
        mFetchSubscriptions.unsubscribe();
        mMessageRealm.close();
        mMasterRealm.close();
        if (isInformation()) {
            mInformationSubject.onCompleted();
        } else {
            mMessagesSubject.onCompleted();
            mPushSubscription.unsubscribe();
        }
    }

    /**
     * Returns null for information topics, where no message subject is created.
     */
    public Observable<RealmResults<Message>> getMessageObservable() {
        return mMessagesSubject;
    }

    /**
     * Returns null for every room except information topics.
     */
    public Observable<List<InformationMessage>> getInformationObservable() {
        return mInformationSubject;
    }

    public Observable<String> getLatestLanguageObservable() { return mLatestLanguageSubject; }
    /**
     * A new value reaches all subscribers immediately and changes the language sendMessage
     * attaches to later messages.
     */
    public void setLatestLanguage(String language) { mLatestLanguageSubject.onNext(language); }

    /**
     * Maps a message index to the language starting there in a user chat, as built by
     * updateLanguageList. It stays empty for ordinary topics and is null for information topics.
     */
    public Map<Integer, String> getLanguageChangedList() {
        return mLanguageChangedList;
    }

    /**
     * Retry entry point: refetches the last failed uuid and does nothing when none is pending.
     */
    private void fetchMessage() {
        if (!TextUtils.isEmpty(mRetryMessageId)) {
            fetchMessage(mRetryMessageId);
        }
    }

    /**
     * Fetches one message by uuid, stores it and re-emits the room. If the last stored message is
     * the current user's, notifications go to the reply target and the topic owner, or to the chat
     * partner, and the topic's comment count and expiry are updated. A failure keeps the uuid for
     * the retry dialog.
     */
    public void fetchMessage(final String messageUuid) {
        mFetchSubscriptions.add(ChatClient.getInstance(mContext).fetchChatRoom(mMessageable, messageUuid)
            .subscribe(new Action1<ChatResponse>() {
                @Override
                public void call(ChatResponse res) {
                    boolean isPrivate = mMessageable instanceof User;
                    RealmResults<Message> messages = Message.createAndFetchChatRoom(res.getMessages(), mMessageable.getChatRoomName(), isPrivate, mMessageRealm);
                    mMessagesSubject.onNext(messages);
                    updateLanguage();

                    // messages.last() is taken as the message just fetched, so this relies on the
                    // room results putting the newest message last.
                    Message message = messages.last();
                    // 取得したのが自分のメッセージの場合、返信先ユーザーとトピック作成者またはチャット相手に通知する
                    if (message.getUsername().equals(User.currentUser(mContext).getUsername())) {
                        // Reply notifications apply only to topics. The target's user record is
                        // fetched first, because createNotification takes a User object rather
                        // than a username.
                        if (!isPrivate && !TextUtils.isEmpty(message.getReply_uuid())) {
                            Message targetMessage = mMessagesSubject.getValue().get(getMessageIndexNumFromReplyId(message.getReply_uuid()));
                            ApiClient.getInstance(mContext)
                                    .get("users/" + targetMessage.getUsername(), null, new TypeToken<User>() {})
                                    .subscribe(new Action1<Response<User>>() {
                                        @Override
                                        public void call(Response<User> response) {
                                            User user = response.getResult();
                                            ApiClient.getInstance(mContext)
                                                    .createNotification(Notification.NOTIFY_TYPE_REPLY_MESSAGE, user, (Topic) mMessageable)
                                                    .subscribe(new Action1<Response<Notification>>() {
                                                                   @Override
                                                                   public void call(Response<Notification> res) {}
                                                               },
                                                            new Action1<Throwable>() {
                                                                @Override
                                                                public void call(Throwable e) {}
                                                            });
                                        }
                                    },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable e) {}
                                    });
                        }

                        if (!isPrivate) {
                            Topic topic = (Topic) mMessageable;
                            // The topic owner is not notified about their own messages.
                            if (!topic.getUser().getUsername().equals(User.currentUser(mContext).getUsername())) {
                                ApiClient.getInstance(mContext)
                                        .createNotification(Notification.NOTIFY_TYPE_OWN_TOPIC_MESSAGE, topic.getUser(), topic)
                                        .subscribe(new Action1<Response<Notification>>() {
                                                       @Override
                                                       public void call(Response<Notification> res) {}
                                                   },
                                                new Action1<Throwable>() {
                                                    @Override
                                                    public void call(Throwable e) {}
                                                });
                            }
                        } else {
                            User targetUser = (User)mMessageable;
                            // In a user chat, the partner is notified for each of the user's own
                            // messages fetched here.
                            ApiClient.getInstance(mContext).createNotification(Notification.NOTIFY_TYPE_PRIVATE_MESSAGE, targetUser)
                                    .subscribe(new Action1<Response<Notification>>() {
                                           @Override
                                           public void call(Response<Notification> res) {}
                                       },
                                    new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable e) {}
                                    });
                        }


                        // APIから取得できた時間＋24時間が期限範囲内か
                        if (message.getUsername().equals(User.currentUser(mContext).getUsername())) {
                            // The creation time of the fetched message is the base for the
                            // possible new expiry.
                            ChatViewModel.this.updateCommentNumAndExpirationAt(message.getCreated());
                        }
                    }

                    // 取得・保存が完了したらFailedなmessageIdを消す
                    mRetryMessageId = null;

                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    // Keep the uuid so the retry dialog's positive button refetches the same
                    // message.
                    mRetryMessageId = messageUuid;
                    AlertDialogFragment.newRetryInstance().show(mFragmentManagerForRetry,
                            Dialog.RETRY_FETCH_MESSAGE.name());
                }
            }));
    }

    /**
     * Retry entry point for a failed send; it does nothing when no failed text is stored.
     */
    private void sendMessage() {
        if (!TextUtils.isEmpty(mRetryMessageText)) {
            sendMessage(mRetryMessageText);
        }
    }

    /**
     * Sends text in the latest language. A leading #N token that names an existing message turns
     * the send into a reply and is stripped. With 5 messages, "#2 hello" replies to index 1 with
     * body "hello", while "#9 hi", "#0 hi" and "#tag hi" are sent unchanged with no reply.
     */
    public void sendMessage(String text) {
        String replyId = null;
        final String finalText;

        if (text.startsWith("#")) {
            String[] splitText = text.split(" ");
            if (splitText.length > 0) {
                int replyNumber;
                try {
                    replyNumber = getMessageIndexNumFromString(splitText[0]);
                } catch (NumberFormatException e) {
                    // 番号でない#始まりの文字列は返信扱いにしない
                    replyNumber = -1;
                }
                RealmResults<Message> messages = mMessagesSubject.getValue();
                // The index must fall within the current results. Math.min in the slice below
                // keeps "#2" with nothing after it at substring(2), which gives an empty body
                // instead of an out-of-range error.
                if (replyNumber >= 0 && replyNumber < messages.size()) {
                    replyId = messages.get(replyNumber).getUuid();
                    // 番号付きアドレスを除いた本文 (empty when only "#N" was typed)
                    text = text.substring(Math.min(splitText[0].length() + 1, text.length()));
                }
            }
        }
        // Captures the possibly stripped text in a final variable for the error callback, which
        // stores it for retry.
        finalText = text;

        ChatClient.getInstance(mContext)
                .sendMessage(text, mLatestLanguageSubject.getValue(), replyId, mMessageable)
                .subscribe(new Action1<KiiObject>() {
                    @Override
                    public void call(KiiObject res) {
                        // 送信が出来たらFailedなtextをリセット
                        mRetryMessageText = null;
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        mRetryMessageText = finalText;
                        AlertDialogFragment.newRetryInstance().show(mFragmentManagerForRetry,
                                Dialog.RETRY_SEND_MESSAGE.name());
                    }
                });
    }

    /**
     * A missing key means the translated view; get is reached only after containsKey succeeds, so
     * no null Boolean is unboxed.
     */
    public boolean isDispleyOriginal(Message message) {
        return !mIsOriginalDisplayFlags.containsKey(message.getUuid()) ?
                false : mIsOriginalDisplayFlags.get(message.getUuid());
    }

    /**
     * Flips the flag and re-emits the same results, so subscribers redraw with the new text.
     */
    public void toggleIsDisplayOriginal(Message message) {
        boolean isDisplayOriginal = isDispleyOriginal(message);
        mIsOriginalDisplayFlags.put(message.getUuid(), !isDisplayOriginal);
        mMessagesSubject.onNext(mMessagesSubject.getValue());
    }

    // trueの場合全てのメッセージを原文表示、falseの場合は翻訳表示
    public void setAllIsDisplayOriginal(boolean isOriginal) {
        RealmResults<Message> messages = mMessagesSubject.getValue();
        for( int i = 0; i < messages.size(); i++ ) {
            Message message = messages.get(i);
            // Muted, deleted and empty messages are skipped, as is any message whose display text
            // equals its original, because there is no translation to switch away from.
            if (User.currentUser(mContext).isMuting(message.getUsername()) || !message.is_available() ||
                    TextUtils.isEmpty(message.getMessage()) || message.getMessage().equals(getMessageText(message, i))) {
                continue;
            }
            mIsOriginalDisplayFlags.put(message.getUuid(), isOriginal);
        }
        mMessagesSubject.onNext(messages);
    }

    /**
     * Deleted and muted messages get fixed placeholder strings. Any other message gets its cached
     * translation, with the original appended after a blank line when its flag is set.
     */
    public String getMessageText(Message message, int index) {
        String messageText;

        if (!message.is_available()) {
            messageText = mContext.getString(R.string.chat_deleted_message);
        } else if (User.currentUser(mContext).isMuting(message.getUsername())) {
            messageText = mContext.getString(R.string.chat_blocking_message);
        } else {
            messageText = getTranslatedMessage(message, index);

            if (isDispleyOriginal(message)) {
                messageText = TextUtils.concat(messageText, "\n\n", message.getMessage()).toString();
            }
        }

        return messageText;
    }

    /**
     * Each translation is computed once per uuid and then served from the cache, so later changes
     * to master data or to the topic do not alter a text already cached.
     */
    private String getTranslatedMessage(Message message, int index) {
        String translatedText;
        if (mTranslatedTexts.containsKey(message.getUuid())) {
            translatedText =  mTranslatedTexts.get(message.getUuid());
        } else {
            translatedText = Message.getTranslatedMessage(message, mContext, mMasterRealm);
            // トピック本文の位置で定型文の場合はトピック側の翻訳を使う
            if (!isUserChat() && index == 1) {
                Topic topic = (Topic) mMessageable;
                if (!topic.isFreeInput() && topic.getBody().equals(translatedText)) {
                    translatedText = topic.getTranslatedBody(mContext);
                }
            }
            mTranslatedTexts.put(message.getUuid(), translatedText);
        }
        return translatedText;
    }

    /**
     * True when the row shows plain text. Muted or deleted messages display a placeholder string
     * even when their own type is not words.
     */
    public boolean isTextMessage(final Message message) {
        return User.currentUser(mContext).isMuting(message.getUsername()) ||
                !message.is_available() || message.getMessage_type() == Message.MESSAGE_TYPE_WORDS;
    }

    public boolean isUserChat() { return mMessageable instanceof User; }
    /**
     * Always false for topics, because following applies only to users.
     */
    public boolean isEachFollowing() {
        return !isUserChat() ? false :
                User.currentUser(mContext).isEachFollowing(mMessageable.getId());
    }
    /**
     * The Topic cast runs only when the room is not a user chat.
     */
    public boolean isInformation() { return !isUserChat() && ((Topic) mMessageable).is_information(); }
    /**
     * A topic counts as expired only when its remaining time is exactly zero, and user chats never
     * expire.
     */
    public boolean isExpired() { return !isUserChat() && ((Topic) mMessageable).getRemainingTime() == 0; }
    /**
     * True while this room has no cached message, which shows as a null last-modified date.
     */
    public boolean isFirstView() { Date modified = Message.getLastModified(mMessageable.getChatRoomName(), mMessageRealm); return modified == null; }
    /**
     * A non-empty language means free input; fixed-phrase topics keep an empty one.
     */
    public boolean isFreeInput() { return !TextUtils.isEmpty(mLatestLanguageSubject.getValue()); }
    /**
     * isInformation is tested first, so the null message subject of an information topic is never
     * read here.
     */
    public boolean isNeedShowFooter() { return !isInformation() && !isUserChat() &&
            mMessagesSubject.getValue().size() >= SHOW_FOOTER_MIN_NUM; }
    public boolean isEmptyMessage() { return mMessagesSubject.getValue().isEmpty(); }
    /**
     * Own profile is a user chat whose partner is the current user, and fetchMessages skips the
     * server call in that case.
     */
    public boolean isMyProfile() { return !isUserChat() ? false : ((User)mMessageable).getUsername().equals(User.currentUser(mContext).getUsername()); }



    /**
     * Turns a 1-based "#N" label into a 0-based index, so "#3" gives 2. Non-numeric text after '#'
     * throws NumberFormatException, which sendMessage catches.
     */
    public static int getMessageIndexNumFromString(String indexString) {
        return Integer.parseInt(indexString.substring(1)) - 1;
    }

    /**
     * Inverse of getMessageIndexNumFromString: index 2 gives "#3".
     */
    public static String getMessageIndexStringFromNum(int number) {
        return "#" + Integer.toString(number + 1);
    }

    /**
     * Linear scan that returns -1 when no uuid matches. It does not stop early, so with duplicate
     * uuids the last index wins.
     */
    public int getMessageIndexNumFromReplyId(String reply_uuid) {
        int resultIndex = -1;
        RealmResults<Message> messages = mMessagesSubject.getValue();
        for (int i = 0; i < messages.size(); i++) {
            if (reply_uuid.equals(messages.get(i).getUuid())) {
                resultIndex = i;
            }
        }
        return resultIndex;
    }

    /**
     * Returns null when the uuid is not in the current results; otherwise it returns a label such
     * as "#4" for index 3.
     */
    public String getMessageIndexStringFromReplyId(String reply_uuid) {
        int index = getMessageIndexNumFromReplyId(reply_uuid);
        return index < 0 ? null : getMessageIndexStringFromNum(index);
    }

    public long getMessageableId() {
        return mMessageable.getId();
    }
    /**
     * In a user chat every message counts as the room's own; in a topic only the topic owner's
     * messages do.
     */
    public boolean isOwnMessageable(Message message) {
        return isUserChat() ? true : ((Topic) mMessageable).getUser().getUsername().equals(message.getUsername());
    }

    /**
     * Runs only for topics, and only when the room holds more messages than the topic's stored
     * comment count. It sends the new count, plus an expiry 24 hours after created when that is
     * later than the current one. For example, created 10:00 with expiry 09:00 next day sends
     * 10:00 next day; with expiry 11:00 next day no expiry is sent.
     */
    private void updateCommentNumAndExpirationAt(Date created) {
        if (!isUserChat()) {
            final Topic topic = (Topic) mMessageable;
            User.currentUser(mContext);
            final RealmResults<Message> messages = mMessagesSubject.getValue();
            if (topic.getComment_num() < messages.size()) {
                Map<String, Object> params = new HashMap<>();
                params.put("comment_num", messages.size());
                Date expiration_at = null;
                if (created != null) {
                    expiration_at = new Date(created.getTime() + DateUtils.DAY_IN_MILLIS);
                    if (expiration_at.compareTo(topic.getExpiration_at()) > 0) {
                        // The server receives the expiry as a UTC "yyyy-MM-dd HH:mm:ss" string,
                        // and Locale.US keeps the digits ASCII.
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        String expiration_atString = df.format(expiration_at);
                        params.put("expiration_at", expiration_atString);
                    } else {
                        // Reset so the success callback leaves the local expiry unchanged.
                        expiration_at = null;
                    }
                }

                // A final copy is needed for the anonymous success callback.
                final Date finalExpiration_at = expiration_at;
                ApiClient.getInstance(mContext).put("topics/" + String.valueOf(topic.getId()), params, new TypeToken<Object>(){})
                        .subscribe(new Action1<Response<Object>>() {
                            @Override
                            public void call(Response<Object> response) {
                                // topicの表示に反映させるため一時保存データの方にも適応する
                                topic.setComment_num(messages.size());
                                // The local topic gets the new expiry only when one was actually
                                // sent.
                                if (finalExpiration_at != null) {
                                    topic.setExpiration_at(finalExpiration_at);
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {}
                        });
            }
        }
    }

    /**
     * RealmのMessageが更新されたとき呼び出すこと
     */
    private void updateLanguage() {
        // Only user chats track languages. The language of the latest stored message is adopted if
        // it differs, and then the index-to-language map is rebuilt.
        if (isUserChat()) {
            String language = Message.getLatestMessageLanguage(mMessageable.getChatRoomName(), mMessageRealm);
            if (language != null && !language.equals(mLatestLanguageSubject.getValue())) {
                setLatestLanguage(language);
            }
            updateLanguageList();
        }
    }

    /**
     * Walks the text messages in order and records each index where the language changes. Empty
     * languages are skipped only until the first language appears: '', ja, ja, en gives {1: ja, 3:
     * en}, while an empty language after a known one is recorded as a change to an empty value.
     */
    private void updateLanguageList() {
        if (isUserChat()) {
            // A new map is assigned rather than the old one cleared, so a map obtained earlier
            // from getLanguageChangedList keeps its old entries.
            mLanguageChangedList = new HashMap<>();
            RealmResults<Message> messages = mMessagesSubject.getValue();
            String language = "";
            for (int i = 0; i < messages.size(); i++) {
                Message message = messages.get(i);
                if (message.getMessage_type() != Message.MESSAGE_TYPE_WORDS) { continue; } // テキスト以外は対象外

                if (TextUtils.isEmpty(language) && TextUtils.isEmpty(message.getLanguage())) {
                    continue;
                } else if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(message.getLanguage())
                        && language.equals(message.getLanguage())) {
                    continue;
                }

                language = message.getLanguage();
                mLanguageChangedList.put(i, language);
            }
        }
    }

    /**
     * Loads the information messages of this topic into mInformationSubject, and a failure shows a
     * RETRY_FETCH_INFORMATION dialog.
     */
    private void fetchInformation() {

        String url = TextUtils.concat("information_topics/", Long.toString(mMessageable.getId()),
                "/information_messages").toString();

        ApiClient.getInstance(mContext).get(url, null,
                new TypeToken<List<InformationMessage>>(){})
                .subscribe(new Action1<Response<List<InformationMessage>>>() {
                    @Override
                    public void call(Response<List<InformationMessage>> res) {
                        mInformationSubject.onNext(res.getResult());
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable e) {
                        AlertDialogFragment.newRetryInstance().show(mFragmentManagerForRetry,
                                Dialog.RETRY_FETCH_INFORMATION.name());
                    }
                });
    }

    /**
     * Routes a retry dialog's button back to the call that failed, and only the positive button
     * retries.
     */
    public void handleOnClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag == null) { return; }
        boolean exist = false;
        // Tags that are not Dialog names are rejected here, before valueOf, which would otherwise
        // throw IllegalArgumentException.
        for(Dialog d : Dialog.values()) {
            if (d.name().equals(tag)) {
                exist = true;
                break;
            }
        }
        if(!exist) { return; }
        switch(Dialog.valueOf(tag)) {
            case RETRY_FETCH_INFORMATION:
                switch (which) {
                    case POSITIVE:
                        fetchInformation();
                        break;
                    default:
                        break;
                }
                break;
            case RETRY_FETCH_MESSAGES:
                switch (which) {
                    case POSITIVE:
                        fetchMessages();
                        break;
                    default:
                        break;
                }
                break;
            case RETRY_FETCH_MESSAGE:
                switch (which) {
                    case POSITIVE:
                        fetchMessage();
                        break;
                    default:
                        break;
                }
                break;
            case RETRY_SEND_MESSAGE:
                switch (which) {
                    case POSITIVE:
                        sendMessage();
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only topics have a share URL; user chats return null.
     */
    public String getShareHtmlUrl() {
        return isUserChat() ? null : ((Topic) mMessageable).getShare_html_url();
    }

    /**
     * Topics always allow images. A user chat allows them once the partner has sent
     * SEND_IMAGE_REPLY_COUNT messages, so 3 partner messages enable sending while any number of
     * one's own messages do not.
     */
    public boolean getImageSendEnabled() {
        if (!isUserChat()) { return true; }

        RealmResults<Message> messages = mMessagesSubject.getValue();
        // メッセージがない場合送れない
        if (messages.isEmpty()) { return false; }

        int partnerCount = 0;
        User user = (User) mMessageable;
        for (Message message : mMessagesSubject.getValue()) {
            if (!message.getUsername().equals(user.getUsername())) { continue; }

            partnerCount++;
            // 相手のメッセージが一定数以上あれば画像を送れる
            if (partnerCount >= SEND_IMAGE_REPLY_COUNT) { return true; }
        }

        return false;
    }
}
