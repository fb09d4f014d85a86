package com.roughike.bottombar;

/**
 * Stand-in for the BottomBar library, which no registry serves: told when the tab that is
 * already selected is selected again.
 */
public interface OnTabReselectListener {
    /** tabId is the id the tab has in the tabs xml resource. */
    void onTabReSelected(int tabId);
}
