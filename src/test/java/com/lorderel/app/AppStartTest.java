/*
 * Checks that starting the app reaches HomeActivity with the browse list filled from the server,
 * and that each of the three tabs shows its own fragment.
 */
package com.lorderel.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start hands over to Home, whose three tabs each show their screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Rule
    public final TestRule process = AppHost.process();

    private static Fragment shown(Activity home) {
        // The shown screen is the fragment in container_fl.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    @Test
    public void startShowsHomeWithBrowseRowsFromTheServer() {
        Activity home = AppHost.start();
        assertTrue(home instanceof HomeActivity);
        // Waits for the first rows, since the server's reply arrives on a background thread.
        AppHost.await("browse rows", () -> ((ViewGroup) home.findViewById(R.id.browse_rv)).getChildCount() > 0);
        assertTrue(shown(home) instanceof BrowseFragment);
        List<String> texts = AppHost.visibleTexts(home.getWindow().getDecorView());
        // The tab labels and a section heading must be visible together.
        assertTrue(texts.toString(), texts.containsAll(List.of("Browse", "My Library", "My Account", "New Releases")));
    }

    @Test
    public void eachTabShowsItsScreen() {
        Activity home = AppHost.start();
        ViewGroup tabs = home.findViewById(R.id.tabs_bb);
        assertEquals(3, tabs.getChildCount());
        Class<?>[] screens = {BrowseFragment.class, MyLibraryFragment.class, MyAccountFragment.class};
        // Tabs are clicked from last to first. Browse is already shown at start, so clicking it
        // first would pass without proving anything; in this order every click changes the screen.
        for (int i = screens.length - 1; i >= 0; i--) {
            View tab = tabs.getChildAt(i);
            tab.performClick();
            // A copy for the lambda, which needs an effectively final value.
            int index = i;
            AppHost.await("tab " + i, () -> screens[index].isInstance(shown(home)));
        }
    }
}
