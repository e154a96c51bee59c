/*
 * Checks the share section and the Facebook invite, running the app under Robolectric against a
 * stub backend that is started once for the class. Before each test, setUp finds the "ShareVC"
 * section in the stored config, reads the expected friends from the stub data's friends.json, and
 * saves a user token in the Facebook SDK's token cache, so the Facebook screen opens as already
 * signed in. openShare reaches the share screen the way a menu tap does, through ModuleLauncher,
 * and openFacebook taps one row further and waits for the friend list. The tests then compare
 * rows, taps, the invite request URL and the bottom-bar text with the friends file and the
 * section.
 */
package com.rallalia.mobappcreator.Share;

import static com.rallalia.mobappcreator.SectionTestSupport.config;
import static com.rallalia.mobappcreator.SectionTestSupport.store;
import static com.rallalia.mobappcreator.SectionTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.run.AppRun;
import stubs.server.StubBackend;

/** The share hub and the Facebook invite, started behind the Facebook sign-in (see AppRun). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook", shadows = AppRun.FacebookConnection.class)
public class ShareViewControllerTest {
	/**
	 * Root of the stub data, from the "stub.data" system property. The backend serves these files,
	 * and the tests read the same files to know the expected values, so the property must be set
	 * before the class loads.
	 */
	private static final Path DATA = Paths.get(System.getProperty("stub.data"));
	/**
	 * Shared by every test: it is started once before the class and stopped once after it.
	 */
	private static StubBackend backend;
	private JsonObject section;
	private JsonArray friends;

	@BeforeClass
	public static void startBackend() throws Exception {
		backend = StubBackend.start(DATA.toFile());
	}

	@AfterClass
	public static void stopBackend() {
		backend.stop();
	}

	@Before
	public void setUp() throws Exception {
		// Keeps overwriting section, so with several "ShareVC" sections the last one wins. With
		// none, section stays null and the later equality lookups fail.
		for (JsonElement e : store(config()).getAsJsonArray("sections"))
			if (e.getAsJsonObject().get("type").getAsString().equals("ShareVC"))
				section = e.getAsJsonObject();
		// Read as UTF-8 in file order. Index i here is expected to match row i of the Facebook
		// list, which is what name(i) and id(i) rely on.
		friends = JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve("facebook/friends.json")),
				StandardCharsets.UTF_8)).getAsJsonArray();

		// behind the sign-in: a user's token in the SDK's own token cache
		Session.setActiveSession(null);
		// The token expires one hour (3600 * 1000 ms) after now, so it is still valid throughout
		// the test. Its permissions include user_friends, which the friend list needs.
		Bundle token = new Bundle();
		TokenCachingStrategy.putToken(token, "test-user-token");
		TokenCachingStrategy.putExpirationDate(token, new Date(System.currentTimeMillis() + 3600 * 1000));
		TokenCachingStrategy.putLastRefreshDate(token, new Date());
		TokenCachingStrategy.putPermissions(token, Arrays.asList("public_profile", "user_friends"));
		// Saving through the SDK's default SharedPreferences strategy puts the token where a
		// session opened from the cache will look, once the active session has been cleared just
		// above.
		new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).save(token);
	}

	@Test
	public void shareSectionOffersFacebookAndContactsWithTheirIcons() throws Exception {
		ShareViewController share = openShare();
		ListView rows = (ListView) share.findViewById(R.id.iconContainer);
		// Exactly two rows: Facebook at position 0 and Contactos at position 1. Each label is the
		// search_friends_in string, then one space, then the network name.
		assertEquals(2, rows.getAdapter().getCount());
		String prefix = share.getString(R.string.search_friends_in) + " ";
		assertEquals(prefix + "Facebook", label(rows.getAdapter().getView(0, null, rows)));
		assertEquals(prefix + "Contactos", label(rows.getAdapter().getView(1, null, rows)));
		// the icons keep their pinned ids (res/values/public.xml)
		assertEquals(2130837709, R.drawable.facebook_icon);
		assertEquals(2130837706, R.drawable.contacts_icon);

		// Each click is followed at once by getNextStartedActivity, so the contacts intent is read
		// before the Facebook click queues the next one.
		rows.performItemClick(null, 1, 0);
		Intent contacts = shadowOf(share).getNextStartedActivity();
		assertEquals(ContactsViewController.class.getName(), contacts.getComponent().getClassName());
		rows.performItemClick(null, 0, 0);
		Intent facebook = shadowOf(share).getNextStartedActivity();
		assertEquals(FBViewController.class.getName(), facebook.getComponent().getClassName());
		// The Facebook screen gets the section's sectionID as the "section_id" extra.
		assertEquals(section.get("sectionID").getAsString(), facebook.getStringExtra("section_id"));
	}

	@Test
	public void facebookListsTheFriendsAndSendsTheRequestToTheChosenOnes() throws Exception {
		FBViewController fb = openFacebook();
		ListView list = (ListView) fb.findViewById(R.id.iconContainer);
		ListAdapter rows = list.getAdapter();
		// One row per friend, labelled with that friend's name in file order.
		assertEquals(friends.size(), rows.getCount());
		for (int i = 0; i < friends.size(); i++)
			assertEquals(name(i), label(rows.getView(i, null, list)));

		// Tapping rows 0 and 1 chooses those two friends. Clicking the bottom title then sends the
		// request, which opens a WebDialog.
		rows.getView(0, null, list).performClick();
		rows.getView(1, null, list).performClick();
		TextView bottom = (TextView) fb.findViewById(R.id.bottom_title);
		bottom.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof WebDialog);
		// The dialog's WebView is found by searching its decor view. The request is read from the
		// last URL that view loaded.
		Uri request = Uri.parse(shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl());
		assertTrue(request.getPath().endsWith("/dialog/apprequests"));
		// The "to" parameter lists the chosen ids in tap order, each followed by a comma: for ids
		// a and b it is "a,b,", trailing comma included.
		assertEquals(id(0) + "," + id(1) + ",", request.getQueryParameter("to"));
		assertEquals(section.get("mailBody").getAsString(), request.getQueryParameter("message"));
	}

	@Test
	public void inviteTextNamesTheNewestFriendOrAfterARemovalTheFirstLeft() throws Exception {
		FBViewController fb = openFacebook();
		ListView list = (ListView) fb.findViewById(R.id.iconContainer);
		TextView bottom = (TextView) fb.findViewById(R.id.bottom_title);
		Resources r = fb.getResources();
		// Expected bottom text after each tap. invite_more is formatted with a name, a count of
		// the other chosen friends and a plural suffix, so three chosen friends give (name(2), 2,
		// "s"). After friend 0 is removed, the text names friend 1, the first one left.
		String[] steps = {
				String.format(r.getString(R.string.invite_to), name(0)),          // + friend 0
				String.format(r.getString(R.string.invite_more), name(1), 1, ""),  // + friend 1
				String.format(r.getString(R.string.invite_more), name(2), 2, "s"), // + friend 2
				String.format(r.getString(R.string.invite_more), name(1), 1, ""),  // - friend 0 (the first)
				String.format(r.getString(R.string.invite_to), name(2)),          // - friend 1
				r.getString(R.string.select_friends_to_invite) };                  // - friend 2
		// Selects friends 0, 1 and 2, then deselects them in the same order. With nobody chosen,
		// the text falls back to select_friends_to_invite.
		int[] taps = { 0, 1, 2, 0, 1, 2 };
		for (int i = 0; i < taps.length; i++) {
			list.getAdapter().getView(taps[i], null, list).performClick();
			assertEquals(steps[i], bottom.getText().toString());
		}
	}

	// --- helpers ---

	private ShareViewController openShare() throws Exception {
		// Reads the config stored under "appConfig" in the "mobappcreator_store" preferences and
		// finds the section's position by JsonElement equality. A section missing from the array
		// makes the loop run past the end and fail.
		JsonArray sections = JsonParser.parseString(RuntimeEnvironment.getApplication()
				.getSharedPreferences("mobappcreator_store", 0).getString("appConfig", "")).getAsJsonObject()
				.getAsJsonArray("sections");
		int pos = 0;
		while (!sections.get(pos).equals(section))
			pos++;
		// section_pos is the only input ModuleLauncher gets. The next assertion checks that it
		// started ShareViewController, which is then built from that same intent so every extra
		// carries over.
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", pos);
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, launch).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(ShareViewController.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ShareViewController.class, next).setup().get();
	}

	private FBViewController openFacebook() throws Exception {
		ShareViewController share = openShare();
		((ListView) share.findViewById(R.id.iconContainer)).performItemClick(null, 0, 0);
		FBViewController fb = Robolectric.buildActivity(FBViewController.class,
				shadowOf(share).getNextStartedActivity()).setup().get();
		// The list has no adapter until the friends have been loaded, so waitFor polls that
		// condition before any row is read.
		waitFor("the friends", () -> ((ListView) fb.findViewById(R.id.iconContainer)).getAdapter() != null);
		return fb;
	}

	/**
	 * Friend name at index i in the order of friends.json.
	 */
	private String name(int i) {
		return friends.get(i).getAsJsonObject().get("name").getAsString();
	}

	/**
	 * Friend id at index i, the value expected in the request's "to" list.
	 */
	private String id(int i) {
		return friends.get(i).getAsJsonObject().get("id").getAsString();
	}

	/**
	 * Text of the R.id.label TextView inside a row view.
	 */
	private static String label(View row) {
		return ((TextView) row.findViewById(R.id.label)).getText().toString();
	}

	/**
	 * Depth-first search of the view tree. It returns the first WebView met in pre-order, or null
	 * when the tree has none.
	 */
	private static WebView webView(View v) {
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView w = webView(((ViewGroup) v).getChildAt(i));
				if (w != null)
					return w;
			}
		return null;
	}
}
