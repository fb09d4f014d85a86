/*
 * Holds the configuration of one payment service: identifiers, display and legal texts, prices, a
 * queue of dcb actions, an optional ccb action and a cancel action. The bundle constructor and
 * toBundle mirror each other key by key. Nested actions are written as their own bundles and
 * rebuilt through ActionFactory.createAction, which is handed this service. validate checks the
 * required fields before use, getEffectiveDcbMode derives the mode that other code reads, and
 * pollDcbAction consumes the queue from its head.
 */
package mp.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;

import mp.lib.ActionFactory;
import mp.lib.ServiceException;

/**
 * Represents a mobile payment service. Can be restored from and stored to a {@link Bundle}.
 */
public final class Service2 {
    /**
     * List of {@link Price}
     */
    private ArrayList prices = new ArrayList();
    /**
     * Queue of dcb actions
     */
    private LinkedList dcbActions = new LinkedList();
    /**
     * 1 - dcb active (dcb actions must not be empty)
     * 4 - ccb
     */
    private int dcbMode = 0;
    /**
     * Dcb cancel action.
     */
    private Action dcbCancel;
    /**
     * Timeout, 60 by default.
     */
    private long timeout = 60;
    /**
     * VAT, optional field.
     */
    private String vat;

    /**
     * Custom confirmation text.
     */
    private String confirmationText = null;
    /**
     * Custom confirmation HTML.
     */
    private String confirmationHtml = null;

    /**
     * With a null bundle only empty collections are set, leaving the field defaults (timeout 60,
     * mode 0, pending text off). Otherwise each value is read under the same key that toBundle
     * writes, and the default passed to each getter applies when a key is absent. As a result,
     * pending text defaults to on here but to off in the id constructor.
     */
    public Service2(Context ctx, Bundle b) {
        prices = new ArrayList<Price>();
        dcbActions = new LinkedList<Action>();
        if (b != null) {
            serviceId = b.getString(SERVICEID);
            appId = b.getString(APPID);
            name = b.getString(NAME);
            sandbox = b.getBoolean(IS_SANDBOX);
            subscription = b.getBoolean(IS_SUBSCRIPTION);
            subscriptionPeriod = b.getString(SUBSCRIPTION_PERIOD);
            
            virtualCreditSales = b.getBoolean(VIRTUAL_CREDIT_SALES, false);
            vat = b.getString(VAT);
            timeout = b.getLong(TIMEOUT, 60);
            creditName = b.getString(CREDIT_NAME);

            supportWebsite = b.getString(SUPPORTWEBSITE);
            supportEmail = b.getString(SUPPORTEMAIL);
            supportPhone = b.getString(SUPPORTPHONE);
            englishInfo = b.getString(ENGLISHINFO);
            localInfo = b.getString(LOCALINFO);
            englishLegal = b.getString(ENGLISHLEGAL);
            localLegal = b.getString(LOCALLEGAL);
            englishPending = b.getString(ENGLISHPENDING);
            localPending = b.getString(LOCALPENDING);
            footer = b.getString(FOOTER);
            footerLinkText = b.getString(FOOTER_LINK_TEXT);
            footerLinkUrl = b.getString(FOOTER_LINK_URL);
            
            alternativeFlow = b.getString(ALTERNATIVE_FLOW);
            pendingTextEnabled = b.getBoolean(ENABLE_PENDING_TEXT, true);
            confirmationText = b.getString(KEY_CONFIRMATION_TEXT);
            confirmationHtml = b.getString(KEY_CONFIRMATION_HTML);
            // The list is replaced by the bundle's object, so a bundle without PRICES leaves
            // prices null.
            prices = (ArrayList) b.getSerializable(PRICES);
            if (b.getBundle("KEY_OFFER_TRIGGER") != null) {
                ActionFactory.createAction(ctx, this, b.getBundle("KEY_OFFER_TRIGGER"));
            }
            // Nested actions are built after the plain fields are loaded, so the service handed to
            // createAction already carries its ids and texts; dcbMode is only read at the end.
            Bundle ccbBundle = b.getBundle(KEY_CCB_ACTION);
            if (ccbBundle != null) {
                ccbAction = ActionFactory.createAction(ctx, this, ccbBundle);
            } else {
                // Set explicitly to null so that getEffectiveDcbMode falls back to dcbMode when
                // the bundle had no ccb action.
                ccbAction = null;
            }
            ccbEncEnabled = b.getBoolean(KEY_CCB_ENC_ENABLED, false);
            // The key is kept even when encryption is off; getCcbEncryptionKey withholds it in
            // that case.
            ccbEncKey = b.getString(KEY_CCB_ENC_KEY);

            // PRICE_COUNT holds the number of queued dcb actions, not the number of prices;
            // toBundle writes the queue size under it.
            int dcbActionCount = b.getInt(PRICE_COUNT, 0);
            Bundle cancelBundle = b.getBundle(DCB_CANCEL);
            if (cancelBundle != null) {
                dcbCancel = ActionFactory.createAction(ctx, this, cancelBundle);
            }
            // Actions are rebuilt from DCB_0 upward and appended: a count of 2 reads DCB_0 then
            // DCB_1, so DCB_0 is the first one polled.
            for (int i = 0; i < dcbActionCount; i++) {
                Action action = ActionFactory.createAction(ctx, this, b.getBundle("DCB_" + i));
                action.getName();
                dcbActions.add(action);
            }
            dcbMode = b.getInt(IS_DCB, 0);
        }
    }

