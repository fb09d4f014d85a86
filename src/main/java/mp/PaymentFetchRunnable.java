/*
 * Runs on the main thread once PaymentPrepareTask posts it. It marks the activity as fetching,
 * reports that the payment window is shown and logs "Fetching started" with operator codes and
 * bundle version.
 */
package mp;

import android.text.TextUtils;

import java.util.Map;

import mp.lib.DeviceInfo;
import mp.lib.OperatorInfo;
import mp.lib.model.BundleInfo;

final class PaymentFetchRunnable implements Runnable
{
    private PaymentPrepareTask task;
    
    PaymentFetchRunnable(final PaymentPrepareTask task) {
        this.task = task;
    }
    
    @Override
    public final void run() {
        // A reporter still missing is created first, then the pass runs as usual.
        if (this.task.flow.activity.reporter == null) {
            this.task.flow.activity.initReporter();
        }
        this.task.flow.activity.fetching = true;
        this.task.flow.activity.reporter.report(this.task.flow.activity, this.task.flow.activity.serviceId, this.task.flow.activity.serviceSecret, "display_payment_window");
        // The map from getEventParams gets mcc and mnc, plus the bundle version only when it is
        // non-empty, before the event is logged.
        final Map params = this.task.flow.activity.getEventParams();
        final OperatorInfo operator = DeviceInfo.getOperatorInfo(this.task.flow.activity);
        params.put("mcc", operator.getMcc());
        params.put("mnc", operator.getMnc());
        final String version = BundleInfo.getVersion(this.task.flow.activity, this.task.flow.activity.serviceId, operator);
        if (!TextUtils.isEmpty(version)) {
            params.put("bundle version", version);
        }
        ChannelUtils.logEventWithParams("Fetching started", params);
        // setSessionField does nothing without an open session, so the service id is recorded only
        // while one exists.
        ChannelUtils.setSessionField("service id", this.task.flow.activity.serviceId);
    }
}
