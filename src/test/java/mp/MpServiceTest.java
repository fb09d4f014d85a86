/*
 * Checks that a Service2 keeps its texts, DCB mode and actions when written with toBundle and read
 * back through the bundle constructor. It also checks that validate throws ServiceException with
 * code -4, naming the first missing part. Validation goes in a fixed order: service id, secret,
 * info text, legal text, then DCB actions when the DCB mode is 1. Each assertion must therefore
 * supply every earlier part.
 */
package mp;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mp.lib.ServiceException;
import mp.lib.model.HttpRequest;
import mp.lib.model.Param;
import mp.lib.model.Service2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The payment service description: validated, written to a bundle and read back. */
@RunWith(RobolectricTestRunner.class)
public class MpServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bundleRoundTripKeepsTheServiceAndItsActions() throws Exception {
        Service2 service = new Service2("svc-b", "secret");
        service.setEnglishInfo("Pay by phone bill");
        service.setLocalLegal("Terms apply");
        service.setConfirmationText("Buy it?");
        HttpRequest pay = new HttpRequest(app, "https://payments.example/pay", "POST", "pay", 1);
        pay.addParam(new Param("product_name", "book", true, null));
        service.addDcbAction(pay);
        service.setDcbMode(1);
        service.validate();

        Service2 copy = new Service2(app, service.toBundle());
        copy.validate();
        assertEquals("svc-b", copy.getServiceId());
        // The second constructor argument comes back from getAppId.
        assertEquals("secret", copy.getAppId());
        assertEquals("Pay by phone bill", copy.getEnglishInfo());
        assertEquals("Terms apply", copy.getLocalLegal());
        assertEquals("Buy it?", copy.getConfirmationText());
        assertEquals(1, copy.getEffectiveDcbMode());
        HttpRequest action = (HttpRequest) copy.pollDcbAction();
        assertEquals("pay", action.getName());
        // The param added as product_name is found under PRODUCT_NAME, so lookup by name ignores
        // case here.
        assertEquals("book", action.getParam("PRODUCT_NAME").getValue());
    }

    /** A service written out, as in a saved state, keeps its actions and is written again in full. */
    @Test
    public void writtenServiceKeepsItsActions() throws Exception {
        Service2 service = new Service2("svc-w", "secret");
        service.setEnglishInfo("Pay by phone bill");
        service.setEnglishLegal("Terms apply");
        service.addDcbAction(new HttpRequest(app, "https://payments.example/pay", "POST", "pay", 1));
        service.setDcbMode(1);
        // The first bundle is thrown away. If writing it had used up the actions, validate below
        // would fail with the DCB-actions message.
        service.toBundle();
        service.validate();
        assertEquals("pay", new Service2(app, service.toBundle()).pollDcbAction().getName());
    }

    private static void assertInvalid(Service2 service, String message) {
        try {
            service.validate();
            fail("valid: " + message);
        } catch (ServiceException e) {
            assertEquals(message, e.getMessage());
            assertEquals(-4, e.getCode());
        }
    }

    @Test
    public void validationNamesTheFirstMissingPart() throws Exception {
        // An empty id and a null secret both count as empty.
        assertInvalid(new Service2("", "secret"), "Service validation error: service field serviceId is empty");
        assertInvalid(new Service2("svc", null), "Service validation error: service field inAppSecret is empty");
        Service2 service = new Service2("svc", "secret");
        assertInvalid(service, "Service validation error: service info text should be specified");
        // Local info alone meets the info-text rule, as English legal text alone meets the legal
        // rule below.
        service.setLocalInfo("Info");
        assertInvalid(service, "Service validation error: service legal text should be specified");
        service.setEnglishLegal("Legal");
        service.setDcbMode(1);
        // With DCB mode 1 and no actions the service is invalid, even though all its texts are
        // set.
        assertInvalid(service, "Service validation error: if dcb active, service dcb actions can't be empty");
        service.addDcbAction(new HttpRequest(app, "https://payments.example/pay", "POST", "pay", 1));
        service.validate();
    }
}
