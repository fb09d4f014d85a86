/*
 * Runs MpActivity, the payment window, under Robolectric with the payment and analytics hosts
 * routed to PaymentService and AnalyticsService. window builds the caller's intent from a valid
 * service whose single DCB step posts service_id and product_name, plus price extras; open creates
 * and starts the activity. click waits for the payment dialog, checks its texts and presses a
 * button by view id: 4 pays and 5 declines. result waits for the window to finish and reads the
 * code it set. The tests check result codes, toasts and how many requests reached PaymentService.
 */
package mp;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.lorderel.app.AppHost;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mp.lib.model.HttpRequest;
import mp.lib.model.Param;
import mp.lib.model.Service2;

import stubmp.AnalyticsService;
import stubmp.PaymentService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The payment window, started by a caller with its extras, ends in the caller's result. */
@RunWith(RobolectricTestRunner.class)
public class MpWindowTest {

    @Rule
    public final TestRule process = AppHost.process();

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentService payments = new PaymentService();
    private final AnalyticsService analytics = new AnalyticsService();
    /**
     * A new id per test lets the upload loop below tell this test's events apart from those of
     * windows left over from other tests.
     */
    private final String serviceId = "svc-" + UUID.randomUUID();

    @Before
    public void routeStandIns() {
        StubServer server = StubServer.start();
        server.route("payments.example", payments);
        server.route("analytics.example", analytics);
    }

    /** The window for a service whose one payment step goes to the url. */
    private Intent window(String url) {
        Service2 service = new Service2(serviceId, "secret");
        service.setEnglishInfo("Pay by phone bill");
        service.setEnglishLegal("Terms apply");
        HttpRequest pay = new HttpRequest(app, url, "POST", "pay", 1);
        pay.addParam(new Param("service_id", null, true, null));
        pay.addParam(new Param("product_name", null, true, null));
        service.addDcbAction(pay);
        service.setDcbMode(1);
        // The service travels as its bundle, as a caller would pass it.
        return new Intent(app, MpActivity.class).putExtra(MpActivity.EXTRA_SERVICE, service.toBundle())
                .putExtra(MpActivity.EXTRA_PRODUCT_NAME, "book")
                .putExtra(MpActivity.EXTRA_PRICE_AMOUNT, "1.99")
                .putExtra(MpActivity.EXTRA_PRICE_CURRENCY, "EUR");
    }

    private static Activity open(Intent intent) {
        return Robolectric.buildActivity(MpActivity.class, intent).setup().get();
    }

