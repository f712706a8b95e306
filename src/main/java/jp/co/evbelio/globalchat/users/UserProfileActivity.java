/*
 * Hosts a user's profile screen, with a toolbar, a header fragment in profile_header and a tabs
 * fragment in container. launch passes the User as a parcelable extra. onCreate reuses the
 * fragments found by their class-name tags or else creates new ones, with the user when the intent
 * carries one and without it otherwise. The memory callbacks hand cache clearing and trimming to
 * Glide, and onDestroy also unbinds the drawables under drawer_layout.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.bumptech.glide.Glide;

import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.ViewCompat;

/**
 * プロフィール
  */
public class UserProfileActivity extends AppCompatActivity {

    public static void launch(Context context, User user) {
        Intent i = new Intent(context, UserProfileActivity.class);
        // This key must match the one onCreate reads back.
        i.putExtra(User.EXTRA_USER, user);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is the same profile menu label whichever user is shown.
        getSupportActionBar().setTitle(getString(R.string.menu_profile));


        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the FragmentManager still holds the earlier fragments under
        // these tags, so they are found here and reused along with their state.
        UserProfileHeaderFragment headerFragment = (UserProfileHeaderFragment) fragmentManager.findFragmentByTag(UserProfileHeaderFragment.class.getName());
        UserProfileTabsFragment tabsFragment = (UserProfileTabsFragment) fragmentManager.findFragmentByTag(UserProfileTabsFragment.class.getName());

        User user = null;
        Intent intent = getIntent();
        // Without this extra, both fragments are created without a user.
        if (intent != null && intent.getParcelableExtra(User.EXTRA_USER) != null) {
            user = intent.getParcelableExtra(User.EXTRA_USER);
        }

        // newinstance
        if (headerFragment == null) {
            if (user == null) {
                // With no user, the header later falls back to the stored current user.
                headerFragment = UserProfileHeaderFragment.newInstance();
            } else {
                headerFragment = UserProfileHeaderFragment.newInstance(user);

            }
        }

        if (tabsFragment == null) {
            if (user == null) {
                tabsFragment = UserProfileTabsFragment.newInstance();
            } else {
                tabsFragment = UserProfileTabsFragment.newInstance(user);

            }
        }

        // replace
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.profile_header, headerFragment, UserProfileHeaderFragment.class.getName())
                .commit();

        // Each replace uses the class name as its tag, which is what the lookups above search for
        // on the next onCreate.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, tabsFragment, UserProfileTabsFragment.class.getName())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up in the toolbar just closes this screen.
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onDestroy() {
        Log.d(MainActivity.class.getName(), "onDestroy");
        // Unbind the drawables in the top view.
        ViewCompat.unbindDrawableWithAllViews(findViewById(R.id.drawer_layout));
        // Clear the memory.
        Glide.get(this).clearMemory();
        // This only requests a collection; the runtime may ignore it.
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d(MainActivity.class.getName(), "onLowMemory");
        super.onLowMemory();
        // Clear the cache memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(MainActivity.class.getName(), "onTrimMemory");
        // Glide receives the same level the system passed, so it trims more at higher levels.
        super.onTrimMemory(level);
        // Trim the memory according to the level.
        Glide.get(this).trimMemory(level);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
