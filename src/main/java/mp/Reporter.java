/*
 * Logs a named event to the session log with the service id as its only parameter.
 */
package mp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports payment window events of a service to the session log. The secret is never logged.
 */
final class Reporter
{
    void report(final Context context, final String serviceId, final String serviceSecret, final String event) {
        final Map<String, String> params = new HashMap<String, String>();
        params.put("service id", serviceId);
        ChannelUtils.logEventWithParams(event, params);
    }
}
