/*
 * Builds and sends one HTTP request for a payment flow and turns the reply into follow-up state.
 * Parameters live in a case-insensitive map that is filled by addParam or by the bundle
 * constructor. execute fills any still-empty parameters from the device, the purchase, the service
 * and the caller's data map, keeps only the non-empty values, optionally adds a "sig" value from
 * sign, and sends through BaseRequest.send. For response types 1 and 3 the body is parsed into a
 * next action, text, title and a step that is copied onto the purchase in mode 4. toBundle and the
 * bundle constructor round-trip the configuration, and cancel only forwards while a send is in
 * progress.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import mp.ChannelUtils;
import mp.lib.ActionFactory;
import mp.lib.BaseRequest;
import mp.lib.DeviceInfo;
import mp.lib.ResponseParser;
import mp.lib.ServiceException;

/**
 * Action that sends an HTTP request built from its parameters.
 * 
 * Depending on the response type, the response is parsed for a payment step,
 * a next action and response text and title.
 */
public final class HttpRequest extends BaseRequest implements Action
{
    /**
     * Set by a "sig" parameter in addParam or by the bundle; when true, execute appends a computed
     * "sig" value to the outgoing parameters.
     */
    private boolean signed = false;
    /**
     * These three are filled only by execute when the response is parsed; they stay null before
     * execute runs and for response types other than 1 and 3.
     */
    private String responseText = null;
    private String responseTitle = null;
    private Action nextAction = null;
    public final String getResponseText() { return responseText; }
    public final String getResponseTitle() { return responseTitle; }
    public final Action getNextAction() { return nextAction; }
    
    public HttpRequest(Context ctx, Bundle b)
    {
        // Delegates to the field constructor first, so a PIN type already has device_id and
        // payment_code entries; the bundle's params then replace entries with the same name,
        // compared ignoring case. The bundle must hold a parameter map, since the loop reads it
        // without a null check.
        this(ctx, b.getString(URL),
                b.getString(METHOD),
                b.getString(NAME),
                b.getInt(RESPONSE_TYPE, RESPONSE_TYPE_DEFAULT));
        signed = b.getBoolean(SIGNATURE, false);
        HashMap map = (HashMap) b.getSerializable(PARAMS);
        for (String key: (Set<String>)map.keySet())
        {
            params.put(key, map.get(key));
        }
    }

    private String url;
    private String method;

    private Context context;

    /**
     * Request parameters, keyed case-insensitively by name.
     */
    private TreeMap params = new TreeMap(String.CASE_INSENSITIVE_ORDER);
    public final Param getParam(String name) { return (Param) params.get(name); }
    @Override
    public final void addParam(Param p) {
        // A parameter named "sig" in any case is never stored; it only switches signing on, so the
        // signature is always computed in execute and never taken from a supplied value.
        if ("sig".equalsIgnoreCase(p.getName())) {
            signed = true;
            return;
        }
        // A later parameter whose name differs only in case replaces the earlier one, because the
        // map compares keys ignoring case.
        params.put(p.getName(), p);
    }

    
    private static final String URL = "com.fortumo.android.bundle.URL";
    private static final String TYPE = "com.fortumo.android.bundle.TYPE";
    private static final String NAME = "com.fortumo.android.bundle.NAME";
    private static final String METHOD = "com.fortumo.android.bundle.METHOD";
    private static final String PARAMS = "com.fortumo.android.bundle.PARAMS";
    private static final String SIGNATURE = "com.fortumo.android.bundle.SIGNATURE";
    private static final String RESPONSE_TYPE = "com.fortumo.android.bundle.RESPONSE_TYPE";
    private String name;
    private int responseType;
    
    @Override
    public final Bundle toBundle()
    {
        Bundle b = new Bundle();
        b.putString(URL, url);
        b.putString(METHOD, method);
        b.putString(NAME, name);
        // TYPE is written for readers of the bundle; this class's bundle constructor does not read
        // it back.
        b.putString(TYPE, "http_request");
        b.putInt(RESPONSE_TYPE, responseType);
        b.putBoolean(SIGNATURE, signed);
        // Copied into a plain map keyed by each stored name; the bundle constructor puts the
        // entries back into a case-insensitive map.
        HashMap map = new HashMap(params.size());
        for (String key: (Set<String>)params.keySet())
        {
            map.put(key, params.get(key));
        }
        b.putSerializable(PARAMS, map);
        return b;
    }
    @Override
    public final String getName() 
    { 
        return name;
    }
    
    /**
     * Only fills a parameter that already exists and whose value is null or empty; names never
     * declared through addParam or the bundle are ignored. Lookup ignores case, so "Service_ID"
     * matches "service_id".
     */
    private void setParamIfEmpty(String key, String val)
    {
        Param p = (Param)params.get(key);
        if (p != null && TextUtils.isEmpty(p.getValue()))
        {
            p.setValue(val);
        }
    }
    
    /**
     * True from just before send until the response has been handled, so that cancel sees the
     * latest value.
     */
    private volatile boolean requesting;
    
