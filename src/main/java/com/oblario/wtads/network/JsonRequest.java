/*
 * Network request that fetches a URL with its own HttpLoader and delivers the body as parsed JSON,
 * or unparsed when the body is empty. Because loadContent is overridden, the base class's loader
 * and content type check are not used, and cancel stops this class's loader before the base turns
 * off retries. Test mode yields a small fixed JSON object.
 */
package com.oblario.wtads.network;

import android.content.Context;
import android.os.Bundle;

import com.oblario.brandboost.HttpLoader;
import com.oblario.brandboost.util.JsonUtil;
import com.oblario.brandboost.util.Logger;
import com.oblario.brandboost.util.StringUtil;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest extends NetworkRequest {

    Bundle bundle = new Bundle();
    private HttpLoader jsonLoader;

	public JsonRequest(Context context, String url, Callback callback, boolean autoStart, boolean testMode) {
		super(context, url, callback, "JSON", autoStart, testMode);
	}
	
	@Override
	protected void loadContent(String type, final URL destinationUrl) {
        jsonLoader = new HttpLoader(context);
        jsonLoader.async = true;
        jsonLoader.load(destinationUrl, new HttpLoader.Listener() {

            @Override
            public void onResponse(int what, int httpStatusCode, String contents, Bundle callbackData, Throwable possibleFailureReason) {
                Logger.debug("ADSDK -- JSON NETWORK REQUEST: Received callback message (URL: " + JsonRequest.this.url + ")");
                if (possibleFailureReason != null) {
                    onError(possibleFailureReason, JsonRequest.this.url.toString());
                } else if (StringUtil.isEmpty(contents)) {
                    onData(contents);
                } else {
                    onData(JsonUtil.parse(contents));
                }
            }
        }, 0, bundle);
	}

	@Override
	public void cancel() {
		// jsonLoader is null until loadContent runs, which never happens in test mode or before
		// start.
		if (jsonLoader != null) {
			jsonLoader.cancel();
		}

		super.cancel();
	}

	@Override
	protected Object createTestData() {
		
		JSONObject json = null;
		
		try {
			json = new JSONObject("{ \"sample\" : \"data\" }");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}

}
