/*
 * Maps the payment window's text keys to English templates, filled once when the class loads, and
 * returns a key's text through getString, formatted with %s arguments when some are given.
 */
package mp.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The payment window's texts by name. Only English texts exist.
 */
public final class LocalizedStrings {
    private static final Map<String, String> TEXTS = new HashMap<String, String>();

    static {
        TEXTS.put("payment_success_product", "Payment of %s for %s was successful.");
        TEXTS.put("payment_success", "Payment of %s was successful.");
        TEXTS.put("nonconsumable_already_purchased", "You have already purchased this item.");
        TEXTS.put("pay", "Pay");
        TEXTS.put("cancel", "Cancel");
        TEXTS.put("back", "Back");
        TEXTS.put("ok", "OK");
        TEXTS.put("confirm", "Confirm");
        TEXTS.put("payment_info", "Payment info");
        TEXTS.put("more", "More");
        TEXTS.put("terms", "Terms");
        TEXTS.put("go_to_app", "Go to app");
        TEXTS.put("details_needed", "Details needed");
        TEXTS.put("processing", "Processing payment...");
        TEXTS.put("payment_pending", "Your payment is being processed.");
        TEXTS.put("payment_failed", "The payment failed.");
        TEXTS.put("price", "Price: %s");
    }

    /**
     * @return the text for key, formatted with args when any are given; the key itself when
     *         there is no such text
     */
    public static String getString(Context context, String key, String... args) {
        // An unknown key comes back unchanged, so a missing text shows as its key on screen and
        // does not fail.
        String s = TEXTS.get(key);
        if (s == null) {
            return key;
        }
        // With no args the template comes back raw, "%s" included. For example, ("price", "1.99")
        // gives "Price: 1.99". String.format ignores extra args, but throws when a template has
        // more %s than args.
        return args.length == 0 ? s : String.format(s, (Object[]) args);
    }
}
