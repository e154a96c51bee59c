package org.developerworks.android;

/*
 * Feed format read by this parser (RSS 2.0 with Media RSS, plus plain elements for the app's own
 * fields). Every <item> under <rss><channel> becomes one Message; its child elements map to:
 *
 *   <title>                 -> title
 *   <description>           -> description (HTML, usually in CDATA)
 *   <link>                  -> link (for categories: non-empty = the category has subcategories)
 *   <guid>                  -> guid (item id; for categories the category id)
 *   <pubDate>               -> date, normalised to "yyyy-MM-dd HH:mm:ss" (local time). Accepted
 *                              input: "yyyy-MM-dd HH:mm:ss" as is, RFC 822
 *                              ("Tue, 10 Jun 2014 14:30:00 +0200"), ISO 8601; <dc:date> is used
 *                              when there is no <pubDate>
 *   <enclosure url="..."/>  -> media (the media file: audio stream, video page such as
 *                              http://www.youtube.com/watch?v=ID)
 *   <media:content url="..."/>   -> mediaContent (full-size picture)
 *   <media:thumbnail url="..."/> -> mediaThumb (thumbnail; falls back to media:content)
 *                              (both may also sit inside a <media:group>)
 *   <address>               -> address
 *   <lat>, <lng>            -> lat, lng (decimal degrees)
 *   <distance>              -> distance from the user in km, e.g. "0.35"
 *   <extras>                -> extras (flags such as "-showTime-")
 *
 * address, lat, lng and distance stay null when their element is missing or empty.
 */

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Downloads an RSS feed and reads its items with the DOM parser.
 */
public class DomFeedParser implements FeedParser {

	/**
	 * 20 s for connecting and 20 s for each read, on every request of a redirect chain.
	 */
	private static final int TIMEOUT = 20000;
	/**
	 * The loop runs MAX_REDIRECTS + 1 times, so at most 6 requests are made.
	 */
	private static final int MAX_REDIRECTS = 5;