    @Override
    public final void execute(Service2 s, Purchase2 p, Map data, ActionRunner.Callback cb) throws ServiceException
    {
        // Fixed sources are applied before the data map, so a data entry can only fill a parameter
        // these calls left empty, for example when the purchase has no price code.
        setParamIfEmpty("network_type", DeviceInfo.getNetworkType(context));
        setParamIfEmpty("service_id", p.getServiceId());
        setParamIfEmpty("payment_code", p.getPaymentCode());
        setParamIfEmpty("price_code", p.getPriceCode());
        setParamIfEmpty("product_name", p.getProductName());
        setParamIfEmpty("service_name", s.getName());
        setParamIfEmpty("user_id", p.getUserId());        
        // Formatted with two decimals and an English locale so the separator is a dot on every
        // device: a multiplier of 1.5 becomes "1.50".
        setParamIfEmpty("multiplier", String.format(Locale.ENGLISH, "%.2f", p.getMultiplier()));
        setParamIfEmpty("channel_id", ChannelUtils.getChannelId(context));
        setParamIfEmpty("device_id", DeviceInfo.getDeviceId(context));
        setParamIfEmpty("price_amount", p.getPriceAmount());
        setParamIfEmpty("price_currency", p.getPriceCurrency());
        
        if (data != null)
        {
            Iterator iter = data.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry entry = (Map.Entry)iter.next();
                setParamIfEmpty((String)entry.getKey(), (String)entry.getValue());
            }
        }

        // A fresh map of only the non-empty values. It shadows the field and sorts names
        // case-sensitively, while the field keeps its own case-insensitive order.
        TreeMap params = new TreeMap();
        Iterator iter = this.params.values().iterator();
        while(iter.hasNext())
        {
            Param param = (Param)iter.next();
            String value = param.getValue();
            if (!TextUtils.isEmpty(value))
            {
                params.put(param.getName(), value);
            }
        }
        if (signed) {
            // The signature is built from the field map, which holds the same non-empty values as
            // this local map.
            params.put("sig", sign(s));
        }
        final Request request = new Request(url, params, 1, 20000, 1, method);
        // Marked just before sending so that cancel can abort this request.
        requesting = true;
        Response resp = send(request);

        String dcbStep = null;
        /*
         * Default response processing
         */
        switch (responseType) {
            // Types 1 and 3 parse the reply; any other type ignores it, leaving the next action,
            // text and title unchanged.
            case RESPONSE_TYPE_DEFAULT:
            case RESPONSE_TYPE_PIN:
                ResponseParser parser = new ResponseParser(context, s, p);
                try {
                    // A transport error stored on the response is rethrown inside the try, so an
                    // IOException there is reported as the "Timeout" ServiceException below.
                    if (resp.error != null) {
                        throw resp.error;
                    }
                    if (resp.statusCode == 200 && resp.body != null) {
                        parser.parse(resp.body);
                        dcbStep = parser.getDcbStep();
                        nextAction = parser.getNextAction();
                        responseText = parser.getText();
                        responseTitle = parser.getTitle();
                    } else {
                        // A non-200 status or a missing body is reported as a ServiceException
                        // with code 8.
                        throw new ServiceException(true, 8, 
                                "Server didn't return code 200 OK");
                    }
                } catch (IOException ioe) {
                    throw new ServiceException(true, 8, 
                            "Timeout");
                }
                break;

            default:
                break;
        }
        // The step is stored only when it is non-empty and the service's effective mode is 4,
        // which getEffectiveDcbMode returns whenever a ccb action is set.
        if (!TextUtils.isEmpty(dcbStep) && s.getEffectiveDcbMode() == 4) {
            p.setDcbStep(dcbStep);
        }
        requesting = false;
    }

    public HttpRequest(Context c, String url, String method, String name, int responseType) {
        super(c);
        this.url = url;
        this.method = method;
        context = c;
        this.name = name;
        this.responseType = responseType;
        // PIN requests start with empty device_id and payment_code parameters so that execute
        // fills them from the device and the purchase.
        if (responseType == RESPONSE_TYPE_PIN) {
            addParam(new Param("device_id", null, true, null));
            addParam(new Param("payment_code", null, false, null));
        }
    }

    private static final int RESPONSE_TYPE_DEFAULT = 1;
    private static final int RESPONSE_TYPE_PIN = 3;

    /**
     * Builds the signature from the non-empty parameters followed by the app id.
     */
    private String sign(Service2 s)
    {
        // Pairs are joined as name=value with no separator, in the field map's case-insensitive
        // order, then the app id is appended and the whole string is hashed. For example, values
        // a="1" and B="2" give "a=1B=2" followed by the app id.
        StringBuilder sig = new StringBuilder();
        Iterator iter = params.entrySet().iterator();
        while (iter.hasNext())
        {
            Map.Entry e = (Map.Entry) iter.next();
            Param param = (Param) e.getValue();
            if (!TextUtils.isEmpty(param.getValue()))
            {
                sig.append(param.getName());
                sig.append('=');
                sig.append(param.getValue());
            }
        }
        sig.append(s.getAppId());
        return ActionFactory.hash(sig.toString());
    }
    

    @Override
    public final synchronized void cancel()
    {
        // Outside a send there is nothing to stop, so the call is ignored.
        if (requesting)
        {
            super.cancel();
        }
    }

}
