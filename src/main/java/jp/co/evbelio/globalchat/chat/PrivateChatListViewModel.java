/*
 * Builds the rows of the private chat list: the users to show, plus the latest message text and
 * time for each row. fetchUsers reads the latest private messages from the local message Realm and
 * takes the chat partner's username from each room name. It then asks the API for those users and,
 * once that request completes, for followed users not yet listed, and appends them. Each list goes
 * out through a BehaviorSubject, where null means a request failed. The row getters read mMessages
 * by position, so user row i pairs with message i, and followed users added after the message rows
 * get empty texts.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.users.User;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

public class PrivateChatListViewModel {

    private Context mContext;
    private Realm mMessageRealm;
    private Realm mMasterRealm;

    private BehaviorSubject<List<User>> mUsersSubject;
    /**
     * Row text cached by position. It is cleared whenever mMessages is replaced, so stale
     * positions are not reused.
     */
    private Map<Integer, String> mLatestMessages;
    /**
     * One latest message per room, in the same order as the user rows they belong to.
     */
    private List<Message> mMessages;

    public PrivateChatListViewModel(Context context) {
        mContext = context;
        mMessageRealm = Realm.getInstance(mContext, Message.MESSAGEDATA_FILE_NEME);
        mMasterRealm = Realm.getInstance(mContext, MasterDataApiClient.MASTERDATA_FILE_NEME);

        List<User> users = new ArrayList<>();
        // Seeded with an empty list, so a subscriber gets a value at once, before any fetch
        // finishes.
        mUsersSubject = BehaviorSubject.create(users);

        mLatestMessages = new HashMap<>();

        fetchUsers();
    }

    // User List Fetch Methods

    public void fetchUsers() {
        // Each call replaces the message list that the position-based getters read, and the
        // texts cached by position for the old list.
        mMessages = Message.fetchLatestPrivateMessages(mMessageRealm);
        mLatestMessages.clear();
        // Captured by the response callback so it indexes the list this fetch read, even after
        // mMessages is reassigned.
        final List<Message> latestMessages = mMessages;

        final List<String> usernames = new ArrayList<>();
        for (Message message : mMessages) {
            String roomName = message.getChat_room_name();
            // A room name holds two usernames joined by "_", and the one that is not the current
            // user is kept. For example, "alice_bob" gives "alice" for current user "bob". For
            // "alice" the first part matches, so the text after "_" ("bob") is taken.
            int sepalaterIndex = roomName.indexOf("_");

            String username = roomName.substring(0, sepalaterIndex);
            if (!username.equals(User.currentUser(mContext).getUsername()))
                usernames.add(username);
            else {
                username = roomName.substring(sepalaterIndex + 1);
                if (!username.equals(User.currentUser(mContext).getUsername()))
                    usernames.add(username);
            }
        }

        Map<String, Object> params = new HashMap<>();
        params.put("emails", usernames);

        ApiClient.getInstance(mContext).get("users", params, new TypeToken<List<User>>() {
        }).subscribe(new Action1<Response<List<User>>>() {
            @Override
            public void call(Response<List<User>> listResponse) {
                List<User> users = new ArrayList<>();
                List<Message> messages = new ArrayList<>();
                // Keeps the order of usernames, which follows the messages, rather than the
                // server's order. Usernames with no matching user are dropped with their
                // messages, so each row's message stays its user's.
                for (String username : usernames) {
                    for (User user : listResponse.getResult()) {
                        if (username.equals(user.getUsername())) {
                            users.add(user);
                            // indexOf gives the position of the username in usernames, which is
                            // the position of the message it came from. For example, usernames [a,
                            // b] and a response [b, a] give users [a, b] and messages [m0, m1].
                            messages.add(latestMessages.get(usernames.indexOf(username)));
                            break;
                        }
                    }
                }
                // The trimmed message list replaces the old one and the cache is cleared, so the
                // position getters line up with the emitted user rows.
                mMessages = messages;
                mLatestMessages.clear();
                mUsersSubject.onNext(users);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // null tells subscribers the request failed; the list fragment shows a retry
                // dialog for it.
                mUsersSubject.onNext(null);
            }
        }, new Action0() {
            // In RxJava 1 completion follows only a successful response, so followed users are
            // fetched only after the first request succeeds.
            @Override
            public void call() {
                // After a success this is the list just emitted. The null guard still yields an
                // empty list to add to.
                List<User> users = mUsersSubject.getValue();
                if (users == null) {
                    users = new ArrayList<>();
                }

                // Collects followed ids that have no user in the list, comparing each id with the
                // user's id as a string. For example, following ids ["3","5"] and a listed user
                // with id 5 give ["3"].
                List<String> ids = new ArrayList<>();
                for (String id : User.currentUser(mContext).getEach_following_ids()) {
                    boolean result = true;
                    for (User user : users) {
                        if (id.equals(String.valueOf(user.getId()))) {
                            result = false;
                            break;
                        }
                    }

                    if (result) {
                        ids.add(id);
                    }
                }

                // No second request is made when every followed user is already listed.
                if (ids.size() != 0) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("ids", ids);

                    final List<User> finalUsers = users;
                    ApiClient.getInstance(mContext).get("users", params, new TypeToken<List<User>>() {

                    }).subscribe(new Action1<Response<List<User>>>() {
                        @Override
                        public void call(Response<List<User>> listResponse) {
                            List<User> results = listResponse.getResult();

                            if (results.size() > 0) {
                                // Appends to the list already emitted and emits it again. These
                                // users have no entry in mMessages, so their rows get "" from both
                                // getters. An empty result emits nothing.
                                finalUsers.addAll(results);
                                mUsersSubject.onNext(finalUsers);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Same failure signal as the first request, so the retry dialog
                            // appears here too.
                            mUsersSubject.onNext(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Completing the subject ends every subscription to the users stream.
     */
    public void cleanUp() {
        mMessageRealm.close();
        mMasterRealm.close();

        mUsersSubject.onCompleted();
    }

    public Observable<List<User>> getUsersObservable() {
        return mUsersSubject;
    }

    // User Info

    public String getLatestMessage(int position) {
        // Results are cached by position, so a position keeps its first text until the message
        // list is replaced.
        if (mLatestMessages.containsKey(position)) {
            return mLatestMessages.get(position);
        }

        // Rows beyond the message list, such as followed users appended after the message rows,
        // have no message and show empty text.
        if (position >= mMessages.size()) {
            return "";
        }

        Message message = mMessages.get(position);
        // Compares the sender with the current user to choose between the "own" wording and the
        // wording that names the sender.
        boolean isMine = message.getUsername().equals(User.currentUser(mContext).getUsername());
        String latest = "";

        // A type other than these four leaves latest as "", which is cached like any other text.
        switch (message.getMessage_type()) {
            case Message.MESSAGE_TYPE_WORDS:
                // Word messages are shown translated, with the master data Realm passed along for
                // the lookup.
                latest = Message.getTranslatedMessage(message, mContext, mMasterRealm);
                break;
            case Message.MESSAGE_TYPE_STAMP:
                if (isMine) {
                    latest = mContext.getString(R.string.private_message_send_stamp_own);
                } else {
                    // Messages from others pass the sender's nickname as the format argument of
                    // the string resource.
                    latest = mContext.getString(R.string.private_message_send_stamp, message.getNickname());
                }
                break;
            case Message.MESSAGE_TYPE_IMAGE_URL:
                if (isMine) {
                    latest = mContext.getString(R.string.private_message_send_image_own);
                } else {
                    latest = mContext.getString(R.string.private_message_send_image, message.getNickname());
                }
                break;
            case Message.MESSAGE_TYPE_YOUTUBE:
                if (isMine) {
                    latest = mContext.getString(R.string.private_message_send_movie_own);
                } else {
                    latest = mContext.getString(R.string.private_message_send_movie, message.getNickname());
                }
                break;
        }

        mLatestMessages.put(position, latest);

        return latest;
    }

    public String getLatestTimeText(int position) {
        if (position >= mMessages.size()) {
            return "";
        }

        // A fixed pattern and the US locale give the same 24-hour, zero-padded text on every
        // device locale.
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        return df.format(mMessages.get(position).getCreated());
    }
}