    /**
     * Checks that the required service fields are set.
     */
    public final void validate() throws ServiceException {
        // Checks run in order, and the first failure throws, each with code -4. For the info and
        // legal texts either language is enough, so a local info text with an empty English one
        // passes.
        if (TextUtils.isEmpty(serviceId))
            throw new ServiceException(true, -4, "Service validation error: service field serviceId is empty");
        if (TextUtils.isEmpty(appId))
            throw new ServiceException(true, -4, "Service validation error: service field inAppSecret is empty");
        if (TextUtils.isEmpty(localInfo) && TextUtils.isEmpty(englishInfo))
            throw new ServiceException(true, -4, "Service validation error: service info text should be specified");
        if (TextUtils.isEmpty(localLegal) && TextUtils.isEmpty(englishLegal))
            throw new ServiceException(true, -4, "Service validation error: service legal text should be specified");
        // Only mode 1 requires queued actions; an empty queue passes in any other mode.
        if ((dcbMode == 1) && dcbActions.isEmpty())
            throw new ServiceException(true, -4, "Service validation error: if dcb active, service dcb actions can't be empty");
    }

    private String serviceId;
    private String appId;

    private boolean sandbox = false;
    public final boolean isSandbox() { return sandbox; }
    public final void setSandbox(boolean b) { sandbox = b; }
    /**
     * subscription and subscriptionPeriod are stored as given and round-tripped through the
     * bundle; nothing here checks that a period accompanies a subscription.
     */
    private boolean subscription;
    private String subscriptionPeriod;

    private boolean pendingTextEnabled;
    public final boolean isPendingTextEnabled() { return pendingTextEnabled; }
    public final void setPendingTextEnabled(boolean b) { pendingTextEnabled = b; }
    private String alternativeFlow;
    public final String getAlternativeFlow() { return alternativeFlow; }
    public final void setAlternativeFlow(String s) { alternativeFlow = s; }

    public final String getServiceId() { return serviceId; }
    public final String getAppId() { return appId; }
    public final String getName() { return name; }
    private String name;

    private String footer;
    private String footerLinkText;
    private String footerLinkUrl;

    private boolean virtualCreditSales;
    public final boolean isVirtualCreditSales() { return virtualCreditSales; }
    public final void setVirtualCreditSales(boolean b) { virtualCreditSales = b; }
    
    private String supportWebsite;
    public final void setSupportWebsite(String s) { supportWebsite = s; }
    private String supportEmail;
    public final void setSupportEmail(String s) { supportEmail = s; }
    private String supportPhone;
    public final void setSupportPhone(String s) { supportPhone = s; }
    /**
     * Info and legal texts. For each, the English or the local one must be set.
     */
    private String englishInfo;
    public final String getEnglishInfo() { return englishInfo; }
    public final void setEnglishInfo(String s) { englishInfo = s; }
    private String localInfo;
    public final String getLocalInfo() { return localInfo; }
    public final void setLocalInfo(String s) { localInfo = s; }
    private String englishLegal;
    private String localLegal;
    public final String getEnglishLegal() { return englishLegal; }
    public final void setEnglishLegal(String s) { englishLegal = s; }
    public final String getLocalLegal() { return localLegal; }
    public final void setLocalLegal(String s) { localLegal = s; }

    private String englishPending;
    public final String getEnglishPending() { return englishPending; }
    public final void setEnglishPending(String s) { englishPending = s; }
    private String localPending;
    public final String getLocalPending() { return localPending; }
    public final void setLocalPending(String s) { localPending = s; }

    /**
     * @return number of prices
     */
    public final int getPriceCount() { return prices.size(); }

    /**
     * Prices keep their insertion order, which is the index getPrice reads by; getPrice throws
     * IndexOutOfBoundsException outside 0 to getPriceCount() - 1.
     */
    public final void addPrice(Price p) { prices.add(p); }

    /**
     * Gets a list price ({@link Price}).
     *
     * @return price object
     */
    public final Price getPrice(int i) { return (Price) prices.get(i); }

