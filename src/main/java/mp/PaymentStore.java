/*
 * Keeps two things for MpActivity: params in a map that lasts only as long as this object, and
 * paid payments in the "mp.payments" preferences, keyed by payment id, with the hash of the id,
 * service id and secret as the value.
 */
package mp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import mp.lib.ActionFactory;

/**
 * Paid payments, kept on the device, and the params the user entered, kept for this window only.
 * A stored payment is the hash of its id, service id and secret, so it holds for that service
 * alone.
 */
final class PaymentStore
{
    private final SharedPreferences prefs;
    /**
     * This lives in memory only, so the params are gone once the window's store is dropped.
     */
    private final Map params = new HashMap();

    PaymentStore(final Context context) {
        this.prefs = context.getSharedPreferences("mp.payments", 0);
    }

    void putParams(final Map map) {
        this.params.putAll(map);
    }

    Map getParams() {
        // A copy is returned so that the snapshot handed to the ActionRunner is not changed by
        // later putParams calls.
        return new HashMap(this.params);
    }

    void putPayment(final String paymentId, final String serviceId, final String serviceSecret) {
        // apply writes to disk in the background. A second payment with the same id overwrites the
        // entry.
        this.prefs.edit().putString(paymentId, ActionFactory.hash(paymentId + serviceId + serviceSecret)).apply();
    }

    boolean hasPayment(final String paymentId, final String serviceId, final String serviceSecret) {
        // A missing entry reads as null, and equals(null) is false, so an unknown id never counts
        // as paid.
        return ActionFactory.hash(paymentId + serviceId + serviceSecret).equals(this.prefs.getString(paymentId, null));
    }
}
