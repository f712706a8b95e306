package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.analytics.HitBuilders;
import com.kii.cloud.storage.Kii;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.popup.TopicExpiredDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.TopicRemainDialogFragment;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.ViewCompat;

/**
 * Hosts the chat of one topic (ChatFragment), the public counterpart of UserChatActivity. The
 * topic's owner is offered to end it early (TopicRemainDialogFragment) or, once it has expired,
 * to delete it (TopicExpiredDialogFragment); both come back through onBackPressed.
 */
public class ChatActivity extends AppCompatActivity {

    private static final String EXTRA_EVENT_NAME = "extra_event_name";

    private Topic topic;

    public static void launch(Context context, Topic topic) {
        launch(context, topic, null);
    }

    /**
     * eventName says where the topic was opened from ("from_new", "from_feature", ...); it is
     * sent as an analytics event when the chat opens. Null sends nothing.
     */
    public static void launch(Context context, Topic topic, String eventName) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra(Messageable.EXTRA_MESSAGEABLE, topic);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Kii state is restored before anything else, as in UserChatActivity.
        Kii.onRestoreInstanceState(savedInstanceState);
        // The same host layout as the private chat: container for the chat, fullscreen_container
        // for the image and movie search. The title bar is part of ChatFragment's own layout.
        setContentView(R.layout.activity_user_chat);

        // The saved state takes priority over the launch intent after recreation.
        if (savedInstanceState != null) {
            topic = savedInstanceState.getParcelable(Messageable.EXTRA_MESSAGEABLE);
        } else {
            topic = getIntent().getParcelableExtra(Messageable.EXTRA_MESSAGEABLE);
        }

        FragmentManager manager = getSupportFragmentManager();
        // Tagged with the class name: the search result screens find the chat by this tag.
        if (manager.findFragmentByTag(ChatFragment.class.getName()) == null) {
            manager.beginTransaction()
                    .replace(R.id.container, ChatFragment.newInstance(topic), ChatFragment.class.getName())
                    .commit();
        }

        // Only on the first creation, so recreation neither counts the visit again nor reopens a
        // dismissed popup.
        if (savedInstanceState == null && topic != null) {
            sendOpenEvent(getIntent().getStringExtra(EXTRA_EVENT_NAME));
            showOwnerDialog();
        }
    }

    private void sendOpenEvent(String eventName) {
        if (eventName == null) {
            return;
        }
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("TopicPageView")
                .setAction(eventName)
                .setLabel(Long.toString(topic.getId()))
                .setValue(1);
        Application.tracker.setScreenName("PublicChat");
        Application.tracker.send(eventBuilder.build());
    }

    /**
     * For the topic's owner only: an expired topic offers its deletion, a running one the early
     * end. Information topics have no owner actions.
     */
    private void showOwnerDialog() {
        if (topic.is_information() || topic.getUser() == null
                || !topic.getUser().getUsername().equals(User.currentUser(getApplicationContext()).getUsername())) {
            return;
        }
        if (topic.getRemainingTime() == 0) {
            TopicExpiredDialogFragment.newInstance(topic)
                    .show(getSupportFragmentManager(), TopicExpiredDialogFragment.class.getName());
        } else {
            TopicRemainDialogFragment.newInstance(topic)
                    .show(getSupportFragmentManager(), TopicRemainDialogFragment.class.getName());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Kii.onSaveInstanceState(outState);
        outState.putParcelable(Messageable.EXTRA_MESSAGEABLE, topic);
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();

        ChatFragment chatFragment = (ChatFragment) fm.findFragmentByTag(ChatFragment.class.getName());
        if (chatFragment != null) {
            // The chat fragment gets the first chance: true means it closed its image or stamp
            // panel.
            if (chatFragment.onBackHanddle()) {
                return;
            }
        }

        if (fm.getBackStackEntryCount() > 0) {
            FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1);
            // Back stack entries are named with their fragment's tag (app Fragment's show helpers).
            Fragment fragment = fm.findFragmentByTag(backStackEntry.getName());

            if (fragment != null && fragment.getChildFragmentManager().getBackStackEntryCount() > 0) {
                // A fragment with its own child back stack hands the press to its top child.
                FragmentManager childManager = fragment.getChildFragmentManager();
                backStackEntry = childManager.getBackStackEntryAt(childManager.getBackStackEntryCount() - 1);
                fragment = childManager.findFragmentByTag(backStackEntry.getName());
            }

            if (fragment instanceof jp.co.evbelio.globalchat.app.Fragment) {
                ((jp.co.evbelio.globalchat.app.Fragment) fragment).onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Drawables are unbound and Glide's memory cache is cleared before super.onDestroy.
        ViewCompat.unbindDrawableWithAllViews(findViewById(R.id.drawer_layout));
        Glide.get(this).clearMemory();
        super.onDestroy();
    }
}
