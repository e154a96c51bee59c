/*
 * Supplies the pages of an endlessly swiping image gallery. Each page is inflated from
 * gridmenu_pager_layout, and its image view is filled from a URL built from the app config and one
 * entry of the images list. The Integer indicator is the index into that list. The next and
 * previous indicator methods wrap that index around both ends so the pager cycles, and the string
 * conversion methods turn it to and from text for the base InfinitePagerAdapter. Once an image has
 * loaded, its scale type is picked from the home gallery's Android image position setting.
 */
package com.rallalia.mobappcreator.GridMenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalia.mobappcreator.JSONConfig;
import com.rallalia.mobappcreator.MainConfig;
import com.rallalia.mobappcreator.Utils;
import com.ralronia.app_29529_32071.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.thehayro.view.InfinitePagerAdapter;

import java.util.ArrayList;

public class ImageAdapter extends InfinitePagerAdapter<Integer>{

    private Context mContext;
    private MainConfig appState;
    private JSONConfig config;
    /**
     * Relative image paths, indexed by the pager indicator.
     */
    ArrayList<String> images;

    public ImageAdapter(Integer initValue, ArrayList<String> images2, Context c) {
        super(initValue);
        images = images2;
        appState = Utils.getAppConfig(c);
        mContext = c;
        config = appState.getWs().getConfig();
    }

    @Override
    public ViewGroup instantiateItem(final Integer indicator)
    {
        LinearLayout layout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(mContext.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gridmenu_pager_layout, null);
        // The URL joins the image render base, "w" plus the display width, the user ID, the app ID
        // and the list entry; for a display width of 720 the size part reads "w720/".
        final String imgURL = config.getImageRender() + "w" + appState.getDisplayWidth() + "/" + config.getUserID() + "/" + config.getAppID() + images.get(indicator);

        final ImageView iv = (ImageView)layout.findViewById(R.id.image_container);

        // The pixel drawable is shown until the load finishes.
        UrlImageViewHelper.setUrlDrawable(iv, imgURL, R.drawable.pixel, new UrlImageViewCallback() {
            @Override
            public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                // After a fresh download the same URL is requested again and the scale type is set
                // in that nested callback; a cached load sets it at once.
                if(!loadedFromCache){
                    UrlImageViewHelper.setUrlDrawable(iv, url, R.drawable.pixel, new UrlImageViewCallback() {
                        @Override
                        public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                            if(config.getHomeGallery().getAndroidImagePosition().equals("fit_xy")){ //FIT SCREEN
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                            }
                            else if(config.getHomeGallery().getAndroidImagePosition().equals("center_crop")){ //FILL SCREEN
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            else{ //CENTER IMAGES
                                imageView.setScaleType(ImageView.ScaleType.CENTER);
                            }
                        }
                    });
                }
                else{
                    // fit_xy stretches the image to the view, center_crop fills it and crops the
                    // overflow, and any other value centres the image unscaled.
                    if(config.getHomeGallery().getAndroidImagePosition().equals("fit_xy")){
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    else if(config.getHomeGallery().getAndroidImagePosition().equals("center_crop")){
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                    else{
                        imageView.setScaleType(ImageView.ScaleType.CENTER);
                    }
                }
            }
        });

        // Tags the page with the index it shows.
        layout.setTag(indicator);
        // finally return the view...

        return layout;
    }

    @Override
    public Integer getNextIndicator()
    {
        // With 4 images, indicator 3 gives 0; the >= also sends any index past the end back to 0,
        // and an empty list yields 0.
        if (getCurrentIndicator() >= images.size()-1)
            return 0;

        return getCurrentIndicator() + 1;
    }

    @Override
    public Integer getPreviousIndicator()
    {
        // With 4 images, indicator 0 gives 3, closing the loop in the other direction.
        if (getCurrentIndicator() == 0)
            return images.size()-1;

        return getCurrentIndicator() - 1;
    }

    @Override
    public String getStringRepresentation(Integer currentIndicator)
    {
        // Inverse of convertToIndicator, so an index survives a round trip through text.
        return String.valueOf(currentIndicator);
    }

    @Override
    public Integer convertToIndicator(String indicatorString)
    {
        return Integer.valueOf(indicatorString);
    }
}
