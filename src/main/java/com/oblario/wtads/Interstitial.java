/*
 * Fetches one interstitial ad by walking a list of ad URLs in order until a response passes
 * checks, then prepares it as HTML or hands it to VideoFile for download and playback in
 * InterstitialActivity. Control runs from the constructor through load and requestAd into
 * findValidAd and getUrl. An empty, expired-video, marker-only or failed response calls
 * findValidAd again with the next URL. An accepted response reaches adCallback, which sets
 * content, urlBase and contentReady, then notifies the delegate or the attached activity. The
 * flags failed, terminated, contentReady, videoReady and autoLaunch are shared by the network
 * callbacks, the video listener, launch and closeInterstitial, and closeInterstitial resets them.
 */
package com.oblario.wtads;

import android.content.Context;

import com.oblario.brandboost.util.Logger;
import com.oblario.brandboost.util.VideoFile;
import com.oblario.wtads.network.NetworkRequest;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class Interstitial {
	private static String logTag = "com.oblario.brandboost__" + InterstitialActivity.class.getSimpleName();

	/**
	 * Static, so every instance shares one context, and each constructor call replaces it with the
	 * latest one.
	 */
	private static Context context;
	public String content, urlBase;
	/**
	 * -1 means no URL has been tried yet; getUrl increments before reading, so its first call uses
	 * index 0.
	 */
	private int urlIndex = -1;
	private NetworkRequest.Callback adCallback;
	private boolean testMode = false;
	public VideoFile videoFile = null; // stores Video File or null for a regular ad.
	public InterstitialActivity interstitialActivity = null;

	public boolean videoLoading = false;
	public boolean videoReady = false;
	public boolean contentReady = false;
	private boolean playFromUrl = false;
	private NetworkRequest pendingRequest = null;
	private boolean shutdownRequested = false;
	public boolean failed = false;
	public boolean terminated = false;
	public boolean autoLaunch = false;
	private boolean activityStarted = false;
	private Random random = new Random();
	public AdConfig settings = new AdConfig(WTAds.sharedInstance.getDefaultSettings());

	private InterstitialDelegate delegate;
	private String[] adUrls;

	public Interstitial(Context cxt, String[] urls, InterstitialDelegate delegate) {
		context = cxt;
		this.delegate = delegate;
		adUrls = urls;
		// The ad request starts inside the constructor, so the delegate must be passed here rather
		// than set afterwards if it should hear the first result.
		load();
	}

	public boolean isVideo() {
		return videoFile != null;
	}

	public void load() {
		// Clearing failed and resetting the index lets a reload walk the whole URL list again from
		// the first entry.
		failed = false;
		autoLaunch = false;
		urlIndex = -1;
		requestAd();
	}

	public void setDefaults(String json) {
		settings.setDefaults(json);
	}

	public void setDefaults(JSONObject json) {
		settings.setDefaults(json);
	}

	public void launch() {
		if (terminated) {
			Logger.error("Attemping to launch interstitial after shutting it down");
		} else if (failed) {
			Logger.error("Attempting to launch when no ads are available (try calling LOAD first");
		} else {
			autoLaunch = false;
			WTAds.sharedInstance.pauseApp();
			activityStarted = false;
			// activityStarted is cleared first so that showInterstitialActivity opens a new
			// activity for this launch.
			showInterstitialActivity();
		}
	}

	/**
	 * Show InterstitialActivity, at most once per launch.
	 */
	private void showInterstitialActivity() {
		// do not launch activity more than once for a single interstitial. //
		if (!activityStarted) {
			InterstitialActivity.launch(context, this);
		}
		activityStarted = true;
	}

	public String getUrl() {
		urlIndex++;
		String ad = null;
		// Past the last URL the search ends: failed is set before closeInterstitial(2), so
		// closeInterstitial does not report interstitialAdNotAvailable a second time.
		if (urlIndex >= adUrls.length) {
			urlIndex = -1;
			failed = true;
			if (delegate != null) {
				delegate.interstitialAdNotAvailable();
			}
			Logger.debug(logTag, adUrls.length + " ads tried, no valid ads found. interstitialNotFound returned.");
			closeInterstitial(2);
		} else {
			// The **ORD** placeholder gets a number from 0 to 31999; for example nextInt() of
			// -45000 gives -45000 % 32000 = -13000, and abs gives 13000.
			ad = adUrls[urlIndex].replace("**ORD**", Integer.toString(Math.abs(random.nextInt() % 32000)));
		}
		return ad;
	}

	public void findValidAd() {
		// Ends the recursive search once shutdown was requested or every URL has failed.
		if (shutdownRequested || failed) {
			return;
		}
		String url = getUrl();
		if (url == null) {
			return;
		}
		// Drops any video left from an earlier attempt before the new request.
		videoFile = null;
		pendingRequest = new NetworkRequest(context, url, new NetworkRequest.Callback() {
			@Override
			public void onData(Object data) {
				content = data.toString();
				Logger.debug("Content Length: " + content.length());
				if (content.length() == 0) {
					Logger.debug("Content length 0, finding next ad");
					findValidAd(); // empty response, try next one.
				} else {
					Logger.debug(logTag, "Ad Request " + (urlIndex + 1) + " of " + adUrls.length + " Response : " + content);
					boolean validVideo = VideoFile.isVideo(content); // Content has a video.
					// Expiry is only checked for video content; an expired video moves on to the
					// next URL.
					boolean hasExpired = validVideo && VideoFile.isExpired(content);
					if (validVideo && hasExpired) {
						findValidAd();
					} else {
						// check for weird ad server responses
						boolean validHtml = validVideo;
						// Non-video content is rejected only if it contains the grey-gif marker or
						// an empty html/body page; anything else is accepted as HTML.
						if (!validHtml) {
							int noAdMarker = content.indexOf("viewad/817-grey.gif");
							if (noAdMarker < 0) {
								noAdMarker = content.indexOf("<html><body></body></html>");
							}
							if (noAdMarker < 0) {
								validHtml = true; // assume it is valid HTML
							}
						}
						if (!validHtml) {
							Logger.debug(logTag, "Ad request failed (neither VAST nor valid HTML)."
									+ " Looking for next ad.");
							findValidAd();
						} else {
							adCallback.onData(data);
						}
					}
				}
			}

			@Override
			public void onError(Throwable exception, String text) {
				// A network error moves to the next URL, so one bad entry does not end the search.
				findValidAd(); // Request failed, try next one.
			}
		}, "TEXT", true, testMode);
	}

	public void requestAd() {

		// Handle callbacks from successful ad requests.
		adCallback = new NetworkRequest.Callback() {
			@Override
			public void onData(Object data) {
				// The request has finished, so shutdown no longer has a pending request to cancel.
				pendingRequest = null;
				content = data.toString();
				if (VideoFile.isVideo(content)) {
					loadVideoFile();
				} else {
					String jsPath = WTAds.sharedInstance.getMraidJavascriptPath();
					content = WTAds.sharedInstance.swapMraidToFile(content,
							"file" + File.pathSeparator + File.separator + File.separator + jsPath,
							"\"mraid.js", "'mraid.js", "/mraid.js");
					try {
						// An auto launch happens here, before urlBase and contentReady are set
						// below.
						if (autoLaunch) {
							launch();
						}
						// The base comes from the URL template at urlIndex, not the
						// ORD-substituted one; a path of /a/b.php keeps protocol and authority
						// plus /a/, dropping the file name and query.
						URL adUrl = new URL(adUrls[urlIndex]);
						urlBase = adUrl.getProtocol() + "://"
								+ adUrl.getAuthority() + adUrl.getPath();
						int lastSlash = urlBase.lastIndexOf("/");
						if (lastSlash >= 0) {
							urlBase = urlBase.substring(0,lastSlash+1);
						}
					} catch (MalformedURLException e) {
						urlBase = null;
					}
					contentReady = true;
					// The delegate hears interstitialReady only when no activity is attached; an
					// attached activity receives the content directly.
					if (delegate != null && interstitialActivity == null) {
						delegate.interstitialReady();
					}
					if (interstitialActivity != null) {
						interstitialActivity.loadContent(urlBase, content);
					}
				}
			}
			@Override
			public void onError(Throwable exception, String response) {}
		};
		findValidAd();
	}

	void loadVideoFile() {
		try {
			// The listener drives the video state: download start, progress, phone-home readiness,
			// playback start, completion and click-through.
			videoFile = new VideoFile(context, content,
					new VideoFile.Listener() {
						@Override
						public void onDownloadStart(String url) {
							if (autoLaunch) {
								launch();
							}
							if (interstitialActivity != null) {
								interstitialActivity.showLoadingView();
							}
							videoLoading = true;
							// The download only begins once VideoFile signals a start, after
							// process() below.
							videoFile.beginDownload();
						}

						@Override
						public void onDownloadError(Throwable exception) {
							// A download failure closes with code 2 instead of trying the next
							// URL.
							contentReady = videoReady = videoLoading = false;
							videoFile.deleteDownload();
							closeInterstitial(2);
						}

						@Override
						public void onDownloadComplete(String localPath) {
							contentReady = true;
							videoReady = true;
							videoLoading = false;
						}

						@Override
						public void onProgress(int num, int denom) {
							if (interstitialActivity != null) {
								interstitialActivity.updateProgress(num, denom);
							}
						}

						@Override
						public void onPhoneHome(String phoneHomeURL) {
							contentReady = videoReady = true;
							if (isDelegate() && interstitialActivity == null) {
								delegate.interstitialReady();
							}
							if (interstitialActivity != null) {
								interstitialActivity.hideLoadingView();
								interstitialActivity.showVideo(videoFile);
							}
						}

						@Override
						public void onStart() {
							if (interstitialActivity != null) {
								interstitialActivity.onVideoStarted();
							}
						}

						@Override
						public void onComplete() {
							contentReady = videoLoading = videoReady = false;
							// Code 0 reports a normal close after the video finished.
							closeInterstitial(0);
						}

						@Override
						public void onClickthrough(String url) {
							if (interstitialActivity != null) {
								interstitialActivity.markNavigated();
							}
							WTAds.sharedInstance.androidBrowser(url);
						}
					});
			videoFile.setPlayFromUrl(playFromUrl);
			videoFile.process();
		} catch (Throwable e) {
			Logger.debug("Video Processing Error occurred: " + e.getLocalizedMessage());
			// A failure during a download closes the ad; an earlier failure, while the content was
			// still being processed, continues the URL search.
			if (videoLoading) {
				// There was an error while loading a video. Error is raised, interstitial closed
				Logger.debug("  This error occurred while downloading a video, so the interstitial is being closed with an error");
				closeInterstitial(2);
			} else {
				// The content could not be processed, look for another ad.
				Logger.debug("  Continuing to next ad in search for a valid ad");
				findValidAd();
			}
		}
	}

	public void shutdown() {
		// If HTML-based ad is loading, it could be ignored.
		shutdownRequested = true;
		if (pendingRequest != null) {
			// Cancel pending ad download.
			pendingRequest.cancel();
		}
		if (videoFile != null) {
			// stop video processing
			videoFile.cancel();
		}
		terminated = true;
		closeInterstitial(1);
	}

	public void closeInterstitial(int resultCode) {
		if (isDelegate()) {
			// Code 2 marks a load error; it is reported only if getUrl has not already set failed
			// and told the delegate.
			if(resultCode == 2) {
				if (!failed) {
					delegate.interstitialAdNotAvailable(); // was a load error, not closed by user.
				}
			} else {
				delegate.interstitialClosing(resultCode);
			}
		}
		if (interstitialActivity != null) {
			interstitialActivity.finish();
		}
		// interstitialDidHide fires only if an activity was attached, so the check comes before
		// interstitialActivity is cleared below.
		if (isDelegate() && interstitialActivity != null) {
			delegate.interstitialDidHide();
		}
		videoLoading = false;
		contentReady = false;
		videoReady = false;
		if (videoFile != null) {
			videoFile.release();
		}
		videoFile = null;
		content = null;
		interstitialActivity = null;
		// Runs on every close, including load failures where launch never called pauseApp.
		WTAds.sharedInstance.resumeApp();
	}

	public InterstitialDelegate getDelegate() {
		return delegate;
	}

	public boolean isDelegate() {
		return delegate != null;
	}

	public VideoFile getVideoFile() {
		return videoFile;
	}

	public void setDelegate(InterstitialDelegate del) {
		delegate = del;
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public void setInterstitialActivity(InterstitialActivity ia) {
		interstitialActivity = ia;
	}

	public String getUrlBase() {
		return urlBase;
	}

	public String getContent() {
		return content;
	}

	public void setPlayFromUrl(boolean playFromUrl) {
		this.playFromUrl = playFromUrl;
	}

	public boolean isPlayFromUrl() {
		return playFromUrl;
	}
}
