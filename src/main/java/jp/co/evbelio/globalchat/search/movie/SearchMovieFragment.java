/*
 * Runs a YouTube keyword search and shows the results in a grid that pages on scroll. search
 * clears old state, shows a progress dialog and loads page one. When the adapter reports that the
 * last cell is drawn, searchNext loads the following page with the stored next-page token while a
 * footer is shown. Results and token are kept in the arguments bundle, so onActivityCreated can
 * refill a recreated view. Failed requests show a retry dialog, and onClickAlert repeats the
 * matching request on a positive answer.
 */
package jp.co.evbelio.globalchat.search.movie;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.utils.ViewCompat;
import jp.co.evbelio.globalchat.youtube.YouTubeClient;
import jp.co.evbelio.globalchat.youtube.YouTubeItem;

public class SearchMovieFragment extends Fragment implements AlertDialogFragmentListener {

    /**
     * Each constant's name is used as a child dialog's tag, and onClickAlert maps a tag back with
     * valueOf.
     */
    private enum Dialog {
        PROGRESS_SEARCH,
        RETRY_SEARCH,
        RETRY_SEARCH_NEXT,
    }

    private static final String KEY_ITEMS = "Items";
    private static final String KEY_TOKEN = "Token";
    private SearchMovieAdapter adapter;
    private GridViewWithHeaderAndFooter gridView;
    private View footer;
    /**
     * Last submitted query, reused by retries and by searchNext, whose callback compares against
     * it to drop stale pages.
     */
    private String query;

    @Override
    @Nullable
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_movie, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.grid_view);

        // The footer is the loading indicator for further pages: hidden until searchNext runs and
        // hidden again when that request finishes.
        footer = View.inflate(getActivity().getApplicationContext(), R.layout.fragment_search_movie_item_next, null);
        footer.setVisibility(View.GONE);
        gridView.addFooterView(footer);

        adapter = new SearchMovieAdapter(getActivity().getApplicationContext(),
                new SearchMovieAdapter.OnSearchNextListener() {
                    @Override
                    public void onSearchNext() {
                        searchNext();
                    }
                });
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast requires the parent fragment to be the app's Fragment type, whose
                // showFullscreenFragment receives the confirm screen.
                YouTubeItem item = (YouTubeItem) adapter.getItem(position);
                ((Fragment) getParentFragment()).showFullscreenFragment(SearchMovieConfirmFragment.newInstance(item));
            }
        });

        // Refills a recreated view from the cache. The key is absent before the first result
        // arrives and after search resets it; hasToken decides whether reaching the end will page
        // further.
        if (getArguments().containsKey(KEY_ITEMS)) {
            adapter.setItems(getItems(), hasToken());
        }
    }

    public void search(String query) {
        this.query = query;

        // Adapter and cache are emptied before the request, so old results and an old token are
        // neither shown nor used while the new search runs.
        adapter.clear();
        setItems(null);
        setToken(null);

        ProgressDialogFragment.newInstance(getString(R.string.search_sending))
                .show(getChildFragmentManager(), Dialog.PROGRESS_SEARCH.name());

        YouTubeClient.sharedClient(getActivity().getApplicationContext()).search(query, null,
                new YouTubeClient.OnSearchYouTubeCallback() {
            @Override
            public void onFinish() {
                // The progress dialog is looked up by its tag rather than kept in a field, and may
                // be absent, hence the null check.
                ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS_SEARCH.name());
                if (progress != null) {
                    progress.dismiss();
                }
            }

            @Override
            public void onSearch(List<YouTubeItem> items, String nextPageToken) {
                setItems(items);
                setToken(nextPageToken);
                // hasToken is true only when the response carried a non-null token, since
                // setToken(null) removes the key.
                adapter.setItems(items, hasToken());
            }

            @Override
            public void onFailure() {
                AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(), Dialog.RETRY_SEARCH.name());
            }
        });
    }

    private void searchNext() {
        // Captured now so that the callback can tell whether a new search has replaced this query
        // in the meantime.
        footer.setVisibility(View.VISIBLE);
        final String searchQuery = query;

        YouTubeClient.sharedClient(getActivity().getApplicationContext()).search(query, getToken(),
                new YouTubeClient.OnSearchYouTubeCallback() {
                    @Override
                    public void onFinish() {
                        footer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onSearch(List<YouTubeItem> items, String nextPageToken) {
                        // A page of a query that a new search has since replaced is dropped.
                        if (!TextUtils.equals(searchQuery, query)) return;
                        addItems(items);
                        setToken(nextPageToken);
                        adapter.addItems(items, hasToken());
                    }

                    @Override
                    public void onFailure() {
                        // The adapter's isSearchNext flag stays set after a failure, so paging
                        // resumes only through this dialog's retry, which calls searchNext
                        // directly.
                        AlertDialogFragment.newRetryInstance().show(getChildFragmentManager(),
                                Dialog.RETRY_SEARCH_NEXT.name());
                    }
                });
    }

    private void setItems(List<YouTubeItem> items) {
        if (items == null) {
            getArguments().remove(KEY_ITEMS);
        } else {
            // The cast requires the list to be an ArrayList; any other List type throws
            // ClassCastException.
            getArguments().putParcelableArrayList(KEY_ITEMS, (ArrayList<? extends Parcelable>) items);
        }
    }

    private void addItems(List<YouTubeItem> items) {
        // Appends to the cached list, or to a new one when nothing is cached, and stores the
        // result back; for example, 20 cached plus 20 new gives 40 under KEY_ITEMS.
        List<YouTubeItem> cache = getItems();
        if (cache == null) {
            cache = new ArrayList<>();
        }
        cache.addAll(items);
        setItems(cache);
    }

    private List<YouTubeItem> getItems() {
        return getArguments().getParcelableArrayList(KEY_ITEMS);
    }

    private void setToken(String token) {
        if (token == null) {
            getArguments().remove(KEY_TOKEN);
        } else {
            getArguments().putString(KEY_TOKEN, token);
        }
    }

    private String getToken() {
        return getArguments().getString(KEY_TOKEN);
    }

    /**
     * Checks that the key is present, not its value; setToken keeps null out, so a present key
     * means a usable token.
     */
    private boolean hasToken() {
        return getArguments().containsKey(KEY_TOKEN);
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, while getView() still returns the tree that is handed
        // to ViewCompat.
        unbindAdapter();
        ViewCompat.unbindDrawableWithAllViews(getView());
        super.onDestroyView();
    }

    private void unbindAdapter() {
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        if (gridView != null) {
            gridView.setAdapter(null);
        }
    }

    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        // A null tag is ignored; a tag naming no Dialog constant makes valueOf throw
        // IllegalArgumentException. Only POSITIVE acts: RETRY_SEARCH reruns search with the stored
        // query, and RETRY_SEARCH_NEXT reruns searchNext with the stored token. PROGRESS_SEARCH
        // and other answers do nothing.
        if (tag != null) {
            switch (Dialog.valueOf(tag)) {
                case RETRY_SEARCH: {
                    switch (which) {
                        case POSITIVE: {
                            search(query);
                            break;
                        }
                    }
                    break;
                }
                case RETRY_SEARCH_NEXT: {
                    switch (which) {
                        case POSITIVE: {
                            searchNext();
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }
}
