/*
 * Format checks for landline numbers and email addresses using precompiled regular expressions.
 */
package kd.scm.common.util;

import java.util.regex.Pattern;

public class ValidateMatchUtil {

    /** Landline: optional area code (0 + 2-3 digits, optional "-"), 7-8 digits, optional extension. */
    private static final Pattern TEL = Pattern.compile("^(0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

    public static boolean isTel(String tel) {
        return TEL.matcher(tel).matches();
    }

    public static boolean isEmail(String email) {
        // The whole string must match: local part, "@", and a domain with at least one dot.
        return EMAIL.matcher(email).matches();
    }
}
