/*
 * Immutable pair of operator codes, which BundleInfo joins into its storage key.
 */
package mp.lib;

/**
 * Mobile country and network code of the SIM operator; both are null when unknown.
 */
public final class OperatorInfo {
    private final String mcc;
    private final String mnc;

    public OperatorInfo(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public final String getMcc() { return mcc; }
    public final String getMnc() { return mnc; }
}
