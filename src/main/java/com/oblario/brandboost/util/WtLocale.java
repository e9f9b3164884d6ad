package com.oblario.brandboost.util;

import java.util.Locale;

/**
 * The locale sent to the Vex server: the device's, such as en_US, until one is set.
 */
public class WtLocale {
    private static String locale = null;

    public static void setLocale(String lang) {
        locale = lang;
    }

    public static String getLocale() {
        return locale == null ? Locale.getDefault().toString() : locale;
    }
}
