/*
 * Tests the links screen against a StubBackend that serves an edited copy of the stub data. In
 * that copy the links section pages 4 rows, and its feed gains an sms item without text and a mail
 * item with only an address, so the list fills to 6 rows over two pages. The tests check each
 * row's title and target. They check the intent each link prefix starts: sms to send, mail through
 * a chooser, tel to call, web pages in WebBrowserView. Returning from the sms screen opens the
 * first section when the menu type is 4 and nothing when it is 1.
 */
package com.rallalia.mobappcreator.Links;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.WebBrowserView;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class LinksModuleTest {
	/**
	 * Position of the links section in the stored configuration.
	 */
	private static final int LINKS = 11;
	private static StubBackend backend;
	/** The sample data with pages of 4 links, then an sms link without a text and a mail link with only its address. */
	private static JsonObject config;

	@BeforeClass
	public static void startBackend() throws Exception {
		// The stub data is copied so the edits below leave the original folder unchanged.
		Path from = Paths.get(System.getProperty("stub.data"));
		Path data = Files.createTempDirectory("links-data");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields each folder before its contents, so every folder is copied before
			// its files; the root is skipped because it already exists as data.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(from))
					Files.copy(p, data.resolve(from.relativize(p).toString()));
		}
		config = config();
		// maxRows is set as a string, as the other config values are.
		config.getAsJsonArray("sections").get(LINKS).getAsJsonObject().addProperty("maxRows", "4");
		// The edited config replaces config.json in the copy the backend serves.
		Files.write(data.resolve("config.json"), config.toString().getBytes(StandardCharsets.UTF_8));
		Path feed = data.resolve("feeds/112.xml");
		// The two items are added just before the channel's close, after the existing ones.
		String xml = new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace("</channel>",
				"<item><guid>11205</guid><title>Text the ferry desk</title><description><![CDATA[sms:+34600999888]]></description></item>\n"
				+ "<item><guid>11206</guid><title>Mail the ferry desk</title><description><![CDATA[mailto:desk@harbourcity.example]]></description></item>\n</channel>");
		Files.write(feed, xml.getBytes(StandardCharsets.UTF_8));
		backend = StubBackend.start(data.toFile());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	private static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The links screen with both pages of its feed. */
	private static LinksModule links(String menuType) throws Exception {
		// Each call works on its own copy, so setting the menu type never changes the shared
		// config.
		JsonObject c = config.deepCopy();
		c.getAsJsonObject("config").addProperty("menuType", menuType);
		store(c);
		LinksModule a = open(LinksModule.class, sectionIntent(LINKS));
		// Six rows means both pages have loaded: 4 from the first and 2 from the second.
		waitFor("the second page", () -> list(a).getAdapter() != null && rows(a).getCount() == 6);
		return a;
	}

	private static ListAdapter rows(Activity a) {
		return ((HeaderViewListAdapter) list(a).getAdapter()).getWrappedAdapter();
	}

	private static void tap(Activity a, int i) {
		ListView list = list(a);
		// Item click positions include the header rows.
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(rows(a).getView(i, null, list), position, list.getAdapter().getItemId(position));
	}

	private static ShadowActivity.IntentForResult tapForResult(Activity a, int i) {
		tap(a, i);
		// Links opened for a result use request code 1, and next(a) sees the same intent.
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(r.intent, next(a));
		return r;
	}

	@Test
	public void linksShowTheirTargetsAndTheNextPageLoadsAtTheEndOfTheList() throws Exception {
		LinksModule a = links("1");
		// The target column drops the prefix: the sms and tel numbers and the mail address appear
		// bare, and a web link shows its full address.
		String[][] shown = { { "Send us an SMS", "+34600123456" }, { "Write to the tourist office", "info@harbourcity.example" },
				{ "Call the harbour master", "+34900123456" }, { "Ferry timetable", "https://admin.appbuilder.example/pages/ferries.html" },
				{ "Text the ferry desk", "+34600999888" } };
		for (int i = 0; i < shown.length; i++) {
			View row = rows(a).getView(i, null, list(a));
			assertEquals(shown[i][0], ((TextView) row.findViewById(R.id.link_row_title)).getText().toString());
			assertEquals(shown[i][1], ((TextView) row.findViewById(R.id.link_row_target)).getText().toString());
		}
		Intent sms = tapForResult(a, 0).intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:+34600123456"), sms.getData());
		// The sms body is the text part of the link.
		assertEquals("I would like to book a table", sms.getStringExtra("sms_body"));
	}

	@Test
	public void eachPrefixStartsItsScreenWithThePartsOfTheLink() throws Exception {
		LinksModule a = links("1");

		Intent chooser = tapForResult(a, 1).intent;
		// Mail goes through a chooser that wraps the send intent.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "info@harbourcity.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Visit", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello, I am planning a visit", mail.getStringExtra(Intent.EXTRA_TEXT));

		Intent call = tapForResult(a, 2).intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+34900123456"), call.getData());

		// A web link is not started for a result; it opens WebBrowserView with the address in
		// html_url.
		tap(a, 3);
		Intent web = next(a);
		assertEquals(WebBrowserView.class.getName(), web.getComponent().getClassName());
		assertEquals("https://admin.appbuilder.example/pages/ferries.html", web.getStringExtra("html_url"));

		Intent smsNoText = tapForResult(a, 4).intent;
		assertEquals(Intent.ACTION_SENDTO, smsNoText.getAction());
		assertEquals(Uri.parse("sms:+34600999888"), smsNoText.getData());
		// An sms link without text adds no body extra.
		assertFalse(smsNoText.hasExtra("sms_body"));

		Intent mailNoText = tapForResult(a, 5).intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "desk@harbourcity.example" }, mailNoText.getStringArrayExtra(Intent.EXTRA_EMAIL));
		// A mail link with only an address adds neither subject nor text.
		assertFalse(mailNoText.hasExtra(Intent.EXTRA_SUBJECT));
		assertFalse(mailNoText.hasExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backFromTheSmsScreenTabAndSideMenuAppsOpenTheFirstSection() throws Exception {
		// Menu type 4 is the side menu variant, and it gets the sms result.
		LinksModule side = links("4");
		ShadowActivity.IntentForResult back = tapForResult(side, 0);
		// Returning RESULT_OK from the sms screen makes the links screen open section 0 through
		// ModuleLauncher.
		shadowOf(side).receiveResult(back.intent, Activity.RESULT_OK, null);
		Intent first = next(side);
		assertEquals(ModuleLauncher.class.getName(), first.getComponent().getClassName());
		assertEquals(0, first.getIntExtra("section_pos", -1));
		// a list menu app stays on the links
		LinksModule a = links("1");
		ShadowActivity.IntentForResult sms = tapForResult(a, 0);
		shadowOf(a).receiveResult(sms.intent, Activity.RESULT_OK, null);
		// With menu type 1 nothing is started after the result.
		assertNull(next(a));
	}
}
