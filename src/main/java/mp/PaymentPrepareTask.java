/*
 * Prepares a payment fetch. When request type 1 names a pending payment the payment store already
 * holds, it clears fetching and stops; otherwise it posts a PaymentFetchRunnable to the main
 * thread.
 */
package mp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

final class PaymentPrepareTask implements Runnable
{
    final PaymentFlow flow;
    
    PaymentPrepareTask(final PaymentFlow flow) {
        this.flow = flow;
    }
    
    @Override
    public final void run() {
        // The reporter is created here only when the activity is not busy; if it is still null,
        // PaymentFetchRunnable creates it.
        if (this.flow.activity.reporter == null) {
            if (!this.flow.activity.isBusy()) {
                this.flow.activity.initReporter();
            }
        }
        if (this.flow.activity.requestType == 1 && !TextUtils.isEmpty(this.flow.activity.pendingPaymentId) && this.flow.activity.paymentStore.hasPayment(this.flow.activity.pendingPaymentId, this.flow.activity.serviceId, this.flow.activity.serviceSecret)) {
            this.flow.activity.fetching = false;
            return;
        }
        new Handler(Looper.getMainLooper()).post(new PaymentFetchRunnable(this));
    }
}
