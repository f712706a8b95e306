/*
 * Topic search tab: a list fragment that shows results through SearchTopicListAdapter and parses
 * the response as a list of Topic.
 */
package jp.co.evbelio.globalchat.search.contents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.topics.Topic;

public class SearchTopicListFragment extends SearchFragment.SearchListFragment<Topic> {
    @Override
    protected ListAdapter<Topic> createAdapter(Context c, ListModel model, RecyclerView recyclerView) {
        return new SearchTopicListAdapter(c, getChildFragmentManager());
    }

    @Override
    protected TypeToken createTypeToken() {
        return new TypeToken<List<Topic>>() {
        };
    }

    @Override
    public void search(final String query) {
        // Refetches only when the keyword differs from the one in the list model's query map. The
        // new keyword is stored first so fetchItems() requests it, and endless scrolling is reset
        // before the fetch.
        if (!query.equals(getListModel().getQuery().get("keyword"))) {
            getListModel().getQuery().put("keyword", query);
            resetEndlessScroll();
            fetchItems();
        }
    }
}
