package com.rallalia.mobappcreator.Share;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.facebook.model.GraphUser;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * The user's Facebook friends (from the Graph API friends request of FBViewController), one row
 * each with picture, name and a check mark. Tapping a row selects or deselects the friend
 * through the controller's addUser/removeUser, which also keep the invite text up to date.
 */
public class FBFriendsAdapter extends BaseAdapter {
	private FBViewController controller;
	private List<GraphUser> users;
	private LayoutInflater li;
	private Typeface tf;

	/**
	 * The list is kept as given, not copied, and each row's id is its position in it.
	 */
	public FBFriendsAdapter(FBViewController controller, MainConfig appState, List<GraphUser> users) {
		this.controller = controller;
		this.users = users;
		li = (LayoutInflater) controller.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The names use the app's menu font when it is shipped in assets/fonts, else the default.
		String fontFace = appState.getWs().getConfig().getMenuFont();
		try {
			// Only a font file shipped as assets/fonts/<name>.ttf is used. When it is absent, or
			// the asset listing throws, tf stays null and getView keeps the row's default
			// typeface.
			if (fontFace != null && Arrays.asList(controller.getAssets().list("fonts")).contains(fontFace + ".ttf")) {
				tf = Typeface.createFromAsset(controller.getAssets(), "fonts/" + fontFace + ".ttf");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public int getCount() {
		return users.size();
	}

	public Object getItem(int position) {
		return users.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = li.inflate(R.layout.fb_friend_row, null);
		}
		// Recycled rows are reset to white on every bind.
		v.setBackgroundColor(Color.WHITE);

		final GraphUser user = users.get(position);
		final String id = user.getId();
		final String name = user.getName();

		TextView tv = (TextView) v.findViewById(R.id.label);
		tv.setText(name);
		if (tf != null) tv.setTypeface(tf);

		ImageView iv = (ImageView) v.findViewById(R.id.logo);
		UrlImageViewHelper.setUrlDrawable(iv, "https://graph.facebook.com/" + id + "/picture?type=square", R.drawable.photo_placeholder);

		final ImageView check = (ImageView) v.findViewById(R.id.checkBox);
		// The mark is read from the controller on every bind, because a recycled row still shows
		// the previous friend's state.
		setChecked(check, controller.userExists(id));

		v.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (controller.userExists(id)) {
					controller.removeUser(id, name);
				} else {
					controller.addUser(id, name);
				}
				// After the change the mark is read back from the controller rather than flipped,
				// so it always shows what the controller holds.
				setChecked(check, controller.userExists(id));
			}
		});

		return v;
	}

	private static void setChecked(ImageView check, boolean checked) {
		check.setImageResource(checked ? android.R.drawable.checkbox_on_background : android.R.drawable.checkbox_off_background);
	}
}
