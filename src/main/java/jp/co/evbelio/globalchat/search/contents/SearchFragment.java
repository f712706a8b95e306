/*
 * Hosts a topic search tab and a user search tab whose list fragments receive the query field's
 * text. Each tab gets a list model carrying its API path with the automatic first fetch turned
 * off, so a list stays empty until search() hands it a keyword. Both the keyboard's search action
 * and every tab change call search() with a tab tag. When that tab's fragment is not ready yet, a
 * Timer polls for it and posts the search to the UI thread once it appears.
 */
package jp.co.evbelio.globalchat.search.contents;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.evbelio.globalchat.ListFragment;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.topics.TopicsFragment;
import jp.co.evbelio.globalchat.users.UserProfileTabsFragment;
import jp.co.evbelio.globalchat.utils.ViewCompat;

public class SearchFragment extends Fragment {
    /**
     * Tab tags are the list fragment class names, and search() uses the same strings to look up
     * the child fragments.
     */
    private static final String TAG_TOPICS = SearchTopicListFragment.class.getName();
    private static final String TAG_USERS = SearchUserListFragment.class.getName();
    private FragmentTabHost mTabHost;
    private EditText mQueryEditText;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        mTabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost);
        mTabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_container);

        addTab(TAG_TOPICS, R.string.search_topic_title, "topics/search", SearchTopicListFragment.class);
        addTab(TAG_USERS, R.string.search_user_title, "users/search", SearchUserListFragment.class);

        mTabHost.setOnTabChangedListener(new FragmentTabHost.OnTabChangeListener() {

            @Override
            public void onTabChanged(String tabId) {
                // Searches the newly shown tab with the current text; the list fragments skip a
                // fetch when the keyword is unchanged, so switching back and forth does not
                // reload.
                search(tabId);


            }
        });

        return rootView;
    }

    /**
     * The bundle becomes the child fragment's arguments. Its list model holds the title and API
     * path, and the search fragments later add a keyword entry to its query map. A tag other than
     * the two constants gets an empty bundle.
     */
    private void addTab(String tag, int titleId, String path, Class<?> cls) {
        String title = getString(titleId);
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(title);
        Bundle bundle = new Bundle();
        // トピック用
        if (TAG_TOPICS.equals(tag)) {
            // 既存のトピックのリストと同一の扱い
            TopicsFragment.TopicListModel model = new TopicsFragment.TopicListModel(ListModel.VIEW_TYPE_LIST, title, path);
            model.setNotFetchFirst(true); // 自動リロード無効
            bundle.putParcelable(ListModel.EXTRA_LIST_MODEL, model);
        } else if (TAG_USERS.equals(tag)) {
            // ユーザー用
            UserProfileTabsFragment.UserListModel model = new UserProfileTabsFragment.UserListModel(ListModel.VIEW_TYPE_LIST, title, path);
            model.setNotFetchFirst(true); // 自動リロード無効
            bundle.putParcelable(ListModel.EXTRA_LIST_MODEL, model);
        }
        mTabHost.addTab(spec, cls, bundle);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With focus, the button hides the keyboard. Otherwise an empty field closes this
                // fragment and a non-empty one is cleared.
                if (mQueryEditText.hasFocus()) {
                    hideSoftwareKeyboard(mQueryEditText);
                } else {
                    String query = mQueryEditText.getText().toString();
                    if (TextUtils.isEmpty(query)) {
                        popFragment();
                    } else {
                        mQueryEditText.setText("");
                    }
                }
            }
        });

        mQueryEditText = (EditText) findViewById(R.id.edit_text_query);
        mQueryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search(mTabHost.getCurrentTabTag());
                    result = true;
                }
                return result;
            }
        });
    }

    private void search(final String tabId) {
        final String query = mQueryEditText.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            // NOP
        } else {
            hideSoftwareKeyboard(mQueryEditText);
            // A child counts as ready only when it is attached to an activity and has a view. The
            // cast assumes every tab fragment extends SearchListFragment.
            final SearchListFragment fragment = (SearchListFragment) findChildFragmentByTag(tabId);
            if (fragment != null && fragment.getActivity() != null && fragment.getView() != null) {
                fragment.search(query);
            } else {
                // タブの状態が復元されるまで検索を待機する
                final Timer timer = new Timer(false);
                timer.schedule(new TimerTask() {
                    int count = 0;
                    @Override
                    public void run() {
                        // count rises once per failed check, so the timer gives up on the eleventh
                        // run after ten misses, about 1.1 s after scheduling. A successful check
                        // cancels the timer at once.
                        if (count >= 10) {
                            timer.cancel();
                        } else { // 100ms * 10回を超えたらアボート
                            final SearchListFragment f = (SearchListFragment) findChildFragmentByTag(tabId);
                            // The timer runs on its own thread, so the search is posted to this
                            // fragment's view to run on the UI thread. A null view counts as a
                            // miss.
                            View v = getView();
                            if (v != null && f != null && f.getActivity() != null && f.getView() != null) {
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        f.search(query);
                                    }
                                });
                                timer.cancel();
                            } else {
                                count++;
                            }
                        }
                    }
                }, 100, 100);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Unbinds using the root view while it still exists, before super.onDestroyView().
        ViewCompat.unbindTabHost(getView());
        super.onDestroyView();
    }

    /**
     * Base type for the tab contents; search(query) is how this fragment passes the query on.
     */
    public abstract static class SearchListFragment<T> extends ListFragment {
        public abstract void search(String query);
    }
}
