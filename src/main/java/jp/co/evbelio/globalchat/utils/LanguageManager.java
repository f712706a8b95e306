/*
 * Keeps one lazily created instance listing the chat language codes, each with its name in its own
 * language and a flag country code, plus the device's known countries with localized names. The
 * constructor builds all of this once. It moves codes that match the device language to the front,
 * fills the language map, and then gathers countries from the locales the runtime offers. Lookups
 * turn a code into a name or a drawable id, trying a regional code's base part and then falling
 * back to a globe icon or a multilanguage label. Static helpers separately choose the UI language
 * from settings, out of three codes.
 */
package jp.co.evbelio.globalchat.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.settings.Settings;

public class LanguageManager {

    /**
     * Regional codes carry a hyphen ("en-GB", "zh-Hans"), and the display-name and flag lookups
     * split on it to reach a base code.
     */
    final public static String CODE_AR = "ar";
    final public static String CODE_CA = "ca";
    final public static String CODE_CS = "cs";
    final public static String CODE_DA = "da";
    final public static String CODE_DE = "de";
    final public static String CODE_EL = "el";
    final public static String CODE_EN = "en";
    final public static String CODE_EN_AU = "en-AU";
    final public static String CODE_EN_GB = "en-GB";
    final public static String CODE_ES = "es";
    final public static String CODE_ES_MX = "es-MX";
    final public static String CODE_FI = "fi";
    final public static String CODE_FR = "fr";
    final public static String CODE_HE = "he";
    final public static String CODE_HR = "hr";
    final public static String CODE_HU = "hu";
    final public static String CODE_ID = "id";
    final public static String CODE_IT = "it";
    final public static String CODE_JA = "ja";
    final public static String CODE_KO = "ko";
    final public static String CODE_MS = "ms";
    final public static String CODE_NB = "nb";
    final public static String CODE_NL = "nl";
    final public static String CODE_PL = "pl";
    final public static String CODE_PT = "pt";
    final public static String CODE_PT_PT = "pt-PT";
    final public static String CODE_RO = "ro";
    final public static String CODE_RU = "ru";
    final public static String CODE_SK = "sk";
    final public static String CODE_SV = "sv";
    final public static String CODE_TH = "th";
    final public static String CODE_TR = "tr";
    final public static String CODE_UK = "uk";
    final public static String CODE_VI = "vi";
    final public static String CODE_ZH_HANS = "zh-Hans";
    final public static String CODE_ZH_HANT = "zh-Hant";

    /**
     * Pairs a code with its native-language name and a lowercase country code that
     * getFlagImageByCountry turns into a drawable name. The fields are public and can be
     * reassigned.
     */
    public static class Language {
        public Language(String code, String name, String countryCode) {
            this.code = code;
            this.name = name;
            this.countryCode = countryCode;
        }
        public String code;
        public String name;
        public String countryCode;
    }

    /**
     * Set on the first sharedManager call and returned by every later one.
     */
    private static LanguageManager sharedInstance = null;

    /**
     * Display order of the supported codes. The constructor fills and reorders it, and
     * getLanguageNames and getLanguageCodes follow the same order.
     */
    private final List<String> languageCodes = new ArrayList<String>();
    /**
     * countryCodes and countryNames are parallel lists in ISO country order, and countryNameMap
     * maps the same codes to the same names.
     */
    private final List<String> countryCodes;
    private final List<String> countryNames;
    private final Map<String, String> countryNameMap;
    private final Map<String, Language> languageMap;

