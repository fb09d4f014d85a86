/*
 * The state shared by every step of one purchase. The fields fixed at construction describe what
 * is bought. The mutable fields are written while the steps run: ResponseParser sets the status
 * and the message, payment and credit values from each reply, and ActionRunner sets status 3 on
 * failure and 0 on cancel. After ActionRunner's callback fires, the caller reads the final values
 * here.
 */
package mp.lib.model;

/**
 * One purchase: what the caller buys, and what the payment service answered about it.
 * Billing status 0 is not paid (or cancelled), 1 pending, 2 paid, 3 failed.
 */
public final class Purchase2 {
    /**
     * These seven are given once at construction and never change afterwards.
     */
    private final String serviceId;
    private final String productName;
    private final String userId;
    private final String priceCode;
    private final String priceAmount;
    private final String priceCurrency;
    private final double multiplier;

    /**
     * Starts at 0, the same value as not paid, until a reply or the runner sets it.
     */
    private int billingStatus;
    /**
     * Stays null until a reply carries message_id. The same holds for the other three string
     * fields and their keys.
     */
    private String messageId;
    private String paymentCode;
    private String creditName;
    private String creditAmount;
    private String dcbStep;

    public Purchase2(String serviceId, String productName, String userId, String priceCode,
            String priceAmount, String priceCurrency, double multiplier) {
        this.serviceId = serviceId;
        this.productName = productName;
        this.userId = userId;
        this.priceCode = priceCode;
        this.priceAmount = priceAmount;
        this.priceCurrency = priceCurrency;
        this.multiplier = multiplier;
    }

    public final String getServiceId() { return serviceId; }
    public final String getProductName() { return productName; }
    public final String getUserId() { return userId; }
    public final String getPriceCode() { return priceCode; }
    public final String getPriceAmount() { return priceAmount; }
    public final String getPriceCurrency() { return priceCurrency; }
    public final double getMultiplier() { return multiplier; }

    public final int getBillingStatus() { return billingStatus; }
    /**
     * Any int is accepted; only 0 to 3 have the meanings listed above.
     */
    public final void setBillingStatus(int i) { billingStatus = i; }
    public final String getMessageId() { return messageId; }
    public final void setMessageId(String s) { messageId = s; }
    public final String getPaymentCode() { return paymentCode; }
    public final void setPaymentCode(String s) { paymentCode = s; }
    public final String getCreditName() { return creditName; }
    public final void setCreditName(String s) { creditName = s; }
    public final String getCreditAmount() { return creditAmount; }
    public final void setCreditAmount(String s) { creditAmount = s; }
    public final void setDcbStep(String s) { dcbStep = s; }
}
