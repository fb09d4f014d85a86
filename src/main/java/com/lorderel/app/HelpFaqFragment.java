/*
 * Shows a list of help questions and answers fetched from the server. Creating the view sets up
 * the action bar with a back button and at once sends an asynchronous GET carrying the device's
 * Android ID and the user's auth token. The answer comes back through onResponse: a parsed list
 * gets a new adapter, and a failed parse shows the parser's errors in a dialog. Both request codes
 * are handled the same way.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorderel.app.adapter.HelpFaqAdapter;
import com.lorderel.app.model.HelpFaqModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.HelpFaqParser;
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Help faq fragment with a list of questions and answer
 */

public class HelpFaqFragment extends BaseFragment implements URLConnector.URLListener {
    public static final String TAG = "HelpFaqFragment";
    private Context context;
    private ListView HelpLv;
    private ArrayList<HelpFaqModel> helpFaqList;
    private HelpFaqAdapter helpFaqAdapter;
    private User user;

    public static HelpFaqFragment newInstance() {
        HelpFaqFragment fragment = new HelpFaqFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help, container, false);
        // Taken from the inflated view and kept, because onResponse later needs it for the adapter
        // and the error dialog.
        context = view.getContext();
        // Must be loaded before getHelpFAQ runs, since the request reads its auth token.
        user = new User(context);
        HelpLv = (ListView) view.findViewById(R.id.help_faq_lv);


        getABNActionBar(view).setTitle(R.string.help_faq, null)
                             .setLeft(R.drawable.back_icon, new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     popFragment();
                                 }
                             });

        // Runs on every view creation, so coming back to this screen from the back stack fetches
        // the list again.
        getHelpFAQ();

        return view;
    }


    /**
     * Works like getHelpFAQ but starts from the Nook query parameters and tags the call
     * REQ_CODE_GET_FAQ_NOOK. onResponse parses and shows that answer exactly as it does the normal
     * one.
     */
    private void getNOOKHelpFAQ(){
        List<NameValue> params = HTTPRequest.getNookFaqQueryParams();

        String androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        params.add(new NameValue("device_id",androidId));

        // A missing token is sent as an empty string, so the auth_token parameter is always in the
        // query.
        String authToken = "";
        if(user.authToken != null)
            authToken = user.authToken;

        params.add(new NameValue("auth_token",authToken));


        // This fragment is passed as the listener, so the result arrives in onResponse or
        // onCancel.
        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_FAQ_NOOK, "https://www.shop.example/index.php",
                "get", false, params, this);
    }


    private void getHelpFAQ() {
        // The base parameter list is extended in place with device_id and auth_token, so it must
        // be a modifiable list.
        List<NameValue> params = HTTPRequest.getFaqQueryParams();

        String androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        params.add(new NameValue("device_id",androidId));

        String authToken = "";
        if(user.authToken != null)
            authToken = user.authToken;

        params.add(new NameValue("auth_token",authToken));

        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_GET_FAQ, "https://www.shop.example/index.php",
                "get", false, params, this);
    }

    /**
     * A cancelled request leaves whatever list is already shown.
     */
    @Override
    public void onCancel(boolean isBack) {

    }

    @Override
    public void onResponse(HTTPRequest.RequestCode requestCode, String response) {
        // Drops answers that arrive after the fragment has left its activity, so no adapter or
        // dialog is touched for a screen that is gone.
        if(!isAdded())
            return;

        HelpFaqParser helpFaqParser;

        switch (requestCode) {
            case REQ_CODE_GET_FAQ:
                helpFaqParser = new HelpFaqParser();
                if (helpFaqParser.parse(response)) {
                    // The cast assumes the parser hands back an ArrayList; any other List type
                    // throws ClassCastException here.
                    helpFaqList = (ArrayList<HelpFaqModel>) helpFaqParser.getFaqList();

                    // Each successful answer builds a new adapter, so a refetch replaces the old
                    // rows rather than adding to them.
                    helpFaqAdapter = new HelpFaqAdapter(context);
                    HelpLv.setAdapter(helpFaqAdapter);
                    helpFaqAdapter.setList(helpFaqList);
                }
                else
                    DialogUtil.showOkDialog(context, R.string.help_faq, helpFaqParser.getErrors().toString());
                break;
            case REQ_CODE_GET_FAQ_NOOK:
                helpFaqParser = new HelpFaqParser();
                if (helpFaqParser.parse(response)) {
                    helpFaqList = (ArrayList<HelpFaqModel>) helpFaqParser.getFaqList();

                    helpFaqAdapter = new HelpFaqAdapter(context);
                    HelpLv.setAdapter(helpFaqAdapter);
                    helpFaqAdapter.setList(helpFaqList);
                }
                else
                    DialogUtil.showOkDialog(context, R.string.help_faq, helpFaqParser.getErrors().toString());
                break;
        }
    }
}
