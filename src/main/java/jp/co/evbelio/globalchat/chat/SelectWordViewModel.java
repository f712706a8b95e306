/*
 * Holds the state behind a word-picking chat input: typed keywords are searched for candidate
 * words, picked words build a preview line, and the picked word ids are sent as a chat message.
 * Keywords enter through setNewKeyword into a BehaviorSubject whose chain drops repeats and turns
 * a keyword with an added trailing space into a pick when the word is found in Realm. The
 * remaining keywords are searched through WordTranslationDataService on an io thread, with only
 * the newest search kept live. Candidates, preview text and visibility go out through
 * BehaviorSubjects, so a late observer gets the current value at once. The Realm, the subjects and
 * every search live until cleanUp ends them.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.kii.cloud.storage.KiiObject;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.utils.LanguageManager;
import jp.co.evbelio.globalchat.utils.StringUtils;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class SelectWordViewModel {
    private Context mContext;
    private Messageable mMessageable;
    private Realm mRealm;
    private WordTranslationDataService mDataService;
    private CompositeSubscription mCompositeSubscription;
    /**
     * Last list published on mWordsSubject; it is replaced by a new list rather than changed in
     * place, so a list already handed to observers stays as it was.
     */
    private List<WordTranslationModel> mCandidateWords;
    /**
     * Picked words in the order picked; this order sets both the preview text and the id list
     * sent, and the same word may appear more than once.
     */
    private List<WordTranslationModel> mSelectedWords;
    private BehaviorSubject<String> mKeywordSubject;
    private BehaviorSubject<List<WordTranslationModel>> mWordsSubject;
    private BehaviorSubject<String> mPreviewTextSubject;
    private BehaviorSubject<Integer> mVisibilitySubject; // View.VISIBLE or View.GONE
    /**
     * Reply target set by setReply; cleared after a send, or by setPreviewText when the preview no
     * longer begins with a "#" index.
     */
    private String mReplyId;
    /**
     * Last keyword let through to a search, or the empty string after an empty keyword; each new
     * keyword is compared with it to drop repeats and to detect an added trailing space.
     */
    private String mPreviousKeyword;
    /** The latest keyword search, cancelled by the next one or by a clear so late answers are dropped. */
    private Subscription mSearchSubscription;

    public SelectWordViewModel(Context context, Messageable messageable) {
        mContext = context;
        mMessageable = messageable;
        // Opened per instance on the master data file and closed in cleanUp; the keyword chain
        // looks words up in it directly.
        mRealm = Realm.getInstance(mContext, MasterDataApiClient.MASTERDATA_FILE_NEME);
        mDataService = new WordTranslationDataService(mContext);
        mCompositeSubscription = new CompositeSubscription();
        mCandidateWords = new ArrayList<>();
        mSelectedWords = new ArrayList<>();
        mKeywordSubject = BehaviorSubject.create("");
        mWordsSubject = BehaviorSubject.create(mCandidateWords);
        mPreviewTextSubject = BehaviorSubject.create("");
        mVisibilitySubject = BehaviorSubject.create(View.GONE);

        // 初回だけダミーで検索を実行し、結果は捨てる
        Subscription subscription = mDataService.search("dummy")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<List<WordTranslationModel>>() {
                            @Override
                            public void call(List<WordTranslationModel> wordTranslationModels) {
                            }
                        },
                        new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                            }
                        }
                );
        // Added to the composite so cleanUp cancels the discarded search if it is still running.
        if (mCompositeSubscription != null) {
            mCompositeSubscription.add(subscription);
        }

        // Must be set before the subscription below, because the subject replays its initial "" at
        // subscribe time and the map calls equals on this field at once.
        mPreviousKeyword = "";
        mKeywordSubject.map(
                new Func1<String, String>() {
                    @Override
                    public String call(String current) {
                        // An empty keyword also goes on to the checks below: after "abc" it is not
                        // a repeat, so mPreviousKeyword becomes "" and the empty result is
                        // filtered out, which lets a later "abc" search again.
                        if (TextUtils.isEmpty(current)) {
                            // keywordが空の場合、候補単語は空にする
                            clearCandidateWords();
                        }

                        // 連続した同じキーワードが検索されるのを無視する
                        if (mPreviousKeyword.equals(current)) {
                            // An empty result is removed by the filter below, so no search starts.
                            return "";
                        }

                        String currentTrimed = current.trim();

                        // 単語のキーワード末尾に空白文字がある場合、この単語はすでに検索されているため
                        // 同じキーワードがデータベースに存在する場合、selectedItemとしてみなす
                        if (!current.equals(currentTrimed)
                                && mPreviousKeyword.trim().equals(currentTrimed)) {
                            // For a previous keyword "abc" and a current "abc ", the lookup uses
                            // "abc" in the current language; a hit is picked and mPreviousKeyword
                            // stays "abc", while a miss falls through and "abc " is searched as a
                            // new keyword.
                            String lang = LanguageManager.getCurrentLanguage(mContext);
                            String kana = StringUtils.getKanaString(currentTrimed);
                            WordTranslationModel word = WordTranslationModel.findByKana(kana, lang, mRealm);
                            if (word != null) {
                                addSelectedWord(word);
                                return "";
                            }
                        }

                        mPreviousKeyword = current;

                        return current;
                    }
                }
        ).filter(
                new Func1<String, Boolean>() {
                    @Override
                    public Boolean call(String keyword) {
                        return !TextUtils.isEmpty(keyword);
                    }
                }
        ).subscribe(
                new Action1<String>() {
                    @Override
                    public void call(String keyword) {
                        // The keyword is non-empty here, so the panel becomes visible before any
                        // results arrive.
                        setVisibility();
                        if (mSearchSubscription != null) {
                            mSearchSubscription.unsubscribe();
                        }
                        Subscription subscription = mDataService.search(keyword)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(
                                        new Action1<List<WordTranslationModel>>() {
                                            @Override
                                            public void call(List<WordTranslationModel> wordTranslationModels) {
                                                // Results replace the candidates whole; an error
                                                // leaves the previous candidates and visibility as
                                                // they were.
                                                mCandidateWords = wordTranslationModels;
                                                mWordsSubject.onNext(mCandidateWords);
                                                setVisibility();
                                            }
                                        },
                                        new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                            }
                                        }
                                );
                        // Held both in the composite, for cleanUp, and in mSearchSubscription, so
                        // the next keyword or clearCandidateWords can cancel it.
                        if (mCompositeSubscription != null) {
                            mCompositeSubscription.add(subscription);
                        }
                        mSearchSubscription = subscription;
                    }
                }
        );
    }

    /**
     * Call once when the owner is done: observers of the three public observables receive
     * onCompleted, the keyword chain ends with its subject, and running searches are unsubscribed.
     */
    public void cleanUp() {
        mRealm.close();
        mKeywordSubject.onCompleted();
        mWordsSubject.onCompleted();
        mPreviewTextSubject.onCompleted();
        mVisibilitySubject.onCompleted();
        mCompositeSubscription.unsubscribe();
    }

    public Observable<KiiObject> sendWords() {
        // With nothing picked, subscribers get only onCompleted and ChatClient is not called.
        if (mSelectedWords.size() == 0) {
            return Observable.empty();
        }

        List<Integer> wordIds = new ArrayList<>();
        for (WordTranslationModel word : mSelectedWords) {
            wordIds.add((int)word.getId());
        }

        return ChatClient.getInstance(mContext)
                .sendWords(wordIds, getSelectedWordsText(), mReplyId, mMessageable)
                .doOnNext(
                        new Action1<KiiObject>() {
                            @Override
                            public void call(KiiObject kiiObject) {
                                // Runs for each emitted object, so the reply and the picks are
                                // dropped only after the send reports a result and stay for
                                // another try on error. Clearing mReplyId first makes
                                // clearSelectedWords rebuild the preview without the reply index.
                                mReplyId = null;
                                clearSelectedWords();
                            }
                        }
                );
    }

    public void setNewKeyword(String keyword) {
        mKeywordSubject.onNext(keyword);
    }

    public void setReply(String indexString, String replyId) {
        mReplyId = replyId;
        String text = mPreviewTextSubject.getValue();
        // For index "#3" and preview "hello world" the preview becomes "#3 hello world";
        // setPreviewText later keeps that first token as long as the reply id is set.
        mPreviewTextSubject.onNext(TextUtils.concat(indexString, " ", text).toString());
    }

    public Observable<List<WordTranslationModel>> getWordsObservable() {
        return mWordsSubject;
    }

    public Observable<String> getPreviewTextObservable() {
        return mPreviewTextSubject;
    }

    public Observable<Integer> getVisibilityObservable() {
        return mVisibilitySubject;
    }

    public void clearCandidateWords() {
        if (mSearchSubscription != null) {
            mSearchSubscription.unsubscribe();
        }
        mCandidateWords = new ArrayList<>();
        mWordsSubject.onNext(mCandidateWords);
        setVisibility();
    }

    private void setVisibility() {
        // Hidden only when preview, candidates and keyword are all empty; any one of them keeps
        // the panel visible.
        if (TextUtils.isEmpty(mPreviewTextSubject.getValue())
                && mCandidateWords.size() == 0
                && TextUtils.isEmpty(mKeywordSubject.getValue())) {
            mVisibilitySubject.onNext(View.GONE);
        } else {
            mVisibilitySubject.onNext(View.VISIBLE);
        }
    }

    private void setPreviewText() {
        String replyIndex = "";
        String text = mPreviewTextSubject.getValue();
        // For preview "#3 hi" with a reply id set and picks "a" and "b", the result is "#3 a b";
        // without a reply id, or without the leading "#", the reply id is dropped.
        if (!TextUtils.isEmpty(mReplyId) && text.startsWith("#")) {
            replyIndex = text.split(" ")[0] + " ";
        } else {
            mReplyId = null;
        }

        mPreviewTextSubject.onNext(TextUtils.concat(replyIndex, getSelectedWordsText()).toString());
    }

    private String getSelectedWordsText() {
        String text;

        if (mSelectedWords.size() == 0) {
            text = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (WordTranslationModel word : mSelectedWords) {
                builder.append(word.getCurrentLanguageWord(mContext, true));
                builder.append(" ");
            }
            // Each word is followed by one space, so the last character is always that space and
            // is cut: picks "a" and "b" give "a b".
            text = builder.substring(0, builder.length() - 1);
        }
        return text;
    }


    public void addSelectedWord(WordTranslationModel word) {
        mSelectedWords.add(word);
        setPreviewText();
        // Also cancels any pending search and empties the candidates, so results for the typed
        // keyword do not reappear after the pick.
        clearCandidateWords();
    }

    public void removeLastSelectedWord() {
        if (mSelectedWords.size() == 0) {
            // With nothing left to remove, the reply is dropped instead, so setPreviewText removes
            // the "#" index and leaves an empty preview.
            mReplyId = null;
            setPreviewText();
        } else {
            mSelectedWords.remove(mSelectedWords.size() - 1);
            setPreviewText();
            clearCandidateWords();
        }
    }

    public void clearSelectedWords() {
        // A new list replaces the old one; the reply index stays in the preview while mReplyId is
        // set.
        mSelectedWords = new ArrayList<>();
        setPreviewText();
        clearCandidateWords();
    }
}
