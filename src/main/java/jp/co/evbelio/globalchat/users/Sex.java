/*
 * Maps the integer sex code stored on a user to its display text, color resource and symbol.
 */
package jp.co.evbelio.globalchat.users;

import android.content.res.Resources;

import jp.co.evbelio.globalchat.R;

public enum Sex {

    UNKNOWN(0, R.string.common_sex_not_set, R.color.user_sex_not_set, "？"),
    MALE(1, R.string.common_sex_male, R.color.user_sex_male, "♂"),
    FEMALE(2, R.string.common_sex_female, R.color.user_sex_female, "♀");

    private int id;
    private int textResID;
    private int colorResID;
    private String symbol;

    Sex(int id, int textResID, int colorResID, String symbol) {
        this.id = id;
        this.textResID = textResID;
        this.colorResID = colorResID;
        this.symbol = symbol;
    }

    /**
     * Linear search over the constants. Any code other than 0, 1 or 2 yields UNKNOWN rather than
     * null, e.g. idOf(5).
     */
    public static Sex idOf(int id) {
        for (Sex value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public int getId() {
        return id;
    }

    public String getText(Resources res) {
        return res.getString(textResID);
    }

    public int getColor(Resources res) {
        return res.getColor(colorResID);
    }

    public String getSymbol() {
        return symbol;
    }
}
