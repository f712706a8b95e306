package jp.co.evbelio.globalchat;

import android.content.Context;

import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.users.User;

/**
 * Keeps which first screen SplashActivity shows (tutorial, registration or the main screen) and
 * which screen hints (TutorialV2) have been shown. Unrelated to the older TutorialManager.
 */
public class TutorialV2Manager {

    public enum State {
        DEFAULT,
        TUTORIAL,
        REGISTRATION
    }

    /**
     * Screen hints, each shown once.
     */
    public enum TutorialV2 {
        GLOBE(R.string.key_tutorial_v2_globe),
        TOPICS(R.string.key_tutorial_v2_topics),
        USER_CHAT(R.string.key_tutorial_v2_user_chat);

        private final int key;

        TutorialV2(int key) {
            this.key = key;
        }

        public static boolean isFinish(Context c, TutorialV2 tutorial) {
            return Settings.getBool(c, tutorial.key, false);
        }

        public static void finish(Context c, TutorialV2 tutorial) {
            Settings.set(c, tutorial.key, true);
        }
    }

    /**
     * Created on first use and shared by the whole app.
     */
    private static TutorialV2Manager sharedInstance;

    public static TutorialV2Manager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new TutorialV2Manager();
        }
        return sharedInstance;
    }

    private Context context;

    /**
     * Must be called before currentState or setState. The first time, it stores TUTORIAL for a
     * fresh install, and DEFAULT for a user who already has an access token, i.e. registered with
     * an earlier version.
     */
    public void initialize(Context c) {
        this.context = c;
        if (Settings.getString(c, R.string.key_tutorial_v2_state) == null) {
            setState(User.currentUser(c).getAccessToken() != null ? State.DEFAULT : State.TUTORIAL);
        }
    }

    public State currentState() {
        return State.valueOf(Settings.getString(context, R.string.key_tutorial_v2_state, State.TUTORIAL.name()));
    }

    public void setState(State state) {
        Settings.set(context, R.string.key_tutorial_v2_state, state.name());
    }
}
