/*
 * Checks whether text, after upper-casing and removing spaces and hyphens, is six characters:
 * either two letters then four digits, or four consonants then two digits.
 */
package cl.solrotec.isci.transportinspector.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlateValidator {

    public static boolean isValidPlate(String text) {
        if(text == null || text.equals("")) {
            return false;
        }
        text = text.toUpperCase().replaceAll("[ -]","");

        if(text.length() != 6) {
            return false;
        }
        // Excludes vowels and Q; for example, 'bb-cd 12' becomes BBCD12 and matches.
        String consonant = "[B-DF-HJ-NPR-TV-Z]";

        String antiguaFormat = "[A-Z]{2}[0-9]{4}";
        String nuevaFormat = consonant + "{4}[0-9]{2}";
        Pattern pat = Pattern.compile(antiguaFormat + "|" + nuevaFormat);

        Matcher mat = pat.matcher(text);
        return mat.matches();
    }
}
