/*
 * Fetches a server-provided HTML text and shows it in a single TextView, with a back button in the
 * action bar that pops the fragment. onCreateView sets the context, user and view references
 * before it starts the request, so all three are ready when onResponse runs. The reply is parsed
 * and then either rendered as HTML or turned into an OK dialog listing the parser's errors.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

public class WhatIsABNFragment extends BaseFragment implements URLConnector.URLListener {
	private TextView whatIsABNtv;
	private Context context;
	private User user;
	public static final String TAG = "WhatIsABNFragment";

	public static WhatIsABNFragment newInstance() {
		return new WhatIsABNFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_what_is_abn, container, false);
		context = view.getContext();
		user = new User(context);
		whatIsABNtv = (TextView) view.findViewById(R.id.what_is_abn_tv);

		getABNActionBar(view).setTitle(R.string.what_is_audiobook, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popFragment();
			}
		});
		getWhatIsABN();

		return view;
	}

	private void getWhatIsABN() {
		List<NameValue> queryparams = HTTPRequest.getWhatIsABNQueryParams();
		// The device's ANDROID_ID and the stored auth token go with the request. A null token is
		// sent as an empty value rather than dropped, so the parameter is always present.
		String deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		queryparams.add(new NameValue("device_id", deviceId));

		String authToken = user.authToken != null ? user.authToken : "";
		queryparams.add(new NameValue("auth_token", authToken));

		URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
		urlConnector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_WHAT_IS_ABN, "https://www.store.example/index.php", "get", false, queryparams, this);
	}

	@Override
	public void onResponse(HTTPRequest.RequestCode requestCode, String resp) {
		// The reply can arrive after the fragment was detached. Returning here keeps the code from
		// touching the views and stored context of a fragment that is no longer shown.
		if (!isAdded()) {
			return;
		}
		switch (requestCode) {
			case REQ_CODE_WHAT_IS_ABN: {
				BaseParser baseParser = new BaseParser();
				if (baseParser.parse(resp)) {
					whatIsABNtv.setText(Html.fromHtml(baseParser.getResponse()));
				} else {
					String errorString = "";
					// Errors are joined with no separator and then trimmed, so ["Bad ", "token "]
					// gives "Bad token".
					for (String error : baseParser.getErrors()) {
						errorString = errorString + error;
					}
					DialogUtil.showOkDialog(context, R.string.what_is_audiobook, errorString.trim());
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onCancel(boolean isAuthenticationDone) {
	}
}
