/*
 * Wraps the Kii Cloud SDK in RxJava observables so the app's chat screens can sign in, create and
 * subscribe to chat rooms, read messages, and post messages of several kinds. Nearly every public
 * operation starts with login() and chains its real work after it with flatMap. login() signs in
 * to, or registers, a Kii user with the app user's credentials, runs one-time per-user setup, and
 * reports the Kii user URI to the app's API when none is stored locally. Public rooms are buckets
 * under the topic author's Kii user, and private rooms are tied to a Kii group shared with the
 * other user. One private SharedPreferences file caches created rooms, subscribed rooms and group
 * URIs so that repeated calls skip server round trips. Sending to a private room ends with a push
 * to the other user's topic, and sending to a public topic ends with an analytics event.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kii.cloud.storage.APNSMessage;
import com.kii.cloud.storage.GCMMessage;
import com.kii.cloud.storage.Kii;
import com.kii.cloud.storage.KiiACL;
import com.kii.cloud.storage.KiiACLEntry;
import com.kii.cloud.storage.KiiAnyAuthenticatedUser;
import com.kii.cloud.storage.KiiBucket;
import com.kii.cloud.storage.KiiGroup;
import com.kii.cloud.storage.KiiObject;
import com.kii.cloud.storage.KiiPushMessage;
import com.kii.cloud.storage.KiiPushSubscription;
import com.kii.cloud.storage.KiiSubscribable;
import com.kii.cloud.storage.KiiTopic;
import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.UserFields;
import com.kii.cloud.storage.callback.KiiACLCallBack;
import com.kii.cloud.storage.callback.KiiGroupCallBack;
import com.kii.cloud.storage.callback.KiiObjectCallBack;
import com.kii.cloud.storage.callback.KiiPushCallBack;
import com.kii.cloud.storage.callback.KiiQueryCallBack;
import com.kii.cloud.storage.callback.KiiTopicCallBack;
import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.kii.cloud.storage.callback.KiiUserUpdateCallback;
import com.kii.cloud.storage.exception.ACLOperationException;
import com.kii.cloud.storage.exception.app.AppException;
import com.kii.cloud.storage.exception.app.ConflictException;
import com.kii.cloud.storage.query.KiiClause;
import com.kii.cloud.storage.query.KiiQuery;
import com.kii.cloud.storage.query.KiiQueryResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.gcm.GCMPreference;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Singleton that keeps the Context from its first creation and initialises the Kii SDK once for
 * the process.
 */
public class ChatClient {
    /**
     * App credentials passed to Kii.initialize in the constructor, together with the fixed JP
     * site.
     */
    private static final String KII_APP_ID = "YOUR_KII_APP_ID";
    private static final String KII_APP_KEY = "YOUR_KII_APP_KEY";
    /**
     * Compared with the Kii user's "setup_version" field in setupKiiUser. Raising this value makes
     * every existing user repeat the private-topic setup on their next login.
     */
    private static final int KII_USER_SETUP_VERSION = 1;
    /**
     * Joined with the language from LanguageManager to name the app-wide topic for that language.
     * For example, if the language resolves to "en", the topic is push_all_topic_en.
     */
    private static final String KII_PUSH_ALL_TOPIC_PREFIX = "push_all_topic_";
    /**
     * User-scope topic that carries private-chat notifications. setupKiiUser creates it for each
     * user, and sendPushMessage sends to the target user's copy.
     */
    private static final String KII_PRIVATE_CHAT_TOPIC_NAME = "private_chat_topic";

    /**
     * Name of the single preferences file that holds all cached chat state below.
     * unsubscribeChatRooms scans every key in it.
     */
    private static final String PREFERENCE_KEY = "globalchat.private.chat";

    /**
     * Sender ID that registerGCM passes to Google Cloud Messaging.
     */
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Each prefix below is followed by a chat room name, so every room gets its own entry.
     * Created-room entries are booleans.
     */
    private static final String CREATED_CHAT_ROOM_KEY_PREFIX = "globalchat.created_chat_room.";
    /**
     * Subscribed-room entries hold a JSON string with kiiUri, bucketName and isPrivate. This lets
     * unsubscribeChatRooms rebuild the bucket without the original Messageable.
     */
    private static final String SUBSCRIBED_CHAT_ROOM_KEY_PREFIX = "globalchat.subscribed_chat_room.";
    /**
     * Single boolean, written only after the push-all topic subscription succeeds. The key does
     * not include the language.
     */
    private static final String PUSH_ALL_TOPIC_SAVED_KEY = "globalchat.push_all_topic_saved";
    /**
     * Private-group entries store the Kii group URI as a string, keyed by the chat room name.
     */
    private static final String PRIVATE_GROUP_KEY_PREFIX = "globalchat.private_group.";

    /**
     * Created lazily by getInstance and never cleared. Later calls reuse the Context captured on
     * the first call.
     */
    private static ChatClient mInstance = null;

    private Context mContext = null;

    /**
     * Private so that callers go through getInstance. Kii.initialize runs here, before any other
     * method uses KiiUser, Kii.topic or buckets.
     */
    private ChatClient(Context context) {
        mContext = context;

        Kii.initialize(mContext, KII_APP_ID, KII_APP_KEY, Kii.Site.JP);
    }

