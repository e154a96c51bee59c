/*
 * Checks that the in-app browser loads the URL given as the html_url extra and keeps its loading
 * view visible until the page finishes. It also checks that further links load inside the same web
 * view.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ralronia.app_29529_32071.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserViewTest {
	@Test
	public void linkOpensItsPageInTheInAppBrowser() throws Exception {
		store(config());
		String url = "https://admin.appbuilder.example/pages/about.html";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserView.class).putExtra("html_url", url);

		WebBrowserView browser = open(WebBrowserView.class, intent);
		WebView wv = (WebView) browser.findViewById(R.id.browser_webview);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		View loading = browser.findViewById(R.id.browser_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// Robolectric's WebView does not call its client by itself, so the finished callback is
		// fired here to make the activity hide its loading view.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertEquals(View.GONE, loading.getVisibility());
		// the page's own links stay in the browser
		assertTrue(!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://admin.appbuilder.example/pages/ferries.html"));
	}
}
