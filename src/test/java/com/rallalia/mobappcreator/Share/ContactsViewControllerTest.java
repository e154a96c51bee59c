/*
 * Follows the share section from ModuleLauncher through ShareViewController to
 * ContactsViewController. Contacts come from a DeviceContacts provider registered under the
 * contacts authority, with READ_CONTACTS granted. The test checks that the contact rows are sorted
 * by name and that toggling selections updates the bottom title. It also checks that tapping the
 * title starts an SMS intent and a chooser that wraps a mail intent, both using the section's
 * mailBody, with the mail also using its mailSubject.
 */
package com.rallalia.mobappcreator.Share;

import static com.rallalia.mobappcreator.SectionTestSupport.config;
import static com.rallalia.mobappcreator.SectionTestSupport.store;
import static com.rallalia.mobappcreator.SectionTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.ralronia.app_29529_32071.R;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.run.DeviceContacts;

@RunWith(RobolectricTestRunner.class)
public class ContactsViewControllerTest {
	/**
	 * The config's ShareVC section; its mail fields are compared with the started intents.
	 */
	private JsonObject section;
	private int sectionPos;

	@Before
	public void setUp() throws Exception {
		JsonArray sections = store(config()).getAsJsonArray("sections");
		// If several sections are ShareVC, the last one found is kept.
		for (JsonElement e : sections)
			if (e.getAsJsonObject().get("type").getAsString().equals("ShareVC"))
				section = e.getAsJsonObject();
		// JsonElement equality compares content, so this finds the index of the chosen section.
		while (!sections.get(sectionPos).equals(section))
			sectionPos++;
		// as on a phone: the contacts provider, and the user allowed the app to read it
		Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	@Test
	public void contactsAreListedAndTheChosenGetAnSmsAndAMail() throws Exception {
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), ModuleLauncher.class).putExtra("section_pos", sectionPos);
		// setup runs the launcher's full lifecycle; the intent it starts is then opened as
		// ShareViewController.
		Activity launcher = Robolectric.buildActivity(ModuleLauncher.class, launch).setup().get();
		ShareViewController share = Robolectric.buildActivity(ShareViewController.class,
				shadowOf(launcher).getNextStartedActivity()).setup().get();
		((ListView) share.findViewById(R.id.iconContainer)).performItemClick(null, 1, 0);
		// Row 1 of the share list was clicked with a null view, and the intent it started opens
		// the contacts screen.
		ContactsViewController contacts = Robolectric.buildActivity(ContactsViewController.class,
				shadowOf(share).getNextStartedActivity()).setup().get();
		ListView list = (ListView) contacts.findViewById(R.id.iconContainer);
		// The contacts are read asynchronously, so the test waits for the adapter.
		waitFor("the contacts", () -> list.getAdapter() != null);

		// sorted by name
		String[] names = { "Bruno Diaz", "Carla Ruiz", "Zoe Park" };
		assertEquals(names.length, list.getAdapter().getCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.label)).getText().toString());

		// The bottom title is expected to show the first selected name and a count, formatted from
		// the invite_more string.
		TextView bottom = (TextView) contacts.findViewById(R.id.bottom_title);
		for (int pos : new int[] { 0, 1, 2, 2 }) // Zoe Park on, then off again: the first left is named
			list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
		assertEquals(String.format(contacts.getString(R.string.invite_more), names[0], 1, ""), bottom.getText().toString());

		bottom.performClick();
		// Tapping the title starts two activities, and each is told apart by its action rather
		// than its order.
		Intent first = shadowOf(contacts).getNextStartedActivity(), second = shadowOf(contacts).getNextStartedActivity();
		Intent sms = Intent.ACTION_SENDTO.equals(first.getAction()) ? first : second;
		Intent chooser = sms == first ? second : first;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		// The SMS goes to a number taken from the provider's data, with the section's mailBody as
		// its text.
		assertEquals("smsto:+34 600 333 444", sms.getData().toString());
		assertEquals(section.get("mailBody").getAsString(), sms.getStringExtra("sms_body"));
		// The chooser carries the mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "carla@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(section.get("mailSubject").getAsString(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(section.get("mailBody").getAsString(), mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
