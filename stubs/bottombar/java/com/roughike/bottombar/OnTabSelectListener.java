// Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves; not the real library.
package com.roughike.bottombar;

/**
 * Told when another tab is selected.
 */
public interface OnTabSelectListener {
    /** tabId is the id the tab has in the tabs xml resource. */
    void onTabSelected(int tabId);
}
