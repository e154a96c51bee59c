/*
 * The screen lets the user pick phone numbers and mail addresses of the phone's contacts and hands
 * them to the SMS and mail apps. onCreate sets up the bar, the menu layout and the list, then
 * loads the contacts, either at once or after the permission result. LoadContactsTask reads the
 * contacts off the main thread and installs contacts and mails together, and only then sets the
 * adapter. Tapping a row toggles its value through addUser and removeUser. Those two keep
 * emlRecsHS, ids and names in step and update the bottom text, which calls sendInvites when
 * tapped. The life-cycle methods share the application's transition timer and the mini player with
 * the other screens.
 */
package com.rallalia.mobappcreator.Share;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.JSONSections;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * Screen for choosing people from the phone's contacts and inviting them, the contacts
 * counterpart of FBViewController (same layouts, same bottom text). Each row is one phone number
 * or e-mail address of a contact; the chosen numbers get an SMS and the chosen addresses a mail,
 * both with the section's mail subject and body.
 */
public class ContactsViewController extends SherlockActivity implements ISideNavigationCallback {
	/**
	 * The code passed to requestPermissions and checked again in onRequestPermissionsResult.
	 */
	private static final int REQUEST_READ_CONTACTS = 1;

	private MainConfig appState;
	private ListView lv;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
	private int section_pos;
	String progress_text;
	private ProgressDialog progressDialog;

	// {name, phone number or e-mail address}, sorted by name
	private ArrayList<String[]> contacts;
	// the addresses among the contacts' values; every other value is a phone number
	private HashSet<String> mails;

	/**
	 * The selection is held three ways: emlRecsHS answers membership quickly, while ids and names
	 * are parallel lists in the order of selection; only addUser and removeUser change them, and
	 * they change all three together.
	 */
	private HashSet<String> emlRecsHS;
	private ArrayList<String> ids;
	private ArrayList<String> names;
	private TextView myButton;
	private FlyMediaPlayerView flmp;
	/**
	 * Set only for menu type "4"; for other menu types it stays null, so each use of it first
	 * checks the menu type.
	 */
	private SideNavigationView sideNavigationView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		section_pos = b.getInt("section_pos");

