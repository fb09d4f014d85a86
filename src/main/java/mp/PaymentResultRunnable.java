/*
 * Applies a Purchase2 outcome to MpActivity. A null result or status 0 cancels the payment. Any
 * other status puts the purchase fields into the result intent as RESULT_OK, may show a dialog or
 * toast, and runs cleanUp. It then finishes the activity, except for statuses 1 and 3.
 */
package mp;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import mp.lib.LocalizedStrings;
import mp.lib.model.Purchase2;

final class PaymentResultRunnable implements Runnable
{
    private MpActivity activity;
    private Purchase2 result;
    
    PaymentResultRunnable(final MpActivity activity, final Purchase2 result) {
        this.activity = activity;
        this.result = result;
    }
    
    @Override
    public final void run() {
        int billingStatus;
        // A null result is treated as status 0, so it is cancelled before any of its getters are
        // called.
        if (this.result == null) {
            billingStatus = 0;
        }
        else {
            billingStatus = this.result.getBillingStatus();
        }
        if (billingStatus == 0) {
            this.activity.cancelPayment();
            return;
        }
        final Intent intent = new Intent();
        intent.putExtra("com.fortumo.android.result.SERVICE_ID", this.result.getServiceId());
        intent.putExtra("com.fortumo.android.result.BILLINGSTATUS", billingStatus);
        intent.putExtra("com.fortumo.android.result.MESSAGEID", this.result.getMessageId());
        intent.putExtra("com.fortumo.android.result.PRODUCT_NAME", this.result.getProductName());
        intent.putExtra("com.fortumo.android.result.USER_ID", this.result.getUserId());
        intent.putExtra("com.fortumo.android.result.PAYMENT_CODE", this.result.getPaymentCode());
        // Price fields go in only for status 2 with a known paymentInfo, and credit fields only
        // when that payment carries credits.
        if (this.activity.paymentInfo != null && billingStatus == 2) {
            intent.putExtra("com.fortumo.android.result.PRICE_CURRENCY", this.result.getPriceCurrency());
            intent.putExtra("com.fortumo.android.result.PRICE_AMOUNT", this.result.getPriceAmount());
            if (this.activity.paymentInfo.hasCredits()) {
                intent.putExtra("com.fortumo.android.result.CREDIT_NAME", this.result.getCreditName());
                intent.putExtra("com.fortumo.android.result.CREDIT_AMOUNT", this.result.getCreditAmount());
            }
        }
        this.activity.setResult(-1, intent);
        String s = null;
        // Type-4 payments skip this switch, so they get no dialog or toast, though the finish rule
        // below still applies.
        if (this.activity.paymentInfo == null || this.activity.paymentInfo.getType() != 4) {
            switch (billingStatus) {
                case 1: {
                    // Status 1 finishes at once only when paymentInfo exists and has no pending
                    // dialog; otherwise dialog 8 is shown.
                    if (this.activity.paymentInfo != null && !this.activity.paymentInfo.hasPendingDialog()) {
                        this.activity.finish();
                    }
                    else {
                        this.activity.showDialog(8);
                    }
                    break;
                }
                case 2: {
                    if (this.activity.paymentInfo != null) {
                        // Amount 0.99 and currency EUR give "0.99 EUR". With credits, "100 coins",
                        // built the same way, replaces the display string taken from the intent.
                        final String price = this.result.getPriceAmount() + " " + this.result.getPriceCurrency();
                        String displayString = this.activity.getIntent().getStringExtra("com.fortumo.android.extra.DISPLAY_STRING");
                        if (this.activity.paymentInfo.hasCredits()) {
                            displayString = this.result.getCreditAmount() + " " + this.result.getCreditName();
                        }
                        if (!TextUtils.isEmpty(displayString)) {
                            s = String.format(LocalizedStrings.getString(this.activity, "payment_success_product", new String[0]), price, displayString);
                        }
                        else {
                            s = String.format(LocalizedStrings.getString(this.activity, "payment_success", new String[0]), price);
                        }
                    }
                    else {
                        // Status 2 without paymentInfo gives the already-purchased message instead
                        // of a price.
                        s = LocalizedStrings.getString(this.activity, "nonconsumable_already_purchased", new String[0]);
                    }
                    break;
                }
                case 3: {
                    this.activity.showDialog(9);
                    break;
                }
            }
        }
        if (s != null) {
            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(this.activity, s, 1).show();
        }
        this.activity.cleanUp();
        // Statuses 1 and 3 return without finishing, leaving dialog 8 or 9 open when one was
        // shown. If status 1 already called finish above, this also avoids a second call.
        if (billingStatus == 1 || billingStatus == 3) {
            return;
        }
        this.activity.finish();
    }
}
