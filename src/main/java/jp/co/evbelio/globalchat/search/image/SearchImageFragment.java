/*
 * Grid screen that runs an image search for a query and lists the results, opening a full-screen
 * preview when a cell is tapped. search clears the grid, shows a progress dialog tagged with an
 * enum name, and calls the shared SearchImageClient. The callback dismisses that dialog, then
 * either stores the results in the fragment arguments and shows them, or opens a retry dialog.
 * Storing the list in the arguments lets onActivityCreated restore the last results when the view
 * is rebuilt. onDestroyView cancels pending requests so no callback reaches a destroyed view.
 */
package jp.co.evbelio.globalchat.search.image;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.progress.ProgressDialogFragment;
import jp.co.evbelio.globalchat.utils.ViewCompat;

/**
 * 画像検索結果画面フラグメントクラス.
 */
public class SearchImageFragment extends Fragment implements AlertDialogFragmentListener {
    private static final String KEY_URLS = "URLS";

    /**
     * Enum names double as dialog tags. onClickAlert turns a tag back into a constant with
     * valueOf, which throws for any tag that is not one of these names.
     */
    private enum Dialog {
        PROGRESS_SEARCH, RETRY_SEARCH
    }

    /** GridView. */
    private GridView gridView;

    /** SearchImageAdapter. */
    private SearchImageAdapter adapter;

    /** 検索クエリー. */
    private String query;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_image, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        /* 1. GridViewのAdapterを構築する. */
        gridView = (GridView) findViewById(R.id.grid_view);
        adapter = new SearchImageAdapter(getActivity().getApplicationContext());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                /* 選択した画像のプレビューをフルスクリーンで表示する. */
                SearchImageItem item = (SearchImageItem) adapter.getItem(position);
                SearchImageConfirmFragment fragment = SearchImageConfirmFragment.newInstance(item);
                // The parent must be this app's Fragment type, which provides the full-screen
                // display; a different parent would fail the cast.
                Fragment parentFragment = (Fragment) getParentFragment();
                parentFragment.showFullscreenFragment(fragment);
            }
        });

        /* 2. 以前の検索結果を復元する.*/
        if (getArguments().containsKey(KEY_URLS)) {
            /* 以前の検索結果を表示する. */
            List<SearchImageItem> items = getArguments().getParcelableArrayList(KEY_URLS);
            adapter.setItems(items);
        }
    }

    /** 画像を検索する. */
    public void search(String query) {
        this.query = query;

        adapter.clear();
        // Removing the stored list first means a view rebuilt while the search runs starts empty
        // instead of showing earlier results.
        getArguments().remove(KEY_URLS);

        /* プログレスダイアログを表示する. */
        ProgressDialogFragment.newInstance(
                getString(R.string.search_sending))
                .show(getChildFragmentManager(), Dialog.PROGRESS_SEARCH.name());

        /* 検索する. */
        SearchImageClient.sharedClient(getActivity().getApplicationContext())
                .search(query, new SearchImageClient.OnSearchImageCallback() {
                    @Override
                    public void onFinish() {
                        /* プログレスダイアログを閉じる. */
                        ProgressDialogFragment progress = (ProgressDialogFragment) findChildFragmentByTag(Dialog.PROGRESS_SEARCH.name());
                        if (progress != null) {
                            progress.dismiss();
                        }
                    }

                    @Override
                    public void onSearch(List<SearchImageItem> imageURLs) {
                        // The cast holds because searchImageURLs builds an ArrayList.
                        getArguments().putParcelableArrayList(KEY_URLS, (ArrayList<SearchImageItem>) imageURLs);
                        adapter.setItems(imageURLs);
                    }

                    @Override
                    public void onFailure() {
                        /* 再試行ダイアログを表示する. */
                        AlertDialogFragment.newRetryInstance()
                                .show(getChildFragmentManager(), Dialog.RETRY_SEARCH.name());
                    }
                });
    }

    @Override
    public void onDestroyView() {
        unbindAdapter();
        // Cancels every pending request on the shared client, so a search still in flight reports
        // nothing back to this fragment.
        SearchImageClient.sharedClient(getActivity().getApplicationContext()).cancelQueue();
        ViewCompat.unbindDrawableWithAllViews(getView());
        super.onDestroyView();
    }

    /** Adapterをクリアする. */
    private void unbindAdapter() {
        try {
            if (gridView != null) {
                gridView.setAdapter(null);
            }
            if (adapter != null) {
                adapter.clear();
            }
        } catch (Throwable e) {
            Log.e(SearchImageAdapter.class.getName(), e.toString());
        }
    }

    @Override
    public void onClickAlert(String tag, AlertDialogFragment.Which which) {
        if (tag != null) {
            switch (Dialog.valueOf(tag)) {
                case RETRY_SEARCH:
                    switch (which) {
                        case POSITIVE:
                            // Retry reuses the query saved by the last search call; other buttons
                            // and other dialog tags do nothing.
                            search(query);
                            break;
                    }
                    break;
            }
        }
    }
}
