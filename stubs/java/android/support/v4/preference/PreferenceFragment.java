package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Stand-in for the unserved android.support.v4.preference.PreferenceFragment: a support Fragment
 * that shows framework (android.preference) preferences. {@link #addPreferencesFromResource}
 * inflates the preference XML through a framework PreferenceManager, whose
 * {@code PreferenceManager(Activity, int)} constructor and {@code inflateFromResource} are hidden
 * API but public in android-all. The screen is bound to a ListView, so a click on a row runs the
 * preference's own click: a CheckBoxPreference toggles, a ListPreference opens its choice dialog,
 * an OnPreferenceClickListener fires. Values are saved in the default SharedPreferences, whose
 * change listeners fire as usual.
 */
public class PreferenceFragment extends Fragment {

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        return listView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (preferenceScreen != null) {
            preferenceScreen.bind(listView);
        }
    }

    @Override
    public void onDestroyView() {
        listView = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        preferenceScreen = preferenceManager.inflateFromResource(getActivity(), preferencesResId, preferenceScreen);
        if (listView != null) {
            preferenceScreen.bind(listView);
        }
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }
}
