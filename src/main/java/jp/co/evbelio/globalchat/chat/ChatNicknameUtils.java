/*
 * Turns a two-letter country code and a randomly picked nickname key into a delimited,
 * language-neutral string, and later turns such a string back into display text for the current
 * device. generateChatNickname draws a key from NICKNAMES and wraps it with the country code
 * between "!" marks; the caller appends a number. getLocalizedChatNickname splits that string and
 * gets a country name through LanguageManager. When the resolved language is English it uses an
 * adjective from COUNTRY_TO_ADJECTIVE instead, then maps the nickname key through NICKNAME_TO_ID
 * to a string resource. All three tables are built once in the static initializer and are
 * read-only afterwards.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.LanguageManager;

/**
 * Holds only static state and static methods; every lookup is an exact, case- and
 * spacing-sensitive string match, so country codes and nickname keys must match the table entries
 * character for character.
 */
public class ChatNicknameUtils {

    /**
     * Maps an uppercase two-letter country code to the English adjective placed before the
     * nickname; it is consulted only when the resolved language is "en", and a code missing here
     * falls back to LanguageManager's display name.
     */
    private static final Map<String, String> COUNTRY_TO_ADJECTIVE;
    /**
     * The pool of nickname keys that generateChatNickname draws from; each key is embedded in the
     * generated string, so none may contain "!" or the four-part split in getLocalizedChatNickname
     * no longer lines up.
     */
    private static final List<String> NICKNAMES;
    /**
     * Maps each nickname key to a string resource id; a key present in NICKNAMES but absent here
     * would make every nickname built from it localize to null.
     */
    private static final Map<String, Integer> NICKNAME_TO_ID;

