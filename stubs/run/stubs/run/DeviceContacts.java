package stubs.run;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the phone's contacts provider (a device is not rebuilt): the people of
 * contacts.json in the stand-in's data folder, each with a phone number and/or a mail address.
 * Register it with Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY).
 */
public class DeviceContacts extends ContentProvider {

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		// the projection is {display name, number} for phones and {display name, address} for mails
		String kind = uri.equals(Phone.CONTENT_URI) ? "phone" : uri.equals(Email.CONTENT_URI) ? "email" : null;
		MatrixCursor c = new MatrixCursor(projection);
		try {
			String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data"),
					"contacts.json")), StandardCharsets.UTF_8);
			for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
				JsonObject person = e.getAsJsonObject();
				if (kind != null && person.has(kind))
					c.addRow(new Object[] { person.get("name").getAsString(), person.get(kind).getAsString() });
			}
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		return c;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
