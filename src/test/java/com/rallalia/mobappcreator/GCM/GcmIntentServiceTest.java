/*
 * Tests push handling. A RECEIVE broadcast sent with the app's package and category makes the
 * app's receiver start GcmIntentService while it holds a wake lock. The service posts a
 * notification titled with the app name and carrying the message, whose tap opens MainActivity. It
 * stores the message under pushMessage in the mobappcreator_store preferences and then releases
 * the wake lock. The second test calls onHandleIntent directly and checks the send-error and
 * deleted-messages types and a push with no extras.
 */
package com.rallalia.mobappcreator.GCM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rallalia.mobappcreator.MainActivity;
import com.rallalia.mobappcreator.SectionTestSupport;
import com.ralronia.app_29529_32071.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The intent GCM delivers for a push to this app. */
	private Intent push() {
		// Each test adds the extras that decide how the push is handled.
		return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("from", "1234567890");
	}

	private List<Notification> notifications() {
		// Reads every notification posted through the shadow notification manager.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static String text(Notification n, String key) {
		// Returns null when the notification has no text under that key.
		CharSequence cs = n.extras.getCharSequence(key);
		return cs == null ? null : cs.toString();
	}

	/** The service handles the intent as it would on its worker thread. */
	private void handle(Intent intent) {
		// Skips the broadcast and the wake lock, and runs the service's handling directly on the
		// test thread.
		Robolectric.setupService(GcmIntentService.class).onHandleIntent(intent);
	}

	@Test
	public void pushShowsANotificationThatOpensTheAppAndKeepsTheMessage() throws Exception {
		// GCM sends with the permission the receiver requires of its sender
		shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
		// A null receiver permission lets the broadcast reach any receiver, and the ordered send
		// is how the receiver is reached here.
		app.sendOrderedBroadcast(push().putExtra("message", "Ferry delayed 20 minutes"), null);
		// Running the main looper delivers the broadcast to the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		// The receiver takes the wake lock before the service runs.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// startCommand hands the receiver's intent to the service; the notification can appear
		// after this returns, so the test polls for it.
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		SectionTestSupport.waitFor("a notification", () -> !notifications().isEmpty());
		Notification n = notifications().get(0);
		assertEquals(app.getString(R.string.app_name), text(n, Notification.EXTRA_TITLE));
		assertEquals("Ferry delayed 20 minutes", text(n, Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Ferry delayed 20 minutes",
				app.getSharedPreferences("mobappcreator_store", 0).getString("pushMessage", null));
		// The wake lock is released only once handling has finished.
		SectionTestSupport.waitFor("the wake lock release", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void sendErrorsAndDeletedMessagesShowTheirNoticesAndEmptyExtrasShowNothing() throws Exception {
		// A push with no extras posts nothing.
		handle(push().replaceExtras(new Bundle()));
		assertTrue(notifications().isEmpty());

		handle(push().putExtra("message_type", "send_error"));
		assertTrue(text(notifications().get(0), Notification.EXTRA_TEXT).startsWith("Send error: "));
		handle(push().putExtra("message_type", "deleted_messages"));
		assertTrue(text(notifications().get(0), Notification.EXTRA_TEXT).startsWith("Deleted messages on server: "));
		// Error notices do not overwrite the stored push message.
		assertNull(app.getSharedPreferences("mobappcreator_store", 0).getString("pushMessage", null));
		// The deleted-messages notice replaced the send-error one, so get(0) read the newer notice
		// and only one notification remains.
		assertEquals(1, notifications().size());
	}
}