		appState = Utils.getAppConfig(this);

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);

		getWindow().setBackgroundDrawable(backgroundDraw);

		getSupportActionBar().setLogo(iconDraw);
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		String title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		// A section without its own colour gives just "#" and falls back to the config's colour.
		if (navBarColor.equals("#")) { navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor(); }

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The same screen layout as the Facebook invite: a list and a bottom text to send with.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			// Menu type "0" uses the tab variant of the layout, with the tabs built around this
			// section.
			setContentView(R.layout.fb_login_fragment_activity_tab);
			TabHost mTabHost = (TabHost)findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this,appState,mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.fb_login_fragment_activity);
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				// In side-menu apps the up indicator is replaced by the menu icon, and the home
				// button opens the side menu instead of going back.
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// The configured row height is a number string, converted to pixels through the
				// relative-height helper.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,(Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight())), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(),
				   Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()),
				   (int)(Float.valueOf(appState.getWs().getConfig().getMenuFontSize())*1.0f));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// This has to run after setContentView, because the mini player is looked up in the
		// layout.
		showFlyPlayer();

		myButton = (TextView)findViewById(R.id.bottom_title);
		myButton.setText(getResources().getString(R.string.select_friends_to_invite));
		myButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendInvites();
			}
		});

		// The collections exist before any load starts, so taps and the adapter never see null
		// lists.
		emlRecsHS = new HashSet<String>();
		ids = new ArrayList<String>();
		names = new ArrayList<String>();
		contacts = new ArrayList<String[]>();
		mails = new HashSet<String>();
		lv = (ListView)findViewById(R.id.iconContainer);
		lv.setDivider(null); lv.setDividerHeight(2);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A tap selects or deselects the contact value of that row.
				String name = contacts.get(position)[0];
				// The list position indexes contacts directly, because the adapter's rows are the
				// contacts in the same order.
				String value = contacts.get(position)[1];
				if (userExists(value)) {
					removeUser(value, name);
				} else {
					addUser(value, name);
				}
				// Only the tapped row's check mark is redrawn; other rows pick up the state in
				// getView when they are rebound.
				setChecked(v, userExists(value));
			}
		});

		// Reading the contacts needs the READ_CONTACTS runtime permission from Android 6 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			// Loading waits for the user's answer, which arrives in onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
		} else {
			new LoadContactsTask().execute();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results for other request codes are ignored.
		if (requestCode != REQUEST_READ_CONTACTS) return;
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			new LoadContactsTask().execute();
		} else {
			// When the permission is refused no adapter is set and the list stays empty.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Phone numbers and e-mail addresses of all contacts, as {name, value} rows sorted by name.
	 * The e-mail values are also collected in mailValues.
	 */
	private ArrayList<String[]> readContacts(HashSet<String> mailValues) {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		// The seen set spans both queries, so a value is listed once even if several contacts
		// share it; the first one read keeps it.
		HashSet<String> seen = new HashSet<String>();

		Cursor c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
				null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String name = c.getString(0);
					String number = c.getString(1);
					// Values are compared as exact strings, so "+1 555 0100" and "15550100" both
					// appear.
					if (number == null || number.trim().equals("") || !seen.add(number)) continue;
					// A contact without a display name is shown under the value itself.
					rows.add(new String[]{name == null ? number : name, number});
				}
			} finally {
				c.close();
			}
		}

		c = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				new String[]{ContactsContract.CommonDataKinds.Email.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS},
				null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String name = c.getString(0);
					String address = c.getString(1);
					if (address == null || address.trim().equals("") || !seen.add(address)) continue;
					rows.add(new String[]{name == null ? address : name, address});
					// Only addresses go into this set, and sendInvites uses it to tell addresses
					// from numbers.
					mailValues.add(address);
				}
			} finally {
				c.close();
			}
		}

		Collections.sort(rows, new Comparator<String[]>() {
			public int compare(String[] a, String[] b) {
				// Names are compared without case, and equal names are ordered by value, so
				// ("anna","x@a") comes before ("Anna","z@a").
				int byName = a[0].compareToIgnoreCase(b[0]);
				return byName != 0 ? byName : a[1].compareTo(b[1]);
			}
		});
		return rows;
	}

	/**
	 * The chosen numbers get one SMS and the chosen addresses one mail, both with the section's
	 * mail body (the mail also with its subject). With both kinds chosen the mail opens first and
	 * the SMS after it.
	 */
	private void sendInvites() {
		// With nothing selected, the hint to select people is shown again and nothing is sent.
		if (ids.size() == 0) {
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_friends_to_invite), Toast.LENGTH_SHORT).show();
			return;
		}

		JSONSections section = appState.getWs().getSections().get(section_pos);
		ArrayList<String> numbers = new ArrayList<String>();
		ArrayList<String> addresses = new ArrayList<String>();
		// The values are split by the mails set that was filled during loading, and the order of
		// selection is kept.
		for (String id : ids) {
			if (mails.contains(id)) addresses.add(id);
			else numbers.add(id);
		}

		ArrayList<Intent> intents = new ArrayList<Intent>();
		if (numbers.size() > 0) {
			// All numbers go into one smsto URI separated by ";", such as "smsto:123;456", so one
			// message goes to all of them.
			Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + TextUtils.join(";", numbers)));
			sms.putExtra("sms_body", section.getMailBody());
			intents.add(sms);
		}
		if (addresses.size() > 0) {
			Intent mail = new Intent(Intent.ACTION_SEND);
			mail.setType("text/plain");
			mail.putExtra(Intent.EXTRA_EMAIL, addresses.toArray(new String[addresses.size()]));
			mail.putExtra(Intent.EXTRA_SUBJECT, section.getMailSubject());
			mail.putExtra(Intent.EXTRA_TEXT, section.getMailBody());
			// The mail intent is wrapped in a chooser with an empty title, so the user picks the
			// mail app each time.
			intents.add(Intent.createChooser(mail, ""));
		}

		try {
			// With two intents the array is the SMS first and then the mail chooser;
			// startActivities puts the last one on top, which is why the mail is seen first.
			if (intents.size() == 1) startActivity(intents.get(0));
			else startActivities(intents.toArray(new Intent[intents.size()]));
		} catch (ActivityNotFoundException e) {
			// If no app can handle an intent, the user gets a toast instead of a crash.
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_app_to_send_invite), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same rules as FBViewController.addUser: duplicates are ignored, the text names the newest
	 * contact plus a count of the others.
	 */
	public void addUser(String userID, String name) {
		Resources r = getResources();

		// HashSet.add returns false for a value that is already chosen, so a duplicate changes
		// neither the lists nor the text.
		if (emlRecsHS.add(userID)) {
			ids.add(userID);
			names.add(name);
			if (ids.size() == 1) {
				myButton.setText(String.format(r.getString(R.string.invite_to), name));
			} else if (ids.size() == 2) {
				// invite_more takes the newest name, the number of the others and a plural suffix;
				// with 3 chosen it gets the newest name, 2 and "s".
				myButton.setText(String.format(r.getString(R.string.invite_more), name, 1, ""));
			} else if (ids.size() > 2) {
				myButton.setText(String.format(r.getString(R.string.invite_more), name, (ids.size() - 1), "s"));
			}
		}
	}

	public boolean userExists(String userID) {
		return emlRecsHS.contains(userID);
	}

	/**
	 * Same rules as FBViewController.removeUser, except that the name removed is the one at the
	 * id's own index, so the two lists stay in step when two contacts share a name.
	 */
	public void removeUser(String userID, String name) {
		Resources r = getResources();

		// ids holds each value once, because emlRecsHS filters duplicates, so indexOf finds the
		// only entry.
		int index = ids.indexOf(userID);
		if (index >= 0) {
			ids.remove(index);
			names.remove(index);
		}
		emlRecsHS.remove(userID);

		if (ids.size() == 0) {
			myButton.setText(r.getString(R.string.select_friends_to_invite));
		} else if (ids.size() == 1) {
			// After a removal the text names the earliest remaining choice, names.get(0), not the
			// newest; choosing A, B and C and then removing C names A with 1 other.
			myButton.setText(String.format(r.getString(R.string.invite_to), names.get(0)));
		} else if (ids.size() == 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), names.get(0), 1, ""));
		} else if (ids.size() > 2) {
			myButton.setText(String.format(r.getString(R.string.invite_more), names.get(0), (ids.size() - 1), "s"));
		}
	}

	private class LoadContactsTask extends AsyncTask<Void, Void, ArrayList<String[]>> {
		/**
		 * This set is filled on the background thread and only handed to the screen in
		 * onPostExecute on the main thread, so mails never changes while it is in use.
		 */
		private HashSet<String> mailValues = new HashSet<String>();

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ContactsViewController.this);
			progressDialog.setMessage(getResources().getString(R.string.loading));
			// Cancelling the dialog only hides it; the load goes on and still fills the list.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(false);
			progressDialog.show();
		}

		@Override
		protected ArrayList<String[]> doInBackground(Void... params) {
			return readContacts(mailValues);
		}

		@Override
		protected void onPostExecute(ArrayList<String[]> result) {
			// contacts and mails are replaced together before the adapter is set, so every row's
			// value can be classified.
			contacts = result;
			mails = mailValues;
			lv.setAdapter(new ContactsAdapter());
			if (contacts.size() == 0) {
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_items_found), Toast.LENGTH_SHORT).show();
			}
			// The dialog is dismissed only after the list is filled.
			progressDialog.dismiss();
		}
	}

	/**
	 * One row per contact value: contacts icon, name, the number or address, and the check mark.
	 */
	private class ContactsAdapter extends BaseAdapter {
		/**
		 * The inflater comes from the activity's own context.
		 */
		private LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			return contacts.get(position);
		}

		public long getItemId(int position) {
			// Row ids are simply the positions, matching the index that the click listener uses.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Each new row is inflated without a parent; recycled rows are reused as they are.
				v = li.inflate(R.layout.fb_friend_row, null);
			}
			// Every row gets a white background.
			v.setBackgroundColor(Color.WHITE);

			String name = contacts.get(position)[0];
			String value = contacts.get(position)[1];

			((TextView) v.findViewById(R.id.label)).setText(name);
			TextView desc = (TextView) v.findViewById(R.id.description);
			desc.setText(value);
			// The value line is always shown, because it is what tells apart rows that share a
			// name.
			desc.setVisibility(View.VISIBLE);
			((ImageView) v.findViewById(R.id.logo)).setImageResource(R.drawable.contacts_icon);

			// Recycled views are reset from the selection state, so check marks do not carry over
			// to other rows.
			setChecked(v, userExists(value));
			return v;
		}
	}

	/**
	 * The click listener and the adapter both use this, so a row looks the same either way.
	 */
	private static void setChecked(View row, boolean checked) {
		((ImageView) row.findViewById(R.id.checkBox)).setImageResource(checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A radio section does not open a screen but starts playing in the mini player here;
		// mpSection is stored so that later screens show the player too.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			// CLEAR_TOP, no transition animation and finish() make the side menu swap the current
			// screen instead of stacking screens.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			this.overridePendingTransition(0, 0);
			finish();
		}
	}

	public void startFlyPlayer(int curSong){
		// The player view is looked up only when first needed; startFlyPlayer forces play from the
		// given song index.
		if(flmp == null) { flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view); }
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer() {
		// The mini player is shown only while a section is playing, and only once per screen;
		// later resumes use showMinifiedPlayer directly.
		if(appState.getMpSection()!=-1 && flmp == null) {
			flmp =(FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// The menu type is checked first, because sideNavigationView exists only for type "4".
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				sideNavigationView.toggleMenu();
			} else {
				onBackPressed();
			}
		}
		// Every item counts as handled.
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The config is reloaded after a return from the background, with the flag read before the
		// timer is stopped.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		appState.stopActivityTransitionTimer();

		// A player that is not set up yet is created if a section is playing; one that already
		// exists is shown again after onPause hid it.
		if(flmp == null) {
			showFlyPlayer();
		} else {
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The next screen's onResume cancels this timer if it comes within the transition time.
		appState.startActivityTransitionTimer();
		// The mini player is hidden while the screen is not visible.
		if(flmp != null) flmp.hidePlayer();
	}

	@Override
	protected void onDestroy() {
		// contacts still loading must not keep the dialog on this screen's window
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// The dialog is dismissed before the window goes away.
		super.onDestroy();
	}
}
