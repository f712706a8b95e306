/*
 * Hosts the app's main screen: a toolbar, a navigation drawer on the end side and one content
 * fragment chosen by a MENU_ code. The code comes from saved state first, then from the launching
 * intent, and otherwise falls back to the people screen. launch and onNewIntent route later
 * choices through initFragment, which swaps the fragment and, for some screens, fetches
 * notifications to set the toolbar badge. An intent that carries a positive finish status instead
 * shows a blocking dialog and then finishes. Fetched notifications are kept in a field and shown
 * in a dialog; a click on one opens a private chat or a topic chat.
 */
package jp.co.evbelio.globalchat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.PrivateChatListFragment;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.notification.Notification;
import jp.co.evbelio.globalchat.dialog.notification.NotificationDialogFragment;
import jp.co.evbelio.globalchat.dialog.notification.NotificationDialogFragmentListener;
import jp.co.evbelio.globalchat.dialog.notification.Notifications;
import jp.co.evbelio.globalchat.people.PeopleFragment;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.settings.SettingsFragment;
import jp.co.evbelio.globalchat.topics.TopicListFragment;
import jp.co.evbelio.globalchat.topics.TopicsFragment;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.MyProfileActivity;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.users.UserProfileTabsFragment;
import jp.co.evbelio.globalchat.utils.ViewCompat;
import jp.co.evbelio.globalchat.word_request.WordRequestActivity;
import jp.co.evbelio.globalchat.word_request.WordRequestFragment;

import rx.Observer;
import rx.functions.Action1;

public class MainActivity extends AppCompatActivity implements NotificationDialogFragmentListener, TutorialManager.TutorialClickListener {

    /**
     * Intent extra that holds one of the MENU_ codes below.
     */
    protected static final String EXTRA_MENU_KEY = "extra_menu_key";
    /**
     * Intent extra that holds a status code; any positive value makes the activity show a message
     * and finish instead of showing a screen.
     */
    public static final String EXTRA_FINISH_STATUS_KEY = "extra_finish_status_key";
    public static final String EXTRA_OPEN_NOTIFICATION_KEY = "extra_open_notification_key";
    protected static final int MENU_PROFILE = 1;
    private static final int MENU_MESSAGE = 2;
    private static final int MENU_SETTING = 3;
    private static final int MENU_INFORMATION = 4;
    protected static final int MENU_WORD_REQUEST = 5;
    private static final int MENU_PEOPLE = 6;
    private static final int MENU_TOP = 0;
    /**
     * Used when neither saved state nor the intent names a menu.
     */
    private static final int DEFAULT_MENU = MENU_PEOPLE;
    private static final String STATE_MENU_KEY = "state_menu_key";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * The menu code currently shown; onSaveInstanceState saves it so a recreated activity shows
     * the same screen.
     */
    private int mMenuValue;
    /**
     * Set in onCreateOptionsMenu and null until then; setBadgeNumber does nothing while it is
     * null.
     */
    private TextView badgeView;
    /**
     * Holds the last non-empty notification list fetched. It starts empty, so showNotifications
     * does nothing before a fetch succeeds.
     */
    private List<Notification> mNotifications = new ArrayList<>();

    public static void launch(Context context) {
        launch(context, DEFAULT_MENU);
    }

