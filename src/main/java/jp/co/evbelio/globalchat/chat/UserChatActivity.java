/*
 * Shows one chat, described by a Messageable passed as an intent extra, inside a single
 * UserChatFragment kept under its class name as tag. The Messageable and Kii state are saved with
 * the instance state and read back on recreation, while a new intent swaps the shown fragment for
 * one built for the new Messageable. Back presses go first to the chat fragment, then to the top
 * back stack fragment or the top of its child stack, and otherwise to the default handling.
 * Glide's memory cache is cleared or trimmed when the activity ends or memory runs low.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.kii.cloud.storage.Kii;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.ViewCompat;

public class UserChatActivity extends AppCompatActivity {

    private Messageable messageable;

    public static void launch(Context context, Messageable messageable) {
        Intent intent = new Intent(context, UserChatActivity.class);
        // The extra key is the one onCreate and onNewIntent read back.
        intent.putExtra(Messageable.EXTRA_MESSAGEABLE, messageable);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kii state is restored first, matching the save in onSaveInstanceState.
        Kii.onRestoreInstanceState(savedInstanceState);
        setContentView(R.layout.activity_user_chat);

        // A saved bundle wins over the intent, so after recreation the Messageable comes from
        // onSaveInstanceState even if the intent holds another.
        if (savedInstanceState != null) {
            messageable = savedInstanceState.getParcelable(Messageable.EXTRA_MESSAGEABLE);
        } else {
            if (getIntent() != null) {
                messageable = getIntent().getParcelableExtra(Messageable.EXTRA_MESSAGEABLE);
            }
        }
        initFragment(messageable);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Kii.onSaveInstanceState(outState);
        outState.putParcelable(Messageable.EXTRA_MESSAGEABLE, messageable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        messageable = intent.getParcelableExtra(Messageable.EXTRA_MESSAGEABLE);
        // The chat shown so far belongs to the old intent, so initFragment makes a new one.
        Fragment shown = getSupportFragmentManager().findFragmentByTag(UserChatFragment.class.getName());
        if (shown != null) {
            // commitNow removes the fragment at once; with a plain commit, initFragment would
            // still find it under the tag and reuse it with the old Messageable.
            getSupportFragmentManager().beginTransaction().remove(shown).commitNow();
        }
        initFragment(messageable);
    }

    private void initFragment(Messageable messageable) {
        FragmentManager manager = getSupportFragmentManager();
        // A fragment already registered under the tag (one restored with the activity) is reused
        // as it is, so the messageable passed here only reaches a newly created fragment. The
        // title is cleared only in that case.
        UserChatFragment fragment = (UserChatFragment) manager.findFragmentByTag(UserChatFragment.class.getName());
        if (fragment == null) {
            fragment = UserChatFragment.newInstance(messageable);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
            }
        }

        if (fragment != null) {
            // The tag set here is what onNewIntent and onBackPressed look up.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.container, fragment, UserChatFragment.class.getName())
                    .commit();
        }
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        UserChatFragment chatFragment = (UserChatFragment) fm.findFragmentByTag(UserChatFragment.class.getName());
        if (chatFragment != null) {
            // A true return means the chat fragment used the press, and nothing else runs.
            if (chatFragment.onBackHanddle()) {
                return;
            }
        }

        if (fm.getBackStackEntryCount() > 0) {
            // Back stack entries are looked up by their name as a fragment tag, so this path only
            // finds fragments added with the same name and tag.
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            Fragment fragment = fm.findFragmentByTag(backStackEntry.getName());

            if (fragment != null) {
                // Only one level of child stacks is checked: if the top fragment has a child back
                // stack, its top child takes the press instead.
                if (fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    fm = fragment.getChildFragmentManager();
                    backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
                    fragment = fm.findFragmentByTag(backStackEntry.getName());

                    if (fragment != null) {
                        // Fragments of the app's own Fragment type handle the press themselves;
                        // any other type falls back to the default behavior.
                        if (fragment instanceof jp.co.evbelio.globalchat.app.Fragment) {
                            jp.co.evbelio.globalchat.app.Fragment gcFragment = (jp.co.evbelio.globalchat.app.Fragment) fragment;
                            gcFragment.onBackPressed();
                        } else {
                            super.onBackPressed();
                        }
                    } else {
                        super.onBackPressed();
                    }
                } else {
                    if (fragment instanceof jp.co.evbelio.globalchat.app.Fragment) {
                        jp.co.evbelio.globalchat.app.Fragment gcFragment = (jp.co.evbelio.globalchat.app.Fragment) fragment;
                        gcFragment.onBackPressed();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(UserChatActivity.class.getName(), "onDestroy");
        // Unbinds drawables under the drawer layout and empties Glide's memory cache before the
        // activity is torn down, then asks for a garbage collection.
        ViewCompat.unbindDrawableWithAllViews(findViewById(R.id.drawer_layout));
        Glide.get(this).clearMemory();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory and trim callbacks are passed on to Glide so its memory cache shrinks as the
        // system requests.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }
}
