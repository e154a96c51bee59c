package stubs.run;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Not part of the app: lets Android's own TabHost and TabSpec code run under Robolectric (set in
 * robolectric.properties), for the start command and the tests alike. Robolectric's own shadows of
 * them keep the tabs in a list and lay each tab over the whole screen instead of in the TabWidget,
 * which hides a tab-menu app's section behind its tabs; a device runs the framework's code.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
