/*
 * Shows a full-screen web page built from properties passed in the launching intent, with a white
 * text label drawn over it until loading passes 70 percent. onCreate builds a WebView sized to the
 * display minus fixed padding, stacks it and the label in a FrameLayout, then reads the "props"
 * extra and loads the URL that buildURL composes. Links outside the base URL open through an
 * ACTION_VIEW intent, and load errors replace the page with an inline HTML message. The back key
 * steps back through web history before falling back to default handling.
 */
package cmn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AboutActivity extends Activity{

	private WebView webView;
	private TextView loading;
	private static final String BASE_URL = "http://app-site.example/mobile/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// onMeasure ignores the parent's measure specs and always sizes the view to the display
		// minus 15 pixels of width and 35 of height; for example, a 480x800 display gives 465x765.
		webView = new WebView(this) {
			@Override
			protected void onMeasure(int widthMeasureSpec,
					int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

				int paddingX = 15;
				int paddingY = 35;

				WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = wm.getDefaultDisplay();
				setMeasuredDimension(display.getWidth() - paddingX, display.getHeight() - paddingY);
			}
		};

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webView.setWebChromeClient(new MyWebChromeClient());

		// black background behind the page
		webView.setBackgroundColor(Color.BLACK);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.loadData("<html><body>有一个网络错误，请检查您的互联网连接。</body></html>",
						"text/html", "utf-8");
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				// Returning false lets the WebView load URLs under the base address itself, while
				// any other URL goes to an outside activity and returns true so the WebView does
				// not load it too.
				if (!url.startsWith(BASE_URL)) {
					// open external links in the external web browser
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
					handled = true;
				}
				return handled;
			}
		});

		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(false);

		LayoutParams fillScreen = new FrameLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		FrameLayout layout = new FrameLayout(this);
		setContentView(layout);
		layout.addView(webView, fillScreen);

		String loadingText = "Example Team example_user";

		loading = new TextView(this);
		loading.setText(loadingText);
		loading.setTextColor(Color.WHITE);
		loading.setTextSize(22.0f);

		// Added after the WebView so the label draws on top of the page in the FrameLayout.
		layout.addView(loading);

		Intent intent = getIntent();
		Bundle b = intent.getExtras();

		// Requires the intent to carry extras with a "props" entry of type AppProperties; with no
		// extras, b is null and this line throws.
		AppProperties props = (AppProperties)b.get("props");

		loadPage(props);
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Progress of 71 or more hides the label, and the visibility check avoids setting GONE
			// again on later progress updates.
			if (newProgress > 70 && loading.getVisibility() != View.GONE) {
				loading.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {

			// JavaScript alerts are logged instead of shown; confirming the result and returning
			// true tells the WebView the alert is handled, so the page does not block.
			Log.i("", message);
			result.confirm();
			return true;
		}
	}

	private void loadPage(AppProperties props) {
		Map<String, String> args = props.getArgumentMap();

		String url = buildURL(args);

		webView.loadUrl(url);

	}

	/**
	 * Appends the app name to the base, then each map entry as key=value, the first after "?" and
	 * the rest after "&"; for example, {a=1, b=2} gives base+name+"?a=1&b=2". Entries follow the
	 * map's iteration order, values are appended as is, and an empty map adds no "?".
	 */
	private String buildURL(Map<String, String> args) {
		StringBuffer url = new StringBuffer(BASE_URL);

		url.append(AppProperties.getAppName(this));

		boolean first = true;
		for (Map.Entry<String, String> entry : args.entrySet()) {
			if (first) {
				url.append("?");
				first = false;
			} else {
				url.append("&");
			}
			url.append(entry.getKey());
			url.append("=");
			url.append(entry.getValue());
		}
		return url.toString();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back goes through the WebView history only while there is a page to return to; otherwise
		// the activity handles the key as usual.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null
				&& webView.canGoBack()) {
			webView.goBack();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
