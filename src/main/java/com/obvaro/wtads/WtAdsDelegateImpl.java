package com.obvaro.wtads;

import com.unity3d.player.UnityPlayer;
import com.oblario.wtads.WTAdsDelegate;

/**
 * It contains the callbacks for the different events sent from WTAds and interstitial
 */
class WtAdsDelegateImpl implements WTAdsDelegate
{    	
    /**
     * Pauses the Unity application/game on the UI thread.
     */
	@Override
	public void appShouldPause() {
		// Each call posts its own runnable, so repeated pause requests each send a PauseGameJNI
		// message.
		UnityPlayer.currentActivity.runOnUiThread(new PauseGameRunnable(this));
		
	}

	/**
	 * Resumes the Unity application on the UI thread. Also invoked by
	 * BrandBoostWrapper when no interstitial could be shown.
	 */
	@Override
	public void appShouldResume() {
		// The resume message reaches Unity after any UI tasks already queued ahead of it.
		UnityPlayer.currentActivity.runOnUiThread(new ResumeGameRunnable(this));
		
	}

}
