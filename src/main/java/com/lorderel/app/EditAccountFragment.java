/*
 * Shows an edit form for the signed-in user's email, first name, last name and zip, fills it from
 * the server and sends changes back. onCreateView wires the views, builds a User from the context
 * and at once starts a GET for the user's details. The same fragment listens for that request and
 * for the later POST, and onResponse tells them apart by request code. A good GET replaces the
 * user field, saves it and fills the form; a good POST shows a success dialog and moves to the
 * account screen. Both requests read the auth token from the shared user field.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Patterns;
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
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class EditAccountFragment extends BaseFragment implements URLConnector.URLListener {

    public static final String TAG = "EditAccountFragment";
    private EditText emailEt, firstNameEt, lastNameEt, zipEt;
    private Button etSubmit;
    /**
     * Starts as the User built from the context in onCreateView and is replaced by the parsed
     * server user after a good GET; its authToken is sent by both requests.
     */
    private User user;
    /**
     * Taken from the inflated view and used for the typeface and every dialog, so onResponse shows
     * dialogs without going through getActivity.
     */
    private Context context;

    public static EditAccountFragment newInstance() {
        return new EditAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_acc, container, false);
        context = view.getContext();

        emailEt = (EditText) view.findViewById(R.id.email_edit_acc_et);
        firstNameEt = (EditText) view.findViewById(R.id.fname_edit_acc_et);
        lastNameEt = (EditText) view.findViewById(R.id.lname_edit_acc_et);
        zipEt = (EditText) view.findViewById(R.id.zip_edit_acc_et);
        etSubmit = (Button) view.findViewById(R.id.submit_edit_acc_btn);

        // Only three fields get this typeface; the zip field keeps its layout font.
        emailEt.setTypeface( Config.Arial( context ) );
        firstNameEt.setTypeface( Config.Arial( context ) );
        lastNameEt.setTypeface( Config.Arial( context ) );
        etSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndEditAcc();
            }
        });

        getABNActionBar(view)
                .setTitle(R.string.edit_account_dtls, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popFragment();
                    }
                });
        // Must be set before GetUserDetails runs, because that method reads user.authToken right
        // away.
        user = new User( context );

        GetUserDetails();
        return view;
    }

    private void GetUserDetails() {
        List<NameValue> params = HTTPRequest.getUserQueryParams();
        // The device id and auth token are added to the user query parameters; a missing token is
        // sent as an empty string rather than null.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        params.add(new NameValue("device_id", deviceId));
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));

        // executeAsync returns at once; the reply reaches onResponse under REQ_CODE_GET_USER.
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_USER, "https://www.listen-app.example/index.php", "get", false, params, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        // A reply can arrive after the fragment has left its activity; getActivity then returns
        // null, and persist and the dialogs below depend on it.
        if (!isAdded()) {
            return;
        }

        String errorMsg = "";
        switch (requestCode) {
            case REQ_CODE_GET_USER:
                UserParser userParser = new UserParser();
                if (userParser.parse(response)) {
                    user = userParser.getUser();
                    user.persist(getActivity());
                    setUserDetails(user);
                } else {
                    // Messages are joined with no separator, so errors "Bad token" and "Retry"
                    // show as "Bad tokenRetry"; trim strips only the outer spaces.
                    for (String message : userParser.getErrors()) {
                        errorMsg = errorMsg + message;
                    }
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls, errorMsg.trim());
                }
                break;
            case REQ_CODE_EDIT_ACC_DTLS:

                BaseParser baseParser = new BaseParser();
                if (baseParser.parse(response)) {
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls, R.string.edit_account_dtls_success);
                    // The success dialog and the switch to MyAccountFragment both come from the
                    // same reply, in that order.
                    showFragment("MyAccountFragment");
                } else {
                    for (String message : baseParser.getErrors()) {
                        errorMsg = errorMsg + message;
                    }
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls, errorMsg.trim());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Checks the fields in the order email, first name, last name, zip and stops at the first
     * failure, so only one error shows at a time, while fields checked before it have their error
     * cleared. Every value is trimmed first, so a name made only of spaces fails.
     */
    private void validateAndEditAcc() {

        String fname = firstNameEt.getText().toString().trim();
        String lname = lastNameEt.getText().toString().trim();
        String email = emailEt.getText().toString().trim();
        String zip = zipEt.getText().toString().trim();

        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid email id");
            return;
        } else {
            emailEt.setError(null);
        }

        if (fname.length() < 1) {
            firstNameEt.setError("Invalid");
            return;
        } else {
            firstNameEt.setError(null);
        }

        if (lname.length() < 1) {
            lastNameEt.setError("Invalid");
            return;
        } else {
            lastNameEt.setError(null);
        }

        if (zip.length() < 1) {
            zipEt.setError("Invalid");
            return;
        } else {
            zipEt.setError(null);
        }
        editAccDetailOnServer(email, fname, lname, zip);
    }

    private void editAccDetailOnServer(String email, String fname, String lname, String zip) {
        // Here the auth token and device id go in the URL query and the form values go in the POST
        // body. The token is added as it is, with no empty-string fallback as in GetUserDetails.
        List<NameValue> urlParams = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_EDIT_ACC_DTLS);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        urlParams.add(new NameValue("auth_token", user.authToken));
        urlParams.add(new NameValue("device_id", deviceId));
        String url = "https://www.listen-app.example/index.php?" + URLConnector.toGetURLString(urlParams);

        List<NameValue> postParams = new ArrayList<>();
        postParams.add(new NameValue("email", email));
        postParams.add(new NameValue("first_name", fname));
        postParams.add(new NameValue("last_name", lname));
        postParams.add(new NameValue("zip", zip));
        URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_EDIT_ACC_DTLS, url, "post", false, postParams, this);
    }

    /**
     * Called only after a good GET; a null field in the parsed user leaves its EditText empty.
     */
    private void setUserDetails(User user) {
        emailEt.setText(user.email);
        firstNameEt.setText(user.firstName);
        lastNameEt.setText(user.lastName);
        zipEt.setText(user.zip);
    }

    /**
     * A cancelled request changes nothing, so the form keeps its current values.
     */
    @Override
    public void onCancel(boolean cancelled) {

    }
}
