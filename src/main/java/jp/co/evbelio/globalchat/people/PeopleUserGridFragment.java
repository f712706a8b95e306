/*
 * Shows users in a three-column grid by filling in the hooks of ListFragment. It supplies the grid
 * adapter, a GridLayoutManager, a visible threshold of two rows, and a Gson type token for
 * List<User>. Each response list is filtered to remove the signed-in user and any user they mute.
 * newInstance passes an optional ListModel through the fragment arguments.
 */
package jp.co.evbelio.globalchat.people;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListFragment;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.users.User;

public class PeopleUserGridFragment extends ListFragment<User> {
	private static final int NUM_COLUMN = 3;

	public static PeopleUserGridFragment newInstance(ListModel listModel) {
		PeopleUserGridFragment fragment = new PeopleUserGridFragment();
		// A null model leaves the fragment with no arguments bundle at all.
		if (listModel != null) {
			Bundle bundle = new Bundle();
			bundle.putParcelable(ListModel.EXTRA_LIST_MODEL, listModel);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_people_user_list, container, false);
	}

	@Override
	protected ListAdapter<User> createAdapter(Context context, ListModel listModel,
											  RecyclerView recyclerView) {
		// The context and listModel parameters go unused; the adapter takes the activity and the
		// child fragment manager.
		return new PeopleUserGridAdapter(getActivity(), getChildFragmentManager());
	}

	@Override
	protected LinearLayoutManager createLayoutManager(Context context) {
		// GridLayoutManager is a LinearLayoutManager subclass, so it satisfies this return type.
		return new GridLayoutManager(context, NUM_COLUMN);
	}

	@Override
	protected int getDefaultVisibleThreshold() {
		// 6 = 3列 * 2行
		return NUM_COLUMN * 2;
	}

	@Override
	protected TypeToken createTypeToken() {
		// The anonymous subclass keeps the generic type List<User> available at runtime, which
		// Gson needs to build a typed list.
		return new TypeToken<List<User>>() {
		};
	}

	@Override
	protected List<User> filterResponse(List<User> listResponse) {
		List<User> result = new ArrayList<User>();
		Context context = getActivity().getApplicationContext();
		User me = User.currentUser(context);
		for (User user : listResponse) {
			// Users are matched by username, and the kept users stay in their response order.
			if (!user.getUsername().equals(me.getUsername()) && !me.isMuting(user.getUsername())) {
				result.add(user);
			}
		}
		return result;
	}
}