	/** Format every Message date is given in; the screens parse it with the same pattern. */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final String[] INPUT_DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"EEE, dd MMM yyyy HH:mm zzz",
		"dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
		"yyyy-MM-dd'T'HH:mm:ss"
	};

	private final String feedUrl;

	public DomFeedParser(String feedUrl) {
		this.feedUrl = feedUrl;
	}

	/**
	 * Never returns null. An empty feed gives an empty list. Any network, HTTP or XML failure is
	 * thrown as a RuntimeException naming the feed, with no partial list.
	 */
	public List<Message> parse() {
		List<Message> messages = new ArrayList<Message>();
		HttpURLConnection connection = null;
		try {
			connection = open(feedUrl);
			InputStream is = connection.getInputStream();
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// CDATA sections, such as HTML descriptions, are merged into the surrounding text.
				factory.setCoalescing(true);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document dom = builder.parse(is);
				// Finds item elements at any depth, in document order.
				NodeList items = dom.getDocumentElement().getElementsByTagName("item");
				for (int i = 0; i < items.getLength(); i++) {
					messages.add(readItem((Element) items.item(i)));
				}
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("Could not read feed " + feedUrl, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return messages;
	}

	/**
	 * Opens the URL and follows redirects, also between http and https, which HttpURLConnection
	 * does not do by itself.
	 */
	private HttpURLConnection open(String address) throws Exception {
		URL url = new URL(address);
		for (int i = 0; i <= MAX_REDIRECTS; i++) {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			connection.setInstanceFollowRedirects(false);
			int code = connection.getResponseCode();
			// A 3xx without Location falls through to the check below and fails as an HTTP error.
			if (code >= 300 && code < 400 && connection.getHeaderField("Location") != null) {
				url = new URL(url, connection.getHeaderField("Location"));
				connection.disconnect();
				continue;
			}
			// Any other code fails, including other 2xx codes such as 204.
			if (code != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new Exception("HTTP " + code + " for " + url);
			}
			return connection;
		}
		throw new Exception("Too many redirects for " + address);
	}

	private Message readItem(Element item) {
		Message message = new Message();
		String dcDate = null;
		boolean hasPubDate = false;
		// Only direct children are read. Deeper elements count only inside media:group.
		NodeList properties = item.getChildNodes();
		for (int j = 0; j < properties.getLength(); j++) {
			Node property = properties.item(j);
			if (property.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// The factory is not namespace-aware, so names carry their prefix as written. A feed
			// using another prefix than "media:" or "dc:" is not matched.
			String name = property.getNodeName();
			if (name.equals("title")) {
				message.setTitle(text(property));
			} else if (name.equals("description")) {
				message.setDescription(text(property));
			} else if (name.equals("link")) {
				message.setLink(text(property));
			} else if (name.equals("guid")) {
				message.setGuid(text(property));
			} else if (name.equals("pubDate")) {
				// The flag makes pubDate win over dc:date even when dc:date comes later. With
				// several pubDate elements the last one is kept.
				hasPubDate = true;
				message.setDate(normaliseDate(text(property)));
			} else if (name.equals("dc:date")) {
				dcDate = text(property);
			} else if (name.equals("enclosure")) {
				message.setMedia(((Element) property).getAttribute("url"));
			} else if (name.equals("media:group")) {
				readMedia(message, (Element) property);
			} else if (name.equals("media:content") || name.equals("media:thumbnail")) {
				readMediaElement(message, (Element) property);
			} else if (name.equals("address")) {
				message.setAddress(textOrNull(property));
			} else if (name.equals("lat")) {
				message.setLat(textOrNull(property));
			} else if (name.equals("lng")) {
				message.setLng(textOrNull(property));
			} else if (name.equals("distance")) {
				message.setDistance(textOrNull(property));
			} else if (name.equals("extras")) {
				message.setExtras(text(property));
			}
		}
		// dc:date is read only here, after every child is known.
		if (!hasPubDate && dcDate != null)
			message.setDate(normaliseDate(dcDate));
		// The thumbnail falls back to the full picture. Both stay "" when neither is given.
		if (message.getMediaThumb().equals(""))
			message.setMediaThumb(message.getMediaContent());
		return message;
	}

	private void readMedia(Message message, Element group) {
		NodeList children = group.getChildNodes();
		for (int k = 0; k < children.getLength(); k++) {
			Node child = children.item(k);
			if (child.getNodeType() == Node.ELEMENT_NODE)
				readMediaElement(message, (Element) child);
		}
	}

	/** The first media:content and the first media:thumbnail of an item win. */
	private void readMediaElement(Message message, Element element) {
		// getAttribute gives "" when url is missing. The field then stays empty, and a later
		// element can still fill it.
		String url = element.getAttribute("url").trim();
		if (element.getNodeName().equals("media:content") && message.getMediaContent().equals(""))
			message.setMediaContent(url);
		else if (element.getNodeName().equals("media:thumbnail") && message.getMediaThumb().equals(""))
			message.setMediaThumb(url);
	}

	private static String text(Node node) {
		String s = node.getTextContent();
		return s == null ? "" : s.trim();
	}

	private static String textOrNull(Node node) {
		String s = text(node);
		return s.equals("") ? null : s;
	}

	/**
	 * Gives the date as "yyyy-MM-dd HH:mm:ss" in local time; text in no known format is kept as
	 * it is.
	 */
	private static String normaliseDate(String value) {
		// Output uses the device's default time zone and locale.
		SimpleDateFormat out = new SimpleDateFormat(DATE_FORMAT);
		try {
			// A strict parse also accepts text with something after the date. The length check
			// keeps only an exact match: "2014-06-10 14:30:00" has 19 characters and is returned
			// as it is.
			SimpleDateFormat same = new SimpleDateFormat(DATE_FORMAT);
			same.setLenient(false);
			same.parse(value);
			if (value.length() == DATE_FORMAT.length())
				return value;
		} catch (ParseException e) {
		}
		// The first pattern that parses wins, so the numeric-offset forms are tried before the
		// zone-name ones.
		for (String pattern : INPUT_DATE_FORMATS) {
			// Locale.US makes English day and month names parse whatever the device language.
			SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
			in.setLenient(false);
			try {
				Date d = in.parse(value);
				// "Tue, 10 Jun 2014 14:30:00 +0200" becomes "2014-06-10 14:30:00" on a device at
				// UTC+2.
				return out.format(d);
			} catch (ParseException e) {
			} catch (IllegalArgumentException e) {
			}
		}
		return value;
	}
}
