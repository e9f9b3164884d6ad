package com.obvaro.wtads;

import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.oblario.brandboost.BrandBoost;
import com.oblario.brandboost.BrandBoostAPI;
import com.oblario.brandboost.BrandBoostCallbacks;
import com.oblario.wtads.Interstitial;
import com.oblario.wtads.InterstitialDelegate;
import com.oblario.wtads.WTAds;
import com.oblario.wtads.WTAdsDelegate;

/**
 * This class is the one that interacts with all brand boost functionality. It
 * starts wtAds and provides methods to check if brand boost is available,
 * trigger brand boost and grant brand boost items.
 * 
 * Unity will see this class and it will be the point of entry to trigger
 * BrandBoost flow.
 */
public class BrandBoostWrapper {

	/**
	 * _wtAds stays null until the UI-thread task in startBrandBoost builds it. _bb is assigned
	 * only after that, so a non-null _bb means _wtAds was built too.
	 */
	private static WTAds _wtAds = null;
	private static BrandBoost _bb = null;
	// True from startBrandBoost until its UI-thread task has run.
	private static volatile boolean _starting = false;
	
	// The game name that needs to be provided to wtAds
	private static String gameName;
	// The partner name that needs to be provided to wtAds
	private static String partnerName;
	// The site name that needs to be provided to wtAds
	private static String siteName;
	
	/**
	 * These strings are the whole payload of BrandBoostFinished, so changing a value changes what
	 * Unity receives for that outcome.
	 */
	private static final String BRAND_BOOST_ACCEPTED = "0";
	private static final String BRAND_BOOST_ABANDONED = "1";
	private static final String BRAND_BOOST_ERROR = "2";
	
	private static Interstitial _interstitial;
	
	/**
	 * wtAds delegate. It contains the callbacks for the different events sent from WTAds.
	 */
	private static WTAdsDelegate _wtAdsCallBacks = new WtAdsDelegateImpl();

	/**
	 * Interstitial delegate. It contains the call backs for the different events sent from wtAds' interstitial
	 */
	private static InterstitialDelegate _interstitialDelegate = new InterstitialDelegate() {
		@Override
		public void interstitialWillDisplay() {
			Log.d("BrandBoostWrapper", "AppShouldPause Interstitial");
			// Sends the pause message to the SendMessage manager once wtAds
			// notifies us that an interstitial is about to show.
			UnityPlayer.UnitySendMessage("AdSystemManager", "PauseGameJNI", "true");
		}

		@Override
		public void interstitialReady() {
		}

		@Override
		public void interstitialDidHide() {
			Log.d("BrandBoostWrapper", "AppShouldResume interstitial closing");
			// Notifies the SendMessage manager that game should be resume. It is triggered
			// once interstitial was closed. 
			UnityPlayer.UnitySendMessage("AdSystemManager", "ResumeGameJNI", "true");
		}

		@Override
		public void interstitialClosing(int reason) {
			Log.d("BrandBoostWrapper", "AppShouldResume interstitial closing");
			// Notifies the SendMessage manager that game should be resume. It is triggered
			// once interstitial was closed. 
			UnityPlayer.UnitySendMessage("AdSystemManager", "ResumeGameJNI", "true");
		}

		@Override
		public void interstitialAdNotAvailable() {
			Log.d("BrandBoostWrapper", "AppShouldResume ad not available");
			// Notifies the SendMessage manager that game should be resume. It is triggered
			// once Interstitial did not display. So that the Unity app doesn't hang if an
			// interstitial is not available at this point.
			UnityPlayer.UnitySendMessage("AdSystemManager", "ResumeGameJNI", "true");
		}

		@Override
		public void browserWillDisplay() {
		}

		@Override
		public void browserDidHide() {
		}
	};

	/**
	 * BrandBoost callbacks. It contains the callbacks for the different events sent from wtAds' BrandBoost.
	 */
	private static BrandBoostCallbacks _brandBoostCallbacks = new BrandBoostCallbacks() {
		@Override
		public boolean onBrandBoostCampaignReady(String itemName) {
			// Returns true for every item name; no filtering by item happens here.
			return true;
		}

		/**
		 * onBrandBoostItemReady callback is triggered once the user has earned 
		 * a brand boost item. So that the user can earn the item when he successfully
		 * complete the user flow.
		 */
		@Override
		public void onBrandBoostItemReady(String itemKey) {
			// Skips the grant while _bb is still null, i.e. before startBrandBoost's UI task has
			// assigned it.
			if (_bb != null) {
				_bb.itemGranted(itemKey);
			}
		}

		/**
		 * This callback is triggered when the brand boost flow is completed. Either 
		 * successfully, abandoned or error.
		 */
		@Override
		public void onBrandBoostClosed(ClosedReason reason) {
			Log.d("BrandBoostWrapper", "onBrandBoostClosed for reason: " + reason);
			String messageToUnity;
			// Only Abandoned and Error are matched. Any other reason is reported to Unity as
			// accepted ("0").
			if (reason.equals(ClosedReason.Abandoned)) {
				// Notifies Unity that the user abandoned the brand boost call to action.
				messageToUnity = BRAND_BOOST_ABANDONED;
			} else if (reason.equals(ClosedReason.Error)) {
				// Notifies Unity that there was an error
				// and BrandBoost call to action should be disabled.
				messageToUnity = BRAND_BOOST_ERROR;
			} else {
				// Notifies Unity that the brand boost call to action was completed successfully
				messageToUnity = BRAND_BOOST_ACCEPTED;
			}
			UnityPlayer.UnitySendMessage("BrandBoostManagerObject_pf", "BrandBoostFinished", messageToUnity);
		}

		/**
		 * Callback invoked when the BrandBoost hover is tapped
		 */
		@Override
		public void onBrandBoostHoverTapped() {
		}
	};

