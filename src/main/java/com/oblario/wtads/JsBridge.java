/*
 * Registers itself as the page's MRAIDSDK object and sends messages into the WebView by calling
 * the page's sdkMessage function.
 */
package com.oblario.wtads;

import android.webkit.WebView;

import org.json.JSONObject;

public class JsBridge {

	private AdHost adHost;
	private WebView webView;

	public JsBridge(AdHost adHost, WebView webView) {
		this.adHost = adHost;
		this.webView = webView;
		webView.addJavascriptInterface(this, "MRAIDSDK");
	}

	public void sendToJs(String task, String args) {
		webView.loadUrl("javascript:sdkMessage(" + JSONObject.quote(task) + "," + JSONObject.quote(args) + ")");
	}

}
