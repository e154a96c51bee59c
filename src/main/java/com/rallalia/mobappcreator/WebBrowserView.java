package com.rallalia.mobappcreator;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ralronia.app_29529_32071.R;

/**
 * The in-app browser for header, footer and link targets: loads the extra html_url in a WebView,
 * keeps http(s) navigation inside it (other schemes such as tel: or mailto: go to the system),
 * shows a waiting message while a page loads and goes back through the page history on back.
 */
public class WebBrowserView extends SherlockActivity {
	private MainConfig appState;
	private WebView wv;
	private View loadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appState = Utils.getAppConfig(this);
		String url = getIntent().getExtras().getString("html_url");
		// A missing extra is handled as an empty URL.
		if (url == null)
			url = "";
		url = url.trim();
		// Links typed as "www.example.com" carry no scheme.
		if (!url.equals("") && Uri.parse(url).getScheme() == null)
			url = "http://" + url;

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getNavigationBarColor())));
		Drawable iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		getSupportActionBar().setLogo(iconDraw);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Until the page reports its title, the bar shows the host, or the whole string when it
		// has none, as with the empty URL.
		String host = Uri.parse(url).getHost();
		getSupportActionBar().setTitle(host != null ? host : url);

		setContentView(R.layout.web_browser_view);
		loadingView = findViewById(R.id.browser_loading);
		wv = (WebView) findViewById(R.id.browser_webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setBuiltInZoomControls(true);
		// Pinch zoom without the on-screen zoom buttons.
		wv.getSettings().setDisplayZoomControls(false);
		wv.getSettings().setLoadWithOverviewMode(true);
		// With overview mode, pages wider than the screen open zoomed out to fit its width.
		wv.getSettings().setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				String scheme = Uri.parse(url).getScheme();
				// Returning false lets the WebView load the link itself; a URL without a scheme
				// stays in the view too.
				if (scheme == null || scheme.equals("http") || scheme.equals("https"))
					return false;
				try {
					// Other schemes go to whatever app handles ACTION_VIEW; with none, the
					// exception is dropped, and returning true keeps the WebView from loading it
					// either way.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown at every page start, including redirects and history steps, and hidden
				// again when the page finishes.
				loadingView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				loadingView.setVisibility(View.GONE);
			}
		});
		wv.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				if (title != null && !title.equals(""))
					getSupportActionBar().setTitle(title);
			}
		});
		// Nothing is loaded, so onPageFinished never runs and the waiting message is hidden here.
		if (url.equals(""))
			loadingView.setVisibility(View.GONE);
		else
			wv.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with page history steps back a page; otherwise the key goes on to the activity,
		// which closes it.
		if (keyCode == KeyEvent.KEYCODE_BACK && wv.canGoBack()) {
			wv.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// The same rule for the back callback.
		if (wv.canGoBack())
			wv.goBack();
		else
			super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up leaves the browser, whatever the page history.
		if (item.getItemId() == android.R.id.home)
			finish();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a return from the background the config is reloaded, then the timer started in
		// onPause is stopped.
		if (appState.wasInBackground)
			new AsyncConfRetrieve(this).execute();
		appState.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
	}

	@Override
	protected void onDestroy() {
		// destroy() releases the WebView's internal resources; the view must not be used after
		// this.
		wv.destroy();
		super.onDestroy();
	}
}
