/*
 * Drives one payment window. onCreate builds the Service2 and Purchase2 from the intent extras and
 * validates the service, then starts PaymentFlow on a worker thread; onPrepared comes back on the
 * main thread and either reports an already stored payment or opens the first dialog. Click
 * listeners move between the numbered dialogs and eventually call startPayment, which runs an
 * ActionRunner on another thread and returns its result through PaymentResultRunnable. The fields
 * runner and fetching are volatile because the main thread and the worker threads both read and
 * write them, and paymentStore carries the entered params from the params dialog into the payment.
 */
package mp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import mp.lib.DeviceInfo;
import mp.lib.LocalizedStrings;
import mp.lib.ServiceException;
import mp.lib.model.ActionRunner;
import mp.lib.model.BundleInfo;
import mp.lib.model.Purchase2;
import mp.lib.model.Service2;

/**
 * The payment window. A caller starts it for a result with the extras below; EXTRA_SERVICE, a
 * bundle written by Service2.toBundle, is required. It ends with RESULT_CANCELED when the user
 * declines or the service answers unpaid, and with RESULT_OK and the result extras of
 * PaymentResultRunnable otherwise.
 *
 * Dialogs: 1 params the user must enter, 2 the window, 3 progress, 4 payment info, 5 legal text,
 * 6 footer, 7 confirmation, 8 pending, 9 failed. Button view ids: 4 pay or accept, 5 decline or
 * back, 6 info or more, 7 footer, 1340 go to app.
 */
public class MpActivity extends Activity
{
    public static final String EXTRA_SERVICE = "mp.android.extra.SERVICE";
    public static final String EXTRA_PRODUCT_NAME = "mp.android.extra.PRODUCT_NAME";
    public static final String EXTRA_USER_ID = "mp.android.extra.USER_ID";
    public static final String EXTRA_PRICE_CODE = "mp.android.extra.PRICE_CODE";
    public static final String EXTRA_PRICE_AMOUNT = "mp.android.extra.PRICE_AMOUNT";
    public static final String EXTRA_PRICE_CURRENCY = "mp.android.extra.PRICE_CURRENCY";
    /**
     * A double, 1 by default.
     */
    public static final String EXTRA_MULTIPLIER = "mp.android.extra.MULTIPLIER";
    /**
     * An int. With type 1 and EXTRA_PAYMENT_ID of a payment already made here, the window only
     * reports it as already purchased.
     */
    public static final String EXTRA_REQUEST_TYPE = "mp.android.extra.REQUEST_TYPE";
    public static final String EXTRA_PAYMENT_ID = "mp.android.extra.PAYMENT_ID";
    /**
     * Version of the service bundle, kept for this service and operator.
     */
    public static final String EXTRA_BUNDLE_VERSION = "mp.android.extra.BUNDLE_VERSION";

