package org.developerworks.android;

import java.util.List;

/**
 * Reads a feed and returns its items in document order.
 */
public interface FeedParser {
	/**
	 * DomFeedParser never returns null. It throws a RuntimeException when the feed cannot be read.
	 */
	List<Message> parse();
}
