/*
 * Turns one JSON reply from the payment service into changes on the shared Purchase2 and into
 * fields the caller reads afterwards through the getters. Billing and credit keys are written
 * straight into the purchase. The next-step object is built into an HttpRequest that ActionRunner
 * runs after the current step. Any JSON error during parse becomes a ServiceException with code 8.
 */
package mp.lib;

import android.content.Context;

import java.util.Iterator;

import mp.lib.model.Action;
import mp.lib.model.HttpRequest;
import mp.lib.model.Param;
import mp.lib.model.Purchase2;
import mp.lib.model.Service2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the payment service's JSON reply to one step. Every key is optional:
 * "status" (billing status), "message_id", "payment_code", "credit_amount" and "credit_name" go
 * into the purchase; "text", "title" and "dcb_step" are kept; "next" describes the next action as
 * {"url", "method", "name", "response_type", "params": {name: value}}, where a param named sig
 * switches signing on.
 */
public final class ResponseParser {
    /**
     * Passed to every HttpRequest that parse builds for a next step.
     */
    private final Context context;
    private final Purchase2 purchase;
    private String text;
    private String title;
    private String dcbStep;
    private Action nextAction;

    /**
     * The service is not needed to read a reply; it is taken for the caller's convenience only.
     */
    public ResponseParser(Context context, Service2 service, Purchase2 purchase) {
        this.context = context;
        this.purchase = purchase;
    }

    /**
     * Purchase keys are written one by one, so a JSON error midway leaves the keys already read
     * applied to the purchase. text, title and dcbStep are overwritten on every call.
     */
    public final void parse(String body) throws ServiceException {
        try {
            JSONObject o = new JSONObject(body);
            if (o.has("status")) {
                // getInt also takes a numeric string; any other value throws JSONException, which
                // is reported as code 8.
                purchase.setBillingStatus(o.getInt("status"));
            }
            if (o.has("message_id")) {
                purchase.setMessageId(o.getString("message_id"));
            }
            if (o.has("payment_code")) {
                purchase.setPaymentCode(o.getString("payment_code"));
            }
            if (o.has("credit_amount")) {
                purchase.setCreditAmount(o.getString("credit_amount"));
            }
            if (o.has("credit_name")) {
                purchase.setCreditName(o.getString("credit_name"));
            }
            text = o.optString("text", null);
            title = o.optString("title", null);
            dcbStep = o.optString("dcb_step", null);
            // nextAction is only assigned here, so a reply without next keeps the value from an
            // earlier parse on this instance, or null.
            JSONObject next = o.optJSONObject("next");
            if (next != null) {
                // url is the only required key: without it getString throws. method defaults to
                // GET and response_type defaults to 1.
                HttpRequest r = new HttpRequest(context, next.getString("url"), next.optString("method", "GET"),
                        next.optString("name", null), next.optInt("response_type", 1));
                JSONObject params = next.optJSONObject("params");
                if (params != null) {
                    Iterator keys = params.keys();
                    while (keys.hasNext()) {
                        String k = (String) keys.next();
                        // Every param from the reply is added as not required and with no hint.
                        // getString turns numbers into text, so {"amount": 5} gives the value "5".
                        r.addParam(new Param(k, params.getString(k), false, null));
                    }
                }
                nextAction = r;
            }
        } catch (JSONException e) {
            // The JSONException is replaced by this exception, so its details are not passed on.
            throw new ServiceException(true, 8, "Invalid response");
        }
    }

    public final String getDcbStep() { return dcbStep; }
    public final Action getNextAction() { return nextAction; }
    public final String getText() { return text; }
    public final String getTitle() { return title; }
}
