/*
 * Handles the buttons of dialog 4: id 6 moves to dialog 5, and id 4 goes on toward the payment.
 */
package mp;

import android.text.TextUtils;
import android.view.View;

final class PaymentDialogClickListener implements View.OnClickListener
{
    private MpActivity activity;
    
    PaymentDialogClickListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View view) {
        this.activity.dismissDialog(4);
        switch (view.getId()) {
            case 6: {
                this.activity.showDialog(5);
                break;
            }
            case 4: {
                // Confirmation dialog 7 comes first when a title or text is set. Next comes dialog
                // 1, for a type-4 payment with a params request. Otherwise dialog 3 is shown and
                // the payment starts.
                if (!TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationTitle()) || !TextUtils.isEmpty(this.activity.paymentInfo.getConfirmationText())) {
                    this.activity.showDialog(7);
                    return;
                }
                if (this.activity.paramsRequest != null && this.activity.paymentInfo.getType() == 4) {
                    this.activity.showDialog(1);
                    return;
                }
                this.activity.showDialog(3);
                MpActivity.startPayment(this.activity);
                break;
            }
        }
    }
}
