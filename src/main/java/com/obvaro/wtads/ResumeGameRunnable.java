/*
 * Posted to the UI thread by WtAdsDelegateImpl.appShouldResume, which is also called when no
 * interstitial can be shown, it logs and asks Unity to resume.
 */
package com.obvaro.wtads;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

class ResumeGameRunnable implements Runnable
{
    final WtAdsDelegateImpl owner;

    ResumeGameRunnable (WtAdsDelegateImpl owner)
    {
        this.owner = owner;
    }

	@Override
	public void run() {
        Log.d("BrandBoostWrapper", "AppShouldResume");
        // Matches the message that the interstitial hide, close and not-available callbacks send.
        UnityPlayer.UnitySendMessage("AdSystemManager", "ResumeGameJNI", "true");
		
	}
}