    Reporter reporter;
    /**
     * This is set to true before the flow thread starts. The prepare task clears it only when the
     * pending payment is already stored, and PaymentFlow reads it after that task has returned.
     */
    volatile boolean fetching;
    String serviceId;
    String serviceSecret;
    String pendingPaymentId;
    /**
     * This is 0 when the extra is missing.
     */
    int requestType;
    /**
     * Billing status a failure ends with: 3, failed.
     */
    int errorStatus = 3;
    /**
     * This stays null until onPrepared opens the window, and it is never set when a stored payment
     * is reported.
     */
    PaymentInfo paymentInfo;
    /**
     * This is non-null only while the params dialog still has to be answered; it is cleared when
     * the user taps pay.
     */
    ParamsRequest paramsRequest;
    PaymentStore paymentStore;
    private Service2 service;
    private Purchase2 purchase;
    /**
     * This is non-null while a payment runs. It is set in startPayment and cleared in cleanUp, and
     * cancelPayment and isBusy read it.
     */
    private volatile ActionRunner runner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        this.service = new Service2(this, intent.getBundleExtra(EXTRA_SERVICE));
        this.serviceId = this.service.getServiceId();
        this.serviceSecret = this.service.getAppId();
        this.requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, 0);
        this.pendingPaymentId = intent.getStringExtra(EXTRA_PAYMENT_ID);
        // The multiplier defaults to 1 when the extra is absent.
        this.purchase = new Purchase2(this.serviceId, intent.getStringExtra(EXTRA_PRODUCT_NAME), intent.getStringExtra(EXTRA_USER_ID),
                intent.getStringExtra(EXTRA_PRICE_CODE), intent.getStringExtra(EXTRA_PRICE_AMOUNT),
                intent.getStringExtra(EXTRA_PRICE_CURRENCY), intent.getDoubleExtra(EXTRA_MULTIPLIER, 1));
        this.paymentStore = new PaymentStore(this);
        // The version is only written when the caller passes one; otherwise any version already
        // kept is left as it was.
        if (intent.hasExtra(EXTRA_BUNDLE_VERSION)) {
            BundleInfo.setVersion(this, this.serviceId, DeviceInfo.getOperatorInfo(this), intent.getStringExtra(EXTRA_BUNDLE_VERSION));
        }
        ChannelUtils.initSession(this);
        // A service that fails validation ends the window at once with errorStatus (3), and no
        // flow thread is started.
        try {
            this.service.validate();
        }
        catch (ServiceException ex) {
            finishWithError(this.errorStatus);
            return;
        }
        // This must be set before start() so that the worker cannot finish and have its result
        // read before the flag holds its starting value.
        this.fetching = true;
        new Thread(new PaymentFlow(this)).start();
    }

    /**
     * Main-thread end of PaymentFlow: a stored payment ends as already purchased, otherwise the
     * window opens, on the params dialog when a ccb payment needs params.
     */
    void onPrepared(final boolean stored) {
        // The window may have been cancelled or finished while the worker was preparing; showing a
        // dialog on a finishing activity is skipped.
        if (isFinishing()) {
            return;
        }
        if (stored) {
            // paymentInfo stays null, so the result is reported as already purchased.
            this.purchase.setPaymentCode(this.pendingPaymentId);
            this.purchase.setBillingStatus(2);
            new PaymentResultRunnable(this, this.purchase).run();
            return;
        }
        this.paymentInfo = new PaymentInfo(this.service);
        // Only type 4, ccb, can need params, and forAction returns null when nothing is missing.
        // In that case the window opens straight on dialog 2 instead of dialog 1.
        this.paramsRequest = this.paymentInfo.getType() == 4 ? ParamsRequest.forAction(this.service.getCcbAction()) : null;
        showDialog(this.paramsRequest != null ? 1 : 2);
    }

    boolean isBusy() {
        return this.runner != null;
    }

    void initReporter() {
        this.reporter = new Reporter();
    }

    Map getEventParams() {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("service id", this.serviceId);
        params.put("product name", this.purchase.getProductName());
        return params;
    }

    /**
     * Stops a running payment and finishes with RESULT_CANCELED.
     */
    void cancelPayment() {
        // The runner is copied to a local because cleanUp on another path can null the volatile
        // field between the check and the call.
        final ActionRunner r = this.runner;
        if (r != null) {
            r.cancel();
        }
        // The result is set before finish() so that the caller receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        cleanUp();
        finish();
    }

    /**
     * Reports the status as the purchase's result, then finishes.
     */
    void finishWithError(final int status) {
        this.purchase.setBillingStatus(status);
        new PaymentResultRunnable(this, this.purchase).run();
        // PaymentResultRunnable may already have finished the activity, so this check avoids a
        // second finish.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Runs the service's actions on a worker thread; the result comes back to the main thread
     * through PaymentResultRunnable. A paid payment is stored under its payment code.
     */
    static void startPayment(final MpActivity activity) {
        // getParams returns a copy taken now, so the params entered in dialog 1 must already be
        // stored before this call; in case 1 the store listener's click runs first for that
        // reason.
        final ActionRunner r = new ActionRunner(activity.service, activity.purchase, activity.paymentStore.getParams(), new ActionRunner.Callback() {
            @Override
            public void onFinished(final Purchase2 p) {
                // Only a paid result (status 2) with a non-empty code is stored, and this happens
                // on the worker thread before the result is posted. A later window given that code
                // as EXTRA_PAYMENT_ID can then find it.
                if (p.getBillingStatus() == 2 && !TextUtils.isEmpty(p.getPaymentCode())) {
                    activity.paymentStore.putPayment(p.getPaymentCode(), activity.serviceId, activity.serviceSecret);
                }
                // The result is not posted to a window that is already closing.
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new PaymentResultRunnable(activity, p));
                }
            }
        });
        // The runner is published before the thread starts so that a cancel arriving straight away
        // can still reach it.
        activity.runner = r;
        new Thread(r).start();
    }

    /**
     * Ends the payment: closes the progress dialog and uploads the session log.
     */
    void cleanUp() {
        this.runner = null;
        // removeDialog drops the cached progress dialog as well as hiding it, so a later
        // showDialog(3) builds a fresh one.
        removeDialog(3);
        ChannelUtils.flushSessions(getApplicationContext());
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // showDialog caches each id's dialog after its first creation, so each case runs once per
        // window until that id is removed.
        switch (id) {
            case 1: {
                final ExtraParamsClickListener store = new ExtraParamsClickListener(this);
                // The view comes from paramsRequest, so this case is only reached while
                // paramsRequest is non-null, which onPrepared ensures.
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(text("details_needed"))
                        .setMessage(priceText()).setView(this.paramsRequest.createView(this))
                        .setPositiveButton(text("pay"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface d, final int which) {
                                store.onClick(d, which);
                                // paramsRequest is cleared after the entered values have been
                                // handed on, so the params are asked for only once.
                                MpActivity.this.paramsRequest = null;
                                showDialog(3);
                                startPayment(MpActivity.this);
                            }
                        }).create();
                // Backing out of the params dialog abandons the whole payment.
                dialog.setOnCancelListener(cancelPaymentListener());
                return dialog;
            }
            case 2: {
                // The ids and labels are matched by position: 4 is pay, 5 is cancel, 6 is info, 7
                // is the footer and 1340 is go to app.
                final LinearLayout content = content(join(this.purchase.getProductName(), priceText()), new PaymentOptionsClickListener(this),
                        new int[] { 4, 5, 6, 7, 1340 },
                        new String[] { text("pay"), text("cancel"), text("payment_info"), footerLinkText(), text("go_to_app") });
                // "Go to app" is offered only while the app grants trial launches.
                final boolean trials = getSharedPreferences("mp.wrapped.prefs", 0).getInt("mp.wrapped.count", 0) > 0;
                content.findViewById(1340).setVisibility(trials ? View.VISIBLE : View.GONE);
                final Dialog dialog = dialog(this.service.getName(), content);
                dialog.setOnCancelListener(cancelPaymentListener());
                return dialog;
            }
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(text("processing"));
                // The progress dialog cannot be dismissed while a payment runs, so only the
                // payment's own result closes it.
                dialog.setCancelable(false);
                return dialog;
            }
            case 4: {
                // The local text is used when it is non-empty, and the English text otherwise.
                return dialog(text("payment_info"), content(pick(this.service.getLocalInfo(), this.service.getEnglishInfo()),
                        new PaymentDialogClickListener(this), new int[] { 6, 4 }, new String[] { text("more"), text("pay") }));
            }
            case 5: {
                return dialog(text("payment_info"), content(pick(this.service.getLocalLegal(), this.service.getEnglishLegal()),
                        new PaymentPromptClickListener(this), new int[] { 5, 4 }, new String[] { text("back"), text("pay") }));
            }
            case 6: {
                final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(footerLinkText())
                        .setMessage(join(this.service.getFooter(), this.service.getFooterLinkUrl()))
                        .setPositiveButton(text("back"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface d, final int which) {
                                d.cancel();
                            }
                        }).create();
                dialog.setOnCancelListener(new DialogCancelListener(this));
                return dialog;
            }
            case 7: {
                return dialog(this.paymentInfo.getConfirmationTitle(), content(this.paymentInfo.getConfirmationText(),
                        new PaymentConfirmClickListener(this), new int[] { 4, 5 }, new String[] { text("confirm"), text("cancel") }));
            }
            case 8:
            case 9: {
                // The pending message falls back in this order: the service's local text, then its
                // English text, then the built-in string.
                final CharSequence message = id == 8
                        ? pick(pick(this.service.getLocalPending(), this.service.getEnglishPending()), text("payment_pending"))
                        : text("payment_failed");
                // Both OK and back end the window without calling setResult here.
                final DialogInterface.OnClickListener finish = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface d, final int which) {
                        finish();
                    }
                };
                final AlertDialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(text("ok"), finish).create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface d) {
                        finish();
                    }
                });
                return dialog;
            }
        }
        return null;
    }

    /**
     * A text above one button per id, each with the listener.
     */
    private LinearLayout content(final CharSequence text, final View.OnClickListener listener, final int[] ids, final String[] labels) {
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The 16 dp padding is converted to pixels, for example 24 px at density 1.5; the cast
        // truncates any fraction.
        final int pad = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        final TextView textView = new TextView(this);
        textView.setText(text);
        layout.addView(textView);
        // The labels array is indexed by the ids array, so it must be at least as long.
        for (int i = 0; i < ids.length; ++i) {
            final Button button = new Button(this);
            button.setId(ids[i]);
            button.setText(labels[i]);
            button.setOnClickListener(listener);
            layout.addView(button);
        }
        return layout;
    }

    /**
     * Going back from the dialog returns as DialogCancelListener decides.
     */
    private Dialog dialog(final CharSequence title, final View content) {
        // The content is wrapped in a ScrollView so that long info or legal texts remain reachable
        // on small screens.
        final ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll).create();
        dialog.setOnCancelListener(new DialogCancelListener(this));
        return dialog;
    }

    private DialogInterface.OnCancelListener cancelPaymentListener() {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface d) {
                cancelPayment();
            }
        };
    }

    private String text(final String key) {
        return LocalizedStrings.getString(this, key);
    }

    private String priceText() {
        // The amount and currency are joined with a space, for example "0.99" and "EUR" give "0.99
        // EUR", which then fills the localized "price" string.
        return LocalizedStrings.getString(this, "price", this.purchase.getPriceAmount() + " " + this.purchase.getPriceCurrency());
    }

    private String footerLinkText() {
        // The built-in "terms" text is used when the service gives no footer link text.
        return pick(this.service.getFooterLinkText(), text("terms"));
    }

    /**
     * The first text unless it is empty.
     */
    private static String pick(final String first, final String second) {
        return TextUtils.isEmpty(first) ? second : first;
    }

    /**
     * The non-empty ones of the two texts, one per line.
     */
    private static String join(final String first, final String second) {
        // Examples: ("A", "") gives "A"; ("", "B") gives "B"; ("A", "B") gives "A\nB"; when both
        // are empty, the second is returned.
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        return TextUtils.isEmpty(second) ? first : first + "\n" + second;
    }
}
