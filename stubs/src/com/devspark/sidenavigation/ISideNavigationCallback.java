// Stand-in for the SideNavigation library's ISideNavigationCallback (com.devspark.sidenavigation,
// e-biz/android-side-navigation): the listener SideNavigationView tells about a tapped menu row.
package com.devspark.sidenavigation;

public interface ISideNavigationCallback {

    /**
     * Called when a row of the side menu is tapped, before the menu hides.
     *
     * @param itemId position of the tapped row, which is the position of its section
     */
    void onSideNavigationItemClick(int itemId);
}
