package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Gives the device a UUID that stays the same for this installation: it is made once, from the
 * device's ANDROID_ID when there is a usable one (or at random otherwise), and kept in the app's
 * shared preferences. Utils.getAppConfig sends it as the user id and hashes it for the backend.
 */
public class DeviceIdentify {

    private static final String PREFS_FILE = "mobappcreator_store";
    private static final String PREFS_DEVICE_ID = "deviceUuid";
    /** ANDROID_ID many devices of one old Android version share, so it identifies nothing. */
    private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

    private final UUID uuid;

    public DeviceIdentify(Context context) {
        // The class-wide lock keeps two instances built at the same time from each making and
        // storing a different UUID.
        synchronized (DeviceIdentify.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
            String id = prefs.getString(PREFS_DEVICE_ID, null);
            if (id != null) {
                uuid = UUID.fromString(id);
            } else {
                uuid = makeUuid(context);
                // commit writes synchronously, so the id is stored before the constructor returns.
                prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
            }
        }
    }

    private static UUID makeUuid(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0 && !SHARED_ANDROID_ID.equals(androidId)) {
            try {
                // A name-based (MD5) UUID, so the same ANDROID_ID always yields the same UUID,
                // even after reinstalling.
                return UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform supports UTF-8, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
        // A random UUID stays stable only because the constructor stores it; clearing app data
        // gives a new one.
        return UUID.randomUUID();
    }

    /** The UUID of this device, the same on every call and every start of the app. */
    public UUID getDeviceUuid() {
        return uuid;
    }
}
