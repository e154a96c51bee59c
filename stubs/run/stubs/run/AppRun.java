package stubs.run;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.VideoView;

import com.actionbarsherlock.widget.SearchView;
import com.android.internal.view.menu.MenuView;
import com.facebook.Request;
import com.facebook.Settings;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.rallalia.mobappcreator.GCM.GcmIntentService;
import com.rallalia.mobappcreator.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import stubs.server.StubBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as a user runs it (./run): starts the stand-in backend, launches MainActivity as the
 * launcher does, follows the screens it opens, taps the texts given in "run.taps" (separated by a
 * newline or \u001f; also "back", "home", "search:TEXT", "#N", "picture:TEXT" and "up") and prints every
 * screen; "run.push" delivers a push message. The last screen is written to
 * target/run-screen.png, the printed lines also to target/run-output.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.facebook", shadows = AppRun.FacebookConnection.class)
public class AppRun {

    /** How long the app must stay unchanged (no background task, same screen) to count as settled. */
    private static final long QUIET_MS = 1000;
    private static final long SETTLE_MAX_MS = 20000;
    /** How long the app stays in the background on "home". */
    private static final long AWAY_MS = 5000;

    /** One activity of the back stack and where it is in its life cycle. */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        boolean resumed;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller) {
            this.controller = controller;
        }

        Activity activity() {
            return controller.get();
        }
    }

    private final List<Screen> stack = new ArrayList<Screen>();
    /** The app's media players (not those standing in for a video view's). */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    private boolean creatingVideoPlayer;
    private final Map<WebView, String> pagesLoaded = new WeakHashMap<WebView, String>();
    private final Set<VideoView> videoViews = Collections.newSetFromMap(new WeakHashMap<VideoView, Boolean>());
    private Application app;
    private PrintWriter file;
    private int toastsSeen;
    private int notificationsSeen;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The Facebook sign-in is not rebuilt: the run starts behind it, as after a sign-in, with
        // the user's token in the Facebook SDK's own token cache (the Graph API is the stand-in's).
        Bundle fbToken = new Bundle();
        TokenCachingStrategy.putToken(fbToken, "stand-in-user-token");
        TokenCachingStrategy.putExpirationDate(fbToken, new Date(System.currentTimeMillis() + 60L * 24 * 3600 * 1000));
        TokenCachingStrategy.putLastRefreshDate(fbToken, new Date());
        TokenCachingStrategy.putPermissions(fbToken, Arrays.asList("public_profile", "user_friends"));
        new SharedPreferencesTokenCachingStrategy(app).save(fbToken);
        // the phone's contacts, which the user lets the app read
        Robolectric.setupContentProvider(DeviceContacts.class, android.provider.ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        // where the phone is, which the user lets the app know: by the harbour of the sample places' town
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.3650);
        here.setLongitude(-8.3900);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        new File("target").mkdirs();
        file = new PrintWriter(new FileOutputStream("target/run-output.txt"), true);
        StubBackend backend = StubBackend.start(new File(System.getProperty("stub.data", "stubs/data")));
        try {
            // any stream the player opens "plays": one minute, prepared at once
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
            ShadowMediaPlayer.setCreateListener((player, shadow) -> {
                if (!creatingVideoPlayer)
                    players.add(shadow);
            });

            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, MainActivity.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            say("> start " + MainActivity.class.getSimpleName());
            open(launch);
            step();

            for (String tap : taps()) {
                Activity current = current();
                if (current == null)
                    throw new AssertionError("tap \"" + tap + "\": no screen is left open");
                say("");
                if (tap.equals("back")) {
                    say("> back");
                    back(current);
                } else if (tap.equals("home")) {
                    say("> home, " + AWAY_MS / 1000 + " s away, then back from the recent screen");
                    home();
                } else if (tap.equals("up")) {
                    say("> up (" + up(current) + ")");
                } else if (tap.startsWith("search:")) {
                    say("> search \"" + tap.substring(7) + "\"");
                    search(current, tap.substring(7));
                } else {
                    boolean picture = tap.startsWith("picture:");
                    ScreenPrinter.Item item = ScreenPrinter.find(current, picture ? tap.substring(8) : tap);
                    if (item == null) {
                        say("! tap \"" + tap + "\": no shown view has this text. Texts on this screen:");
                        for (String t : ScreenPrinter.texts(current))
                            say("    \"" + t + "\"");
                        throw new AssertionError("tap \"" + tap + "\": no shown view with this text on "
                                + current.getClass().getSimpleName());
                    }
                    if (picture && (item = ScreenPrinter.pictureBeside(item)) == null)
                        throw new AssertionError("tap \"" + tap + "\": no picture beside this text");
                    say("> tap \"" + tap + "\" (" + ScreenPrinter.click(item) + ")");
                }
                step();
            }

            String push = System.getProperty("run.push", "");
            if (!push.isEmpty() && !push.startsWith("${")) {
                say("");
                say("> push \"" + push + "\"");
                push(push);
            }

            writePng(new File("target/run-screen.png"));

            say("");
            List<String> events = backend.events();
            if (events.isEmpty())
                say("stats: (none)");
            for (String e : events)
                say("stats: " + e);
        } finally {
            backend.stop();
            file.close();
        }
    }

    private static List<String> taps() {
        List<String> taps = new ArrayList<String>();
        String all = System.getProperty("run.taps", "");
        if (all.startsWith("${"))   // not given to Maven at all
            all = "";
        for (String t : all.split("[\n\u001f]"))
            if (!t.trim().isEmpty())
                taps.add(t);
        return taps;
    }

    private void say(String line) {
        System.out.println(line);
        file.println(line);
    }

    // ------------------------------------------------------------------ screens

    private Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Lets the app work, follows the activities it starts, prints the screen. */
    private void step() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            settle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next == null)
                break;
            started(next);
        }
        resumeTop();
        settle();
        printScreen();
    }

    /** An activity the app started: one of its own opens on top, anything else is printed. */
    private void started(Intent intent) {
        Class<? extends Activity> cls = appActivity(intent);
        if (cls == null) {
            say("intent: " + describe(intent));
            return;
        }
        open(intent.getComponent() != null ? intent : new Intent(intent).setClass(app, cls));
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> appActivity(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) {
            ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
            if (ri == null || ri.activityInfo == null || !app.getPackageName().equals(ri.activityInfo.packageName))
                return null;
            c = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        }
        try {
            Class<?> cls = Class.forName(c.getClassName());
            return Activity.class.isAssignableFrom(cls) ? (Class<? extends Activity>) cls : null;
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Opens an activity as Android does: the one in front pauses, the new one is created, started
     * and resumed (unless it finished itself in onCreate, like a router), then the old one stops
     * (or is destroyed when it finished).
     */
    private void open(Intent intent) {
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && below.resumed) {
            below.controller.pause();
            below.resumed = false;
        }
        Class<? extends Activity> cls = appActivity(intent);
        ActivityController<? extends Activity> ctrl = Robolectric.buildActivity(cls, intent);
        Screen screen = new Screen(ctrl);
        ctrl.create();
        if (ctrl.get().isFinishing()) {
            ctrl.destroy();
            say("(" + cls.getSimpleName() + " finished in onCreate)");
        } else {
            ctrl.start().postCreate(null).resume().visible().topActivityResumed(true);
            screen.resumed = true;
            stack.add(screen);
        }
        if (below != null && screen.resumed && !below.stopped) {
            below.controller.stop();
            below.stopped = true;
        }
        dropFinished();
    }

    /** Destroys the activities that finished themselves. */
    private void dropFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen s = stack.get(i);
            if (!s.activity().isFinishing())
                continue;
            if (s.resumed)
                s.controller.pause();
            if (!s.stopped)
                s.controller.stop();
            s.controller.destroy();
            stack.remove(i);
        }
    }

    /** The activity in front comes back when the one above it finished. */
    private void resumeTop() {
        dropFinished();
        Screen top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top == null || top.resumed)
            return;
        if (top.stopped)
            top.controller.restart();
        top.controller.resume().topActivityResumed(true);
        top.resumed = true;
        top.stopped = false;
    }

    /**
     * Runs the main looper until the app is quiet: no AsyncTask running or queued (they run on
     * real threads and post their results to the main looper), the main looper idle and the
     * screen unchanged for QUIET_MS, or an activity to open. Then the clock moves on by a second
     * (or to main-thread work posted with a delay of up to 5 s), a few times, so animations end
     * and short delays run. Bounded by SETTLE_MAX_MS.
     */
    private void settle() throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long quietSince = start;
        String last = null;
        int clockMoves = 0;
        while (true) {
            main.idle();
            if (shadowOf(app).peekNextStartedActivity() != null)
                return;
            long now = System.currentTimeMillis();
            String sig = signature();
            if (deviceWork() || asyncBusy() || !sig.equals(last)) {
                last = sig;
                quietSince = now;
            } else if (now - quietSince >= QUIET_MS) {
                // time passes on the main thread too: animations end, short delays run out
                long due = main.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
                if (main.getNextScheduledTaskTime().isZero() || due > 5000 || clockMoves >= 5)
                    return;
                main.idleFor(Duration.ofMillis(Math.max(due, 1000)));
                clockMoves++;
                quietSince = now;
                continue;
            }
            if (now - start > SETTLE_MAX_MS) {
                say("(still busy after " + (SETTLE_MAX_MS / 1000) + " s)");
                return;
            }
            Thread.sleep(50);
        }
    }

    /**
     * What a device does by itself that Robolectric's web and video views don't: a web view loads
     * its page (its client hears onPageStarted/onPageFinished), a video view prepares its video
     * (its OnPreparedListener hears of a player prepared with that video). Returns whether it did
     * anything.
     */
    private boolean deviceWork() {
        boolean did = false;
        Activity a = current();
        if (a != null)
            did = deviceWork(a.getWindow().getDecorView());
        for (Dialog d : ScreenPrinter.showingDialogs())
            if (d.getWindow() != null)
                did |= deviceWork(d.getWindow().getDecorView());
        return did;
    }

    private boolean deviceWork(View v) {
        boolean did = false;
        if (v instanceof WebView) {
            WebView web = (WebView) v;
            ShadowWebView sw = shadowOf(web);
            String url = ScreenPrinter.pageUrl(web);
            if (url != null && !url.equals(pagesLoaded.get(web))) {
                pagesLoaded.put(web, url);
                // the page the view was told to load has loaded: the same load again, this time
                // with the client callbacks (posted to the main looper), which are then off again
                // (a "javascript:" URL the app loads in onPageFinished loads no page)
                sw.performSuccessfulPageLoadClientCallbacks();
                web.loadUrl(url);
                sw.performNoPageLoadClientCallbacks();
                did = true;
            }
        }
        if (v instanceof VideoView) {
            ShadowVideoView sv = shadowOf((VideoView) v);
            String uri = sv.getVideoURIString() != null ? sv.getVideoURIString() : sv.getVideoPath();
            if (uri != null && sv.getOnPreparedListener() != null && videoViews.add((VideoView) v)) {
                creatingVideoPlayer = true;
                MediaPlayer mp = new MediaPlayer();
                creatingVideoPlayer = false;
                try {
                    mp.setDataSource(uri);
                    mp.prepare();
                } catch (Exception e) {
                    say("(video " + uri + " does not prepare: " + e + ")");
                }
                sv.getOnPreparedListener().onPrepared(mp);
                did = true;
            }
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                did |= deviceWork(g.getChildAt(i));
        }
        return did;
    }

    private static boolean asyncBusy() {
        if (!(AsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor))
            return false;
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
    }

    /** What is on screen now, cheaply (laid-out views only, no adapter calls). */
    private String signature() {
        StringBuilder sb = new StringBuilder();
        for (Screen s : stack)
            sb.append(s.activity().getClass().getName()).append(';');
        Activity a = current();
        if (a != null)
            sign(a.getWindow().getDecorView(), sb);
        for (Dialog d : ScreenPrinter.showingDialogs())
            if (d.getWindow() != null)
                sign(d.getWindow().getDecorView(), sb);
        sb.append(ShadowToast.shownToastCount());
        return sb.toString();
    }

    private static void sign(View v, StringBuilder sb) {
        sb.append(v.getClass().getSimpleName()).append(v.getVisibility());
        if (v instanceof android.widget.TextView)
            sb.append('"').append(((android.widget.TextView) v).getText()).append('"');
        if (v instanceof android.widget.AdapterView && ((android.widget.AdapterView<?>) v).getAdapter() != null)
            sb.append('#').append(((android.widget.AdapterView<?>) v).getAdapter().getCount());
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            sb.append('(');
            for (int i = 0; i < g.getChildCount(); i++)
                sign(g.getChildAt(i), sb);
            sb.append(')');
        }
    }

    private void printScreen() {
        Activity a = current();
        say("");
        if (a == null) {
            say("== no screen open (the app closed)");
        } else {
            StringBuilder back = new StringBuilder();
            for (int i = 0; i < stack.size() - 1; i++)
                back.append(back.length() > 0 ? " > " : "").append(stack.get(i).activity().getClass().getSimpleName());
            say("== " + a.getClass().getSimpleName() + " (" + a.getClass().getName() + ")"
                    + (back.length() > 0 ? "   back: " + back : ""));
            for (String line : ScreenPrinter.describe(a))
                say(line);
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            say("toast: " + ShadowToast.getTextOfLatestToast());
        }
        printNotifications();
        for (ShadowMediaPlayer p : players) {
            ShadowMediaPlayer.State st = p.getState();
            if (st == ShadowMediaPlayer.State.END || st == ShadowMediaPlayer.State.IDLE)
                continue;
            say("media player: " + st + (p.isReallyPlaying() ? " (playing" : " (not playing")
                    + ", " + p.getCurrentPositionRaw() + "/" + p.getDurationRaw() + " ms)");
        }
    }

    private void printNotifications() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        for (int i = notificationsSeen; i < all.size(); i++) {
            Notification n = all.get(i);
            say("notification: " + ScreenPrinter.clean(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    + ": " + ScreenPrinter.clean(n.extras.getCharSequence(Notification.EXTRA_TEXT))
                    + (n.tickerText != null ? " (ticker \"" + n.tickerText + "\")" : "")
                    + (n.contentIntent != null ? " -> " + describe(shadowOf(n.contentIntent).getSavedIntent()) : ""));
        }
        notificationsSeen = all.size();
    }

    private static String describe(Intent intent) {
        if (intent == null)
            return "(none)";
        StringBuilder sb = new StringBuilder();
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()) && inner != null) {
            CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
            sb.append("chooser ").append(title != null && title.length() > 0 ? "\"" + title + "\" " : "").append("of ");
            intent = inner;
        }
        if (intent.getAction() != null)
            sb.append(intent.getAction());
        if (intent.getComponent() != null)
            sb.append(sb.length() > 0 ? " " : "").append("open ").append(intent.getComponent().getClassName());
        if (intent.getData() != null)
            sb.append(" data=").append(intent.getData());
        if (intent.getType() != null)
            sb.append(" type=").append(intent.getType());
        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            sb.append(" extras{");
            String sep = "";
            for (String key : extras.keySet()) {
                Object v = extras.get(key);
                sb.append(sep).append(key).append('=').append(v instanceof String[] ? String.join(",", (String[]) v)
                        : v instanceof CharSequence ? ScreenPrinter.clean((CharSequence) v) : v);
                sep = ", ";
            }
            sb.append('}');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ keys and search

    /**
     * The back key, to the dialog in front when one shows, else to the activity. Android's
     * Activity.onBackPressed first collapses an expanded action view (an open search), which
     * Robolectric's (it only finishes) leaves out: that is done here.
     */
    private static void back(Activity current) {
        List<Dialog> dialogs = ScreenPrinter.showingDialogs();
        Window.Callback to = dialogs.isEmpty() ? current : dialogs.get(0);
        if (to == current && current.getActionBar() != null && current.getActionBar().collapseActionView())
            return;
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        to.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * A tap on the action bar's home button ("up", or a side-menu app's menu toggle): the action
     * bar hands it to the activity as the android.R.id.home menu item, and the activity's own
     * menu-item handling does the rest.
     */
    private static String up(Activity current) {
        View home = current.getWindow().getDecorView().findViewById(android.R.id.home);
        if (home == null || !home.isShown())
            throw new AssertionError("up: no action bar home button on " + current.getClass().getSimpleName());
        View v = home;
        while (v != null && !(v.isClickable() && v.isEnabled()))
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null)
            throw new AssertionError("up: the action bar home button of " + current.getClass().getSimpleName() + " takes no tap");
        v.performClick();
        return "click " + v.getClass().getSimpleName();
    }

    /**
     * The home key: the activity in front pauses and stops, AWAY_MS pass on the main looper's
     * clock (longer than MainConfig.MAX_ACTIVITY_TRANSITION_TIME_MS), and the app is opened again
     * from the recent screen: the activity restarts and resumes.
     */
    private void home() {
        Screen top = stack.get(stack.size() - 1);
        top.controller.pause().stop();
        top.resumed = false;
        top.stopped = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AWAY_MS));
        resumeTop();
    }

    /**
     * Types the text into the shown SearchView and submits it, as the keyboard's search key does; a
     * collapsed one is opened first by a tap on its action bar item.
     */
    private static void search(Activity current, String text) {
        View decor = current.getWindow().getDecorView();
        if (searchView(decor) == null)
            for (ScreenPrinter.Item it : ScreenPrinter.allItems(current))
                if (it.view instanceof MenuView.ItemView && searchView(((MenuView.ItemView) it.view).getItemData().getActionView()) != null) {
                    it.view.performClick();
                    break;
                }
        SearchView sv = searchView(decor);
        if (sv == null)
            throw new AssertionError("search \"" + text + "\": no search on " + current.getClass().getSimpleName());
        sv.setQuery(text, true);
    }

    private static SearchView searchView(View v) {
        if (v instanceof SearchView)
            return (SearchView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                SearchView sv = searchView(((android.view.ViewGroup) v).getChildAt(i));
                if (sv != null)
                    return sv;
            }
        return null;
    }

    // ------------------------------------------------------------------ push

    /**
     * A push as GCM delivers it: the RECEIVE intent to the app's receiver, which starts the intent
     * service; the service handles it on its own thread and posts the notification.
     */
    private void push(String message) throws InterruptedException {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(app.getPackageName())
                .setPackage(app.getPackageName())
                .putExtra("message", message);
        // GCM sends with this permission, which the receiver requires of its sender
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent service = shadowOf(app).getNextStartedService();
        if (service == null) {
            say("(no receiver started a service for the push; receivers of it: "
                    + shadowOf(app).getReceiversForIntent(intent) + ")");
        } else {
            ServiceController<GcmIntentService> ctrl = Robolectric.buildService(GcmIntentService.class, service);
            ctrl.create().startCommand(0, 1);
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            long end = System.currentTimeMillis() + SETTLE_MAX_MS;
            while (shadowOf(nm).getAllNotifications().size() <= notificationsSeen && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            settle();
            ctrl.destroy();
        }
        printNotifications();
        String kept = app.getSharedPreferences("mobappcreator_store", 0).getString("pushMessage", null);
        say("pushMessage kept: " + (kept == null ? "(none)" : "\"" + kept + "\""));
    }

    // ------------------------------------------------------------------ picture

    /** Draws the screen in front (and a showing dialog over it) into a PNG. */
    private void writePng(File out) throws Exception {
        Activity a = current();
        if (a == null)
            return;
        View decor = a.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        List<Dialog> dialogs = ScreenPrinter.showingDialogs();
        if (!dialogs.isEmpty() && dialogs.get(0).getWindow() != null) {
            View d = dialogs.get(0).getWindow().getDecorView();
            if (d.getWidth() > 0 && d.getHeight() > 0) {
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
            }
        }
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        say("");
        say("screen picture: " + out.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Part of starting behind the Facebook sign-in: the Facebook SDK opens every Graph API
     * connection in chunked streaming mode. Android's HttpURLConnection sends a GET like that as
     * is; the JVM's wants a request body then and fails the GET (ProtocolException), so the
     * friends request never reaches the stand-in. Here the SDK's connections are opened with the
     * same headers but without that mode.
     */
    @Implements(value = Request.class, isInAndroidSdk = false)
    public static class FacebookConnection {
        @Implementation
        protected static HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("User-Agent", "FBAndroidSDK." + Settings.getSdkVersion());
            connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
            return connection;
        }
    }
}
