/*
 * Shows a change-password form whose submit button checks three trimmed password fields in order
 * and, if all pass, posts them with the user's email, auth token and device id to the
 * change-password endpoint. The request runs through URLConnector behind a progress dialog, and
 * the reply comes back to this fragment's onResponse. There, BaseParser decides between a success
 * dialog followed by navigation to the account screen, and an error dialog built from the parser's
 * messages. The user field is only set in the submit click handler, so changePwdOnServer depends
 * on being reached through that click.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangePasswordFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "ChangePasswordFragment";

    private Context context;

    /**
     * View references looked up once in onCreateView; validation reads and flags errors on these
     * same fields.
     */
    private EditText currentEt, NewPwdEt, confirmPwdEt;
    private Button submitBtn;
    /**
     * Replaced with a freshly built User on each submit click, so the email and token sent reflect
     * what is stored at that moment.
     */
    private User user;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_pwd, container, false);

        // Kept for the typeface, the User built on click and the dialogs shown later from
        // onResponse.
        this.context = view.getContext();

        currentEt = (EditText) view.findViewById(R.id.cur_pwd_et);
        NewPwdEt = (EditText) view.findViewById(R.id.new_pwd_et);
        confirmPwdEt = (EditText) view.findViewById(R.id.confirm_et);
        submitBtn = (Button) view.findViewById(R.id.submit_change_pwd_btn);


        currentEt.setTypeface(Config.Arial(context));
        NewPwdEt.setTypeface(Config.Arial(context));
        confirmPwdEt.setTypeface(Config.Arial(context));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built before validation because changePwdOnServer reads user.email and
                // user.authToken.
                user = new User(context);
                validateAndChangePwd();
            }
        });

        // The action bar's back icon pops this fragment instead of finishing the activity.
        getABNActionBar(view)
                .setTitle(R.string.change_pwd, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        return view;
    }

    // validate the current, new & confirm passwords
    private void validateAndChangePwd() {
        // Checks stop at the first failing field, and each passing field has its old error cleared
        // first. For example, current "abc12345" (8 chars) passes, new "short" fails, so only the
        // new field is flagged and nothing is sent.
        String currentPwd = currentEt.getText().toString().trim();
        String newPwd = NewPwdEt.getText().toString().trim();
        String confirmPwd = confirmPwdEt.getText().toString().trim();

        // The length test runs after trim, so leading or trailing spaces never count toward the
        // 8-character minimum.
        if (currentPwd.length() < 8) {
            currentEt.setError("Invalid password");
            return;
        }
        currentEt.setError(null);

        if (newPwd.length() < 8) {
            NewPwdEt.setError("Invalid password");
            return;
        }
        NewPwdEt.setError(null);

        // Confirm must also be at least 8 characters and equal the new password exactly, with case
        // significant.
        if (confirmPwd.length() < 8 || !confirmPwd.equals(newPwd)) {
            confirmPwdEt.setError("Invalid password");
            return;
        }
        confirmPwdEt.setError(null);
        changePwdOnServer(currentPwd, newPwd, confirmPwd);
    }

    private void changePwdOnServer(String currentPwd, String newPwd, String confirmPwd) {
        // The base params for this request code go into the URL query string, while the form
        // values below travel in the POST body.
        List<NameValue> baseParams = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_CHANGE_PWD);
        String apiUrl = "https://api.listening-service.example/index.php?" + URLConnector.toGetURLString(baseParams);

        // ANDROID_ID is read through the host activity, so this needs the fragment to still be
        // attached.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // change pwd parameters
        List<NameValue> namevaluepairs = new ArrayList<NameValue>();
        namevaluepairs.add(new NameValue("email", user.email));
        namevaluepairs.add(new NameValue("password", currentPwd));
        namevaluepairs.add(new NameValue("confirm_password", confirmPwd));
        namevaluepairs.add(new NameValue("new_password", newPwd));
        // A missing token is sent as an empty string rather than leaving the parameter out.
        namevaluepairs.add(new NameValue("authtoken", user.authToken != null ? user.authToken : ""));
        namevaluepairs.add(new NameValue("device_id", deviceId));

        // The request code passed here is the one handed back to onResponse, and "this" is the
        // listener that receives it.
        new URLConnector(
                getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0))
                .executeAsync(
                        HTTPRequest.RequestCode.REQ_CODE_CHANGE_PWD,
                        apiUrl, "post", false, namevaluepairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String data) {
        // The reply can arrive after the fragment is detached; returning here avoids dialogs and
        // navigation on a fragment no longer shown.
        if (!isAdded())
            return;

        switch (reqCode) {
            case REQ_CODE_CHANGE_PWD:
                // change password request has been processed
                BaseParser parser = new BaseParser();
                if (parser.parse(data)) { // change password success
                    DialogUtil.showOkDialog(context, R.string.change_pwd, R.string.change_pwd_success);
                    showFragment("MyAccountFragment");

                } else { // change password error
                    // Error messages are joined with no separator and then trimmed, so ["Wrong.",
                    // "Retry."] becomes "Wrong.Retry.".
                    String errorStr = "";
                    Iterator iterator = parser.getErrors().iterator();
                    while (iterator.hasNext()) {
                        errorStr += (String) iterator.next();
                    }
                    DialogUtil.showOkDialog(context, R.string.change_pwd_error, errorStr.trim());
                }
                break;

            default: // other request has been processed
                // do nothing
                break;
        }
    }

    /**
     * Cancellation and server timeout take no action here; the form keeps its entered values.
     */
    @Override
    public void onCancel(boolean isServerTimeout) {

    }
}
