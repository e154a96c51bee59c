/*
 * Exercises the web page activity for URL sections, Base64 HTML sections and plugin sections, and
 * for the page's file input. A URL page shows a progress dialog until it has loaded, and the back
 * key walks its history. Inline HTML is merged into a styled template. A plugin zip fetched at
 * first start is unpacked and opened from disk. One stub backend, built from the stub.data folder,
 * serves the whole class.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ListView;

import com.ralronia.app_29529_32071.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class WebViewControllerTest {
	private static final int ABOUT = 5, WELCOME = 6, MINISITE = 7;
	private static StubBackend backend;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(new File(System.getProperty("stub.data")));
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	/**
	 * Dispatches a full down and up pair of the back key through the activity, as a hardware key
	 * press would.
	 */
	private static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void urlSectionShowsWaitingMessageUntilLoadedAndBackGoesThroughHistory() throws Exception {
		store(config());
		Intent intent = sectionIntent(ABOUT);
		String url = "https://admin.appbuilder.example/pages/about.html";
		assertEquals(url, intent.getStringExtra("html_url"));
		WebViewController a = open(WebViewController.class, intent);

		ProgressDialog wait = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(wait.isShowing());
		assertEquals("Loading About...", shadowOf(wait).getMessage().toString());
		WebView wv = web(a);
		assertEquals(url, shadowOf(wv).getLastLoadedUrl());
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		assertFalse(wait.isShowing());

		// the user followed a link of the page: back returns to the first page, then leaves
		shadowOf(wv).pushEntryToHistory(url);
		shadowOf(wv).pushEntryToHistory("https://admin.appbuilder.example/pages/ferries.html");
		// The first back finds a page to go back to, so goBack runs and the activity stays. With
		// one entry left, the second back finishes the activity and the goBack count stays at 1.
		back(a);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertFalse(a.isFinishing());
		back(a);
		assertEquals(1, shadowOf(wv).getGoBackInvocations());
		assertTrue(a.isFinishing());
	}

	@Test
	public void base64HtmlIsDecodedIntoTheTemplateWithTheConfigStyleAndLinksOpenOutside() throws Exception {
		store(config());
		WebViewController a = open(WebViewController.class, sectionIntent(WELCOME));
		WebView wv = web(a);

		// The HTML goes through loadDataWithBaseURL, not loadUrl, so the last such call holds the
		// page built from the template.
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<h1>Welcome to Harbour City</h1><p>Cafés, concerts"));
		assertTrue(html.contains("font-family: \"Verdana\""));
		assertTrue(html.contains("font-size: 13px"));
		assertTrue(html.contains("color: #555555"));
		assertTrue(html.contains("background-color: transparent"));
		assertTrue(html.contains("#2B5F8A"));
		assertTrue(html.contains("#CCCCCC"));
		// No __NAME__ placeholder of the template may be left unreplaced; (?s) lets the match span
		// line breaks.
		assertFalse(html, html.matches("(?s).*__[a-zA-Z]+__.*"));
		assertNull(ShadowDialog.getLatestDialog());

		// Returning true means the WebView does not load the link itself; the activity starts a
		// VIEW intent for it instead, read back with next.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "https://harbourcity.example/boats"));
		Intent outside = next(a);
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals(Uri.parse("https://harbourcity.example/boats"), outside.getData());
	}

	@Test
	public void pageFileChooserGoesThroughThePickerAndThePickedFileIsHandedBack() throws Exception {
		store(config());
		WebViewController a = open(WebViewController.class, sectionIntent(ABOUT));
		WebChromeClient chrome = shadowOf(web(a)).getWebChromeClient();
		final List<Uri> handedBack = new ArrayList<Uri>();
		ValueCallback<Uri> page = new ValueCallback<Uri>() {
			public void onReceiveValue(Uri value) {
				handedBack.add(value);
			}
		};

		// what the WebView calls for an <input type="file"> of the page
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, page);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(WebViewController.Controller.FILE_SELECTED, pick.requestCode);
		// The started intent wraps the real picker as EXTRA_INTENT: a GET_CONTENT request for any
		// type.
		Intent picker = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		assertEquals("*/*", picker.getType());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Delivering the result with the FILE_SELECTED request code hands the picked URI to the
		// waiting callback.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		assertEquals(1, handedBack.size());
		assertEquals(photo, handedBack.get(0));

		// a second request, cancelled: the page hears of no file
		chrome.getClass().getMethod("openFileChooser", ValueCallback.class).invoke(chrome, page);
		pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		assertEquals(2, handedBack.size());
		assertNull(handedBack.get(1));
	}

	@Test
	public void pluginSectionOpensTheIndexOfTheZipUnpackedAtFirstStart() throws Exception {
		// first start: the config and the plugin zip come from the backend
		MainActivity main = open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		Intent[] menu = new Intent[1];
		// The menu intent appears only after background loading, so the test polls for it; the
		// one-element array lets the lambda keep the intent it found.
		waitFor("the menu", () -> (menu[0] = next(main)) != null);
		ListMenu list = open(ListMenu.class, menu[0]);
		ListView rows = list.getListView();
		rows.performItemClick(rows.getAdapter().getView(MINISITE, null, rows), MINISITE, MINISITE);
		Intent toLauncher = next(list);
		// ModuleLauncher is created only to get the intent it starts, which opens the
		// WebViewController for the plugin.
		WebViewController a = open(WebViewController.class,
				next(org.robolectric.Robolectric.buildActivity(ModuleLauncher.class, toLauncher).create().get()));

		// The plugin is unpacked into the app-private mobappcreator_store directory. index.html is
		// loaded by file URL, and its other files, such as css/style.css, sit beside it.
		File dir = new File(RuntimeEnvironment.getApplication().getDir("mobappcreator_store", 0), "108_pluginvc");
		File index = new File(dir, "index.html");
		assertEquals("file://" + index.getPath(), shadowOf(web(a)).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8).contains("<h1>Harbour minisite</h1>"));
		assertTrue(new File(dir, "css/style.css").isFile());
	}
}
