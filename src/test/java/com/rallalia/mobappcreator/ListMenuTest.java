package com.rallalia.mobappcreator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ralronia.app_29529_32071.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListMenuTest {

	@Test
	public void storedConfigOpensListMenuWithOneRowPerSection() throws Exception {
		String json = new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"), "config.json")),
				StandardCharsets.UTF_8);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("mobappcreator_store", 0).edit().putString("appConfig", json).commit();
		WSResponse ws = new Gson().fromJson(json, WSResponse.class);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(ListMenu.class.getName(), next.getComponent().getClassName());

		ListMenu menu = Robolectric.buildActivity(ListMenu.class, next).setup().get();
		ListView list = menu.getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(ws.getSections().size(), adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			assertEquals(ws.getSections().get(i).getName(), ((TextView) row.findViewById(R.id.label)).getText().toString());
		}

		int pos = 2;
		list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
		Intent launched = shadowOf(menu).getNextStartedActivity();
		assertEquals(ModuleLauncher.class.getName(), launched.getComponent().getClassName());
		assertEquals(pos, launched.getIntExtra("section_pos", -1));
	}
}