    public static LanguageManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new LanguageManager();
        }
        return sharedInstance;
    }

    private LanguageManager() {

        languageCodes.add(CODE_JA);
        languageCodes.add(CODE_KO);
        languageCodes.add(CODE_EN);
        languageCodes.add(CODE_ZH_HANT);
        languageCodes.add(CODE_ZH_HANS);
        languageCodes.add(CODE_ES);
        languageCodes.add(CODE_FR);
        languageCodes.add(CODE_DE);
        languageCodes.add(CODE_NL);
        languageCodes.add(CODE_IT);
        languageCodes.add(CODE_PT);
        languageCodes.add(CODE_PT_PT);
        languageCodes.add(CODE_DA);
        languageCodes.add(CODE_FI);
        languageCodes.add(CODE_NB);
        languageCodes.add(CODE_SV);
        languageCodes.add(CODE_RU);
        languageCodes.add(CODE_PL);
        languageCodes.add(CODE_TR);
        languageCodes.add(CODE_UK);
        languageCodes.add(CODE_AR);
        languageCodes.add(CODE_HR);
        languageCodes.add(CODE_CS);
        languageCodes.add(CODE_EL);
        languageCodes.add(CODE_HE);
        languageCodes.add(CODE_RO);
        languageCodes.add(CODE_SK);
        languageCodes.add(CODE_TH);
        languageCodes.add(CODE_ID);
        languageCodes.add(CODE_MS);
        languageCodes.add(CODE_EN_GB);
        languageCodes.add(CODE_CA);
        languageCodes.add(CODE_HU);
        languageCodes.add(CODE_VI);
        languageCodes.add(CODE_ES_MX);
        languageCodes.add(CODE_EN_AU);

        // Moves every code that starts with the device language to the front, keeping their
        // relative order. For example, with device language "en" the matches are en, en-GB and
        // en-AU. They are removed and reinserted at indexes 0, 1 and 2, so the list begins en,
        // en-GB, en-AU, ja, ko.
        int index = 0;
        String defaultCode = Locale.getDefault().getLanguage();
        List<String> defaultCodes = new ArrayList<String>();

        for (String languageCode : languageCodes) {
            if (languageCode.startsWith(defaultCode)) {
                defaultCodes.add(languageCode);
            }
        }

        // Removing first means the reinsertion below does not duplicate codes. remove(Object)
        // drops the first equal element.
        for (String removeCode : defaultCodes) {
            languageCodes.remove(removeCode);
        }

        for (String addCode : defaultCodes) {
            languageCodes.add(index ++, addCode);
        }

        // Holds one entry for each of the 36 codes added above, so getLanguageNames yields one
        // name per listed code.
        languageMap = new HashMap<String, Language>();
        languageMap.put(CODE_JA, new Language(CODE_JA, "日本語", "jp"));
        languageMap.put(CODE_KO, new Language(CODE_KO, "한국어", "kr"));
        languageMap.put(CODE_EN, new Language(CODE_EN, "English", "us"));
        languageMap.put(CODE_ZH_HANT, new Language(CODE_ZH_HANT, "中文（繁體中文）", "cn"));
        languageMap.put(CODE_ZH_HANS, new Language(CODE_ZH_HANS, "中文（简体中文）", "cn"));
        languageMap.put(CODE_ES, new Language(CODE_ES, "español", "es"));
        languageMap.put(CODE_FR, new Language(CODE_FR, "français", "fr"));
        languageMap.put(CODE_DE, new Language(CODE_DE, "Deutsch", "de"));
        languageMap.put(CODE_NL, new Language(CODE_NL, "Nederlands", "nl"));
        languageMap.put(CODE_IT, new Language(CODE_IT, "italiano", "it"));
        languageMap.put(CODE_PT, new Language(CODE_PT, "português", "pt"));
        languageMap.put(CODE_PT_PT, new Language(CODE_PT_PT, "português (Portugal)", "pt"));
        languageMap.put(CODE_DA, new Language(CODE_DA, "dansk", "dk"));
        languageMap.put(CODE_FI, new Language(CODE_FI, "suomi", "fi"));
        languageMap.put(CODE_NB, new Language(CODE_NB, "norsk bokmål", "no"));
        languageMap.put(CODE_SV, new Language(CODE_SV, "svenska", "se"));
        languageMap.put(CODE_RU, new Language(CODE_RU, "русский", "ru"));
        languageMap.put(CODE_PL, new Language(CODE_PL, "polski", "pl"));
        languageMap.put(CODE_TR, new Language(CODE_TR, "Türkçe", "tr"));
        languageMap.put(CODE_UK, new Language(CODE_UK, "українська", "ua"));
        languageMap.put(CODE_AR, new Language(CODE_AR, "العربية", "ae"));
        languageMap.put(CODE_HR, new Language(CODE_HR, "hrvatski", "hr"));
        languageMap.put(CODE_CS, new Language(CODE_CS, "čeština", "cz"));
        languageMap.put(CODE_EL, new Language(CODE_EL, "Ελληνικά", "gr"));
        languageMap.put(CODE_HE, new Language(CODE_HE, "עברית", "il"));
        languageMap.put(CODE_RO, new Language(CODE_RO, "română", "ro"));
        languageMap.put(CODE_SK, new Language(CODE_SK, "slovenčina", "sk"));
        languageMap.put(CODE_TH, new Language(CODE_TH, "ไทย", "th"));
        languageMap.put(CODE_ID, new Language(CODE_ID, "Bahasa Indonesia", "id"));
        languageMap.put(CODE_MS, new Language(CODE_MS, "Bahasa Melayu", "my"));
        languageMap.put(CODE_EN_GB, new Language(CODE_EN_GB, "English (United Kingdom)", "gb"));
        languageMap.put(CODE_CA, new Language(CODE_CA, "català", "es"));
        languageMap.put(CODE_HU, new Language(CODE_HU, "magyar", "hu"));
        languageMap.put(CODE_VI, new Language(CODE_VI, "Tiếng Việt", "vn"));
        languageMap.put(CODE_ES_MX, new Language(CODE_ES_MX, "español (México)", "mx"));
        languageMap.put(CODE_EN_AU, new Language(CODE_EN_AU, " English (Australia)", "au"));

        countryCodes = new ArrayList<String>();
        countryNames = new ArrayList<String>();
        countryNameMap = new HashMap<String, String>();

        // Keeps one locale per country; a later locale with the same country replaces an earlier
        // one.
        Map<String, Locale> locales = new HashMap<String, Locale>();

        for (Locale locale : Locale.getAvailableLocales()) {
            locales.put(locale.getCountry(), locale);
        }

        // Walking the ISO list keeps ISO order and drops countries that no available locale
        // carries. getDisplayCountry() names them in the default locale's language.
        for (String isoCode : Locale.getISOCountries()) {
            if (locales.containsKey(isoCode)) {
                Locale locale = locales.get(isoCode);
                countryCodes.add(locale.getCountry());
                countryNames.add(locale.getDisplayCountry());
                countryNameMap.put(locale.getCountry(), locale.getDisplayCountry());
            }
        }
    }

    /**
     * Each getter returns a new list, so callers cannot change the manager's internal lists.
     */
    public List<String> getCountryCodes() {
        return new ArrayList<String>(countryCodes);
    }

    public List<String> getCountryNames() {
        return new ArrayList<String>(countryNames);
    }

    public List<String> getLanguageCodes() {
        return new ArrayList<String>(languageCodes);
    }

    /**
     * Follows languageCodes order and skips any code that has no map entry.
     */
    public List<String> getLanguageNames() {
        List<String> languageNames = new ArrayList<String>();

        for (String languageCode : languageCodes) {
            Language language = languageMap.get(languageCode);
            if (language != null) {
                languageNames.add(language.name);
            }
        }

        return languageNames;
    }

    /**
     * Returns "" for a null or empty code, and null for a code that is not among the collected
     * countries.
     */
    public String getCountryDisplayName(Context c, String countryCode) {
        return TextUtils.isEmpty(countryCode) ? ""
                : countryNameMap.get(countryCode);
    }

    /**
     * Example: "en-US" is not in the map, so its part before the first hyphen, "en", is looked up
     * and gives "English". "zh-Hant" matches directly. Null, empty or unmatched codes get the
     * multilanguage string.
     */
    public String getLanguageDisplayName(Context c, String languageCode) {
        String name;
        if (TextUtils.isEmpty(languageCode)) {
            name = c.getString(R.string.common_multilanguage);
        } else {
            Language language = languageMap.get(languageCode);
            // indexOf > 0 requires text before the hyphen, so a code that starts with "-" is not
            // split.
            if (language == null && languageCode.indexOf("-") > 0) {
                // try again with the base language part
                String shortLang = languageCode.split("-")[0];
                language = languageMap.get(shortLang);
            }

            if (language != null) {
                // use our hard-code language names
                name = language.name;
            } else {
                // otherwise use the multilanguage label
                name = c.getString(R.string.common_multilanguage);
            }
        }

        return name;
    }

    /**
     * Starts from the globe icon and replaces it only when the code or its base part is known.
     * Example: "pt-BR" falls back to "pt", whose country "pt" resolves to the drawable "flag_pt".
     * If that drawable does not exist, the result is 0, not the globe.
     */
    public int getFlagImageByLanguage(Context c, String languageCode) {
        int flagId = R.drawable.top_globe_button;

        if (!TextUtils.isEmpty(languageCode)) {
            Language language = languageMap.get(languageCode);
            if (language == null && languageCode.indexOf("-") > 0) {
                // try again with the base language part
                String shortLang = languageCode.split("-")[0];
                language = languageMap.get(shortLang);
            }

            if (language != null) {
                flagId = getFlagImageByCountry(c, language.countryCode);
            }
        }

        return flagId;
    }

    /**
     * Example: "JP" becomes "flag_jp". getIdentifier returns 0 when no drawable has that name.
     * Locale.ROOT keeps lowercasing independent of the device locale, such as the Turkish dotted
     * and dotless i.
     */
    public int getFlagImageByCountry(Context c, String countryCode) {
        int flagId = 0;

        if (TextUtils.isEmpty(countryCode)) {
            flagId = R.drawable.top_globe_button;
        } else {
            String resourceName = "flag_" + countryCode.toLowerCase(Locale.ROOT);
            Resources resources = c.getResources();
            flagId = resources.getIdentifier(resourceName, "drawable", c.getPackageName());
        }

        return flagId;
    }

    /**
     * Tries the 128 variant first, for example "flag_jp_128", and falls back to the regular
     * "flag_jp" lookup when it is missing.
     */
    public int getLargeFlagImageByCountry(Context c, String countryCode) {
        int flagId = 0;

        if (TextUtils.isEmpty(countryCode)) {
            flagId = R.drawable.top_globe_button;
        } else {
            String resourceName = "flag_" + countryCode.toLowerCase(Locale.ROOT) + "_128";
            Resources resources = c.getResources();
            flagId = resources.getIdentifier(resourceName, "drawable", c.getPackageName());

            if (flagId == 0) {
                // no large flag image, use the regular size flag.
                flagId = getFlagImageByCountry(c, countryCode);
            }
        }

        return flagId;
    }

    /**
     * Static and independent of the shared instance, and builds a new list on each call. Its first
     * element, "en", is the fallback in getAvailableLanguage.
     */
    public static List<String> getAvailableLanguages() {
        ArrayList<String> langs = new ArrayList<>();
        langs.add(CODE_EN);
        langs.add(CODE_JA);
        langs.add(CODE_KO);
        return langs;
    }

    /**
     * Examples: "ko" stays "ko", while "fr" and null are not in the list and become "en".
     */
    public static String getAvailableLanguage(String lang) {
        List<String> langs = getAvailableLanguages();
        String defaultLang = langs.get(0);
        return langs.contains(lang) ? lang : defaultLang;
    }

    /**
     * A stored setting wins. When it is empty, the device language is used instead, and either way
     * the result is narrowed to en, ja or ko.
     */
    public static String getCurrentLanguage(Context c) {
        String lang = Settings.getString(c, R.string.key_current_language);
        if (TextUtils.isEmpty(lang)) {
            lang = Locale.getDefault().getLanguage();
        }
        return getAvailableLanguage(lang);
    }

}