    /**
     * CCB action. When set, the effective dcb mode is ccb.
     */
    private Action ccbAction;
    public final Action getCcbAction() { return ccbAction; }
    public final void setCcbAction(Action a) { ccbAction = a; }
    private String ccbEncKey;
    /**
     * Returns the key only while encryption is enabled; with encryption disabled the result is
     * null even when a key was stored.
     */
    public final String getCcbEncryptionKey() { return ccbEncEnabled? ccbEncKey: null; }
    public final void setCcbEncEnabled(boolean b) { ccbEncEnabled = b; }
    public final void setCcbEncKey(String s) { ccbEncKey = s; }
    private boolean ccbEncEnabled;

    /**
     * @return number of queued dcb actions
     */
    public final int getDcbActionCount() { return dcbActions.size(); }
    /**
     * Appends to the tail, so actions are polled in the order they were added.
     */
    public final void addDcbAction(Action a) { dcbActions.add(a); }
    /**
     * Removes and returns the head of the queue, or null when it is empty. Each call lowers
     * getDcbActionCount and the count that toBundle later writes.
     */
    public final Action pollDcbAction() { return (Action)dcbActions.poll(); }
    public final void setDcbMode(int i) { dcbMode = i; }
    /**
     * @return 4 (ccb) if a ccb action is set, otherwise the dcb mode
     */
    public final int getEffectiveDcbMode() {
        // A set ccb action wins over dcbMode: with dcbMode 1 and a ccb action the result is 4.
        if (ccbAction != null)
            return 4;
        return dcbMode;
    }
    
    
    /**
     * @return VAT string or null if not set
     */
    public final String getVat() { return vat; }
    public final void setVat(String s) { vat = s; }
    public final String getConfirmationText() { return confirmationText; }
    public final void setConfirmationText(String s) { confirmationText = s; }

    private static final String SERVICEID = "SERVICEID";
    private static final String APPID = "APPID";
    private static final String NAME = "NAME";
    private static final String IS_SANDBOX = "IS_SANDBOX";
    private static final String IS_SUBSCRIPTION = "isSubscription";
    private static final String SUBSCRIPTION_PERIOD = "subscriptionPeriod";
    
    private static final String VIRTUAL_CREDIT_SALES = "VIRTUAL_CREDIT_SALES";
    private static final String VAT = "VAT";
    private static final String TIMEOUT = "TIMEOUT";
    private static final String CREDIT_NAME = "CREDIT_NAME";
    private static final String SUPPORTWEBSITE = "SUPPORTWEBSITE";
    private static final String SUPPORTEMAIL = "SUPPORTEMAIL";
    private static final String SUPPORTPHONE = "SUPPORTPHONE";
    private static final String ENGLISHINFO = "ENGLISHINFO";
    private static final String LOCALINFO = "LOCALINFO";
    private static final String ENGLISHLEGAL = "ENGLISHLEGAL";
    private static final String LOCALLEGAL = "LOCALLEGAL";
    
    private static final String ENGLISHPENDING = "ENGLISHPENDING";
    private static final String LOCALPENDING = "LOCALPENDING";
    
    private static final String ENABLE_PENDING_TEXT = "ENABLE_PENDING_TEXT";
    private static final String FOOTER = "FOOTER";
    private static final String FOOTER_LINK_TEXT = "FOOTER_LINK_TEXT";
    private static final String FOOTER_LINK_URL = "FOOTER_LINK_URL";

    private static final String ALTERNATIVE_FLOW = "ALTERNATIVE_FLOW";
    private static final String PRICES = "PRICES";
    private static final String KEY_CCB_ACTION = "KEY_CCB_ACTION";
    private static final String KEY_CCB_ENC_ENABLED = "KEY_CCB_ENC_ENABLED";
    private static final String KEY_CCB_ENC_KEY = "KEY_CCB_ENC_KEY";
    private static final String KEY_CONFIRMATION_TEXT = "KEY_CONFIRMATION_TEXT";
    private static final String KEY_CONFIRMATION_HTML = "KEY_CONFIRMATION_HTML";
    private static final String IS_DCB = "IS_DCB";
    private static final String PRICE_COUNT = "PRICE_COUNT";
    private static final String DCB_CANCEL = "DCB_CANCEL";

