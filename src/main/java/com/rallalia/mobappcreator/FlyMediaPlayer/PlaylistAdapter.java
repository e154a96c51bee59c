/*
 * Draws each playlist row from a String[] of {title, description, ...} with alternating background
 * colors, a one-based row number and a bottom border line. Theme values come from the app config
 * once in the constructor. Sizes are scaled per call through Utils' relative width and height
 * helpers. The backing list is the one the caller passes in, so it must be changed in place for
 * notifyDataSetChanged to show new rows.
 */
package com.rallalia.mobappcreator.FlyMediaPlayer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;

import java.util.ArrayList;

public class PlaylistAdapter extends ArrayAdapter<String[]> {
    private final Context context;
    /**
     * The exact list given by the caller; getView indexes it by position.
     */
    private final ArrayList<String[]> labels;
    private MainConfig appState;
    private String oddBackColor, evenBackColor, titleColor, descColor, borderColor;
    private int opacity, borderOpacity, titleFontSize;
    
    /**
     * Base height for the number label, scaled by Utils.getRelativeHeight.
     */
    private int row_height_classic = 50;

    public PlaylistAdapter(Context context, ArrayList<String[]> labels) {
        super(context, R.layout.playlist_row, labels);

        this.context = context;
        this.labels = labels;
        appState = Utils.getAppConfig(context);
        
        oddBackColor = "#"+appState.getWs().getConfig().getRowOddColor();
        evenBackColor = "#"+appState.getWs().getConfig().getRowEvenColor();
        titleColor = "#"+appState.getWs().getConfig().getTitleFontColor();
        descColor = "#"+appState.getWs().getConfig().getDescriptionFontColor();
        // Opacity settings are fractions scaled to 0–255 alpha: "0.8" becomes 204.
        opacity = (int)(Float.valueOf(appState.getWs().getConfig().getRowOpacity())*255);
        borderOpacity = (int)(Float.valueOf(appState.getWs().getConfig().getBorderOpacity())*255);
        // Prefixes the border color with a two-digit hex alpha. OR-ing with 0x100 forces three hex
        // digits, and the leading 1 is dropped. For example 127 gives "17f", then "7f", so the
        // result is "#7f" plus the six-digit color; 0 gives "00".
        borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1) + appState.getWs().getConfig().getBorderColor();
        titleFontSize = Integer.parseInt(appState.getWs().getConfig().getTitleFontSize());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.playlist_row, parent, false);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        TextView subtextView = (TextView) rowView.findViewById(R.id.sublabel);
        TextView nrView = (TextView) rowView.findViewById(R.id.nr_label);
        LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
        // Position 0 is the first row on screen, counted as row 1, so even positions get the
        // odd-row color.
        if (position % 2 == 0){
            rowView.setBackgroundColor(Color.parseColor(oddBackColor));
        } else {
            rowView.setBackgroundColor(Color.parseColor(evenBackColor));
        }
        
        //set opacity
        rowView.getBackground().setAlpha(opacity);
        
        // TITLE
        textView.setTextColor(Color.parseColor(titleColor));
        textView.setText(labels.get(position)[0]);
        textView.setTextSize(titleFontSize);
        
        // DESCRIPTION
        subtextView.setTextColor(Color.parseColor(descColor));
        subtextView.setText(labels.get(position)[1]);
        // The description is drawn two size units smaller than the title.
        subtextView.setTextSize(titleFontSize - 2);
        // An empty description removes its view, so the row collapses to the title line.
        if (labels.get(position)[1].equals("")) {
            subtextView.setVisibility(View.GONE);
        }
        
        // NR
        nrView.setTextColor(Color.parseColor(titleColor));
        // One-based row number: position 0 shows "1".
        nrView.setText(""+(position+1));
        nrView.setTextSize(titleFontSize);
        //set relative sizes
        nrView.setHeight(Utils.getRelativeHeight(appState, row_height_classic, 1));
        
        // IMAGE
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                  Utils.getRelativeWidth(appState, 28, 1), Utils.getRelativeHeight(appState, 28, 1));
        parms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
        imageView.setLayoutParams(parms);
        // TEXT
        LinearLayout.LayoutParams textParms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        textParms.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
        
        textView.setLayoutParams(textParms);
        subtextView.setLayoutParams(textParms);
        nrView.setLayoutParams(textParms);
        
        // The image view is sized and placed but then hidden, so rows show no thumbnail.
        imageView.setVisibility(View.GONE);
        
        //BORDER
        LinearLayout.LayoutParams parms1 = new LinearLayout.LayoutParams(
                appState.getDisplayWidth() - Utils.getRelativeWidth(appState, 10, 1), Utils.getRelativeHeight(appState, 1, 1));
        parms1.setMargins(Utils.getRelativeWidth(appState, 10, 1), 0, 0, 0);
        
        border.setLayoutParams(parms1);
        border.setBackgroundColor(Color.parseColor(borderColor));

        return rowView;
    }
}
