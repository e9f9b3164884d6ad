/*
 * Posted to the UI thread by WtAdsDelegateImpl.appShouldPause, it logs and asks Unity to pause the
 * game.
 */
package com.obvaro.wtads;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

class PauseGameRunnable implements Runnable
{
    final WtAdsDelegateImpl owner;

    PauseGameRunnable (WtAdsDelegateImpl owner)
    {
        this.owner = owner;
        
    }

	@Override
	public void run() {
        Log.d("BrandBoostWrapper", "AppShouldPause");
        // Uses the same Unity object and method as the interstitial display callback, so both
        // pause paths reach Unity the same way.
        UnityPlayer.UnitySendMessage("AdSystemManager", "PauseGameJNI", "true");
	}
}
