/*
 * Checks the call, mail and SMS click-to sections. Each one opens ClickToController, which must
 * start its outside screen for a result with request code 1, built from the stored section fields.
 * A RESULT_OK reply finishes the controller without starting anything else. With menuType "4" and
 * a cancelled reply, the controller also starts ModuleLauncher at section 0 before finishing.
 */
package com.rallalia.mobappcreator;

import static com.rallalia.mobappcreator.SectionTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ClickToControllerTest {
	/**
	 * Positions of the three click-to sections in the stored config.
	 */
	private static final int CALL = 12, MAIL = 13, SMS = 14;

	/** Opens the click-to section and gives the screen it started, with its request code checked. */
	private static ShadowActivity.IntentForResult clickTo(int pos, ClickToController[] opened) {
		ClickToController a = open(ClickToController.class, sectionIntent(pos));
		// The controller is handed back through the one-element array, so the test can deliver
		// results to it and check its state after the call.
		opened[0] = a;
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		// The intent started for a result must also be the next started activity, so both ways of
		// reading it agree.
		assertEquals(r.intent, next(a));
		return r;
	}

	@Test
	public void eachSubtypeStartsItsScreenWithTheSectionFieldsAndFinishesOnReturn() throws Exception {
		store(config());
		ClickToController[] a = new ClickToController[1];

		Intent call = clickTo(CALL, a).intent;
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals(Uri.parse("tel:+34900123456"), call.getData());
		assertFalse(a[0].isFinishing());
		// Delivering the result to the outstanding request is what makes the controller finish.
		shadowOf(a[0]).receiveResult(call, Activity.RESULT_OK, null);
		assertTrue(a[0].isFinishing());
		assertNull(next(a[0]));

		Intent chooser = clickTo(MAIL, a).intent;
		// Mail goes through a chooser; the send intent itself is carried in the chooser's
		// EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "hello@harbourcity.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hello Harbour City", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I have a question about", mail.getStringExtra(Intent.EXTRA_TEXT));

		Intent sms = clickTo(SMS, a).intent;
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("sms:+34600123456"), sms.getData());
		assertEquals("Hello from the app", sms.getStringExtra("sms_body"));
	}

	@Test
	public void tabAndSideMenuAppsGoBackToTheFirstSection() throws Exception {
		JsonObject c = config();
		c.getAsJsonObject("config").addProperty("menuType", "4");
		store(c);
		ClickToController[] a = new ClickToController[1];
		ShadowActivity.IntentForResult sms = clickTo(SMS, a);
		shadowOf(a[0]).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);
		Intent first = next(a[0]);
		assertEquals(ModuleLauncher.class.getName(), first.getComponent().getClassName());
		assertEquals(0, first.getIntExtra("section_pos", -1));
		assertTrue(a[0].isFinishing());
	}
}
