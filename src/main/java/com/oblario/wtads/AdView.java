/*
 * Loads ad HTML from a URL through NetworkRequest, points its mraid.js references at the SDK's
 * local script, and shows it in a WebView made on first use at the stored width and height. Each
 * requestAd cancels the previous request and pending refresh before starting anew, and with
 * auto-request on it posts the next refresh on a main-looper handler. A tapped link pauses the app
 * through WTAds and adds a full-size BrowserWindow to adsLayout, whose close listener resumes it.
 */
package com.oblario.wtads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.oblario.brandboost.UserAgent;
import com.oblario.brandboost.util.Logger;
import com.oblario.wtads.network.NetworkRequest;

import java.io.File;

/**
 * A banner ad: a view that the game adds to its own layout. It shows the ad's HTML at the ad's size and, with
 * auto-request on, asks for a new ad every request interval. A link tapped in the ad opens a BrowserWindow over the
 * game, which stays paused until the window closes.
 */
public class AdView extends RelativeLayout {
    public String placementID;
    /**
     * Passed on to each NetworkRequest and BrowserWindow this view creates.
     */
    public boolean isTestMode = false;

    /**
     * The layout that the browser window opens on.
     */
    public RelativeLayout adsLayout;

    private AdViewDelegate delegate;
    private WebView webView;
    /**
     * Read only when the WebView is first created, so changing the size after the first ad has
     * shown does not resize it.
     */
    private int adWidth;
    private int adHeight;
    /**
     * requestAd waits for the larger of this and the minimum, both in seconds.
     */
    private long requestIntervalSeconds;
    private long minimumRequestIntervalSeconds;
    private boolean autoRequest = false;
    private String url;
    private NetworkRequest request;
    /**
     * Bound to the main looper, so refreshes run on the UI thread whichever thread first set the
     * URL.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private Runnable refresh = new Runnable() {
        @Override
        public void run() {
            requestAd();
        }
    };

    public AdView(Context context, AdViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
    }

    public int getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(int width) {
        adWidth = width;
    }

    public int getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(int height) {
        adHeight = height;
    }

    public void setRequestInterval(long seconds) {
        requestIntervalSeconds = seconds;
    }

    public void setMinimumRequestInterval(long seconds) {
        minimumRequestIntervalSeconds = seconds;
    }

    public void setAutoRequest(boolean on) {
        // Turning it on posts nothing by itself; the first refresh is scheduled by the next
        // requestAd.
        autoRequest = on;

        if (!on) {
            handler.removeCallbacks(refresh);
        }
    }

    /**
     * Sets the ad's URL and requests the ad.
     */
    public void setUrl(String adUrl) {
        url = adUrl;
        requestAd();
    }

    private void requestAd() {
        // Dropping the pending refresh first keeps a manual request from leaving a second timer
        // running.
        handler.removeCallbacks(refresh);

        // Cancels the earlier request before starting another, so at most one is in flight from
        // this view.
        if (request != null) {
            request.cancel();
        }

        request = new NetworkRequest(getContext(), url, new NetworkRequest.Callback() {
            @Override
            public void onData(Object data) {
                String jsPath = WTAds.sharedInstance.getMraidJavascriptPath();
                show(WTAds.sharedInstance.swapMraidToFile(data.toString(),
                    "file" + File.pathSeparator + File.separator + File.separator + jsPath, "\"mraid.js", "'mraid.js", "/mraid.js"));
            }

            @Override
            public void onError(Throwable error, String src) {
                Logger.error("Banner ad failed to load from " + src);
            }
        }, "HTML", true, isTestMode);

        if (autoRequest) {
            // Scheduled whether or not the request succeeds, so a failed load still gets a new
            // request next interval; interval 20 and minimum 30 give a 30000 ms delay.
            handler.postDelayed(refresh, 1000 * Math.max(requestIntervalSeconds, minimumRequestIntervalSeconds));
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void show(String html) {
        // Created once and reused for every later ad.
        if (webView == null) {
            webView = new WebView(getContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUserAgentString(UserAgent.VALUE);
            webView.setVerticalScrollBarEnabled(false);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String link) {
                    openBrowser(link);
                    // Returning true keeps the banner's WebView from navigating away from the ad;
                    // the link opens in the browser window instead.
                    return true;
                }
            });
            addView(webView, new LayoutParams(adWidth, adHeight));
        }

        // The ad URL as base lets relative links and resources in the HTML resolve against where
        // it came from.
        webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
    }

    private void openBrowser(String link) {
        // Paired with resumeApp in the close listener below; adsLayout must be set before a link
        // is tapped.
        WTAds.sharedInstance.pauseApp();

        BrowserWindow browser = new BrowserWindow(getContext(), link, new BrowserWindow.CloseListener() {
            @Override
            public void onClosed() {
                WTAds.sharedInstance.resumeApp();
            }
        }, isTestMode);

        adsLayout.addView(browser, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Cancels the pending request and the refresh, and takes the view off its parent.
     */
    public void shutdown() {
        // Also removes the pending refresh.
        setAutoRequest(false);

        if (request != null) {
            request.cancel();
        }

        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
