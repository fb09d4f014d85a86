package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library, which no registry serves: told when another tab is
 * selected.
 */
public interface OnTabSelectListener {
    /** tabId is the id the tab has in the tabs xml resource. */
    void onTabSelected(int tabId);
}
