/*
 * Shows the user's billing history in a list that is fetched from the shop server each time the
 * view is created. onCreateView builds a header whose back button pops the fragment, binds the
 * adapter to the current list and starts a POST request through URLConnector, which shows a
 * progress dialog meanwhile. onResponse parses the reply. On success it replaces the adapter's
 * list; otherwise it shows the parser's errors in an OK dialog.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.BillingHistoryAdapter;
import com.lorderel.app.model.BillingHistoryModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BillingHistoryParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

public class BillingHistoryFragment extends BaseFragment implements URLConnector.URLListener {

    public final static String TAG = "BillingHistoryFragment";
    private Context context;
    private ListView billingHistoryLv;
    private BillingHistoryAdapter billingHistoryAdapter;
    private List<BillingHistoryModel> lstBillingHistory;
    private User user;

    public static BillingHistoryFragment newInstance() {
        BillingHistoryFragment fragment = new BillingHistoryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_billing_history, container, false);
        context = view.getContext();
        user = new User(context);
        billingHistoryLv = view.findViewById(R.id.billing_history_lv);
        getABNActionBar(view).setTitle(R.string.billing_history, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });
        billingHistoryAdapter = new BillingHistoryAdapter(context);
        billingHistoryLv.setAdapter(billingHistoryAdapter);
        // This binds whatever list an earlier response left in the field; on a first creation the
        // field has not been filled yet.
        billingHistoryAdapter.setList(lstBillingHistory);
        GetBillingHistory();
        return view;
    }

    private void GetBillingHistory() {
        // Only the base parameters for the billing-history request code go in the query string.
        // The token and device id follow in the POST body.
        String sbILSUrl = "https://www.shop.example/index.php" + "?" + URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_BILLING_HISTORY));
        List<NameValue> nameValues = new ArrayList<>();
        String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        // A missing token is sent as an empty value rather than left out.
        nameValues.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        nameValues.add(new NameValue("device_id", deviceId));
        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_BILLING_HISTORY, sbILSUrl, "post", false, nameValues, this);
    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        // The response can arrive after the fragment has been detached, and the context, adapter
        // and dialog below need an attached fragment.
        if (!isAdded()) {
            return;
        }
        String errorsString = "";
        switch (requestCode) {
            case REQ_CODE_BILLING_HISTORY:
                BillingHistoryParser billingHistoryParser = new BillingHistoryParser();
                if (billingHistoryParser.parse(response)) {
                    lstBillingHistory = billingHistoryParser.getBillingHistories();
                    billingHistoryAdapter.setList(lstBillingHistory);
                } else {
                    for (String error : billingHistoryParser.getErrors()) {
                        errorsString += error;
                    }
                    // Errors are joined with no separator and trimmed, and the fallback text is
                    // used if nothing remains. For example, one error "Session expired" gives
                    // "Session expired. Please contact us.", and no errors gives "Date Not
                    // Available. Please contact us."
                    errorsString = errorsString.trim().length() > 0 ? errorsString.trim() : "Date Not Available";
                    errorsString += ". Please contact us.";
                    DialogUtil.showOkDialog(context, R.string.Error, errorsString);
                }

                break;

            default:
        }
    }

    @Override
    public void onCancel(boolean isCancel) {

    }
}