    /**
     * Starts MainActivity with the given MENU_ code in EXTRA_MENU_KEY; onCreate or onNewIntent
     * reads it.
     */
    public static void launch(Context context, int tag) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_MENU_KEY, tag);
        context.startActivity(intent);
    }

    /**
     * Layout passed to setContentView; it must contain the toolbar, drawer_layout, navigationView
     * and container ids looked up here. Subclasses can override it.
     */
    protected int getMainContentView() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getMainContentView());
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 終了ステータスが指定されている場合はアプリを終了させる
        if (getIntent() != null) {
            int statusCode = getIntent().getIntExtra(EXTRA_FINISH_STATUS_KEY, 0);
            if (statusCode > 0) {
                // Removing the extra stops the same intent from triggering the finish path again.
                getIntent().removeExtra(EXTRA_FINISH_STATUS_KEY);
                finishApp(statusCode);
                // Returns before the drawer and fragment are set up, so mDrawerLayout and
                // mDrawerToggle stay null; onPostCreate and onConfigurationChanged check for that.
                return;
            }
        }
        ApiClient.getInstance(getApplicationContext()).clean();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        initDrawer();
        mMenuValue = DEFAULT_MENU;
        // Saved state takes precedence over the intent's menu code.
        if (savedInstanceState != null) {
            mMenuValue = savedInstanceState.getInt(STATE_MENU_KEY, DEFAULT_MENU);
        } else if (getIntent() != null) {
            mMenuValue = getIntent().getIntExtra(EXTRA_MENU_KEY, DEFAULT_MENU);
        }
        // After a restart, from the launcher or a push's notification, the stored user holds only
        // its name and token: the rest of the profile is loaded before the screen reads it, which
        // opens either way.
        if (User.currentUser(getApplicationContext()).getId() == 0) {
            // onError falls through to onCompleted, so the screen opens even when the profile
            // fetch fails. The isFinishing check skips the fragment once the activity is closing.
            ApiClient.getInstance(getApplicationContext()).getMe().subscribe(new Observer<Object>() {
                @Override
                public void onCompleted() {
                    if (!isFinishing()) {
                        initFragment(mMenuValue);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    onCompleted();
                }

                @Override
                public void onNext(Object o) {
                }
            });
        } else {
            initFragment(mMenuValue);
        }

        final NavigationView navigationView = (NavigationView) findViewById(R.id.navigationView);
        // Holds this activity as a Context so that instanceof checks in the listener can tell the
        // subclasses apart.
        final Context activity = this;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.END);
                }
                // Most entries relaunch this activity with a menu code. Profile and word request
                // open their own activities and finish this one unless it is already that
                // activity.
                switch (menuItem.getItemId()) {
                    case R.id.menu_top:
                        MainActivity.launch(activity, MENU_TOP);
                        break;
                    case R.id.menu_people:
                        MainActivity.launch(activity, MENU_PEOPLE);
                        break;
                    case R.id.menu_message:
                        MainActivity.launch(activity, MENU_MESSAGE);
                        break;
                    case R.id.menu_profile:
                        MyProfileActivity.launch(activity);
                        if (!(activity instanceof MyProfileActivity)) {
                            finish();
                        }
                        break;
                    case R.id.menu_setting:
                        MainActivity.launch(activity, MENU_SETTING);
                        break;
                    case R.id.menu_information:
                        MainActivity.launch(activity, MENU_INFORMATION);
                        break;
                    case R.id.menu_word_request:
                        WordRequestActivity.launch(activity);
                        if (!(activity instanceof WordRequestActivity)) {
                            finish();
                        }
                        break;
                }
                // Covers choosing another entry while this is a MyProfileActivity or
                // WordRequestActivity; finish may run a second time here after the case above,
                // which is harmless.
                if ((menuItem.getItemId() != R.id.menu_profile && activity instanceof MyProfileActivity) ||
                        (menuItem.getItemId() != R.id.menu_word_request && activity instanceof WordRequestActivity)) {
                    // プロフィール・単語リクエスト画面から他のメニューへ遷移する場合は画面を閉じる
                    finish();
                }
                // Returning false tells NavigationView not to show the item as selected.
                return false;
            }
        });
    }

    /**
     * Maps the status to a message: 503 is maintenance, 403 is a banned user, 409 needs an update,
     * and any other value, such as 500, shows the network error. The dialog cannot be cancelled,
     * so OK is the only way out, and it always finishes the activity; for 409 it first opens the
     * store page.
     */
    private void finishApp(final int statusCode) {
        String message = getString(R.string.common_network_error_message);
        if (statusCode == 503) {
            message = getString(R.string.common_maintenance_message);
        }
        // BAN
        if (statusCode == 403) {
            message = getString(R.string.common_error_banned_user);
        }
        // 強制アップデート
        if (statusCode == 409) {
            message = getString(R.string.common_update_required);
        }
        (new AlertDialog.Builder(this)
            .setMessage(message))
            .setPositiveButton(getString(R.string.common_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 強制アップデートの場合はマーケットに飛ぶ
                    if (statusCode == 409) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url)));
                        startActivity(intent);
                    }
                    finish();
                }
            })
            .setCancelable(false)
            .show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MENU_KEY, mMenuValue);
    }

    /**
     * Zero or a negative number hides the badge, and 3, for example, shows "3". Does nothing
     * before onCreateOptionsMenu sets badgeView.
     */
    public void setBadgeNumber(int number) {
        if (badgeView != null) {
            if (number <= 0) {
                badgeView.setText(null);
                badgeView.setVisibility(View.GONE);
            } else {
                badgeView.setText(String.valueOf(number));
                badgeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the current user's reduced image, cropped to a circle and with a username-based
     * placeholder, into the drawer header. Then installs a toggle whose action_menu item opens or
     * closes the end-side drawer.
     */
    private void initDrawer() {
        final Context c = getApplicationContext();
        final User user = User.currentUser(c);

        Glide.with(c)
            .load(user.getReducedImageUrl())
            .placeholder(user.getDefaultIconForUsername(c))
            .bitmapTransform(new CropCircleTransformation(c))
            .into((ImageView) findViewById(R.id.menu_profile_image));


        // The same app_name string serves as both the open and the close description.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.app_name, R.string.app_name) {
            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
                if (item != null) {
                    if (item.getItemId() == R.id.action_menu) {
                        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
                            mDrawerLayout.closeDrawer(GravityCompat.END);
                        } else {
                            // Reloads the header image each time the drawer opens, using the User
                            // object read when initDrawer ran.
                            Glide.with(c)
                                .load(user.getReducedImageUrl())
                                .placeholder(user.getDefaultIconForUsername(c))
                                .bitmapTransform(new CropCircleTransformation(c))
                                .into((ImageView) findViewById(R.id.menu_profile_image));

                            mDrawerLayout.openDrawer(GravityCompat.END);
                        }
                    }
                }
                // Returns false even after toggling, so onOptionsItemSelected below also calls
                // super.onOptionsItemSelected for these items.
                return false;
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            // ホームボタンの左に常にアイコンが表示される
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Picks the fragment and title for a MENU_ code, with unknown codes falling back to the top
     * topics screen. Then it clears the toolbar flag image, replaces the container's fragment and
     * tags it with its class name.
     */
    protected void initFragment(int tag) {
        Log.d(MainActivity.class.getName(), "----" + tag);
        Fragment fragment;
        String title;
        switch (tag) {
            case MENU_SETTING:
                fragment = SettingsFragment.newInstance();
                title = getString(R.string.menu_setting);
                break;
            case MENU_INFORMATION:
                title = getString(R.string.menu_information);
                // The information screen reuses the topic list with the grid view type and
                // information_topics as its request path.
                TopicsFragment.TopicListModel infoModel = new TopicsFragment.TopicListModel(ListModel.VIEW_TYPE_GRID, title, "information_topics");
                fragment = TopicListFragment.newInstance(infoModel);
                break;
            case MENU_PEOPLE:
                title = getString(R.string.menu_people);
                fragment = PeopleFragment.newInstance();
                break;
            case MENU_MESSAGE:
                title = getString(R.string.menu_message);
                fragment = PrivateChatListFragment.newInstance();
                break;
            case MENU_TOP:
                title = getString(R.string.menu_top);
                fragment = TopicsFragment.newInstance();
                break;
            case MENU_PROFILE:
                title = getString(R.string.menu_profile);
                // user指定があればそれを表示する
                if (getIntent() != null && getIntent().getParcelableExtra(User.EXTRA_USER) != null) {
                    User user = getIntent().getParcelableExtra(User.EXTRA_USER);
                    fragment = UserProfileTabsFragment.newInstance(user);
                } else {
                    fragment = UserProfileTabsFragment.newInstance();
                }
                break;
            case MENU_WORD_REQUEST:
                title = getString(R.string.menu_word_request);
                fragment = WordRequestFragment.newInstance();
                break;
            default:
                title = getString(R.string.menu_top);
                fragment = TopicsFragment.newInstance();
                break;
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
        // ツールバーの国旗画像を一旦消す
        ImageView flagImage = (ImageView) findViewById(R.id.toolbar_flag_image);
        if (flagImage != null) {
            flagImage.setImageDrawable(null);
            flagImage.setOnClickListener(null);
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Replaces whatever the container held without adding to the back stack, so switching
        // menus does not stack screens.
        transaction.replace(R.id.container, fragment, fragment.getClass().getName()).commit();
        // Only these screens fetch notifications and update the badge, and any screen whose
        // intent asks to open the notifications (a push's notification).
        if (tag == MENU_TOP || tag == MENU_PROFILE || tag == MENU_MESSAGE
                || getIntent().getBooleanExtra(EXTRA_OPEN_NOTIFICATION_KEY, false)) {
            getNotifications();
        }
    }

    /**
     * Clears the badge, then requests notifications, sending last_read_at only when a read time
     * was saved. On success the result replaces mNotifications, and the badge counts items updated
     * at or after that time. Counting stops at the first older item, so only the leading run
     * counts. With no saved time, every item counts. For example, a saved 10:00 and items updated
     * at 10:30, 10:05 and 09:50 give a badge of 2. Errors are ignored.
     */
    private void getNotifications() {
        setBadgeNumber(0);
        final String lastReadAt = Notification.getLastReadAtString(getApplicationContext());
        Map<String, Object> params = null;
        if (!TextUtils.isEmpty(lastReadAt)) {
            params = new HashMap<>();
            params.put("last_read_at", lastReadAt);
        }
        ApiClient.getInstance(getApplicationContext()).getNotifications(params).subscribe(
            new Action1<Response<List<Notification>>>() {
                @Override
                public void call(Response<List<Notification>> response) {
                    List<Notification> notifications = response.getResult();
                    // An empty or missing result keeps the previous mNotifications and the cleared
                    // badge. It also skips opening the dialog, even when the intent asks for it.
                    if (notifications == null || notifications.size() == 0) {
                        return;
                    }
                    mNotifications = notifications;

                    int badgeNumber = 0;
                    if (!TextUtils.isEmpty(lastReadAt)) {
                        // 今回開いたらいくつ未読が増えるかカウントする
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                        // The saved read time is parsed as UTC in the same pattern used for
                        // comparison.
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        for (Notification notification : notifications) {
                            try {
                                if (notification.getUpdated_at().compareTo(df.parse(lastReadAt)) >= 0) {
                                    badgeNumber++;
                                } else {
                                    // 既読の通知に達したらカウントを終える
                                    break;
                                }
                            } catch (ParseException e) {
                                // A saved time that fails to parse stops counting and keeps the
                                // count reached so far, which is 0 on the first item.
                                break;
                            }
                        }
                    } else {
                        badgeNumber = notifications.size();
                    }
                    if (badgeNumber > 0) {
                        setBadgeNumber(badgeNumber);
                    }
                    // 通知を開く指定があった場合はそのまま開く
                    if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_OPEN_NOTIFICATION_KEY, false)) {
                        // Removing the extra opens the dialog only once for this intent, not on
                        // later fetches.
                        getIntent().removeExtra(EXTRA_OPEN_NOTIFICATION_KEY);
                        showNotifications();
                    }
                }
            },
            new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    // エラーの場合は何もしない
                }
            }
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that later getIntent calls, in initFragment and
        // getNotifications, see the new extras.
        setIntent(intent);

        int statusCode = getIntent().getIntExtra(EXTRA_FINISH_STATUS_KEY, 0);
        if (statusCode > 0) {
            getIntent().removeExtra(EXTRA_FINISH_STATUS_KEY);
            finishApp(statusCode);
        } else {
            // Reads the menu code from the new intent, defaulting to the people screen; saved
            // state plays no part here.
            mMenuValue = intent.getIntExtra(EXTRA_MENU_KEY, DEFAULT_MENU);
            initFragment(mMenuValue);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        final MenuItem notification = menu.findItem(R.id.action_notification);
        notification.setActionView(R.layout.menu_icon_notification);
        View v = notification.getActionView();
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.onOptionsItemSelected(notification);
            }
        });
        badgeView = (TextView) v.findViewById(R.id.badge);
        setBadgeNumber(0);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.action_menu:
            case android.R.id.home:
                if (mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)) {
                    result = true;
                }
                break;
            case R.id.action_notification:
                showNotifications();
                result = true;
                break;
        }
        return result;
    }

    /**
     * Opens the dialog only after notifications have been fetched. When the badge shows a count,
     * the read time is saved and the badge cleared first, so the next fetch counts only newer
     * items.
     */
    private void showNotifications() {
        if (mNotifications.size() > 0) {
            if (!TextUtils.isEmpty(badgeView.getText())) {
                Notification.saveLastReadAtString(getApplicationContext());
                setBadgeNumber(0);
            }
            NotificationDialogFragment.newInstance(new Notifications(mNotifications)).show(getSupportFragmentManager(), null);
        }
    }

    @Override
    public void onClickNotification(final Notification notification) {
        // Type 1 requests a private chat room with the target user and launches that user's chat
        // on success, or shows a network-error toast on failure. Types 2 and 3 both open the
        // target topic's chat, and other types do nothing.
        switch (notification.getNotify_type()) {
            // メッセージ通知
            case 1:
                ChatClient.getInstance(getApplicationContext()).createPrivateChatRoom(notification.getTarget_user()).subscribe(
                    new Action1<Object>() {
                        @Override
                        public void call(Object response) {
                            UserChatActivity.launch(MainActivity.this, notification.getTarget_user());
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            Toast.makeText(MainActivity.this, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                        }
                    }
                );
                break;
            case 2:
                ChatActivity.launch(this, notification.getTarget_topic());
                break;
            case 3:
                ChatActivity.launch(this, notification.getTarget_topic());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        // バックスタックがある場合は最前面のフラグメントに戻る処理を委ねる
        // その他の場合はsuper.onBackPressed()
        if (fm.getBackStackEntryCount() > 0) {
            // The top back-stack entry's name is used as a fragment tag; when no fragment has that
            // tag, default back handling runs.
            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            Fragment fragment = fm.findFragmentByTag(entry.getName());
            if (fragment == null) {
                super.onBackPressed();
            } else if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                // 子フラグメントのバックスタックを確認
                fm = fragment.getChildFragmentManager();
                // Only one level of child back stack is looked at; deeper child stacks are not
                // searched.
                fragment = fm.findFragmentByTag(fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName());
                if (fragment == null) {
                    super.onBackPressed();
                } else if (fragment instanceof jp.co.evbelio.globalchat.app.Fragment) {
                    jp.co.evbelio.globalchat.app.Fragment gcFragment = (jp.co.evbelio.globalchat.app.Fragment) fragment;
                    // The app's Fragment handles back itself, and super.onBackPressed is not
                    // called in this case.
                    gcFragment.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            } else if (fragment instanceof jp.co.evbelio.globalchat.app.Fragment) {
                jp.co.evbelio.globalchat.app.Fragment gcFragment = (jp.co.evbelio.globalchat.app.Fragment) fragment;
                gcFragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {

        Log.d(MainActivity.class.getName(), "onDestroy");
        // Unbinds drawables from every view under the drawer layout and empties Glide's memory
        // cache before the activity is destroyed.
        ViewCompat.unbindDrawableWithAllViews(findViewById(R.id.drawer_layout));
        Glide.get(this).clearMemory();
        System.gc();
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        Log.d(MainActivity.class.getName(), "onLowMemory");
        super.onLowMemory();
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(MainActivity.class.getName(), "onTrimMemory");
        super.onTrimMemory(level);
        // Passes the system's trim level to Glide so its caches shrink to match.
        Glide.get(this).trimMemory(level);
    }


    @Override
    public void onTutorialClick() {
        // Reads the saved tutorial step, defaulting to STATE_TOP. The message step opens the
        // drawer, the first globe step closes it and the second clicks the globe button; other
        // steps do nothing here.
        int state = Settings.getInt(getApplicationContext(), R.string.key_tutorial_state, TutorialManager.STATE_TOP);
        switch (state) {
            case TutorialManager.STATE_MESSAGE:
                mDrawerLayout.openDrawer(GravityCompat.END);
                break;
            case TutorialManager.STATE_GLOBE1:
                mDrawerLayout.closeDrawer(GravityCompat.END);
                break;
            case TutorialManager.STATE_GLOBE2:
                findViewById(R.id.globe_button).performClick();
                break;
        }
    }
}
