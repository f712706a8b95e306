/*
 * Shows the settings screen and keeps it in step with the user's stored data and the server. On
 * create it loads the preference layout, shows the current language as the list's value and
 * summary, ticks the notification checkboxes from the current user's settings, and wires the FAQ
 * and EULA entries to open a web view fragment. While resumed, a preferences listener reacts to
 * edits: a language change refreshes the summary, and any other change is sent to the server as a
 * notification setting and, once the call completes, copied into the current user.
 */
package jp.co.evbelio.globalchat.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.preference.PreferenceFragment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = "SettingsFragment";

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen must be inflated before any findPreference below, which would otherwise
        // return null.
        addPreferencesFromResource(R.xml.settings);

        // Needed for onCreateOptionsMenu to be called, where the notification action is hidden.
        setHasOptionsMenu(true);

        final Context context = getActivity().getApplicationContext();
        String lang = LanguageManager.getCurrentLanguage(context);
        ListPreference list_preference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.key_current_language));
        // The change listener is only registered in onResume, so setting the value here does not
        // refresh the summary; that is done by hand next.
        list_preference.setValue(lang);
        changeCurrentLanguage();

        // 設定内容を画面に反映する
        User user = User.currentUser(context);
        if (user != null && user.getNotification_settings() != null) {
            for (NotificationSetting notification : user.getNotification_settings()) {
                int type = notification.getNotify_type();
                Log.d(TAG, "type/is_on: " + type + "/" + notification.is_on());
                // Type codes 1, 2 and 3 map to the private message, posts in your topic and
                // replies to your posts checkboxes, the same codes the change listener sends;
                // other codes are skipped.
                switch (type) {
                    case 1:
                        ((CheckBoxPreference) findPreference(
                                getString(R.string.key_notification_private_message))
                        ).setChecked(notification.is_on());
                        break;
                    case 2:
                        ((CheckBoxPreference) findPreference(
                                getString(R.string.key_notification_posts_in_your_topic))
                        ).setChecked(notification.is_on());
                        break;
                    case 3:
                        ((CheckBoxPreference) findPreference(
                                getString(R.string.key_notification_replies_to_your_posts))
                        ).setChecked(notification.is_on());
                        break;
                }
            }
        }
        Preference faq = findPreference("settings_faq");
        faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // FAQ 画面に遷移する。
                Fragment fragment = SettingsWebviewFragment.newInstance(getString(R.string.settings_faq_path));
                FragmentManager fragmentManager = SettingsFragment.this.getActivity().getSupportFragmentManager();
                // replace swaps this screen out of the container, and addToBackStack lets Back
                // return to it.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });

        Preference eula = findPreference("settings_eula");
        eula.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // EULA 画面に遷移する。
                Fragment fragment = SettingsWebviewFragment.newInstance(getString(R.string.settings_eula_path));
                FragmentManager fragmentManager = SettingsFragment.this.getActivity().getSupportFragmentManager();
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment)
                        .addToBackStack(null)
                        .commit();
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Registered only while resumed, so edits made on screen reach the listener; onPause
        // removes the same instance.
        sharedPreferences.registerOnSharedPreferenceChangeListener(onPreferenceChangeListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(onPreferenceChangeListener);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.action_notification).setVisible(false);
    }

    /**
     * Kept in a field because shared preferences hold listeners only weakly and unregistering
     * needs the very instance that was registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            final Context context = getActivity().getApplicationContext();
            // For the language key only the summary is refreshed; nothing is sent to the server.
            if (getString(R.string.key_current_language).equals(key)) {
                changeCurrentLanguage();
            } else {

                final int finalNotifyType;
                User user = User.currentUser(context);

                int notifyType = 0;
                // The changed key is taken to name a checkbox; its isChecked is read again when
                // the call completes.
                final CheckBoxPreference checkboxPreference = (CheckBoxPreference) findPreference(key);
                // Maps the key back to the codes used in onCreate, e.g. the replies key gives 3; a
                // key matching none of the three leaves the code at 0.
                if (getString(R.string.key_notification_private_message).equals(key)) {
                    notifyType = 1;
                } else if (getString(R.string.key_notification_posts_in_your_topic).equals(key)) {
                    notifyType = 2;
                } else if (getString(R.string.key_notification_replies_to_your_posts).equals(key)) {
                    notifyType = 3;
                }
                // A final copy because the anonymous observer can only capture final locals, and
                // notifyType is reassigned above.
                finalNotifyType = notifyType;

                /**
                 * 通知設定処理
                 */
                ApiClient.getInstance(context).setNotificationSetting(notifyType, user, checkboxPreference.isChecked())
                        .subscribe(new Observer<Response<NotificationSetting>>() {
                            @Override
                            public void onCompleted() {
                                // The local user is updated only after the call succeeds; on
                                // failure only a toast is shown.
                                User user = User.currentUser(context);
                                user.setNotification_settings(finalNotifyType, checkboxPreference.isChecked());
                            }

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(context, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onNext(Response<NotificationSetting> response) {
                            }
                        });
            }
        }
    };

    private void changeCurrentLanguage() {
        ListPreference list_preference = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.key_current_language));
        // Shows the readable entry for the stored value as the summary.
        list_preference.setSummary(list_preference.getEntry());
    }

}
