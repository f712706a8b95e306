/*
 * Shows the users supplied by PrivateChatListViewModel in a vertical list and opens a private chat
 * room with the user whose row is tapped. onActivityCreated builds the view model, attaches an
 * adapter and feeds each list from the view model's stream into it; a null list shows a retry
 * dialog instead. Tapping a row asks ChatClient to create the room and launches UserChatActivity
 * once it exists. A failed room creation keeps the user in mSelectedUser, so the retry dialog,
 * answered through onClickAlert, can repeat the same request. Dialog tags are Dialog enum names,
 * which onClickAlert maps back with valueOf.
 */
package jp.co.evbelio.globalchat.chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.RecyclerView;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragmentListener;
import jp.co.evbelio.globalchat.users.User;

import rx.functions.Action1;

public class PrivateChatListFragment extends Fragment implements AlertDialogFragmentListener {

    // Basic

    private PrivateChatListViewModel mViewModel;

    // Life Cycle

    public PrivateChatListFragment() {
    }

    public static PrivateChatListFragment newInstance() {
        return new PrivateChatListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_private_chat_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up through the activity, not the fragment's own view. With no activity,
        // nothing is set up and mViewModel stays null.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The constructor calls fetchUsers, so building the view model also starts the first
            // load.
            mViewModel = new PrivateChatListViewModel(activity.getApplicationContext());

            RecyclerView recyclerView = (RecyclerView) activity.findViewById(R.id.private_chat_recycler_view);

            LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(layoutManager);

            final PrivateChatListAdapter adapter = new PrivateChatListAdapter(activity, mViewModel);
            adapter.setOnClickItemListener(new PrivateChatListAdapter.OnClickItemListener() {
                @Override
                public void onClickItemListener(User user, boolean isTapImage) {
                    // isTapImage is not read, so a tap on the image and a tap elsewhere on the row
                    // both create a room.
                    createRoom(user);
                }
            });
            recyclerView.setAdapter(adapter);

            // The stream is a BehaviorSubject, so this subscriber gets the current list at once
            // (empty at first) and then each later list. A null list means a request failed.
            mViewModel.getUsersObservable().subscribe(new Action1<List<User>>() {
                @Override
                public void call(List<User> users) {
                    if (users == null) {
                        // The tag is the enum name that onClickAlert turns back into a Dialog
                        // value.
                        AlertDialogFragment.newRetryInstance()
                                .show(getChildFragmentManager(), Dialog.RETRY_FETCH_USERS.name());
                    } else {
                        adapter.setUsers(users);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes both Realms held by the view model and completes its users stream.
        mViewModel.cleanUp();
    }

    /**
     * Retry path: repeats the request for the user kept by the last failed attempt, and does
     * nothing if no user is stored.
     */
    private void createRoom() {
        if (mSelectedUser != null) {
            createRoom(mSelectedUser);
        }
    }

    private void createRoom(final User user) {
        // Both callbacks below check isAdded before touching the activity or the child fragment
        // manager, because the result can arrive after the fragment is detached.
        ChatClient.getInstance(getActivity().getApplicationContext()).createPrivateChatRoom(user)
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Cleared on success, so a later retry cannot reuse a user whose room
                        // already exists.
                        mSelectedUser = null;
                        // The user may have left the list before the room was made.
                        if (!isAdded()) {
                            return;
                        }
                        UserChatActivity.launch(getActivity(), user);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Kept so that POSITIVE on the retry dialog calls createRoom() with this
                        // same user.
                        mSelectedUser = user;
                        if (!isAdded()) {
                            return;
                        }
                        AlertDialogFragment.newRetryInstance()
                                .show(getChildFragmentManager(), Dialog.RETRY_CREATE_ROOM.name());
                    }
                });
    }

    // Retry Dialog

    private enum Dialog {
        RETRY_CREATE_ROOM,
        RETRY_FETCH_USERS,
    }

    /**
     * Set only when room creation fails, and cleared when it succeeds.
     */
    private User mSelectedUser;

    /**
     * Tags come from Dialog.name(); valueOf throws IllegalArgumentException for any other non-null
     * tag. Only POSITIVE triggers an action here, and other choices do nothing.
     */
    @Override
    public void onClickAlert(@Nullable String tag, AlertDialogFragment.Which which) {
        if (tag != null) {
            switch (Dialog.valueOf(tag)) {
                case RETRY_CREATE_ROOM:
                    switch (which) {
                        case POSITIVE:
                            createRoom();
                            break;
                    }
                    break;
                case RETRY_FETCH_USERS:
                    switch (which) {
                        case POSITIVE:
                            // The new result goes out on the same subject, so the subscription
                            // made in onActivityCreated updates the adapter.
                            mViewModel.fetchUsers();
                            break;
                    }
                    break;
            }
        }
    }
}
