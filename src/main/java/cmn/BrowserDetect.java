/*
 * Caches the WebView user agent string in a static field shared by every detector, fetched once
 * when the first getDetector call creates the singleton. getFakeDetector sets it to empty text
 * instead, and replaceAgent overwrites it for all instances.
 */
package cmn;

import android.content.Context;
import android.os.Handler;
import android.webkit.WebView;

public class BrowserDetect {

	protected static BrowserDetect detect = null;
	protected volatile static String agent = null;
	protected volatile boolean haveWaited = false;
	protected Context context;
	protected Handler handler;

	protected BrowserDetect(Context context) {
		if (context != null) {

			handler = new Handler();
			this.context = context;
		}
	}

	public static BrowserDetect getFakeDetector() {
		BrowserDetect detect = new BrowserDetect(null);
		agent = "";
		return detect;
	}

	public static BrowserDetect getDetector(Context context) {

		SCMApp.warnWhenNotUIThread();

		// Created lazily, and later calls return this first detector whatever context they pass.
		if (detect == null) {
			detect = new BrowserDetect(context);
			detect.requestAgentFetch();
		}
		return detect;
	}

	private void requestAgentFetch() {
		// Skips creating a WebView when an agent is already set, for example by getFakeDetector or
		// replaceAgent.
		if (agent == null) {

			WebView wv = new WebView(context);

			agent = wv.getSettings().getUserAgentString();

		}
	}

	public String getAgent() {
		return agent == null ? "" : agent;
	}

	public void replaceAgent(String newAgent) {
		agent = newAgent;
	}
}
