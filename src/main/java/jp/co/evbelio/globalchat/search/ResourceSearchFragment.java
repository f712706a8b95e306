/*
 * Hosts an image tab and a video tab under one query field and passes the typed query to whichever
 * tab is current. The last searched query and one searched flag per tab live in the fragment's
 * arguments Bundle. search() sets the current tab's flag, and editing the text to a new query
 * clears both flags. Switching to a tab whose flag is clear runs search() again shortly after.
 * Tabs are tagged with the enum constant name, which is how the listener and search() map a tab
 * back to its Tab and child fragment.
 */
package jp.co.evbelio.globalchat.search;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTabHost;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.search.image.SearchImageFragment;
import jp.co.evbelio.globalchat.search.movie.SearchMovieFragment;
import jp.co.evbelio.globalchat.utils.ViewCompat;

public class ResourceSearchFragment extends Fragment {
    /**
     * Argument keys for the two per-tab searched flags and for the last query passed to a search;
     * all three are read and written through getArguments().
     */
    private static final String KEY_IS_SEARCH_IMAGE = "SearchImage";
    private static final String KEY_IS_SEARCH_MOVIE = "SearchMovie";
    private static final String KEY_QUERY = "query";
    private FragmentTabHost tabHost;
    private EditText queryEditText;

    public static ResourceSearchFragment newInstance() {
        return new ResourceSearchFragment();
    }

    /**
     * Tabs are added in this order in onCreateView, so index matches
     * FragmentTabHost.getCurrentTab(), and name() serves as both the tab tag and the child
     * fragment tag.
     */
    private enum Tab {
        IMAGE(0, R.string.search_image_title, SearchImageFragment.class),
        MOVIE(1, R.string.search_image_movie_title, SearchMovieFragment.class);

        private int index;
        private int nameId;
        private Class fragmentClass;

        Tab(int index, int nameId, Class<?> fragmentClass) {
            this.index = index;
            this.nameId = nameId;
            this.fragmentClass = fragmentClass;
        }

        /**
         * Linear lookup by position; returns null when no constant has that index, for example -1.
         */
        public static Tab indexOf(int index) {
            for (Tab tab : values()) {
                if (tab.index == index) {
                    return tab;
                }
            }
            return null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        tabHost = (FragmentTabHost) rootView.findViewById(android.R.id.tabhost);
        // support.v4.app.FragmentManagerを渡す
        tabHost.setup(getActivity().getApplicationContext(),
                getChildFragmentManager(), R.id.tab_container);

        // Adds one tab per Tab constant with no arguments, tagged with tab.name() so that
        // Tab.valueOf and findChildFragmentByTag can recover it.
        for (Tab tab : Tab.values()) {
            TabHost.TabSpec spec = tabHost.newTabSpec(tab.name());
            spec.setIndicator(getString(tab.nameId));
            tabHost.addTab(spec, tab.fragmentClass, null);
        }

        //タブが変わった時に検索できてなかったら検索
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            // Created while onCreateView runs, so posted runnables execute on the main thread.
            private Handler handler = new Handler();
            @Override
            public void onTabChanged(String tabId) {
                // tabId is the tag set above, so valueOf finds the matching constant.
                switch (Tab.valueOf(tabId)) {
                    case IMAGE:
                        if (isSearchImage() == false) {
                            //キーワード検索
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    search();
                                }
                            }, 100);
                        }

                        break;
                    case MOVIE:
                        if (isSearchMovie() == false) {
                            //キーワード検索
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    search();
                                }
                            }, 100);
                        }

                        break;
                }

            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With focus, the button only hides the keyboard. Without focus, an empty field
                // closes this fragment and a non-empty one is cleared, so a second press then
                // closes it.
                if (queryEditText.hasFocus()) {
                    hideSoftwareKeyboard(queryEditText);
                } else {
                    String query = queryEditText.getText().toString();
                    if (TextUtils.isEmpty(query)) {
                        popFragment();
                    } else {
                        queryEditText.setText("");
                    }
                }
            }
        });

        queryEditText = (EditText) findViewById(R.id.edit_text_query);
        //検索バーの編集が終わったら状態をクリア
        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                //検索バーの文字編集後は、検索済フラグをクリア
                if (isSearchedQuery() == false) {
                    // isSearchedQuery() is false only for non-empty trimmed text that differs from
                    // the stored query, e.g. stored "cat" and typed "cats". Clearing both flags
                    // makes the next tab switch search again, while emptying the field keeps the
                    // flags.
                    setIsSearchImage(false);
                    setIsSearchMovie(false);
                }
            }
        });

        queryEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Only the keyboard's search action runs a search and consumes the event; other
                // actions return false and get default handling.
                if (EditorInfo.IME_ACTION_SEARCH == actionId) {
                    search();
                    result = true;
                }
                return result;
            }
        });
    }


    private void setIsSearchImage(boolean isSearchImage) {
        getArguments().putBoolean(KEY_IS_SEARCH_IMAGE, isSearchImage);
    }

    private boolean isSearchImage(){
        return getArguments().getBoolean(KEY_IS_SEARCH_IMAGE, false);

    }

    private void setIsSearchMovie(boolean isSearchMovie) {
        getArguments().putBoolean(KEY_IS_SEARCH_MOVIE, isSearchMovie);
    }

    private boolean isSearchMovie(){
        return getArguments().getBoolean(KEY_IS_SEARCH_MOVIE, false);

    }

    private void setQuery(String query) {
        getArguments().putString(KEY_QUERY, query);
    }

    /**
     * An empty field (after trimming) counts as already searched, so it never resets the flags.
     * Otherwise the text is compared with the query stored by the last search(), which defaults to
     * empty.
     */
    private boolean isSearchedQuery() {
        String current = queryEditText.getText().toString().trim();
        if (TextUtils.isEmpty(current)) {
            return true;
        }

        String before = getArguments().getString(KEY_QUERY, "");
        return TextUtils.equals(current, before);
    }

    private void search() {
        // Blank or whitespace-only text does nothing, so neither the stored query nor any flag
        // changes.
        String query = queryEditText.getText().toString().trim();
        if (TextUtils.isEmpty(query)) {
            // NOP
        } else {
            hideSoftwareKeyboard(queryEditText);
            setQuery(query);

            // Maps the current position back to its Tab. The flag is set before the child lookup,
            // so it stays set even when no child fragment is found and the search is skipped.
            switch (Tab.indexOf(tabHost.getCurrentTab())) {
                case IMAGE: {
                    setIsSearchImage(true);

                    SearchImageFragment fragment = (SearchImageFragment) findChildFragmentByTag(Tab.IMAGE.name());
                    if (fragment != null) {
                        fragment.search(query);
                    }
                    break;
                }
                case MOVIE: {
                    setIsSearchMovie(true);
                    SearchMovieFragment fragment = (SearchMovieFragment) findChildFragmentByTag(Tab.MOVIE.name());
                    if (fragment != null) {
                        fragment.search(query);
                    }
                    break;
                }
                default:
                    break;
            }
        }

    }


    @Override
    public void onDestroy() {

        // Releases the tab host through ViewCompat before the base class destroys the fragment.
        ViewCompat.unbindTabHost(tabHost);
        super.onDestroy();
    }
}
