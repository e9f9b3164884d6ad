package com.oblario.wtads.network;

import android.content.Context;

import com.oblario.brandboost.GameSpecification;
import com.oblario.wtads.WTAds;

/**
 * Registers the game with the Vex server, which answers with the SDK's configuration JSON.
 */
public class MobileConfigFetcher extends JsonRequest {

    public MobileConfigFetcher(Context context, String gameName, String partnerName, String siteName, String userId, Callback callback,
                               boolean testMode) {
        super(context, WTAds.vexServerUrl + "/register?" + new GameSpecification(partnerName, siteName, gameName).query(userId), callback,
            true, testMode);
    }
}
