/*
 * Base fragment for a paged, pull-to-refresh list whose items are fetched from a path and query
 * held in a Parcelable ListModel. onActivityCreated restores or reads the model, builds the
 * subclass adapter, wires endless scrolling and swipe refresh, and then either shows stored items
 * or starts the first fetch. Each fetch goes through the private fetchItems, which either replaces
 * the model and adapter items with the first page or appends the next one. The model is saved with
 * the instance state. Subclasses filter results and react to finished or failed fetches through
 * the protected hooks.
 */
package jp.co.evbelio.globalchat;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;

import rx.Observer;

abstract public class ListFragment<T extends Parcelable> extends Fragment
{

    /**
     * Created in onActivityCreated and null before that, a case resetEndlessScroll allows for.
     */
    private ListEndlessScrollListener mEndlessScrollListener;
    private ListModel<T> mModel;
    private ListAdapter<T> mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AppBarLayout mAppBarLayout;
    private final AppBarLayout.OnOffsetChangedListener mAppBarChangedListener = new AppBarLayout.OnOffsetChangedListener()
    {
        // Offset from the previous callback; a negative value means the bar was at least partly
        // collapsed.
        private int mLastPosition = 0;

        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int i)
        {
            if(mAppBarLayout == null || mSwipeRefreshLayout == null)
            {
                return;
            }
            // pull-to-refresh only while the app bar is fully expanded
            if(i == 0)
            {
                mSwipeRefreshLayout.setEnabled(true);
                // Re-lays out the app bar only on the change from a collapsed offset back to 0,
                // not on every callback at 0.
                if(mLastPosition < 0)
                {
                    mAppBarLayout.requestLayout();
                }
            }
            else
            {
                mSwipeRefreshLayout.setEnabled(false);
            }
            mLastPosition = i;
        }
    };

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered only while resumed. onResume follows onActivityCreated, so mAppBarLayout is
        // set by then whenever the activity has an app bar.
        if(mAppBarLayout != null)
        {
            mAppBarLayout.addOnOffsetChangedListener(mAppBarChangedListener);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if(mAppBarLayout != null)
        {
            mAppBarLayout.removeOnOffsetChangedListener(mAppBarChangedListener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saving the whole model keeps loaded items, query and paging state across recreation;
        // onActivityCreated prefers this copy over the arguments.
        outState.putParcelable(ListModel.EXTRA_LIST_MODEL, mModel);
        super.onSaveInstanceState(outState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentActivity activity = getActivity();
        if(activity == null)
        {
            return;
        }

        mAppBarLayout = (AppBarLayout)activity.findViewById(R.id.appbar);

        final View view = getView();
        if(view == null)
        {
            return;
        }

        final Context c = activity.getApplicationContext();

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = createLayoutManager(c);
        recyclerView.setLayoutManager(layoutManager);

        // Without arguments, setup stops here and leaves the model, adapter, scroll listener and
        // refresh listener unset.
        Bundle bundle = this.getArguments();
        if(bundle == null)
        {
            return;
        }

        // An empty saved Bundle counts as no saved state, and a saved state without a model falls
        // back to the model in the arguments.
        if(savedInstanceState == null || savedInstanceState.isEmpty())
        {
            mModel = bundle.getParcelable(ListModel.EXTRA_LIST_MODEL);
        }
        else
        {
            mModel = savedInstanceState.getParcelable(ListModel.EXTRA_LIST_MODEL);
            if(mModel == null)
            {
                mModel = bundle.getParcelable(ListModel.EXTRA_LIST_MODEL);
            }
        }

        // Built once per view; this same instance is captured by the scroll, refresh and fetch
        // callbacks.
        final ListAdapter<T> adapter = mAdapter = createAdapter(activity, mModel, recyclerView);

        // The page number passed in is not used; fetchItems takes the page to request from the
        // model.
        mEndlessScrollListener = new ListEndlessScrollListener(layoutManager, getDefaultVisibleThreshold())
        {
            @Override
            public void onLoadMore(int currentPage)
            {
                Log.d(ListFragment.class.getName(), "hasNext:"+mModel.hasNext());
                if(mModel.hasNext())
                {
                    fetchItems(c, recyclerView, adapter, true);
                }
            }
        };
        recyclerView.addOnScrollListener(mEndlessScrollListener);

        // There are three starts. An empty model is fetched, and its adapter attached by the first
        // response, unless isNotFetchFirst is set, in which case the empty adapter is attached at
        // once. A model that already has items, such as a restored one, fills the adapter without
        // any request.
        if(mModel.getList().size() == 0)
        {
            if(!mModel.isNotFetchFirst())
            {
                fetchItems(c, recyclerView, adapter, false);
            }
            else
            {
                recyclerView.setAdapter(adapter);
            }
        }
        else
        {
            Log.d(ListFragment.class.getName(), "----"+mModel.getList().size());
            adapter.addItems(mModel.getList());
            recyclerView.setAdapter(adapter);
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Reset comes first so that page numbering and the loading state start over along
                // with the replaced list.
                resetEndlessScroll();
                fetchItems(c, recyclerView, adapter, false);
            }
        });
    }

    public void resetEndlessScroll()
    {
        if(mEndlessScrollListener != null)
        {
            mEndlessScrollListener.reset();
        }
    }

    public ListModel<T> getListModel()
    {
        return mModel;
    }

    /**
     * Public way to reload from the first page. It clears the shown items at once and replaces
     * them when the response arrives, and does nothing before the activity and view exist.
     */
    public void fetchItems()
    {
        FragmentActivity activity = getActivity();
        View view = getView();
        if(activity == null || view == null)
        {
            return;
        }

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context c = activity.getApplicationContext();
        // Until the first response attaches it, the adapter is the one onActivityCreated built.
        ListAdapter<T> adapter = mAdapter;
        if(adapter != null)
        {
            adapter.getItems().clear();
            adapter.notifyDataSetChanged();
        }
        fetchItems(c, recyclerView, adapter, false);
    }

    private void fetchItems(final Context c, final RecyclerView recyclerView, final ListAdapter<T> adapter, final boolean isNext)
    {
        // With no path nothing is requested; only the refresh spinner is stopped.
        if(TextUtils.isEmpty(mModel.getPath()))
        {
            if(mSwipeRefreshLayout != null)
            {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
        else
        {
            if(isNext)
            {
                // The query map belongs to the model, so the page value also persists in saved
                // state. A first-page fetch removes it, so the request carries no page parameter.
                mModel.getQuery().put("page", Integer.toString(mModel.getNextPage()));
            }
            else
            {
                mModel.getQuery().remove("page");
            }

            ApiClient.getInstance(c).get(mModel.getPath(), mModel.getQuery(), createTypeToken()).subscribe(new Observer<Response<List<T>>>()
            {
                @Override
                public void onCompleted()
                {
                    Log.d(ListFragment.class.getName(), "onCompleted");
                    if(mSwipeRefreshLayout != null)
                    {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }


                @Override
                public void onError(Throwable e)
                {
                    Log.d(ListFragment.class.getName(), "onError");
                    // Failure handling is left to the onFetchError hook.
                    onFetchError();
                }

                @Override
                public void onNext(Response<List<T>> listResponse)
                {
                    // Filtering happens before items reach the model and adapter, so both hold the
                    // same filtered list.
                    List<T> result = filterResponse(listResponse.getResult());
                    if(isNext)
                    {
                        // A next page is appended to both the model and the adapter; a first page
                        // replaces both instead.
                        mModel.addList(result);
                        adapter.addItems(result);
                    }
                    else
                    {
                        mModel.setList(result);
                        adapter.setItems(result);
                    }

                    // Passes the response's total count, or the size of this page when the total
                    // is 0. For example, a page of 20 with a total of 0 passes 20.
                    mModel.setNext(listResponse.getTotalCount() == 0? result.size() : listResponse.getTotalCount());

                    // The first successful response attaches the adapter; later responses reuse
                    // it.
                    if(recyclerView.getAdapter() == null)
                    {
                        Log.d(ListFragment.class.getName(), "Set Adapter"+adapter);
                        recyclerView.setAdapter(adapter);
                    }
                    else
                    {
                        Log.d(ListFragment.class.getName(), "Exist Adapter"+adapter);
                    }

                    onFetchFinished();
                }
            });
        }
    }

    /**
     * Hook to drop or reorder items before they are stored; by default it returns the input
     * unchanged.
     */
    protected List<T> filterResponse(List<T> listResponse)
    {
        return listResponse;
    }

    protected void onFetchFinished()
    {

    }

    protected void onFetchError()
    {

    }

    protected LinearLayoutManager createLayoutManager(Context context)
    {
        return new LinearLayoutManager(context);
    }

    /**
     * Number of items left beyond the visible ones at which the next page is requested.
     */
    protected int getDefaultVisibleThreshold()
    {
        return 3;
    }

    /**
     * Subclasses build the adapter for the item type; the model passed in may be restored state.
     */
    protected abstract ListAdapter<T> createAdapter(Context context, ListModel model, RecyclerView recyclerView);

    /**
     * Supplies the type handed to ApiClient.get for each page, whose result the observer receives
     * as Response<List<T>>.
     */
    protected abstract TypeToken createTypeToken();
}
