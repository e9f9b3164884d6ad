/*
 * Declares what a game can do with a BrandBoost campaign, and names the five hover positions, each
 * holding the android.view.Gravity value used as the hover button's layout gravity.
 */
package com.oblario.brandboost;

import android.view.Gravity;

public interface BrandBoostAPI {

    /**
     * Where the hover button shows over the game.
     */
    public enum Position {
        /**
         * The flags combine with OR, so TopLeft is both TOP and LEFT.
         */
        TopLeft(Gravity.TOP | Gravity.LEFT), TopRight(Gravity.TOP | Gravity.RIGHT), Center(Gravity.CENTER),
        BottomLeft(Gravity.BOTTOM | Gravity.LEFT), BottomRight(Gravity.BOTTOM | Gravity.RIGHT);

        public final int gravity;

        Position(int gravity) {
            this.gravity = gravity;
        }
    }

    void setHoverPosition(Position position);

    boolean isCampaignAvailable();

    void launch();

    void itemGranted(String itemKey);

    void shutdown();
}
