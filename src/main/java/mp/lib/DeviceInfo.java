/*
 * Reads telephony, network and device facts through the system services and preferences for the
 * session log and payment requests. Each method looks up its service on every call, and the
 * methods do not depend on each other; only getUserId keeps state, a random id stored in the
 * "mp.device" preferences.
 */
package mp.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device and telephony facts for the session log and the payment requests.
 */
public final class DeviceInfo {
    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Splits the SIM operator code (MCC then MNC, 5 or 6 digits). Never null; the codes are null
     * when there is no SIM operator.
     */
    public static OperatorInfo getOperatorInfo(Context context) {
        TelephonyManager tm = telephony(context);
        String op = tm == null ? null : tm.getSimOperator();
        // A null, empty or too short operator string gives both codes as null instead of an
        // exception.
        if (op == null || op.length() < 5) {
            return new OperatorInfo(null, null);
        }
        // The first three digits are the MCC and the rest is the MNC, so "12345" gives "123" and
        // "45", and "123456" gives "123" and "456".
        return new OperatorInfo(op.substring(0, 3), op.substring(3));
    }

    /**
     * @return a TelephonyManager SIM_STATE_ value; 0 (unknown) without telephony
     */
    public static int getSimState(Context context) {
        TelephonyManager tm = telephony(context);
        return tm == null ? TelephonyManager.SIM_STATE_UNKNOWN : tm.getSimState();
    }

    /**
     * @return the line's phone number, or null when it is unknown or not permitted
     */
    public static String getPhoneNumber(Context context) {
        try {
            TelephonyManager tm = telephony(context);
            return tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * A random id made on first use and kept for this installation.
     */
    public static synchronized String getUserId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mp.device", 0);
        String id = prefs.getString("user id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply saves the new id in the background, and the value is returned at once.
            prefs.edit().putString("user id", id).apply();
        }
        return id;
    }

    /**
     * @return "wifi", "mobile" or "other" for the active network, or "none"
     */
    public static String getNetworkType(Context context) {
        // getActiveNetworkInfo returns null when there is no active network, which is reported as
        // "none".
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (info == null) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            // Any other connection type, such as ethernet or bluetooth, is reported as "other".
            default:
                return "other";
        }
    }

    /**
     * @return the secure Android id of this device
     */
    public static String getDeviceId(Context context) {
        // This reads Settings.Secure.ANDROID_ID, which is set by the system and not by this class.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
