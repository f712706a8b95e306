/*
 * Keeps the people search filter, a sex and an optional country, in app settings through one
 * shared instance, reading and writing Settings on each call rather than caching values.
 * initialize must be given a context before any getter or setter, since every access passes that
 * context to Settings.
 */
package jp.co.evbelio.globalchat.people;

import android.content.Context;

import java.util.Locale;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.users.Sex;

/**
 * PeopleFragment の検索条件を管理します。
 */
public class PeopleSearchParameters {

    private static PeopleSearchParameters sharedInstance;

    public static PeopleSearchParameters sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PeopleSearchParameters();
        }
        return sharedInstance;
    }

    private Context context;

    public void initialize(Context c) {
        this.context = c;
    }

    /**
     * True when a sex other than UNKNOWN is chosen or region filtering is on.
     */
    public boolean isSetting() {
        return Sex.UNKNOWN != getSex() || isSelectRegion();
    }

    public Sex getSex() {
        return Sex.idOf(Settings.getInt(context, R.string.key_people_search_sex, Sex.UNKNOWN.getId()));
    }

    public void setSex(Sex sex) {
        Settings.set(context, R.string.key_people_search_sex, sex.getId());
    }

    public boolean isSelectRegion() {
        return Settings.getBool(context, R.string.key_people_search_select_region, false);
    }

    public void setSelectRegion(boolean value) {
        Settings.set(context, R.string.key_people_search_select_region, value);
    }

    /**
     * Falls back to the device locale's country when no region is stored. PeopleFragment sends it
     * only while isSelectRegion is true.
     */
    public String getRegion() {
        return Settings.getString(context, R.string.key_people_search_region, Locale.getDefault().getCountry());
    }

    public void setRegion(String countryCode) {
        Settings.set(context, R.string.key_people_search_region, countryCode);
    }
}
