// Stand-in for the BottomBar library (com.roughike.bottombar), which no registry serves; not the real library.
package com.roughike.bottombar;

/**
 * Told when the tab that is already selected is selected again.
 */
public interface OnTabReselectListener {
    /** tabId is the id the tab has in the tabs xml resource. */
    void onTabReSelected(int tabId);
}
