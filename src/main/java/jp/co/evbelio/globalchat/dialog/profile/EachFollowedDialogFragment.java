/*
 * Shows a dialog for a user the viewer now follows both ways, with the user's picture, a line of
 * text naming them, and two buttons. Both buttons create a private chat room with that user
 * through ChatClient. When the room is ready they open UserChatActivity and close the dialog; on
 * failure they show a network error toast. The user is kept across recreation: onSaveInstanceState
 * writes it, and onActivityCreated prefers the saved copy over the arguments.
 */
package jp.co.evbelio.globalchat.dialog.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.users.User;

import rx.functions.Action1;

public class EachFollowedDialogFragment extends DialogFragment {

    /**
     * Filled in onActivityCreated and written back out in onSaveInstanceState.
     */
    private User mUser;

    /**
     * Stores the user under User.EXTRA_USER, the same key that the saved state uses.
     */
    public static EachFollowedDialogFragment newInstance(User user) {
        EachFollowedDialogFragment fragment = new EachFollowedDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(User.EXTRA_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a null parent, layout params on the layout's root are not applied.
        return inflater.inflate(R.layout.fragment_dialog_each_followed, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Without an activity or a view, returning early leaves every button unwired.
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // A user in the saved state wins, so a recreated dialog keeps the user it last saved
        // instead of rereading the arguments.
        if (null != savedInstanceState && null != savedInstanceState.getParcelable(User.EXTRA_USER)) {
            mUser = savedInstanceState.getParcelable(User.EXTRA_USER);
        } else {
            Bundle bundle = getArguments();
            if (null != bundle && null != bundle.getParcelable(User.EXTRA_USER)) {
                mUser = bundle.getParcelable(User.EXTRA_USER);
            }
        }

        Context c = activity.getApplicationContext();
        // Loads the reduced image, shows the username's default icon until it arrives, and caches
        // both source and resized data on disk.
        Glide.with(c).load(mUser.getReducedImageUrl()).placeholder(mUser.getDefaultIconForUsername(c)).diskCacheStrategy(DiskCacheStrategy.ALL).into((ImageView) view.findViewById(R.id.user_image));

        TextView followedTextView = (TextView) view.findViewById(R.id.each_followed_text);
        // Formats the each_followed_text string with the nickname, or the default from
        // getNicknameOrDefault.
        followedTextView.setText(getString(R.string.each_followed_text, mUser.getNicknameOrDefault(c)));

        view.findViewById(R.id.greet_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Differs from the message button only in the extra true argument to
                // createPrivateChatRoom.
                ChatClient.getInstance(c).createPrivateChatRoom(mUser, true).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // A dialog closed before the room is made has no activity to launch from.
                        if (!isAdded()) return;
                        UserChatActivity.launch(getActivity(), mUser);
                        dismiss();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Uses the application context captured earlier rather than getActivity(),
                        // so the toast does not depend on the fragment still being attached.
                        Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        view.findViewById(R.id.message_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChatClient.getInstance(c).createPrivateChatRoom(mUser).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        if (!isAdded()) return;
                        UserChatActivity.launch(getActivity(), mUser);
                        dismiss();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The user is put into outState before super runs.
        outState.putParcelable(User.EXTRA_USER, mUser);
        super.onSaveInstanceState(outState);
    }
}
