/*
 * Reads and writes app settings in the context's default shared preferences through static
 * overloads per value type. Most overloads take a string resource id as the key and store under
 * that resource's text; the getString and set overloads with a String key use it as given. Getters
 * fall back to a literal, a caller value or a resource value, and every setter commits with apply.
 */
package jp.co.evbelio.globalchat.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * 設定情報の取得、保存を行います。
 */
public final class Settings {

    private Settings() {
    }

    /**
     * 文字列を取得します。
     */
    public static String getString(Context context, String key) {
        // Returns null when nothing has been stored under the key.
        return get(context).getString(key, null);
    }

    public static String getString(Context context, int key) {
        return getString(context, key, (String) null);
    }

    public static String getString(Context context, int key, int resId) {
        // The default is the text of string resource resId, looked up on every call even when a
        // stored value exists.
        return getString(context, key, context.getString(resId));
    }

    public static String getString(Context context, int key, String defValue) {
        return get(context).getString(getKey(context, key), defValue);
    }

    /**
     * 文字列を保存します。
     */
    public static void set(Context context, String key, String value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following get already sees the new value.
        editor.apply();
    }

    public static void set(Context context, int key, String value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putString(getKey(context, key), value);
        editor.apply();
    }

    /**
     * Int型、Dimen型の設定値を取得します。
     */
    public static int getInt(Context context, int key) {
        return getInt(context, key, 0);
    }

    public static int getIntWithDefaultId(Context context, int key, int defaultId) {
        // Here defaultId names an integer resource, not a string resource as in the other resId
        // overloads.
        return getInt(context, key, context.getResources().getInteger(defaultId));
    }

    public static int getInt(Context context, int key, int defValue) {
        return get(context).getInt(getKey(context, key), defValue);
    }

    public static int getDimen(Context context, int key, int resId) {
        // The default is the dimension resource converted to whole pixels for the current display,
        // so the same resource can give different defaults on different screens.
        return getInt(context, key, context.getResources().getDimensionPixelSize(resId));
    }

    /**
     * Int型の設定値を保存します。
     */
    public static void set(Context context, int key, int value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putInt(getKey(context, key), value);
        editor.apply();
    }

    /**
     * Long型の設定値を取得します。
     */
    public static long getLong(Context context, int key) {
        return getLong(context, key, 0L);
    }

    public static long getLong(Context context, int key, int resId) {
        // The string resource is parsed as a long before the lookup, so a resource that is not a
        // plain integer throws NumberFormatException even when a value is stored.
        return getLong(context, key, Long.parseLong(context.getString(resId)));
    }

    public static long getLong(Context context, int key, long defValue) {
        return get(context).getLong(getKey(context, key), defValue);
    }

    /**
     * Long型の設定値を保存します。
     */
    public static void set(Context context, int key, long value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putLong(getKey(context, key), value);
        editor.apply();
    }

    /**
     * Float型の設定値を取得します。
     */
    public static float getFloat(Context context, int key) {
        return getFloat(context, key, 0.0F);
    }

    public static float getFloat(Context context, int key, int resId) {
        // As with the long overload, the string resource is parsed up front and must hold a valid
        // float.
        return getFloat(context, key, Float.parseFloat(context.getString(resId)));
    }

    public static float getFloat(Context context, int key, float defValue) {
        return get(context).getFloat(getKey(context, key), defValue);
    }

    /**
     * Float型の設定値を保存します。
     */
    public static void set(Context context, int key, float value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putFloat(getKey(context, key), value);
        editor.apply();
    }

    /**
     * boolean型の設定値を取得します。
     */
    public static boolean getBool(Context context, int key) {
        return getBool(context, key, false);
    }

    public static boolean getBool(Context context, int key, int resId) {
        return getBool(context, key, context.getResources().getBoolean(resId));
    }

    public static boolean getBool(Context context, int key, boolean defValue) {
        // A value stored under the same key with another type makes the typed getter throw
        // ClassCastException, so each key should keep one type across these methods.
        return get(context).getBoolean(getKey(context, key), defValue);
    }

    /**
     * boolean型の設定値を保存します。
     */
    public static void set(Context context, int key, boolean value) {
        SharedPreferences.Editor editor = get(context).edit();
        editor.putBoolean(getKey(context, key), value);
        editor.apply();
    }

    private static SharedPreferences get(Context context) {
        // Every method goes through this, so all settings share the app's default preferences
        // file, the one preference screens write to by default.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String getKey(Context context, int resId) {
        // Turns a key resource id into the preference key text; an unknown id throws
        // Resources.NotFoundException.
        return context.getString(resId);
    }

}