    static {
        // Filled in place and then published only through the unmodifiable wrapper, so no code can
        // add or change codes after class initialization.
        Map<String, String> country_to_adjective = new HashMap<>();
        country_to_adjective.put("AD", "Andorran");
        country_to_adjective.put("AE", "Emirati");
        country_to_adjective.put("AF", "Afghani");
        country_to_adjective.put("AG", "Antigua and Barbuda's");
        country_to_adjective.put("AI", "Anguillan");
        country_to_adjective.put("AL", "Albanian");
        country_to_adjective.put("AM", "Armenian");
        country_to_adjective.put("AO", "Angolan");
        country_to_adjective.put("AQ", "Antarctican");
        country_to_adjective.put("AR", "Argentine");
        country_to_adjective.put("AS", "American Samoan");
        country_to_adjective.put("AT", "Austrian");
        country_to_adjective.put("AU", "Australian");
        country_to_adjective.put("AW", "Aruban");
        country_to_adjective.put("AX", "Åland Islander");
        country_to_adjective.put("AZ", "Azerbaijani");
        country_to_adjective.put("BA", "Bosnian");
        country_to_adjective.put("BB", "Barbadian");
        country_to_adjective.put("BD", "Bangladeshi");
        country_to_adjective.put("BE", "Belgian");
        country_to_adjective.put("BF", "Burkinabe");
        country_to_adjective.put("BG", "Bulgarian");
        country_to_adjective.put("BH", "Bahraini");
        country_to_adjective.put("BI", "Burundian");
        country_to_adjective.put("BJ", "Beninese");
        country_to_adjective.put("BL", "Saint Barthélemy's");
        country_to_adjective.put("BM", "Bermudan");
        country_to_adjective.put("BN", "Bruneian");
        country_to_adjective.put("BO", "Bolivian");
        country_to_adjective.put("BQ", "Caribbean Netherlands's");
        country_to_adjective.put("BR", "Brazilian");
        country_to_adjective.put("BS", "Bahaman");
        country_to_adjective.put("BT", "Bhutanese");
        country_to_adjective.put("BV", "Bouvet Island's");
        country_to_adjective.put("BW", "Botswana");
        country_to_adjective.put("BY", "Belarusian");
        country_to_adjective.put("BZ", "Belizean");
        country_to_adjective.put("CA", "Canadian");
        country_to_adjective.put("CC", "Cocos Island");
        country_to_adjective.put("CD", "Congolese");
        country_to_adjective.put("CF", "Central African");
        // Several codes share one adjective, for example CD and CG both give "Congolese", so the
        // adjective alone cannot be mapped back to a single code.
        country_to_adjective.put("CG", "Congolese");
        country_to_adjective.put("CH", "Swiss");
        country_to_adjective.put("CI", "Ivoirian");
        country_to_adjective.put("CK", "Cook Islander");
        country_to_adjective.put("CL", "Chilean");
        country_to_adjective.put("CM", "Cameroonian");
        country_to_adjective.put("CN", "Chinese");
        country_to_adjective.put("CO", "Colombian");
        country_to_adjective.put("CR", "Costa Rican");
        country_to_adjective.put("CU", "Cuban");
        country_to_adjective.put("CV", "Cape Verdean");
        country_to_adjective.put("CW", "Curaçaoan");
        country_to_adjective.put("CX", "Christmas Island");
        country_to_adjective.put("CY", "Cypriot");
        country_to_adjective.put("CZ", "Czech");
        country_to_adjective.put("DE", "German");
        country_to_adjective.put("DJ", "Djiboutian");
        country_to_adjective.put("DK", "Danish");
        country_to_adjective.put("DM", "Dominican");
        country_to_adjective.put("DO", "Dominican");
        country_to_adjective.put("DZ", "Algerian");
        country_to_adjective.put("EC", "Ecuadorian");
        country_to_adjective.put("EE", "Estonian");
        country_to_adjective.put("EG", "Egyptian");
        country_to_adjective.put("EH", "Sahrawi");
        country_to_adjective.put("ER", "Eritrean");
        country_to_adjective.put("ES", "Spanish");
        country_to_adjective.put("ET", "Ethiopian");
        country_to_adjective.put("FI", "Finnish");
        country_to_adjective.put("FJ", "Fijian");
        country_to_adjective.put("FK", "Falkland Island");
        country_to_adjective.put("FM", "Micronesian");
        country_to_adjective.put("FO", "Faroese");
        country_to_adjective.put("FR", "French");
        country_to_adjective.put("GA", "Gabonese");
        country_to_adjective.put("GB", "British");
        country_to_adjective.put("GD", "Grenadian");
        country_to_adjective.put("GE", "Georgian");
        country_to_adjective.put("GF", "Guianese");
        country_to_adjective.put("GG", "Channel Islander");
        country_to_adjective.put("GH", "Ghanaian");
        country_to_adjective.put("GI", "Gibraltar");
        country_to_adjective.put("GL", "Greenlandic");
        country_to_adjective.put("GM", "Gambian");
        country_to_adjective.put("GN", "Guinean");
        country_to_adjective.put("GP", "Guadeloupian");
        country_to_adjective.put("GQ", "Equatorial Guinean");
        country_to_adjective.put("GR", "Greek");
        country_to_adjective.put("GS", "South Georgian");
        country_to_adjective.put("GT", "Guatemalan");
        country_to_adjective.put("GU", "Guamanian");
        country_to_adjective.put("GW", "Bissau-Guinean");
        country_to_adjective.put("GY", "Guyanese");
        // HK and MO reuse CN's adjective, so an English reader sees the same "Chinese" prefix for
        // all three codes.
        country_to_adjective.put("HK", "Chinese");
        country_to_adjective.put("HM", "Heard Island and McDonald Islander");
        country_to_adjective.put("HN", "Honduran");
        country_to_adjective.put("HR", "Croatian");
        country_to_adjective.put("HT", "Haitian");
        country_to_adjective.put("HU", "Hungarian");
        country_to_adjective.put("ID", "Indonesian");
        country_to_adjective.put("IE", "Irish");
        country_to_adjective.put("IL", "Israeli");
        country_to_adjective.put("IM", "Manx");
        country_to_adjective.put("IN", "Indian");
        country_to_adjective.put("IO", "British");
        country_to_adjective.put("IQ", "Iraqi");
        country_to_adjective.put("IR", "Iranian");
        country_to_adjective.put("IS", "Icelandic");
        country_to_adjective.put("IT", "Italian");
        country_to_adjective.put("JE", "Jersey");
        country_to_adjective.put("JM", "Jamaican");
        country_to_adjective.put("JO", "Jordanian");
        country_to_adjective.put("JP", "Japanese");
        country_to_adjective.put("KE", "Kenyan");
        country_to_adjective.put("KG", "Kyrgyz");
        country_to_adjective.put("KH", "Cambodian");
        country_to_adjective.put("KI", "I-Kiribati");
        country_to_adjective.put("KM", "Comorian");
        country_to_adjective.put("KN", "Kittitian");
        country_to_adjective.put("KP", "North Korean");
        country_to_adjective.put("KR", "South Korean");
        country_to_adjective.put("KW", "Kuwaiti");
        country_to_adjective.put("KY", "Caymanian");
        country_to_adjective.put("KZ", "Kazakhstani");
        country_to_adjective.put("LA", "Laotian");
        country_to_adjective.put("LB", "Lebanese");
        country_to_adjective.put("LC", "Saint Lucian");
        country_to_adjective.put("LI", "Liechtenstein");
        country_to_adjective.put("LK", "Sri Lankan");
        country_to_adjective.put("LR", "Liberian");
        country_to_adjective.put("LS", "Lesotho");
        country_to_adjective.put("LT", "Lithuanian");
        country_to_adjective.put("LU", "Luxembourg");
        country_to_adjective.put("LV", "Latvian");
        country_to_adjective.put("LY", "Libyan");
        country_to_adjective.put("MA", "Moroccan");
        country_to_adjective.put("MC", "Monacan");
        country_to_adjective.put("MD", "Moldovan");
        country_to_adjective.put("ME", "Montenegrin");
        country_to_adjective.put("MF", "Saint Martin's");
        country_to_adjective.put("MG", "Malagasy");
        country_to_adjective.put("MH", "Marshallese");
        country_to_adjective.put("MK", "Macedonian");
        country_to_adjective.put("ML", "Malian");
        country_to_adjective.put("MM", "Burmese");
        country_to_adjective.put("MN", "Mongolian");
        country_to_adjective.put("MO", "Chinese");
        country_to_adjective.put("MP", "Northern Mariana Islands's");
        country_to_adjective.put("MQ", "Martinican");
        country_to_adjective.put("MR", "Mauritanian");
        country_to_adjective.put("MS", "Montserratian");
        country_to_adjective.put("MT", "Maltese");
        country_to_adjective.put("MU", "Mauritian");
        country_to_adjective.put("MV", "Maldivian");
        country_to_adjective.put("MW", "Malawian");
        country_to_adjective.put("MX", "Mexican");
        country_to_adjective.put("MY", "Malaysian");
        country_to_adjective.put("MZ", "Mozambican");
        country_to_adjective.put("NA", "Namibian");
        country_to_adjective.put("NC", "New Caledonian");
        country_to_adjective.put("NE", "Nigerien");
        country_to_adjective.put("NF", "Norfolk Islander");
        country_to_adjective.put("NG", "Nigerian");
        country_to_adjective.put("NI", "Nicaraguan");
        country_to_adjective.put("NL", "Dutch");
        country_to_adjective.put("NO", "Norwegian");
        country_to_adjective.put("NP", "Nepali");
        country_to_adjective.put("NR", "Nauruan");
        country_to_adjective.put("NU", "Niuean");
        country_to_adjective.put("NZ", "New Zealand");
        country_to_adjective.put("OM", "Omani");
        country_to_adjective.put("PA", "Panamanian");
        country_to_adjective.put("PE", "Peruvian");
        country_to_adjective.put("PF", "French Polynesian");
        country_to_adjective.put("PG", "Papua New Guinean");
        country_to_adjective.put("PH", "Philippine");
        country_to_adjective.put("PK", "Pakistani");
        country_to_adjective.put("PL", "Polish");
        country_to_adjective.put("PM", "French");
        country_to_adjective.put("PN", "Pitcairn Islander");
        country_to_adjective.put("PR", "Puerto Rican");
        country_to_adjective.put("PS", "Palestinian");
        country_to_adjective.put("PT", "Portuguese");
        country_to_adjective.put("PW", "Palauan");
        country_to_adjective.put("PY", "Paraguayan");
        country_to_adjective.put("QA", "Qatari");
        country_to_adjective.put("RE", "Reunionese");
        country_to_adjective.put("RO", "Romanian");
        country_to_adjective.put("RS", "Serbian");
        country_to_adjective.put("RU", "Russian");
        country_to_adjective.put("RW", "Rwandan");
        country_to_adjective.put("SA", "Saudi Arabian");
        country_to_adjective.put("SB", "Solomon Islander");
        country_to_adjective.put("SC", "Seychellois");
        country_to_adjective.put("SD", "Sudanese");
        country_to_adjective.put("SE", "Swedish");
        country_to_adjective.put("SG", "Singaporean");
        country_to_adjective.put("SH", "Saint Helenian");
        country_to_adjective.put("SI", "Slovenian");
        country_to_adjective.put("SJ", "Svalbard and Jan Mayen Islander");
        country_to_adjective.put("SK", "Slovakian");
        country_to_adjective.put("SL", "Sierra Leonean");
        country_to_adjective.put("SM", "Sammarinese");
        country_to_adjective.put("SN", "Senegalese");
        country_to_adjective.put("SO", "Somalian");
        country_to_adjective.put("SR", "Surinamese");
        country_to_adjective.put("SS", "South Sudanese");
        country_to_adjective.put("ST", "São Toméan");
        country_to_adjective.put("SV", "Salvadoran");
        country_to_adjective.put("SX", "Dutch");
        country_to_adjective.put("SY", "Syrian");
        country_to_adjective.put("SZ", "Swazi");
        country_to_adjective.put("TC", "Turks and Caicos Islands's");
        country_to_adjective.put("TD", "Chadian");
        country_to_adjective.put("TF", "French");
        country_to_adjective.put("TG", "Togolese");
        country_to_adjective.put("TH", "Thai");
        country_to_adjective.put("TJ", "Tajikistani");
        country_to_adjective.put("TK", "Tokelauan");
        country_to_adjective.put("TL", "Timorese");
        country_to_adjective.put("TM", "Turkmen");
        country_to_adjective.put("TN", "Tunisian");
        country_to_adjective.put("TO", "Tongan");
        country_to_adjective.put("TR", "Turkish");
        country_to_adjective.put("TT", "Trinidadian");
        country_to_adjective.put("TV", "Tuvaluan");
        country_to_adjective.put("TW", "Taiwanese");
        country_to_adjective.put("TZ", "Tanzanian");
        country_to_adjective.put("UA", "Ukrainian");
        country_to_adjective.put("UG", "Ugandan");
        country_to_adjective.put("UM", "American");
        // UM and US both produce "American".
        country_to_adjective.put("US", "American");
        country_to_adjective.put("UY", "Uruguayan");
        country_to_adjective.put("UZ", "Uzbekistani");
        country_to_adjective.put("VA", "Vatican City's");
        country_to_adjective.put("VC", "Vincentian");
        country_to_adjective.put("VE", "Venezuelan");
        country_to_adjective.put("VG", "Virgin Islander");
        country_to_adjective.put("VI", "Virgin Islander");
        country_to_adjective.put("VN", "Vietnamese");
        country_to_adjective.put("VU", "Ni-Vanuatu");
        country_to_adjective.put("WF", "Wallisian");
        country_to_adjective.put("WS", "Samoan");
        country_to_adjective.put("YE", "Yemeni");
        country_to_adjective.put("YT", "Mahoran");
        country_to_adjective.put("ZA", "South African");
        country_to_adjective.put("ZM", "Zambian");
        country_to_adjective.put("ZW", "Zimbabwean");
        COUNTRY_TO_ADJECTIVE = Collections.unmodifiableMap(country_to_adjective);

        // The list holds 40 keys, so each call of getRandomNickname picks any one with probability
        // 1/40; adding a key here also needs a matching entry in nickname_to_id below.
        List<String> nicknames = new ArrayList<>();
        nicknames.add("chat nickname jerk");
        nicknames.add("chat nickname lumberjack");
        nicknames.add("chat nickname commando");
        nicknames.add("chat nickname boxer");
        nicknames.add("chat nickname model");
        nicknames.add("chat nickname synthetic lifeform");
        nicknames.add("chat nickname wunderkind");
        nicknames.add("chat nickname dork");
        nicknames.add("chat nickname dingus");
        nicknames.add("chat nickname punk");
        nicknames.add("chat nickname troublemaker");
        nicknames.add("chat nickname cool kid");
        nicknames.add("chat nickname grump");
        nicknames.add("chat nickname sciencetician");
        nicknames.add("chat nickname legend");
        nicknames.add("chat nickname penguinologist");
        nicknames.add("chat nickname basement dweller");
        nicknames.add("chat nickname burglar");
        nicknames.add("chat nickname cutie pie");
        nicknames.add("chat nickname minister of waffles");
        nicknames.add("chat nickname royalty");
        nicknames.add("chat nickname blockhead");
        nicknames.add("chat nickname venus");
        nicknames.add("chat nickname genius");
        nicknames.add("chat nickname president");
        nicknames.add("chat nickname swine");
        nicknames.add("chat nickname celebrity");
        nicknames.add("chat nickname superhero");
        nicknames.add("chat nickname superstar");
        nicknames.add("chat nickname billionaire");
        nicknames.add("chat nickname mole person");
        nicknames.add("chat nickname dreamer");
        nicknames.add("chat nickname pirate");
        nicknames.add("chat nickname ambassador");
        nicknames.add("chat nickname image of beauty");
        nicknames.add("chat nickname yuppie");
        nicknames.add("chat nickname lazeabout");
        nicknames.add("chat nickname hipster");
        nicknames.add("chat nickname germ carrier");
        nicknames.add("chat nickname angel");
        NICKNAMES = Collections.unmodifiableList(nicknames);

        // Keys must equal the NICKNAMES strings exactly, spaces included, because lookup is by
        // string equality in a HashMap.
        Map<String, Integer> nickname_to_id = new HashMap<>();
        nickname_to_id.put("chat nickname jerk", R.string.chat_nickname_jerk);
        nickname_to_id.put("chat nickname lumberjack", R.string.chat_nickname_lumberjack);
        nickname_to_id.put("chat nickname commando", R.string.chat_nickname_commando);
        nickname_to_id.put("chat nickname boxer", R.string.chat_nickname_boxer);
        nickname_to_id.put("chat nickname model", R.string.chat_nickname_model);
        nickname_to_id.put("chat nickname synthetic lifeform", R.string.chat_nickname_synthetic_lifeform);
        nickname_to_id.put("chat nickname wunderkind", R.string.chat_nickname_wunderkind);
        nickname_to_id.put("chat nickname dork", R.string.chat_nickname_dork);
        nickname_to_id.put("chat nickname dingus", R.string.chat_nickname_dingus);
        nickname_to_id.put("chat nickname punk", R.string.chat_nickname_punk);
        nickname_to_id.put("chat nickname troublemaker", R.string.chat_nickname_troublemaker);
        nickname_to_id.put("chat nickname cool kid", R.string.chat_nickname_cool_kid);
        nickname_to_id.put("chat nickname grump", R.string.chat_nickname_grump);
        nickname_to_id.put("chat nickname sciencetician", R.string.chat_nickname_sciencetician);
        nickname_to_id.put("chat nickname legend", R.string.chat_nickname_legend);
        nickname_to_id.put("chat nickname penguinologist", R.string.chat_nickname_penguinologist);
        nickname_to_id.put("chat nickname basement dweller", R.string.chat_nickname_basement_dweller);
        nickname_to_id.put("chat nickname burglar", R.string.chat_nickname_burglar);
        nickname_to_id.put("chat nickname cutie pie", R.string.chat_nickname_cutie_pie);
        nickname_to_id.put("chat nickname minister of waffles", R.string.chat_nickname_minister_of_waffles);
        nickname_to_id.put("chat nickname royalty", R.string.chat_nickname_royalty);
        nickname_to_id.put("chat nickname blockhead", R.string.chat_nickname_blockhead);
        nickname_to_id.put("chat nickname venus", R.string.chat_nickname_venus);
        nickname_to_id.put("chat nickname genius", R.string.chat_nickname_genius);
        nickname_to_id.put("chat nickname president", R.string.chat_nickname_president);
        nickname_to_id.put("chat nickname swine", R.string.chat_nickname_swine);
        nickname_to_id.put("chat nickname celebrity", R.string.chat_nickname_celebrity);
        nickname_to_id.put("chat nickname superhero", R.string.chat_nickname_superhero);
        nickname_to_id.put("chat nickname superstar", R.string.chat_nickname_superstar);
        nickname_to_id.put("chat nickname billionaire", R.string.chat_nickname_billionaire);
        nickname_to_id.put("chat nickname mole person", R.string.chat_nickname_mole_person);
        nickname_to_id.put("chat nickname dreamer", R.string.chat_nickname_dreamer);
        nickname_to_id.put("chat nickname pirate", R.string.chat_nickname_pirate);
        nickname_to_id.put("chat nickname ambassador", R.string.chat_nickname_ambassador);
        nickname_to_id.put("chat nickname image of beauty", R.string.chat_nickname_image_of_beauty);
        nickname_to_id.put("chat nickname yuppie", R.string.chat_nickname_yuppie);
        nickname_to_id.put("chat nickname lazeabout", R.string.chat_nickname_lazeabout);
        nickname_to_id.put("chat nickname hipster", R.string.chat_nickname_hipster);
        nickname_to_id.put("chat nickname germ carrier", R.string.chat_nickname_germ_carrier);
        nickname_to_id.put("chat nickname angel", R.string.chat_nickname_angel);
        NICKNAME_TO_ID = Collections.unmodifiableMap(nickname_to_id);
    }

