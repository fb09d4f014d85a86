/*
 * Wraps a Service2 and answers the payment window's questions from it: the payment type, the
 * confirmation title and text, and the flags for credits and the pending dialog.
 */
package mp;

import android.text.Html;
import android.text.TextUtils;

import mp.lib.model.Service2;

/**
 * What the payment window shows and how it pays, read from the service description.
 */
final class PaymentInfo
{
    private final Service2 service;

    PaymentInfo(final Service2 service) {
        this.service = service;
    }

    /**
     * 4 when the service pays through its ccb action, otherwise its dcb mode.
     */
    int getType() {
        return this.service.getEffectiveDcbMode();
    }

    /**
     * The service name heads a confirmation; null when there is none.
     */
    String getConfirmationTitle() {
        // The title is tied to the text, so a confirmation never gets a title without a body.
        return TextUtils.isEmpty(getConfirmationText()) ? null : this.service.getName();
    }

    /**
     * The confirmation text, or else the confirmation HTML; null when neither is set.
     */
    CharSequence getConfirmationText() {
        if (!TextUtils.isEmpty(this.service.getConfirmationText())) {
            return this.service.getConfirmationText();
        }
        // Html.fromHtml turns the markup into styled text for the dialog's TextView.
        return TextUtils.isEmpty(this.service.getConfirmationHtml()) ? null : Html.fromHtml(this.service.getConfirmationHtml());
    }

    boolean hasCredits() {
        return this.service.isVirtualCreditSales();
    }

    boolean hasPendingDialog() {
        return this.service.isPendingTextEnabled();
    }
}
