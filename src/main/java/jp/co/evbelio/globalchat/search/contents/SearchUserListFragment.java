/*
 * User search tab: a list fragment that shows results through SearchUserListAdapter and parses the
 * response as a list of User.
 */
package jp.co.evbelio.globalchat.search.contents;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.users.User;

public class SearchUserListFragment extends SearchFragment.SearchListFragment<User> {

    @Override
    protected ListAdapter<User> createAdapter(Context c, ListModel model, RecyclerView recyclerView) {
        // Passes the activity so the adapter can open profile dialogs on it.
        return new SearchUserListAdapter(c, getChildFragmentManager(), getActivity());
    }

    @Override
    protected TypeToken createTypeToken() {
        return new TypeToken<List<User>>() {
        };
    }

    @Override
    public void search(final String query) {
        // Empty queries are ignored. Otherwise a refetch happens only for a keyword that differs
        // from the stored one, and that keyword is stored and endless scrolling reset before
        // fetchItems().
        if (!TextUtils.isEmpty(query)) {
            if (!query.equals(getListModel().getQuery().get("keyword"))) {
                getListModel().getQuery().put("keyword", query);
                resetEndlessScroll();
                fetchItems();
            }
        }
    }
}
