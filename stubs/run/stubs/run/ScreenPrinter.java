package stubs.run;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a user sees on a screen under Robolectric, as text: the shown texts of the view hierarchy in
 * order, the rows of lists/grids/galleries, the page a pager shows, web views, and the dialogs that
 * are showing. Also finds a shown view by its text and clicks it as a finger would (a list row
 * through the list's item click). Used by AppRun; tests can use it too.
 */
public class ScreenPrinter {

    /** Rows printed (and tappable) per list when they are not all laid out. */
    public static final int MAX_ROWS = 30;

    /** One shown thing of a screen, in hierarchy order. */
    public static final class Item {
        /** "text", "button", "edit", "image" (content description or #id), "web", "video", "list",
         *  "pager", "row" (a row without text) */
        public final String kind;
        public final String text;
        public final View view;
        /** The list (AdapterView) whose row holds the view, its flat position and row view. */
        public final AdapterView<?> list;
        public final int position;
        public final View row;
        /** Inside the window's action bar. */
        public final boolean inActionBar;

        Item(String kind, String text, View view, AdapterView<?> list, int position, View row, boolean inActionBar) {
            this.kind = kind;
            this.text = text;
            this.view = view;
            this.list = list;
            this.position = position;
            this.row = row;
            this.inActionBar = inActionBar;
        }

        public boolean isTappable() {
            return kind.equals("text") || kind.equals("button") || kind.equals("edit") || kind.equals("image");
        }

        @Override
        public String toString() {
            return text;
        }
    }

    // ---------------------------------------------------------------- collecting

    /** The shown items of a window's view tree, in hierarchy order. */
    public static List<Item> items(View root) {
        List<Item> out = new ArrayList<Item>();
        walk(root, out, null, -1, null, false, false);
        return out;
    }

    /** The dialogs that are showing now, latest first. */
    public static List<Dialog> showingDialogs() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        List<Dialog> out = new ArrayList<Dialog>();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d.isShowing() && !out.contains(d))
                out.add(d);
        }
        return out;
    }

    /** Items of the showing dialogs (latest first), then of the activity's window. */
    public static List<Item> allItems(Activity activity) {
        List<Item> out = new ArrayList<Item>();
        for (Dialog d : showingDialogs())
            if (d.getWindow() != null)
                out.addAll(items(d.getWindow().getDecorView()));
        out.addAll(items(activity.getWindow().getDecorView()));
        return out;
    }

    private static void walk(View v, List<Item> out, AdapterView<?> list, int pos, View row, boolean detached, boolean inBar) {
        if (detached ? v.getVisibility() != View.VISIBLE : !v.isShown())
            return;
        if (!inBar && v.getId() != View.NO_ID && v.getId() == actionBarContainerId(v))
            inBar = true;

        String text = v instanceof TextView ? clean(((TextView) v).getText()) : "";
        if (text.isEmpty() && v instanceof EditText)
            text = clean(((EditText) v).getHint());
        if (!text.isEmpty()) {
            String kind = v instanceof EditText ? "edit" : (v instanceof Button || v instanceof CompoundButton) ? "button" : "text";
            out.add(new Item(kind, text, v, list, pos, row, inBar));
        } else if (v.isClickable() && (v instanceof ImageView || v instanceof TextView)) {
            // an icon button (an action bar item showing its icon): its description, else "#id"
            String desc = clean(v.getContentDescription());
            if (desc.isEmpty() && v.getId() != View.NO_ID && (v.getId() >>> 24) == 0x7f) {
                try {
                    desc = "#" + v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    desc = "";
                }
            }
            if (!desc.isEmpty())
                out.add(new Item("image", desc, v, list, pos, row, inBar));
        }
        if (v instanceof VideoView) {
            ShadowVideoView sv = shadowOf((VideoView) v);
            String uri = sv.getVideoURIString() != null ? sv.getVideoURIString() : sv.getVideoPath();
            int st = sv.getCurrentVideoState();
            String state = st == ShadowVideoView.START || st == ShadowVideoView.RESUME ? "playing"
                    : st == ShadowVideoView.PAUSE ? "paused" : st == ShadowVideoView.STOP ? "stopped"
                    : st == ShadowVideoView.SUSPEND ? "suspended" : "not started";
            out.add(new Item("video", (uri == null ? "(no video)" : uri) + " (" + state + ")", v, list, pos, row, inBar));
        }
        if (v instanceof WebView) {
            out.add(new Item("web", webText((WebView) v), v, list, pos, row, inBar));
            return;
        }

        if (v instanceof AdapterView && !(v instanceof Spinner) && ((AdapterView<?>) v).getAdapter() != null) {
            walkRows((AdapterView<?>) v, out, inBar);
            return;
        }
        if (v instanceof ViewPager) {
            walkPager((ViewPager) v, out, list, pos, row, detached, inBar);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++)
                walk(g.getChildAt(i), out, list, pos, row, detached, inBar);
        }
    }

    private static void walkRows(AdapterView<?> av, List<Item> out, boolean inBar) {
        Adapter adapter = av.getAdapter();
        int count = adapter.getCount();
        int first = av.getFirstVisiblePosition();
        int laidOut = av.getChildCount();
        out.add(new Item("list", av.getClass().getSimpleName() + ", " + count + " rows", av, null, -1, null, inBar));
        // every row of a short list (those below the fold through the adapter); of a long
        // ("endless") one only those laid out
        int end = count < 1000 ? Math.min(count, MAX_ROWS) : 0;
        for (int p = 0; p < Math.max(end, first + laidOut); p++) {
            if (p >= count)
                break;
            View rowView;
            boolean detached;
            if (p >= first && p < first + laidOut) {
                rowView = av.getChildAt(p - first);
                detached = false;
            } else if (p < end) {
                rowView = adapter.getView(p, null, av);
                detached = true;
            } else {
                continue;
            }
            if (rowView == null)
                continue;
            int before = out.size();
            walk(rowView, out, av, p, rowView, detached, inBar);
            // a row of pictures only: still a row, tappable as "#N"
            boolean headerOrFooter = av instanceof ListView && (p < ((ListView) av).getHeaderViewsCount()
                    || p >= count - ((ListView) av).getFooterViewsCount());
            if (out.size() == before && !headerOrFooter && (detached ? rowView.getVisibility() == View.VISIBLE : rowView.isShown()))
                out.add(new Item("row", "(no text)", rowView, av, p, rowView, inBar));
        }
    }

    private static void walkPager(ViewPager pager, List<Item> out, AdapterView<?> list, int pos, View row, boolean detached, boolean inBar) {
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        out.add(new Item("pager", "page " + (pager.getCurrentItem() + 1) + " of " + count, pager, list, pos, row, inBar));
        // only the current page (a pager keeps its neighbours laid out beside it): the one laid out
        // at the current item's place, which it is at once, while a smooth scroll to it may not be over
        int space = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight() + pager.getPageMargin();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean decor = lp instanceof ViewPager.LayoutParams && ((ViewPager.LayoutParams) lp).isDecor;
            boolean current = space <= 0
                    || Math.round((child.getLeft() - pager.getPaddingLeft()) / (float) space) == pager.getCurrentItem();
            if (decor || current)
                walk(child, out, list, pos, row, detached, inBar);
        }
    }

    private static int barId = 0;

    private static int actionBarContainerId(View v) {
        if (barId == 0)
            barId = v.getResources().getIdentifier("action_bar_container", "id", "android");
        return barId;
    }

    private static final Map<WebView, String> pages = new WeakHashMap<WebView, String>();

    /**
     * The page a web view shows: the last URL it was told to load that is not a "javascript:" one
     * (those run on the page). Known from the first time this is asked after the load.
     */
    public static String pageUrl(WebView web) {
        String url = shadowOf(web).getLastLoadedUrl();
        if (url != null && !url.startsWith("javascript:"))
            pages.put(web, url);
        return pages.get(web);
    }

    private static String webText(WebView web) {
        ShadowWebView sw = shadowOf(web);
        String html = null;
        String url = pageUrl(web);
        if (sw.getLastLoadDataWithBaseURL() != null) {
            html = sw.getLastLoadDataWithBaseURL().data;
            if (url == null)
                url = sw.getLastLoadDataWithBaseURL().baseUrl;
        } else if (sw.getLastLoadData() != null) {
            html = sw.getLastLoadData().data;
        }
        if (html == null && url != null && url.startsWith("file:")) {
            // a local page (an unpacked plugin) is there to read
            try {
                html = new String(java.nio.file.Files.readAllBytes(new java.io.File(android.net.Uri.parse(url).getPath()).toPath()), "UTF-8");
            } catch (java.io.IOException | RuntimeException e) {
                html = null;
            }
        }
        StringBuilder sb = new StringBuilder();
        if (url != null)
            sb.append(url);
        if (html != null) {
            String text = clean(Html.fromHtml(html.replaceAll("(?is)<(script|style|head)[^>]*>.*?</\\1>", "")));
            if (text.length() > 400)
                text = text.substring(0, 400) + "...";
            sb.append(sb.length() > 0 ? " " : "").append("html: ").append(text);
        }
        return sb.length() == 0 ? "(empty)" : sb.toString();
    }

    static String clean(CharSequence cs) {
        if (cs == null)
            return "";
        return cs.toString().replace('\u00a0', ' ').replace("\ufffc", "").replaceAll("\\s+", " ").trim();
    }

    // ---------------------------------------------------------------- printing

    /** The title the user sees: the action bar's (a Sherlock activity's is the framework's one) or the window's. */
    public static String title(Activity activity) {
        ActionBar ab = activity.getActionBar();
        if (ab != null && ab.isShowing()) {
            String t = clean(ab.getTitle());
            String sub = clean(ab.getSubtitle());
            return sub.isEmpty() ? t : t + " / " + sub;
        }
        return clean(activity.getTitle());
    }

    /** The whole screen as text lines. */
    public static List<String> describe(Activity activity) {
        List<String> lines = new ArrayList<String>();
        lines.add("title: " + title(activity));
        List<Item> items = items(activity.getWindow().getDecorView());
        StringBuilder bar = new StringBuilder();
        for (Item it : items)
            if (it.inActionBar && it.isTappable() && !it.text.equals(title(activity)))
                bar.append(bar.length() > 0 ? " | " : "").append(label(it));
        if (bar.length() > 0)
            lines.add("action bar: " + bar);
        lines.addAll(lines(items, "  "));
        for (Dialog d : showingDialogs()) {
            lines.add("dialog: " + d.getClass().getSimpleName());
            if (d.getWindow() != null)
                lines.addAll(lines(items(d.getWindow().getDecorView()), "  | "));
        }
        return lines;
    }

    private static List<String> lines(List<Item> items, String indent) {
        List<String> lines = new ArrayList<String>();
        StringBuilder rowLine = null;
        View lastRow = null;
        for (Item it : items) {
            if (it.inActionBar)
                continue;
            if (it.row != null && it.row == lastRow && !it.kind.equals("list") && !it.kind.equals("pager")) {
                rowLine.append(" | ").append(label(it));
                continue;
            }
            if (rowLine != null) {
                lines.add(rowLine.toString());
                rowLine = null;
                lastRow = null;
            }
            String in = it.row != null ? indent + "  " : indent;
            if (it.kind.equals("list") || it.kind.equals("pager")) {
                lines.add(in + "[" + it.kind + "] " + it.text);
            } else if (it.row != null) {
                rowLine = new StringBuilder(in + rowName(it) + ": " + label(it));
                lastRow = it.row;
            } else {
                lines.add(in + label(it));
            }
        }
        if (rowLine != null)
            lines.add(rowLine.toString());
        return lines;
    }

    private static String rowName(Item it) {
        if (it.list instanceof ListView) {
            ListView lv = (ListView) it.list;
            int headers = lv.getHeaderViewsCount();
            int dataEnd = lv.getAdapter().getCount() - lv.getFooterViewsCount();
            if (it.position < headers)
                return "header";
            if (it.position >= dataEnd)
                return "footer";
            return "row " + (it.position - headers);
        }
        return "row " + it.position;
    }

    private static String label(Item it) {
        if (it.kind.equals("text") || it.kind.equals("row"))
            return it.text;
        return "[" + it.kind + "] " + it.text;
    }

    // ---------------------------------------------------------------- finding and tapping

    /**
     * The first shown item (dialogs first) whose text equals the given text, else equals it
     * ignoring case, else contains it (ignoring case); for "#N" the N-th row (printed as
     * "row N-1") of the first list having it; null if none.
     */
    public static Item find(Activity activity, String text) {
        List<Item> items = allItems(activity);
        String want = clean(text);
        if (want.matches("#\\d+")) {
            String row = "row " + (Integer.parseInt(want.substring(1)) - 1);
            for (Item it : items)
                if (it.row != null && rowName(it).equals(row))
                    return it;
            return null;
        }
        for (int pass = 0; pass < 3; pass++) {
            for (Item it : items) {
                if (!it.isTappable())
                    continue;
                if (pass == 0 && it.text.equals(want)
                        || pass == 1 && it.text.equalsIgnoreCase(want)
                        || pass == 2 && it.text.toLowerCase().contains(want.toLowerCase()))
                    return it;
            }
        }
        return null;
    }

    /** The tappable texts of the screen (dialogs first), for messages. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<String>();
        for (Item it : allItems(activity))
            if (it.isTappable())
                out.add(it.text);
        return out;
    }

    /**
     * Clicks an item as a tap would: a clickable view inside a list row (or the row itself when it
     * is clickable) gets performClick, else the list gets performItemClick at the row's flat
     * position (headers counted, as ListView does); outside lists the nearest clickable ancestor
     * gets performClick. Returns what was clicked.
     */
    public static String click(Item it) {
        View stop = it.row != null ? it.row : null;
        for (View v = it.view; v != null; v = parentView(v)) {
            if (v.isClickable() && v.isEnabled()) {
                v.performClick();
                return "click " + describeView(v);
            }
            if (v == stop)
                break;
        }
        if (it.list != null) {
            long id = it.list.getAdapter().getItemId(it.position);
            it.list.performItemClick(it.row, it.position, id);
            return "item click " + it.list.getClass().getSimpleName() + " position " + it.position;
        }
        it.view.performClick();
        return "click " + describeView(it.view) + " (not clickable)";
    }

    /** The picture beside an item: the first shown image in its parent, else in the parent's parent, up to its row. */
    public static Item pictureBeside(Item it) {
        for (View v = it.view; v != null; v = v == it.row ? null : parentView(v)) {
            ImageView image = firstImage(v);
            if (image != null)
                return new Item("image", it.text, image, it.list, it.position, it.row, it.inActionBar);
        }
        return null;
    }

    private static ImageView firstImage(View v) {
        if (v.getVisibility() != View.VISIBLE)
            return null;
        if (v instanceof ImageView)
            return (ImageView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ImageView image = firstImage(((ViewGroup) v).getChildAt(i));
                if (image != null)
                    return image;
            }
        return null;
    }

    private static View parentView(View v) {
        ViewParent p = v.getParent();
        return p instanceof View ? (View) p : null;
    }

    private static String describeView(View v) {
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = "#" + v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                id = "#" + Integer.toHexString(v.getId());
            }
        }
        return v.getClass().getSimpleName() + id;
    }
}
