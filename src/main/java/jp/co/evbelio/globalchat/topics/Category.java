/*
 * Stores a topic category in Realm, with a name in English, Japanese and Korean and a deletion
 * timestamp. Deletion is soft: the two static queries split the rows on whether deleted_at equals
 * the epoch-zero Date, and both sort by id in ascending order. getName picks which of the three
 * names to show from the device's default locale and falls back to English.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.Date;
import java.util.Locale;

public class Category extends RealmObject {
    // variable =================================================================================================
    private long id;

    private String name_en;

    private String name_ja;

    private String name_ko;

    /**
     * Epoch zero (new Date(0)) marks a live category, and any other date marks a deleted one, so a
     * caller creating a live row must set this field to new Date(0).
     */
    private Date deleted_at;

    // method ===================================================================================================
    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getName_en() {
        return name_en;
    }

    public void setName_en(final String name_en) {
        this.name_en = name_en;
    }

    public String getName_ja() {
        return name_ja;
    }

    public void setName_ja(final String name_ja) {
        this.name_ja = name_ja;
    }

    public String getName_ko() {
        return name_ko;
    }

    public void setName_ko(String name_ko) {
        this.name_ko = name_ko;
    }

    public Date getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(Date deleted_at) {
        this.deleted_at = deleted_at;
    }

    /**
     * Returns a live RealmResults, so later changes to rows that match the query show up in it
     * without running the query again.
     */
    public static RealmResults<Category> fetchAll(Realm realm) {
        final RealmQuery<Category> query = realm.where(Category.class);
        query.equalTo("deleted_at", new Date(0)); // deleted_atがEpochTimeのデータを未削除として取得する
        return query.findAllSorted("id", true);
    }

    public static RealmResults<Category> fetchDeleted(Realm realm) {
        final RealmQuery<Category> query = realm.where(Category.class);
        query.notEqualTo("deleted_at", new Date(0)); // deleted_atがEpochTime以外のデータを削除済みとして取得する
        return query.findAllSorted("id", true);
    }

    /**
     * Matches on the language prefix of the locale string, so "ja_JP" gives name_ja, "ko_KR" gives
     * name_ko, and anything else, such as "fr_FR", gives name_en; category must not be null.
     */
    public static String getName(final Category category, final Context c) {
        final String language = getLanguage(c);
        return language.startsWith(Locale.JAPANESE.toString()) ? category.getName_ja() : language.startsWith(Locale.KOREAN.toString()) ? category.getName_ko() : category.getName_en();
    }

    /**
     * Locale.toString() can be empty, for example for the root locale; "en" is substituted, which
     * lands in getName's English fallback.
     */
    private static String getLanguage(final Context c) {
        String language = Locale.getDefault().toString();
        if (TextUtils.isEmpty(language)) {
            language = Locale.ENGLISH.toString();
        }
        return language;
    }
}
