/*
 * Shows one item of a configured section in full. onCreate reads the title, image URL, HTML body,
 * date, video id and location lists from the launching intent's extras, then styles the action bar
 * and panels from the app config in MainConfig. The body is rendered in a WebView filled from an
 * asset template. The flags is_map, is_event and is_video, set in onCreate, decide which blocks
 * are visible and which action-bar items onCreateOptionsMenu adds. The share, map and calendar
 * actions are reachable from in-page buttons and from the menu, and they read fields that onCreate
 * must fill first. A minified floating media player is attached or refreshed on create and resume
 * and hidden on pause.
 */
package com.rallalia.mobappcreator;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DetailActivity extends SherlockActivity implements ISideNavigationCallback
{

	/**
	 * Section background loaded in onCreate and applied to main_view.
	 */
	private Drawable bgDraw;

	private String title;

	private String img_url;

	/**
	 * HTML body of the item. It is the page content and the share text, and for videos its iframes
	 * are removed before either use.
	 */
	String data;

	WebView wv;

	private Boolean is_video;

	/**
	 * Cleared in onCreate when the date does not parse, so every later use of eventDate under this
	 * flag sees a readable date.
	 */
	private Boolean is_event;

	/**
	 * True when the first latitude entry is non-null. It turns on the map preview, the map button,
	 * menu item 1 and the map part of the share text.
	 */
	private Boolean is_map;

	private String eventDate;

	private String vidId;

	private SimpleDateFormat df;

	private SimpleDateFormat month_date;

	private SimpleDateFormat day_date;

	private SimpleDateFormat year_date;

	private SimpleDateFormat time_date;

	/**
	 * HTML fragment with the address and a static map link, appended to the shared text. It is set
	 * only when is_map is true.
	 */
	private String share_map_data;

	private String extras;

	private String extra_info;

	private Boolean showItemDate;

	private Drawable iconDraw;

	/**
	 * Found lazily and stays null until showFlyPlayer or startFlyPlayer looks up the player view.
	 */
	private FlyMediaPlayerView flmp;

	/**
	 * Assigned only when the menu type is "4". onBackPressed and the home item touch it only in
	 * that case.
	 */
	private SideNavigationView sideNavigationView;

	MainConfig appState;

	/**
	 * Extras for MapViewController, built in onCreate only when is_map is true. The map button,
	 * the map picture and menu item 1 all pass it on.
	 */
	Bundle bb;

	/**
	 * Index into the config's sections list, used for per-section settings such as colors, subtype
	 * and hide flags.
	 */
	int section_pos;

	int msg_pos;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The extras must carry a map_data_lat list with at least one entry, because the map check
		// below reads its first element.
		Bundle b = getIntent().getExtras();

		title = b.getString("title");
		img_url = b.getString("img_url");
		is_video = b.getBoolean("isVideo");
		is_event = b.getBoolean("isEvent");
		section_pos = b.getInt("section_pos");
		msg_pos = b.getInt("msg_pos");
		eventDate = b.getString("date");
		// an event whose date can't be read is shown as a plain item, without date and calendar
		if(is_event && new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(String.valueOf(eventDate), new ParsePosition(0)) == null)
		{
			is_event = false;
		}
		data = b.getString("html_data");
		extra_info = b.getString("extraInfo");
		extras = b.getString("extras");
		String guid = b.getString("guid");
		is_map = false;
		Boolean is_real_map = false;
		showItemDate = true;
		// Every color, font and section flag below comes from this parsed config.
		appState = Utils.getAppConfig(this);
		if(b.getStringArrayList("map_data_lat").get(0) != null)
		{
			is_map = true;
		}

		// A map subtype only swaps the clock icon on the title overlay for the map icon. The map
		// panel itself depends on is_map.
		if(appState.getWs().getSections().get(section_pos).getSubtype().equals("map"))
		{
			is_real_map = true;
		}
		if(appState.getWs().getSections().get(section_pos).getHideItemDate().equals("1"))
		{
			showItemDate = false;
		}
		// The section's own bar color wins. An empty section value leaves just "#", and then the
		// global config color is used.
		String navBarColor = "#" + appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		if(navBarColor.equals("#"))
		{
			navBarColor = "#" + appState.getWs().getConfig().getNavigationBarColor();
		}
		// Row opacity is a fraction from 0 to 1 scaled to 0–255. For example, "0.5" gives 127 and
		// "1" gives 255.
		int opacity = (int) (Float.valueOf(appState.getWs().getConfig().getRowOpacity()) * 255);
		// Two-digit hex alpha prefixes for the ARGB color strings
		String titleAlphaColor = "#"
				+ Integer.toHexString(0xBF | 0x100).substring(1) + appState.getWs().getConfig().getTitleFontColor();
		String titleColor = "#" + appState.getWs().getConfig().getTitleFontColor();
		// Setting bit 0x100 and dropping the first character pads the alpha to two hex digits: 127
		// gives "17f", then "7f"; 0 gives "100", then "00". The result is "#7f" followed by the
		// config's RRGGBB.
		String oddBackColor = "#"
				+ Integer.toHexString(opacity | 0x100).substring(1) + appState.getWs().getConfig().getRowOddColor();
		// The overlay background uses a fixed alpha of "cc", and the extra overlay text uses "bf".
		String overlayBack = "#"
				+ Integer.toHexString(0xCC | 0x100).substring(1) + appState.getWs().getConfig().getOverlayBackground();
		String overlayTextExtra = "#"
				+ Integer.toHexString(0xBF | 0x100).substring(1) + appState.getWs().getConfig().getOverlayText();
		String overlayText = "#" + appState.getWs().getConfig().getOverlayText();

		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		getSupportActionBar().setTitle(R.string.detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
				Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));
		bgDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);

		getSupportActionBar().setLogo(iconDraw);
		// Registers an "itemID" event carrying this item's guid on a background task.
		new AsyncEventRegister(this, "itemID", guid).execute();
		// Menu type "0" uses the tab layout driven by TabMenu. Other types use the plain layout,
		// and type "4" adds a side menu whose clicks come back through onSideNavigationItemClick.
		if(appState.getWs().getConfig().getMenuType().equals("0"))
		{
			setContentView(R.layout.details_view_tab);
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		} else
		{
			setContentView(R.layout.details_view);
			if(appState.getWs().getConfig().getMenuType().equals("4"))
			{
				// Replaces the home/up indicator image so the home button shows the side menu
				// icon.
				ImageView hi = Utils.getHomeAndUpIndicator(getWindow().getDecorView());
				hi.setImageResource(R.drawable.sidemenu_icon);
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
				sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
				sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
						Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
				sideNavigationView.setFontSpecs(appState.getWs().getConfig().getMenuFont(), Color.parseColor("#"
						+ appState.getWs().getConfig().getMenuFontColor()), ((int) (1 * Float.valueOf(appState.getWs().getConfig()
						.getMenuFontSize()))));
				sideNavigationView.setMenuClickCallback(this);
			}
		}
		RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
		// setBackground exists only from API 16. Older releases use the deprecated setter, which
		// the method's SuppressWarnings covers.
		if(Build.VERSION.SDK_INT >= 16)
		{
			main_view.setBackground(bgDraw);
		} else
		{
			main_view.setBackgroundDrawable(bgDraw);
		}
		// Attaches the mini player only when a media section has been chosen.
		showFlyPlayer();
		TextView tv = (TextView) findViewById(R.id.title);
		TextView tv2 = (TextView) findViewById(R.id.extra_info);
		LinearLayout img_footer = (LinearLayout) findViewById(R.id.img_footer);
		LinearLayout webview_back = (LinearLayout) findViewById(R.id.webview_back);
		LinearLayout date_container = (LinearLayout) findViewById(R.id.date_container);
		RelativeLayout map_container = (RelativeLayout) findViewById(R.id.map_container);
		LinearLayout map_img_footer;
		LinearLayout share_btn = (LinearLayout) findViewById(R.id.share_btn);
		LinearLayout map_btn = (LinearLayout) findViewById(R.id.map_btn);
		LinearLayout cal_btn = (LinearLayout) findViewById(R.id.calendar_btn);
		webview_back.setBackgroundColor(Color.parseColor(oddBackColor));
		if(is_map)
		{
			ImageView map_pic = (ImageView) findViewById(R.id.map_picture);
			map_img_footer = (LinearLayout) findViewById(R.id.map_img_footer);
			// The preview is as wide as the display and 130 px high, with one marker at the first
			// latitude/longitude pair.
			String map_img_url = "http://maps.googleapis.com/maps/api/staticmap?zoom=16&size="
					+ appState.getDisplayWidth() + "x130&maptype=roadmap&markers=color:red%7Clabel:.%7C"
					+ b.getStringArrayList("map_data_lat").get(0) + "," + b.getStringArrayList("map_data_lng").get(0)
					+ "&sensor=false";
			UrlImageViewHelper.setUrlDrawable(map_pic, map_img_url, R.drawable.photo_placeholder);
			TextView gmapTv = (TextView) findViewById(R.id.map_address);
			gmapTv.setText(b.getStringArrayList("map_data_address").get(0));
			gmapTv.setTextColor(Color.parseColor(titleAlphaColor));
			map_img_footer.setBackgroundColor(Color.parseColor(oddBackColor));
			ImageView iconitoView = (ImageView) findViewById(R.id.map_iconito);
			Drawable mDrawable = getResources().getDrawable(R.drawable.ic_map);
			ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);
			// mutate gives this view its own drawable state, so the tint does not spread to other
			// users of the same resource.
			mDrawable.mutate().setColorFilter(cfOverlay);
			iconitoView.setImageDrawable(mDrawable);
			// The shared link uses zoom 14 and no size, unlike the zoom-16 preview.
			// createShareIntent reads it.
			share_map_data = "<br/><br/>"
					+ b.getStringArrayList("map_data_address").get(0)
					+ "<br/>http://maps.googleapis.com/maps/api/staticmap?zoom=14&maptype=roadmap&markers=color:red%7Clabel:.%7C"
					+ b.getStringArrayList("map_data_lat").get(0) + "," + b.getStringArrayList("map_data_lng").get(0)
					+ "&sensor=false<br/>";

			// Copies the whole location lists plus title and positions, so the map screen gets
			// every point, not only the first one shown here.
			bb = new Bundle();
			bb.putStringArrayList("map_data_address", b.getStringArrayList("map_data_address"));
			bb.putStringArrayList("map_data_lat", b.getStringArrayList("map_data_lat"));
			bb.putStringArrayList("map_data_lng", b.getStringArrayList("map_data_lng"));
			bb.putStringArrayList("map_data_title", b.getStringArrayList("map_data_title"));
			bb.putString("title", title);
			bb.putInt("section_pos", section_pos);
			bb.putInt("msg_pos", msg_pos);
			map_btn.setBackgroundColor(Color.parseColor(oddBackColor));
			map_btn.setClickable(true);
			map_btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent mapIntent = new Intent(DetailActivity.this, MapViewController.class);
					mapIntent.putExtras(bb);
					startActivity(mapIntent);
				}
			});
			map_pic.setClickable(true);
			map_pic.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent mapIntent = new Intent(DetailActivity.this, MapViewController.class);
					mapIntent.putExtras(bb);
					startActivity(mapIntent);
				}
			});
			TextView map_textTv = (TextView) findViewById(R.id.map_text);
			map_textTv.setTextColor(Color.parseColor(titleAlphaColor));
			TextView map_arrowTv = (TextView) findViewById(R.id.map_arrow);
			map_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));
			ImageView map_iconitoView = (ImageView) findViewById(R.id.map_btn_iconito);
			Drawable map_mDrawable = getResources().getDrawable(R.drawable.ic_map);
			map_mDrawable.mutate().setColorFilter(cfOverlay);
			map_iconitoView.setImageDrawable(map_mDrawable);
		} else
		{
			map_container.setVisibility(View.GONE);
			map_btn.setVisibility(View.GONE);
		}
		if(is_event)
		{
			df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Four or more M letters give the full month name in the default locale. It is
			// upper-cased below.
			month_date = new SimpleDateFormat("MMMMMMMMM");
			day_date = new SimpleDateFormat("dd");
			year_date = new SimpleDateFormat("yyyy");
			Date pubDate = null;
			try
			{
				// The earlier check with the same pattern cleared is_event for unreadable dates,
				// so the parse succeeds here.
				pubDate = df.parse(eventDate);
			} catch(ParseException e)
			{
			}
			Date myDate = new Date(pubDate.getTime());
			String month_name = month_date.format(myDate);
			String year_name = year_date.format(myDate);
			String day_name = day_date.format(myDate);
			TextView year = (TextView) findViewById(R.id.year);
			TextView month = (TextView) findViewById(R.id.month);
			TextView day = (TextView) findViewById(R.id.day);
			TextView hour = (TextView) findViewById(R.id.hour);
			month.setBackgroundColor(Color.parseColor(oddBackColor));
			year.setBackgroundColor(Color.parseColor(oddBackColor));
			day.setBackgroundColor(Color.parseColor(oddBackColor));
			year.setText(year_name);
			month.setText(month_name.toUpperCase());
			day.setText(day_name);
			year.setTextColor(Color.parseColor(titleColor));
			month.setTextColor(Color.parseColor(titleColor));
			day.setTextColor(Color.parseColor(titleColor));
			// The extras string must contain "-showTime-" for the HH:mm tile to appear. Otherwise
			// the hour view is hidden.
			if(extras.contains("-showTime-"))
			{
				time_date = new SimpleDateFormat("HH:mm");
				String clock_name = time_date.format(myDate);
				hour.setText(clock_name);
				hour.setBackgroundColor(Color.parseColor(oddBackColor));
				hour.setTextColor(Color.parseColor(titleColor));
			} else
			{
				hour.setVisibility(View.GONE);
			}
			cal_btn.setBackgroundColor(Color.parseColor(oddBackColor));
			TextView cal_textTv = (TextView) findViewById(R.id.calendar_text);
			cal_textTv.setTextColor(Color.parseColor(titleAlphaColor));
			TextView cal_arrowTv = (TextView) findViewById(R.id.calendar_arrow);
			cal_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));
			ImageView cal_iconitoView = (ImageView) findViewById(R.id.calendar_iconito);
			Drawable mDrawable = getResources().getDrawable(R.drawable.ic_calendar_mini);
			ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);
			mDrawable.mutate().setColorFilter(cfOverlay);
			cal_iconitoView.setImageDrawable(mDrawable);
			cal_btn.setClickable(true);
			// The calendar button and the date tiles both open startCalendar.
			cal_btn.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startCalendar();
				}
			});
			date_container.setClickable(true);
			date_container.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					startCalendar();
				}
			});
		} else
		{
			date_container.setVisibility(View.GONE);
			cal_btn.setVisibility(View.GONE);
		}
		share_btn.setBackgroundColor(Color.parseColor(oddBackColor));
		TextView share_textTv = (TextView) findViewById(R.id.share_text);
		share_textTv.setTextColor(Color.parseColor(titleAlphaColor));
		TextView share_arrowTv = (TextView) findViewById(R.id.share_arrow);
		share_arrowTv.setTextColor(Color.parseColor(titleAlphaColor));
		ImageView share_iconitoView = (ImageView) findViewById(R.id.share_iconito);
		Drawable share_mDrawable = getResources().getDrawable(R.drawable.ic_share);
		ColorFilter share_cfOverlay = new PorterDuffColorFilter(Color.parseColor(titleAlphaColor), PorterDuff.Mode.MULTIPLY);
		share_mDrawable.mutate().setColorFilter(share_cfOverlay);
		share_iconitoView.setImageDrawable(share_mDrawable);
		share_btn.setClickable(true);
		share_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Shares the current data, which for videos already has its iframes stripped.
				startActivity(createShareIntent(title, data));
			}
		});
		// A section hide flag of "1" hides only this button. onCreateOptionsMenu still adds the
		// share item.
		if(appState.getWs().getSections().get(section_pos).getHideShare().equals("1"))
		{
			share_btn.setVisibility(View.GONE);
		}
		img_footer.setBackgroundColor(Color.parseColor(overlayBack));
		tv.setText(title);
		tv.setTextColor(Color.parseColor(overlayText));
		if(showItemDate)
		{
			tv2.setText(extra_info);
			tv2.setTextColor(Color.parseColor(overlayTextExtra));
		} else
		{
			tv2.setText(null);
		}
		ImageView iv = (ImageView) findViewById(R.id.picture);
		// A null or empty URL hides the picture instead of showing the placeholder.
		if(img_url != null && !img_url.equals(""))
		{
			UrlImageViewHelper.setUrlDrawable(iv, img_url, R.drawable.photo_placeholder);
		} else
		{
			iv.setVisibility(View.GONE);
		}
		ImageView iconitoView = (ImageView) findViewById(R.id.iconito);
		Drawable mDrawable;
		if(is_real_map)
		{
			mDrawable = getResources().getDrawable(R.drawable.ic_map);
		} else
		{
			mDrawable = getResources().getDrawable(R.drawable.ic_clock);
		}
		ColorFilter cfOverlay = new PorterDuffColorFilter(Color.parseColor(overlayTextExtra), PorterDuff.Mode.MULTIPLY);
		mDrawable.mutate().setColorFilter(cfOverlay);
		// Non-event items with a visible date show the clock or map icon. Events show the date
		// tiles instead.
		if(!is_event && showItemDate)
		{
			iconitoView.setImageDrawable(mDrawable);
		} else
		{
			iconitoView.setVisibility(View.GONE);
		}
		if(is_video)
		{
			vidId = b.getString("videoId");
			Button btnPlay = (Button) findViewById(R.id.play_btn);
			btnPlay.setVisibility(View.VISIBLE);
			btnPlay.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					String url = "ytv://" + vidId;
					Intent lVideoIntent = new Intent(null, Uri.parse(url), DetailActivity.this, OpenYouTubePlayerActivity.class);
					startActivity(lVideoIntent);
				}

			});
			// The play button replaces embedded players. The greedy ".*" removes everything from
			// the first iframe tag to the last closing tag. Without DOTALL, "." does not cross
			// line breaks, so only iframes written on one line match: "<p>a</p><iframe
			// src=x></iframe><p>b</p>" becomes "<p>a</p><p>b</p>".
			data = data.replaceAll("<iframe.+?>.*</iframe>", "");
		}
		byte[] buffer = null;
		try
		{
			// The template is read whole in one read sized by available(). Its __name__
			// placeholders are filled below.
			InputStream is = this.getAssets().open("htmlBody.txt");
			int size = is.available();
			buffer = new byte[size];
			is.read(buffer);
			is.close();
		} catch(IOException e)
		{
		}
		String str = new String(buffer);
		str = str.replace("__fontName__", appState.getWs().getConfig().getDescriptionFont());
		str = str.replace("__fontSize__", appState.getWs().getConfig().getDescriptionFontSize());
		str = str.replace("__fontColor__", appState.getWs().getConfig().getDescriptionFontColor());
		str = str.replace("__linkColor__", appState.getWs().getConfig().getLinkFontColor());
		// Rows with opacity "1", releases before Honeycomb, and releases 4.1.2 and 4.2.2 get a
		// solid body color. Otherwise the body is transparent, so the translucent webview_back
		// color shows through.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			if(appState.getWs().getConfig().getRowOpacity().equals("1"))
			{
				str = str.replace("__bodyColor__", appState.getWs().getConfig().getRowOddColor());
			} else
			{
				if(Build.VERSION.RELEASE.equals("4.1.2") || Build.VERSION.RELEASE.equals("4.2.2"))
				{
					str = str.replace("__bodyColor__", appState.getWs().getConfig().getRowOddColor());
				} else
				{
					str = str.replace("__bodyColor__", "transparent");
				}
			}
		} else
		{
			str = str.replace("__bodyColor__", appState.getWs().getConfig().getRowOddColor());
		}
		str = str.replace("__borderColor__", appState.getWs().getConfig().getBorderColor());
		// The body is inserted last, so text in it that looks like a placeholder is not replaced
		// by the earlier substitutions.
		str = str.replace("__htmlContent__", data);
		wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		wv.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
		// Below API 16 the background is fully transparent. From API 16 it is black with alpha 1
		// out of 255.
		if(Build.VERSION.SDK_INT < 16)
		{
			wv.setBackgroundColor(0);
		} else
		{
			wv.setBackgroundColor(Color.argb(1, 0, 0, 0));
		}
		if(Build.VERSION.SDK_INT >= 11)
		{
			wv.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
		wv.setWebViewClient(new WebViewClient()
		{
			// Each link opens in an external viewer through ACTION_VIEW. Returning true stops the
			// WebView from loading it itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
				return true;
			}
		});
		// An empty body hides the WebView, leaving only the header and buttons.
		if(data.equals(""))
		{
			wv.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Item ids 0, 1 and 2 are matched in onOptionsItemSelected. Share is always added; map and
		// event are added only when their flags are set.
		menu.add(0, 0, 0, R.string.share).setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if(is_map)
		{
			menu.add(0, 1, 1, R.string.map).setIcon(R.drawable.ic_maps).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		if(is_event)
		{
			menu.add(0, 2, 2, R.string.event).setIcon(R.drawable.ic_calendar).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}

	@Override
	public void onSideNavigationItemClick(int itemId)
	{
		// itemId is a section index. "RadioVC" sections start the player here at song 0 without
		// leaving. Any other section is relaunched through ModuleLauncher with CLEAR_TOP and no
		// animation, and this screen finishes.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC"))
		{
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		} else
		{
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	}

	public void startFlyPlayer(int curSong)
	{
		// Finds the player view if needed, reinitialises it, forces play from the given index,
		// then toggles it.
		if(flmp == null)
		{
			flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
		}
		flmp.initPlayer();
		flmp.setForcePlay(true);
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}

	public void showFlyPlayer()
	{
		// Runs only when a media section is set and the view has not been found yet. A second call
		// does nothing, so onResume calls showMinifiedPlayer directly once flmp exists.
		if(appState.getMpSection() != -1)
		{
			if(flmp == null)
			{
				flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
				flmp.initPlayer();
				flmp.showMinifiedPlayer();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// The short-circuit reads sideNavigationView only for menu type "4", the only case in
		// which it is assigned.
		if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown())
		{
			sideNavigationView.hideMenu();
		} else
		{
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent transicion = null;

		// With no early return, the home item falls through the id checks. The method returns true
		// for every item.
		if(item.getItemId() == android.R.id.home)
		{
			if(appState.getWs().getConfig().getMenuType().equals("4"))
			{
				sideNavigationView.toggleMenu();
			} else
			{
				onBackPressed();
			}
		}
		if(item.getItemId() == 0)
		{
			transicion = createShareIntent(title, data);
			startActivity(transicion);
		}
		if(item.getItemId() == 1)
		{
			Intent mapIntent = new Intent(DetailActivity.this, MapViewController.class);
			mapIntent.putExtras(bb);
			startActivity(mapIntent);
		}
		if(item.getItemId() == 2)
		{
			startCalendar();
		}
		return true;
	}

	private void startCalendar()
	{
		// Reached only when is_event holds, so the date parses. The insert form gets a one-hour
		// event, ending 60 * 60 * 1000 = 3,600,000 ms after the start.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date pubDate = null;
		try
		{
			pubDate = df.parse(eventDate);
		} catch(ParseException e)
		{
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(pubDate);
		Intent intent = new Intent(Intent.ACTION_EDIT);
		intent.setType("vnd.android.cursor.item/event");
		intent.putExtra("beginTime", cal.getTimeInMillis());
		intent.putExtra("endTime", cal.getTimeInMillis() + 60 * 60 * 1000);
		intent.putExtra("title", title);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnBk = false;

		// Back first steps through the WebView's page history. Default key handling runs only when
		// the WebView cannot go back, or for other keys.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			if(wv.canGoBack())
			{
				wv.goBack();
				returnBk = true;
			}
		}

		if(!returnBk)
		{
			returnBk = super.onKeyDown(keyCode, event);
		}

		return returnBk;
	}

	private Intent createShareIntent(String title, String html_data)
	{
		PackageManager pm;
		// Builds a chooser around an email intent of type message/rfc822. Listed text senders are
		// added as extra initial entries, each carrying the same plain-text body.
		final Intent emailIntent = new Intent();
		emailIntent.setAction(Intent.ACTION_SEND);
		String data = "";
		// The body is HTML turned into plain text. When is_map is true, the address and map link
		// fragment is appended before conversion.
		if(is_map)
		{
			data = Html.fromHtml(html_data + share_map_data).toString();
			emailIntent.putExtra(Intent.EXTRA_TEXT, data);
		} else
		{
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
		}
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TITLE, title);
		emailIntent.setType("message/rfc822");
		pm = getPackageManager();
		final Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		Intent openInChooser = Intent.createChooser(emailIntent, "");
		// Candidates come from every activity that accepts a plain text/plain SEND.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
		for(int i = 0; i < resInfo.size(); i++)
		{
			ResolveInfo ri = resInfo.get(i);
			String packageName = ri.activityInfo.packageName;
			// A package whose name contains "android.email" is pinned as the email intent's target
			// rather than listed.
			if(packageName.contains("android.email"))
			{
				emailIntent.setPackage(packageName);
			} else if(packageName.contains("twitter") || packageName.contains("facebook") || packageName.contains("mms")
					|| packageName.contains("android.gm") || packageName.contains("whatsapp") || packageName.contains("skype"))
			{
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("text/plain");
				if(is_map)
				{
					data = Html.fromHtml(html_data + share_map_data).toString();
					intent.putExtra(Intent.EXTRA_TEXT, data);
				} else
				{
					intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(html_data).toString());
				}
				// Packages matching "android.gm" also get subject, title and the rfc822 type.
				if(packageName.contains("android.gm"))
				{
					intent.putExtra(Intent.EXTRA_SUBJECT, title);
					intent.putExtra(Intent.EXTRA_TITLE, title);
					intent.setType("message/rfc822");
				}
				intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
			}
		}
		LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
		return openInChooser;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// After a return from the background, the config is fetched again on a background task.
		if(appState.wasInBackground)
		{
			new AsyncConfRetrieve(this).execute();
		}
		// Stops the timer that onPause starts, so moving between screens counts as staying in the
		// app.
		appState.stopActivityTransitionTimer();
		if(flmp == null)
		{
			// show fly media player
			showFlyPlayer();
		}
		else
		{
			// An existing player is shown minified again after onPause hid it.
			flmp.showMinifiedPlayer();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		appState.startActivityTransitionTimer();
		if(flmp != null)
		{
			flmp.hidePlayer();
		}
	}

}
