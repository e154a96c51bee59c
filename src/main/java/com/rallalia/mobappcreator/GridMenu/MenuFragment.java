/*
 * Shows one page of the grid home menu as a GridView of section buttons. onCreateView reads the
 * page number, items per page and item count from the fragment arguments, so those must be set
 * before the fragment is shown. It also copies each section's name and icon into titles and picks
 * the column count from the menu type. The inner adapter maps each grid position to a section
 * index as page times items per page plus position, then draws the label, background and icon for
 * that section. The click listener uses the same index to start the radio player or open the
 * section through ModuleLauncher, while empty_space cells show only their background and ignore
 * clicks.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class MenuFragment extends Fragment{

    /**
     * Name at index 0 and icon at index 1 for each section, kept in the same order as the section
     * list.
     */
    private ArrayList<String[]> titles;
    private int page;
    private int items_per_page;
    private int items_count;
    private GridView gv;
    private MainConfig appState;
    private JSONConfig config;

    public static MenuFragment newInstance() {
        MenuFragment f = new MenuFragment();
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        appState = Utils.getAppConfig(getActivity());
        config = appState.getWs().getConfig();

        Bundle b = getArguments();
        // The arguments Bundle is used without a null check; position is the page index that every
        // section index below is built from.
        page = b.getInt("position");
        items_per_page = b.getInt("items_per_page");
        items_count = b.getInt("items_count");

        String[] f;
        titles = new ArrayList<String[]>();
        for(int i = 0 ; i < appState.getWs().getSections().size(); i++){
            f = new String[]{
                    appState.getWs().getSections().get(i).getName(),
                    appState.getWs().getSections().get(i).getIcon()
            };
            titles.add(f);
        }
        int numColumns = 3;
        // Menu types 8 to 11 give 2 columns, 12 to 15 give 4, 16 to 19 give 5, and anything else
        // 3; type 13, for example, gives 4. parseInt throws if the menu type is not numeric.
        int menuType = Integer.parseInt(config.getMenuType());
        if(menuType >= 8 && menuType <= 11)
            numColumns = 2;
        else if(menuType >= 12 && menuType <= 15)
            numColumns = 4;
        else if(menuType >= 16 && menuType <= 19)
            numColumns = 5;

        gv = new GridView(getActivity());
        // Each page gets its own grid id; page 2, for example, gets 20.
        gv.setId(page*10);
        gv.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.WRAP_CONTENT, GridView.LayoutParams.WRAP_CONTENT));
        gv.setNumColumns(numColumns);
        gv.setColumnWidth(GridView.AUTO_FIT);
        gv.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        gv.setAdapter(new IconImageAdapter(getActivity(), appState, page, titles, items_per_page, items_count));

        // A transparent selector hides the default highlight, so the press feedback comes only
        // from the scale animation set in getView.
        gv.setSelector(new ColorDrawable(0));

        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // With 9 items per page, position 2 on page 1 maps to section 11.
                if(!appState.getWs().getSections().get((page * items_per_page)+position).getType().equals("empty_space")){
                    // A RadioVC section is stored as the player section before the host activity,
                    // which is cast to GridMenuActivity, starts the player.
                    if(appState.getWs().getSections().get((page * items_per_page)+position).getType().equals("RadioVC")){
                        appState.setMpSection((page * items_per_page)+position);
                        ((GridMenuActivity)getActivity()).startFlyPlayer(0);
                    }
                    else{
                        // Every other section type is opened by passing its index as section_pos
                        // to ModuleLauncher.
                        Bundle bundle = new Bundle();
                        bundle.putInt("section_pos", (page * items_per_page)+position);
                        Intent i = new Intent(getActivity(), ModuleLauncher.class);
                        i.putExtras(bundle);
                        startActivity(i);
                    }
                }
            }
        });

        return gv;
    }

    /**
     * Reads the font settings from the outer fragment's config field, so it can only be built
     * after onCreateView has set that field.
     */
    public class IconImageAdapter extends BaseAdapter {
        Context mContext;
        int nro_pagina;
        private ArrayList<String[]> titles;
        private MainConfig appState;
        private int items_per_page;
        private int items_count;
        private String fontFace;
        private Typeface tf;
        private String fontColor;
        private int fontSize;
        public IconImageAdapter(Context c, MainConfig appState, int page, ArrayList<String[]> titulos, int i_per_page, int i_count) {
            this.appState = appState;
            mContext = c;
            nro_pagina = page;
            titles = titulos;
            items_per_page = i_per_page;
            items_count = i_count;

            fontFace = config.getMenuFont();
            try {
                // Falls back to Verdana when the configured font has no matching .ttf under
                // assets/fonts; if listing the folder fails, the configured name is kept and
                // loaded anyway.
                if(!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace+".ttf"))
                    fontFace = "Verdana";
            } catch (IOException e) {
                e.printStackTrace();
            }
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFace +".ttf");
            fontColor = "#" + config.getMenuFontColor();

            // The menu font size is parsed as a float and truncated, so 14.7 becomes 14.
            fontSize = (int)(Float.valueOf(config.getMenuFontSize()) * (1));

        }

        @Override
        public int getCount() {
            // The cell count comes from the items_count argument rather than from titles.
            return items_count;
        }

        // builds the menu cell for the item at this position of the page
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Must match the index the click listener computes, or a cell would draw one section
            // and open another.
            final int real_index = (nro_pagina * items_per_page)+position;
            View v = ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.grid_menu_item, null);

            final ImageView bgiv = (ImageView)v.findViewById(R.id.bg_image);

            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, Utils.getRelativeHeight(appState, 105, 1));
            bgiv.setLayoutParams(parms);

            if(appState.getWs().getSections().get(real_index).getType().equals("empty_space")){
                bgiv.setVisibility(View.VISIBLE);
            }
            else{

                TextView tv = (TextView)v.findViewById(R.id.icon_text);
                tv.setText(titles.get(real_index)[0]);
                tv.setTextColor(Color.parseColor(fontColor));
                tv.setTextSize(fontSize);
                tv.setTypeface(tf);
                tv.setTextColor(Color.parseColor(fontColor));
                tv.setHeight(Utils.getRelativeHeight(appState, 27, 1));

                LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                parms1.setMargins(0, Utils.getRelativeWidth(appState, 75, 1),0,0);
                tv.setLayoutParams(parms1);

                // A ShowMenuLabel of "0" blanks the text but keeps the TextView and its height in
                // the layout.
                if(config.getShowMenuLabel().equals("0"))
                    tv.setText(null);

                // Only a background value longer than 10 characters is loaded as an image; shorter
                // values leave the background view without an image.
                if(appState.getWs().getSections().get(real_index).getMenuBtnBackground().length() > 10){
                    bgiv.setVisibility(View.VISIBLE);
                    UrlImageViewHelper.setUrlDrawable(bgiv, Utils.makeImageURL(appState, appState.getWs().getSections().get(real_index).getMenuBtnBackground(), 1, real_index), R.drawable.pixel);
                }
                ImageView iv = (ImageView)v.findViewById(R.id.icon_image);

                LinearLayout.LayoutParams parms2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int top_margin = Utils.getRelativeWidth(appState, 7, 1);
                // Menu types 16 to 19, the five-column grids, use a top margin of 14 instead of 7
                // for the icon.
                if(config.getMenuType().equals("16") || config.getMenuType().equals("17") || config.getMenuType().equals("18") || config.getMenuType().equals("19"))
                    top_margin = Utils.getRelativeWidth(appState, 14, 1);
                parms2.setMargins(0,top_margin,0,0);
                iv.setLayoutParams(parms2);

                // Only a ShowMenuIcon of "1" loads the icon; any other value removes the icon view
                // from the layout.
                if(config.getShowMenuIcon().equals("1"))
                    iv.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState, Utils.makeImageURL(appState, titles.get(real_index)[1], 0, real_index)));
                else
                    iv.setVisibility(View.GONE);

                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Scales the cell down on press and back up on release; returning false
                        // leaves the event to the grid, so item clicks still fire.
                        if(event.getAction() == MotionEvent.ACTION_DOWN){
                            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_down);
                            v.startAnimation(a);
                        }
                        else if(event.getAction() == MotionEvent.ACTION_UP){
                            Animation a = AnimationUtils.loadAnimation(getActivity(), R.anim.scale_up);
                            v.startAnimation(a);
                        }
                        return false;
                    }
                });
            }

            return v;
        }

        @Override
        public Object getItem(int position) {
            // Items are looked up by position in getView and the click listener, not through these
            // methods.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

    }
}
