/*
 * Sends a show-or-hide request for one item to the server and reports the outcome through
 * ResponseListener. showHideBook keeps the listener, adds the device id, item id, action and auth
 * token to the base REQ_CODE_MANAGE_LIBRARIES parameters, and starts an asynchronous GET through
 * URLConnector with a progress dialog and this object as its URLListener. onResponse then runs the
 * inherited parse on the reply and passes the listener a success flag and a message.
 */
package com.lorderel.app.server.parser;

import android.provider.Settings;

import com.lorderel.app.BaseFragment;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class ShowHideBookParser extends BaseParser implements URLConnector.URLListener {
    /**
     * Only the listener from the latest showHideBook call is kept, so a reply to an earlier call
     * also goes to that newest listener.
     */
    private ResponseListener responseListener;

    public interface ResponseListener {
        void onResponse(boolean success, Object infoObj);
    }

    public void showHideBook(BaseFragment baseFragment, User user, String id, boolean show, ResponseListener listener) {
        responseListener = listener;
        List<NameValue> parameters = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_MANAGE_LIBRARIES);
        parameters.add(new NameValue("device_id", Settings.Secure.getString(baseFragment.getContext().getContentResolver(), Settings.Secure.ANDROID_ID)));
        parameters.add(new NameValue("id", id));
        parameters.add(new NameValue("action", show ? "show" : "hide"));
        // A user without a token still sends the auth_token key, with an empty value.
        parameters.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        String url = "https://www.books-host.example/index.php?" + URLConnector.toGetURLString(parameters);
        new URLConnector(baseFragment, DialogUtil.createProgressDialog(baseFragment.getContext(), 0)).executeAsync(HTTPRequest.RequestCode.REQ_CODE_MANAGE_LIBRARIES, url, "get", false, parameters, this);
    }

    /**
     * Cancellation is not passed on, so the ResponseListener gets no call.
     */
    @Override
    public void onCancel(boolean canceledByFocusChange) {

    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String result) {
        switch (requestCode) {
            case REQ_CODE_MANAGE_LIBRARIES:
                if (parse(result)) {
                    if (responseListener != null) {
                        responseListener.onResponse(true, "Book managed successfully.");
                    }
                } else {
                    // Error strings are joined with no separator. Errors ["A", "B"] give "AB", and
                    // no errors give an empty message with success false.
                    String msg = "";
                    for (String err : getErrors()) {
                        msg += err;
                    }
                    if (responseListener != null) {
                        responseListener.onResponse(false, msg);
                    }
                }
                break;
        }
    }
}
