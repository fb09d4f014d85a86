/*
 * When a dialog of MpActivity is cancelled, shows dialog 1 for a type-4 payment that has a params
 * request, and dialog 2 in every other case, including a null paymentInfo.
 */
package mp;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
    private MpActivity activity;
    
    DialogCancelListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onCancel(final DialogInterface dialogInterface) {
        if (this.activity.paymentInfo != null && this.activity.paramsRequest != null && this.activity.paymentInfo.getType() == 4) {
            this.activity.showDialog(1);
            return;
        }
        this.activity.showDialog(2);
    }
}
