package com.oblario.brandboost;

/**
 * The events of a BrandBoost campaign's flow.
 */
public interface BrandBoostCallbacks {

    /**
     * How the flow ended.
     */
    public enum ClosedReason {
        /** The item was granted. */
        Completed,
        /** The user declined the campaign. */
        Abandoned,
        /** No campaign, or a request failed. */
        Error
    }

    /**
     * A campaign offering itemName was found. Return true to accept it.
     */
    boolean onBrandBoostCampaignReady(String itemName);

    /**
     * The user earned the item; grant it in the game, then call BrandBoost.itemGranted(itemKey).
     */
    void onBrandBoostItemReady(String itemKey);

    void onBrandBoostClosed(ClosedReason reason);

    void onBrandBoostHoverTapped();
}
