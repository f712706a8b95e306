/*
 * Plain in-memory copies of WordTranslation rows, plus the static queries that build them from
 * Realm. The reading and word queries form field names by appending a language code, as in
 * "kana_ja". They drop rows whose sort for that language is negative, order by sort descending and
 * copy each hit into a new model. The instance getters pick the current language's word, reading
 * or sort by reflection, on getter names built the same way.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.Model;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import org.json.JSONArray;
import org.json.JSONException;

public class WordTranslationModel extends Model {
    // 1 回の検索で取得する単語数の上限
    private static final int FETCH_WORD_LIMIT = 40;

    private String word_en;
    private String kana_en;
    private int sort_en;
    private String word_ja;
    private String kana_ja;
    private int sort_ja;
    private String word_ko;
    private String kana_ko;
    private int sort_ko;

    public WordTranslationModel(
            long id,
            String word_en, String kana_en,
            int sort_en,
            String word_ja, String kana_ja,
            int sort_ja,
            String word_ko, String kana_ko,
            int sort_ko) {
        // id is inherited from Model; the rest mirror the WordTranslation row field for field.
        this.id = id;
        this.word_en = word_en;
        this.kana_en = kana_en;
        this.sort_en = sort_en;
        this.word_ja = word_ja;
        this.kana_ja = kana_ja;
        this.sort_ja = sort_ja;
        this.word_ko = word_ko;
        this.kana_ko = kana_ko;
        this.sort_ko = sort_ko;
    }

    public String getWord_en() {
        return word_en;
    }

    public String getKana_en() {
        return kana_en;
    }

    public int getSort_en() {
        return sort_en;
    }

    public String getWord_ja() {
        return word_ja;
    }

    public String getKana_ja() {
        return kana_ja;
    }

    public int getSort_ja() {
        return sort_ja;
    }

    public String getWord_ko() {
        return word_ko;
    }

    public String getKana_ko() {
        return kana_ko;
    }

    public int getSort_ko() {
        return sort_ko;
    }

    public String getCurrentLanguageWord(Context context) {
        return getCurrentLanguageWord(context, false);
    }

    /**
     * Calls getWord_ plus the language code by reflection, so only en, ja and ko resolve; any
     * other code hits NoSuchMethodException and gives "". With deleteSuffix, the text from the
     * first " (" onward is cut, so "bank (river)" becomes "bank".
     */
    public String getCurrentLanguageWord(Context context, boolean deleteSuffix) {
        String s;
        String lang = LanguageManager.getCurrentLanguage(context);
        try {
            Method nameGetter = WordTranslationModel.class.getMethod(TextUtils.concat("getWord_", lang).toString());
            s = (String)nameGetter.invoke(this);
            if (deleteSuffix) {
                int index = s.indexOf(" (");
                if (index >= 0) {
                    s = s.substring(0, index);
                }
            }
        } catch (NoSuchMethodException e) {
            s = "";
        } catch (IllegalAccessException e) {
            s = "";
        } catch (InvocationTargetException e) {
            s = "";
        }
        return s;
    }

    /**
     * Same reflective lookup on getKana_ plus the language code, with "" for a language that has
     * no getter.
     */
    public String getCurrentLanguageKana(Context context) {
        String s;
        String lang = LanguageManager.getCurrentLanguage(context);
        try {
            Method nameGetter = WordTranslationModel.class.getMethod(TextUtils.concat("getKana_", lang).toString());
            s = (String)nameGetter.invoke(this);
        } catch (NoSuchMethodException e) {
            s = "";
        } catch (IllegalAccessException e) {
            s = "";
        } catch (InvocationTargetException e) {
            s = "";
        }
        return s;
    }

    /**
     * Unboxes the Integer returned by getSort_ plus the language code; a language with no getter
     * gives 0.
     */
    public int getCurrentLanguageSort(Context context) {
        int i;
        String lang = LanguageManager.getCurrentLanguage(context);
        try {
            Method nameGetter = WordTranslationModel.class.getMethod(TextUtils.concat("getSort_", lang).toString());
            i = (Integer)nameGetter.invoke(this);
        } catch (NoSuchMethodException e) {
            i = 0;
        } catch (IllegalAccessException e) {
            i = 0;
        } catch (InvocationTargetException e) {
            i = 0;
        }
        return i;
    }

    /**
     * 指定したIDの単語をJSONArrayの順番で取得して返す
     */
    @Nullable
    public static List<WordTranslationModel> fetchByIds(JSONArray ids, Realm realm) {
        List<WordTranslationModel> words;
        RealmResults<WordTranslation> results;
        // An empty array gives null rather than an empty list, because the OR chain below needs a
        // first id to start from.
        if (ids.length() < 1) {
            return null;
        }

        RealmQuery<WordTranslation> query = realm.where(WordTranslation.class);
        try {
            query = query.equalTo("id", ids.getInt(0));
            for (int i = 1; i < ids.length(); i++) {
                query = query.or().equalTo("id", ids.getInt(i));
            }
        } catch (JSONException je) {
            return null;
        }
        // Unlike the reading searches, no sort filter or ordering applies here.
        results = query.findAll();
        words = new ArrayList<>();
        try {
            // Walks the ids in array order and scans the results for each, so the output follows
            // the array. An id with no row is skipped, and an id listed twice is added twice. For
            // ids [7, 3], the row with id 7 comes before the row with id 3.
            for (int i = 0; i < ids.length(); i++) {
                for (WordTranslation word : results) {
                    if (word.getId() == ids.getInt(i)) {
                        words.add(new WordTranslationModel(
                                word.getId(),
                                word.getWord_en(), word.getKana_en(), word.getSort_en(),
                                word.getWord_ja(), word.getKana_ja(), word.getSort_ja(),
                                word.getWord_ko(), word.getKana_ko(), word.getSort_ko()
                        ));
                    }
                }
            }
        } catch (JSONException je) {
            words = null;
        }
        return words;
    }

    /**
     * 指定された読みから始まる単語を sort の降順に FETCH_WORD_LIMIT 件まで取得する
     * 読みが空の場合は null を返す
     */
    @Nullable
    public static List<WordTranslationModel> fetchByKana(String kana, String lang, Realm realm) {
        List<WordTranslationModel> words;
        RealmResults<WordTranslation> results;
        if (TextUtils.isEmpty(kana)) {
            return null;
        }

        String fieldKana = "kana_" + lang;
        String fieldSort = "sort_" + lang;
        RealmQuery<WordTranslation> query = realm.where(WordTranslation.class);
        // Keeps rows whose reading starts with kana and whose sort is zero or more.
        query = query.beginsWith(fieldKana, kana).greaterThanOrEqualTo(fieldSort, 0);

        // sort の降順
        results = query.findAllSorted(fieldSort, false);

        words = new ArrayList<>();
        // FETCH_WORD_LIMIT 件を取得
        for (int i = 0; i < FETCH_WORD_LIMIT && results.size() > i; i++) {
            WordTranslation word = results.get(i);
            words.add(new WordTranslationModel(
                    word.getId(),
                    word.getWord_en(), word.getKana_en(), word.getSort_en(),
                    word.getWord_ja(), word.getKana_ja(), word.getSort_ja(),
                    word.getWord_ko(), word.getKana_ko(), word.getSort_ko()
            ));
        }

        return words;
    }

    /**
     * 指定された読み、もしくは単語で始まる単語を FETCH_WORD_LIMIT 件まで取得する
     * 読みがない場合は単語にのみ前方一致する単語
     * 単語が空の場合は null を返す
     */
    @Nullable
    public static List<WordTranslationModel> fetchByKanaAndWord(String kana, String word, String lang, Realm realm) {
        List<WordTranslationModel> words;
        if (TextUtils.isEmpty(word)) {
            return null;
        }

        String fieldKana = "kana_" + lang;
        String fieldWord = "word_" + lang;
        String fieldSort = "sort_" + lang;
        RealmQuery<WordTranslation> query = realm.where(WordTranslation.class);
        RealmResults<WordTranslation> results;
        // With no reading, only a word prefix can match.
        if (TextUtils.isEmpty(kana)) {
            query = query.beginsWith(fieldWord, word).greaterThanOrEqualTo(fieldSort, 0);
        } else {
            // The group makes the sort filter apply to both branches: (reading starts with kana OR
            // word starts with word) AND sort >= 0.
            query = query.beginGroup().beginsWith(fieldKana, kana).or().beginsWith(fieldWord, word).endGroup().greaterThanOrEqualTo(fieldSort, 0);
        }

        // sort の降順
        results = query.findAllSorted(fieldSort, false);

        words = new ArrayList<>();
        // FETCH_WORD_LIMIT 件を取得
        for (int i = 0; i < FETCH_WORD_LIMIT && results.size() > i; i++) {
            WordTranslation w = results.get(i);
            words.add(new WordTranslationModel(
                    w.getId(),
                    w.getWord_en(), w.getKana_en(), w.getSort_en(),
                    w.getWord_ja(), w.getKana_ja(), w.getSort_ja(),
                    w.getWord_ko(), w.getKana_ko(), w.getSort_ko()
            ));
        }

        return words;
    }

    /**
     * 入力された文字列と読みが一致する単語の最初の1件を返す
     * 該当がない場合は null を返す
     */
    @Nullable
    public static WordTranslationModel findByKana(String kana, String lang, Realm realm) {
        WordTranslationModel model;
        if (TextUtils.isEmpty(kana)) {
            return null;
        }

        String fieldKana = "kana_" + lang;
        String fieldSort = "sort_" + lang;
        RealmQuery<WordTranslation> query = realm.where(WordTranslation.class);
        // Exact reading match, unlike the prefix match in fetchByKana; when several rows share the
        // reading, the highest sort wins.
        query = query.equalTo(fieldKana, kana).greaterThanOrEqualTo(fieldSort, 0);

        // sort の降順
        RealmResults<WordTranslation> results = query.findAllSorted(fieldSort, false);

        if (results.size() == 0) {
            return null;
        }

        WordTranslation word = results.get(0);
        model = new WordTranslationModel(
                word.getId(),
                word.getWord_en(), word.getKana_en(), word.getSort_en(),
                word.getWord_ja(), word.getKana_ja(), word.getSort_ja(),
                word.getWord_ko(), word.getKana_ko(), word.getSort_ko()
        );

        return model;
    }
}
