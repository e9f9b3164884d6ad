package com.oblario.wtads;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.brandboost.GameSpecification;
import com.oblario.brandboost.util.Logger;
import com.oblario.brandboost.util.WtLocale;
import com.oblario.wtads.network.ImageRequest;
import com.oblario.wtads.network.MobileConfigFetcher;
import com.oblario.wtads.network.NetworkRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Brand Boost Ad object. Create one instance of this object to handle all ads in your game.
 */
public class WTAds implements WTAdsAPI {

    /**
     * Keys of the Vex configuration JSON.
     */
    public static final String MIN_REQUEST_KEY = "minRequestSeconds";
    public static final String REFRESH_RATE_KEY = "refreshRateSeconds";
    public static final String MRAID_URL_KEY = "mraidUrl";
    public static final String CELL_BITRATE_KEY = "cellBitrate";
    public static final String AD_URL_KEY = "adUrl";
    public static final String INTERSTITIAL_AD_URL_KEY = "interstitialUrl";
    public static final String INTERSTITIAL_AD_URL_ARRAY_KEY = "interstitialUrls";
    public static final String CLOSE_BUTTON_URL_KEY = "closeButtonUrl";
    public static final String BACK_BUTTON_URL_KEY = "backButtonUrl";
    public static final String FORWARD_BUTTON_URL_KEY = "forwardButtonUrl";
    public static final String REFRESH_BUTTON_URL_KEY = "refreshButtonUrl";
    public static final String CONTROL_IMAGES_KEY = "controlImages";
    public static final String DEFAULTS_KEY = "defaults";

    public static final String DEFAULT_SKIP_BUTTON_IMAGE_URL = "http://vexassets.oblario.com/img/ios/skip_button.png";
    public static final String DEFAULT_CLOSE_BUTTON_IMAGE_URL = "http://vexassets.oblario.com/img/ios/close_button.png";
    public static final String DEFAULT_BACK_BUTTON_IMAGE_URL = "http://vexassets.oblario.com/img/ios/back_button.png";
    public static final String DEFAULT_REFRESH_BUTTON_IMAGE_URL = "http://vexassets.oblario.com/img/ios/refresh_button.png";
    public static final String DEFAULT_FORWARD_BUTTON_IMAGE_URL = "http://vexassets.oblario.com/img/ios/forward_button.png";
    public static final String DEFAULT_MRAID_JAVASCRIPT_URL = "https://ads.oblario.com/static/js/mraid.js";

    /**
     * The Vex server's address: registration and BrandBoost requests go to it.
     */
    public static String vexServerUrl = "http://vex.oblario.com";

    private static final String logTag = "com.oblario.brandboost__" + BrandBoost.class.getSimpleName();

    /**
     * The singleton. Sorry we need one.
     */
    public static WTAds sharedInstance = null;

    /**
     * Default config setting available for tuning the ad calls.
     */
    private AdConfig defaultSettings;
    /**
     * List of ads currently instantiated. Used when the activity changes via setActivity()
     */
    private ArrayList<AdView> adViews = new ArrayList<AdView>();

    /**
     * List of supported ad sizes.
     */
    private static AdSizes[] AD_SIZES = {
        AdSizes.AdSize1024x90, AdSizes.AdSize728x90, AdSizes.AdSize320x50, AdSizes.AdSize300x250,
        AdSizes.AdSize300x50, AdSizes.AdSize250x250, AdSizes.AdSize200x200, AdSizes.AdSize160x600
    };

    private static int[] AD_SIZE_DIMENSIONS = {
        1024, 90, 728, 90, 320, 50, 300, 250, 300, 50, 250, 250, 200, 200, 160, 600
    };

    public static final int CLOSE_BUTTON = 0;
    public static final int BACK_BUTTON = 1;
    public static final int REFRESH_BUTTON = 2;
    public static final int FORWARD_BUTTON = 3;
    public static final int BUTTON_COUNT = 4;

    public static final String AD_SIZE_PLACEHOLDER = "\\*\\*ADSIZE\\*\\*";
    private JSONObject config;
    /**
     * True once the config and the mraid javascript have been loaded from the Vex server.
     */
    private boolean configLoaded = false;

    /**
     * Local path to the mraid javascript, if loaded.
     */
    private String mraidJavascriptPath = null;

    private MobileConfigFetcher registrar;

    private NetworkRequest mraidLoader;

    private ImageRequest[] buttonLoaders = new ImageRequest[BUTTON_COUNT];

    private Bitmap[] buttonImages = new Bitmap[BUTTON_COUNT + 1];

    private int cellBitRate;

