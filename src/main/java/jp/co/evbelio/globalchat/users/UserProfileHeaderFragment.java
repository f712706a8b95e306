/*
 * Shows the header of a profile: avatar, nickname, flag, country, comment, and the edit and
 * settings buttons. onActivityCreated chooses mUser from the saved state, then the arguments, then
 * the stored current user. When the stored current user has id 0, it first waits for getMe.
 * refresh then fills the views from mUser, and refreshHeaderButton wires the buttons. mUser is the
 * state all of these share and must be set before refresh runs; onSaveInstanceState keeps it
 * across recreation.
 */
package jp.co.evbelio.globalchat.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.functions.Action1;

public class UserProfileHeaderFragment extends Fragment implements TutorialManager.TutorialClickListener {

    private static final int ACTION_MUTE = 2;
    private static final int ACTION_UNMUTE = 3;
    private static final int ACTION_MESSAGE = 4;

    private boolean mUpdating;
    private User mUser;

    public static UserProfileHeaderFragment newInstance() {
        return new UserProfileHeaderFragment();
    }

    public static UserProfileHeaderFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(User.EXTRA_USER, user);
        // False leaves the settings button visible; newInstanceInVisibleSettings stores true,
        // which refresh turns into hiding that button.
        args.putBoolean(User.EXTRA_PROFILE_SETTING, false);
        UserProfileHeaderFragment fragment = new UserProfileHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static UserProfileHeaderFragment newInstanceInVisibleSettings(User user) {
        Bundle args = new Bundle();
        args.putParcelable(User.EXTRA_USER, user);
        args.putBoolean(User.EXTRA_PROFILE_SETTING, true);
        UserProfileHeaderFragment fragment = new UserProfileHeaderFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving mUser means a recreated fragment shows the same user, including one fetched by
        // getMe, instead of rereading the arguments.
        outState.putParcelable(User.EXTRA_USER, mUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_header, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final View v = getView();
        if (v == null) {
            return;
        }

        final Context c = activity.getApplicationContext();
        // mUser must be assigned on every path here, because refresh dereferences it.
        if (savedInstanceState != null && savedInstanceState.getParcelable(User.EXTRA_USER) != null) {
            mUser = savedInstanceState.getParcelable(User.EXTRA_USER);
        } else {
            Bundle args = getArguments();
            if (args != null && args.getParcelable(User.EXTRA_USER) != null) {
                mUser = args.getParcelable(User.EXTRA_USER);
            } else {
                mUser = User.currentUser(c);
            }
        }

        // When the stored current user's id is 0, refresh waits for getMe; otherwise it runs at
        // once. A user still without an id (a saved copy of the signed-in user) is replaced by
        // the fetched one. If getMe fails, refresh shows what is stored.
        if (User.currentUser(c).getId() == 0) {
            // getMe is asynchronous, so refresh runs later from one of the two callbacks;
            // refresh's activity and view checks return early if the fragment was detached
            // meanwhile.
            ApiClient.getInstance(c).getMe().subscribe(new Action1<Response<User>>() {
                @Override
                public void call(Response<User> user) {
                    if (mUser.getId() == 0) {
                        mUser = user.getResult();
                    }
                    refresh();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    refresh();
                }
            });
        } else {
            refresh();
        }
    }

    /**
     * Rebuilds every header view from mUser, so it can be called repeatedly; it does nothing while
     * the fragment has no activity or view.
     */
    public void refresh() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        final View v = getView();
        if (v == null) {
            return;
        }

        final Context c = activity.getApplicationContext();

        // The username-based default icon shows while the reduced image loads; a new
        // CropCircleTransformation is created on each call.
        Glide.with(c).load(mUser.getReducedImageUrl()).placeholder(mUser.getDefaultIconForUsername(c))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(new CropCircleTransformation(c))
                .into((ImageView) v.findViewById(R.id.profile_image));

        // タップでdialog
        v.findViewById(R.id.profile_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is given the full image_url, not the reduced one used in the header.
                ImageDialogFragment.newInstanceShow(mUser.getImage_url(), mUser.getDefaultIconForUsername(c), getChildFragmentManager());
            }
        });

        ((TextView) v.findViewById(R.id.profile_name)).setText(mUser.getNicknameOrDefault(c));


        // 国旗を表示
        if (!mUser.is_information()) {
            ((ImageView) v.findViewById(R.id.profile_flag)).setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(c, mUser.getCountry_code()));
        }

        ((TextView) v.findViewById(R.id.profile_country_text)).setText(LanguageManager.sharedManager().getCountryDisplayName(c, mUser.getCountry_code()));

        // Comment
        if (!TextUtils.isEmpty(mUser.getComment())) {
            ((TextView) v.findViewById(R.id.profile_comment)).setText(mUser.getComment() + "\n");
        }

        // comment area max height
        int maxHeight = c.getResources().getDimensionPixelSize(R.dimen.user_profile_comment_max_height);
        ((MaxHeightScrollView) v.findViewById(R.id.profile_comment_scroll)).setMaxHeight(maxHeight);

        // 設定ボタンを非表示
        if (getArguments() != null && getArguments().getBoolean(User.EXTRA_PROFILE_SETTING)) {
            // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
            // shift.
            v.findViewById(R.id.profile_settings).setVisibility(View.INVISIBLE);
        }

        // The buttons depend on whether mUser is the signed-in user, so they are redone on each
        // refresh.
        refreshHeaderButton(c, v);
    }

    /**
     * Ownership is decided by id alone; for example, an mUser and a stored current user that both
     * have id 0 compare as the same user.
     */
    private void refreshHeaderButton(final Context c, View v) {
        // 自分のprofileか
        boolean isCurrentUser = mUser.getId() == User.currentUser(c).getId();

        // 編集ボタン
        View edit = v.findViewById(R.id.profile_edit);
        // Only the owner sees the edit button; for anyone else it is GONE and takes no space.
        if (isCurrentUser) {
            edit.setVisibility(View.VISIBLE);
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor covers the screen in fullscreen_container and is added to the
                    // back stack, so Back returns to this profile.
                    Fragment fragment = EditProfileFragment.newInstance();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    fragmentManager.beginTransaction()
                            .replace(R.id.fullscreen_container, fragment)
                            .addToBackStack(null)
                            .commit();
                }
            });

        } else {
            edit.setVisibility(View.GONE);
        }

        // 設定ボタン
        final boolean isCurrent = isCurrentUser;
        // The dialog lists a single entry, the block list. Choosing it launches BlockListActivity
        // only when the profile belongs to the signed-in user, judged when refresh last ran;
        // otherwise the choice only closes the dialog.
        v.findViewById(R.id.profile_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(UserProfileTabsFragment.class.getName(), "----" + mUser.getNickname());
                final CharSequence[] items;
                items = new CharSequence[]{c.getString(R.string.profile_block_list)};
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isCurrent) {
                            BlockListActivity.launch(getActivity());
                        }
                    }
                });

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });

    }

    @Override
    public void onTutorialClick() {
        // チュートリアル終了
        Activity activity = getActivity();
        // Ending the tutorial closes the whole hosting activity, not just this fragment.
        activity.finish();
    }


}