	/**
	 * This is the main method that starts BrandBoost functionality.
	 * It will only start brand boost if brand boost was not already
	 * started before.
	 * And it will create the WTAds object as well as the BrandBoost object.
	 * You should call this method BEFORE checking if a BrandBoost campaign
	 * exists.
	 */
	public static void startBrandBoost() {
		// These checks keep a second call from building another WTAds; once _wtAds is set, or while
		// the task that builds it waits, later calls only log.
		if (_wtAds == null && !_starting) {
			Log.d("BrandBoostWrapper", "Starting BrandBoost...");
			_starting = true;

			// Construction is posted to the UI thread, so this method returns before _wtAds and
			// _bb exist. Tasks posted later from the same thread run after this one.
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						Log.d("BrandBoostWrapper", "Getting user ID");
						// ANDROID_ID may come back null; it is then passed to WTAds unchanged and
						// the log prints "IS NULL".
						String userId = Settings.Secure.getString(
								UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

						Log.d("BrandBoostWrapper",
								"User id: " + ((userId != null) ? userId
										: "IS NULL"));

						Log.d("BrandBoostWrapper", "Get wt Ads with parameters: gameName = "
								+ gameName + ", partnerName = " + partnerName
								+ " siteName = " + siteName);
						// The three names are read when this task runs, not when startBrandBoost
						// is called. Any setter not yet called passes null.
						_wtAds = new WTAds(gameName, partnerName, siteName, userId,
						// Context
								UnityPlayer.currentActivity,
								// userInfo
								null,
								// Call back for interstitial and Brandboost
								_wtAdsCallBacks);
						if (_wtAds != null) {
							
							/**
							 * Gets the brand boost object from WTAds.
							 */
							_bb = _wtAds.brandBoost(false, _brandBoostCallbacks);
							// Sets the brandBoost hover position on the middle of
							// the screen.
							_bb.setHoverPosition(BrandBoostAPI.Position.Center);
							Log.d("BrandBoostWrapper", "Got brand boost!");
						}
					} catch (Exception e) {
						Log.d("BrandBoostWrapper", "BrandBoost service is not available.");
					}
					_starting = false;
				}
			});
		} else {
			// No need to start since it was already done. 
			Log.d("BrandBoostWrapper", "WtAds had already started. Ignoring");
		}
	}

	/**
	 * Sets the game name to be used by wtAds. Note: This method should be called before
	 * startBrandBoost().
	 * 
	 * @param pGameName
	 */
	public static void setGameName(String pGameName) {
		gameName = pGameName;
		Log.d("BrandBoostWrapper", "brandboost: Game name has been set to: " + gameName);
	}

	/**
	 * Sets the partner name to be used by wtAds. Note: This method should be called before
	 * startBrandBoost().
	 * 
	 * @param pPartnerName
	 */
	public static void setPartnerName(String pPartnerName) {
		partnerName = pPartnerName;
		Log.d("BrandBoostWrapper", "brandboost: Partner name has been set to: " + partnerName);
	}

	/**
	 * Sets the site name to be used by wtAds. Note: This method should be called before
	 * startBrandBoost().
	 * 
	 * @param pSiteName
	 */
	public static void setSiteName(String pSiteName) {
		siteName = pSiteName;
		Log.d("BrandBoostWrapper", "brandboost: Site name has been set to: " + siteName);
	}

	/**
	 * Shows the brand boost call to action to the available BrandBoost campaign.
	 */
	public static void showBrandBoost() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A missing _bb is reported through the same close callback, so Unity gets "2" on
				// BrandBoostFinished instead of no reply.
				if(_bb != null)
				{
					Log.d("BrandBoostWrapper", "Showing brand boost");
					// Launch the pop-up
					_bb.launch();
				}
				else
				{
					// The BrandBoost object was not loaded. We're notifing Unity that 
					// there was an error with brand boost.
					_brandBoostCallbacks.onBrandBoostClosed(BrandBoostCallbacks.ClosedReason.Error);
				}			
			}
		});
	}

	
	/**
	 * Shows an interstitial.
	 */
	public static void showInterstitial() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (_wtAds != null) {
					Log.d("BrandBoostWrapper", "Showing interstitial NOW");
					// The result is kept in _interstitial; a null result is treated as nothing to
					// show.
					_interstitial = _wtAds.interstitial(_interstitialDelegate, true);
					
					if (_interstitial == null)
					{
						// No interstitial to show, so notify the Unity app that it can resume.
						Log.d("BrandBoostWrapper", "Interstitial is null. Won't be shown");
						// This goes through the delegate, which posts another UI task. The resume
						// message is therefore sent after this run returns, not inline as in the
						// else branch.
						_wtAdsCallBacks.appShouldResume();
					}
				}
				else
				{
					Log.d("BrandBoostWrapper", "wtAds object is null. Interstitial won't be shown");
					UnityPlayer.UnitySendMessage("AdSystemManager", "ResumeGameJNI", "true");
				}
			}
		});
	}

	/**
	 * Checks if there is a BrandBoost campaign available. And notifies Unity.
	 */
	public static void checkForCampaign() {
		// This method sends the result of searching for a campaign to the Unity app.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A null _bb answers "false" exactly like "no campaign", so Unity always receives
				// an ExistCampaign reply.
				if (_bb != null && _bb.isCampaignAvailable()) {
					// Notifies Unity that there is an available campaign
					UnityPlayer.UnitySendMessage("BrandBoostManagerObject_pf", "ExistCampaign",
							"true");
				} else {
					// Notifies Unity that there is NO available campaign
					UnityPlayer.UnitySendMessage("BrandBoostManagerObject_pf", "ExistCampaign",
							"false");
				}
			}
		});
	}
}
