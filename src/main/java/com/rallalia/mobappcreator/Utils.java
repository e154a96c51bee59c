/*
 * Static helpers for an Android app whose screens are driven by a web-service response
 * (WSResponse) held in the application object MainConfig. getAppConfig restores that response from
 * shared preferences when the in-memory copy is missing, and makeImageURL turns image names from
 * it into render URLs sized for the display. downloadAppFiles fetches every referenced image into
 * the app's private directory under names prefixed with the app ID, and renameDownloadedFiles then
 * strips the prefix so the loadImageFromFile family finds them by the plain mangled name. Both
 * passes rebuild file names from the same makeImageURL calls, so they must run in that order on
 * the same response and screen-size flag. Other helpers scale layout values against a
 * 320-unit-wide reference, format elapsed times, hash strings with MD5 and install a file-backed
 * HTTP response cache.
 */
package com.rallalia.mobappcreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.rallalia.mobappcreator.HelperClasses.DeviceIdentify;
import com.rallalia.mobappcreator.HelperClasses.Unpacker;
import com.google.gson.Gson;
import com.ralronia.app_29529_32071.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.MalformedURLException;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.developerworks.android.DomFeedParser;
import org.developerworks.android.FeedParser;
import org.developerworks.android.Message;

public class Utils {

	/**
	 * Buffer size for the buffered streams in loadImageFromWeb(Context, String).
	 */
	private static final int BUFFER_IO_SIZE = 8000;
	/**
	 * Chunk and buffer size used by downloadFile.
	 */
	private static final int BUFFER_SIZE = 5 * 1024;
	/**
	 * Number of attempts downloadFile makes per file before giving up.
	 */
	private static final int RETRIES = 3;
	