    /** Waits for the window's dialog, then clicks its button with the view id. */
    private static void click(int id) {
        AppHost.await("the payment dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Checking the texts first makes the test fail rather than click a different dialog. The
        // product line is book, a newline, then Price: 1.99 EUR.
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).containsAll(List.of("book\nPrice: 1.99 EUR", "Pay", "Cancel")));
        dialog.findViewById(id).performClick();
    }

    private static int result(Activity window) {
        AppHost.await("the window to finish", window::isFinishing);
        return shadowOf(window).getResultCode();
    }

    @Test
    public void unpaidPaymentEndsCancelled() {
        Activity window = open(window(PaymentService.PAY_URL));
        click(4);
        assertEquals(Activity.RESULT_CANCELED, result(window));
        // Two requests reach PaymentService, the pay step and the step after it, and the unpaid
        // answer ends the window cancelled.
        assertEquals(2, payments.requests().size());
    }

    @Test
    public void paidPaymentEndsOkAndIsNotChargedAgain() {
        // The product is marked paid before opening, so the step after pay already finds it paid.
        payments.markPaid(serviceId, "book");
        Activity window = open(window(PaymentService.PAY_URL));
        click(4);
        assertEquals(Activity.RESULT_OK, result(window));
        assertEquals("Payment of 1.99 EUR was successful.", ShadowToast.getTextOfLatestToast());

        // Asked again for the same payment, the window reports it as purchased without a request.
        String paymentCode = payments.requests().get(1).get("payment_code");
        // Request type 1 with the payment_code from the second request makes the window answer
        // from what it already has. The count staying at 2 shows it sent no request.
        Intent again = window(PaymentService.PAY_URL).putExtra(MpActivity.EXTRA_REQUEST_TYPE, 1).putExtra(MpActivity.EXTRA_PAYMENT_ID, paymentCode);
        assertEquals(Activity.RESULT_OK, result(open(again)));
        assertEquals("You have already purchased this item.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, payments.requests().size());
    }

    @Test
    public void declinedPaymentEndsCancelledWithoutARequest() {
        Activity window = open(window(PaymentService.PAY_URL));
        click(5);
        assertEquals(Activity.RESULT_CANCELED, result(window));
        assertEquals(0, payments.requests().size());
    }

    /** The window's fetch step, posted while its reporter is not made yet, still reports the window. */
    @Test
    public void fetchStepWithoutAReporterStillReportsTheWindow() throws Exception {
        MpActivity window = (MpActivity) open(window(PaymentService.PAY_URL));
        AppHost.await("the payment dialog", () -> ShadowDialog.getLatestDialog() != null);
        ChannelUtils.initSession(window);
        // Once reporter is cleared, the fetch step built below has no reporter to take, and must
        // still log to this window's session.
        window.reporter = null;
        // The fetch chain runs here on the test thread rather than being posted by the window.
        new PaymentFetchRunnable(new PaymentPrepareTask(new PaymentFlow(window))).run();
        click(5);
        JSONArray events;
        do { // an earlier test's window may upload its session first
            JSONArray sessions = new JSONArray(analytics.takeUpload(20000));
            events = sessions.getJSONObject(sessions.length() - 1).getJSONArray("l");
        } while (events.length() == 0 || !serviceId.equals(events.getJSONObject(events.length() - 1).getJSONObject("p").optString("service id")));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            names.add(events.getJSONObject(i).getString("e"));
        }
        // Fetching started sits between the window's opening and the decline, so the fetch step
        // logged its event.
        assertEquals(List.of("display_payment_window", "Fetching started", "Payment declined"), names);
    }

    /** Pay in the window of a ccb payment whose params are still to be entered asks for them first. */
    @Test
    public void payInTheWindowAsksForPendingParamsFirst() {
        Intent intent = window(PaymentService.PAY_URL);
        Service2 service = new Service2(serviceId, "secret");
        service.setEnglishInfo("Pay by phone bill");
        service.setEnglishLegal("Terms apply");
        HttpRequest pay = new HttpRequest(app, PaymentService.PAY_URL, "POST", "pay", 1);
        pay.addParam(new Param("msisdn", null, true, "Phone number"));
        service.setCcbAction(pay);
        // The service extra is replaced by one with a CCB step that needs a msisdn param labelled
        // Phone number, and with no DCB steps.
        MpActivity window = (MpActivity) open(intent.putExtra(MpActivity.EXTRA_SERVICE, service.toBundle()));
        AppHost.await("the params dialog", () -> ShadowDialog.getLatestDialog() != null);
        // Dialog 1 is the params dialog that opens first. The test closes it and shows dialog 2,
        // the payment dialog, directly, so Pay is pressed while the param is still empty.
        window.dismissDialog(1);
        window.showDialog(2);
        click(4);
        // Pay leads back to the params dialog, and no request is sent.
        AppHost.await("the params dialog again", () -> AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Details needed"));
        assertEquals(0, payments.requests().size());
    }

    @Test
    public void invalidServiceEndsTheWindowWithoutARequest() {
        Intent intent = window(PaymentService.PAY_URL);
        // Without legal text the service fails validation, so the window finishes straight after
        // opening; the result code is not checked.
        Service2 noLegalText = new Service2(serviceId, "secret");
        noLegalText.setEnglishInfo("Pay by phone bill");
        intent.putExtra(MpActivity.EXTRA_SERVICE, noLegalText.toBundle());
        result(open(intent));
        assertEquals(0, payments.requests().size());
    }

    @Test
    public void failedPaymentShowsTheFailureUntilDismissed() {
        // The analytics host answers 404 to a payment step.
        Activity window = open(window("https://analytics.example/pay"));
        click(4);
        AppHost.await("the failure", () -> AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("The payment failed."));
        // The window stays open while the failure dialog shows; its positive button, button1, ends
        // it.
        assertFalse(window.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        result(window);
    }
}