    private long refreshRateSeconds = 30;
    private long minRequestSeconds = 5;
    private long defaultCellBitrate = 400;

    /**
     * When set to true, no display occurs. Used for unit testing.
     */
    public boolean isTestMode = false;

    private String userId;

    private Hashtable<String, String> userInfo;
    private String partnerName;
    private String siteName;
    private String gameName;

    Interstitial interstitial;

    private ViewGroup rootView;

    private RelativeLayout baseLayout; // top level view attached to the activity's content view.

    private Activity activity;
    private WTAdsDelegate appDelegate;

    BrandBoost brandBoost;

    /**
     * Whether application has been paused
     */
    boolean paused = false;
    private int pauseDepth = 0;

    /**
     * Constructor.
     * 
     * @param partnerName The partner name.
     * @param siteName The site name for this game instance.
     * @param gameName The name of the game.
     * @param userId The user ID.
     * @param activity The activity that the game is running in.
     * @param userInfo (Optional) A hashtable with key/value pairs appended to the ad requests. Pass in null for none.
     * @param delegate The delegate to handle the pause/resume ad display events.
     * @param testMode When true, no display occurs. Used for unit testing.
     * 
     */
    public WTAds(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> userInfo,
                 WTAdsDelegate delegate, boolean testMode) {
        this(gameName, partnerName, siteName, userId, activity, userInfo, delegate, null, testMode);
    }

    public WTAds(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> userInfo,
                 WTAdsDelegate delegate, String json, boolean testMode) {
        sharedInstance = this;
        this.activity = activity;
        isTestMode = testMode;

        defaultSettings = new AdConfig();
        setDelegate(delegate);

        this.gameName = gameName;
        this.partnerName = partnerName;
        this.siteName = siteName;

        this.userId = userId;
        this.userInfo = userInfo;

        checkPermissions(this.activity);

        if (json != null) {
            defaultSettings.setDefaults(json);
        }

        initRegistration(gameName, partnerName, siteName, userId);
    }

    public WTAds(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> userInfo,
                 WTAdsDelegate delegate, String json) {
        this(gameName, partnerName, siteName, userId, activity, userInfo, delegate, json, false);
    }

    public WTAds(String gameName, String partnerName, String siteName, String userId, Activity activity, Hashtable<String, String> userInfo,
                 WTAdsDelegate delegate) {
        this(gameName, partnerName, siteName, userId, activity, userInfo, delegate, false);
    }

    /**
     * Sets the language locale to be used when contacting the vex server.
     * @param lang Such as en_US
     */
    public static void setLocale(String lang) {
        WtLocale.setLocale(lang);
    }

    /**
     * Returns the current code for the current locale.
     * @return Such as en_US
     */
    public static String getLocale() {
        return WtLocale.getLocale();
    }

    /**
     * Returns a Brand Boost ad view of size adSize
     * 
     * @param adSize The pixel dimensions of the ad view.
     * @param delegate Who gets the events for this AdView.
     */
    @Override
    public AdView registerAdView(AdSizes adSize, String placementID, AdViewDelegate delegate) {
        int index = indexOfAdSize(adSize);

        if (index == -1) {
            throw new InvalidParameterException("The adSizes parameter must be one of the AdSizes values");
        }

        int width = AD_SIZE_DIMENSIONS[index];
        int height = AD_SIZE_DIMENSIONS[index + 1];

        AdView adView = new AdView(activity, delegate);

        adView.setAdHeight(height);
        adView.setAdWidth(width);

        adViews.add(adView);

        adView.placementID = placementID;
        adView.isTestMode = isTestMode;

        Logger.log("WTAds initializing, Version number " + getVersion());

        applyConfig(adView);

        return adView;

    }

    // Finds the ad size in the size array, returning its index, or -1 if not found.
    private int indexOfAdSize(AdSizes adSize) {
        int index = 0;

        for (AdSizes size : AD_SIZES) {
            if (size == adSize) {
                return index * 2;
            }

            index++;
        }

        return -1;
    }