    // Builds the localizable form "!<country code>!<nickname key>!", to which a number is appended
    public static String generateChatNickname(Context context, String countryCode) {
        // For countryCode "JP" and key "chat nickname jerk" this returns "!JP!chat nickname
        // jerk!", which after the caller appends 42 reads "!JP!chat nickname jerk!42". The country
        // code must not contain "!" either, or the reading side splits into more than four parts.
        return "!" + countryCode + "!" + getRandomNickname(context) + "!";
    }

    /**
     * Returns the display form of a string built by generateChatNickname plus its number, or null
     * when the string does not have the expected shape, the country name comes out null or empty,
     * or the nickname key is unknown; localizable must not be null since split is called on it
     * directly.
     */
    public static String getLocalizedChatNickname(Context context, String localizable) {
        // Stays null unless every check below passes, so callers must handle a null result.
        String chatNickname = null;
        // Splitting "!JP!chat nickname jerk!42" gives ["", "JP", "chat nickname jerk", "42"]; the
        // leading "!" yields an empty first element that is ignored. String.split drops trailing
        // empty strings, so a string with nothing after the last "!" gives only three parts.
        List<String> strings = Arrays.asList(localizable.split("!"));
        // Exactly four parts are required: a missing number gives three and an extra "!" gives
        // five or more, and both cases return null.
        if (strings.size() == 4) {
            String countryCode = strings.get(1);
            String nickname = strings.get(2);
            // Passed through as text; nothing checks that it is numeric.
            String number = strings.get(3);

            // Computed for every language first; it remains the final prefix unless the English
            // branch below replaces it.
            String countryName = LanguageManager.sharedManager().getCountryDisplayName(context, countryCode);
            // Swaps in an adjective only when the language resolved from the device's default
            // locale is "en" and the code has an entry, so "JP" becomes "Japanese". The lookup is
            // case-sensitive, so "jp" keeps the display name.
            if (LanguageManager.getAvailableLanguage(Locale.getDefault().getLanguage()).equals("en")
                    && COUNTRY_TO_ADJECTIVE.containsKey(countryCode)) {
                countryName = COUNTRY_TO_ADJECTIVE.get(countryCode);
            }

            // TextUtils.isEmpty treats both null and "" as empty, so a country code that resolves
            // to no name also yields null.
            if (!TextUtils.isEmpty(countryName) && NICKNAME_TO_ID.containsKey(nickname)) {
                // No separator is inserted, so any spacing between country name, nickname and
                // number must come from the resource string itself: "!JP!chat nickname jerk!42" in
                // English becomes "Japanese" + the localized jerk text + "42". getString resolves
                // against the context's current configuration, so the same stored string reads
                // differently on devices set to different languages.
                chatNickname = countryName + context.getString(NICKNAME_TO_ID.get(nickname)) + number;
            }
        }
        return chatNickname;
    }

    /**
     * Returns one key chosen uniformly; nextInt(40) yields 0 to 39, so every index is valid.
     * NICKNAMES must stay non-empty, since nextInt throws IllegalArgumentException for a bound of
     * zero.
     */
    private static String getRandomNickname(Context context) {
        Random random = new Random();
        // Picks are independent of each other, so two calls may return the same key.
        return NICKNAMES.get(random.nextInt(NICKNAMES.size()));
    }

}
