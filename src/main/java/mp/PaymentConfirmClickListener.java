/*
 * Handles the buttons of confirmation dialog 7. Id 5 cancels the payment and logs two decline
 * events; id 4 shows dialog 3, logs acceptance and starts the payment.
 */
package mp;

import android.view.View;

final class PaymentConfirmClickListener implements View.OnClickListener
{
    private MpActivity activity;
    
    PaymentConfirmClickListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        try {
            // Dismissing first closes dialog 7 for any button; any exception on this path finishes
            // the activity with its errorStatus.
            this.activity.dismissDialog(7);
            switch (view.getId()) {
                case 5: {
                    this.activity.cancelPayment();
                    ChannelUtils.logEventWithParams("Payment confirmation declined", this.activity.getEventParams());
                    ChannelUtils.logEventWithParams("Payment declined", this.activity.getEventParams());
                    break;
                }
                case 4: {
                    this.activity.showDialog(3);
                    ChannelUtils.logEventWithParams("Payment confirmation accepted", this.activity.getEventParams());
                    MpActivity.startPayment(this.activity);
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.activity.finishWithError(this.activity.errorStatus);
        }
    }
}
