/*
 * Realm-stored dictionary row: one id and, for each of en, ja and ko, a word, its reading and a
 * sort value. WordTranslationModel queries these fields by names built as "word_", "kana_" or
 * "sort_" plus a language code, so the fields must keep that naming. The indexed word and reading
 * fields are the ones those searches match by prefix or equality.
 */
package jp.co.evbelio.globalchat.chat;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class WordTranslation extends RealmObject {
    /**
     * Matched by WordTranslationModel.fetchByIds against integer ids from a JSON array.
     */
    private long id;
    @Index
    private String word_en;
    @Index
    private String kana_en;
    /**
     * In the reading and word searches, a row with a negative sort for the language is left out,
     * and higher values come first; the same holds for sort_ja and sort_ko.
     */
    private int sort_en;
    @Index
    private String word_ja;
    @Index
    private String kana_ja;
    private int sort_ja;
    @Index
    private String word_ko;
    @Index
    private String kana_ko;
    private int sort_ko;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWord_en() {
        return word_en;
    }

    public void setWord_en(String word_en) {
        this.word_en = word_en;
    }

    public String getKana_en() {
        return kana_en;
    }

    public void setKana_en(String kana_en) {
        this.kana_en = kana_en;
    }

    public int getSort_en() {
        return sort_en;
    }

    public void setSort_en(int sort_en) {
        this.sort_en = sort_en;
    }

    public String getWord_ja() {
        return word_ja;
    }

    public void setWord_ja(String word_ja) {
        this.word_ja = word_ja;
    }

    public String getKana_ja() {
        return kana_ja;
    }

    public void setKana_ja(String kana_ja) {
        this.kana_ja = kana_ja;
    }

    public int getSort_ja() {
        return sort_ja;
    }

    public void setSort_ja(int sort_ja) {
        this.sort_ja = sort_ja;
    }

    public String getWord_ko() {
        return word_ko;
    }

    public void setWord_ko(String word_ko) {
        this.word_ko = word_ko;
    }

    public String getKana_ko() {
        return kana_ko;
    }

    public void setKana_ko(String kana_ko) {
        this.kana_ko = kana_ko;
    }

    public int getSort_ko() {
        return sort_ko;
    }

    public void setSort_ko(int sort_ko) {
        this.sort_ko = sort_ko;
    }
}
