/*
 * Checks that loadFeed fetches an RSS feed over HTTP from the stub backend and maps every item
 * field the screens read into Message objects. The test builds its own backend data folder: it
 * copies the shared config.json and writes the feed as feeds/101.xml, matching the secID in the
 * request. The expected date is computed in the default time zone, because parsed dates come back
 * as local wall-clock text.
 */
package org.developerworks.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rallalia.mobappcreator.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class DomFeedParserTest {
	/**
	 * Two items. The first fills every field, including a CDATA description, an enclosure, a media
	 * group and place fields. The second leaves most of them out, to exercise the fall-backs.
	 */
	private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">\n"
			+ "<channel><title>Test</title>\n"
			+ "<item>\n"
			+ " <title> Quay party </title>\n"
			+ " <description><![CDATA[<p>Music &amp; <b>food</b></p>]]></description>\n"
			+ " <link>1</link>\n"
			+ " <guid>g1</guid>\n"
			+ " <pubDate>Tue, 10 Jun 2014 14:30:00 +0000</pubDate>\n"
			+ " <enclosure url=\"http://www.youtube.com/watch?v=abc\" type=\"text/html\"/>\n"
			+ " <media:group><media:content url=\"https://img.example/full.png\"/>"
			+ "<media:thumbnail url=\"https://img.example/thumb.png\"/></media:group>\n"
			+ " <address>Quay 1</address> <lat>43.1</lat> <lng>-8.2</lng> <distance>0.35</distance>\n"
			+ " <extras>-showTime-</extras>\n"
			+ "</item>\n"
			+ "<item>\n"
			+ " <title>Plain</title>\n"
			+ " <dc:date>2014-06-10T14:30:00Z</dc:date>\n"
			+ " <media:content url=\"https://img.example/only.png\"/>\n"
			+ " <address></address>\n"
			+ "</item>\n"
			+ "</channel></rss>\n";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void loadFeedReadsEveryFieldTheScreensUse() throws Exception {
		File data = dir.getRoot();
		Files.copy(Paths.get(System.getProperty("stub.data"), "config.json"), new File(data, "config.json").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		new File(data, "feeds").mkdirs();
		Files.write(new File(data, "feeds/101.xml").toPath(), FEED.getBytes(StandardCharsets.UTF_8));
		// The backend is stopped in finally, so a failing load does not leave it running for later
		// tests.
		StubBackend backend = StubBackend.start(data);
		List<Message> messages;
		try {
			messages = Utils.loadFeed("https://admin.example/api/v3/?m=getFeed&secID=101");
		} finally {
			backend.stop();
		}

		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Parses 14:30 as UTC and formats it without a zone, giving the same instant as local
		// text, e.g. 2014-06-10 16:30:00 at UTC+2.
		String local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(utc.parse("2014-06-10 14:30:00"));

		assertEquals(2, messages.size());
		Message m = messages.get(0);
		assertEquals("Quay party", m.getTitle());
		// The CDATA content comes back as it was written, with its markup and the &amp; entity not
		// decoded.
		assertEquals("<p>Music &amp; <b>food</b></p>", m.getDescription());
		assertEquals("1", m.getLink());
		assertEquals("g1", m.getGuid());
		// The pubDate with +0000 is converted to the default time zone's local text.
		assertEquals(local, m.getDate());
		assertEquals("http://www.youtube.com/watch?v=abc", m.getMedia());
		assertEquals("https://img.example/full.png", m.getMediaContent());
		assertEquals("https://img.example/thumb.png", m.getMediaThumb());
		assertEquals("Quay 1", m.getAddress());
		assertEquals("43.1", m.getLat());
		assertEquals("-8.2", m.getLng());
		assertEquals("0.35", m.getDistance());
		assertEquals("-showTime-", m.getExtras());

		// missing fields: "" for the text fields, null for the place fields; the thumbnail falls
		// back to the picture, dc:date stands in for pubDate
		Message p = messages.get(1);
		assertEquals(local, p.getDate());
		assertEquals("https://img.example/only.png", p.getMediaThumb());
		assertEquals("", p.getLink());
		assertEquals("", p.getExtras());
		assertNull(p.getAddress());
		assertNull(p.getLat());
		assertNull(p.getDistance());
	}
}
