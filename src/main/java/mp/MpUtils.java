/*
 * Holds the payment status broadcast action and a check for whether the host app listens for it.
 */
package mp;

import android.content.Context;
import android.content.Intent;

public final class MpUtils
{
    /**
     * Action of the payment status broadcast an app may receive.
     */
    public static final String ACTION_PAYMENT_STATUS = "mp.android.PAYMENT_STATUS_CHANGED";

    /**
     * True when the app declares a receiver for ACTION_PAYMENT_STATUS.
     */
    public static boolean isPaymentBroadcastEnabled(final Context context) {
        // setPackage limits the query to receivers in this app, so receivers declared by other
        // apps do not count.
        final Intent intent = new Intent(ACTION_PAYMENT_STATUS).setPackage(context.getPackageName());
        return !context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty();
    }
}
