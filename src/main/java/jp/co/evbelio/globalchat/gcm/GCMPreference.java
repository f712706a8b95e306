package jp.co.evbelio.globalchat.gcm;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the GCM registration id in the app's private preferences.
 */
public class GCMPreference {

    private static final String PREFERENCE_KEY = "globalchat.private.gcm";
    private static final String REGISTRATION_ID_KEY = "globalchat.registration_id";

    private GCMPreference() {
    }

    /**
     * Called from a background thread, so the value is written with commit().
     */
    public static void setRegistrationId(Context context, String registrationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(REGISTRATION_ID_KEY, registrationId);
        editor.commit();
    }
}
