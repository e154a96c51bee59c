/*
 * Builds and runs the app's home screen as a list of sections read from the shared MainConfig,
 * with row look, menu position, footer and header images, and an optional image gallery all taken
 * from that config. onCreate does all the setup in one pass: window and view backgrounds, the row
 * data, the list adapter with an optional entry animation, the list's size, and then the footer,
 * header and gallery. Tapping a row either starts the floating audio player for "RadioVC" sections
 * or opens ModuleLauncher with the row's index. The gallery shares the isPager, actualPage and
 * animation fields between a ViewFlipper slideshow and an InfiniteViewPager, and switches between
 * them on touch and when scrolling stops. onResume and onPause replay the row animation, start and
 * stop the config's activity transition timer, and show or hide the player.
 */
package com.rallalia.mobappcreator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.rallalia.mobappcreator.FlyMediaPlayer.FlyMediaPlayerView;
import com.rallalia.mobappcreator.GridMenu.ImageAdapter;
import com.rallalia.mobappcreator.YouTube.OpenYouTubePlayerActivity;
import com.nhaarman.listviewanimations.ArrayAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingRightInAnimationAdapter;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.thehayro.view.InfinitePagerAdapter;
import com.thehayro.view.InfiniteViewPager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ListMenu extends ListActivity {
    /**
     * Index of the gallery page last selected in the pager; onPageSelected uses it to show the
     * same child in the slideshow.
     */
    private int                          actualPage;
    MainConfig                           appState;
    private AlphaInAnimationAdapter      fadeInAnimationAdapter;
    /**
     * Floating player view, looked up lazily by showFlyPlayer or startFlyPlayer; it stays null
     * until one of them finds it, and onResume and onPause check it before use.
     */
    private FlyMediaPlayerView           flmp;
    private HorizontalScrollView         footer;
    private Drawable                     footerDraw;
    /**
     * Footer width after Utils.getRelativeWidth scaling, also used as the target width of the
     * scaled footer bitmap.
     */
    private int                          footerImageWidth;
    public ImageView                     headerImage;
    /**
     * Gallery image names, set in onCreate only when the config holds at least one image; the
     * slideshow listeners read its size to decide whether flipping is needed.
     */
    private ArrayList<String>            images;
    /**
     * Animation resource ids for the slideshow's transitions; onCreate picks them from the
     * transition type, and the pager listeners put them back after a jump made with no animation.
     */
    private int                          inAnimation;
    /**
     * True while the pager is in front of the slideshow and receiving touches; false while the
     * slideshow is visible and flipping on its own.
     */
    private boolean                      isPager;
    private InfinitePagerAdapter         mImageAdapter;
    private InfiniteViewPager            mImagePager;
    private ViewFlipper                  mSlide;
    private Drawable                     menuBackgroundDraw;
    private int                          outAnimation;
    private SwingLeftInAnimationAdapter  swingLeftInAnimationAdapter;
    private SwingRightInAnimationAdapter swingRightInAnimationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be requested before setContentView below, or the window feature can't be changed
        // any more.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        appState = Utils.getAppConfig(this);

        // set background
        menuBackgroundDraw = Utils
                .loadBackgroundFromFile(getApplicationContext(), appState, -1);
        // The window gets the config's solid background color, with "#" added in front of the hex
        // value, while main_view below gets the loaded background drawable on top of it.
        final Drawable bgDrawColor = new ColorDrawable(
                Color.parseColor("#" + appState.getWs().getConfig().getBackgroundColor()));
        getWindow().setBackgroundDrawable(bgDrawColor);

        // build section list
        ArrayList<String[]> s_t = new ArrayList<String[]>();
        // Each section becomes a {name, icon} pair; MyListAdapter reads index 0 as the label and
        // index 1 as the icon image name, and the row position equals the section index the click
        // listener uses.
        for (int i = 0; i < appState.getWs().getSections().size(); i++) {
            String[] x = new String[2];
            x[0] = appState.getWs().getSections().get(i).getName();
            x[1] = appState.getWs().getSections().get(i).getIcon();
            s_t.add(x);
        }

        // attach the view to the current activity
        setContentView(R.layout.list_menu_view);
        RelativeLayout main_view = (RelativeLayout) findViewById(R.id.main_view);
        // View.setBackground exists only from API 16, so older devices fall back to the older
        // setBackgroundDrawable method.
        if (Build.VERSION.SDK_INT >= 16) {
            main_view.setBackground(menuBackgroundDraw);
        } else {
            main_view.setBackgroundDrawable(menuBackgroundDraw);
        }

        // Called after setContentView because it looks up the player view by id in the loaded
        // layout.
        showFlyPlayer();

        // The Y offset is kept in a local because it sets both the menu's top margin here and the
        // free height left for the list further down.
        int relativeYPos = Utils.getRelativeYPosition(appState, appState.getWs().getConfig().getMenuPositionY());

        LinearLayout ll = (LinearLayout) findViewById(R.id.menu_space);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Moves the whole menu area by the config's X and Y positions, scaled to this screen by
        // Utils.
        parms.setMargins(Utils.getRelativeXPosition(appState, appState.getWs().getConfig().getMenuPositionX()),
                relativeYPos, 0, 0);
        ll.setLayoutParams(parms);

        // remove the list divider
        getListView().setDivider(null);

        // Goes through the protected createListAdapter hook, so a subclass can supply its own row
        // adapter.
        BaseAdapter mAdapter = createListAdapter(s_t);

        // setup swing() animation
        if (appState.getWs().getConfig().getMenuRowAnimated().equals("1")) {
            // The two long values are passed to the library as its timing arguments, and the same
            // pair is used for the right-swing case.
            swingLeftInAnimationAdapter = new SwingLeftInAnimationAdapter(mAdapter, 300L, 700L);
            swingLeftInAnimationAdapter.setAbsListView(getListView());
            getListView().setAdapter(swingLeftInAnimationAdapter);

            // setup fade() animation
        } else if (appState.getWs().getConfig().getMenuRowAnimated().equals("2")) {
            fadeInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
            fadeInAnimationAdapter.setAbsListView(getListView());
            getListView().setAdapter(fadeInAnimationAdapter);

            // setup swingRight() animation
        } else if (appState.getWs().getConfig().getMenuRowAnimated().equals("3")) {
            swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(mAdapter, 300L, 700L);
            swingRightInAnimationAdapter.setAbsListView(getListView());
            getListView().setAdapter(swingRightInAnimationAdapter);

            // setup no animation
        } else {
            getListView().setAdapter(mAdapter);
        }
        // Turned off so the animated rows draw directly rather than from a cached scroll bitmap.
        getListView().setScrollingCacheEnabled(false);

        // launch the requested module
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Radio sections don't open a new screen: the section index is stored as the
                // player's section and the floating player starts at song 0. Every other type
                // opens ModuleLauncher with the index in "section_pos".
                if (appState.getWs().getSections().get(position).getType().equals("RadioVC")) {
                    appState.setMpSection(position);
                    startFlyPlayer(0);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putInt("section_pos", position);
                    Intent i = new Intent(v.getContext(), ModuleLauncher.class);
                    i.putExtras(bundle);
                    startActivity(i);
                }
            }
        });

        // Height between the menu's top offset and the bottom of the display, the most the list
        // may take without running off screen.
        int validDisplaySpace = appState.getDisplayHeight() - relativeYPos;
        ViewGroup.LayoutParams params = getListView().getLayoutParams();

        // set the list size
        int menuWidth = Utils.getRelativeWidth(appState,
                Integer.parseInt(appState.getWs().getConfig().getMenuRowWidth()) + 2, 1);
        int menuHeight = Utils.getRelativeHeight(appState,
                (Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()) + 2) * s_t.size(), 1);
        // If the full list fits below the menu offset it gets exactly its needed height; otherwise
        // it takes the free space less a scaled margin of 25, and the rest is reached by
        // scrolling.
        if (menuHeight < validDisplaySpace) {
            params.height = menuHeight;
        } else {
            params.height = validDisplaySpace - Utils.getRelativeHeight(appState, 25, 1);
        }
        params.width = menuWidth;
        getListView().setLayoutParams(params);
        getListView().requestLayout();

        // hide scrollbar
        getListView().setVerticalScrollBarEnabled(false);
        getListView().setHorizontalScrollBarEnabled(false);

        // is there a footer?
        footer = (HorizontalScrollView) findViewById(R.id.footer_canvas);
        ImageView footerImage = (ImageView) findViewById(R.id.footer_img);
        // The footer is set up only when the config names a non-empty footer image; otherwise the
        // footer view keeps its layout default and no touch blocker is attached.
        if ((appState.getWs().getConfig().getMenuFooterImage() != null)
                && !appState.getWs().getConfig().getMenuFooterImage().equals("")) {
            // load and scale the footer image
            footerDraw = Utils.loadDrawableFromFile(getApplicationContext(), appState,
                    Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuFooterImage(), 1,
                            -1, 5000));
            footerImageWidth = Utils.getRelativeWidth(appState, footerDraw.getIntrinsicWidth());
            // The cast assumes the loaded footer drawable is a BitmapDrawable; scaling uses the
            // relative width and height, so the scaled bitmap's height equals the value tested
            // below.
            Bitmap bitmap = ((BitmapDrawable) footerDraw).getBitmap();

            if (bitmap != null) {
                bitmap = Bitmap.createScaledBitmap(bitmap, footerImageWidth,
                        Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()), true);
            }

            // When the scaled footer is taller than the display, only its bottom part is kept: a
            // 1200 px tall bitmap on a 1000 px display is cut from row 200 to row 1199.
            if ((bitmap != null)
                    && (Utils.getRelativeHeight(appState, footerDraw.getIntrinsicHeight()) > appState.getDisplayHeight())) {
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0,
                        bitmap.getHeight() - appState.getDisplayHeight(), bitmap.getWidth(),
                        appState.getDisplayHeight());
                if (croppedBitmap != null) {
                    footerImage.setImageBitmap(croppedBitmap);
                }
            } else if (bitmap != null) {
                footerImage.setImageBitmap(bitmap);
            }

            // The footer's scroll view gets a listener that consumes every touch, so the user
            // can't scroll it.
            footer.setOnTouchListener(new OnTouch());
        }

        // is there a header ?
        if ((appState.getWs().getConfig().getMenuHeaderImage() != null)
                && !appState.getWs().getConfig().getMenuHeaderImage().equals("")) {
            // fill the header image
            ImageView tempImage = new ImageView(this);
            headerImage = (ImageView) findViewById(R.id.menu_header_img);
            UrlImageViewHelper.setUrlDrawable(tempImage,
                    Utils.makeImageURL(appState, appState.getWs().getConfig().getMenuHeaderImage(), 1,
                            -1, 5000), R.drawable.pixel, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url,
                                boolean loadedFromCache) {
                            // Three cases follow the measured width. A width of exactly 640 that
                            // grows on this screen is fetched again at the relative width and then
                            // scaled up. Any other width that grows is fetched with the same 5000
                            // argument and scaled up. A width that doesn't grow is fetched at the
                            // relative width and shown as loaded.
                            if (loadedBitmap != null) {
                                int finalWidth = loadedBitmap.getWidth();
                                if ((finalWidth == 640)
                                        && (Utils.getRelativeWidth(appState, finalWidth) > finalWidth)) {
                                    UrlImageViewHelper.setUrlDrawable(
                                            headerImage,
                                            Utils.makeImageURL(appState, appState.getWs().getConfig()
                                                    .getMenuHeaderImage(), 1, -1, Utils
                                                    .getRelativeWidth(appState, finalWidth)), R.drawable.pixel,
                                            new UrlImageViewCallback() {
                                                @Override
                                                public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                                                        String url, boolean loadedFromCache) {
                                                    if (loadedBitmap != null) {
                                                        int finalHeight = loadedBitmap.getHeight();
                                                        int finalWidth = loadedBitmap.getWidth();

                                                        // The height is scaled by the same factor as the
                                                        // width to keep the aspect ratio: 640 wide becoming
                                                        // 960 gives 1.5, so 300 high becomes 450.
                                                        float scaleFactor = (float) Utils.getRelativeWidth(appState,
                                                                finalWidth) / (float) finalWidth;
                                                        int newHeight = (int) (finalHeight * scaleFactor);
                                                        Bitmap bitmap = Bitmap
                                                                .createScaledBitmap(loadedBitmap, Utils
                                                                        .getRelativeWidth(appState, finalWidth),
                                                                        newHeight, true);
                                                        if (bitmap != null) {
                                                            headerImage.setImageBitmap(bitmap);
                                                        }
                                                    }
                                                }
                                            });
                                } else if (Utils.getRelativeWidth(appState, finalWidth) > finalWidth) {
                                    UrlImageViewHelper
                                            .setUrlDrawable(
                                                    headerImage,
                                                    Utils.makeImageURL(appState, appState.getWs().getConfig()
                                                            .getMenuHeaderImage(), 1, -1, 5000),
                                                    R.drawable.pixel, new UrlImageViewCallback() {
                                                        @Override
                                                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap,
                                                                String url, boolean loadedFromCache) {
                                                            if (loadedBitmap != null) {
                                                                int finalHeight = loadedBitmap.getHeight();
                                                                int finalWidth = loadedBitmap.getWidth();

                                                                // Same scaling as the 640 case: the factor is the
                                                                // relative width over the loaded width, and the
                                                                // height follows it.
                                                                float scaleFactor = (float) Utils.getRelativeWidth(
                                                                        appState, finalWidth) / (float) finalWidth;
                                                                int newHeight = (int) (finalHeight * scaleFactor);
                                                                Bitmap bitmap = Bitmap.createScaledBitmap(loadedBitmap,
                                                                        Utils.getRelativeWidth(appState, finalWidth),
                                                                        newHeight, true);
                                                                if (bitmap != null) {
                                                                    headerImage.setImageBitmap(bitmap);
                                                                }
                                                            }
                                                        }
                                                    });
                                } else {
                                    UrlImageViewHelper
                                            .setUrlDrawable(
                                                    headerImage,
                                                    Utils.makeImageURL(appState, appState.getWs().getConfig()
                                                            .getMenuHeaderImage(), 1, -1, Utils
                                                            .getRelativeWidth(appState, finalWidth)), R.drawable.pixel);
                                }

                                // The header's position margins are applied inside the callback,
                                // so they take effect only after the first image arrives, and only
                                // if it loaded.
                                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                parms.setMargins(Utils.getRelativeXPosition(appState, appState.getWs().getConfig()
                                        .getMenuHeaderImagePositionX()), Utils.getRelativeYPosition(appState,
                                        appState.getWs().getConfig().getMenuHeaderImagePositionY()), 0, 0);
                                headerImage.setLayoutParams(parms);
                            }
                        }
                    });

            // setup the "link" section
            if ((appState.getWs().getConfig().getMenuHeaderLink() != null)
                    && !appState.getWs().getConfig().getMenuHeaderLink().equals("")) {
                headerImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // url or video ?
                        if (appState.getWs().getConfig().getMenuHeaderLink().startsWith("youtube:")) {
                            String[] separated = appState.getWs().getConfig().getMenuHeaderLink().split(":");
                            String url = "ytv://" + separated[1];
                            Intent lVideoIntent = new Intent(null, Uri.parse(url), ListMenu.this,
                                    OpenYouTubePlayerActivity.class);
                            startActivity(lVideoIntent);
                        } else {
                            Intent i = new Intent(ListMenu.this, WebBrowserView.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("html_url", appState.getWs().getConfig().getMenuHeaderLink());
                            i.putExtras(bundle);
                            startActivity(i);
                        }
                    }
                });
            }
        }

        /** THIS SECTION INITIALIZES AND SETS UP THE PAGER */
        if (appState.getWs().getConfig().getHomeGallery() != null) {
            // The gallery is built when there is at least one standard image, or, on a big screen,
            // at least one big-screen image.
            if (((appState.getWs().getConfig().getHomeGallery().getImages() != null) && (appState.getWs().getConfig()
                    .getHomeGallery().getImages().size() > 0))
                    || ((appState.getIsBigScreen()
                            && (appState.getWs().getConfig().getHomeGallery().getImagesiPhone5() != null) && (appState
                            .getWs().getConfig().getHomeGallery().getImagesiPhone5().size() > 0)))) {

                isPager = false;
                actualPage = 0;

                // init pager
                mImagePager = (InfiniteViewPager) findViewById(R.id.infinite_viewpager);
                // init slideshow
                mSlide = (ViewFlipper) findViewById(R.id.slide);

                // check if the images of the pager are available
                if ((appState.getWs().getConfig().getHomeGallery().getImages() != null)
                        && (appState.getWs().getConfig().getHomeGallery().getImages().size() > 0)) {
                    // Both checks run in order, so on a big screen the big-screen list replaces
                    // the standard one whenever both are present.
                    images = appState.getWs().getConfig().getHomeGallery().getImages();
                }
                // check if the big-screen images of the pager are available
                if (appState.getIsBigScreen() && (appState.getWs().getConfig().getHomeGallery().getImagesiPhone5() != null)
                        && (appState.getWs().getConfig().getHomeGallery().getImagesiPhone5().size() > 0)) {
                    images = appState.getWs().getConfig().getHomeGallery().getImagesiPhone5();
                }
                // hide slideshow
                mSlide.setVisibility(View.GONE);

                // instansiate ImageAdapter
                mImageAdapter = new ImageAdapter(0, images, getApplicationContext());
                // With any style other than "slideshow" the pager stays visible and the code below
                // is skipped.
                mImagePager.setAdapter(mImageAdapter);

                // is the user able to do scroll?
                if (appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1")) {
                    mImagePager.setOnTouchListener(new OnTouch());
                }

                /** SET SLIDESHOW */
                if (appState.getWs().getConfig().getHomeGallery().getStyle().equals("slideshow")) {
                    mSlide.setVisibility(View.VISIBLE);
                    mImagePager.setVisibility(View.GONE);

                    /* OnOnInfinitePageChangeListener */
                    mImagePager
                            .setOnInfinitePageChangeListener(new com.thehayro.view.InfiniteViewPager.OnInfinitePageChangeListener() {
                                @Override
                                public void onPageScrolled(Object indicator, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(Object indicator) {
                                    // The indicator from this pager is cast to Integer and used as
                                    // the flipper child index; animations are cleared first so the
                                    // slideshow jumps to that page without a transition, and are
                                    // then set back.
                                    ListMenu.this.actualPage = (Integer) indicator;
                                    mSlide.setOutAnimation(null);
                                    mSlide.setInAnimation(null);
                                    mSlide.setDisplayedChild(actualPage);
                                    mSlide.setInAnimation(ListMenu.this, inAnimation);
                                    mSlide.setOutAnimation(ListMenu.this, outAnimation);
                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    // State 0 is the pager's idle state: the slideshow comes back
                                    // in front, restarts flipping if there is more than one image,
                                    // and the pager is hidden until the next touch.
                                    if (state == 0) { // means the page scroll ended
                                        mSlide.setVisibility(View.VISIBLE);
                                        mSlide.setOutAnimation(null);
                                        mSlide.setInAnimation(null);
                                        if (images.size() > 1) {
                                            mSlide.startFlipping();
                                        }
                                        mSlide.setInAnimation(ListMenu.this, inAnimation);
                                        mSlide.setOutAnimation(ListMenu.this, outAnimation);
                                        mImagePager.setVisibility(View.GONE);
                                        isPager = false;
                                    }
                                }
                            });

                    /* OnTouchListener */
                    if (!appState.getWs().getConfig().getHomeGallery().getDisableUserInteractive().equals("1")) {
                        mSlide.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View v, MotionEvent event) {
                                // Only the first touch of a swipe switches views: it stops
                                // flipping, lines the pager up with the slideshow's current child,
                                // shows the pager and makes the slideshow invisible. Every touch,
                                // including that first one, is then passed on to the pager.
                                if (!isPager) {
                                    isPager = true;
                                    if (images.size() > 1) {
                                        mSlide.stopFlipping();
                                    }
                                    mImagePager.setCurrentIndicator(mSlide.getDisplayedChild());
                                    mImagePager.setVisibility(View.VISIBLE);
                                    mSlide.setVisibility(View.INVISIBLE);
                                }
                                mImagePager.dispatchTouchEvent(event);
                                return true;
                            }
                        });
                    }
                    /* adding single image for slidshow */
                    for (String imgName : images) {
                        // Each slide URL is built from the config's image-render base, "w" plus
                        // the display width, the user ID and the app ID, followed by the image
                        // name as stored.
                        final String imgURL = appState.getWs().getConfig().getImageRender() + "w"
                                + appState.getDisplayWidth() + "/" + appState.getWs().getConfig().getUserID() + "/"
                                + appState.getWs().getConfig().getAppID() + imgName;

                        ImageView iv = new ImageView(this);
                        // The view is added before its image loads, so the flipper's child order
                        // always matches the order of images and the pager's indicator values.
                        mSlide.addView(iv);
                        UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel, new UrlImageViewCallback() {
                            @Override
                            public void onLoaded(ImageView iv, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                                // The scale type is applied only when the load callback fires:
                                // "fit_xy" stretches, "center_crop" fills and crops, and any other
                                // value centers without scaling.
                                if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition()
                                        .equals("fit_xy")) {
                                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                                } else if (appState.getWs().getConfig().getHomeGallery().getAndroidImagePosition()
                                        .equals("center_crop")) {
                                    iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                } else { // fit
                                    iv.setScaleType(ImageView.ScaleType.CENTER);
                                }

                            }
                        });
                    }

                    /* settings and style for flip */
                    inAnimation = R.anim.fadein;
                    outAnimation = R.anim.fadeout;
                    int animationTime = 2000;
                    String transitionType = appState.getWs().getConfig().getHomeGallery().getTransitionType();
                    if (transitionType.equals("moveInFromTop")) {
                        inAnimation = R.anim.push_down_in;
                        outAnimation = R.anim.push_down_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromBottom")) {
                        inAnimation = R.anim.push_up_in;
                        outAnimation = R.anim.push_up_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromRight")) {
                        inAnimation = R.anim.push_left_in;
                        outAnimation = R.anim.push_left_out;
                        animationTime = 500;
                    } else if (transitionType.equals("moveInFromLeft")) {
                        inAnimation = R.anim.push_right_in;
                        outAnimation = R.anim.push_right_out;
                        animationTime = 500;
                    }
                    mSlide.setInAnimation(this, inAnimation);
                    mSlide.setOutAnimation(this, outAnimation);
                    // The flip interval is the configured seconds plus the animation time, so each
                    // image stays still for the whole configured time: "3" gives 5000 ms with a
                    // fade and 3500 ms with a push.
                    mSlide.setFlipInterval((Integer.parseInt(appState.getWs().getConfig().getHomeGallery()
                            .getTransitionTime()) * 1000) + animationTime);
                    if (images.size() > 1) {
                        mSlide.startFlipping();
                    }
                }
            }
        }
    }

    /**
     * A hook that onCreate uses to build the row adapter from the {name, icon} pairs; a subclass
     * can override it to change how rows are drawn.
     */
    protected ArrayAdapter<String[]> createListAdapter(ArrayList<String[]> s_t) {
        return new MyListAdapter(this, s_t);
    }

    // consumes all touches so the view can't be scrolled
    private class OnTouch implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    }

    /**
     * Unlike showFlyPlayer, this calls initPlayer on every start, then forces playback at the
     * given song index and toggles the player.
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

    /**
     * The minified player is shown only when some section has been chosen as the player section
     * (not -1) and the view hasn't been looked up yet; if flmp is already set, this does nothing.
     */
    public void showFlyPlayer() {
        // check if the player section is active
        if (appState.getMpSection() != -1) {
            if (flmp == null) {
                flmp = (FlyMediaPlayerView) findViewById(R.id.fly_player_view);
                flmp.initPlayer();
                flmp.showMinifiedPlayer();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting the same wrapper that onCreate picked and notifying it makes the rows animate
        // in again each time the screen returns.
        if (appState.getWs().getConfig().getMenuRowAnimated().equals("1")) {
            swingLeftInAnimationAdapter.reset();
            swingLeftInAnimationAdapter.notifyDataSetChanged(true);
        } else if (appState.getWs().getConfig().getMenuRowAnimated().equals("2")) {
            fadeInAnimationAdapter.reset();
            fadeInAnimationAdapter.notifyDataSetChanged(true);
        } else if (appState.getWs().getConfig().getMenuRowAnimated().equals("3")) {
            swingRightInAnimationAdapter.reset();
            swingRightInAnimationAdapter.notifyDataSetChanged(true);
        }
        // Reload the Main Config?
        if (appState.wasInBackground) {
            new AsyncConfRetrieve(this).execute();
        }
        // Stopping the timer here and starting it again in onPause brackets the time this screen
        // is not in front.
        appState.stopActivityTransitionTimer();
        // If no player has been found yet, showFlyPlayer may find one now, since a radio section
        // could have been chosen elsewhere; an existing player is shown minified again after
        // onPause hid it.
        if (flmp == null) {
            showFlyPlayer();
        } else {
            flmp.showMinifiedPlayer();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        appState.startActivityTransitionTimer();
        if (flmp != null) {
            flmp.hidePlayer();
        }
    }

    /**
     * Row adapter that draws each {name, icon} pair with the colors, opacity, size, font and
     * border from the config. The constructor works all of these out once, and getView only
     * applies them.
     */
    private static class MyListAdapter extends ArrayAdapter<String[]> {
        private Context  mContext;
        private MainConfig appState;
        private int opacity;
        private String   oddBackColor;
        private String   evenBackColor;
        private int  fontSize;
        private int  rowWidth;
        private int  rowHeight;
        private String   fontFace;
        private int     borderOpacity;
        private String   borderColor;
        private Typeface tf;
        private String   fontColor;

        public MyListAdapter(Context context, ArrayList<String[]> items) {
            super(items);
            mContext = context;
            // The application context is cast to MainConfig, so the app's Application class must
            // be MainConfig.
            appState = (MainConfig) mContext.getApplicationContext();

            // set rows settings
            opacity = (int) (Float.valueOf(appState.getWs().getConfig().getMenuRowOpacity()) * 255);
            oddBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1)
                    + appState.getWs().getConfig().getMenuRowOddColor();
            evenBackColor = "#" + Integer.toHexString(opacity | 0x100).substring(1)
                    + appState.getWs().getConfig().getMenuRowEvenColor();
            fontSize = (int) ((Float.valueOf(appState.getWs().getConfig().getMenuFontSize())) * 1.0F);
            rowWidth = Utils.getRelativeWidth(appState,
                    Integer.parseInt(appState.getWs().getConfig().getMenuRowWidth()), 1);
            rowHeight = Utils.getRelativeHeight(appState,
                    Integer.parseInt(appState.getWs().getConfig().getMenuRowHeight()), 1);
            fontFace = appState.getWs().getConfig().getMenuFont();
            borderOpacity = (int) ((Float.valueOf(appState.getWs().getConfig().getMenuRowBorderOpacity())) * 255);
            // Border opacity uses the same two-digit alpha trick as the row colors.
            borderColor = "#" + Integer.toHexString(borderOpacity | 0x100).substring(1)
                    + appState.getWs().getConfig().getMenuRowBorderColor();

            try {
                // A font is used only if a matching .ttf exists in assets/fonts; otherwise Verdana
                // is used. If listing the folder throws, the configured name is kept unchecked.
                if (!Arrays.asList(mContext.getAssets().list("fonts")).contains(fontFace + ".ttf")) {
                    fontFace = "Verdana";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontFace + ".ttf");
            fontColor = "#" + appState.getWs().getConfig().getMenuFontColor();
        }

        @Override
        public long getItemId(int position) {
            // The id is the row array's hashCode; String[] doesn't override hashCode, so the id
            // comes from the array object's identity rather than its contents.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // Recycled rows are reused as they are, so every property that differs between rows is
            // set again below on each call.
            if (rowView == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                rowView = inflater.inflate(R.layout.list_menu_row, parent, false);
            }

            TextView tv = (TextView) rowView.findViewById(R.id.label);
            ImageView imageView = (ImageView) rowView.findViewById(R.id.logo);

            // odd and even rows putting
            if ((position % 2) == 0) {
                rowView.setBackgroundColor(Color.parseColor(oddBackColor));
            } else {
                rowView.setBackgroundColor(Color.parseColor(evenBackColor));
            }

            // set row border
            LinearLayout border = (LinearLayout) rowView.findViewById(R.id.border);
            // The border view's background must be a GradientDrawable; setStroke draws a 1 px edge
            // in the border color with its alpha.
            final GradientDrawable bgShape = (GradientDrawable) border.getBackground();
            bgShape.setStroke(1, Color.parseColor(borderColor));

            // row sizing
            RelativeLayout rowContainer = (RelativeLayout) rowView.findViewById(R.id.row_container);
            LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                    rowWidth, rowHeight);
            rowContainer.setLayoutParams(parms);

            // label
            tv.setText(getItem(position)[0]);
            tv.setTextSize(fontSize);
            tv.setTypeface(tf);
            tv.setTextColor(Color.parseColor(fontColor));
            // A label or icon that is turned off is set to GONE and never back to VISIBLE, which
            // holds because these flags are the same for every row.
            if (appState.getWs().getConfig().getShowMenuLabel().equals("0")) {
                tv.setVisibility(View.GONE);
            }
            // Label alignment code "0" aligns left, "1" centers, and any other value aligns right;
            // all three are vertically centered.
            if (appState.getWs().getConfig().getMenuLabelsAlign().equals("0")) {
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (appState.getWs().getConfig().getMenuLabelsAlign().equals("1")) {
                tv.setGravity(Gravity.CENTER);
            } else {
                tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            }

            // showing logo?
            if (appState.getWs().getConfig().getShowMenuIcon().equals("1")) {
                // The icon is loaded from the section's icon name in index 1, with the row
                // position also passed to Utils.makeImageURL.
                imageView.setImageDrawable(Utils.loadDrawableFromFile(mContext, appState,
                        Utils.makeImageURL(appState, getItem(position)[1], 0, position)));
            } else {
                imageView.setVisibility(View.GONE);
            }

            return rowView;
        }
    }
}
