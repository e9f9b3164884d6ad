/*
 * Follows one banner through loading, a timed refresh, a tapped link and unregistering, checking
 * the requests the Vex server saw and the pause and resume events the game got.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class AdViewTest extends VexTestCase {

    @Test
    public void bannerShowsRefreshesAndOpensTheBrowserOverThePausedGame() {
        Hashtable<String, String> userInfo = new Hashtable<String, String>();
        // The space in the value arrives form-encoded as a plus in the banner query.
        userInfo.put("level", "3 up");
        WTAds ads = new WTAds("Space Game", "Partner", "Site", "user-1", activity, userInfo, this);
        AdView banner = ads.registerAdView(WTAdsAPI.AdSizes.AdSize300x250, "p1", null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);

        waitFor(() -> banner.getChildCount() > 0 && ads.getButton(WTAds.FORWARD_BUTTON) != null);
        WebView web = (WebView) banner.getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("Banner 300x250 for placement p1"));
        assertTrue(shadow.getLastLoadDataWithBaseURL().data.contains("file://" + ads.getMraidJavascriptPath()));
        assertEquals(300, web.getLayoutParams().width);
        // The placement ID goes into the query as adId after the site and user info.
        assertEquals(1, count("/banner/300x250?site=Site&level=3+up&adId=p1"));

        // Thirty seconds of main-looper time fire the refresh, which makes a second banner
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> count("/banner/") == 2);

        // Calling the client directly acts as a tap on a link inside the ad.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, vex.getUrl() + "/landing");
        BrowserWindow browser = find(ads.getBaseLayout(), BrowserWindow.class).get(0);
        assertEquals(Arrays.asList("pause"), events);
        ShadowWebView page = shadowOf(find(browser, WebView.class).get(0));
        assertEquals(vex.getUrl() + "/landing", page.getLastLoadedUrl());

        // Back, forward, refresh and close, in layout order.
        page.pushEntryToHistory(vex.getUrl() + "/landing");
        page.pushEntryToHistory(vex.getUrl() + "/landing?page=2");
        List<ImageButton> buttons = find(browser, ImageButton.class);
        buttons.get(0).performClick();
        buttons.get(1).performClick();
        buttons.get(2).performClick();
        // Each of the first three buttons calls its WebView method exactly once.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(page.getGoBackInvocations(), page.getGoForwardInvocations(), page.getReloadInvocations()));
        // Close takes the browser off its layout and resumes the game.
        buttons.get(3).performClick();
        assertNull(browser.getParent());
        assertEquals(Arrays.asList("pause", "resume"), events);

        // A null placement leaves adId out of this banner's query.
        AdView second = ads.registerAdView(WTAdsAPI.AdSizes.AdSize728x90, null, null);
        ads.unregisterAdView(banner);
        assertNull(banner.getParent());
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // Moving to a new activity moves the SDK's base layout into that activity's content view.
        ads.setActivity(next);
        assertEquals(next.findViewById(android.R.id.content), ads.getBaseLayout().getParent());
        // After two more minutes the unregistered banner has made no further request and the new
        // one exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        assertEquals(2, count("/banner/300x250"));
        assertEquals(1, count("/banner/728x90?site=Site&level=3+up"));
        assertEquals(0, count("/banner/728x90?site=Site&level=3+up&adId"));
    }
}
