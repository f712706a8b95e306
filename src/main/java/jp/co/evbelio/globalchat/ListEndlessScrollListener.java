/*
 * Calls onLoadMore with a rising page number when a list laid out by a LinearLayoutManager is
 * scrolled near its end. It asks at most once each time the item count grows.
 */
package jp.co.evbelio.globalchat;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

abstract public class ListEndlessScrollListener extends RecyclerView.OnScrollListener
{
    int mTotalItemCount;
    int mVisibleItemCount;
    int mFirstVisibleItem;
    private int mVisibleThreshold;
    private int mDefaultVisibleThreshold;
    private int mCurrentPage;
    private int mPreviousTotal;
    private boolean mLoading;
    private LinearLayoutManager mLayoutManager;

    public ListEndlessScrollListener(LinearLayoutManager layoutManager, int defaultVisibleThreshold)
    {
        mLayoutManager = layoutManager;
        mDefaultVisibleThreshold = defaultVisibleThreshold;
        reset();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
    {
        super.onScrolled(recyclerView, dx, dy);

        mVisibleItemCount = recyclerView.getChildCount();
        mTotalItemCount = mLayoutManager.getItemCount();
        mFirstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

        // After reset, loading starts as true with previousTotal 0, so the first scroll over a
        // filled list only records its size. While loading, no new request is made until the count
        // grows, so if onLoadMore adds nothing the listener keeps waiting.
        if (mLoading)
        {
            if (mTotalItemCount > mPreviousTotal) {
                mLoading = false;
                mPreviousTotal = mTotalItemCount;
            }
        }
        // Example: 20 items, 8 visible, first visible at 10, threshold 3. Since 20 - 8 = 12 is at
        // most 10 + 3 = 13, page 2 is requested, and loading stays set until the count rises above
        // 20.
        if (!mLoading && (mTotalItemCount - mVisibleItemCount)<=(mFirstVisibleItem + mVisibleThreshold))
        {
            mCurrentPage++;
            onLoadMore(mCurrentPage);

            mLoading = true;
        }
    }

    /**
     * Restores page 1 and the initial waiting state. Call it when the list is refilled from the
     * start, or page numbers keep counting from the old list.
     */
    public void reset()
    {
        mPreviousTotal = 0;
        mLoading = true;
        mVisibleThreshold = mDefaultVisibleThreshold;
        mTotalItemCount = 0;
        mVisibleItemCount = 0;
        mFirstVisibleItem = 0;
        mCurrentPage = 1;
    }

    public abstract void onLoadMore(int currentPage);
}
