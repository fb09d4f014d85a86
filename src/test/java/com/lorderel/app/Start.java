/*
 * Starts the app with native graphics and waits until home's first screen has its data and its
 * first cover. It then writes a screenshot and prints each visible text. The test makes no
 * assertion; its output is for a person to inspect.
 */
package com.lorderel.app;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host: `mvn -B test -Dtest=Start`. It starts the launcher
 * activity, lets the splash hand over, waits for the first screen's data and covers, saves a PNG of what is
 * shown in target/start.png and prints the visible texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Activity home = AppHost.start();
        // loading_pb may not exist before the screen's layout is in place, so the wait requires
        // both its presence and its hidden state.
        AppHost.await("the first screen's rows", () -> home.findViewById(R.id.loading_pb) != null
                && home.findViewById(R.id.loading_pb).getVisibility() != android.view.View.VISIBLE);
        // The image loader hands the covers to the main thread after the rows are shown.
        AppHost.await("the first row's cover", () -> home.findViewById(R.id.browse_iv) != null
                && ((ImageView) home.findViewById(R.id.browse_iv)).getDrawable() != null);
        // screenshot returns where the PNG was written, and that location is printed.
        System.out.println("Shown: " + home.getClass().getSimpleName() + ", saved " + AppHost.screenshot(home, "start.png"));
        for (String text : AppHost.visibleTexts(home.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
    }
}
