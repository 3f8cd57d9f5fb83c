/*
 * Null-safe string checks: whole-text matches against a phone pattern and an email pattern, plus a
 * blank test that treats null as empty.
 */
package com.quarevan.snowexpo.utils;

import java.util.regex.Pattern;

public class ValidateUtils {
    // An 11-digit mainland mobile number: 1, then 3 to 9, then nine digits.
    private static final Pattern PHONE = Pattern.compile("1[3-9]\\d{9}");
    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

    public static boolean isPhone(String text) {
        return text != null && PHONE.matcher(text).matches();
    }

    public static boolean isEmpty(String text) {
        // trim makes whitespace-only text count as empty.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text).matches();
    }
}
