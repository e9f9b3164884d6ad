/*
 * Tests WTAds and its helper classes under Robolectric against a local ad server. The tests cover
 * start-up registration and the config it yields, parsing of AdConfig defaults, rewriting of MRAID
 * script paths, nested pause and resume, shutdown part-way through work, and requests that fail
 * before they are sent. Each test uses the inherited activity, the server handle vex and the
 * shared events list. Each test then compares the exact request strings or event strings recorded
 * with the expected ones.
 */
package com.oblario.wtads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.wtads.network.NetworkRequest;
import com.oblario.wtads.network.VideoRequest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WTAdsTest extends VexTestCase {

    @Test
    public void startsUpWithTheVexConfig() throws Exception {
        // The locale is set statically before the instance starts, and the register query checked
        // below carries it as locale=fr_FR.
        WTAds.setLocale("fr_FR");
        WTAds ads = startAds();

        // The game name "Space Game" must reach the server as Space%20Game, which means a space is
        // encoded as %20 and not as "+".
        assertEquals("/register?partner=Partner&site=Site&game=Space%20Game&user=user-1&locale=fr_FR", vex.requests.get(0));

        for (int x = 0; x < WTAds.BUTTON_COUNT; x++) {
            assertEquals(48, ads.getButton(x).getWidth());
        }

        // The MRAID path names a real file, which is read whole as UTF-8 and must hold the
        // script's window.mraid object; the next line pins that file to the activity's files
        // directory.
        String script = new String(Files.readAllBytes(Paths.get(ads.getMraidJavascriptPath())), StandardCharsets.UTF_8);
        assertTrue(script.contains("window.mraid"));
        assertEquals(activity.getFilesDir(), Paths.get(ads.getMraidJavascriptPath()).getParent().toFile());
        // 400, "Close" and "Close in ##" are the cellBitrate and defaults values that VexServer
        // puts in its /register reply.
        assertEquals(400, ads.getCellBitRate());
        assertEquals("Close", ads.getDefaultSettings().getSkipText());
        assertEquals("Close in ##", ads.getDefaultSettings().getCountdownText());
    }

    @Test
    public void setDefaultsReadsEachKindClearsEmptyTextsAndIgnoresIllegalJson() {
        AdConfig config = new AdConfig();
        // The JSON mixes an int, a boolean and strings; an empty countdownText comes back as null,
        // and progressText, which the JSON does not name, keeps "Please wait...".
        config.setDefaults("{\"skipDelay\": 9, \"showSkip\": false, \"skipText\": \"Go\", \"countdownText\": \"\", \"gameType\": \"freeToPlay\"}");

        assertEquals(9, config.getSkipDelay());
        assertFalse(config.getShowSkip());
        assertEquals("Go", config.getSkipText());
        assertNull(config.getCountdownText());
        assertEquals("freeToPlay", config.getGameType());
        assertEquals("Please wait...", config.getProgressText());

        // Truncated JSON is dropped whole, so skipDelay stays 9 rather than becoming 3, and the
        // copy constructor carries the 9 over.
        config.setDefaults("{\"skipDelay\": 3,");
        assertEquals(9, config.getSkipDelay());
        assertEquals(9, new AdConfig(config).getSkipDelay());
    }

    @Test
    public void swapMraidToFileReplacesEveryQuotedScriptPath() throws Exception {
        WTAds ads = startAds();
        // The first script path is a full URL with MRAID.js in capitals, so the whole quoted value
        // is swapped regardless of case; the bare mraid.js inside the paragraph has no quote or
        // slash before it and stays unchanged.
        String html = "<script src=\"http://vex/js/MRAID.js\"></script><script src='mraid.js'></script><p>mraid.js</p>";

        assertEquals("<script src=\"file:///m.js\"></script><script src='file:///m.js'></script><p>mraid.js</p>",
            ads.swapMraidToFile(html, "file:///m.js", "\"mraid.js", "'mraid.js", "/mraid.js"));
        // The local file's own name holds the one searched for.
        FutureTask<String> swap = new FutureTask<String>(() -> ads.swapMraidToFile("<script src=\"mraid.js\"></script>", "file:///OblaRioMraid.js", "mraid.js"));
        // The swap runs on a daemon thread with a 10-second wait, so a swap that never ends fails
        // the test instead of hanging it; the expected result shows the new path inserted just
        // once.
        Thread thread = new Thread(swap);
        thread.setDaemon(true);
        thread.start();
        assertEquals("<script src=\"file:///OblaRioMraid.js\"></script>", swap.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void nestedPausesTellTheGameOnceEach() {
        WTAds ads = startAds();
        // Two pauses and then one resume leave the count at one, so the game hears "pause" once
        // and no "resume" yet.
        ads.pauseApp();
        ads.pauseApp();
        ads.resumeApp();
        assertEquals(Arrays.asList("pause"), events);

        ads.resumeApp();
        // The second resume brings the count to zero and sends "resume"; the third finds nothing
        // paused and adds no event.
        ads.resumeApp();
        assertEquals(Arrays.asList("pause", "resume"), events);
    }

    @Test
    public void shutdownStopsWhatRuns() {
        // Shut down while registering: the config that comes back starts nothing.
        new WTAds("Space Game", "Partner", "Site", "user-1", activity, null, this).shutdown();
        waitFor(() -> count("/register") == 1);
        settle();
        // The single request is the /register call itself, so nothing listed in the returned
        // config (banner, interstitial, mraid.js) was fetched.
        assertEquals(1, vex.requests.size());

        // With one "html" kind, the config lists a single interstitial URL, which serves a page
        // that loads mraid.js.
        vex.interstitials = new String[] { "html" };
        WTAds ads = startAds();
        AdView banner = ads.registerAdView(WTAdsAPI.AdSizes.AdSize320x50, "p1", null);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(banner);
        Interstitial interstitial = ads.interstitial(this, false);
        BrandBoost brandBoost = ads.brandBoost(true, new BrandBoostCallbacks() {
            @Override
            public boolean onBrandBoostCampaignReady(String itemName) {
                return true;
            }

            @Override
            public void onBrandBoostItemReady(String itemKey) {
            }

            @Override
            public void onBrandBoostClosed(ClosedReason reason) {
                events.add("closed " + reason);
            }

            @Override
            public void onBrandBoostHoverTapped() {
            }
        });
        // The wait covers all three pieces: the game's "ready" event, a BrandBoost campaign, and a
        // banner with its web content added.
        waitFor(() -> events.contains("ready") && brandBoost.isCampaignAvailable() && banner.getChildCount() > 0);

        ads.shutdown();
        int requests = vex.requests.size();
        // Five idle minutes go well past the 30-second refresh in the register reply, so any timer
        // still alive after shutdown would add requests to the count.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        settle();

        assertEquals(requests, vex.requests.size());
        assertNull(banner.getParent());
        // No "closed ..." entry appears, so shutdown does not call the BrandBoost callback's
        // onBrandBoostClosed.
        assertEquals(Arrays.asList("ready", "closing1"), events);
        assertTrue(find(activity.getWindow().getDecorView(), android.widget.Button.class).isEmpty());
        interstitial.launch();
        // An interstitial launched after shutdown starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void requestsThatCannotStartReportOneErrorAndLoadNothing() {
        // The list gathers each callback outcome in call order, and the exact error messages are
        // then compared.
        final List<String> results = new ArrayList<String>();
        NetworkRequest.Callback callback = new NetworkRequest.Callback() {
            @Override
            public void onData(Object data) {
                results.add("data");
            }

            @Override
            public void onError(Throwable e, String src) {
                results.add(e.getMessage());
            }
        };

        // The URL is valid, but the requested mime type video/webm is refused before anything is
        // sent.
        new VideoRequest(activity, vex.getUrl() + "/video.mp4", callback, null, "video/webm", null, true, false);
        // "unknown protocol: vex" matches the MalformedURLException message that java.net.URL
        // gives for an unknown scheme.
        new VideoRequest(activity, "vex://video.mp4", callback, null, "video/mp4", null, true, false);
        // With no active network, the plain banner request below reports "No connectivity" instead
        // of connecting.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        new NetworkRequest(activity, vex.getUrl() + "/banner/320x50", callback);
        settle();

        // The three errors arrive in the order the requests were built, and the empty request log
        // shows that none of them reached the server.
        assertEquals(Arrays.asList("Unsupported mime type", "unknown protocol: vex", "No connectivity"), results);
        assertTrue(vex.requests.isEmpty());
    }
}
