/*
 * Shows a pop-up user profile, built from a User passed in the arguments. A header fragment goes
 * in the top container. Below it, a one-cell topic-count grid appears unless the user is an
 * information account. A tap on the background closes the pop-up. The message button creates a
 * private chat room and opens UserChatActivity, while the report button opens a report dialog for
 * the user's id.
 */
package jp.co.evbelio.globalchat.dialog.profile;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Toast;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.users.UserProfileHeaderFragment;

import rx.functions.Action1;

public class UserProfileDialogFragment extends DialogFragment {

    /**
     * Bundle key that holds the User, read back by initView and by both click listeners.
     */
    private static final String KEY_USER = "user";
    private static final String TAG = "ProfileDialogFr";

    private UserProfileHeaderFragment mUserProfileHeaderFragment;

    /**
     * Public entry point; the private factory does the argument packing.
     */
    public static UserProfileDialogFragment newViewInstance(User user) {
        return newInstance(user);
    }

    private static UserProfileDialogFragment newInstance(User user) {
        UserProfileDialogFragment fragment = new UserProfileDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_USER, user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_profile, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        final View view = getView();
        if (view == null) {
            return;
        }

        // The root background view covers the screen, so a tap outside the content closes the
        // pop-up.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both helpers read the user from the arguments, so the dialog must be created through the
        // factory.
        initView(activity, view);
        initListener(activity, view);
    }

    private void initView(Activity activity, View view) {
        Context c = activity.getApplicationContext();
        User user = getArguments().getParcelable(KEY_USER);
        mUserProfileHeaderFragment = UserProfileHeaderFragment.newInstanceInVisibleSettings(user);

        // replace clears anything already in the header container, so each run of
        // onActivityCreated leaves one header fragment there.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.profile_header, mUserProfileHeaderFragment, UserProfileHeaderFragment.class.getName())
                .commit();

        // Information accounts get the whole content area removed; every other user gets the
        // topic-count grid.
        if (user.is_information()) {
            view.findViewById(R.id.profile_content).setVisibility(View.GONE);
        } else {
            UserProfileAdapter adapter = new UserProfileAdapter(c, user);
            GridView gridView = (GridView) view.findViewById(R.id.profile_strip);
            gridView.setAdapter(adapter);
        }
    }

    private void initListener(final Activity activity, View view) {

        View.OnClickListener profileMessageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap reads the user from the arguments again rather than keeping it in a
                // field.
                final User user = getArguments().getParcelable(KEY_USER);
                ChatClient.getInstance(getActivity().getApplicationContext()).createPrivateChatRoom(user).subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // A popup closed before the room is made has no activity to launch from.
                        if (!isAdded()) return;
                        UserChatActivity.launch(getActivity(), user);
                        dismiss();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Uses the activity captured when the listener was built, not
                        // getActivity().
                        Toast.makeText(activity, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        };
        view.findViewById(R.id.profile_message).setOnClickListener(profileMessageListener);

        View.OnClickListener profileReportListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final User user = getArguments().getParcelable(KEY_USER);

                // Passes the user's id and the report_user string as the report dialog's title
                // text.
                ReportDialogFragment reportDialogFragment = ReportDialogFragment.newUserViewInstance(user.getId(), getString(R.string.report_user));
                // Shown in this fragment's own manager rather than the child manager, so the
                // report dialog sits beside the profile rather than inside it.
                reportDialogFragment.show(getFragmentManager(), UserProfileDialogFragment.class.getName());
            }
        };
        view.findViewById(R.id.profile_report).setOnClickListener(profileReportListener);
    }
}