    /**
     * synchronized so that concurrent first calls cannot build two instances and initialise Kii
     * twice. The context argument has no effect once the instance exists.
     */
    public static synchronized ChatClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChatClient(context);
        }
        return mInstance;
    }

    /**
     * Emits after the Kii login chain completes. If the locally stored app user already has a Kii
     * user URI, it emits null. Otherwise its result is the observable from updateMe, which sends
     * the current Kii user's URI to the app API. Every operation chained after this re-runs the
     * whole check.
     */
    public Observable<?> login() {
        return loginToKiiCloud().flatMap(new Func1<Object, Observable<?>>() {
            @Override
            public Observable<?> call(Object kiiUser) {
                // Reads the locally stored app user, not the server. Once the URI is present
                // locally, the API update is skipped on every later login.
                if (User.currentUser(mContext).getKii_user_uri() != null) {
                    return Observable.just(null);
                } else {
                    HashMap<String, Object> params = new HashMap<>();
                    // KiiUser.getCurrentUser() is set here because loginToKiiCloud emits only
                    // after an existing session, a login or a registration succeeded.
                    params.put("kii_user_uri", KiiUser.getCurrentUser().toUri().toString());
                    return ApiClient.getInstance(mContext).updateMe(params);
                }
            }
        });
    }

    /**
     * Deferred: nothing runs until the observable is subscribed. An existing Kii session is
     * reused. Otherwise it logs in with the app user's username and password, and an HTTP 400
     * response leads to registering a new Kii user with the same credentials. Every successful
     * path ends in setupKiiUser, which completes the subscriber.
     */
    private Observable<?> loginToKiiCloud() {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                // On the existing-session path registerGCM is not called; only the setup step
                // runs.
                if (KiiUser.getCurrentUser() != null) {
                    setupKiiUser(KiiUser.getCurrentUser(), subscriber);
                } else {
                    final User user = User.currentUser(mContext);
                    KiiUser.logIn(new KiiUserCallBack() {
                        @Override
                        public void onLoginCompleted(int token, KiiUser kiiUser, Exception e) {
                            if (e != null) {
                                // Only AppException carries an HTTP status. Any other exception
                                // type, or an AppException with a status other than 400, goes
                                // straight to onError.
                                if (e instanceof AppException) {
                                    if (((AppException) e).getStatus() == 400) {
                                        // login failed with status 400, so register the user
                                        final KiiUser newUser = KiiUser.createWithUsername(user.getUsername());
                                        // Registers with the same password the failed login used,
                                        // so later logins with these credentials succeed.
                                        newUser.register(new KiiUserCallBack() {
                                            @Override
                                            public void onRegisterCompleted(int token, KiiUser kiiUser, Exception e) {
                                                if (e != null) {
                                                    subscriber.onError(e);
                                                } else {
                                                    // registerGCM runs on a background task and is not
                                                    // awaited, so setup starts at once and push
                                                    // registration never affects the subscriber.
                                                    registerGCM();
                                                    setupKiiUser(kiiUser, subscriber);
                                                }
                                            }
                                        }, user.getPassword());
                                    } else {
                                        subscriber.onError(e);
                                    }
                                } else {
                                    subscriber.onError(e);
                                }
                            } else {
                                // A fresh login also registers the device for push before setup,
                                // as the registration path does.
                                registerGCM();
                                setupKiiUser(kiiUser, subscriber);
                            }
                        }
                    }, user.getUsername(), user.getPassword());
                }
            }
        });
    }

    /**
     * Finishes login for a Kii user, then signals the subscriber once: either onNext(null)
     * followed by onCompleted, or onError. The push-all topic subscription is fire-and-forget and
     * never reaches the subscriber. The private-topic chain runs only when setup_version is
     * missing or lower than KII_USER_SETUP_VERSION.
     */
    private void setupKiiUser(final KiiUser user, final Subscriber<? super Object> subscriber) {
        // A failed subscription leaves the flag unset, so the next login tries again.
        if (!isSavedPushAllTopic()) {
            KiiTopic topic = Kii.topic(getPushAllTopicName());
            user.pushSubscription().subscribe(topic, new KiiPushCallBack() {
                @Override
                public void onSubscribeCompleted(int token, KiiSubscribable subscribable, Exception e) {
                    if (e == null) {
                        savePushAllTopic();
                    }
                }
            });
        }

        // Example: a user saved with setup_version 1, while KII_USER_SETUP_VERSION is 1, goes to
        // the else branch. A user without the field runs four steps in order: save the topic, let
        // any authenticated user send to it, subscribe to it, then store the version.
        if (!user.has("setup_version") || user.getInt("setup_version") < KII_USER_SETUP_VERSION) {
            KiiTopic privateChatTopic = user.topicOfThisUser(KII_PRIVATE_CHAT_TOPIC_NAME);
            privateChatTopic.save(new KiiTopicCallBack() {
                @Override
                public void onSaveCompleted(int token, final KiiTopic target, Exception e) {
                    if (e != null) {
                        subscriber.onError(e);
                    } else {
                        // Letting any authenticated user send to this topic is what allows other
                        // users' sendPushMessage calls to reach this user.
                        KiiACLEntry newEntry = new KiiACLEntry(KiiAnyAuthenticatedUser.create(), KiiACL.TopicAction.SEND_MESSAGE_TO_TOPIC, true);
                        KiiACL acl = target.acl();
                        acl.putACLEntry(newEntry);
                        acl.save(new KiiACLCallBack() {
                            @Override
                            public void onSaveCompleted(int token, KiiACL acl, Exception e) {
                                if (e != null) {
                                    subscriber.onError(e);
                                } else {
                                    // The user subscribes to their own topic so that messages sent
                                    // to it reach this user's registered devices.
                                    KiiPushSubscription subscription = user.pushSubscription();
                                    subscription.subscribe(target, new KiiPushCallBack() {
                                        @Override
                                        public void onSubscribeCompleted(int taskId, KiiSubscribable subscribable, Exception e) {
                                            if (e != null) {
                                                subscriber.onError(e);
                                            } else {
                                                // Written last. A failure in any earlier step leaves
                                                // the version unset, so the whole chain runs again
                                                // on the next login.
                                                UserFields fields = new UserFields();
                                                fields.set("setup_version", KII_USER_SETUP_VERSION);
                                                user.update(fields, new KiiUserUpdateCallback() {
                                                    @Override
                                                    public void onUpdateCompleted(KiiUser kiiUser, Exception e) {
                                                        if (e != null) {
                                                            subscriber.onError(e);
                                                        } else {
                                                            subscriber.onNext(null);
                                                            subscriber.onCompleted();
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        } else {
            subscriber.onNext(null);
            subscriber.onCompleted();
        }
    }

    /**
     * Runs on an AsyncTask because GoogleCloudMessaging.register does blocking network work. The
     * registration ID is installed with Kii for push and then stored through GCMPreference. An
     * exception at any step ends the task quietly, skipping the steps after it.
     */
    private void registerGCM() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
                    String regId = gcm.register(GCM_SENDER_ID);
                    // Needs the ID returned by register just above, so the order of these calls is
                    // fixed.
                    KiiUser.pushInstallation().install(regId);
                    // Save in shared preference
                    GCMPreference.setRegistrationId(mContext, regId);
                } catch (Exception e) {
                    // ignore
                }
                return null;
            }
        }.execute();
    }

    /**
     * Takes the device locale's language and maps it through LanguageManager to an available one.
     * The topic name therefore follows the device language at the time of the call.
     */
    private String getPushAllTopicName() {
        String lang = LanguageManager.getAvailableLanguage(Locale.getDefault().getLanguage());
        return TextUtils.concat(KII_PUSH_ALL_TOPIC_PREFIX, lang).toString();
    }

    /**
     * Returns false when the flag was never written, which makes setupKiiUser attempt the
     * subscription.
     */
    private boolean isSavedPushAllTopic() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return sp.getBoolean(PUSH_ALL_TOPIC_SAVED_KEY, false);
    }

    /**
     * commit writes synchronously, so the flag is persisted before the method returns.
     */
    private void savePushAllTopic() {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(PUSH_ALL_TOPIC_SAVED_KEY, true);
        editor.commit();
    }

    /**
     * Opens a topic's bucket so that any authenticated user can query it and create objects in it,
     * then seeds it with the topic's media and body. Emits null with no server work when the
     * argument is not a Topic, when the topic belongs to another user, or when this device has
     * already recorded the room as created.
     */
    public Observable<?> createPublicChatRoom(final Messageable messageable) {
        if (!(messageable instanceof Topic)) {
            return Observable.just(null);
        }

        final Topic topic = (Topic) messageable;
        // The bucket is addressed under the current Kii user below, so only the topic author's
        // device sets its ACL.
        if (!topic.getUser().getUsername().equals(User.currentUser(mContext).getUsername())) {
            return Observable.just(null);
        }

        // Relies only on the local preferences. With that entry cleared, the ACL save runs again.
        if (isCreatedChatRoom(topic.getChatRoomName())) {
            return Observable.just(null);
        }

        // Login happens only after the local checks pass, so the non-author and already-created
        // cases make no network call.
        return login().flatMap(new Func1<Object, Observable<?>>() {
            @Override
            public Observable<?> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<Object>() {
                    @Override
                    public void call(final Subscriber<? super Object> subscriber) {
                        // Uses the current Kii user's bucket, named by the chat room name. After
                        // the check above, that user is the topic author.
                        KiiBucket bucket = KiiUser.getCurrentUser().bucket(messageable.getChatRoomName());
                        KiiACLEntry queryEntry = new KiiACLEntry(KiiAnyAuthenticatedUser.create(), KiiACL.BucketAction.QUERY_OBJECTS_IN_BUCKET, true);
                        KiiACLEntry createEntry = new KiiACLEntry(KiiAnyAuthenticatedUser.create(), KiiACL.BucketAction.CREATE_OBJECTS_IN_BUCKET, true);
                        KiiACL acl = bucket.acl();
                        acl.putACLEntry(queryEntry);
                        acl.putACLEntry(createEntry);
                        acl.save(new KiiACLCallBack() {
                            @Override
                            public void onSaveCompleted(int token, KiiACL acl, Exception e) {
                                // An ACLOperationException is handled like success when marking
                                // the room as created. The seeding messages are posted only when
                                // the save had no error at all.
                                if (e == null || e instanceof ACLOperationException) {
                                    saveCreatedChatRoom(topic.getChatRoomName());

                                    // Seeding order: the media message goes first and the topic
                                    // body second, so a query sorted by _created returns the media
                                    // before the body. A YouTube message is used when a video ID
                                    // exists, otherwise an image URL message. With no resource
                                    // URL, or after an ACLOperationException, nothing is posted
                                    // and the observable simply completes.
                                    if (e == null && !TextUtils.isEmpty(topic.getResource_url())) {
                                        if (!TextUtils.isEmpty(topic.getYoutube_id())) {
                                            sendYoutube(topic.getYoutube_id(), topic.getResource_url(), topic).subscribe(new Action1<KiiObject>() {
                                                @Override
                                                public void call(KiiObject kiiObject) {
                                                    sendTopicBody(topic, subscriber);
                                                }
                                            }, new Action1<Throwable>() {
                                                // A failed YouTube post completes room creation
                                                // without posting the body; the error never reaches
                                                // the caller.
                                                @Override
                                                public void call(Throwable throwable) {
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();
                                                }
                                            });
                                        } else {
                                            sendImageUrl(topic.getResource_url(), topic).subscribe(new Action1<KiiObject>() {
                                                @Override
                                                public void call(KiiObject kiiObject) {
                                                    sendTopicBody(topic, subscriber);
                                                }
                                            }, new Action1<Throwable>() {
                                                // Same for a failed image post: the room counts as
                                                // created, and the body is not sent.
                                                @Override
                                                public void call(Throwable throwable) {
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();
                                                }
                                            });
                                        }
                                    } else {
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                } else {
                                    subscriber.onError(e);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * A missing key reads as false, meaning the room has not been created yet.
     */
    private boolean isCreatedChatRoom(String chatRoomName) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return sp.getBoolean(CREATED_CHAT_ROOM_KEY_PREFIX + chatRoomName, false);
    }

    private void saveCreatedChatRoom(String chatRoomName) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(CREATED_CHAT_ROOM_KEY_PREFIX + chatRoomName, true);
        editor.commit();
    }

    /**
     * Posts the topic body as a words message in the topic's language, with no reply target. It
     * completes the outer subscriber whether the post succeeds or fails, so a failed body post
     * never fails room creation.
     */
    private void sendTopicBody(final Topic topic, final Subscriber<? super Object> subscriber) {
        sendMessage(topic.getBody(), topic.getLanguage(), null, topic)
                .subscribe(new Action1<KiiObject>() {
                    @Override
                    public void call(KiiObject kiiObject) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                });
    }

    /**
     * Same as the two-argument form with no greeting stamp.
     */
    public Observable<?> createPrivateChatRoom(final Messageable messageable) {
        return createPrivateChatRoom(messageable, false);
    }

    /**
     * Finds or creates the Kii group shared with the target user and stores its URI on that User
     * through setKii_group_uri. Lookup order: first the cached URI in preferences, then the
     * current user's group memberships matched by name, and only then a new group with the target
     * as member. Emits null on success.
     */
    public Observable<?> createPrivateChatRoom(final Messageable messageable, final boolean sendGreetingStamp) {
        if (!(messageable instanceof User)) {
            return Observable.error(null);
        }

        final User targetUser = (User) messageable;
        final String groupName = messageable.getChatRoomName();
        final String groupUri = getPrivateGroupUri(groupName);
        // Cached path: no login and no group lookup. The greeting stamp is still sent when
        // requested, and sendStamp logs in by itself.
        if (groupUri != null) {
            targetUser.setKii_group_uri(groupUri);
            if (sendGreetingStamp) {
                sendGreetingStamp(messageable);
            }
            return Observable.just(null);
        }

        return login()
                .flatMap(new Func1<Object, Observable<?>>() {
                    @Override
                    public Observable<?> call(Object input) {
                        return Observable.create(new Observable.OnSubscribe<Object>() {
                            @Override
                            public void call(final Subscriber<? super Object> subscriber) {
                                // Matching by name among all groups this user belongs to also
                                // finds a group that another user created and added this user to.
                                KiiUser.getCurrentUser().memberOfGroups(new KiiUserCallBack() {
                                    @Override
                                    public void onMemberOfGroupsCompleted(int token, KiiUser kiiUser, List<KiiGroup> groupList, Exception e) {
                                        if (e == null) {
                                            // Unlike the create path, finding an existing group
                                            // sends no greeting stamp, even when sendGreetingStamp
                                            // is true.
                                            for (KiiGroup group : groupList) {
                                                if (group.getGroupName().equals(groupName)) {
                                                    final String uri = group.toUri().toString();
                                                    savePrivateGroupUri(uri, groupName);
                                                    targetUser.setKii_group_uri(uri);
                                                    subscriber.onNext(null);
                                                    subscriber.onCompleted();
                                                    // Returning here stops at the first name match.
                                                    // Without it, the code below would also create a new
                                                    // group.
                                                    return;
                                                }
                                            }
                                            // The target user must already have a Kii user URI,
                                            // since it is added as the group's member; one who
                                            // never logged in to Kii has none yet.
                                            if (targetUser.getKii_user_uri() == null) {
                                                subscriber.onError(new IllegalStateException("no Kii user: " + targetUser.getUsername()));
                                                return;
                                            }
                                            // The group is created by the current user. The target
                                            // is added before save, so a single save creates the
                                            // group with that member.
                                            KiiGroup group = KiiGroup.createWithName(groupName);
                                            // Parsing the stored URI builds a reference to the
                                            // target's Kii user without fetching it.
                                            group.addUser(KiiUser.createByUri(Uri.parse(targetUser.getKii_user_uri())));
                                            group.save(new KiiGroupCallBack() {
                                                @Override
                                                public void onSaveCompleted(int token, KiiGroup kiiGroup, Exception e) {
                                                    if (e != null) {
                                                        subscriber.onError(e);
                                                    } else {
                                                        final String uri = kiiGroup.toUri().toString();
                                                        // The URI is cached before completion so that later
                                                        // calls for this room take the fast path at the top.
                                                        savePrivateGroupUri(uri, groupName);
                                                        targetUser.setKii_group_uri(uri);
                                                        if (sendGreetingStamp) {
                                                            sendGreetingStamp(messageable);
                                                        }
                                                        subscriber.onNext(null);
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            });
                                        } else {
                                            subscriber.onError(e);
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
    }

    /**
     * Picks one of three fixed stamp IDs at random; for example, nextInt(3) returning 1 selects
     * 34. subscribe() is called with no handlers, so the send runs fire-and-forget and the caller
     * never waits for it.
     */
    private void sendGreetingStamp(Messageable messageable) {
        int[] ids = { 28, 34, 38 };
        Random r = new Random();
        int id = ids[r.nextInt(ids.length)];
        sendStamp(id, messageable).subscribe();
    }

    /**
     * Returns null when no group URI has been cached for this room name.
     */
    public String getPrivateGroupUri(String chatRoomName) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return sp.getString(PRIVATE_GROUP_KEY_PREFIX + chatRoomName, null);
    }

    /**
     * The argument order is URI first, then the room name.
     */
    private void savePrivateGroupUri(String uri, String chatRoomName) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(PRIVATE_GROUP_KEY_PREFIX + chatRoomName, uri);
        editor.commit();
    }

    /**
     * Incremental fetch: returns only messages whose _modified is later than the given date.
     */
    public Observable<ChatResponse> fetchChatRoom(Messageable messageable, Date modifiedDate) {
        return fetchChatRoom(messageable, null, modifiedDate);
    }

    /**
     * Fetches one message by its object ID.
     */
    public Observable<ChatResponse> fetchChatRoom(Messageable messageable, String targetId) {
        return fetchChatRoom(messageable, targetId, null);
    }

    /**
     * Runs createPublicChatRoom, then subscribeChatRoom, then queries the room's bucket, each step
     * starting only after the previous one emits. createPublicChatRoom emits null at once for
     * private rooms and for non-authors, so those go straight to subscription. Emits one
     * ChatResponse holding this page of objects and the query for the next page.
     */
    public Observable<ChatResponse> fetchChatRoom(final Messageable messageable, final String targetId, final Date modifiedDate) {
        return createPublicChatRoom(messageable)
            .flatMap(new Func1<Object, Observable<ChatResponse>>() {
                @Override
                public Observable<ChatResponse> call(Object input) {
                    return subscribeChatRoom(messageable)
                            .flatMap(new Func1<Object, Observable<ChatResponse>>() {
                                @Override
                                public Observable<ChatResponse> call(Object input) {
                                    return Observable.create(new Observable.OnSubscribe<ChatResponse>() {
                                        @Override
                                        public void call(final Subscriber<? super ChatResponse> subscriber) {
                                            KiiQuery query = new KiiQuery();
                                            // targetId takes precedence over modifiedDate, and
                                            // with neither the query matches every object.
                                            // Example: a date of 1000 epoch milliseconds keeps
                                            // objects whose _modified is greater than 1000.
                                            if (targetId != null) {
                                                query = new KiiQuery(KiiClause.equals("_id", targetId));
                                            } else if (modifiedDate != null) {
                                                query = new KiiQuery(KiiClause.greaterThan("_modified", modifiedDate.getTime()));
                                            }
                                            // Oldest first, so each page continues in
                                            // chronological order from the previous one.
                                            query.sortByAsc("_created");
                                            messageable.getChatRoomBucket().query(new KiiQueryCallBack<KiiObject>() {
                                                @Override
                                                public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                                                    if (e != null) {
                                                        subscriber.onError(e);
                                                    } else {
                                                        subscriber.onNext(new ChatResponse(result.getResult(), result.getNextKiiQuery()));
                                                        subscriber.onCompleted();
                                                    }
                                                }
                                            }, query);
                                        }
                                    });
                                }
                            });
                }
            });
    }

    /**
     * Runs the next-page query taken from an earlier ChatResponse. It only logs in first and does
     * not repeat room creation or bucket subscription.
     */
    public Observable<ChatResponse> fetchNext(final Messageable messageable, final KiiQuery nextQuery) {
        return login().flatMap(new Func1<Object, Observable<ChatResponse>>() {
            @Override
            public Observable<ChatResponse> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<ChatResponse>() {
                    @Override
                    public void call(final Subscriber<? super ChatResponse> subscriber) {
                            messageable.getChatRoomBucket().query(new KiiQueryCallBack<KiiObject>() {
                                @Override
                                public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                                    if (e != null) {
                                        subscriber.onError(e);
                                    } else {
                                        subscriber.onNext(new ChatResponse(result.getResult(), result.getNextKiiQuery()));
                                        subscriber.onCompleted();
                                    }
                                }
                            }, nextQuery);
                    }
                });
            }
        });
    }

    /**
     * Posts free text as a words message; language and replyUuid are stored only when they are
     * non-null. doOnCompleted fires only after sendObject completes, so on error no push and no
     * analytics event are sent. Otherwise a private room pushes to the target user, and a public
     * room logs the free_text event.
     */
    public Observable<KiiObject> sendMessage(final String message, final String language, final String replyUuid, final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<KiiObject>>() {
            @Override
            public Observable<KiiObject> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<KiiObject>() {
                    @Override
                    public void call(final Subscriber<? super KiiObject> subscriber) {
                        KiiObject object = messageable.getChatRoomBucket().object();
                        object.set("message", message);
                        object.set("message_type", Message.MESSAGE_TYPE_WORDS);
                        if (language != null) {
                            object.set("language", language);
                        }
                        if (replyUuid != null) {
                            object.set("reply_uuid", replyUuid);
                        }
                        sendObject(object, subscriber);
                    }
                });
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                if (messageable instanceof User) {
                    final User user = (User) messageable;
                    // The push text is the nickname, a colon and the message. For example,
                    // nickname "guest" and message "hi" give "guest: hi".
                    String pushMessage = User.currentUser(mContext).getNicknameOrDefault(mContext)
                            + ": " + message;
                    sendPushMessage(pushMessage, user);
                } else {
                    sendEvent("free_text", (Topic) messageable);
                }
            }
        });
    }

    /**
     * Posts a message built from word IDs, which are stored in resource_ids as a JSON array.
     * original_language records the sender's current app language instead of a value from the
     * caller. Push and analytics follow as in sendMessage, with the event label translate_text.
     */
    public Observable<KiiObject> sendWords(final List<Integer> wordIds, final String message, final String replyUuid, final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<KiiObject>>() {
            @Override
            public Observable<KiiObject> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<KiiObject>() {
                    @Override
                    public void call(final Subscriber<? super KiiObject> subscriber) {
                        KiiObject object = messageable.getChatRoomBucket().object();
                        object.set("message", message);
                        object.set("message_type", Message.MESSAGE_TYPE_WORDS);
                        object.set("resource_ids", new JSONArray(wordIds));
                        if (replyUuid != null) {
                            object.set("reply_uuid", replyUuid);
                        }
                        object.set("original_language", LanguageManager.getCurrentLanguage(mContext));
                        sendObject(object, subscriber);
                    }
                });
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                if (messageable instanceof User) {
                    final User user = (User) messageable;
                    String pushMessage = User.currentUser(mContext).getNicknameOrDefault(mContext)
                            + ": " + message;
                    sendPushMessage(pushMessage, user);
                } else {
                    sendEvent("translate_text", (Topic) messageable);
                }
            }
        });
    }

    /**
     * Stores the stamp as a single-element array in resource_ids; for example, stampId 34 is
     * stored as [34]. No message text is set, so the push uses a localized string containing the
     * sender's nickname.
     */
    public Observable<KiiObject> sendStamp(final long stampId, final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<KiiObject>>() {
            @Override
            public Observable<KiiObject> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<KiiObject>() {
                    @Override
                    public void call(final Subscriber<? super KiiObject> subscriber) {
                        KiiObject object = messageable.getChatRoomBucket().object();
                        object.set("message_type", Message.MESSAGE_TYPE_STAMP);
                        JSONArray array = new JSONArray();
                        array.put(stampId);
                        object.set("resource_ids", array);
                        sendObject(object, subscriber);
                    }
                });
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                if (messageable instanceof User) {
                    final User user = (User) messageable;
                    String pushMessage = mContext.getString(R.string.private_message_send_stamp, User.currentUser(mContext).getNicknameOrDefault(mContext));
                    sendPushMessage(pushMessage, user);
                } else {
                    sendEvent("stamp", (Topic) messageable);
                }
            }
        });
    }

    /**
     * Stores only the image URL in resource_url; no image data is uploaded here. The push uses the
     * localized image notice with the sender's nickname.
     */
    public Observable<KiiObject> sendImageUrl(final String imageUrl, final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<KiiObject>>() {
            @Override
            public Observable<KiiObject> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<KiiObject>() {
                    @Override
                    public void call(final Subscriber<? super KiiObject> subscriber) {
                        KiiObject object = messageable.getChatRoomBucket().object();
                        object.set("message_type", Message.MESSAGE_TYPE_IMAGE_URL);
                        object.set("resource_url", imageUrl);
                        sendObject(object, subscriber);
                    }
                });
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                if (messageable instanceof User) {
                    final User user = (User) messageable;
                    String pushMessage = mContext.getString(R.string.private_message_send_image, User.currentUser(mContext).getNicknameOrDefault(mContext));
                    sendPushMessage(pushMessage, user);
                } else {
                    sendEvent("image", (Topic) messageable);
                }
            }
        });
    }

    /**
     * Stores the video ID in youtube_id and the poster image URL in resource_url, the same field
     * that image messages use for their URL.
     */
    public Observable<KiiObject> sendYoutube(final String youtubeId, final String posterImageUrl, final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<KiiObject>>() {
            @Override
            public Observable<KiiObject> call(Object input) {
                return Observable.create(new Observable.OnSubscribe<KiiObject>() {
                    @Override
                    public void call(final Subscriber<? super KiiObject> subscriber) {
                        KiiObject object = messageable.getChatRoomBucket().object();
                        object.set("message_type", Message.MESSAGE_TYPE_YOUTUBE);
                        object.set("youtube_id", youtubeId);
                        object.set("resource_url", posterImageUrl);
                        sendObject(object, subscriber);
                    }
                });
            }
        }).doOnCompleted(new Action0() {
            @Override
            public void call() {
                if (messageable instanceof User) {
                    final User user = (User) messageable;
                    String pushMessage = mContext.getString(R.string.private_message_send_movie, User.currentUser(mContext).getNicknameOrDefault(mContext));
                    sendPushMessage(pushMessage, user);
                } else {
                    sendEvent("youtube", (Topic) messageable);
                }
            }
        });
    }

    /**
     * Final step of every send. It adds sender fields from the current app user, saves the object,
     * then grants any authenticated user read access to it. The subscriber receives the saved
     * object only after both saves succeed. If the ACL save fails, the object already exists on
     * the server, yet the caller sees onError.
     */
    private void sendObject(KiiObject object, final Subscriber<? super KiiObject> subscriber) {
        object.set("username", User.currentUser(mContext).getUsername());
        String name = User.currentUser(mContext).getChatNickname();
        // A null or empty chat nickname is replaced by the localized "unknown" label, so every
        // message carries a display name.
        if (TextUtils.isEmpty(name)) {
            name = mContext.getString(R.string.common_unknown);
        }
        object.set("nickname", name);
        // The check is on the full image URL, but the reduced-size URL is what gets stored.
        if (User.currentUser(mContext).getImage_url() != null) {
            object.set("user_image_url", User.currentUser(mContext).getReducedImageUrl());
        }
        object.set("country_code", User.currentUser(mContext).getCountry_code());
        object.set("is_available", Boolean.valueOf(true));
        object.save(new KiiObjectCallBack() {
            @Override
            public void onSaveCompleted(int token, final KiiObject kiiObject, Exception e) {
                if (e != null) {
                    subscriber.onError(e);
                } else {
                    // Grants read access on this single message to every authenticated user. It is
                    // separate from the bucket-level query and create rights set in
                    // createPublicChatRoom.
                    KiiACLEntry newEntry = new KiiACLEntry(KiiAnyAuthenticatedUser.create(), KiiACL.ObjectAction.READ_EXISTING_OBJECT, true);
                    KiiACL acl = kiiObject.acl();
                    acl.putACLEntry(newEntry);
                    acl.save(new KiiACLCallBack() {
                        @Override
                        public void onSaveCompleted(int token, KiiACL acl, Exception e) {
                            if (e != null) {
                                subscriber.onError(e);
                            } else {
                                subscriber.onNext(kiiObject);
                                subscriber.onCompleted();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends a notification to the target user's private-chat topic, which setupKiiUser opened to
     * any authenticated sender. It is skipped when the target has private-message notifications
     * turned off or the current user has muted the target. The send callback ignores its result,
     * so a failed push never affects the message that triggered it.
     */
    private void sendPushMessage(String message, User targetUser) {
        if (!targetUser.is_need_private_message_notification()) {
            return;
        }

        if (User.currentUser(mContext).isMuted(targetUser.getId())) {
            return;
        }

        // send push to private_chat_topic of targetUser
        KiiTopic topic = KiiUser.createByUri(Uri.parse(targetUser.getKii_user_uri())).topicOfThisUser(KII_PRIVATE_CHAT_TOPIC_NAME);

        // set message as alertbody of APNS
        APNSMessage apnsMessage = APNSMessage.builder()
                .withAlertBody(message)
                .withBadge(1)
                .withSound("default")
                .build();
        // The GCM part has no fields of its own. The text travels in the shared data under the key
        // "message", while APNS receives it as the alert body with badge 1.
        GCMMessage gcmMessage = GCMMessage.builder().build();
        KiiPushMessage.Data data = new KiiPushMessage.Data();
        data.put("message", message);

        // The send* flags set to false leave the sender, object scope, topic ID and timestamp out
        // of the payload, so it carries only the data and the per-platform messages.
        final KiiPushMessage pushMessage = KiiPushMessage
                .buildWith(data)
                .sendSender(false)
                .sendObjectScope(false)
                .sendTopicId(false)
                .sendWhen(false)
                .withAPNSMessage(apnsMessage)
                .withGCMMessage(gcmMessage)
                .build();
        topic.sendMessage(pushMessage, new KiiTopicCallBack() {
            @Override
            public void onSendMessageCompleted(int token, final KiiTopic target, KiiPushMessage message, Exception e) {
                // do nothing
            }
        });
    }

    /**
     * Logs an analytics event with category TopicChatSend, the message kind as action, the topic
     * ID as label and a value of 1. For example, a stamp in topic 42 sends action "stamp" with
     * label "42". The screen name is set on the shared tracker just before sending, so the hit is
     * recorded under PublicChat.
     */
    private void sendEvent(String label, Topic topic) {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("TopicChatSend")
                .setAction(label)
                .setLabel(Long.toString(topic.getId()))
                .setValue(1);
        Application.tracker.setScreenName("PublicChat");
        Application.tracker.send(eventBuilder.build());
    }

    /**
     * Subscribes the current Kii user to push for the room's bucket, at most once per room as
     * recorded in preferences. Topics with no remaining time are never subscribed. A 409
     * ConflictException is recorded like a success.
     */
    public Observable<?> subscribeChatRoom(final Messageable messageable) {
        return login().flatMap(new Func1<Object, Observable<?>>() {
            @Override
            public Observable<?> call(Object input) {
                final String chatRoomName = messageable.getChatRoomName();

                if (messageable instanceof Topic) {
                    Topic topic = (Topic) messageable;
                    // A remaining time of 0 or less, for example -5, emits null with no
                    // subscription.
                    if (topic.getRemainingTime() <= 0) {
                        return Observable.just(null);
                    }
                }

                if (isSubscribedChatRoom(chatRoomName)) {
                    return Observable.just(null);
                } else {
                    return Observable.create(new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(final Subscriber<? super Object> subscriber) {
                            KiiUser user = KiiUser.getCurrentUser();
                            user.pushSubscription().subscribeBucket(messageable.getChatRoomBucket(), new KiiPushCallBack() {
                                @Override
                                public void onSubscribeBucketCompleted(int token, KiiBucket bucket, Exception e) {
                                    // The error is tolerated only when it is a ConflictException
                                    // with status 409. Any other exception, including a
                                    // ConflictException with a different status, goes to onError.
                                    if (e != null &&
                                            (!(e instanceof ConflictException) || ((ConflictException) e).getStatus() != 409)) {
                                        subscriber.onError(e);
                                    } else {
                                        // For a User, the entry records the value getKii_group_uri
                                        // returns at this moment, which createPrivateChatRoom
                                        // sets.
                                        saveSubscribedChatRoom(messageable);
                                        subscriber.onNext(null);
                                        subscriber.onCompleted();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels push subscriptions for every room recorded under the subscribed prefix, deleting
     * each entry only after its unsubscribe succeeds. Returns an empty observable with no network
     * work when the app user has no access token or no room is recorded. Otherwise it completes
     * once the requests have been issued, before their callbacks report.
     */
    public Observable<?> unsubscribeChatRooms() {
        if (User.currentUser(mContext).getAccessToken() == null) {
            return Observable.empty();
        }

        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        final Map<String, ?> chatRooms = sp.getAll();
        if (chatRooms == null) {
            return Observable.empty();
        }
        // Scanning the keys first skips login when nothing is subscribed. Created-room and group
        // entries share the file and are ignored.
        boolean isSubscribed = false;
        for (String chatRoomKey : chatRooms.keySet()) {
            if (chatRoomKey.startsWith(SUBSCRIBED_CHAT_ROOM_KEY_PREFIX)) {
                isSubscribed = true;
                break;
            }
        }

        if (!isSubscribed) {
            return Observable.empty();
        }

        return login().flatMap(new Func1<Object, Observable<?>>() {
            @Override
            public Observable<?> call(Object o) {
                // Iterates the map read by getAll before login, so entries added in the meantime
                // are not seen.
                for (final String chatRoomKey : chatRooms.keySet()) {
                    if (chatRoomKey.startsWith(SUBSCRIBED_CHAT_ROOM_KEY_PREFIX)) {
                        KiiBucket bucket;
                        try {
                            // The cast relies on subscribed-room values being strings, as
                            // saveSubscribedChatRoom writes them. A malformed entry throws
                            // JSONException and is skipped, so it stays in preferences.
                            JSONObject json = new JSONObject((String) chatRooms.get(chatRoomKey));
                            String kiiUri = json.getString("kiiUri");
                            String bucketName = json.getString("bucketName");
                            boolean isPrivate = json.getBoolean("isPrivate");
                            // Private rooms are rebuilt as group buckets and public rooms as user
                            // buckets, following the isPrivate flag stored by
                            // saveSubscribedChatRoom.
                            if (isPrivate) {
                                KiiGroup group = KiiGroup.createByUri(Uri.parse(kiiUri));
                                bucket = group.bucket(bucketName);
                            } else {
                                KiiUser kiiUser = KiiUser.createByUri(Uri.parse(kiiUri));
                                bucket = kiiUser.bucket(bucketName);
                            }
                        } catch (JSONException ex) {
                            continue;
                        }

                        KiiUser user = KiiUser.getCurrentUser();
                        user.pushSubscription().unsubscribeBucket(bucket, new KiiPushCallBack() {
                            @Override
                            public void onUnSubscribeBucketCompleted(int token, KiiBucket bucket, Exception e) {
                                if (e == null) {
                                    // The key is removed only on success, so a failed unsubscribe
                                    // is attempted again on the next call.
                                    removeSubscribedChatRoom(chatRoomKey);
                                }
                            }
                        });
                    }
                }
                return Observable.empty();
            }
        });
    }

    /**
     * Records a subscribed room once and leaves an existing entry untouched. For a User, the JSON
     * holds the group URI and the fixed bucket name private_chat_room. For a Topic, it holds the
     * author's Kii user URI and the room name as bucket name.
     */
    private void saveSubscribedChatRoom(Messageable messageable) {
        String messageableKey = messageable.getChatRoomName();

        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String key = SUBSCRIBED_CHAT_ROOM_KEY_PREFIX + messageableKey;
        String value = sp.getString(key, null);
        if (value == null) {
            String bucketName;
            String kiiUri;
            boolean isPrivate = false;
            if (messageable instanceof User) {
                final User targetUser = (User) messageable;
                // For private rooms the stored bucket name is always this fixed name, never the
                // room name.
                bucketName = "private_chat_room";
                kiiUri = targetUser.getKii_group_uri();
                isPrivate = true;
            } else {
                final Topic topic = (Topic) messageable;
                bucketName = topic.getChatRoomName();
                kiiUri = topic.getUser().getKii_user_uri();
            }

            JSONObject json = new JSONObject();
            try {
                json.put("bucketName", bucketName);
                json.put("kiiUri", kiiUri);
                json.put("isPrivate", isPrivate);
            } catch (JSONException ex) {
                // If building the JSON fails, nothing is stored, so isSubscribedChatRoom stays
                // false and a later subscribeChatRoom subscribes again.
                return;
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, json.toString());
            editor.commit();
        }
    }

    /**
     * A missing key is a no-op; an existing one is deleted and committed synchronously.
     */
    private void removeSubscribedChatRoom(String key) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String value = sp.getString(key, null);
        if (value != null) {
            SharedPreferences.Editor editor = sp.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * True when any entry exists for the room, whatever its JSON contents.
     */
    private boolean isSubscribedChatRoom(String chatRoomName) {
        SharedPreferences sp = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return sp.getString(SUBSCRIBED_CHAT_ROOM_KEY_PREFIX + chatRoomName, null) != null;
    }
}
