/*
 * Keeps a local Realm file of master data in step with the server. syncToServer first seeds the
 * file from a bundled raw resource when the stored fetch time is missing or older than the bundled
 * data's time, then migrates the file. For a signed-in user it then pages through the categories
 * and word-translation endpoints and writes each page into the shared realm field. fetchNextPage
 * chains itself from page to page using Response's next-page value. The fetch time kept in
 * SharedPreferences both decides whether to seed and is sent as the updated_at filter, and the
 * realm field opened in syncToServer must stay open until the merged stream ends.
 */
package jp.co.evbelio.globalchat.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.WordTranslation;
import jp.co.evbelio.globalchat.realm.Migration;
import jp.co.evbelio.globalchat.topics.Category;
import jp.co.evbelio.globalchat.users.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;

public class MasterDataApiClient extends ApiClient {
    /**
     * The same name is passed to deleteRealmFile and getInstance, and is used for the file copied
     * into filesDir.
     */
    public static final String MASTERDATA_FILE_NEME = "masterdata";

    private static final String PREFERENCE_KEY = "globalchat.private.masterdata";
    private static final String MASTERDATA_FETECHED_AT_KEY = "globalchat.masterdata_fetched_at";

    /**
     * Time of the bundled data, in the same zero-padded yyyy-MM-dd HH:mm:ss form that
     * saveLastFetchedDateString() writes, so plain string comparison orders the two by time.
     */
    private static final String MASTERDATA_UPDATED_AT = "2015-08-18 05:00:00";

    private static MasterDataApiClient mInstance;

    private Realm realm;

    protected MasterDataApiClient(Context context) {
        super(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context from the
     * first call is the one kept, and contexts passed later are ignored.
     */
    public static synchronized MasterDataApiClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new MasterDataApiClient(context);
        }
        return mInstance;
    }

    public Observable<?> syncToServer() {
        // 古いmasterdata.realmや、アプリの初回起動後の始めてのフェッチ時に、
        // res配下のmasterdataバンドルファイルを読み込んでfilesDirに保存する
        String lastFetchedAt = getLastFetchedDateString();
        // Zero-padded fields make string order match time order: a stored value one second before
        // the constant compares lower and reseeds, while a value saved after a successful fetch
        // compares higher and skips this block.
        if (lastFetchedAt == null || lastFetchedAt.compareTo(MASTERDATA_UPDATED_AT) < 0) {
            try {
                Realm.deleteRealmFile(mContext, MASTERDATA_FILE_NEME);

                File masterdataFile = new File(mContext.getFilesDir(), MASTERDATA_FILE_NEME);
                // Both streams are closed on success and on a read or write error.
                try (FileOutputStream fos = new FileOutputStream(masterdataFile);
                     InputStream is = mContext.getResources().openRawResource(R.raw.masterdata)) {
                    byte[] buf = new byte[1024];
                    int len;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = is.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                // The fetch time is not saved on failure, so the next call tries the copy again.
                return Observable.error(e);
            }
            // Stores the bundled data's time rather than now, so the server fetch below asks for
            // everything updated since the bundled snapshot.
            saveLastFetchedDateString(MASTERDATA_UPDATED_AT);
        }

        String masterdataPath = new File(mContext.getFilesDir(), MASTERDATA_FILE_NEME).getAbsolutePath();
        // Runs the schema migration whether the file was just copied or kept from an earlier run.
        Realm.migrateRealmAtPath(masterdataPath, new Migration());

        Observable<?> observable;
        // Without an access token the server is not called: the stream emits a single null and
        // completes, and the fetch time stays unchanged.
        if (User.currentUser(mContext).getAccessToken() == null) {
            observable = Observable.just(null);
        } else {
            // Opened here and closed only in the completion or error handler; fetchNextPage writes
            // through this field, so it works only inside this chain.
            realm = Realm.getInstance(mContext, MASTERDATA_FILE_NEME);
            // Completion fires only after every page of both endpoints has been written; an error
            // from either chain ends the whole merged stream.
            observable = Observable.merge(
                    fetchAllPages("categories", Category.class),
                    fetchAllPages("word_translations", WordTranslation.class)
            ).doOnCompleted(new Action0() {
                @Override
                public void call() {
                    realm.close();
                    // The current UTC time is saved only after both fetches succeed, so a failed
                    // sync sends the previous updated_at again next time.
                    saveLastFetchedDateString();
                }
            }).doOnError(new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable) {
                    realm.close();
                }
            });
        }

        return observable;
    }

    private Observable<?> fetchAllPages(String path, final Class clazz) {
        // Paging always starts at page 1.
        return fetchNextPage(path, 1, clazz);
    }

    private Observable<?> fetchNextPage(final String path, int page, final Class clazz) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("page", String.valueOf(page));
        params.put("enabled", 1);
        // Read again for every page, but it changes only in the completion handler, so all pages
        // of one sync send the same filter.
        String updatedAt = getLastFetchedDateString();
        if (updatedAt != null) {
            params.put("updated_at", updatedAt);
        }
        return get(path, params, new TypeToken<JSONArray>() {})
                .flatMap(new Func1<Response<JSONArray>, Observable<?>>() {
                    @Override
                    public Observable<?> call(Response<JSONArray> response) {
                        JSONArray result = response.getResult();
                        // deleted_at をUTCのミリ秒に変換し、解析できない場合は0を入れる
                        if (clazz == Category.class) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            for (int i = 0; i < result.length(); i++) {
                                try {
                                    JSONObject json = (JSONObject) result.get(i);
                                    String deletedAt = json.getString("deleted_at");
                                    try {
                                        json.put("deleted_at", sdf.parse(deletedAt).getTime());
                                    } catch (ParseException e) {
                                        json.put("deleted_at", 0);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        }
                        // Each page commits in its own transaction, so pages already written stay
                        // if a later page fails; createOrUpdate replaces records that have
                        // matching primary keys.
                        realm.beginTransaction();
                        realm.createOrUpdateAllFromJson(clazz, result);
                        realm.commitTransaction();

                        Observable<?> next = Observable.empty();
                        // Recursion stops when the response has no next page; items from the
                        // returned observable flow into the merged stream.
                        if (response.hasNext()) {
                            next = fetchNextPage(path, response.getNextPage(), clazz);
                        }
                        return next;
                }
            });
    }

    /**
     * Returns null until the first save, which sends syncToServer down the seeding path.
     */
    private String getLastFetchedDateString() {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        return pref.getString(MASTERDATA_FETECHED_AT_KEY, null);
    }

    private void saveLastFetchedDateString() {
        // UTC and zero-padded so the result compares correctly against the bundled constant and
        // can be sent as updated_at.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        String dateString = fmt.format(new Date());
        saveLastFetchedDateString(dateString);
    }

    private void saveLastFetchedDateString(String dateString) {
        SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(MASTERDATA_FETECHED_AT_KEY, dateString);
        // commit writes synchronously, so the value is stored before the caller continues.
        editor.commit();
    }
}
