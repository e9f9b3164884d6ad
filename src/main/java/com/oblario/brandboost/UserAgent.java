package com.oblario.brandboost;

import android.os.Build;

import com.oblario.wtads.WTAdsAPI;

/**
 * The User-Agent that the SDK's requests and web views send.
 */
public class UserAgent {
    public static final String VALUE = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") WTAds/"
        + WTAdsAPI.VERSION;
}
