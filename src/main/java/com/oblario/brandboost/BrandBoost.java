/*
 * Runs one campaign flow for one user. The constructor sends the campaign request at once, and an
 * answer with a non-empty itemName that the game accepts becomes the stored campaign, with the
 * hover button shown if requested. launch shows the pop-up. Its positive button opens the campaign
 * URL and hands over the item key, and the game's itemGranted call then sends the grant request,
 * whose answer ends the flow. Each ending goes through finish, which clears the campaign and the
 * hover button before it reports the reason. Responses arrive on the main thread because every
 * request is asynchronous.
 */
package com.oblario.brandboost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.oblario.brandboost.BrandBoostCallbacks.ClosedReason;
import com.oblario.brandboost.util.JsonUtil;
import com.oblario.brandboost.util.Logger;
import com.oblario.wtads.WTAds;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * A BrandBoost campaign: asks Vex for the user's campaign, offers its item in a pop-up (optionally from a hover button
 * over the game) and reports the grant back to Vex.
 */
public class BrandBoost implements BrandBoostAPI {
    private static final String logTag = "com.oblario.brandboost__" + BrandBoost.class.getSimpleName();

    private Activity activity;
    private GameSpecification game;
    private String userId;
    private boolean useAutoHover;
    private BrandBoostCallbacks callbacks;

    private Position hoverPosition = Position.Center;
    private Button hover;
    private AlertDialog popup;

    /**
     * The accepted campaign (itemName, itemKey, url), or null when none is available.
     */
    private JSONObject campaign;

    private HttpLoader campaignLoader;
    private HttpLoader grantLoader;

    public BrandBoost(Activity activity, GameSpecification game, String userId, boolean useAutoHover, BrandBoostCallbacks callbacks) {
        this.activity = activity;
        this.game = game;
        this.userId = userId;
        this.useAutoHover = useAutoHover;
        this.callbacks = callbacks;

        // request reads the activity, so the fields are assigned first. Because the request is
        // sent from the constructor, the callbacks must be able to take events as soon as the
        // object exists.
        campaignLoader = request("/brandboost/campaign?" + game.query(userId), new HttpLoader.Listener() {
            @Override
            public void onResponse(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable failure) {
                // The body is parsed only when the request succeeded. A failure and a body that is
                // not a JSON object both give null and end the flow with Error.
                JSONObject answer = failure == null ? JsonUtil.parseObject(contents) : null;

                if (answer == null) {
                    Logger.error(logTag, "BrandBoost campaign request failed: " + failure);
                    finish(ClosedReason.Error);
                } else if (answer.optString("itemName").length() > 0
                    && BrandBoost.this.callbacks.onBrandBoostCampaignReady(answer.optString("itemName"))) {
                    campaign = answer;

                    if (BrandBoost.this.useAutoHover) {
                        showHover();
                    }
                }
            }
        });
    }

    private HttpLoader request(String path, HttpLoader.Listener listener) {
        HttpLoader loader = new HttpLoader(activity);
        loader.async = true;

        try {
            // The base URL is read at each call, so a change to WTAds.vexServerUrl affects only
            // the requests made after it.
            loader.load(new URL(WTAds.vexServerUrl + path), listener, 0, null);
        } catch (MalformedURLException e) {
            // A bad URL is reported on the calling thread, through the same listener and with the
            // exception as the failure. In the constructor this ends the flow with Error before
            // the constructor returns.
            listener.onResponse(0, 0, null, null, e);
        }

        return loader;
    }

    @Override
    public void setHoverPosition(Position position) {
        // The position is stored even without a hover button, so showHover can apply it later.
        hoverPosition = position;

        if (hover != null) {
            hover.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, position.gravity));
        }
    }

    @Override
    public boolean isCampaignAvailable() {
        return campaign != null;
    }

    /**
     * Shows the pop-up that offers the campaign's item. Without a campaign the flow ends with Error.
     */
    @Override
    public void launch() {
        if (campaign == null) {
            finish(ClosedReason.Error);
            return;
        }

        // The hover button goes away before the pop-up is shown, so it can't start a second
        // launch.
        removeHover();

        PopupListener listener = new PopupListener();
        popup = new AlertDialog.Builder(activity)
            .setTitle("Free " + campaign.optString("itemName"))
            .setMessage("Visit our sponsor and get " + campaign.optString("itemName") + " for free.")
            .setPositiveButton("Get it", listener)
            .setNegativeButton("No thanks", listener)
            .setOnCancelListener(listener)
            .show();
    }

    /**
     * Reports the grant of the item to Vex, which ends the flow.
     */
    @Override
    public void itemGranted(String itemKey) {
        // The item key is URI-encoded, so a key such as "gold coins" is sent as "gold%20coins".
        grantLoader = request("/brandboost/grant?" + game.query(userId) + "&item=" + Uri.encode(itemKey), new HttpLoader.Listener() {
            @Override
            public void onResponse(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable failure) {
                // Any failure, including a status outside 2xx, ends the flow with Error.
                finish(failure == null ? ClosedReason.Completed : ClosedReason.Error);
            }
        });
    }

    @Override
    public void shutdown() {
        // cancel only stops the answer from being delivered, so no callback fires after shutdown.
        if (campaignLoader != null) {
            campaignLoader.cancel();
        }

        if (grantLoader != null) {
            grantLoader.cancel();
        }

        removeHover();

        if (popup != null) {
            // dismiss doesn't call the cancel listener, so shutdown reports no Abandoned and no
            // other close reason.
            popup.dismiss();
        }
    }

    private void finish(ClosedReason reason) {
        // With campaign cleared, a later launch ends at once with Error.
        campaign = null;
        removeHover();
        callbacks.onBrandBoostClosed(reason);
    }

    private void showHover() {
        hover = new Button(activity);
        hover.setText("Bonus!");
        hover.setTextColor(Color.WHITE);
        hover.setBackgroundColor(Color.rgb(0xD3, 0x2F, 0x2F));
        hover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callbacks.onBrandBoostHoverTapped();
                launch();
            }
        });

        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(hover);
        // addView gave the button default layout parameters, and this call replaces them with ones
        // that carry the stored gravity.
        setHoverPosition(hoverPosition);
    }

    private void removeHover() {
        if (hover != null) {
            ((ViewGroup) hover.getParent()).removeView(hover);
            hover = null;
        }
    }

    private class PopupListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both the negative button and any other button end the flow as Abandoned. The
            // positive button leaves it open until itemGranted reports the grant.
            if (which != DialogInterface.BUTTON_POSITIVE) {
                finish(ClosedReason.Abandoned);
            } else {
                String url = campaign.optString("url");

                if (url.length() > 0) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }

                callbacks.onBrandBoostItemReady(campaign.optString("itemKey"));
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Back or a tap outside the pop-up cancels it, which counts as Abandoned.
            finish(ClosedReason.Abandoned);
        }
    }
}
