/*
 * Drives one signed payment step against the PaymentService that the stub server serves for
 * payments.example, then follows the reply's next action to a status step. payStep builds a POST
 * step whose params have no value, and execute fills them from the service and purchase and signs
 * them with the service's secret. The same status step runs again after PaymentService marks the
 * product paid, which moves the purchase's billing status from 0 to 2. Failed steps throw
 * ServiceException with code 8.
 */
package mp;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.UUID;

import mp.lib.ActionFactory;
import mp.lib.ServiceException;
import mp.lib.model.HttpRequest;
import mp.lib.model.Param;
import mp.lib.model.Purchase2;
import mp.lib.model.Service2;
import stubmp.AnalyticsService;
import stubmp.PaymentService;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One payment step: sent signed to the payment service, its reply read for the next step. */
@RunWith(RobolectricTestRunner.class)
public class MpPaymentStepTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PaymentService payments = new PaymentService();
    private final String serviceId = "svc-" + UUID.randomUUID();
    private final Service2 service = new Service2(serviceId, "secret");
    private final Purchase2 purchase = new Purchase2(serviceId, "book", "user-1", null, "1.99", "EUR", 1);

    @Before
    public void routeStandIns() {
        // JUnit makes a new instance for each test, so each route points at the PaymentService and
        // AnalyticsService of this instance.
        StubServer server = StubServer.start();
        server.route("payments.example", payments);
        server.route("analytics.example", new AnalyticsService());
    }

    private HttpRequest payStep(String url) {
        HttpRequest r = new HttpRequest(app, url, "POST", "pay", 1);
        r.addParam(new Param("service_id", null, true, null));
        r.addParam(new Param("product_name", null, true, null));
        r.addParam(new Param("sig", null, false, null));
        // The step is written to a bundle and read back, so the tests run the step as rebuilt from
        // its bundle rather than the one built above.
        return new HttpRequest(app, r.toBundle());
    }

    @Test
    public void payStepLeadsToAStatusThatIsUnpaidUntilPaid() throws Exception {
        HttpRequest pay = payStep(PaymentService.PAY_URL);
        pay.execute(service, purchase, null, null);
        assertEquals("Waiting for payment", pay.getResponseText());
        assertEquals("Payment", pay.getResponseTitle());
        Map<String, String> sent = payments.requests().get(0);
        // The signature covers name=value pairs with no separators, product_name first although
        // service_id was added first, followed by the secret; sig itself is left out. Here that is
        // product_name=book, then service_id=svc-..., then secret.
        assertEquals(ActionFactory.hash("product_name=bookservice_id=" + serviceId + "secret"), sent.get("sig"));

        HttpRequest status = (HttpRequest) pay.getNextAction();
        status.execute(service, purchase, null, null);
        assertEquals(0, purchase.getBillingStatus());
        assertEquals("Not paid", status.getResponseText());

        // The same status step object runs again and reads the new state.
        payments.markPaid(serviceId, "book");
        status.execute(service, purchase, null, null);
        assertEquals(2, purchase.getBillingStatus());
        assertEquals("Paid", status.getResponseText());
    }

    private void assertStepFails(HttpRequest step, String message) {
        try {
            step.execute(service, purchase, null, null);
            fail("the step succeeded");
        } catch (ServiceException e) {
            assertEquals(message, e.getMessage());
            assertEquals(8, e.getCode());
        }
    }

    @Test
    public void stepWithoutAnOkReplyFails() {
        // The analytics host answers 404 to anything but its upload.
        assertStepFails(payStep("https://analytics.example/pay"), "Server didn't return code 200 OK");
        // With no active network the step fails with Timeout before sending anything, so
        // PaymentService records no request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertStepFails(payStep(PaymentService.PAY_URL), "Timeout");
        assertEquals(0, payments.requests().size());
    }
}
