/*
 * Normalizes text by converting full-width characters to half-width, transliterating the result
 * into Latin letters and lowercasing it, using ICU transforms created on each call.
 */
package jp.co.evbelio.globalchat.utils;

import com.ibm.icu.text.Transliterator;

public class StringUtils {

    public static String getKanaString(String string) {
        Transliterator transFullToHalf = Transliterator.getInstance("Fullwidth-Halfwidth");
        String halfKanaStr = transFullToHalf.transliterate(string);
        Transliterator transToLatin = Transliterator.getInstance("Latin");
        halfKanaStr = transToLatin.transliterate(halfKanaStr);
        return halfKanaStr.toLowerCase();
    }

}
