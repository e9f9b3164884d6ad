/*
 * Covers interstitials from loading to close: HTML and VAST ads, the countdown and skip timing
 * that setDefaults' JSON controls, back-key, auto-close and click-through endings, and the
 * VideoFile rules for VAST answers. Each case sets the kinds of answers the Vex server gives, in
 * order, launches, then starts the InterstitialActivity from the intent the game activity was
 * asked to start. Timing is checked by advancing the main looper clock in 100 ms steps and reading
 * the countdown and skip views; the outcome is read from the events list the delegate methods
 * fill.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.oblario.brandboost.util.VideoFile;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

public class InterstitialTest extends VexTestCase {
    /**
     * Kept so tests can pause and resume the ad activity, as leaving for a click-through and
     * coming back would.
     */
    private ActivityController<InterstitialActivity> controller;

    // Starts the activity that the interstitial asked Android for, as Android would.
    private InterstitialActivity startActivity() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so the ad is on screen on
        // return.
        controller = Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        return controller.get();
    }

    private Interstitial load(String... kinds) {
        // The kinds are answered one per request, so the interstitial works down the list until
        // one gives an ad.
        vex.interstitials = kinds;
        Interstitial interstitial = startAds().interstitial(this, false);
        // Loading ends in one of these two events, so either means it has finished.
        waitFor(() -> events.contains("ready") || events.contains("notAvailable"));
        return interstitial;
    }

    // Lets the clock run, a tenth of a second at a time, so that each countdown tick comes at its own time.
    private static void idle(int millis) {
        // Integer division drops any remainder: 4500 gives 45 steps, 150 gives just one.
        for (int x = 0; x < millis / 100; x++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void htmlInterstitialShowsCountsDownAndClosesWithTheSkipButton() {
        Interstitial interstitial = load("none", "html");
        // The last request is for the second kind and carries a numeric ord parameter; the first
        // kind was asked for once and passed over.
        assertTrue(vex.requests.get(vex.requests.size() - 1).matches("/interstitial/html\\?ord=\\d+"));
        assertEquals(1, count("/interstitial/none?ord="));

        interstitial.launch();
        InterstitialActivity ad = startActivity();
        // launch pauses the game before the activity reports it will display.
        assertEquals(Arrays.asList("ready", "pause", "willDisplay"), events);
        String page = shadowOf((WebView) ad.findViewById(ad.WEBVIEW_ID)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<script src=\"file://" + WTAds.sharedInstance.getMraidJavascriptPath() + "\">"));

        Button skip = find(ad.getWindow().getDecorView(), Button.class).get(0);
        TextView countdown = find(ad.getWindow().getDecorView(), InterstitialActivity.CountdownView.class).get(0);
        // The countdown ticks each second from the start; the skip button replaces it after skipDelay.
        assertEquals("Close in 5", countdown.getText().toString());
        // 5 at the start with a tick each second: after 4.5 s four ticks have passed, leaving 1.
        idle(4500);
        assertEquals("Close in 1", countdown.getText().toString());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // One more second passes the five-second mark; the skip button is shown and the countdown
        // removed from layout.
        idle(1000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        assertEquals(View.GONE, countdown.getVisibility());
        assertEquals("Close", skip.getText().toString());
        // Skip text is 18 sp: at xhdpi scaledDensity is 2, so 36 px.
        assertEquals(18 * ad.getResources().getDisplayMetrics().scaledDensity, skip.getTextSize(), 0.01);

        WebView web = ad.findViewById(ad.WEBVIEW_ID);
        // Each argument is sent inside double quotes, so the single quotes in it pass through
        // unchanged.
        new JsBridge(ad, web).sendToJs("ready", "a 'b'");
        assertEquals("javascript:sdkMessage(\"ready\",\"a 'b'\")", shadowOf(web).getLastLoadedUrl());

        // Skipping closes with reason 0, then the activity hides and the game resumes.
        skip.performClick();
        assertEquals(Arrays.asList("ready", "pause", "willDisplay", "closing0", "didHide", "resume"), events);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void urlListPassesOverEmptyAndNoAdAnswersAndTellsExhaustionOnce() {
        // No kind in this list yields an ad, so all three are requested and the failure reported
        // once.
        load("empty", "none", "missing");
        assertEquals(Arrays.asList("notAvailable"), events);
        assertEquals(3, count("/interstitial/"));
        // Extra time shows that no second notAvailable arrives.
        settle();
        assertEquals(Arrays.asList("notAvailable"), events);

        WTAds ads = new WTAds("Space Game", "Partner", "Site", "user-1", activity, null, this);
        // Asked right after construction, with nothing waited for, the SDK gives no interstitial.
        assertNull(ads.interstitial(this));
    }

    @Test
    public void activityClosesOnBackKeyAutoCloseAndClickThroughUnlessResumed() {
        Interstitial interstitial = load("html");
        // The JSON keys set the delays in seconds and whether the page stays open across a
        // click-through.
        interstitial.setDefaults("{\"skipDelay\": 10, \"countdownDelay\": 4, \"autoCloseDelay\": 3, \"resumeHtml\": true}");
        interstitial.launch();
        InterstitialActivity ad = startActivity();
        TextView countdown = find(ad.getWindow().getDecorView(), InterstitialActivity.CountdownView.class).get(0);

        // The countdown shows after countdownDelay; auto-close waits for the skip delay.
        idle(3500);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // Shown at 4.5 s, it counts toward the 10 s skip delay: 10 minus 4 ticks gives 6.
        assertEquals("Close in 6", countdown.getText().toString());

        // Back in the app after a click-through, the ad stays open with resumeHtml.
        WebView web = ad.findViewById(ad.WEBVIEW_ID);
        // The click-through leaves the ad through an ACTION_VIEW intent rather than loading in its
        // WebView.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, vex.getUrl() + "/landing");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // Pausing and resuming acts out the player leaving for the landing page and returning.
        controller.pause().resume();
        assertFalse(ad.isFinishing());
        idle(5000);
        // Within these five seconds the ad closes itself with reason 0.
        assertEquals(Arrays.asList("ready", "pause", "willDisplay", "closing0", "didHide", "resume"), events);

        // A touch cancels auto-close; the back key closes with 1 while the skip button is hidden.
        events.clear();
        // Turning resumeHtml off here also holds for the click-through case below.
        interstitial.setDefaults("{\"resumeHtml\": false}");
        // A fresh load is needed before each launch; the last case below shows a launch without
        // one has no content.
        interstitial.load();
        waitFor(() -> events.contains("ready"));
        interstitial.launch();
        ad = startActivity();
        web = ad.findViewById(ad.WEBVIEW_ID);
        // A touch on the page stops the auto-close, so 9.5 s later the ad is still open.
        web.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        idle(9500);
        assertFalse(ad.isFinishing());
        // The skip button is still hidden at 9.5 s of a 10 s delay, so back counts as an early
        // close with 1.
        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("ready", "pause", "willDisplay", "closing1", "didHide", "resume"), events);

        // Without resumeHtml a click-through closes the ad once the player is back.
        events.clear();
        interstitial.load();
        waitFor(() -> events.contains("ready"));
        interstitial.launch();
        ad = startActivity();
        web = ad.findViewById(ad.WEBVIEW_ID);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, vex.getUrl() + "/landing");
        // The player leaves and returns, which now finishes the activity with reason 0.
        controller.pause().resume();
        assertTrue(ad.isFinishing());
        assertTrue(events.contains("closing0"));

        // The back key closes an ad launched while it has no content.
        events.clear();
        interstitial.launch();
        // Launching again without load: no ready event, yet the activity opens and back still
        // closes it with 1.
        startActivity().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("pause", "willDisplay", "closing1", "didHide", "resume"), events);
    }

    @Test
    public void hiddenCountdownVideoLongerThanItsDelayAndNoSkipButtonShowAndClose() {
        // Without the countdown text the skip button still comes after skipDelay.
        Interstitial interstitial = load("html");
        // Empty countdownText and showSkipText false keep the countdown hidden the whole time.
        interstitial.setDefaults("{\"showSkipText\": false, \"skipDelay\": 2, \"countdownText\": \"\"}");
        interstitial.launch();
        InterstitialActivity ad = startActivity();
        Button skip = find(ad.getWindow().getDecorView(), Button.class).get(0);
        TextView countdown = find(ad.getWindow().getDecorView(), InterstitialActivity.CountdownView.class).get(0);
        idle(1500);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        assertEquals(View.INVISIBLE, skip.getVisibility());
        // Between 1.5 s and 2.5 s the 2 s skip delay passes.
        idle(1000);
        assertEquals(View.VISIBLE, skip.getVisibility());
        skip.performClick();
        assertEquals(Arrays.asList("ready", "pause", "willDisplay", "closing0", "didHide", "resume"), events);

        // A 15-second video with a 20-second delay plays with no countdown and closes at its end.
        events.clear();
        vex.interstitials = new String[] { "vast" };
        // Launched without waiting for ready, so this case's events begin with pause.
        interstitial = startAds().interstitial(this, false);
        interstitial.setDefaults("{\"skipDelay\": 20, \"skipText\": \"\"}");
        interstitial.launch();
        InterstitialActivity video = startActivity();
        waitFor(() -> !find(video.getWindow().getDecorView(), VideoView.class).isEmpty());
        ShadowVideoView player = shadowOf(find(video.getWindow().getDecorView(), VideoView.class).get(0));
        // The test fires the prepared and completion listeners itself to mark the video's start
        // and end.
        player.getOnPreparedListener().onPrepared(null);
        countdown = find(video.getWindow().getDecorView(), InterstitialActivity.CountdownView.class).get(0);
        // After 14 s of a 15 s video the 20 s skip delay is still ahead, and the countdown stays
        // hidden.
        idle(14000);
        assertEquals(View.INVISIBLE, countdown.getVisibility());
        player.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("pause", "willDisplay", "closing0", "didHide", "resume"), events);

        // Without the skip button the back key closes with 1.
        events.clear();
        interstitial = load("html");
        // showSkip false leaves no Button in the activity.
        interstitial.setDefaults("{\"showSkip\": false}");
        interstitial.launch();
        ad = startActivity();
        assertTrue(find(ad.getWindow().getDecorView(), Button.class).isEmpty());
        ad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList("ready", "pause", "willDisplay", "closing1", "didHide", "resume"), events);
    }

    @Test
    public void vastInterstitialDownloadsCallsTheImpressionAndPlays() {
        // The expired and novideo answers are passed over; only the third kind is played.
        vex.interstitials = new String[] { "expired", "novideo", "vast" };
        Interstitial interstitial = startAds().interstitial(this, false);
        interstitial.launch();
        InterstitialActivity ad = startActivity();
        waitFor(() -> !find(ad.getWindow().getDecorView(), VideoView.class).isEmpty());

        assertEquals(Arrays.asList("pause", "willDisplay"), events);
        // All three kinds were requested, the video file downloaded once, and the impression URL
        // called once.
        assertEquals(3, count("/interstitial/"));
        assertEquals(1, count("/video.mp4"));
        waitFor(() -> count("/impression") == 1);

        VideoView video = find(ad.getWindow().getDecorView(), VideoView.class).get(0);
        ShadowVideoView player = shadowOf(video);
        // The download lands in the game's cache directory and is played from there.
        assertTrue(player.getVideoPath().startsWith(activity.getCacheDir().getPath()));
        player.getOnPreparedListener().onPrepared(null);
        TextView countdown = find(ad.getWindow().getDecorView(), InterstitialActivity.CountdownView.class).get(0);
        // Once prepared the countdown starts at 5.
        assertEquals("Close in 5", countdown.getText().toString());

        // A tap goes to the click-through; back in the app the video goes on.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // An ACTION_UP on the video opens the landing page.
        assertEquals(vex.getUrl() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        controller.pause().resume();
        // Unlike an HTML click-through with resumeHtml off, returning leaves the video ad open.
        assertFalse(ad.isFinishing());

        player.getOnCompletionListener().onCompletion(null);
        assertEquals(Arrays.asList("pause", "willDisplay", "closing0", "didHide", "resume"), events);

        // A failed download ends it as not available.
        events.clear();
        // A broken video download ends loading with notAvailable and nothing else.
        load("broken");
        assertEquals(Arrays.asList("notAvailable"), events);
    }

    @Test
    public void vastRulesReadTheDurationAndRejectMissingMediaAndExpiredAnswers() throws Exception {
        String vast = "<VAST version=\"2.0\"><Ad><InLine><Creatives><Creative><Linear><Duration>00:01:05.500</Duration>"
            + "<MediaFiles><MediaFile type=\"video/webm\">http://a/v.webm</MediaFile><MediaFile type=\"video/mp4\">http://a/v.mp4"
            + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
        // 00:01:05.500 is 60 + 5 seconds; the fraction is dropped, giving 65.
        assertEquals(65, new VideoFile(activity, vast, null).getDuration());
        assertTrue(VideoFile.isVideo(vast));
        assertFalse(VideoFile.isExpired(vast));

        try {
            // With the mp4 entry retyped as ogg, neither remaining type is taken and the
            // constructor throws IllegalArgumentException.
            new VideoFile(activity, vast.replace("video/mp4", "video/ogg"), null);
            throw new AssertionError("a VAST answer without a playable media file was taken");
        } catch (IllegalArgumentException expected) {
        }

        // Expires 0 counts as expired; 30 does not.
        assertTrue(VideoFile.isExpired(vast.replace("<Creatives>", "<Expires>0</Expires><Creatives>")));
        assertFalse(VideoFile.isExpired(vast.replace("<Creatives>", "<Expires>30</Expires><Creatives>")));
    }
}
