package com.rallalia.mobappcreator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: the sample config (stubs/data) stored as the app keeps it, and waiting on the app. */
public final class StoredConfig {

	private StoredConfig() {
	}

	/** The sample config of stubs/data as JSON. */
	public static JsonObject sample() throws Exception {
		return JsonParser.parseString(new String(Files.readAllBytes(
				Paths.get(System.getProperty("stub.data"), "config.json")), StandardCharsets.UTF_8)).getAsJsonObject();
	}

	/** Stores the config in the preferences where Utils.getAppConfig reads it; returns it. */
	public static JsonObject store(JsonObject ws) {
		RuntimeEnvironment.getApplication().getSharedPreferences("mobappcreator_store", 0).edit()
				.putString("appConfig", ws.toString()).commit();
		return ws;
	}

	/** Stores the sample config with another menu type; returns it. */
	public static JsonObject storeWithMenuType(String menuType) throws Exception {
		JsonObject ws = sample();
		ws.getAsJsonObject("config").addProperty("menuType", menuType);
		return store(ws);
	}

	/** Runs the main looper (and lets background tasks work) until the condition holds, at most 20 s. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	/** The next activity the app starts, waiting for background tasks (at most 20 s). */
	public static Intent nextStarted(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}
}
