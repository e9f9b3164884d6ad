/*
 * Gives each Robolectric test a fresh Vex server, the SDK pointed at it, and a game activity, and
 * records what the SDK tells the game as short strings in events. waitFor and settle run
 * main-looper tasks while real time lets the server's threads answer; tests then compare events
 * and the server's request log.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.oblario.vex.VexServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs each test against its own Vex stand-in, with a game activity, and records what the SDK tells the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class VexTestCase implements WTAdsDelegate, InterstitialDelegate {
    protected VexServer vex;
    protected Activity activity;
    /**
     * Filled in call order; each delegate method here adds at most one entry, and the browser
     * callbacks add none.
     */
    protected final List<String> events = new ArrayList<String>();

    @Before
    public void startVex() throws Exception {
        // Port 0 lets the system pick a free port; getUrl gives the address the SDK should use.
        vex = new VexServer(0);
        // A static field, so it must be set before any WTAds is made in the test.
        WTAds.vexServerUrl = vex.getUrl();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopVex() {
        if (WTAds.sharedInstance != null) {
            // Shuts down the shared SDK so it does not keep working into the next test.
            WTAds.sharedInstance.shutdown();
        }

        // The locale is static too; clearing it keeps one test's setting from reaching the next.
        WTAds.setLocale(null);
        vex.stop();
    }

    /**
     * Starts the SDK and waits until its config, button images and mraid script have arrived.
     */
    protected WTAds startAds() {
        final WTAds ads = new WTAds("Space Game", "Partner", "Site", "user-1", activity, null, this);
        waitFor(() -> ads.getMraidJavascriptPath() != null && ads.getButton(WTAds.CLOSE_BUTTON) != null && ads.getButton(WTAds.BACK_BUTTON) != null
            && ads.getButton(WTAds.REFRESH_BUTTON) != null && ads.getButton(WTAds.FORWARD_BUTTON) != null);
        return ads;
    }

    /**
     * Runs the main thread's tasks until the condition holds, for ten seconds at the most.
     */
    public static void waitFor(BooleanSupplier condition) {
        // Measured in real time, not the looper's clock, since answers come from other threads.
        long end = System.currentTimeMillis() + 10000;

        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the tasks already due without moving the looper clock forward.
            shadowOf(Looper.getMainLooper()).idle();

            try {
                // The short sleep gives server and network threads time to post their results.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets requests in flight arrive.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        // Spins waitFor for 300 ms so main-looper tasks keep running meanwhile.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    public int count(String requestPrefix) {
        int count = 0;

        // The server's threads add to this list, so it is read under its own lock.
        synchronized (vex.requests) {
            for (String request : vex.requests) {
                // A prefix match: "/interstitial/" counts every interstitial request.
                count += request.startsWith(requestPrefix) ? 1 : 0;
            }
        }

        return count;
    }

    /**
     * The views of a type under root, in layout order.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();

        // Root before children, depth first, which gives layout order.
        if (type.isInstance(root)) {
            found.add((T) root);
        }

        for (int x = 0; root instanceof ViewGroup && x < ((ViewGroup) root).getChildCount(); x++) {
            found.addAll(find(((ViewGroup) root).getChildAt(x), type));
        }

        return found;
    }

    @Override
    public void appShouldPause() {
        events.add("pause");
    }

    @Override
    public void appShouldResume() {
        events.add("resume");
    }

    @Override
    public void interstitialWillDisplay() {
        events.add("willDisplay");
    }

    @Override
    public void interstitialReady() {
        events.add("ready");
    }

    @Override
    public void interstitialDidHide() {
        events.add("didHide");
    }

    @Override
    public void interstitialClosing(int reason) {
        events.add("closing" + reason);
    }

    @Override
    public void interstitialAdNotAvailable() {
        events.add("notAvailable");
    }

    @Override
    public void browserWillDisplay() {
    }

    @Override
    public void browserDidHide() {
    }
}
