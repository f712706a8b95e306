/*
 * Looks up dictionary words for a typed keyword in the current app language, running the query on
 * the master-data Realm through RealmObservable and emitting the resulting list. If turning the
 * keyword into kana gives back the lowercased keyword unchanged, only readings are searched;
 * otherwise a row can match by reading or by word. Words whose text in the current language
 * repeats are dropped, keeping the first one in the fetch's order.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.realm.RealmObservable;
import jp.co.evbelio.globalchat.utils.LanguageManager;
import jp.co.evbelio.globalchat.utils.StringUtils;

import rx.Observable;
import rx.functions.Func1;

public class WordTranslationDataService {
    private final Context mContext;

    public WordTranslationDataService(Context context) {
        mContext = context;
    }

    public Observable<List<WordTranslationModel>> search(final String keyword) {
        return RealmObservable.models(
                mContext,
                MasterDataApiClient.MASTERDATA_FILE_NEME,
                new Func1<Realm, List<WordTranslationModel>>() {
                    @Override
                    public List<WordTranslationModel> call(Realm realm) {
                        // Read inside call, so the language in effect when the query runs is the
                        // one used.
                        String lang = LanguageManager.getCurrentLanguage(mContext);
                        List<WordTranslationModel> words;
                        String kana = StringUtils.getKanaString(keyword);
                        // Equality here means the conversion produced nothing beyond the
                        // lowercased keyword, so a separate word match would add nothing.
                        if (kana.equals(keyword.toLowerCase())) {
                            // 読みのみで検索
                            words = WordTranslationModel.fetchByKana(kana, lang, realm);
                        } else {
                            // 読みと文字列で検索
                            words = WordTranslationModel.fetchByKanaAndWord(kana, keyword, lang, realm);
                        }

                        // 重複文字列を削除
                        List<WordTranslationModel> results = new ArrayList<>();
                        // Holds the word texts already taken; since both fetches return rows by
                        // descending sort, the highest-sorted row for each text is the one kept.
                        Set<String> tmp = new HashSet<>();
                        // Both fetches give null for an empty keyword, which has no candidates.
                        if (words == null) {
                            return results;
                        }
                        for (WordTranslationModel word : words) {
                            String wordText = word.getCurrentLanguageWord(mContext);
                            if (!tmp.contains(wordText)) {
                                results.add(word);
                                tmp.add(wordText);
                            }
                        }
                        return results;
                    }
                });
    }
}
