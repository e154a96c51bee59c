/*
 * Shows one section's program table as a single downloaded image that the user pans by dragging,
 * with a top strip, a left strip and a corner cut from the same image acting as frozen headers.
 * onCreate styles the window and action bar, logs the section through AsyncEventRegister, shows a
 * waiting dialog and calls drawActivity. drawActivity picks the layout by menu type, sizes the
 * header views and loads the image asynchronously. Once the image arrives, the callback scales it,
 * crops the strips, dismisses the dialog and installs a drag handler. That handler clamps the
 * scroll and moves the body on both axes, the top strip horizontally and the left strip
 * vertically. Side menu, player and lifecycle handling follow the radio screen's pattern over the
 * shared MainConfig.
 */
package com.rallalia.mobappcreator.GraphCalendar;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.AsyncEventRegister;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.ModuleLauncher;
import com.rallalia.mobappcreator.TabMenu;
import com.rallalia.mobappcreator.Utils;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

public class GraphCalendarView extends SherlockFragmentActivity implements ISideNavigationCallback
{
	private MainConfig appState;
	private Drawable backgroundDraw;
	private Drawable iconDraw;
    private ImageView programImg;
    private ImageView dayImg;
    private ImageView hourImg;
    private ImageView cornerImg;
    /**
     * The table bitmap as downloaded; imgScaled is it resized through the same Utils conversions
     * used for day_height and hour_width, so the crops match the header view sizes.
     */
    private Bitmap imgOriginal;
    private Bitmap imgScaled;
    private ProgressDialog progressDialog;
    /**
     * Height of the top strip and width of the left strip after conversion, taken from the
     * section's fixed row height and column width.
     */
    private float day_height, hour_width;
    private String progress_text;
    private FlyMediaPlayerView flmp;
	private SideNavigationView sideNavigationView;
		
	/**
	 * Index of this section in the sections list, from the "section_pos" extra.
	 */
	int section_pos;

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	Bundle bundle = getIntent().getExtras();
    	// section_id is only passed to AsyncEventRegister; getString returns null when the extra
    	// is absent.
    	String section_id = bundle.getString("section_id");
    	section_pos = bundle.getInt("section_pos");
    	
		appState = Utils.getAppConfig(this);
		
		iconDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState, Utils.makeImageURL(appState, appState.getWs().getConfig().getIcon(), 0, -1));		
		backgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, section_pos);
		Drawable bgDrawColor = new ColorDrawable(Color.parseColor("#"+appState.getWs().getConfig().getBackgroundColor()));
		getWindow().setBackgroundDrawable(bgDrawColor);
		
		getSupportActionBar().setLogo(iconDraw);
		
		String navBarColor = "#"+appState.getWs().getSections().get(section_pos).getNavigationBarColor();
		// An empty section color leaves just "#", which falls back to the global navigation bar
		// color.
		if (navBarColor.equals("#"))
			navBarColor = "#"+appState.getWs().getConfig().getNavigationBarColor();
		
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(navBarColor)));
		
		String title = appState.getWs().getSections().get(section_pos).getName();
		getSupportActionBar().setTitle(title);	
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Registers a "sectionID" event for this section in the background; the screen does not
		// wait for it.
		new AsyncEventRegister(this, "sectionID", section_id).execute();  
		
		progress_text = appState.getWs().getSections().get(section_pos).getWaitingMessage();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(progress_text);     	        
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(false);
        // The dialog stays up until the table image loads; if loading returns a null bitmap it is
        // dismissed only when the screen closes, though the user can cancel it.
        progressDialog.show();
		
		drawActivity();
    }
	
	private void drawActivity()
	{
		// **********************************************************************************************************************************
		// TAB NAVBAR: If the application is configured with Tab Bar navigation in the top, set views according to this configuration
		// **********************************************************************************************************************************
		if (appState.getWs().getConfig().getMenuType().equals("0"))
		{
			setContentView(R.layout.graph_calendar_view_tab);
			
			// TAB VIEW
			TabHost mTabHost = (TabHost) findViewById(android.R.id.tabhost);
			
			TabMenu tbm = new TabMenu(this, appState, mTabHost);
			tbm.setupViews(section_pos);
		}
		// **********************************************************************************************************************************
		// OTHER NAVBARS: Plain layout; with side menu navigation (type 4) the side menu is set up as well
		// **********************************************************************************************************************************
		else
		{
			setContentView(R.layout.graph_calendar_view);
			
			// The side menu is built only for type "4"; onBackPressed and onOptionsItemSelected
			// check the type before touching sideNavigationView, which is null otherwise.
			if (appState.getWs().getConfig().getMenuType().equals("4"))
			{	        	
				Utils.getHomeAndUpIndicator(getWindow().getDecorView()).setImageResource(R.drawable.sidemenu_icon);
				
				sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		        sideNavigationView.setMenuItems(Utils.getMenuItems(appState));
		        sideNavigationView.setRowHeight(Utils.getRelativeHeight(appState,
		        		Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1));
		        // The font size is truncated to an int, so "14.7" gives 14.
		        sideNavigationView.setFontSpecs(
		        		appState.getWs().getConfig().getMenuFont(), 
		        		Color.parseColor("#"+appState.getWs().getConfig().getMenuFontColor()),
		        		(int)(1 * Float.valueOf(appState.getWs().getConfig().getMenuFontSize())));
		        sideNavigationView.setMenuClickCallback(this);
			}
		}
		
		RelativeLayout main_view = (RelativeLayout)findViewById(R.id.main_view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) 
			main_view.setBackground(backgroundDraw);		
        else 
        	main_view.setBackgroundDrawable(backgroundDraw);
		
		// Runs after setContentView so that findViewById can reach the player view in the chosen
		// layout.
		showFlyPlayer();
		
		// Change day size and hour size to relative values in order to ensure consistency
		day_height = Utils.getRelativeHeight(appState, Integer.parseInt(appState.getWs().getSections().get(section_pos).getFixedRowHeight()));
		hour_width = Utils.getRelativeWidth(appState, Integer.parseInt(appState.getWs().getSections().get(section_pos).getFixedColumnWidth()));
		
        cornerImg = (ImageView) findViewById(R.id.corner_img);
        dayImg = (ImageView) findViewById(R.id.day_img);
        hourImg = (ImageView) findViewById(R.id.hour_img);
        programImg = (ImageView) findViewById(R.id.program_img);
        
        // The top strip spans the width at day_height, the left strip spans the height at
        // hour_width, and the corner is hour_width by day_height, matching the crop sizes used
        // below.
        dayImg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)day_height));
		hourImg.setLayoutParams(new LinearLayout.LayoutParams((int)hour_width, LinearLayout.LayoutParams.MATCH_PARENT));
        cornerImg.setLayoutParams(new LinearLayout.LayoutParams((int)hour_width, (int)day_height));
        
        // These listeners consume every touch and do nothing else, so the header strips never
        // scroll on their own and only follow drags on programImg.
        dayImg.setOnTouchListener(new OnTouch());
        hourImg.setOnTouchListener(new OnTouch());
        cornerImg.setOnTouchListener(new OnTouch());
		
        // A throwaway view serves as the load target, with R.drawable.pixel as its placeholder;
        // only the callback uses the loaded bitmap.
        ImageView tempImage = new ImageView(this);
    	UrlImageViewHelper.setUrlDrawable(tempImage, Utils.makeImageURL(appState, appState.getWs().getSections().get(section_pos).getTableImage(), 1, section_pos, 10000), R.drawable.pixel, new UrlImageViewCallback() 
    	{
			@Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) 
            {
            	// Without a bitmap nothing is drawn and programImg never gets a pan handler, so it
            	// cannot be dragged.
            	if(loadedBitmap != null)
            	{           		
            		imgOriginal = loadedBitmap;
            		imgScaled = Bitmap.createScaledBitmap(imgOriginal,
            				Utils.getRelativeWidth(appState, imgOriginal.getWidth()),
            				Utils.getRelativeHeight(appState, imgOriginal.getHeight()), true);
            		
        			// Crops from the top-left corner: the full-width top band of height
        			// day_height, the full-height left band of width hour_width, and their
        			// overlap. createBitmap throws if day_height or hour_width exceeds the scaled
        			// image.
        			Bitmap dayImgScaled = Bitmap.createBitmap(imgScaled, 0, 0, imgScaled.getWidth(), (int)day_height);
        			Bitmap hourImgScaled = Bitmap.createBitmap(imgScaled, 0, 0, (int)hour_width, imgScaled.getHeight());
        			Bitmap cornerImgScaled = Bitmap.createBitmap(imgScaled, 0, 0, (int)hour_width, (int)day_height);
        			
        			programImg.setImageBitmap(imgScaled);		
        			dayImg.setImageBitmap(dayImgScaled);
        			hourImg.setImageBitmap(hourImgScaled);
        			cornerImg.setImageBitmap(cornerImgScaled);
        			
        			// Resets the header strips to offset 0 so they start aligned with the body.
        			dayImg.scrollTo(0, 0);
        			hourImg.scrollTo(0, 0);
        			cornerImg.scrollTo(0, 0);
        			
            		progressDialog.dismiss();      
            		
            		// A fixed 75 dip, converted to pixels (150 px at density 2.0), is taken off
            		// the display height when bounding vertical scroll.
            		int statusBarHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, GraphCalendarView.this.getResources().getDisplayMetrics());
            			
            		// The limits are half the overflow on each side of the starting offset 0. For
            		// example, a 1600 px wide image on a 720 px display gives maxX = 800 - 360 =
            		// 440 and minX = -440. A 2000 px tall image with a 1280 px display and a 150
            		// px allowance gives maxY = 1000 - 565 = 435.
            		final int maxX = (imgScaled.getWidth()/2) - (appState.getDisplayWidth()/2);
            		final int maxY = (imgScaled.getHeight()/2) - ((appState.getDisplayHeight()-statusBarHeight)/2);
        	        final int minX = maxX * -1;
        	        final int minY = maxY * -1;
        	        
            		programImg.setOnTouchListener(new OnTouchListener()
                	{            	
            			// downX and downY hold the last touch point, and totalX and totalY hold
            			// the offset scrolled so far; they live in the listener, so the offset
            			// persists across gestures.
            			float downX = 0, downY = 0;
            			int totalX = 0,totalY = 0;
	
            			@Override
            			public boolean onTouch(View view, MotionEvent event) 
            			{        					
            				switch (event.getAction()) 
        					{
        						// Only records the anchor; returning true for ACTION_DOWN is what
        						// lets this view receive the ACTION_MOVE events that follow.
        						case MotionEvent.ACTION_DOWN:
        							
        							downX = event.getX();
        							downY = event.getY();
        							
        							break;
        							
        						case MotionEvent.ACTION_MOVE:
        							
        							float currentX = event.getX();
        							float currentY = event.getY();
        							
        							// Scroll runs opposite to finger travel: a finger moving right
        							// gives a negative scrollByX, which moves the offset toward
        							// minX.
        							int scrollByX = (int)(downX - currentX);
        							int scrollByY = (int)(downY - currentY);
        							
        							// Clamps toward minX: at the limit the step is dropped,
        							// otherwise it is added, and an overshoot is cut to the
        							// remaining distance. For example, with minX -440, totalX -430
        							// and a step of -20, the total would be -450, so scrollByX
        							// becomes -440 - (-430) = -10 and totalX becomes -440.
        							if(currentX > downX )
        							{        								
        								if (totalX == minX)
            								scrollByX = 0;
        								
        								if (totalX > minX )
        									totalX += scrollByX;
        								
        								if (totalX < minX )
        								{
        									scrollByX = minX - (totalX-scrollByX);
        									totalX = minX;
        								}
        							}
        							
        							// The same clamp mirrored toward maxX for a finger moving
        							// left; the vertical blocks below repeat both with minY and
        							// maxY.
        							if(currentX < downX)
        							{
        								if (totalX == maxX)
            								scrollByX = 0;
        								
        								if (totalX < maxX )
        									totalX += scrollByX;
        								
        								if (totalX > maxX )
        								{
        									scrollByX = maxX - (totalX-scrollByX);
        									totalX = maxX;
        								}
        							}
        							
        							if(currentY > downY)
        							{
        								if (totalY == minY)
        									scrollByY = 0;
        								
        								if (totalY > minY )
        									totalY += scrollByY;
        								
        								if (totalY < minY )
        								{
        									scrollByY = minY - (totalY-scrollByY);
        									totalY = minY;
        								}
        								
        							}
        							
        							if(currentY < downY)
        							{
        								if (totalY == maxY)
        									scrollByY = 0;
        								
        								if (totalY < maxY )
        									totalY += scrollByY;
        								
        								if (totalY > maxY )
        								{
        									scrollByY = maxY - (totalY-scrollByY);
        									totalY = maxY;
        								}
        							}
        							
        							// The body moves on both axes, the left strip only vertically
        							// and the top strip only horizontally, so the headers stay in
        							// line with it; the corner never moves.
        							programImg.scrollBy(scrollByX, scrollByY);
        							hourImg.scrollBy(0, scrollByY );
        							dayImg.scrollBy(scrollByX, 0);
        							
        							// Moving the anchor to the current point makes each
        							// ACTION_MOVE step incremental rather than measured from the
        							// touch-down point.
        							downX = currentX;
        							downY = currentY;
        							
        							break;
        					}
            				
            				return true;
            			}
                	});
                }            	
            }
        });
	}
	
	/**
	 * Looks up the platform's status_bar_height dimension by name and returns 0 when no such
	 * identifier exists.
	 */
	public int getStatusBarHeight() 
	{
	      int result = 0;
	      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) 
	      {
	          result = getResources().getDimensionPixelSize(resourceId);
	      }
	      return result;
	}
    
    private class OnTouch implements OnTouchListener
    {
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			return true;
		}
    }
    
    @Override
	public void onSideNavigationItemClick(int itemId) 
	{	
		// itemId indexes the sections list directly; a "RadioVC" section plays here, and any other
		// type opens through ModuleLauncher, clearing activities above it and finishing this
		// screen.
		if(appState.getWs().getSections().get(itemId).getType().equals("RadioVC"))
		{
			appState.setMpSection(itemId);
			startFlyPlayer(0);
		}
		else
		{
			Intent intent = new Intent(this, ModuleLauncher.class);
			intent.putExtra("section_pos", itemId);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			overridePendingTransition(0, 0); 
			finish();
		}
	}
	
	/**
	 * Caches the view on first use, then re-initialises it and sets the song index before calling
	 * togglePlayer.
	 */
	public void startFlyPlayer(int curSong)
	{
		if (flmp == null)
        	flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
		
		flmp.initPlayer();
		flmp.setForcePlay(true);		
		flmp.setCurrentSongIndex(curSong);
		flmp.togglePlayer();
	}
	
	public void showFlyPlayer()
	{
		// Runs only when a player section is set (not -1) and the view is not yet cached.
		if (appState.getMpSection() != -1 && flmp == null)
		{
			flmp = (FlyMediaPlayerView)findViewById(R.id.fly_player_view);
			flmp.initPlayer();
			flmp.showMinifiedPlayer();
		}
	}
	
	@Override
    public void onBackPressed() 
	{	
		// Checking the type first keeps the null sideNavigationView of other menu types from being
		// touched.
		if(appState.getWs().getConfig().getMenuType().equals("4") && sideNavigationView.isShown())
			sideNavigationView.hideMenu();
		else
			super.onBackPressed();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
    {
    	// Every item is reported as handled; home toggles the side menu for type "4" and acts as
    	// back otherwise.
    	if (item.getItemId() == android.R.id.home) 
    	{
			if(appState.getWs().getConfig().getMenuType().equals("4"))
				sideNavigationView.toggleMenu();
			else
				onBackPressed(); 
	    }
    	
    	return true;
    }
	
	@Override
    protected void onResume() 
	{
        super.onResume();
        
        // Configuration is refetched after a background stay, and the transition timer started in
        // onPause is stopped.
        if (appState.wasInBackground)
        	new AsyncConfRetrieve(this).execute();
        appState.stopActivityTransitionTimer();
        
        if (flmp == null)
        	showFlyPlayer();
        else
        	flmp.showMinifiedPlayer();
    }
	
	@Override
    public void onPause() 
	{
        super.onPause();
        appState.startActivityTransitionTimer();
        
        if (flmp != null)
        	flmp.hidePlayer();
		
	}
	
	@Override
    protected void onDestroy() 
	{
        // a table image still loading must not keep the dialog on this screen's window
        progressDialog.dismiss();
        super.onDestroy();
    }
}
