/*
 * Profile screen built on MainActivity: it supplies its own content layout and places a profile
 * header fragment in the profile_header container. The header shows the user passed in the
 * launching intent when there is one.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;

public class MyProfileActivity extends MainActivity {

    /**
     * Marks the intent with the profile menu key for MainActivity. No user extra is added, so this
     * path shows the no-argument header.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, MyProfileActivity.class);
        intent.putExtra(EXTRA_MENU_KEY, MENU_PROFILE);
        context.startActivity(intent);
    }

    @Override
    protected int getMainContentView() {
        return R.layout.activity_my_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager manager = getSupportFragmentManager();
        // A header the fragment manager restored, for example after rotation, is reused, so a new
        // one is built only when none exists.
        UserProfileHeaderFragment fragment = (UserProfileHeaderFragment)manager.findFragmentByTag(UserProfileHeaderFragment.class.getName());
        if (fragment == null) {
            Intent intent = getIntent();
            if (intent != null && intent.getParcelableExtra(User.EXTRA_USER) != null) {
                User user = intent.getParcelableExtra(User.EXTRA_USER);
                fragment = UserProfileHeaderFragment.newInstance(user);
            } else {
                fragment = UserProfileHeaderFragment.newInstance();
            }
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.profile_header, fragment, UserProfileHeaderFragment.class.getName())
                .commit();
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
