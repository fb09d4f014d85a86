/*
 * Remembers per service and operator which bundle version the device holds, in private
 * SharedPreferences.
 */
package mp.lib.model;

import android.content.Context;

import mp.lib.OperatorInfo;

/**
 * Versions of the service bundles held on this device, one per service and operator.
 */
public final class BundleInfo {
    private static final String PREFS = "mp.bundles";

    private static String key(String serviceId, OperatorInfo operator) {
        // For example, service "s1" with codes "244" and "05" gives "s1/244/05". Unknown codes
        // become the text "null" through string concatenation.
        return serviceId + "/" + operator.getMcc() + "/" + operator.getMnc();
    }

    /**
     * @return the stored version, or null when none is known
     */
    public static String getVersion(Context context, String serviceId, OperatorInfo operator) {
        return context.getSharedPreferences(PREFS, 0).getString(key(serviceId, operator), null);
    }

    public static void setVersion(Context context, String serviceId, OperatorInfo operator, String version) {
        // apply writes to disk in the background; a read that follows soon after still sees the
        // new value in memory.
        context.getSharedPreferences(PREFS, 0).edit().putString(key(serviceId, operator), version).apply();
    }
}
