/*
 * Splits an event feed into an upcoming page and a past page and shows each as a pager fragment.
 * setData walks the feed once, comparing each event's parsed date with the current time, and
 * records every event's index in the original feed so a tap can report its feed position. Each
 * page is an EventListFragment that carries its events and indices in its arguments and draws rows
 * with EventRowAdapter. A pull to refresh runs the hosting EventViewController's reload off the
 * main thread and then asks it to refresh the pager.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.ralronia.app_29529_32071.R;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.developerworks.android.Message;

/**
 * Pages of EventViewController under its TabPageIndicator: page 0 lists the events still to come,
 * page 1 the past ones (split by each event's date against now, each page keeping the order of
 * the feed). A tap on an event opens it in DetailActivity as an event; pulling a page down
 * reloads the feed through EventViewController.
 */
public class EventFragmentAdapter extends FragmentStatePagerAdapter {
	/**
	 * Format of Message dates, used both for the upcoming/past split and for the row's date block.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private String[] titles;
	/**
	 * Page count, kept apart from titles so the host can change it with setCount; only page 0
	 * differs, every other page gets the past events.
	 */
	private int count;
	private final int section_pos;
	private ArrayList<Message> nextEvents;
	private ArrayList<Message> pastEvents;
	/**
	 * Parallel to nextEvents and pastEvents: element k is the feed index of event k on that page.
	 */
	private int[] nextPositions;
	private int[] pastPositions;

	public EventFragmentAdapter(FragmentManager fm, String[] titles, List<Message> messages, int section_pos) {
		super(fm);
		this.section_pos = section_pos;
		// setData runs before count is set; count starts as the number of titles.
		setData(titles, messages);
		count = titles.length;
	}

	/** Takes new page titles and events; the page count is set apart with setCount. */
	public void setData(String[] titles, List<Message> messages) {
		this.titles = titles;
		nextEvents = new ArrayList<Message>();
		pastEvents = new ArrayList<Message>();
		ArrayList<Integer> next = new ArrayList<Integer>();
		ArrayList<Integer> past = new ArrayList<Integer>();
		SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		long now = System.currentTimeMillis();
		for (int i = 0; i < messages.size(); i++) {
			Message msg = messages.get(i);
			// An unparseable date leaves isPast false, so such an event is listed as upcoming.
			boolean isPast = false;
			try {
				isPast = df.parse(msg.getDate()).getTime() < now;
			} catch (ParseException e) {
			}
			// Example: a feed of A (past), B (upcoming), C (past) gives nextEvents [B] with
			// nextPositions [1], and pastEvents [A, C] with pastPositions [0, 2].
			if (isPast) {
				pastEvents.add(msg);
				past.add(i);
			} else {
				nextEvents.add(msg);
				next.add(i);
			}
		}
		nextPositions = toArray(next);
		pastPositions = toArray(past);
	}

	/**
	 * The pager sees the new count only after notifyDataSetChanged is called on this adapter.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The modulo lets a count larger than the titles reuse them, so three pages with two
		// titles give page 2 the first title; an empty titles array would make it throw
		// ArithmeticException.
		return titles[position % titles.length];
	}

	@Override
	public Fragment getItem(int position) {
		// Page 0 is always the upcoming list; any other position shows the past list.
		if (position == 0)
			return EventListFragment.newInstance(nextEvents, nextPositions, section_pos);
		return EventListFragment.newInstance(pastEvents, pastPositions, section_pos);
	}

	/** Pages are made again after notifyDataSetChanged, so they show the events of setData. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	private static int[] toArray(List<Integer> list) {
		int[] a = new int[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	/**
	 * One page: a pull-to-refresh list of events. Its events, their positions in the section's
	 * feed and the section position travel in the arguments, so the page can be restored.
	 */
	public static class EventListFragment extends Fragment {
		private static final String ARG_EVENTS = "events";
		private static final String ARG_POSITIONS = "positions";
		private static final String ARG_SECTION_POS = "section_pos";

		private ArrayList<Message> events;
		private int[] positions;
		private int section_pos;
		private PullToRefreshListView pullRefreshListView;

