/*
 * Drives the static BrandBoostWrapper entry points in the order a Unity game would call them. The
 * test reads back the messages that UnityPlayer.UnitySendMessage logs under the tag "Unity". Each
 * batch is taken with unity(), which clears the log so that every assertion sees only the messages
 * sent since the previous one.
 */
package com.obvaro.wtads;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.oblario.wtads.InterstitialActivity;
import com.oblario.wtads.VexTestCase;
import com.oblario.wtads.WTAds;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class BrandBoostWrapperTest extends VexTestCase {

    // What Unity received, since the last call.
    private List<String> unity() {
        List<String> messages = new ArrayList<String>();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }

        ShadowLog.clear();
        return messages;
    }

    @Test
    public void unityGameGetsTheCampaignTheItemAndTheInterstitial() {
        UnityPlayer.currentActivity = activity;
        // The device ID set here is the user value sent in the campaign query checked at the
        // waitFor below.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // The first interstitial served is the empty "none" page and the second is the html ad, so
        // the two showInterstitial calls take different paths.
        vex.interstitials = new String[] { "none", "html" };

        BrandBoostWrapper.showBrandBoost();
        // Showing before any game, partner or site name is set ends at once with code 2.
        assertEquals(Arrays.asList("BrandBoostManagerObject_pf: BrandBoostFinished 2"), unity());

        BrandBoostWrapper.setGameName("Space Game");
        BrandBoostWrapper.setPartnerName("Partner");
        BrandBoostWrapper.setSiteName("Site");
        BrandBoostWrapper.startBrandBoost();
        BrandBoostWrapper.showInterstitial();
        waitFor(() -> count("/brandboost/campaign?partner=Partner&site=Site&game=Space%20Game&user=device-1") == 1);
        settle();
        // The first interstitial is the empty page, so the game is only told to resume and never
        // to pause.
        assertEquals(Arrays.asList("AdSystemManager: ResumeGameJNI true"), unity());

        BrandBoostWrapper.checkForCampaign();
        BrandBoostWrapper.showBrandBoost();
        // Accepting the dialog reports the campaign, finishes with code 0 and opens the landing
        // page checked below.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("Unity").size() == 2);
        assertEquals(Arrays.asList("BrandBoostManagerObject_pf: ExistCampaign true", "BrandBoostManagerObject_pf: BrandBoostFinished 0"), unity());

        assertEquals(vex.getUrl() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        // The second interstitial waits until the MRAID script file exists.
        waitFor(() -> WTAds.sharedInstance.getMraidJavascriptPath() != null);
        BrandBoostWrapper.showInterstitial();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        // Pressing Back closes the ad activity; the batch that follows holds two pauses and three
        // resumes.
        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        assertEquals(Arrays.asList("AdSystemManager: PauseGameJNI true", "AdSystemManager: PauseGameJNI true",
            "AdSystemManager: ResumeGameJNI true", "AdSystemManager: ResumeGameJNI true", "AdSystemManager: ResumeGameJNI true"),
            unity());
    }
}
