/*
 * Drives the plug-in from start to end on a Robolectric activity, printing each step and then
 * every message logged under the "Unity" tag since the previous step. WTAds.vexServerUrl and
 * UnityPlayer.currentActivity are shared static state, so both are set before the first
 * BrandBoostWrapper call. The order of calls matters: the campaign check and the pop-up come after
 * the config wait, and the interstitial is shown only after the grant. Background work and timed
 * UI are driven by hand: waitFor and settle run after the asynchronous steps, and the main
 * looper's clock is advanced with idleFor.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.oblario.vex.VexServer;
import com.oblario.wtads.AdView;
import com.oblario.wtads.InterstitialActivity;
import com.oblario.wtads.VexTestCase;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.WTAdsAPI;
import com.obvaro.wtads.BrandBoostWrapper;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Does the host's part, with Robolectric as the phone: starts the Vex stand-in, builds a game activity, calls the
 * plug-in as a Unity game would, registers one banner as an Android game would, and prints what Unity receives and
 * what is shown. It is no test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    private static void say(String text) {
        System.out.println(text);
    }

    // Prints what Unity has received since the last call.
    private static void unity() {
        // ShadowLog keeps every log item until it is cleared, so the clear below makes each call
        // print only the messages since the previous call.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            say("  Unity <- " + item.msg);
        }

        ShadowLog.clear();
    }

    @Test
    public void play() throws Exception {
        VexServer vex = new VexServer(0);
        // BrandBoost builds each request URL from this static field when the request is made, so
        // it has to be set before startBrandBoost.
        WTAds.vexServerUrl = vex.getUrl();
        say("Vex stand-in at " + vex.getUrl());

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
        UnityPlayer.currentActivity = game;

        say("showBrandBoost before startBrandBoost:");
        BrandBoostWrapper.showBrandBoost();
        unity();

        say("startBrandBoost, then showInterstitial before the config has arrived:");
        BrandBoostWrapper.setGameName("Space Game");
        BrandBoostWrapper.setPartnerName("Example Partner");
        BrandBoostWrapper.setSiteName("example-site");
        BrandBoostWrapper.startBrandBoost();
        BrandBoostWrapper.showInterstitial();
        // The wait ends once the shared WTAds instance reports an MRAID script path, which this
        // run takes as the sign that the config has arrived.
        VexTestCase.waitFor(() -> WTAds.sharedInstance.getMraidJavascriptPath() != null);
        VexTestCase.settle();
        unity();

        say("checkForCampaign:");
        BrandBoostWrapper.checkForCampaign();
        unity();

        say("showBrandBoost:");
        BrandBoostWrapper.showBrandBoost();
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        say("  shown: pop-up \"" + shadowOf(popup).getTitle() + "\"; the player taps \"" + popup.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "\"");
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        VexTestCase.settle();
        // getNextStartedActivity removes the intent that the tap started from the shadow's queue,
        // and getDataString is that intent's URI.
        say("  shown: the phone's browser at " + shadowOf(game).getNextStartedActivity().getDataString());
        unity();
        say("  Vex recorded the grant for " + vex.granted);

        say("showInterstitial:");
        BrandBoostWrapper.showInterstitial();
        // peek leaves the intent in the queue, so the get on the next line can still take it.
        VexTestCase.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Robolectric records started activities but doesn't create them, so the interstitial is
        // built here from its intent.
        InterstitialActivity ad = Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get();
        say("  shown: " + shadowOf((WebView) ad.findViewById(ad.WEBVIEW_ID)).getLastLoadDataWithBaseURL().data);
        // Sixty steps of 100 ms move the main looper's clock 6 seconds ahead, which runs the
        // delayed work posted for the countdown.
        for (int x = 0; x < 60; x++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        Button skip = VexTestCase.find(ad.getWindow().getDecorView(), Button.class).get(0);
        say("  after the countdown the player taps \"" + skip.getText() + "\" (shown: " + skip.isShown() + ")");
        skip.performClick();
        VexTestCase.settle();
        unity();

        say("a banner on the game's layout:");
        AdView banner = WTAds.sharedInstance.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "example-banner", null);
        ((ViewGroup) game.findViewById(android.R.id.content)).addView(banner);
        VexTestCase.waitFor(() -> banner.getChildCount() > 0);
        say("  shown: " + shadowOf((WebView) banner.getChildAt(0)).getLastLoadDataWithBaseURL().data);

        say("shutdown:");
        WTAds.sharedInstance.shutdown();
        // The request count is taken before the clock moves, so the printed difference counts only
        // the requests made after shutdown, for example 0 if nothing is sent.
        int requests = vex.requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        VexTestCase.settle();
        say("  banner still on the layout: " + (banner.getParent() != null) + "; requests to Vex in the minute after: "
            + (vex.requests.size() - requests));
        vex.stop();
    }
}
