/*
 * Handles the buttons of dialog 2. Id 1340 logs the trials left and cancels, id 7 shows dialog 6,
 * and id 6 shows dialog 4 and logs the click. Id 5 logs a decline and cancels, and id 4 continues
 * toward the payment. Any exception finishes the activity with its errorStatus.
 */
package mp;

import android.text.TextUtils;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

final class PaymentOptionsClickListener implements View.OnClickListener
{
    private MpActivity activity;
    
    PaymentOptionsClickListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        try {
            // Dialog 2 is dismissed before the switch, so it closes even for ids not listed.
            this.activity.dismissDialog(2);
            switch (view.getId()) {
                case 1340: {
                    final Map<String, String> hashMap = new HashMap<String, String>();
                    // Trials left is the count stored under "mp.wrapped.count" in the
                    // "mp.wrapped.prefs" file, or "0" when it was never saved; mode 0 is
                    // MODE_PRIVATE.
                    hashMap.put("trials left", String.valueOf(this.activity.getSharedPreferences("mp.wrapped.prefs", 0).getInt("mp.wrapped.count", 0)));
                    ChannelUtils.logEventWithParams("Go to app clicked", hashMap);
                    this.activity.cancelPayment();
                    break;
                }
                case 7: {
                    this.activity.showDialog(6);
                    break;
                }
                case 6: {
                    this.activity.showDialog(4);
                    ChannelUtils.logEventWithParams("Payment info clicked", this.activity.getEventParams());
                    break;
                }
                case 5: {
                    // The decline event is logged before cancelPayment, unlike
                    // PaymentConfirmClickListener, which cancels first.
                    ChannelUtils.logEventWithParams("Payment declined", this.activity.getEventParams());
                    this.activity.cancelPayment();
                    break;
                }
                case 4: {
                    // Confirmation comes first, then the params dialog 1, as in
                    // PaymentDialogClickListener.
                    if (!TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationTitle()) || !TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationText())) {
                        this.activity.showDialog(7);
                    }
                    else if (this.activity.paramsRequest != null && this.activity.paymentInfo.getType() == 4) {
                        this.activity.showDialog(1);
                    }
                    else {
                        this.activity.showDialog(3);
                        MpActivity.startPayment(this.activity);
                    }
                    break;
                }
            }
        }
        catch (Exception ex) {
            this.activity.finishWithError(this.activity.errorStatus);
        }
    }
}
