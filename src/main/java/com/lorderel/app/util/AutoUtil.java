/*
 * Groups static helpers and constant keys for the platform media-browse interface: content-style
 * hint keys and values, playback and download status extras, custom action names, a car-mode
 * check, caller checks by package name, and a PendingIntent for media-button launches. No member
 * holds state beyond the logging tag.
 */
package com.lorderel.app.util;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

public class AutoUtil { 
	private static final String TAG = AutoUtil.class.getSimpleName();

    /**
     * These are bundle keys of the media-browse content-style convention. A browsing client reads
     * one of the integer hint values below from each key.
     */
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static final int CONTENT_STYLE_CATEGORY_LIST_ITEM_HINT_VALUE = 3;
    public static final int CONTENT_STYLE_CATEGORY_GRID_ITEM_HINT_VALUE = 4;

    // The name of the OEM Android Auto app
    public static final String CLIENT_PACKAGE_NAME = "com.google.android.projection.gearhead";

    public static boolean isCarUiMode(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // Only the car mode type counts, so desk, television or normal modes all return false.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
            Log.d(TAG, "Running in Car mode");
            return true;
        } else {
            Log.d(TAG, "Running in a non-Car mode");
            return false;
        }
    }

    // Returns true if this app called the method.
    public static boolean isThisAppPackage(String callingApp) {
        // Compares case-insensitively against a fixed package name, and a null callingApp gives
        // false.
        return "com.lorderel.app".equalsIgnoreCase(callingApp);
    }

    /* Return true if the caller is one on our allowed client apps.
 * */
    public static boolean isValidCaller(String callingPackage, int callingUid) {
        // Only the Android Auto app is accepted.
        return AutoUtil.CLIENT_PACKAGE_NAME.equalsIgnoreCase(callingPackage);
    }

    public static final String EXTRA_PLAY_COMPLETION_STATE =
            "android.media.extra.PLAYBACK_STATUS";

    public static final String EXTRA_DOWNLOAD_STATUS =
            "android.media.extra.DOWNLOAD_STATUS";

    public static final String EXTRA_IS_EXPLICIT =
            "android.media.IS_EXPLICIT";

    /**
     * Values for EXTRA_PLAY_COMPLETION_STATE, from never started to finished.
     */
    public static final int STATUS_NOT_PLAYED = 0;
    public static final int STATUS_PARTIALLY_PLAYED = 1;
    public static final int STATUS_FULLY_PLAYED = 2;

    public static PendingIntent getMediaCompatIntent(Context context) {
        // FLAG_ONE_SHOT lets the intent be sent only once, and FLAG_IMMUTABLE stops the receiving
        // side from filling in the intent. Request code 0 is used on every call.
        return PendingIntent.getActivity(context, 0,
                new Intent(Intent.ACTION_MEDIA_BUTTON),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static final String ACTION_PLAY = "Play";
    public static final String ACTION_PAUSE = "Pause";
    public static final String ACTION_REWIND_30 = "ACTION_REWIND_30";
    public static final String ACTION_FORWARD_30 = "ACTION_FORWARD_30";
}
