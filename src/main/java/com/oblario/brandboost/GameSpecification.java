package com.oblario.brandboost;

import android.net.Uri;

import com.oblario.brandboost.util.WtLocale;

/**
 * The partner, site and game that the Vex server knows the game by.
 */
public class GameSpecification {
    public final String partnerName;
    public final String siteName;
    public final String gameName;

    public GameSpecification(String partnerName, String siteName, String gameName) {
        this.partnerName = partnerName;
        this.siteName = siteName;
        this.gameName = gameName;
    }

    /**
     * The query that tells Vex the game, the user and the locale.
     */
    public String query(String userId) {
        return "partner=" + encode(partnerName) + "&site=" + encode(siteName) + "&game=" + encode(gameName) + "&user="
            + encode(userId) + "&locale=" + encode(WtLocale.getLocale());
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }
}