    /**
     * Writes the service to a bundle. The dcb actions stay queued.
     */
    public final Bundle toBundle() {
        // Every field except active is written. Optional actions are nested as bundles only when
        // set, so the constructor reads them back as absent.
        Bundle b = new Bundle();
        b.putString(SERVICEID, serviceId);
        b.putString(APPID, appId);
        b.putString(NAME, name);
        b.putBoolean(IS_SANDBOX, sandbox);
        b.putBoolean(IS_SUBSCRIPTION, subscription);
        b.putString(SUBSCRIPTION_PERIOD, subscriptionPeriod);
        
        b.putBoolean(VIRTUAL_CREDIT_SALES, virtualCreditSales);
        b.putString(VAT, vat);
        b.putString(CREDIT_NAME, creditName);
        b.putLong(TIMEOUT, timeout);
        b.putString(SUPPORTWEBSITE, supportWebsite);
        b.putString(SUPPORTEMAIL, supportEmail);
        b.putString(SUPPORTPHONE, supportPhone);
        b.putString(ENGLISHINFO, englishInfo);
        b.putString(LOCALINFO, localInfo);
        b.putString(ENGLISHLEGAL, englishLegal);
        b.putString(LOCALLEGAL, localLegal);
        b.putString(ENGLISHPENDING, englishPending);
        b.putString(LOCALPENDING, localPending);
        b.putString(FOOTER, footer);
        b.putString(FOOTER_LINK_TEXT, footerLinkText);
        b.putString(FOOTER_LINK_URL, footerLinkUrl);
        b.putString(ALTERNATIVE_FLOW, alternativeFlow);
        b.putBoolean(ENABLE_PENDING_TEXT, pendingTextEnabled);
        b.putString(KEY_CONFIRMATION_TEXT, confirmationText);
        b.putString(KEY_CONFIRMATION_HTML, confirmationHtml);
        // The price list itself is stored, and the constructor reads it back under the same key.
        b.putSerializable(PRICES, prices);
        b.putBoolean(KEY_CCB_ENC_ENABLED, ccbEncEnabled);
        b.putString(KEY_CCB_ENC_KEY, ccbEncKey);
        if (ccbAction != null) {
            b.putBundle(KEY_CCB_ACTION, ccbAction.toBundle());
        }
        if (dcbCancel != null) {
            b.putBundle(DCB_CANCEL, dcbCancel.toBundle());
        }
        // The raw mode is stored, not the effective one; after a restore, getEffectiveDcbMode
        // returns 4 again only if the ccb action was also written.
        b.putInt(IS_DCB, dcbMode);
        // The queue size goes under PRICE_COUNT, which the constructor uses as the number of DCB_
        // bundles to read.
        b.putInt(PRICE_COUNT, dcbActions.size());
		int dcbActionCount = dcbActions.size();
		// The queue is left as it is. i numbers the entries from DCB_0 upward in queue order,
		// the same order in which the bundle constructor re-queues them.
		for (int i = 0; i < dcbActionCount; i++) {
            b.putBundle("DCB_" + i, ((Action)dcbActions.get(i)).toBundle());
        }
        return b;
    }

    @Override
    public final String toString() {
        return null;
    }

    /**
     * Only the ids are set. The texts stay null, so validate fails until info and legal texts are
     * supplied, and pending text starts off, unlike the bundle constructor's default.
     */
    public Service2(String svcId, String secret) {
        serviceId = svcId;
        appId = secret;
        prices = new ArrayList();
        dcbActions = new LinkedList();
    }

    /**
     * Empties the list in place without touching the dcb queue.
     */
    public final void clearPrices() {
        prices.clear();
    }

    private String creditName;
    public final void setCreditName(String s) { creditName = s; }

    /**
     * Stored as given; only the bundle constructor falls back to 60 when no value was saved.
     */
    public final void setTimeout(long i) { timeout = i; }
    public final long getTimeout() { return timeout; }

    /**
     * dcbCancel is kept apart from the queue, so polling never returns it; toBundle writes it
     * under DCB_CANCEL only when it is set.
     */
    public final void setDcbCancel(Action a) { dcbCancel = a; }
    public final Action getDcbCancel() { return dcbCancel; }
    public final void setConfirmationHtml(String s) { confirmationHtml = s; }
    public final String getConfirmationHtml() { return confirmationHtml; }
    
    public final String getFooterLinkText() { return footerLinkText; }
    public final void setFooterLinkText(String footerLinkText) { this.footerLinkText = footerLinkText; }
    public final String getFooterLinkUrl() { return footerLinkUrl; }
    public final void setFooterLinkUrl(String footerLinkUrl) { this.footerLinkUrl = footerLinkUrl; }
    public final void setFooter(String footer) { this.footer = footer; }
    public final String getFooter() { return footer; }

    /**
     * active is neither written by toBundle nor read by the constructor, so a restored service
     * reports false until setActive is called.
     */
    private boolean active;
    public final boolean isActive() { return active; }
    public final void setActive(boolean a) { active = a; }
    
    public final boolean isSubscription() { return subscription; }
    public final void setSubscription(boolean subscription) { this.subscription = subscription; }
    public final String getSubscriptionPeriod() { return subscriptionPeriod; }
    public final void setSubscriptionPeriod(String subscriptionPeriod) { this.subscriptionPeriod = subscriptionPeriod; }
}
