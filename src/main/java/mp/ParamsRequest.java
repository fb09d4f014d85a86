/*
 * Finds the params a ccb action still needs from the user, builds one text field for each and
 * reads back what was typed. forAction scans the action's bundle and returns null when nothing is
 * missing; createView must run before getParams, because the fields list is filled there and is
 * matched to params by index.
 */
package mp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mp.lib.model.Action;
import mp.lib.model.Param;

/**
 * Params the user must enter before a ccb payment: the required params of the ccb action that
 * have a hint and no value yet. Params without a hint are the program's to fill.
 */
final class ParamsRequest
{
    private final ArrayList<Param> params;
    private final ArrayList<EditText> fields = new ArrayList<EditText>();

    private ParamsRequest(final ArrayList<Param> params) {
        this.params = params;
    }

    /**
     * @return the request, or null when the action needs nothing from the user
     */
    static ParamsRequest forAction(final Action action) {
        if (action == null) {
            return null;
        }
        final ArrayList<Param> missing = new ArrayList<Param>();
        // The params are the one map in the action's bundle.
        final Bundle b = action.toBundle();
        for (final String key : b.keySet()) {
            // Every Map value in the bundle is scanned, and each of its values is cast to Param.
            if (b.get(key) instanceof Map) {
                for (final Object o : ((Map) b.get(key)).values()) {
                    final Param p = (Param) o;
                    // A param is asked for only when it is required, has a non-null hint, and has
                    // a value that is null or empty.
                    if (p.isRequired() && p.getHint() != null && TextUtils.isEmpty(p.getValue())) {
                        missing.add(p);
                    }
                }
            }
        }
        // Returning null rather than an empty request is what lets MpActivity skip dialog 1.
        return missing.isEmpty() ? null : new ParamsRequest(missing);
    }

    /**
     * One text field per param, labelled with its hint.
     */
    View createView(final Context context) {
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The list is cleared so that building the view again does not keep the old fields, which
        // would break the index match with params.
        this.fields.clear();
        for (final Param p : this.params) {
            final EditText field = new EditText(context);
            field.setHint(p.getHint());
            this.fields.add(field);
            layout.addView(field);
        }
        return layout;
    }

    /**
     * @return param name to the text entered so far
     */
    Map getParams() {
        final Map<String, String> map = new HashMap<String, String>();
        // This loops over the fields, so before createView it gives an empty map. Untouched fields
        // give empty strings, not null.
        for (int i = 0; i < this.fields.size(); ++i) {
            map.put(this.params.get(i).getName(), this.fields.get(i).getText().toString());
        }
        return map;
    }
}
