/*
 * Shows a web page in a full-size WebView under a toolbar of close, back, refresh and forward
 * image buttons, and removes itself from its parent when closed. The constructor builds the
 * container, then the WebView, then the toolbar, then the buttons. The buttons must come after the
 * toolbar because createButton adds them into it. Button bitmaps are read from
 * WTAds.sharedInstance, so that instance must already hold its loaded images. One shared click
 * listener maps each button to close, goForward, goBack or reload on the WebView, and close
 * reports to the optional CloseListener.
 */
package com.oblario.wtads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblario.brandboost.UserAgent;
import com.oblario.brandboost.util.DisplayUtil;
import com.oblario.brandboost.util.Logger;
import com.oblario.wtads.network.ControlBar;

/**
 * In-app browser window with close, refresh, forward and back buttons.
 * 
 */
public class BrowserWindow extends RelativeLayout {
    private WebView webView;
    private Context context;
    private boolean testMode;

    /**
     * Optional listener that close() notifies after removing the window; a null value is simply
     * skipped.
     */
    private CloseListener callback;
    private ControlBar toolbar;

    private RelativeLayout container;
    /**
     * Created by the first createButton call and centered in the toolbar; it holds the back,
     * refresh and forward buttons, while the close button goes straight onto the toolbar.
     */
    private RelativeLayout buttonRow;

    private ImageButton closeButton = null;
    private ImageButton forwardButton = null;
    private ImageButton backButton = null;
    private ImageButton refreshButton = null;

    /**
     * One listener is shared by every button, and it tells them apart by comparing the clicked
     * view with the button fields.
     */
    private ButtonClickListener clickListener = null;

    /**
     * Constructor.
     * 
     * @param context
     * @param url
     * @param callback
     * @param testMode
     */
    public BrowserWindow(Context context, String url, CloseListener callback, boolean testMode) {
        super(context);
        this.context = context;
        this.testMode = testMode;
        this.callback = callback;

        container = new RelativeLayout(context);
        addView(container, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // Must run after container is created, since setupWebView adds the WebView to it.
        setupWebView();

        toolbar = new ControlBar(context);
        // The toolbar is a fixed 80 tall, given in raw pixels rather than dip.
        toolbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 80));
        toolbar.attachTo(container);

        setBackgroundColor(Color.WHITE);

        // Create buttons
        closeButton = createButton(WTAds.CLOSE_BUTTON, RelativeLayout.ALIGN_PARENT_RIGHT);
        // Within the button row, back sits at the left edge, forward at the right and refresh in
        // the middle.
        backButton = createButton(WTAds.BACK_BUTTON, RelativeLayout.ALIGN_PARENT_LEFT);
        forwardButton = createButton(WTAds.FORWARD_BUTTON, RelativeLayout.ALIGN_PARENT_RIGHT);
        refreshButton = createButton(WTAds.REFRESH_BUTTON, RelativeLayout.CENTER_HORIZONTAL);

        Logger.log("Loading browser window to " + url);

        // In test mode the window is built but no page is loaded, so no network request is made.
        if (!testMode) {
            webView.loadUrl(url);
        }
    }

    /**
     * Sets up the web view of the browser window.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        webView = new WebView(context);

        // Align the web view to the top of the container
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addView(webView, params);

        // Set web view client
        webView.setWebChromeClient(new WebChromeClient());
        // With a WebViewClient set, links open inside this WebView instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(false);

        // Every page load goes to the network rather than the HTTP cache.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setUserAgentString(UserAgent.VALUE);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database storage goes in the app's own databases directory, built from its package name.
        webView.getSettings().setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");

        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.getSettings().setBuiltInZoomControls(true);
        
        //Only (pinch) zoom is supported. The default buttons (+ and -) are hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setDisplayZoomControls exists only from API 11, hence the version check.
            webView.getSettings().setDisplayZoomControls(false);
        }
    }

    private ImageButton createButton(int buttonId, int alignType) {
        ImageButton button;

        RelativeLayout.LayoutParams params = null;

        if (buttonRow == null) {
            buttonRow = new RelativeLayout(context);
            buttonRow.setBackgroundColor(Color.TRANSPARENT);
            // The row is sized from the refresh bitmap rather than the button being created, so it
            // is three refresh-button slots wide whichever button comes first.
            Bitmap bmp = WTAds.sharedInstance.getButton(WTAds.REFRESH_BUTTON);
            int w = bmp.getWidth();
            float width = DisplayUtil.dipToPixels(w, context);

            width *= 1.4f;

            // Example: if dipToPixels gives 40 for the bitmap width, each slot is 56 px and the
            // row is 168 px wide, enough for the three row buttons side by side.
            params = new RelativeLayout.LayoutParams((int) (3 * width), RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            toolbar.addView(buttonRow, params);
        }

        Bitmap bmp = WTAds.sharedInstance.getButton(buttonId);
        int w = bmp.getWidth();
        int h = bmp.getHeight();

        float width = DisplayUtil.dipToPixels(w, context);
        float height = DisplayUtil.dipToPixels(h, context);

        // Each button is 1.4 times its bitmap's converted size, and ScaleType.CENTER keeps the
        // image in the middle with a transparent margin around it.
        width *= 1.4f;
        height *= 1.4f;

        params = new RelativeLayout.LayoutParams((int) width, (int) height);
        params.addRule(alignType);

        button = new ImageButton(context);
        button.setImageBitmap(bmp);
        button.setScaleType(ImageView.ScaleType.CENTER);

        button.setBackgroundColor(Color.TRANSPARENT);

        // The close button ignores alignType and params and is placed at the toolbar's right edge
        // through addAligned.
        if (buttonId == WTAds.CLOSE_BUTTON) {
            toolbar.addAligned(button, RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            buttonRow.addView(button, params);
        }

        if (clickListener == null) {
            clickListener = new ButtonClickListener(this);
        }

        button.setOnClickListener(clickListener);

        return button;
    }

    private class ButtonClickListener implements OnClickListener {
        public BrowserWindow browserWindow = null;

        public ButtonClickListener(BrowserWindow browserWindow) {
            this.browserWindow = browserWindow;
        }

        /**
         * The checks are independent, so a click runs only the action of the one button field it
         * matches.
         */
        public void onClick(View view) {
            if (view == browserWindow.closeButton) {
                browserWindow.close();
            }

            if (view == browserWindow.forwardButton) {
                browserWindow.webView.goForward();
            }

            if (view == browserWindow.backButton) {
                browserWindow.webView.goBack();
            }

            if (view == browserWindow.refreshButton) {
                browserWindow.webView.reload();
            }
        }

    };

    /**
     * Hides the browser window.
     */
    public void close() {
        ((ViewGroup) getParent()).removeView(this);

        if (callback != null) {
            // Runs after removal, so the listener sees the window already detached.
            callback.onClosed();
        }
    }

    public interface CloseListener {
        /**
         * Called when the browser window has closed.
         */
        void onClosed();
    }
}
