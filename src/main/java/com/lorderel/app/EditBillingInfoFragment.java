/*
 * Lets the signed-in user enter billing data (zip, card number, card check code, and expiry month
 * and year) and posts it to the server. onCreateView wires two spinners whose selections reach
 * onItemSelected, which turns them into the expMonth and expYear strings. It then builds a User
 * from the context and requests the user's details, of which only the zip is put into the form. On
 * submit, isValidated reads the text fields into the zip, creditCard and cvv fields and checks
 * them along with the spinner values; only if all pass does EditBillingInfo send them. onResponse
 * handles the GET and the POST replies by request code.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class EditBillingInfoFragment extends BaseFragment implements AdapterView.OnItemSelectedListener, URLConnector.URLListener {

    public static final String TAG = "EditBillingInfoFragment";
    private Spinner expMonthSpn, expYearSpn;
    private ArrayAdapter<String> expMonthAdapter, expYearAdapter;
    private EditText zipEt, creditCardEt, cardVerificationEt;
    /**
     * Shared by onItemSelected, isValidated and EditBillingInfo. expMonth starts at "01" but
     * expYear starts null, which TextUtils.isEmpty counts as empty, so validation fails until the
     * year spinner reports a selection.
     */
    private String expMonth = "01", expYear, zip, cvv, creditCard;

    private Button submitBtn;
    private User user;
    private Context context;

    public static EditBillingInfoFragment newInstance() {
        return new EditBillingInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_billing_info, container, false);
        context = view.getContext();

        expMonthSpn = (Spinner) view.findViewById(R.id.exp_month_biil_info_spn);
        expYearSpn = (Spinner) view.findViewById(R.id.exp_year_biil_info_spn);
        zipEt = (EditText) view.findViewById(R.id.zip_biil_info_et);
        creditCardEt = (EditText) view.findViewById(R.id.credit_card_biil_info_et);
        cardVerificationEt = (EditText) view.findViewById(R.id.card_verification_biil_info_et);
        submitBtn = (Button) view.findViewById(R.id.edit_biil_info_btn);

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditBillingInfo();
            }
        });

        // onItemSelected treats position 0 of Constants.expMonthArr as no month and positions 1 to
        // 12 as January to December.
        expMonthAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, Constants.expMonthArr);
        expMonthAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expMonthSpn.setAdapter(expMonthAdapter);
        expMonthSpn.setOnItemSelectedListener(this);

        // onItemSelected takes the item text from Constants.getExpiryYears(15) as expYear, except
        // at position 0.
        expYearAdapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, Constants.getExpiryYears(15));
        expYearAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        expYearSpn.setAdapter(expYearAdapter);
        expYearSpn.setOnItemSelectedListener(this);

        getABNActionBar(view)
                .setTitle(R.string.edit_billing_info, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popFragment();
                    }
                });
        // Must be set before GetUserAccountDetails reads its authToken.
        user = new User( context );

        GetUserAccountDetails();
        return view;
    }

    private void GetUserAccountDetails() {
        List<NameValue> params = HTTPRequest.getUserQueryParams();
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        params.add(new NameValue("device_id", deviceId));
        // A missing token is sent as an empty string; the reply returns through onResponse under
        // REQ_CODE_GET_USER.
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));

        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_USER, "https://www.listen-app.example/index.php", "get", false, params, this);

    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        // getActivity returns null once the fragment is detached, and persist and the dialogs
        // below depend on it, so late replies are dropped here.
        if (!isAdded()) {
            return;
        }

        String errorMsg = "";
        switch (requestCode) {
            case REQ_CODE_GET_USER:

                UserParser userParser = new UserParser();
                if (userParser.parse(response)) {
                    // The parsed user replaces the one built in onCreateView and is persisted, so
                    // its authToken is the one EditBillingInfo sends later.
                    user = userParser.getUser();
                    user.persist(getActivity());
                    setUserDetails(user);
                } else {
                    // GET errors are joined with no separator, unlike the POST errors below.
                    for (String message : userParser.getErrors()) {
                        errorMsg = errorMsg + message;
                    }
                    DialogUtil.showOkDialog(context, R.string.edit_billing_info, errorMsg.trim());
                }
                break;
            case REQ_CODE_EDIT_BILLING_INFO:
                BaseParser baseParser = new BaseParser();
                if (baseParser.parse(response)) {
                    DialogUtil.showOkDialog(context, R.string.edit_billing_info, R.string.edit_billing_info_success);
                    showFragment("MyAccountFragment");
                } else {
                    for (String message : baseParser.getErrors()) {
                        // Each message is followed by "<br/>", which separates the messages in the
                        // dialog text.
                        errorMsg = errorMsg + message + "<br/>";
                    }
                    // Drop the trailing "<br/>"
                    if (errorMsg.length() > 5) {
                        // Five is the length of "<br/>": errors "A" and "B" build "A<br/>B<br/>",
                        // which is cut to "A<br/>B". A single empty message leaves exactly
                        // "<br/>", which is not cut, and no messages leave "".
                        errorMsg = errorMsg.substring(0, errorMsg.length() - 5);
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errorMsg.trim());
                }
                break;
            default:
                break;
        }

    }

    /**
     * Reads the three text fields into the zip, creditCard and cvv fields that EditBillingInfo
     * then sends, so it must run before the request is built. Unlike the account form, it checks
     * every field without stopping, so all failing fields show their errors together.
     */
    private boolean isValidated() {
        boolean isValidated = true;
        zip = zipEt.getText().toString().trim();
        creditCard = creditCardEt.getText().toString().trim();
        cvv = cardVerificationEt.getText().toString().trim();

        if (zip.length() < 1) {
            zipEt.setError("Invalid");
            isValidated = false;
        } else {
            zipEt.setError(null);
        }

        if (creditCard.length() < 1) {
            creditCardEt.setError("Invalid");
            isValidated = false;
        } else {
            creditCardEt.setError(null);
        }

        if (TextUtils.isEmpty(expMonth)) {
            // A Spinner has no setError, so the error goes on the view it shows for the current
            // selection; the cast holds because android.R.layout.simple_spinner_item is a
            // TextView.
            TextView tv = (TextView) expMonthSpn.getSelectedView();
            tv.setError("Invalid");
            isValidated = false;
        }


        if (TextUtils.isEmpty(expYear)) {
            TextView tv = (TextView) expYearSpn.getSelectedView();
            tv.setError("Invalid");
            isValidated = false;
        }

        if (cvv.length() < 1) {
            cardVerificationEt.setError("Invalid");
            isValidated = false;
        } else {
            cardVerificationEt.setError(null);
        }


        return isValidated;
    }

    /*REQ_CODE_EDIT_BILLING_INFO*/
    private void EditBillingInfo() {
        // Nothing is sent when any check fails; the field errors set by isValidated are the only
        // feedback.
        if (isValidated()) {
            // The query string comes from getEditBillingInfoParams, while every form value, the
            // device id and the auth token go in the POST body.
            List<NameValue> postParams = HTTPRequest.getEditBillingInfoParams();
            String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

            String url = "https://www.listen-app.example/index.php?" + URLConnector.toGetURLString(postParams);
            List<NameValue> params = new ArrayList<>();
            params.add(new NameValue("zip", zip));
            params.add(new NameValue("exp_month", expMonth));
            params.add(new NameValue("exp_year", expYear));
            params.add(new NameValue("card_number", creditCard));
            params.add(new NameValue("cvv", cvv));
            params.add(new NameValue("device_id", deviceId));
            params.add(new NameValue("auth_token", user.authToken));
            URLConnector connector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
            // The reply returns through onResponse under REQ_CODE_EDIT_BILLING_INFO.
            connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_EDIT_BILLING_INFO, url, "post", false, params, this);
        }

    }

    /**
     * Only the zip comes from the server user; the card fields and spinners keep what the user
     * entered or selected.
     */
    private void setUserDetails(User user) {
        zipEt.setText(user.zip);

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.exp_month_biil_info_spn:
                // The first spinner entry means no month chosen
                switch (parent.getSelectedItemPosition() - 1) {
                    // Subtracting one maps spinner positions to cases: position 0 gives -1 and an
                    // empty month, and position 3 gives case 2 and "03". A position above 12 hits
                    // default and keeps the previous expMonth.
                    case -1:
                        expMonth = "";
                        break;

                    case 0:
                        expMonth = "01";
                        break;

                    case 1:
                        expMonth = "02";
                        break;

                    case 2:
                        expMonth = "03";
                        break;

                    case 3:
                        expMonth = "04";
                        break;

                    case 4:
                        expMonth = "05";
                        break;

                    case 5:
                        expMonth = "06";
                        break;

                    case 6:
                        expMonth = "07";
                        break;

                    case 7:
                        expMonth = "08";
                        break;

                    case 8:
                        expMonth = "09";
                        break;

                    case 9:
                        expMonth = "10";
                        break;

                    case 10:
                        expMonth = "11";
                        break;

                    case 11:
                        expMonth = "12";
                        break;

                    default:
                        break;
                }
                break;

            case R.id.exp_year_biil_info_spn:
                // The test is true only at position 0, which gives an empty year; any other
                // position uses the item's own text.
                if (parent.getSelectedItemPosition() - 1 == -1) {
                    expYear = "";
                } else {
                    expYear = parent.getSelectedItem().toString();
                }
                break;
            default:
                break;
        }
    }

    /**
     * A cancelled request leaves the form as it was.
     */
    @Override
    public void onCancel(boolean cancelled) {
    }

    /**
     * When nothing is selected, expMonth and expYear keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
