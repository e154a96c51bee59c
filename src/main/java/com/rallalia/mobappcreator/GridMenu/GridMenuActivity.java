package com.rallalia.mobappcreator.GridMenu;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.rallalia.mobappcreator.AsyncConfRetrieve;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.ralronia.app_29529_32071.R;
import com.viewpagerindicator.CirclePageIndicator;

/**
 * The grid main menu: the sections as icon cells, in pages of MenuFragment grids the user swipes
 * through, with a page indicator below. A RadioVC cell plays in the fly player (startFlyPlayer).
 */
public class GridMenuActivity extends FragmentActivity {
    private MainConfig appState;
    private FlyMediaPlayerView flmp;
    private Drawable menuBackgroundDraw;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    private int items_per_page;
    private int items_total;
    private int pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView; Android rejects window
        // features requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        appState = Utils.getAppConfig(this);

        // set background
        menuBackgroundDraw = Utils.loadBackgroundFromFile(getApplicationContext(), appState, -1);
        // The config stores colours as hex digits without "#", e.g. "1A2B3C". The window colour
        // shows wherever the background image leaves space uncovered.
        getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor())));

        setContentView(R.layout.grid_menu_view);
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // setBackground exists only from API 16, so older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            main_view.setBackground(menuBackgroundDraw);
        } else {
            main_view.setBackgroundDrawable(menuBackgroundDraw);
        }

        showFlyPlayer();

        // the menu starts at the configured position
        int relativeYPos = Utils.getRelativeYPosition(appState, appState.getWs().getConfig().getMenuPositionY());
        LinearLayout menuSpace = (LinearLayout) findViewById(R.id.menu_space);
        RelativeLayout.LayoutParams spaceParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spaceParams.setMargins(Utils.getRelativeXPosition(appState, appState.getWs().getConfig().getMenuPositionX()),
                relativeYPos, 0, 0);
        menuSpace.setLayoutParams(spaceParams);

        // The pages take the height left below the menu position, minus the indicator and the same
        // 25-unit bottom margin as the list menu; a page holds as many rows of cells (105 units
        // tall, see MenuFragment) as fit in it.
        int indicatorHeight = (int) (26 * getResources().getDisplayMetrics().density);
        int pagerHeight = appState.getDisplayHeight() - relativeYPos - indicatorHeight
                - Utils.getRelativeHeight(appState, 25, 1);
        // At least 1, so a relative height that rounds to 0 cannot divide by zero in the next
        // line.
        int cellHeight = Math.max(1, Utils.getRelativeHeight(appState, 105, 1));
        // A pager smaller than one cell, or negative, still gets one row. For example, pagerHeight
        // 500 and cellHeight 105 give 4 rows, and 80 px stay empty.
        int rows = Math.max(1, pagerHeight / cellHeight);
        // In that case the pager is stretched to one cell so the single row is fully visible.
        if (pagerHeight < cellHeight) {
            pagerHeight = cellHeight;
        }

        // This is always at least 2, since rows is at least 1 and there are at least 2 columns.
        items_per_page = rows * getNumColumns();
        items_total = appState.getWs().getSections().size();
        // Ceiling division: 10 sections at 9 per page give 2 pages, and no sections give 0 pages.
        pages = (items_total + items_per_page - 1) / items_per_page;

        mPager = (ViewPager) findViewById(R.id.pager);
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, pagerHeight);
        mPager.setLayoutParams(pagerParams);
        mPager.setAdapter(new MenuPagerAdapter(getSupportFragmentManager()));

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        // The page dots use the menu font colour for both fill and outline.
        int indicatorColor = Color.parseColor("#" + appState.getWs().getConfig().getMenuFontColor());
        mIndicator.setFillColor(indicatorColor);
        mIndicator.setStrokeColor(indicatorColor);
        // a single page needs no indicator
        if (pages <= 1) {
            mIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /** Same columns per menu type as MenuFragment lays out. */
    private int getNumColumns() {
        // Integer.parseInt throws on a null or non-numeric menu type.
        int menuType = Integer.parseInt(appState.getWs().getConfig().getMenuType());
        if (menuType >= 8 && menuType <= 11) {
            return 2;
        } else if (menuType >= 12 && menuType <= 15) {
            return 4;
        } else if (menuType >= 16 && menuType <= 19) {
            return 5;
        }
        return 3;
    }

    /**
     * One MenuFragment per page, with the arguments it reads: its page number ("position"),
     * "items_per_page" and the number of cells on that page ("items_count", the rest on the last
     * page).
     */
    private class MenuPagerAdapter extends FragmentPagerAdapter {
        public MenuPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            MenuFragment f = MenuFragment.newInstance();
            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putInt("items_per_page", items_per_page);
            // Only the last page holds fewer cells: with 10 sections and 9 per page, position 1
            // gets min(9, 10 - 9) = 1.
            b.putInt("items_count", Math.min(items_per_page, items_total - (position * items_per_page)));
            f.setArguments(b);
            return f;
        }

        @Override
        public int getCount() {
            return pages;
        }
    }

    public void startFlyPlayer(int curSong) {
        // The player view is looked up lazily, so a RadioVC click works even if showFlyPlayer did
        // not create it.
        if (flmp == null) {
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
        }
        // Every call re-initialises the player and forces playback of the chosen song, even if
        // another one was playing.
        flmp.initPlayer();
        flmp.setForcePlay(true);
        flmp.setCurrentSongIndex(curSong);
        flmp.togglePlayer();
    }

    public void showFlyPlayer() {
        // The minified player is created only once, and only when a player section was chosen
        // earlier.
        if (appState.getMpSection() != -1 && flmp == null) {
            // Keeping the view in flmp stops later onResume calls from creating it again; they
            // only show the minified player.
            flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
            flmp.initPlayer();
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reload the Main Config?
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        // This stops the timer the previous screen's onPause started, so a move within the app is
        // not taken as going to the background.
        appState.stopActivityTransitionTimer();
        if (flmp == null) {
            showFlyPlayer();
        } else {
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Starts the timer that detects a move to the background; onResume of the next screen
        // stops it.
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            // The player is hidden while paused and shown again by onResume.
            flmp.hidePlayer();
        }
    }
}
