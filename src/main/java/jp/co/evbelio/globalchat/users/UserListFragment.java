/*
 * Shows the users of one ListModel inside the profile tabs, with a header line that depends on
 * which list it is. newInstance stores the model in the arguments. onActivityCreated sets the
 * header line by comparing the model's name with the follower and following labels. The two
 * factory overrides supply the ListFragment base with a UserListAdapter and a TypeToken for
 * List<User>.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListFragment;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;

public class UserListFragment extends ListFragment<User> {

    public static UserListFragment newInstance(ListModel listModel) {
        UserListFragment fragment = new UserListFragment();

        // With a null model, no arguments bundle is set at all.
        if (listModel != null) {
            Bundle args = new Bundle();
            args.putParcelable(ListModel.EXTRA_LIST_MODEL, listModel);
            fragment.setArguments(args);
        }

        return fragment;
    }

    public UserListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_users, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View v = getView();
        if (v != null) {
            Context c = v.getContext().getApplicationContext();
            TextView textView = (TextView) v.findViewById(R.id.profile_users_text);

            // The list is recognised by its display name: a model named like the localized
            // follower label gets the followed-user text, and one named like the following label
            // gets the following-user text. Any other list hides the line.
            if ( c.getResources().getString(R.string.profile_follower).equals(getListModel().getName())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.profile_followed_user);
            } else if (c.getResources().getString(R.string.profile_following).equals(getListModel().getName())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.profile_following_user);
            } else {
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected ListAdapter<User> createAdapter(Context c, ListModel model, RecyclerView recyclerView) {
        // Passes the hosting activity, which the adapter keeps weakly and uses to open a profile
        // on tap.
        return new UserListAdapter(c, getChildFragmentManager(), getActivity());
    }

    @Override
    protected TypeToken createTypeToken() {
        // The anonymous subclass keeps the generic type List<User> available at runtime, which a
        // plain Class object cannot express.
        return new TypeToken<List<User>>() {};
    }
}
