/*
 * Lets the user type a gift code and send it to the server. A tap on submit takes a fresh User,
 * validateAndRedeem rejects an empty trimmed code, and redeemOnServer builds the URL and the form
 * fields. It then sends them through URLConnector, which shows a progress dialog meanwhile.
 * URLConnector calls onResponse on this fragment: BaseParser decides between a success dialog,
 * followed by a switch to MyAccountFragment, and an error dialog listing the server's messages.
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

/**
 * Screen of the Account tab where a signed-in user enters a gift code and posts it to the
 * redeem_gift page; the server's reply comes back through onResponse.
 */
public class RedeemGiftFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "RedeemGiftFragment";

    /**
     * Taken from the inflated view and later used by the dialogs in onResponse.
     */
    private Context context;

    private EditText giftCodeEt;
    private Button submitBtn;
    /**
     * Null until the first tap on submit; redeemOnServer reads its email and authToken, so it must
     * only run after the click handler has set this.
     */
    private User user;

    public static RedeemGiftFragment newInstance() {
        return new RedeemGiftFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_redeem_gift, container, false);

        this.context = view.getContext();

        giftCodeEt = (EditText) view.findViewById(R.id.gift_code_et);
        submitBtn = (Button) view.findViewById(R.id.submit_redeem_gift_btn);

        giftCodeEt.setTypeface(Config.Arial(context));

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email and auth token sent are the ones held at submit time.
                user = new User(context);
                validateAndRedeem();
            }
        });

        getABNActionBar(view)
                .setTitle(R.string.redeem_gift, null)
                .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The back arrow leaves this screen without sending anything.
                        popFragment();
                    }
                });

        return view;
    }

    // the trimmed code must not be empty
    private void validateAndRedeem() {
        // Trimming makes a code of only spaces count as empty, and leading or trailing spaces are
        // never sent.
        String giftCode = giftCodeEt.getText().toString().trim();
        if (giftCode.length() < 1) {
            giftCodeEt.setError("Invalid code");
            return;
        }
        // Clears any error left by an earlier empty submit before the request goes out.
        giftCodeEt.setError(null);
        redeemOnServer(giftCode);
    }

    private void redeemOnServer(String giftCode) {
        // The base params go in the query string, the fields in the list sent with "post".
        String apiUrl = HTTPRequest.SERVICE_BASE_URL + "?" + URLConnector.toGetURLString(HTTPRequest.getRedeemGiftParams());

        // The device's ANDROID_ID, sent as device_id with every redeem.
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        List<NameValue> namevaluepairs = new ArrayList<NameValue>();
        namevaluepairs.add(new NameValue("email", user.email));
        namevaluepairs.add(new NameValue("gift_code", giftCode));
        // A missing token is sent as an empty value, not left out.
        namevaluepairs.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        namevaluepairs.add(new NameValue("device_id", deviceId));

        // Passing this as the listener is what routes the reply to onResponse with
        // REQ_CODE_REDEEM_GIFT.
        new URLConnector(
                getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0))
                .executeAsync(
                        HTTPRequest.RequestCode.REQ_CODE_REDEEM_GIFT,
                        apiUrl, "post", false, namevaluepairs, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode reqCode, String data) {
        // The reply can arrive after the fragment has been detached.
        if (!isAdded())
            return;

        switch (reqCode) {
            case REQ_CODE_REDEEM_GIFT:
                BaseParser parser = new BaseParser();
                // parse returns true when the reply reports success; otherwise the messages come
                // from getErrors.
                if (parser.parse(data)) {
                    DialogUtil.showOkDialog(context, R.string.redeem_gift, R.string.redeem_gift_success);
                    // The success dialog is shown first, then the screen switches to
                    // MyAccountFragment by its name.
                    showFragment("MyAccountFragment");
                } else {
                    // Server errors are joined with no separator, then the outer whitespace is
                    // trimmed.
                    String errorStr = "";
                    Iterator iterator = parser.getErrors().iterator();
                    while (iterator.hasNext()) {
                        errorStr += (String) iterator.next();
                    }
                    // For example, errors " Code used." and "Try again." give "Code used.Try
                    // again.".
                    DialogUtil.showOkDialog(context, R.string.Error, errorStr.trim());
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCancel(boolean isServerTimeout) {

    }
}
