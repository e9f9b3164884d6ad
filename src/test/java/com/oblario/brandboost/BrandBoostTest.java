/*
 * Drives BrandBoost campaigns against the Vex server and checks, through the calls list that the
 * four callbacks append to, the order in which offers, items and close reasons reach the game.
 * campaign and press wait on the main looper so each step has finished before its assertions run.
 */
package com.oblario.brandboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.oblario.wtads.VexTestCase;
import com.oblario.wtads.WTAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BrandBoostTest extends VexTestCase implements BrandBoostCallbacks {
    private final List<String> calls = new ArrayList<String>();

    /**
     * Returns only once the campaign answer has arrived and made an offer available.
     */
    private BrandBoost campaign(WTAds ads, boolean useAutoHover) {
        BrandBoost brandBoost = ads.brandBoost(useAutoHover, this);
        waitFor(() -> brandBoost.isCampaignAvailable());
        return brandBoost;
    }

    private static void press(int button) {
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        popup.getButton(button).performClick();
        // Waits for the dialog to go so the callbacks the button triggers have run.
        waitFor(() -> !popup.isShowing());
    }

    @Test
    public void acceptedCampaignGrantsTheItemOnce() {
        WTAds ads = startAds();
        BrandBoost brandBoost = campaign(ads, false);
        assertEquals(Arrays.asList("ready Golden Sword"), calls);

        brandBoost.launch();
        press(DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the landing page in a new activity and hands the game the item key.
        assertEquals(vex.getUrl() + "/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList("ready Golden Sword", "item golden-sword"), calls);

        // Reporting the grant tells the server for this user, closes with Completed and uses up
        // the campaign.
        brandBoost.itemGranted("golden-sword");
        waitFor(() -> calls.size() == 3);
        assertEquals("closed Completed", calls.get(2));
        assertTrue(vex.granted.contains("user-1"));
        assertFalse(brandBoost.isCampaignAvailable());

        // A second BrandBoost asks again; once that answer has settled no campaign is offered, so
        // launch closes with Error at once.
        BrandBoost again = ads.brandBoost(false, this);
        waitFor(() -> count("/brandboost/campaign") == 2);
        settle();
        assertFalse(again.isCampaignAvailable());
        again.launch();
        assertEquals("closed Error", calls.get(3));
    }

    @Test
    public void closeReasonsForDecliningBackingOutAndFailing() {
        WTAds ads = startAds();
        campaign(ads, false).launch();
        press(DialogInterface.BUTTON_NEGATIVE);

        // With auto-hover the offer puts a Bonus! button on the game's window; tapping it reports
        // hover and opens the dialog, and cancelling that dialog closes with Abandoned and removes
        // the button.
        BrandBoost hovering = campaign(ads, true);
        Button hover = find(activity.getWindow().getDecorView(), Button.class).get(0);
        assertEquals("Bonus!", hover.getText().toString());
        hover.performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        waitFor(() -> calls.size() == 5);
        assertFalse(hovering.isCampaignAvailable());
        assertTrue(find(activity.getWindow().getDecorView(), Button.class).isEmpty());

        // With the server stopped the campaign request fails and only Error is reported, with no
        // ready before it.
        vex.stop();
        ads.brandBoost(false, this);
        waitFor(() -> calls.size() == 6);
        assertEquals(Arrays.asList("ready Golden Sword", "closed Abandoned", "ready Golden Sword", "hover", "closed Abandoned",
            "closed Error"), calls);
    }

    @Override
    public boolean onBrandBoostCampaignReady(String itemName) {
        calls.add("ready " + itemName);
        return true;
    }

    @Override
    public void onBrandBoostItemReady(String itemKey) {
        calls.add("item " + itemKey);
    }

    @Override
    public void onBrandBoostClosed(ClosedReason reason) {
        calls.add("closed " + reason);
    }

    @Override
    public void onBrandBoostHoverTapped() {
        calls.add("hover");
    }
}
