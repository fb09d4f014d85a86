/*
 * On a button click, saves the params request's map into the activity's payment store. It then
 * removes dialog 1, so its cached instance is dropped and rebuilt by the next showDialog(1).
 */
package mp;

import android.content.DialogInterface;

import java.util.Map;
import java.util.Set;

final class ExtraParamsClickListener implements DialogInterface.OnClickListener
{
    private MpActivity activity;
    
    ExtraParamsClickListener(final MpActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        for (final Map.Entry entry : (Set<Map.Entry>)this.activity.paramsRequest.getParams().entrySet()) {
            final String key = (String)entry.getKey();
            final String value = (String)entry.getValue();
        }
        this.activity.paymentStore.putParams(this.activity.paramsRequest.getParams());
        this.activity.removeDialog(1);
    }
}