		public static EventListFragment newInstance(ArrayList<Message> events, int[] positions, int section_pos) {
			EventListFragment fragment = new EventListFragment();
			Bundle args = new Bundle();
			// Events go in as a Serializable list, so Message has to be Serializable for the
			// arguments to be saved and restored with the fragment.
			args.putSerializable(ARG_EVENTS, events);
			args.putIntArray(ARG_POSITIONS, positions);
			args.putInt(ARG_SECTION_POS, section_pos);
			fragment.setArguments(args);
			return fragment;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The fields are read back in onCreate, which the framework calls before onCreateView,
			// so the list has its data when it is built.
			events = (ArrayList<Message>) getArguments().getSerializable(ARG_EVENTS);
			positions = getArguments().getIntArray(ARG_POSITIONS);
			section_pos = getArguments().getInt(ARG_SECTION_POS);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.event_list_fragment, container, false);
			pullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.event_list);
			ListView list = pullRefreshListView.getRefreshableView();
			list.setDivider(null);
			list.setAdapter(new EventRowAdapter(getActivity(), events));
			// The empty notice is only turned on here, never hidden again, which holds because a
			// page's events are fixed in its arguments.
			if (events.isEmpty())
				view.findViewById(R.id.event_list_empty).setVisibility(View.VISIBLE);

			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					// The pull-to-refresh header is row 0 of the list.
					int index = position - ((ListView) parent).getHeaderViewsCount();
					// Example: with one header, a tap on list position 1 is event 0; taps on the
					// header or past the last event fall outside the range and are ignored.
					if (index >= 0 && index < events.size())
						openEvent(index);
				}
			});
			pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The label shows the time of this pull in the device's date and time format,
					// with abbreviated names.
					pullRefreshListView.setLastUpdatedLabel(DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
							DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
					new RefreshTask().execute();
				}
			});
			return view;
		}

		/** Opens the event in DetailActivity with the extras it reads for an event. */
		private void openEvent(int index) {
			Message msg = events.get(index);
			Bundle b = new Bundle();
			b.putString("title", msg.getTitle());
			b.putString("html_data", msg.getDescription());
			b.putString("img_url", msg.getMediaContent());
			b.putString("guid", msg.getGuid());
			b.putInt("section_pos", section_pos);
			// positions maps the page index back to the event's index in the whole section feed,
			// which DetailActivity gets as msg_pos.
			b.putInt("msg_pos", positions[index]);
			b.putBoolean("isEvent", true);
			b.putBoolean("isVideo", false);
			b.putString("date", msg.getDate());
			b.putString("extras", msg.getExtras());
			// A null address becomes an empty extraInfo here, while the map lists below take the
			// address as it is.
			b.putString("extraInfo", msg.getAddress() != null ? msg.getAddress() : "");

			// The map data is four parallel lists of one entry each, describing the event's single
			// location.
			ArrayList<String> map_data_lat = new ArrayList<String>(1);
			ArrayList<String> map_data_lng = new ArrayList<String>(1);
			ArrayList<String> map_data_address = new ArrayList<String>(1);
			ArrayList<String> map_data_title = new ArrayList<String>(1);
			map_data_lat.add(msg.getLat());
			map_data_lng.add(msg.getLng());
			map_data_address.add(msg.getAddress());
			map_data_title.add(msg.getTitle());
			b.putStringArrayList("map_data_lat", map_data_lat);
			b.putStringArrayList("map_data_lng", map_data_lng);
			b.putStringArrayList("map_data_address", map_data_address);
			b.putStringArrayList("map_data_title", map_data_title);

			Intent i = new Intent(getActivity(), DetailActivity.class);
			i.putExtras(b);
			startActivity(i);
		}

		/** Reloads the section's feed and hands it to the pager through EventViewController. */
		private class RefreshTask extends AsyncTask<Void, Void, Void> {
			/**
			 * The activity is captured when the task is created in onRefresh on the main thread,
			 * so both callbacks use the same host.
			 */
			private final EventViewController activity = (EventViewController) getActivity();

			@Override
			protected Void doInBackground(Void... params) {
				// The reload runs on the background thread; the pager update waits for
				// onPostExecute on the main thread.
				activity.refreshMessages();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The refresh indicator is closed before the host rebuilds the pager.
				pullRefreshListView.onRefreshComplete();
				activity.refreshAdapter();
			}
		}
	}

	/** Event rows: date block, title, time (when the event shows it) and place, thumbnail. */
	private static class EventRowAdapter extends ArrayAdapter<Message> {
		private final Context context;
		private final List<Message> events;
		private final int oddBackColor, evenBackColor, titleColor, descColor, borderColor;
		private final float titleFontSize, descFontSize;
		private final Typeface titleFont, descFont, dateFont;
		/**
		 * Each adapter keeps its own SimpleDateFormat instances, which are not thread-safe, and
		 * uses them only in getView.
		 */
		private final SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
		private final SimpleDateFormat dayFormat = new SimpleDateFormat("dd");
		private final SimpleDateFormat monthFormat = new SimpleDateFormat("MMM");
		private final SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy");
		private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		EventRowAdapter(Context context, List<Message> events) {
			super(context, R.layout.event_list_row, events);
			this.context = context;
			this.events = events;
			MainConfig appState = Utils.getAppConfig(context);
			JSONConfig cfg = appState.getWs().getConfig();
			int opacity = (int) (Float.valueOf(cfg.getRowOpacity()) * 255);
			int borderOpacity = (int) (Float.valueOf(cfg.getBorderOpacity()) * 255);
			oddBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowOddColor());
			evenBackColor = Color.parseColor("#" + Integer.toHexString(opacity | 0x100).substring(1) + cfg.getRowEvenColor());
			borderColor = Color.parseColor("#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + cfg.getBorderColor());
			titleColor = Color.parseColor("#" + cfg.getTitleFontColor());
			descColor = Color.parseColor("#" + cfg.getDescriptionFontColor());
			titleFontSize = Float.valueOf(cfg.getTitleFontSize());
			descFontSize = Float.valueOf(cfg.getDescriptionFontSize());
			titleFont = loadFont(context, cfg.getTitleFont());
			descFont = loadFont(context, cfg.getDescriptionFont());
			dateFont = loadFont(context, cfg.getDateFont());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.event_list_row, parent, false);
			}
			Message msg = events.get(position);
			// As in the category rows, position 0 takes the odd color and the colors alternate
			// from there.
			rowView.setBackgroundColor(position % 2 == 0 ? oddBackColor : evenBackColor);
			rowView.findViewById(R.id.event_row_border).setBackgroundColor(borderColor);

			// When the date fails to parse, the day, month and year stay empty and no time is
			// shown.
			Date date = null;
			try {
				date = df.parse(msg.getDate());
			} catch (ParseException e) {
			}
			TextView dayView = (TextView) rowView.findViewById(R.id.event_row_day);
			TextView monthView = (TextView) rowView.findViewById(R.id.event_row_month);
			TextView yearView = (TextView) rowView.findViewById(R.id.event_row_year);
			dayView.setText(date != null ? dayFormat.format(date) : "");
			// The month's short name comes from the default locale and is upper-cased.
			monthView.setText(date != null ? monthFormat.format(date).toUpperCase() : "");
			yearView.setText(date != null ? yearFormat.format(date) : "");
			for (TextView tv : new TextView[] { dayView, monthView, yearView }) {
				tv.setTextColor(titleColor);
				tv.setTypeface(dateFont);
			}

			TextView titleView = (TextView) rowView.findViewById(R.id.event_row_title);
			titleView.setText(msg.getTitle());
			titleView.setTextColor(titleColor);
			titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
			titleView.setTypeface(titleFont, Typeface.BOLD);

			// As in DetailActivity, the hour is shown only for events flagged "-showTime-".
			StringBuilder info = new StringBuilder();
			if (date != null && msg.getExtras().contains("-showTime-"))
				info.append(timeFormat.format(date));
			String place = msg.getAddress();
			// With no address, the place falls back to the description as plain text: img tags
			// removed, HTML turned to text, line breaks made spaces, then trimmed.
			if (place == null || place.equals(""))
				place = Html.fromHtml(msg.getDescription().replaceAll("<img.+?>", "")).toString().replaceAll("\n", " ").trim();
			// Example: a time of 18:30 and a place "Main hall" give "18:30 - Main hall"; with only
			// one of them, no separator is added.
			if (!place.equals("")) {
				if (info.length() > 0)
					info.append(" - ");
				info.append(place);
			}
			TextView infoView = (TextView) rowView.findViewById(R.id.event_row_info);
			// With neither time nor place, the line is hidden so it takes no space.
			if (info.length() == 0) {
				infoView.setVisibility(View.GONE);
			} else {
				infoView.setVisibility(View.VISIBLE);
				infoView.setText(info.toString());
				infoView.setTextColor(descColor);
				infoView.setTextSize(TypedValue.COMPLEX_UNIT_SP, descFontSize);
				infoView.setTypeface(descFont);
			}

			ImageView thumbView = (ImageView) rowView.findViewById(R.id.event_row_thumb);
			// An empty thumbnail URL hides the image, so a recycled row does not keep a previous
			// picture.
			if (msg.getMediaThumb().equals("")) {
				thumbView.setVisibility(View.GONE);
			} else {
				thumbView.setVisibility(View.VISIBLE);
				UrlImageViewHelper.setUrlDrawable(thumbView, msg.getMediaThumb(), R.drawable.photo_placeholder);
			}
			return rowView;
		}
	}

	/** The config's font from assets/fonts, or the system font when the app does not ship it. */
	private static Typeface loadFont(Context c, String name) {
		try {
			// The file is matched by exact name, so the config value is the font's file name
			// without the .ttf extension.
			if (name != null && Arrays.asList(c.getAssets().list("fonts")).contains(name + ".ttf"))
				return Typeface.createFromAsset(c.getAssets(), "fonts/" + name + ".ttf");
		} catch (IOException e) {
		}
		return Typeface.DEFAULT;
	}
}
