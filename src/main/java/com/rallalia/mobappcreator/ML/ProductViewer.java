/*
 * Shows one product from a cached search result: onCreate styles the window, action bar and menu
 * from the app configuration, then loads the item array from ObjectCache and fills the title,
 * price, installments, stock, condition and picture views for the item at msg_pos. Two buttons
 * open BuyWebView, one with the section's billing URL and one with a description URL. The share
 * menu item builds a chooser through createShareIntent. The side-navigation callback, the fly
 * player helpers and the back, resume and pause handlers keep the sliding menu, the mini media
 * player and the configuration refresh timer in step across screens.
 */
package com.rallalia.mobappcreator.ML;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.HelperClasses.ObjectCache;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductViewer extends SherlockActivity implements ISideNavigationCallback {
	private MainConfig appState;
	private int section_pos;
	private int msg_pos;
	private String title;
	private String oddBackColor;
	private String titleColor;
	private String descColor;
	private String bgDataColor;
	private String mlid;
	private String cat_id;
	private ObjectCache oc;
	private ItemO[] items;
	private String pictures;
	private String price;
	private String cuotas;
	private String stock;
	private String condition;
	private int opacity;
	private Drawable iconDraw;
	private String descFontFace;
	private String titleFontFace;
	private String extraFontFace;
	private FlyMediaPlayerView flmp;
	private SideNavigationView sideNavigationView;
	private String searchStr;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		oc = new ObjectCache();
		this.appState = Utils.getAppConfig(this);

		Bundle b = getIntent().getExtras();
		msg_pos = b.getInt("msg_pos");
		section_pos = b.getInt("section_pos");
		cat_id = b.getString("cat_id");
		searchStr = b.getString("search_str");

		oddBackColor = "#" + appState.getWs().getConfig().getRowOddColor();
		titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		descColor = "#" + appState.getWs().getConfig().getDescriptionFontColor();
		// Row opacity is read as a 0–1 fraction and scaled to an alpha of 0–255; for example 0.5
		// gives 127.
		opacity = (int) (Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);
		descFontFace = appState.getWs().getConfig().getDescriptionFont();
		titleFontFace = appState.getWs().getConfig().getTitleFont();
		extraFontFace = appState.getWs().getConfig().getDateFont();

		// OR-ing with 0x100 forces three hex digits and substring(1) keeps the last two, so the
		// alpha always has a leading zero when needed: 127 becomes "17f" and then "7f", giving
		// "#7f" plus the even-row color. This only gives a proper two-digit alpha while opacity
		// stays within 0–255.
		bgDataColor = "#" + Integer.toHexString(opacity | 0x100).substring(1) + appState.getWs().getConfig().getRowEvenColor();
		// The same substring trick on a fixed value: 460 is "1cc" in hex, so the prefix is "cc"
		// ahead of the overlay background color.
		String overlayBackColor = "#" + Integer.toHexString(460).substring(1) + appState.getWs().getConfig().getOverlayBackground();

		try {
			// Each configured font must exist as "<name>.ttf" under assets/fonts, or it is
			// replaced by Verdana. If listing the assets throws, the configured names are kept as
			// they were.
			if (!(Arrays.asList(this.getAssets().list("fonts")).contains(descFontFace + ".ttf"))) {
				descFontFace = "Verdana";
			}
			if (!(Arrays.asList(this.getAssets().list("fonts")).contains(titleFontFace + ".ttf"))) {
				titleFontFace = "Verdana";
			}
			if (!(Arrays.asList(this.getAssets().list("fonts")).contains(extraFontFace + ".ttf"))) {
				extraFontFace = "Verdana";
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		this.getWindow().setBackgroundDrawable(bgDrawColor);

		getSupportActionBar().setLogo(iconDraw);
		title = appState.getWs().getSections().get(section_pos).getName();
		String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();

		// A section with an empty navigation bar color yields just "#", which would not parse, so
		// the global navigation bar color is used instead.
		if (navBarColor.equals("#")) {
			navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		}
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Menu type "0" uses the tab layout with a TabMenu. Every other type uses the plain
		// layout, and only type "4" sets up sideNavigationView. Otherwise that field stays null.
		if (appState.getWs().getConfig().getMenuType().equals("0")) {
			setContentView(R.layout.product_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else {
			setContentView(R.layout.product_view);

			// For sliding menu...
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				ImageView hi = Utils.getHomeAndUpIndicator(getWindow().getDecorView());
				hi.setImageResource(R.drawable.sidemenu_icon);

				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				// Row height and font size come from configuration strings, so a non-numeric value
				// there throws here.
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor()), 
						(int) ((Float.valueOf(appState.getWs().getConfig().getMenuFontSize())) * 1));
				sideNavigationView.setMenuClickCallback(this);
			}
		}

		// Called after setContentView, because the player view is found in the layout that was
		// just inflated.
		showFlyPlayer();

		try {
			// The key combines the MD5 of the search string, the section position and the category
			// id, so it must match the key the item array was stored under. Any read failure is
			// only logged and leaves items null.
			items = (ItemO[]) oc.readObject(getApplicationContext(), "id_" + Utils.md5(searchStr) + "_section_" + section_pos + "_cat_" + cat_id);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		// With no cached items there is nothing to show, so the screen reports the failure and
		// closes before touching any view.
		if (items == null) {
			Toast.makeText(this, R.string.could_not_obtain_data, Toast.LENGTH_LONG).show();
			this.finish();
			return;
		}

		// msg_pos indexes the cached array directly; a position past its end throws.
		mlid = items[msg_pos].getMLID();
		title = items[msg_pos].getTitle();
		price = items[msg_pos].getPrice();
		stock = items[msg_pos].getQuantity();
		cuotas = items[msg_pos].getInstallments();
		condition = items[msg_pos].getItem_condition();
		// The app's own icon image is the fallback picture. When the item has pictures, only the
		// first one is shown.
		pictures = Utils.makeImageURL(appState, "icon.png", 1, -1);

		if (items[msg_pos].getPictures() != null) {
			pictures = items[msg_pos].getPictures()[0];
		}

		RelativeLayout rlData = (RelativeLayout) findViewById(R.id.data_container);
		rlData.setBackgroundColor(Color.parseColor(bgDataColor));

		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(title);
		tvTitle.setTextColor(Color.WHITE);
		tvTitle.setBackgroundColor(Color.parseColor(overlayBackColor));

		TextView tvCuotas = (TextView) findViewById(R.id.cuotas);
		tvCuotas.setText(cuotas);
		tvCuotas.setTextColor(Color.parseColor(titleColor));

		TextView tvStock = (TextView) findViewById(R.id.stock);
		tvStock.setText(stock);
		tvStock.setTextColor(Color.parseColor(descColor));

    	// The condition string picks a string resource named "<condition>_product". An unknown
    	// condition gives id 0 and is shown as not specified.
    	int nameResourceID = getResources().getIdentifier(condition + "_product", "string", 
        		getApplicationInfo().packageName);
    	if (nameResourceID == 0)
    		nameResourceID = R.string.not_specified_product;

		TextView tvCondition = (TextView) findViewById(R.id.condition);
		tvCondition.setText(nameResourceID);
		tvCondition.setTextColor(Color.parseColor(descColor));

		TextView TextViewPrice = (TextView) findViewById(R.id.price);
		TextViewPrice.setText(price);
		TextViewPrice.setTextColor(Color.parseColor(titleColor));

		Button btnBuy = (Button) findViewById(R.id.buy_button);
		btnBuy.setBackgroundColor(Color.parseColor(overlayBackColor));
		btnBuy.setTextColor(Color.WHITE);

		// The billing URL template has its "%%%item_id%%%" placeholder replaced with the item's
		// MLID when the button is clicked.
		btnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(ProductViewer.this, BuyWebView.class);
				Bundle b = new Bundle();
				String buy_url = appState.getWs().getSections().get(section_pos).getBillingURL().replace("%%%item_id%%%", mlid);
				b.putString("MLID", mlid);
				b.putInt("section_pos", section_pos);
				b.putString("html_url", buy_url);
				i.putExtras(b);
				startActivity(i);
			}
		});

		Button btnDesc = (Button) findViewById(R.id.desc_button);
		btnDesc.setBackgroundColor(Color.parseColor(oddBackColor));
		btnDesc.setTextColor(Color.parseColor(descColor));

		// The description URL is assembled at click time from the section id, the item id, the app
		// hash, the configured token and the user UUID, then handed to BuyWebView like the buy
		// URL.
		btnDesc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(ProductViewer.this, BuyWebView.class);
				Bundle b = new Bundle();
				b.putInt("section_pos", section_pos);
				b.putString("html_url",
						"https://admin.appbuilder.example/api/v3/?m=getMLDescription&secID=" + appState.getWs().getSections().get(section_pos).getSectionID() + "&id=" + items[msg_pos].getId() + "&hash=" + appState.getHash()
						+ "&token=" + appState.getWs().getConfig().getToken() + "&user=" + appState.getUserUuid());
				i.putExtras(b);
				startActivity(i);
			}
		});

        ImageView imageView = (ImageView) findViewById(R.id.logo);
        // The picture is loaded from its URL into the logo view by UrlImageViewHelper, so the
        // layout does not wait for the download.
        UrlImageViewHelper.setUrlDrawable(imageView, pictures);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the share action that onOptionsItemSelected checks for.
		menu.add(0, 0, 0, R.string.share).setIcon(
				R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	/**
	 * Builds a chooser whose main target is an rfc822 email intent. It then queries every activity
	 * that accepts text/plain sends and adds a labeled text/plain intent for each package whose
	 * name matches one of the listed substrings. A package containing "android.email" instead has
	 * the main email intent pinned to it. For "android.gm" matches, the extra intent also carries
	 * the subject and title and switches to rfc822. The HTML argument is flattened to plain text
	 * with Html.fromHtml in both places.
	 */
	private Intent createShareIntent(String title, String html_data) {
		Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TITLE, title);

		emailIntent.setType("message/rfc822");
		PackageManager pm = getPackageManager();
		Intent sendIntent = new Intent(
				Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		Intent openInChooser = Intent.createChooser(emailIntent,
				"");
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent,
				0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for (int i = 0; i < resInfo.size(); i++) {
			// Extract the label, append it, and repackage it in a
			// LabeledIntent
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			if (packageName.contains("android.email")) {
				emailIntent.setPackage(packageName);
			} else if (packageName.contains("twitter")
					|| packageName.contains("facebook")
					|| packageName.contains("mms")
					|| packageName.contains("android.gm")
					|| packageName.contains("whatsapp")
					|| packageName.contains("skype")) {
				Intent targetIntent = new Intent();
				targetIntent.setComponent(new ComponentName(packageName,
						ri.activityInfo.name));
				targetIntent.setAction(Intent.ACTION_SEND);
				targetIntent.setType("text/plain");
				targetIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
				if (packageName.contains("android.gm")) {
					targetIntent
					.putExtra(Intent.EXTRA_SUBJECT, title);
					targetIntent.putExtra(Intent.EXTRA_TITLE, title);
					targetIntent.setType("message/rfc822");
				}
				intentList
						.add(new LabeledIntent(targetIntent, packageName, ri
								.loadLabel(pm), ri.icon));
			}
		}
		LabeledIntent[] extraIntents = intentList
				.toArray(new LabeledIntent[intentList.size()]);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		return openInChooser;
	}

	@Override
	public void onSideNavigationItemClick(int itemId) {
		// A "RadioVC" section is not opened as a screen. It becomes the current media section and
		// plays from song 0 in the fly player on this screen. Other sections relaunch
		// ModuleLauncher with CLEAR_TOP and no transition, and this activity finishes.
		if (appState.getWs().getSections().get(itemId).getType().equals("RadioVC")) {
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else {
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	/**
	 * The player view is looked up once and reused. Each call re-initialises it, forces play at
	 * the given index and toggles it.
	 */
	public void startFlyPlayer(int curSong) {
		if (flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer() {
		// The mini player appears only when a media section is active (not -1) and no player is
		// bound yet, so repeated calls do nothing.
		if (appState.getMpSection() != -1 && flmp == null) {
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onBackPressed() {
		// The menu-type check comes first, so sideNavigationView, which is null for other menu
		// types, is only touched when it was created.
		if (appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown()) {
			sideNavigationView.hideMenu();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// With the sliding menu, the home button opens and closes it instead of going back.
			if (appState.getWs().getConfig().getMenuType().equals("4")) {
				// Sliding menu
				sideNavigationView.toggleMenu();
			} else {
				// Simple up navigation
				onBackPressed();
			}
		}
		// This is checked independently of the home case; it opens the share chooser with the item
		// title and a description page built from the MLID.
		if (item.getItemId() == 0) {
			startActivity(createShareIntent(title,
					"http://articulo.mercadolibre.com.ar/descriptions/"
							+ mlid));
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// When the app has been in the background, the configuration is fetched again
		// asynchronously.
		if (appState.wasInBackground) {
			new AsyncConfRetrieve(this).execute();
		}
		// Stopping the timer here pairs with starting it in onPause, so a quick move between
		// activities does not count as going to the background.
		appState.stopActivityTransitionTimer();
		// If no player is bound yet, showFlyPlayer may bind one now, for example after a radio
		// section was started elsewhere. Otherwise the existing player is shown minified again.
		if (flmp == null)
			showFlyPlayer();
		else
			flmp.showMinifiedPlayer();
	}

	@Override
	public void onPause() {
		super.onPause();
		appState.startActivityTransitionTimer();
		// The player view is hidden while paused, and onResume shows it again.
		if (flmp != null)
			flmp.hidePlayer();
	}
}
