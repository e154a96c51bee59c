package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.ralronia.app_29529_32071.R;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserViewTest {
	private static final int NEWS = 0;
	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Test
	public void footerLinkOpensItsPageInTheInAppBrowser() throws Exception {
		store(config());
		TableViewController news = open(TableViewController.class, sectionIntent(NEWS));
		View footer = news.findViewById(R.id.footer_img);
		waitFor("the footer link", footer::hasOnClickListeners);
		footer.performClick();
		Intent intent = next(news);
		String url = "https://admin.appbuilder.example/pages/about.html";
		assertEquals(WebBrowserView.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getStringExtra("html_url"));

		WebBrowserView browser = open(WebBrowserView.class, intent);
		WebView wv = (WebView) browser.findViewById(R.id.browser_webview);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		View loading = browser.findViewById(R.id.browser_loading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertEquals(View.GONE, loading.getVisibility());
		// the page's own links stay in the browser
		assertTrue(!shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://admin.appbuilder.example/pages/ferries.html"));
	}
}
