/*
 * Handles the buttons of dialog 5: id 5 goes back to dialog 4, and id 4 continues toward the
 * payment.
 */
package mp;

import android.text.TextUtils;
import android.view.View;

final class PaymentPromptClickListener implements View.OnClickListener
{
    private MpActivity activity;
    
    PaymentPromptClickListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.dismissDialog(5);
        switch (view.getId()) {
            case 5: {
                this.activity.showDialog(4);
                break;
            }
            case 4: {
                // Here the params dialog 1 is checked before confirmation dialog 7, the reverse of
                // the order in PaymentDialogClickListener and PaymentOptionsClickListener. With
                // neither, dialog 3 is shown and the payment starts.
                if (this.activity.paramsRequest != null && this.activity.paymentInfo.getType() == 4) {
                    this.activity.showDialog(1);
                    return;
                }
                if (!TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationTitle()) || !TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationText())) {
                    this.activity.showDialog(7);
                    return;
                }
                this.activity.showDialog(3);
                MpActivity.startPayment(this.activity);
                break;
            }
        }
    }
}
