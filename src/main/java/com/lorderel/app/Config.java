/*
 * Holds app-wide constants and static helpers. These cover stored screen size, a lazily loaded
 * shared Arial typeface, showing and hiding the soft keyboard, and mapping a numeric rating to a
 * star drawable. All state is static and shared across the process. The screen getters return 0
 * until setScreenDimension has been called.
 */
package com.lorderel.app;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Config {

    public static final int PAGE_SIZE = 10;
    public static final boolean IS_NOOK_APP = false;
    public static String DRM_ZIP_PASSWORD = "DRM_ZIP_PASSWORD_PLACEHOLDER";

    /**
     * Typeface cache created on the first Arial call and reused by every later call.
     */
    private static Typeface instance;
    private static int screenWidth;
    private static int screenHeight;

    public static void setScreenDimension(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static int getScreenWidth() {
        return screenWidth;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static Typeface Arial(Context context) {
        if (instance == null) {
            // The asset is loaded only once, so later calls ignore the context they pass.
            instance = Typeface.createFromAsset(context.getAssets(), "font/arial.ttf");
        }
        return instance;
    }

    public static void showKeyboard(Context context) {
        InputMethodManager keyboard = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's state, so calling this while the keyboard is
        // visible hides it.
        keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager keyboard = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            // Without a view there is no window token, so null is passed.
            keyboard.hideSoftInputFromWindow(null, 0);
        }
    }

    public static boolean isLenderApp() {
        return false;
    }

    /**
     * Each whole number n maps to n stars for [n, n+0.5) and n-and-a-half stars for [n+0.5, n+1).
     * For example, 3.7 gives rating_three_star_half, 5 or more gives five stars, and anything
     * below 1 falls through to R.drawable.zero.
     */
    public static int getRatingImage(Float rating) {
        if (rating >= 1 && rating < 1.5) {
            return R.drawable.rating_one_star;

        } else if (rating >= 1.5 && rating < 2) {
            return R.drawable.rating_one_star_half;

        } else if (rating >= 2 && rating < 2.5) {
            return R.drawable.rating_two_star;

        } else if (rating >= 2.5 && rating < 3) {
            return R.drawable.rating_two_star_half;

        } else if (rating >= 3 && rating < 3.5) {
            return R.drawable.rating_three_star;

        } else if (rating >= 3.5 && rating < 4) {
            return R.drawable.rating_three_star_half;

        } else if (rating >= 4 && rating < 4.5) {
            return R.drawable.rating_four_star;

        } else if (rating >= 4.5 && rating < 5) {
            return R.drawable.rating_four_star_half;

        } else if (rating >= 5) {
            return R.drawable.rating_five_star;
        }
        // default
        return R.drawable.zero;
    }
}
