/*
 * Shows a contact form prefilled with the stored user's email and full name. Four subject labels
 * act as a single-choice picker, with a tick icon marking the chosen one. The fragment is the
 * click listener for all five views. A subject tap records that label's trimmed text in
 * selectedSubject. The submit tap validates email and name, then posts the message through
 * URLConnector. The reply returns to onResponse, where BaseParser chooses between a success dialog
 * followed by navigation to the account screen, and an error dialog listing the parser's messages.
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
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactUsFragment extends BaseFragment implements URLConnector.URLListener, View.OnClickListener {
    public static final String TAG = "ContactUsFragment";

    private Context context;

    /**
     * Subject labels; after any subject tap, only the last one tapped shows the tick.
     */
    private TextView subDownloadingTv, subSignInTroubleTv, subAppCorrectionTv, subOtherTv;
    private Button submitBtn;
    private EditText emailEt, nameEt, messageEt;
    /**
     * Null until a subject label is tapped; afterwards it holds that label's trimmed text and is
     * sent as the "subject" field.
     */
    private String selectedSubject;
    private User user;

    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        context = view.getContext();

        // Loaded once when the view is built; both the prefill below and the auth token in
        // makeContact come from this instance.
        user = new User(context);

        subDownloadingTv = (TextView) view.findViewById(R.id.sub_dwnloading_tv);
        subSignInTroubleTv = (TextView) view.findViewById(R.id.sub_signin_trouble_tv);
        subAppCorrectionTv = (TextView) view.findViewById(R.id.sub_app_correction_tv);
        subOtherTv = (TextView) view.findViewById(R.id.sub_other_tv);
        emailEt = (EditText) view.findViewById(R.id.email_contact_et);
        nameEt = (EditText) view.findViewById(R.id.name_contact_et);
        messageEt = (EditText) view.findViewById(R.id.message_contact_et);
        submitBtn = (Button) view.findViewById(R.id.submit_contact_btn);

        emailEt.setTypeface(Config.Arial(context));
        nameEt.setTypeface(Config.Arial(context));
        messageEt.setTypeface(Config.Arial(context));

        subDownloadingTv.setOnClickListener(this);
        subSignInTroubleTv.setOnClickListener(this);
        subAppCorrectionTv.setOnClickListener(this);
        subOtherTv.setOnClickListener(this);
        submitBtn.setOnClickListener(this);


        // First and last name are each trimmed and joined by one space, so "Ann " and "Lee"
        // prefill as "Ann Lee".
        emailEt.setText(user.email.trim());
        nameEt.setText(user.firstName.trim() + " " + user.lastName.trim());
        getABNActionBar(view)
                .setTitle(R.string.contact_us, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popFragment();
                    }
                });

        return view;
    }

    /**
     * Removes every compound drawable from the four labels, so a tap can then put the tick on
     * exactly one.
     */
    private void deselectAllSubject() {
        subDownloadingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subSignInTroubleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subAppCorrectionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        subOtherTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    // validate the email id & name
    private void validateAndMakeContact() {
        // Email is checked before name, and the first failure stops the submit; the message text
        // is not validated and may be empty.
        String email = emailEt.getText().toString().trim();
        String name = nameEt.getText().toString().trim();
        String message = messageEt.getText().toString().trim();

        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid");
            return;
        }
        emailEt.setError(null);

        // After trimming, the name needs at least one character, so a name of only spaces is
        // rejected.
        if (name.length() < 1) {
            nameEt.setError("Invalid name");
            return;
        }
        nameEt.setError(null);

        makeContact(email, name, message);
    }

    private void makeContact(String email, String name, String message) {
        // Here the device id is appended to the base query params and so travels in the URL, while
        // the form values go in the POST body.
        List<NameValue> baseParams = HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_CONTACT);
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // add device id parameter
        baseParams.add(new NameValue("device_id", deviceId));

        String apiUrl = "https://api.listening-service.example/index.php?" + URLConnector.toGetURLString(baseParams);

        // make contact request parameters
        List<NameValue> namevaluepairs = new ArrayList<NameValue>();
        namevaluepairs.add(new NameValue("message", message));
        namevaluepairs.add(new NameValue("email", email));
        namevaluepairs.add(new NameValue("subject", selectedSubject));
        namevaluepairs.add(new NameValue("name", name));
        // A missing token is sent as an empty string rather than omitted.
        namevaluepairs.add(new NameValue("authtoken", user.authToken != null ? user.authToken : ""));

        // The reply arrives in onResponse under REQ_CODE_CONTACT, with a progress dialog shown
        // meanwhile.
        new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0))
                .executeAsync(HTTPRequest.RequestCode.REQ_CODE_CONTACT, apiUrl, "post", false, namevaluepairs, this);
    }

    @Override
    public void onClick(View v) {
        // The four subject labels and the submit button all route here, and are told apart by view
        // id.
        switch (v.getId()) {
            case R.id.sub_dwnloading_tv:

                // Each subject case clears every tick first, then stores its own label text and
                // ticks only that label.
                deselectAllSubject();

                selectedSubject = subDownloadingTv.getText().toString().trim();
                subDownloadingTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;

            case R.id.sub_signin_trouble_tv:

                deselectAllSubject();

                selectedSubject = subSignInTroubleTv.getText().toString().trim();
                subSignInTroubleTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;

            case R.id.sub_app_correction_tv:

                deselectAllSubject();

                selectedSubject = subAppCorrectionTv.getText().toString().trim();
                subAppCorrectionTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;

            case R.id.sub_other_tv:

                deselectAllSubject();

                selectedSubject = subOtherTv.getText().toString().trim();
                subOtherTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_tick, 0);
                break;

            case R.id.submit_contact_btn:
                validateAndMakeContact();
                break;
        }
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String data) {
        // Skips a reply that arrives after the fragment is detached, so no dialog or navigation
        // runs on it.
        if (!isAdded())
            return;

        switch (reqCode) {
            case REQ_CODE_CONTACT:
                // contact request has been processed
                BaseParser parser = new BaseParser();
                if (parser.parse(data)) { // contact success
                    DialogUtil.showOkDialog(context, R.string.contact_us, R.string.contact_us_success);
                    showFragment("MyAccountFragment");

                } else { // contact error
                    // Error messages are concatenated with no separator and trimmed, so ["Bad
                    // email."] becomes "Bad email.".
                    String errorStr = "";
                    Iterator iterator = parser.getErrors().iterator();
                    while (iterator.hasNext()) {
                        errorStr += (String) iterator.next();
                    }
                    // The error dialog reuses the contact_us title that the success dialog also
                    // uses.
                    DialogUtil.showOkDialog(context, R.string.contact_us, errorStr.trim());
                }
                break;

            default: // other request has been processed
                // do nothing
                break;
        }
    }

    /**
     * Cancellation and timeout are ignored; the entered form values stay.
     */
    @Override
    public void onCancel(boolean isServerTimeout) {

    }
}