    private void applyConfig(AdView adView) {
        if (configLoaded) {
            String adUrl = config.optString(AD_URL_KEY);
            adUrl = adUrl.replaceAll(AD_SIZE_PLACEHOLDER, adView.getAdWidth() + "x" + adView.getAdHeight());

            if (userInfo != null) {
                Enumeration<String> keys = userInfo.keys();

                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();

                    adUrl += querySeparator(adUrl) + key + "=" + URLEncoder.encode(userInfo.get(key));
                }
            }

            adView.setRequestInterval(refreshRateSeconds);
            adView.setMinimumRequestInterval(minRequestSeconds);
            adView.setAutoRequest(refreshRateSeconds != 0);

            if (adView.placementID != null) {
                adUrl += querySeparator(adUrl) + "adId=" + URLEncoder.encode(adView.placementID);
            }

            adView.setUrl(adUrl);
            adView.adsLayout = getBaseLayout();
        }
    }

    private String querySeparator(String url) {
        return url.contains("?") ? "&" : "?";
    }

    @Override
    public void setLogLevel(int logLevel) {
        Logger.setLogLevel(logLevel);
    }

    /**
     * Tweaks the ad load parameters.
     * @see AdConfig for a full description.
     * @param json The settings as a JSON string.
     */
    public void setDefaults(String json) {
        defaultSettings.setDefaults(json);
    }

    /**
     * Tweaks the ad load parameters.
     * @see AdConfig for a full description.
     * @param json The settings as a JSON object.
     */
    public void setDefaults(JSONObject json) {
        defaultSettings.setDefaults(json);
    }

    private void initRegistration(String gameName, String partnerName, String siteName, String userId) {
        registrar =
            new MobileConfigFetcher(activity, gameName, partnerName, siteName, userId, new NetworkRequest.Callback() {
                @Override
                public void onError(Throwable error, String url) {
                }

                @Override
                public void onData(Object data) {
                    if (data == null) {
                        Logger.error(logTag, "CONFIGURATION INFORMATION NOT IN PROPER JSON FORMAT!");
                    } else {
                        config = (JSONObject) data;
                        Logger.log(logTag, "Response JSON from Vex Registration: " + config.toString());

                        sharedInstance.onRegistered(true);
                    }
                }
            }, isTestMode);

        registrar.retryDelaySeconds = 1;
        registrar.retryEnabled = true;
    }

    // We just logged into the vex servers. Let's get the other stuff going.
    private void onRegistered(boolean wasAuthenticated) {
        if (wasAuthenticated && config != null) {
            JSONObject buttonUrls = config.optJSONObject(CONTROL_IMAGES_KEY);

            if (buttonUrls == null) {
                buttonUrls = new JSONObject();
            }

            // The button images.
            loadButtonImage(CLOSE_BUTTON, buttonUrls.optString(CLOSE_BUTTON_URL_KEY, DEFAULT_CLOSE_BUTTON_IMAGE_URL));
            loadButtonImage(BACK_BUTTON, buttonUrls.optString(BACK_BUTTON_URL_KEY, DEFAULT_BACK_BUTTON_IMAGE_URL));
            loadButtonImage(REFRESH_BUTTON, buttonUrls.optString(REFRESH_BUTTON_URL_KEY, DEFAULT_REFRESH_BUTTON_IMAGE_URL));
            loadButtonImage(FORWARD_BUTTON, buttonUrls.optString(FORWARD_BUTTON_URL_KEY, DEFAULT_FORWARD_BUTTON_IMAGE_URL));

            loadMraidScript(config.optString(MRAID_URL_KEY, DEFAULT_MRAID_JAVASCRIPT_URL));

            // Next do the configuration settings
            refreshRateSeconds = config.optLong(REFRESH_RATE_KEY, refreshRateSeconds);
            minRequestSeconds = config.optLong(MIN_REQUEST_KEY, minRequestSeconds);

            cellBitRate = (int) config.optLong(CELL_BITRATE_KEY, defaultCellBitrate);

            JSONObject defaults = config.optJSONObject(DEFAULTS_KEY);

            if (defaults != null) {
                defaultSettings.setDefaults(defaults);
            }
        }
    }

    // When this method has completed loading the javascript, we attempt to see if the AdViews are waiting...
    // If they are, we send them along. If not, we let them see we're ready next time they try to load.
    private void loadMraidScript(String url) {
        mraidLoader = new NetworkRequest(activity, url, new NetworkRequest.Callback() {
            @Override
            public void onError(Throwable error, String url) {
            }

            @Override
            public void onData(Object data) {
                mraidJavascriptPath = writeMraidFile(data.toString());

                configLoaded = true;

                for (AdView adView : adViews) {
                    applyConfig(adView);
                }
            }

        }, "TEXT", true, isTestMode);

        mraidLoader.retryEnabled = true;
    }

    // Write mraid data out to the app's interior data directory. Returns the file path, or an empty string on failure.
    private String writeMraidFile(String mraidData) {
        String name = "OblaRioMraid.js";

        String fullPath = activity.getFilesDir().getAbsolutePath(); // The app's internal writeable directory
        fullPath += File.separator + name;
        File file = new File(fullPath);

        FileOutputStream out;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            return "";
        }

        try {
            out.write(mraidData.getBytes());
        } catch (IOException e) {
            return "";
        } finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }

        return fullPath;
    }

    /**
     * Returns a string path to the local mraid javascript file. Null if not yet loaded, empty string if it could not
     * be written.
     */
    public String getMraidJavascriptPath() {
        return mraidJavascriptPath;
    }

    /**
     * Given a string, a new src file, and a list of strings to search for, replace the quoted value containing any of
     * them with mraidJsPath.
     * 
     * @param indexHtml The HTML returned by Vex without any mods.
     * @param mraidJsPath The local mraid path.
     * @param scripts The strings to search for.
     */
    public String swapMraidToFile(String indexHtml, String mraidJsPath, String... scripts) {
        StringBuilder html = new StringBuilder(indexHtml);
        String htmlStr = html.toString().toLowerCase();

        for (String script : scripts) {
            int from = 0; // past the last replacement, whose path may hold the search string
            while (true) {
                int openQuote, closeQuote;

                openQuote = htmlStr.indexOf(script, from);

                if (openQuote >= 0) {
                    closeQuote = openQuote;
                    char quote = script.charAt(0);

                    if (quote == '\'' || quote == '"') {
                        closeQuote = openQuote;
                    } else { // No quotes within script, search backward for one
                        openQuote = closeQuote;

                        while (--openQuote >= 0) {
                            if ((html.charAt(openQuote) == '\'' || html.charAt(openQuote) == '"')) {
                                quote = html.charAt(openQuote);
                                break;
                            }
                        }
                    }

                    do {
                        closeQuote++;

                        if (closeQuote >= html.length()) {
                            openQuote = -1;
                            break;
                        }
                    } while (html.charAt(closeQuote) != quote);

                    if (openQuote >= 0) {
                        html.replace(openQuote + 1, closeQuote, mraidJsPath);
                        htmlStr = html.toString().toLowerCase();
                        from = openQuote + 1 + mraidJsPath.length();
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        return html.toString();
    }

    /**
     * Opens an android browser with url in it.
     * @param url Url to browser to.
     */
    public void androidBrowser(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Creates and returns a BrandBoost object, shutting down the previous one.
     * 
     * @param useAutoHover Passed on to the BrandBoost object.
     * 
     * @param eventHandler The delegate to handle the events generated by the returned BrandBoost object.
     */
    public BrandBoost brandBoost(boolean useAutoHover, BrandBoostCallbacks eventHandler) {
        if (brandBoost != null) {
            brandBoost.shutdown();
        }

        brandBoost = new BrandBoost(activity, new GameSpecification(partnerName, siteName, gameName), userId, useAutoHover, eventHandler);

        return brandBoost;
    }

    /**
     * Provides an opportunity to create an interstitial object and load its ad.
     * @param delegate The one who gets interstitial events.
     */
    public Interstitial interstitial(InterstitialDelegate delegate) {
        return interstitial(delegate, true);
    }

    /**
     * Provides an opportunity to create an interstitial object and load its ad.
     * @param delegate The one who gets interstitial events.
     * @returns The Interstitial object. NULL if the config hasn't been loaded yet.
     */
    @Override
    public Interstitial interstitial(InterstitialDelegate delegate, boolean playFromUrl) {
        Interstitial result = null;

        if (configLoaded) {
            JSONArray array = config.optJSONArray(INTERSTITIAL_AD_URL_ARRAY_KEY);

            String interstitialUrls[];

            if (array == null) {
                interstitialUrls = new String[]{ config.optString(INTERSTITIAL_AD_URL_KEY) };
            } else {
                interstitialUrls = new String[array.length()];

                for (int x = 0; x < array.length(); x++) {
                    interstitialUrls[x] = array.optString(x);
                }
            }

            if (interstitialUrls.length == 0 || interstitialUrls[0].length() == 0) {
                delegate.interstitialAdNotAvailable();
            } else {
                if (interstitial == null) {
                    interstitial = new Interstitial(activity, interstitialUrls, delegate);
                } else {
                    interstitial.setDelegate(delegate);
                    interstitial.load();
                }

                if (playFromUrl && !interstitial.failed) {
                    interstitial.setPlayFromUrl(true);
                    interstitial.autoLaunch = true;
                }

                result = interstitial;
            }
        }

        return result;
    }

    /**
     * Version
     */
    public String getVersion() {
        return VERSION;
    }

    /**
     * Signals that the app should be paused. The delegate is told on the first of nested calls.
     */
    public void pauseApp() {
        if (pauseDepth++ == 0 && appDelegate != null) {
            appDelegate.appShouldPause();
        }
    }

    /**
     * Signals that the app should be resumed. The delegate is told once every pauseApp() call has been matched.
     */
    public void resumeApp() {
        if (pauseDepth != 0) {
            if (--pauseDepth == 0 && appDelegate != null) {
                appDelegate.appShouldResume();
            }
        }
    }

    /**
     * Returns a base layout that top level views can be attached to.
     */
    public RelativeLayout getBaseLayout() {
        if (rootView == null) {
            rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            baseLayout = new RelativeLayout(activity);
            baseLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            // If running as a test, do not actually display.
            if (!isTestMode) {
                rootView.addView(baseLayout);
            }
        }

        return baseLayout;
    }

    /**
     * Checks critical permissions are enabled and throws an error otherwise.
     */
    private void checkPermissions(Context activity) throws IllegalArgumentException {
        PackageManager pm = activity.getPackageManager();

        if (pm != null) {
            if (pm.checkPermission(Manifest.permission.INTERNET, activity.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                throw new IllegalArgumentException("BrandBoost failed to be initialized. "
                    + "Please check that your AndroidManifest.xml has the permission enabled for "
                    + Manifest.permission.INTERNET);
            }
            if (pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, activity.getPackageName()) == PackageManager.PERMISSION_DENIED) {
                throw new IllegalArgumentException("BrandBoost failed to be initialized. "
                    + "Please check that your AndroidManifest.xml has the permission enabled for "
                    + Manifest.permission.ACCESS_NETWORK_STATE);
            }
        }
    }

    /**
     * Shuts down the interstitial, BrandBoost and all ad views, and cancels pending requests.
     */
    @Override
    public void shutdown() {
        if (interstitial != null) {
            interstitial.shutdown();
        }

        if (brandBoost != null) {
            brandBoost.shutdown();
        }

        unregisterAllAdViews();

        if (mraidLoader != null) {
            mraidLoader.cancel();
        }

        if (registrar != null) {
            registrar.cancel();
        }

        for (int x = 0; x < BUTTON_COUNT; x++) {
            if (buttonLoaders[x] != null) {
                buttonLoaders[x].cancel();
            }
        }
    }

    /**
     * Destroys all AdViews.
     */
    @Override
    public void unregisterAllAdViews() {
        for (int x = adViews.size() - 1; x >= 0; x--) {
            AdView adView = adViews.get(x);
            unregisterAdView(adView);
        }
    }

    @Override
    public void unregisterAdView(AdView adView) {
        adViews.remove(adView);
        adView.shutdown();
    }

    private void loadButtonImage(final int buttonID, final String url) {
        NetworkRequest.Callback callback = new ButtonImageCallback(buttonID);

        buttonLoaders[buttonID] = new ImageRequest(activity, url, callback, true, isTestMode);
        buttonLoaders[buttonID].retryEnabled = true;
    }

    /**
     * Returns a button bitmap if WTAds has loaded it. NULL if not loaded. Use this to set the button images in an ad
     * browser window.
     */
    public Bitmap getButton(int which) {
        return buttonImages[which];
    }

    public int getCellBitRate() {
        return cellBitRate;
    }

    /**
     * Callback class for when button image loading completes.
     */
    private class ButtonImageCallback implements NetworkRequest.Callback {
        public int buttonIndex;

        public ButtonImageCallback(int buttonIndex) {
            this.buttonIndex = buttonIndex;
        }

        @Override
        public void onError(Throwable error, String url) {
        }

        @Override
        public void onData(Object data) {
            buttonImages[buttonIndex] = (Bitmap) data;
            buttonLoaders[buttonIndex] = null;
        }
    };

    /**
     * Set the delegate to handle pausing and resuming.
     * @param delegate
     */
    public void setDelegate(WTAdsDelegate delegate) {
        appDelegate = delegate;

    }

    public WTAdsDelegate getDelegate() {
        return appDelegate;
    }

    public void togglePause() {
        if (paused) {
            resumeApp();
        } else {
            pauseApp();
        }
        paused = !paused;
    }

    /**
     * Sets the Activity. Do this when the activity launches, or on pause/resume (if the activity changes).
     * All ad views are unregistered when the activity changes.
     */
    @Override
    public void setActivity(Activity newActivity) {
        if (newActivity != activity) {
            unregisterAllAdViews();
            activity = newActivity;
            rootView = null; // the base layout is made again on the new activity
        }
    }

    @Override
    public Activity getActivity() {
        return activity;
    }

    public AdConfig getDefaultSettings() {
        return defaultSettings;
    }
}