	/**
	 * Copies until end of stream in 1024-byte chunks; any exception just ends the copy with no
	 * signal to the caller, and neither stream is closed or flushed, so the caller keeps ownership
	 * of both.
	 */
	public static void CopyStream(InputStream is, OutputStream os)
	{
	    final int buffer_size=1024;
	    try
	    {
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          //Read byte from input stream

	          int count=is.read(bytes, 0, buffer_size);
	          // read returns -1 only at end of stream; a zero-length read simply loops again.
	          if(count==-1)
	              break;

	          //Write byte from output stream
	          os.write(bytes, 0, count);
	        }
	    }
	    catch(Exception ex){}
	}
	
	/**
	 * Uses the stored copy to fill in a missing response.
	 */
	public static MainConfig getAppConfig(Context c) {
		return getAppConfig(c, false);
	}
	
	/**
	 * Casts the application context, so the app's Application class must be MainConfig. With
	 * override true the object is returned untouched; otherwise it is restored from preferences
	 * only when the response, its config or its sections are null.
	 */
	public static MainConfig getAppConfig(Context c, boolean override) {
		  	MainConfig cfg = (MainConfig) c.getApplicationContext();
		  	
		  	// Check if the WS response exists
		  	if (cfg != null && !override && (cfg.getWs() == null || cfg.getWs().getConfig() == null || cfg.getWs().getSections() == null)) {
		  		// Mode 0 is MODE_PRIVATE.
		  		SharedPreferences prefs = c.getSharedPreferences("mobappcreator_store", 0);
				
			    String jsonAppConfig = prefs.getString("appConfig", "");
			    
			    // The empty default means nothing was ever saved, in which case cfg comes back
			    // unchanged.
			    if (!jsonAppConfig.equals("")) {
			    	// A parse failure is swallowed, so the device and display fields below are
			    	// still filled in even when the response stays missing.
			    	try {
			    		WSResponse ws = new Gson().fromJson(jsonAppConfig, WSResponse.class);
				  		// Gson fills fields directly, so this routes the restored sections through
				  		// the setter as well.
				  		ws.setSections(ws.getSections());
				  		cfg.setWs(ws);
				    }
			    	catch (Exception e) {}
					// Falls back to 0 when the size was never stored, which makes every
					// getRelative* scale and the makeImageURL width 0.
					cfg.setDisplayHeight(prefs.getInt("displayHeight", 0));
					cfg.setDisplayWidth(prefs.getInt("displayWidth", 0));
					cfg.setDeviceInfo(Build.MANUFACTURER + "." + Build.MODEL);
					cfg.setOsVersion(Build.VERSION.RELEASE);
					DeviceIdentify di = new DeviceIdentify(c);
					// The device UUID is the user identity; the hash is the MD5 of "HASH "
					// followed by that UUID.
					cfg.setUser(di.getDeviceUuid().toString());
					cfg.setHash(md5("HASH " + di.getDeviceUuid().toString()));
			    }
		  	}
		  	return cfg;
	}
	
	/**
	 * Catches Throwable, so any parse error or Error yields null instead of a list; callers must
	 * check for null.
	 */
	public static List<Message> loadFeed(String feedUrl)
    {
		List<Message> messages = null;
		try {
			FeedParser parser = new DomFeedParser(feedUrl);
	        messages = parser.parse();
		}
		catch (Throwable t)
		{
		}
		return messages;
    }
	
	/**
	 * Expects URL.getContent to return an InputStream; any failure, including a failed cast,
	 * returns null.
	 */
	public static Drawable loadImageFromWeb(String url) {
		Drawable d = null;
		try {
		    InputStream is = (InputStream) new URL(url).getContent();
		    d = Drawable.createFromStream(is, "appbuilder");
		    is.close();
		} catch (Exception e) {
		}
		return d;
	}
	
	/**
	 * Starts from the bundled background drawable, which is kept when the URL is null or anything
	 * fails. Caching is enabled on the connection, so a cache set up by installDefaultCacheMethod
	 * can serve the request.
	 */
	public static Drawable loadImageFromWeb(Context c, String myUrl) {
		Drawable d = c.getResources().getDrawable(R.drawable.background);
		if (myUrl != null) {
			try {
			    URL url = new URL(myUrl);
			    URLConnection connection = url.openConnection();
			    connection.setUseCaches(true);

			    //download and wrap the data
			    BufferedInputStream bis = new BufferedInputStream(connection.getInputStream(), BUFFER_IO_SIZE);
			    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			    BufferedOutputStream bos = new BufferedOutputStream(baos, BUFFER_IO_SIZE);
			    // The whole image is buffered in memory before decoding.
			    byteCopy(bis, bos);
			    bis.close();
			    // Flushing pushes the bytes still held by the buffered stream into baos; without
			    // it toByteArray would miss the tail.
			    bos.flush();

			    // Use the bytes to construct a new BitmapDrawable
			    d = new BitmapDrawable(c.getResources(), BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size()));
			} catch (Exception e) {
			}
		}
		return d;
	}
	
	/**
	 * Maps the URL to a local name by taking its path plus query (getFile) and replacing '/', '.'
	 * and '=' with '_'; a file part of /r/w320.0/7/9/bg.png becomes _r_w320_0_7_9_bg_png. Only a
	 * malformed URL keeps the pixel placeholder; otherwise the result of createFromPath is
	 * returned as is.
	 */
	public static Drawable loadImageFromFile(Context c, MainConfig cfg, String fileUrl) {
		Drawable d = c.getResources().getDrawable(R.drawable.pixel);
		try {
		    URL url = new URL(fileUrl);
		    String filename = url.getFile();
		    filename = filename.replace("/", "_").replace(".", "_").replace("=", "_");
		    
			d = Drawable.createFromPath(c.getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + filename);
		    
		} catch (MalformedURLException e) {
		}
		return d;
	}
	
	/**
	 * Same name mapping as loadImageFromFile, but decodes the bitmap with explicit options.
	 */
	public static Drawable loadDrawableFromFile(Context c, MainConfig cfg, String fileUrl) {
		Drawable d = c.getResources().getDrawable(R.drawable.pixel);
		DisplayMetrics dm = c.getResources().getDisplayMetrics();
		try {
		    URL url = new URL(fileUrl);
		    String filename = url.getFile();
		    filename = filename.replace("/", "_").replace(".", "_").replace("=", "_");
		    
		    BitmapFactory.Options options = new BitmapFactory.Options();      
		    // With inDensity equal to the target density the decoder does no density scaling;
		    // RGB_565 drops alpha and uses two bytes per pixel.
		    options.inDensity = dm.densityDpi;
		    options.inScreenDensity = dm.densityDpi;
		    options.inTargetDensity = dm.densityDpi;
		    options.inPreferredConfig = Bitmap.Config.RGB_565;
		    Bitmap bmp = BitmapFactory.decodeFile(c.getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + filename, options);
		    
		    d = new BitmapDrawable(c.getResources(), bmp);
		    
		} catch (MalformedURLException e) {
		}
		return d;
	}
	
	/**
	 * bgtype 0 means the category background is never chosen.
	 */
	public static Drawable loadBackgroundFromFile(Context c, MainConfig cfg, int section) {
		return loadBackgroundFromFile(c, cfg, section, 0);
	}
	
	/**
	 * Precedence for a section index: the login screen's image for 1000, then the category
	 * background when bgtype is 1, then the section's own image, then a solid color when the
	 * global background is empty, else the global background. A negative section means the menu:
	 * menu background, then color, then global background. Big screens use the second variants,
	 * and the placeholder is returned when the config or its background is missing.
	 */
	public static Drawable loadBackgroundFromFile(Context c, MainConfig cfg, int section, int bgtype) {
		Drawable d = c.getResources().getDrawable(R.drawable.pixel);
		if (cfg != null && cfg.getWs() != null && cfg.getWs().getConfig() != null && cfg.getWs().getConfig().getBackground() != null) {
			String background = cfg.getWs().getConfig().getBackground();
			String menuBackground = cfg.getWs().getConfig().getMenuBackground();
			// The configured color is stored without '#'; Color.parseColor throws
			// IllegalArgumentException when the result is not a valid color.
			String backgroundColor = "#"+ cfg.getWs().getConfig().getBackgroundColor();
			
			if (cfg.getIsBigScreen()){
				background = cfg.getWs().getConfig().getBackground2();
				menuBackground = cfg.getWs().getConfig().getMenuBackground2();
			}
			
			if (section >= 0) {
				// 1000 is reserved for the login screen, so it must be checked before it is used
				// as a section index.
				if (section == 1000 && (cfg.getWs().getLoginVCSection().getBackgroundImage() != null)) {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, cfg.getWs().getLoginVCSection().getBackgroundImage(), 1, 1000));
				} else if (section != 1000 && bgtype == 1 && ( cfg.getWs().getSections().get(section).getCategoryBackground() != null )&& ! "".equals(cfg.getWs().getSections().get(section).getCategoryBackground())) {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, cfg.getWs().getSections().get(section).getCategoryBackground(), 1, section));			
				} else if (section != 1000 && (cfg.getWs().getSections().get(section).getBackgroundImage() != null)) {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, cfg.getWs().getSections().get(section).getBackgroundImage(), 1, section));
				} else if (background.equals("")) {
					d = new ColorDrawable(Color.parseColor(backgroundColor));
				} else {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, background, 1, -1));
				}
			}
			else {
				if (!menuBackground.equals("")) {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, menuBackground, 1, -1));
				} else if (background.equals("")) {
					d = new ColorDrawable(Color.parseColor(backgroundColor));
				} else {
					d = loadImageFromFile(c, cfg, makeImageURL(cfg, background, 1, -1));
				}
			}
		}
		return d;
	}
	
	/**
	 * Network counterpart of loadBackgroundFromFile, with no null checks and no login or category
	 * cases. The second variants are chosen by aspect ratio: 1920/1080 is about 1.78, above 1.5,
	 * so Background2 is used. A zero width makes the ratio Infinity, or NaN when both sizes are 0.
	 */
	public static Drawable loadBackground(Context c, MainConfig cfg, int section) {
		double displayRatio = (double)cfg.getDisplayHeight()/cfg.getDisplayWidth();
		String background = cfg.getWs().getConfig().getBackground();
		String menuBackground = cfg.getWs().getConfig().getMenuBackground();
		String backgroundColor = "#"+ cfg.getWs().getConfig().getBackgroundColor();
		if (displayRatio > 1.5) {
			background = cfg.getWs().getConfig().getBackground2();
			menuBackground = cfg.getWs().getConfig().getMenuBackground2();
		}
		
		Drawable d;
		if (section >= 0) {
			if (cfg.getWs().getSections().get(section).getBackgroundImage() != null) {
				d = loadImageFromWeb(c, makeImageURL(cfg, cfg.getWs().getSections().get(section).getBackgroundImage(), 1, section));
			} else if (background.equals("")) {
				d = new ColorDrawable(Color.parseColor(backgroundColor));
			} else {
				d = loadImageFromWeb(c, makeImageURL(cfg, background, 1, -1));
			}
		}
		else {
			if (!menuBackground.equals("")) {
				d = loadImageFromWeb(c, makeImageURL(cfg, menuBackground, 1, -1));
			} else if (background.equals("")) {
				d = new ColorDrawable(Color.parseColor(backgroundColor));
			} else {
				d = loadImageFromWeb(c, makeImageURL(cfg, background, 1, -1));
			}
		}
		
		return d;
	}
	
	/**
	 * Buckets elapsed seconds: under 10 gives the "now" string, then seconds, minutes, hours and
	 * days, using integer division; 119 gives 1 minute and 3700 gives 1 hour ("1h" short form).
	 * Negative input also gives "now". The long forms take the count plus an "s" suffix unless the
	 * count is 1. A null longDate throws when unboxed, but only for 10 seconds or more.
	 */
	public static String getTimeAsString(Context c, int seconds, Boolean longDate) {
		String string;
		Resources r = c.getResources();
		
		if (seconds < 10) {
			string = r.getString(R.string.now);
		}
		else if (seconds < 60) {
			if (longDate) {
				string = String.format(r.getString(R.string.secs_ago), seconds);
			} else {
				string = String.format("%ss", seconds);
			}
		}
		else if (seconds < 60 * 60) {
			int mins = seconds / 60;
			
			if (longDate) {
				if (mins == 1)
					string = String.format(r.getString(R.string.min_ago), mins, "");
				else
					string = String.format(r.getString(R.string.min_ago), mins, "s");
			} else {
				string = String.format("%sm", mins);
			}
		}
		else if (seconds < 60 * 60 * 24) {
			int hours = seconds / 60 / 60;
			
			if (longDate) {
				if (hours == 1)
					string = String.format(r.getString(R.string.hour_ago), hours, "");
				else
					string = String.format(r.getString(R.string.hour_ago), hours, "s");
			} else {
				string = String.format("%sh", hours);
			}
		}
		else {
			int days = seconds / 60 / 60 / 24;
			
			if (longDate) {
				if (days == 1)
					string = String.format(r.getString(R.string.day_ago), days, "");
				else
					string = String.format(r.getString(R.string.day_ago), days, "s");
			} else {
				string = String.format("%sd", days);
			}
		}
		
		return string;
	}
	
	/**
	 * Saves the file in the private store under the app ID, a dot and the mangled name, replacing
	 * any existing file. Caches are off, so an installed ResponseCache is bypassed; connect
	 * timeout is 5 s and read timeout 3 s. Returns true after the first complete attempt, and a
	 * failed attempt may leave a partial file behind.
	 */
	public static boolean downloadFile(Context c, JSONConfig config, String fileUrl) {
		boolean flag = false;
		
		int i = 0;
		// i++ < RETRIES passes for i = 0, 1 and 2, giving three attempts, and stops early once
		// flag is true.
		while (i++ < RETRIES && !flag) {
			try {
			    URL url = new URL(fileUrl);
			    
			    String filename = url.getFile();
			    // The prefix keeps new downloads apart from the files in use until
			    // renameDownloadedFiles moves them into place.
			    filename = config.getAppID() + "." + filename.replace("/", "_").replace(".", "_").replace("=", "_");
			    //Open a connection to that URL.
			    URLConnection ucon = url.openConnection();
			    ucon.setReadTimeout(3000);
			    ucon.setConnectTimeout(5000);
			    ucon.setUseCaches(false);
	
			    /*
			     * Define InputStreams to read from the URLConnection.
			     */
			    InputStream is = ucon.getInputStream();
			    File file = new File(c.getDir("mobappcreator_store", Context.MODE_PRIVATE) + "/" + filename);
			    // Deleting first makes each attempt start from an empty file.
			    if (file.exists()) file.delete();
			    file.createNewFile();
			    FileOutputStream outStream = new FileOutputStream(file);
			    byte[] buff = new byte[BUFFER_SIZE];
	
			    /*
			     * Read the file to buffer
			     */
			    int len;
			    int bytes_received = 0;
			    BufferedInputStream inStream = new BufferedInputStream(is, BUFFER_SIZE);
			    while ((len = inStream.read(buff)) != -1) {
				    outStream.write(buff, 0, len);
				    bytes_received += len;
			    }
			    outStream.flush();
			    outStream.close();
			    inStream.close();
			    
			    // Set only after the stream is fully written and closed; any exception jumps to
			    // the catch and the loop retries.
			    flag = true;

			} catch (Exception e) {
			    e.printStackTrace();
			    flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Downloads, in order: the app icon, each filtered section's icon, the menu and global
	 * backgrounds, each section's background, category background and plugin zip, the login
	 * background and the menu footer image. It keeps going after a failure and returns false if
	 * any download or unzip failed.
	 */
	public static boolean downloadAppFiles(Context c, MainConfig appState, WSResponse ws) {
		boolean flag = true;
		
		JSONConfig config = ws.getConfig();
		ArrayList<JSONSections> sections = ws.getFilteredSections();
		
		String background = config.getBackground();
		String menuBackground = config.getMenuBackground();
		
		// Must pick the same variants as renameDownloadedFiles, or the renamed names won't match
		// the downloaded ones.
		if (appState.getIsBigScreen()) {
			background = config.getBackground2();
			menuBackground = config.getMenuBackground2();
		}
		
		if (!downloadFile(c, config, makeImageURL(appState, ws, config.getIcon(), 0, -1))) {
			flag = false;
		}
		
		for (int i=0; i < sections.size(); i++) {
			if (!downloadFile(c, config, makeImageURL(appState, ws, sections.get(i).getIcon(), 0, i))) {
				flag = false;
			}
		}
		
		if (!menuBackground.equals("")) {
			if (!downloadFile(c, config, makeImageURL(appState, ws, menuBackground, 1, -1))) {
				flag = false;
			}
		}
		if (!background.equals("")) {
			if (!downloadFile(c, config, makeImageURL(appState, ws, background, 1, -1))) {
				flag = false;
			}
		}
		
		for (int i=0; i < sections.size(); i++) {
			if (sections.get(i).getBackgroundImage() != null && !sections.get(i).getBackgroundImage().equals("")) {
				if (!downloadFile(c, config, makeImageURL(appState, ws, sections.get(i).getBackgroundImage(), 1, i))) {
					flag = false;
				}
			}
			if (sections.get(i).getCategoryBackground() != null && !sections.get(i).getCategoryBackground().equals("")) {
				if (!downloadFile(c, config, makeImageURL(appState, ws, sections.get(i).getCategoryBackground(), 1, i))) {
					flag = false;
				}
			}
			
			// Plugin sections with a zip are fetched from the getFile endpoint with the user UUID
			// and hash, then unpacked into <sectionID>_pluginvc in the private store. The zip
			// keeps its prefixed name, as renameDownloadedFiles does not handle it.
			if (sections.get(i).getType().equals("PluginVC") && !sections.get(i).getWebsiteZipFile().equals("")) {
				String file_url = "https://admin.appbuilder.example/api/v3/?m=getFile&user="+ appState.getUserUuid() + "&hash="+ appState.getHash() + "&file="+ sections.get(i).getWebsiteZipFile();
				if (!downloadFile(c, config, file_url)) {
					flag = false;
				} else {
                    String pluginVC_dirname = sections.get(i).getSectionID() + "_pluginvc";
                    File base_dir = c.getDir("mobappcreator_store", Context.MODE_PRIVATE);
                    
                    Unpacker unpacker = new Unpacker();
                    
                    URL url = null;
        			try {
        				url = new URL(file_url);
        			} catch (MalformedURLException e) {
        				e.printStackTrace();
        			}
                    
                    // Rebuilds the exact name downloadFile wrote so the saved zip can be opened.
                    String filename = url.getFile();
                    filename = config.getAppID() + "." + filename.replace("/", "_").replace(".", "_").replace("=", "_");
                    
                    InputStream is = null;
				    try {
					    is = new FileInputStream(base_dir + "/" + filename);
				    } catch (FileNotFoundException e) {
					    e.printStackTrace();
				    }
				    
                    // Removing the old directory first keeps files from an earlier zip from
                    // surviving alongside the new ones.
                    File dir=new File(base_dir + "/" + pluginVC_dirname);
                    if(dir.exists()){
                    	deleteRecursive(dir);
                    }
                    if (!unpacker.unzipPack(base_dir + "/" + pluginVC_dirname + "/", is)) {
                        flag = false;		
                    }
				}
			}
		}
		
		if (ws.hasLoginModule() && ws.getLoginVCSection().getBackgroundImage() != null && !ws.getLoginVCSection().getBackgroundImage().equals("")) {
			if (!downloadFile(c, config, makeImageURL(appState, ws, ws.getLoginVCSection().getBackgroundImage(), 1, 1000))) {
				flag = false;
			}
		}
		
		if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {
			// The footer image is requested at a fixed width of 5000 instead of the display width;
			// the rename pass uses the same width so the names match.
			if (!downloadFile(c, config, makeImageURL(appState, ws, config.getMenuFooterImage(), 1, -1, 5000))) {
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Mirrors downloadAppFiles, except for the plugin zips, renaming each prefixed download to its
	 * plain mangled name so the file loaders pick it up. Returns false if any rename fails, for
	 * example when that download never succeeded.
	 */
	public static boolean renameDownloadedFiles(Context c, MainConfig appState, WSResponse ws) {
		
		JSONConfig config = ws.getConfig();
		ArrayList<JSONSections> sections = ws.getFilteredSections();
		File dir = c.getDir("mobappcreator_store", Context.MODE_PRIVATE);
		String appID = config.getAppID();
		boolean flag = true;
		
		String background = config.getBackground();
		String menuBackground = config.getMenuBackground();
		
		if (appState.getIsBigScreen()) {
			background = config.getBackground2();
			menuBackground = config.getMenuBackground2();
		}
		
		if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, config.getIcon(), 0, -1))) {
			flag = false;
		}
		
		for (int i=0; i<sections.size(); i++) {
			if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, sections.get(i).getIcon(), 0, i))) {
				flag = false;
			}
		}
		
		if (!menuBackground.equals("")) {
			if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, menuBackground, 1, -1))) {
				flag = false;
			}
		}
		if (!background.equals("")) {
			if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, background, 1, -1))) {
				flag = false;
			}
		}
		
		for (int i=0; i<sections.size(); i++) {
			if (sections.get(i).getBackgroundImage() != null && !sections.get(i).getBackgroundImage().equals("")) {
				if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, sections.get(i).getBackgroundImage(), 1, i))) {
					flag = false;
				}
			}
			if (sections.get(i).getCategoryBackground() != null && !sections.get(i).getCategoryBackground().equals("")) {
				if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, sections.get(i).getCategoryBackground(), 1, i))) {
					flag = false;
				}
			}
		}
		
		if (ws.hasLoginModule() && ws.getLoginVCSection().getBackgroundImage() != null && !ws.getLoginVCSection().getBackgroundImage().equals("")) {
			if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, ws.getLoginVCSection().getBackgroundImage(), 1, 1000))) {
				flag = false;
			}
		}
		
		if (config.getMenuFooterImage() != null && !config.getMenuFooterImage().equals("")) {
			if (!renameDownloadedFile(dir, appID, makeImageURL(appState, ws, config.getMenuFooterImage(), 1, -1, 5000))) {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * False when the source file does not exist or renameTo fails.
	 */
	public static boolean renameFile(File dir, String from, String to) {
		
		boolean flag = false;
		File fromfile = new File(dir, from);
		File tofile = new File(dir, to);
		
		if (fromfile.exists()) {
			if (fromfile.renameTo(tofile)) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * The source name is appID + "." + mangled name and the target is the mangled name alone; with
	 * app ID 7, "7._r_w320_0_7_9_bg_png" becomes "_r_w320_0_7_9_bg_png".
	 */
	public static boolean renameDownloadedFile(File dir, String appID, String fileUrl) {
		URL url = null;
		try {
			url = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	    String from_filename = url.getFile();
	    from_filename = appID + "." + from_filename.replace("/", "_").replace(".", "_").replace("=", "_");
	    String to_filename = url.getFile();
	    to_filename = to_filename.replace("/", "_").replace(".", "_").replace("=", "_");
		
		return renameFile(dir, from_filename, to_filename);
	}
	
	/**
	 * Width -1 means the display width.
	 */
	public static String makeImageURL(MainConfig cfg, String img, int type, int module_nr) {
		return makeImageURL(cfg, img, type, module_nr, -1);
	}
	
	/**
	 * Takes the response from cfg.
	 */
	public static String makeImageURL(MainConfig cfg, String img, int type, int module_nr, int width) {
		return makeImageURL(cfg, cfg.getWs(), img, type, module_nr, width);
	}
	
	/**
	 * Width -1 means the display width.
	 */
	public static String makeImageURL(MainConfig cfg, WSResponse ws, String img, int type, int module_nr) {
		return makeImageURL(cfg, ws, img, type, module_nr, -1);
	}
	
	/**
	 * Builds imageRender + "w" + size + "/" + userID + "/" + appID + optional "/sectionID" + "/" +
	 * img. module_nr 1000 selects the login section, other non-negative values index the filtered
	 * sections, and negative values add no segment. Type 0 (icons) sizes by menu type; any other
	 * type uses the given width or the display width.
	 */
	public static String makeImageURL(MainConfig cfg, WSResponse ws, String img, int type, int module_nr, int width) {
		String mod_nr = "";
		int orig_size;
		float size;
		JSONConfig config = ws.getConfig();
		ArrayList<JSONSections> sections = ws.getFilteredSections();
		
		// 1000 is excluded here so it never reaches the section list as an index.
		if (module_nr >= 0 && module_nr != 1000) {
			mod_nr = "/" + sections.get(module_nr).getSectionID();
		}
		if (module_nr == 1000) {
			mod_nr = "/" + ws.getLoginVCSection().getSectionID();
		}
		
		if (type == 0) {			
			if (config.getMenuType().equals("0")) {
				orig_size = 40;
			} else if (config.getMenuType().equals("4")) {
				orig_size = 32;
			} else if (config.getMenuType().equals("6")) {
				orig_size = 40;
			} else if (config.getMenuType().equals("7")) {
				orig_size = 40;
			} else if (config.getMenuType().equals("16")) {
				orig_size = 56;
			} else if (config.getMenuType().equals("17")) {
				orig_size = 56;
			} else if (config.getMenuType().equals("18")) {
				orig_size = 56;
			} else if (config.getMenuType().equals("19")) {
				orig_size = 56;
			} else {
				orig_size = 70;
			}
			// Factor 1 keeps the full scaled size: menu type "4" gives 32, and on a 640-wide
			// display the scale is 2, so size is 64.
			size = getRelativeWidth(cfg, orig_size, 1);
		}
		else {
			if (width == -1) {
				size = cfg.getDisplayWidth();
			} else {
				size = width;
			}
		}
		// size is a float, so it prints as "w64.0"; the ".0" then turns into "_0" in the local
		// file name.
		return config.getImageRender() +"w"+ size + "/" + config.getUserID() +"/"+ config.getAppID() + mod_nr + "/"+ img;
	}
	
	/**
	 * One {title, iconURL} pair per section in getSections order, with k as the index passed to
	 * makeImageURL. A setting of "0" blanks the label or icon, but the entry is still added so
	 * positions keep matching the sections.
	 */
	public static ArrayList<String[]> getMenuItems(MainConfig cfg) {
		ArrayList<String[]> menuitems;
		int k;
		
		menuitems = new ArrayList<String[]>();
		k = 0;
		
		for (JSONSections json_sec: cfg.getWs().getSections()) {
			String title = json_sec.getName();
			String icon = json_sec.getIcon();
			String iconURL = makeImageURL(cfg, icon, 0, k++);

			if (cfg.getWs().getConfig().getShowMenuLabel().equals("0")) title="";
			if (cfg.getWs().getConfig().getShowMenuIcon().equals("0")) iconURL="";
			
			menuitems.add(new String[] { title, iconURL });
		}
		return menuitems;
	}
	
	/**
	 * Copies in 256-byte chunks and propagates IOException; neither stream is closed.
	 */
	private static void byteCopy(InputStream bis, OutputStream baos) throws IOException {
		byte[] buf = new byte[256];
		while (true) {
			int l = bis.read(buf);
			if (l < 0)
				break;
			baos.write(buf, 0, l);
		}
	}
	
	/**
	 * Replaces the process-wide ResponseCache. Each entry is a file in the cache directory named
	 * by the MD5 of the escaped path plus query, so scheme, host, method and headers play no part
	 * in the key and entries never expire. Connections with caching turned off, as in
	 * downloadFile, skip it.
	 */
	public static void installDefaultCacheMethod(Context c) {
		final File cacheDir = c.getCacheDir();
		ResponseCache
			.setDefault(new ResponseCache() {

				@Override
				public CacheResponse get(URI uri, String s, Map<String, List<String>> headers) throws IOException {
					// A null query is appended as the text "null": path /a/b.png with no query
					// gives "/a/b.pngnull", escaped to "-a-b-pngnull" and then hashed.
					final File file = new File(cacheDir, md5(escape(uri.getPath() + uri.getQuery())));
					if (file.exists()) {
						return new CacheResponse() {

							@Override
							public Map<String, List<String>> getHeaders() throws IOException {
								// No headers are stored, so a hit returns only the body.
								return null;
							}

							// doesn't parse the Content-Type for charset

							@Override
							public InputStream getBody() throws IOException {
								return new FileInputStream(file);
							}
						};
					}
					return null;
				}

				@Override
				public CacheRequest put(URI uri, URLConnection urlConnection)
						throws IOException {
					// Same key formula as get, built from the connection's URL, so a later get for
					// that URL finds this file.
					final File file = new File(cacheDir, md5(escape(urlConnection.getURL()
							.getPath() + urlConnection.getURL().getQuery())));
					return new CacheRequest() {

						@Override
						public OutputStream getBody() throws IOException {
							// The HTTP stack writes the response body into this stream.
							return new FileOutputStream(file);
						}

						@Override
						public void abort() {
							// Removes a partly written file so get won't serve it.
							file.delete();
						}
					};
				}

				// Turns '/', '.' and '=' into '-' before hashing.
				private String escape(String url) {
					return url.replace("/", "-").replace(".", "-")
							.replace("=", "-");
				}
			});
	}
	
	/**
	 * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex digits,
	 * or "" if MD5 is unavailable.
	 */
	public final static String md5(final String s) {
	  String md5 = "";
	  try {
	    MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(s.getBytes());
		byte messageDigest[] = digest.digest();
		
		// Create Hex String
		StringBuffer hexString = new StringBuffer();
		for (int i=0; i<messageDigest.length; i++) {
			// Masking with 0xFF turns a signed byte into 0..255, so -1 gives "ff"; a value like
			// 0x0a gives "a" and is padded to "0a".
			String h = Integer.toHexString(0xFF & messageDigest[i]);
			while (h.length() < 2)
				h = "0" + h;
			hexString.append(h);
		}
		md5 = hexString.toString();
													     
		} catch(NoSuchAlgorithmException e) {
		  e.printStackTrace();
		}
	  return md5;
	}
	
	/**
	 * Starts with a new, detached ImageView, which is returned when any step of the walk finds no
	 * child. Uses the system "up" id when it exists; otherwise the fixed child indices depend on
	 * the API level (10 or below, 11 to 15, 16 and up). A view of a different type at any step
	 * throws ClassCastException.
	 */
	public static ImageView getHomeAndUpIndicator(final View decorView) {
		ImageView res = new ImageView(decorView.getContext());
		int upId = Resources.getSystem().getIdentifier("up", "id", "android");
		
		// Without an "up" id, walk the action bar's view hierarchy; this depends on the platform's internal layout
		if (upId > 0) {
			res = (ImageView) decorView.findViewById(upId);
		} else	if (Build.VERSION.SDK_INT <= 10) {
			ViewGroup acbOverlay = (ViewGroup)((ViewGroup)decorView).getChildAt(0);
			if (acbOverlay == null) return res;
			ViewGroup abcFrame = (ViewGroup)acbOverlay.getChildAt(0);
			if (abcFrame == null) return res;
			ViewGroup actionBar = (ViewGroup)abcFrame.getChildAt(0);
			if (actionBar == null) return res;
			ViewGroup abLL = (ViewGroup)actionBar.getChildAt(0);
			if (abLL == null) return res;
			ViewGroup abLL2 = (ViewGroup)abLL.getChildAt(1);
			if (abLL2 == null) return res;
			res = (ImageView)abLL2.getChildAt(0);
		} else if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 16) {
			ViewGroup acbOverlay = (ViewGroup)((ViewGroup)decorView).getChildAt(0);
			if (acbOverlay == null) return res;
			ViewGroup abcFrame = (ViewGroup)acbOverlay.getChildAt(0);
			if (abcFrame == null) return res;
			ViewGroup actionBar = (ViewGroup)abcFrame.getChildAt(0);
			if (actionBar == null) return res;
			ViewGroup abLL = (ViewGroup)actionBar.getChildAt(1);
			if (abLL == null) return res;
			res = (ImageView)abLL.getChildAt(0);
		} else {
			ViewGroup acbOverlay = (ViewGroup)((ViewGroup)decorView).getChildAt(0);
			if (acbOverlay == null) return res;
			ViewGroup abcFrame = (ViewGroup)acbOverlay.getChildAt(1);
			if (abcFrame == null) return res;
			ViewGroup actionBar = (ViewGroup)abcFrame.getChildAt(0);
			if (actionBar == null) return res;
			ViewGroup abLL = (ViewGroup)actionBar.getChildAt(0);
			if (abLL == null) return res;
			ViewGroup abF = (ViewGroup)abLL.getChildAt(0);
			if (abF == null) return res;
			res = (ImageView)abF.getChildAt(0);
		}
		return res;
	}
	
	/**
	 * Scales a coordinate given as text on a 320-wide reference and truncates: "100" on a 480-wide
	 * display gives 150. A non-numeric string throws NumberFormatException.
	 */
	public static int getRelativeXPosition(MainConfig cfg, String Xpos) {
		int original_x = Integer.parseInt(Xpos);
		float scale = cfg.getDisplayWidth() / 320f;
		float scaled = original_x * scale;
		
		return (int)scaled;
	}
	
	/**
	 * Also scales by display width, not height, so X and Y keep the same ratio.
	 */
	public static int getRelativeYPosition(MainConfig cfg, String Ypos) {
		int original_y = Integer.parseInt(Ypos);
		float scale = cfg.getDisplayWidth() / 320f;
		float scaled = original_y * scale;
		
		return (int)scaled;
	}
	
	/**
	 * The default factor 2 halves the result: 100 on a 640-wide display gives 100.
	 */
	public static int getRelativeWidth(MainConfig cfg, int width) {
		return getRelativeWidth(cfg, width, 2);
	}
	
	public static int getRelativeHeight(MainConfig cfg, int height) {
		return getRelativeHeight(cfg, height, 2);
	}
	
	/**
	 * Width times display width over 320, divided by factor and truncated: 70 with factor 1 on 480
	 * gives 105.
	 */
	public static int getRelativeWidth(MainConfig cfg, int width, int factor) {
		float scale = cfg.getDisplayWidth() / 320f;
		float scaled = (width * scale) / factor;
		
		return (int)scaled;
	}
	
	/**
	 * Scales by display width, like the width helpers.
	 */
	public static int getRelativeHeight(MainConfig cfg, int height, int factor) {
		float scale = cfg.getDisplayWidth() / 320f;
		float scaled = (height * scale) / factor;
		
		return (int)scaled;
	}
	
	/**
	 * Rebuilding through the multi-argument URI constructor percent-encodes characters illegal in
	 * each part, such as a space as %20, and toASCIIString also encodes non-ASCII characters.
	 * Returns "" when the URL cannot be parsed.
	 */
	public static String getEncodedURL(String urlStr) {
		String encodedURL = "";
		try {
			URL url = new URL(urlStr);
			URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
					url.getQuery(), url.getRef());
			encodedURL = uri.toASCIIString();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return encodedURL;
	}
	
	/**
	 * Deletes children depth-first, because File.delete fails on a directory that is not empty.
	 */
	public static void deleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory())
	        for (File child : fileOrDirectory.listFiles())
	            deleteRecursive(child);

	    fileOrDirectory.delete();
	}
}
