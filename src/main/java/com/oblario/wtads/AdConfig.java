/*
 * Holds the settings for showing an ad (skip button, countdown, progress and skip texts, delays,
 * and whether HTML or video content resumes), starting from defaults. A copy constructor
 * duplicates a config, and setDefaults overrides fields from a JSON string or object. fieldKeys
 * and fieldTypes are parallel arrays: each key's kind picks how its JSON value is read, and its
 * position picks which field receives it. Keys that are missing or null in the JSON leave their
 * field as it was.
 */
package com.oblario.wtads;

import com.oblario.brandboost.util.Logger;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

	private final String defaultCountdownText = "Skip in ##...";
	private final String defaultProgressText = "Please wait...";
	private final String defaultSkipText = "Skip";

	// Value kinds of the configuration keys
	private final int kindBoolean = 0;
	private final int kindInt = 1;
	private final int kindString = 2;

	private String dp = null;
	private int skipDelay = 5;
	private boolean showSkip = true;
	/**
	 * Position of gameType in the list inside setDefaults; -1 when gameType is null or not in that
	 * list.
	 */
	private int gameTypeIndex = -1;
	private String gameType;
	private boolean showSkipText = true;
	private String countdownText;
	private String skipText;
	private String progressText;
	private int countdownDelay = 0;
	private int autoCloseDelay = 35;
	private boolean resumeHtml = false;
	private boolean resumeVideo = true;

	/**
	 * Index x of both arrays describes one key, and the second switch in setDefaults assigns by x,
	 * so adding or reordering a key means changing both arrays and the case numbers together.
	 */
	private String fieldKeys[] = { "dp", "gameType", "showSkip", "skipDelay", "skipText", "countdownText",
			"showSkipText", "progressText", "countdownDelay", "autoCloseDelay", "resumeHtml", "resumeVideo" };
	private int fieldTypes[] = { kindString, kindString, kindBoolean, kindInt, kindString, kindString, kindBoolean,
			kindString, kindInt, kindInt, kindBoolean, kindBoolean };

	public AdConfig() {
		countdownText = defaultCountdownText;
		skipText = defaultSkipText;
		progressText = defaultProgressText;
	}

	/**
	 * Copies every field one by one, so a field added to the class must also be added here.
	 */
	public AdConfig(AdConfig from) {
		dp = from.dp;
		skipDelay = from.skipDelay;
		showSkip = from.showSkip;
		gameTypeIndex = from.gameTypeIndex;
		gameType = from.gameType;
		showSkipText = from.showSkipText;
		countdownText = from.countdownText;
		skipText = from.skipText;
		progressText = from.progressText;
		countdownDelay = from.countdownDelay;
		autoCloseDelay = from.autoCloseDelay;
		resumeHtml = from.resumeHtml;
		resumeVideo = from.resumeVideo;
	}

	public String getDp() {
		return dp;
	}

	public String getGameType() {
		return gameType;
	}

	public int getSkipDelay() {
		return skipDelay;
	}

	public boolean getShowSkip() {
		return showSkip;
	}

	public boolean getShowSkipText() {
		return showSkipText;
	}

	public String getCountdownText() {
		return countdownText;
	}

	public String getSkipText() {
		return skipText;
	}

	public String getProgressText() {
		return progressText;
	}

	public int getCountdownDelay() {
		return countdownDelay;
	}

	public int getAutoCloseDelay() {
		return autoCloseDelay;
	}

	public boolean isResumeHtml() {
		return resumeHtml;
	}

	public boolean isResumeVideo() {
		return resumeVideo;
	}

	/**
	 * A null string changes nothing, and text that isn't valid JSON is logged and also leaves the
	 * config unchanged.
	 */
	public void setDefaults(String adConfigString) {

		if (adConfigString != null) {
			JSONObject adConfig;

			try {
				adConfig = new JSONObject(adConfigString);
			} catch (JSONException e) {
				Logger.error("setDefaults: Illegal JSON object submitted: " + adConfigString);
				return;
			}

			setDefaults(adConfig);
		}
	}

	public void setDefaults(JSONObject adConfig) {

		Object value;
		String[] gameTypes = { "srpOwned", "srpUnowned", "freeToPlay" };

		for (int x = 0; x < fieldKeys.length; x++) {

			if (!adConfig.isNull(fieldKeys[x])) {

				switch (fieldTypes[x]) {

					case kindBoolean:
						// optBoolean and optInt fall back to false and 0 when the value has the
						// wrong type, so {"skipDelay":"abc"} sets skipDelay to 0 rather than
						// keeping 5.
						value = adConfig.optBoolean(fieldKeys[x]);
						break;

					case kindInt:
						value = adConfig.optInt(fieldKeys[x]);
						break;

					case kindString:
						value = adConfig.optString(fieldKeys[x]);

						// An empty string is stored as null, so {"skipText":""} clears skipText
						// instead of restoring "Skip".
						if (((String)value).length() == 0) {
							value = null;
						}

						break;

					default:
						value = null;
						break;
				}

				switch (x) {

					case 0:
						dp = (String)value;
						break;

					case 1:
						gameType = (String)value;

						if (gameType == null) {
							gameTypeIndex = -1;
						} else {
							// For example "freeToPlay" gives 2, and an unrecognised value gives -1
							// while gameType keeps the unrecognised text.
							gameTypeIndex = Arrays.asList(gameTypes).indexOf(gameType);
						}

						break;

					case 2:
						showSkip = (Boolean)value;
						break;

					case 3:
						skipDelay = (Integer)value;
						break;

					case 4:
						skipText = (String)value;
						break;

					case 5:
						countdownText = (String)value;
						break;

					case 6:
						showSkipText = (Boolean)value;
						break;

					case 7:
						progressText = (String)value;
						break;

					case 8:
						countdownDelay = (Integer)value;
						break;

					case 9:
						autoCloseDelay = (Integer)value;
						break;

					case 10:
						resumeHtml = (Boolean)value;
						break;

					case 11:
						resumeVideo = (Boolean)value;
						break;
				}
			}
		}
	}

}
