/*
 * Maps Android API levels to the name sent as the os parameter.
 */
package com.lorderel.app.util;

/**
 * Android version names for the os request parameter.
 */
public class VersionCodeUtil {

    /**
     * The version name of an API level, e.g. 28 gives "Pie" and 34 gives "14". A level not listed
     * gives its number.
     */
    public static String getOSName(int sdkInt) {
        // Levels below 16 or above 36 use the default, for example 15 gives "15".
        switch (sdkInt) {
            case 16:
            case 17:
            case 18:
                return "JellyBean";
            case 19:
            case 20:
                return "KitKat";
            case 21:
            case 22:
                return "Lollipop";
            case 23:
                return "Marshmallow";
            case 24:
            case 25:
                return "Nougat";
            case 26:
            case 27:
                return "Oreo";
            case 28:
                return "Pie";
            // From API 29 onward the name is the release number.
            case 29:
                return "10";
            case 30:
                return "11";
            case 31:
            // Both 31 and 32 (12L) report "12".
            case 32:
                return "12";
            case 33:
                return "13";
            case 34:
                return "14";
            case 35:
                return "15";
            case 36:
                return "16";
            default:
                return Integer.toString(sdkInt);
        }
    }
}
