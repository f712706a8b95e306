/*
 * Wraps a caller-supplied query function in an RxJava Observable that emits a list of models. Each
 * factory builds an OnSubscribeRealm, for the default Realm or a named one, whose get(Realm)
 * forwards to the given Func1. The class holds no state, and its private constructor keeps it from
 * being instantiated.
 */
package jp.co.evbelio.globalchat.realm;

import android.content.Context;

import io.realm.Realm;

import java.util.List;

import jp.co.evbelio.globalchat.Model;

import rx.Observable;
import rx.functions.Func1;

public final class RealmObservable {
    private RealmObservable() {
    }

    public static <T extends Model> Observable<List<T>> models(Context context, final Func1<Realm, List<T>> get) {
        return Observable.create(new OnSubscribeRealm<T>(context) {
            @Override
            public List<T> get(Realm realm) {
                return get.call(realm);
            }
        });
    }

    public static <T extends Model> Observable<List<T>> models(Context context, String realmName, final Func1<Realm, List<T>> get) {
        return Observable.create(new OnSubscribeRealm<T>(context, realmName) {
            @Override
            public List<T> get(Realm realm) {
                return get.call(realm);
            }
        });
    }
}
