// Stand-in for the SideNavigation library's SideNavigationView (com.devspark.sidenavigation,
// e-biz/android-side-navigation): the menu that slides in from the left over the screen, with a
// dimmed area beside it. Built from the library's own resources (R of this package:
// side_navigation_left and side_navigation_item layouts, side_navigation_* ids and animations).
package com.devspark.sidenavigation;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class SideNavigationView extends FrameLayout {

    /** Font used when the configured one has no .ttf under assets/fonts (as in ListMenu). */
    private static final String DEFAULT_FONT = "Verdana";

    private View navigationMenu;
    private ListView listView;
    private View outsideView;
    private ISideNavigationCallback callback;
    private final ArrayList<String[]> menuItems = new ArrayList<String[]>();
    private final MenuAdapter adapter = new MenuAdapter();

    private int rowHeight;
    private Typeface typeface;
    private int fontColor;
    private int fontSize;
    private boolean fontSet;

    /** Used when the menu is built in code; it then covers its whole parent. */
    public SideNavigationView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        load();
    }

    /** Used when the menu is declared in a layout. */
    public SideNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        load();
    }

    private void load() {
        LayoutInflater.from(getContext()).inflate(R.layout.side_navigation_left, this, true);
        navigationMenu = findViewById(R.id.side_navigation_menu);
        listView = (ListView) findViewById(R.id.side_navigation_listview);
        outsideView = findViewById(R.id.side_navigation_outside_view);

        // hidden until the user opens it
        navigationMenu.setVisibility(View.GONE);
        outsideView.setVisibility(View.GONE);

        outsideView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideMenu();
            }
        });
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null) {
                    callback.onSideNavigationItemClick(position);
                }
                hideMenu();
            }
        });
    }

    /**
     * Sets the rows of the menu.
     *
     * @param items one {title, icon URL} pair per row; an empty title or URL shows no text or icon
     */
    public void setMenuItems(ArrayList<String[]> items) {
        menuItems.clear();
        if (items != null) {
            menuItems.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    /** Height of every row in pixels. */
    public void setRowHeight(int height) {
        rowHeight = height;
        adapter.notifyDataSetChanged();
    }

    /**
     * Font of the row titles.
     *
     * @param fontName name of a .ttf file under assets/fonts (without extension); Verdana when it
     *                 is missing
     * @param color    text color
     * @param size     text size in sp
     */
    public void setFontSpecs(String fontName, int color, int size) {
        typeface = loadTypeface(fontName);
        fontColor = color;
        fontSize = size;
        fontSet = true;
        adapter.notifyDataSetChanged();
    }

    private Typeface loadTypeface(String fontName) {
        String face = fontName;
        try {
            java.util.List<String> fonts = Arrays.asList(getContext().getAssets().list("fonts"));
            if (face == null || !fonts.contains(face + ".ttf")) {
                face = DEFAULT_FONT;
            }
            if (!fonts.contains(face + ".ttf")) {
                return null;
            }
            return Typeface.createFromAsset(getContext().getAssets(), "fonts/" + face + ".ttf");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setMenuClickCallback(ISideNavigationCallback callback) {
        this.callback = callback;
    }

    public void showMenu() {
        outsideView.setVisibility(View.VISIBLE);
        outsideView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.side_navigation_fade_in));
        navigationMenu.setVisibility(View.VISIBLE);
        navigationMenu.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.side_navigation_in_from_left));
    }

    public void hideMenu() {
        outsideView.setVisibility(View.GONE);
        outsideView.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.side_navigation_fade_out));
        navigationMenu.setVisibility(View.GONE);
        navigationMenu.startAnimation(AnimationUtils.loadAnimation(getContext(),
                R.anim.side_navigation_out_to_left));
    }

    public void toggleMenu() {
        if (isShown()) {
            hideMenu();
        } else {
            showMenu();
        }
    }

    /** True while the menu is open (not merely while this view is attached and visible). */
    @Override
    public boolean isShown() {
        return navigationMenu.isShown();
    }

    private class MenuAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public String[] getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.side_navigation_item,
                        parent, false);
            }
            String[] item = getItem(position);
            String title = item.length > 0 ? item[0] : null;
            String iconUrl = item.length > 1 ? item[1] : null;

            if (rowHeight > 0) {
                row.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, rowHeight));
            }

            TextView text = (TextView) row.findViewById(R.id.side_navigation_item_text);
            text.setText(title);
            text.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
            if (fontSet) {
                if (typeface != null) {
                    text.setTypeface(typeface);
                }
                text.setTextColor(fontColor);
                text.setTextSize(fontSize);
            }

            ImageView icon = (ImageView) row.findViewById(R.id.side_navigation_item_icon);
            if (iconUrl == null || iconUrl.length() == 0) {
                icon.setImageDrawable(null);
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                UrlImageViewHelper.setUrlDrawable(icon, iconUrl);
            }
            return row;
        }
    }
}
