package jp.co.evbelio.globalchat.realm;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

import jp.co.evbelio.globalchat.api.MasterDataApiClient;

import rx.Observable;
import rx.Subscriber;

/**
 * Opens the named Realm on the subscribing thread, emits the list that get returns, completes and
 * closes the Realm. An exception thrown by get is emitted as an error.
 */
public abstract class OnSubscribeRealm<T> implements Observable.OnSubscribe<List<T>> {

    private final Context mContext;
    private final String mRealmName;

    /**
     * Reads the master data Realm.
     */
    public OnSubscribeRealm(Context context) {
        this(context, MasterDataApiClient.MASTERDATA_FILE_NEME);
    }

    public OnSubscribeRealm(Context context, String realmName) {
        mContext = context;
        mRealmName = realmName;
    }

    public abstract List<T> get(Realm realm);

    @Override
    public void call(Subscriber<? super List<T>> subscriber) {
        Realm realm = Realm.getInstance(mContext, mRealmName);
        try {
            List<T> result;
            try {
                result = get(realm);
            } catch (RuntimeException e) {
                subscriber.onError(e);
                return;
            }
            subscriber.onNext(result);
            subscriber.onCompleted();
        } finally {
            realm.close();
        }
    }
}
