/*
 * Sends a forgot-password request for an entered email address and reports the server's answer. A
 * submit click builds a User and validates the address; a valid address is posted through
 * URLConnector together with the user's auth token and the device's Android id, and this fragment
 * acts as the listener. onResponse then either shows a success dialog and moves to the account
 * screen, or shows the errors the parser collected.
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
import com.lorderel.app.util.DialogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Forget password screen to send forgot email request */
public class ForgotPasswordFragment extends BaseFragment implements URLConnector.URLListener {
	public static final String TAG = "ForgotPasswordFragment";

	private EditText emailEt;
	private Button etSubmit;
	private Context context;
	private User user;

	public ForgotPasswordFragment() {
	}

	public static ForgotPasswordFragment newInstance() {
		ForgotPasswordFragment fragment = new ForgotPasswordFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_forgot_pwd, container, false);
		context = rootView.getContext();
		emailEt = (EditText) rootView.findViewById(R.id.email_forgot_pwd_et);
		etSubmit = (Button) rootView.findViewById(R.id.submit_btn);
		emailEt.setTypeface(Config.Arial(context));
		etSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new User is built on every click and before validation, because callForgotPwd
				// reads its authToken.
				user = new User(context);
				validateForgotPwd();
			}
		});
		Config.showKeyboard(context);
		getABNActionBar(rootView).setTitle(R.string.forgot_pwd, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popFragment();
			}
		});
		return rootView;
	}

	/*
	 * 1.To check the validation. 2.To call the service
	 */
	private void validateForgotPwd() {
		boolean isInvalidForgotPwd = false;
		String email = emailEt.getText().toString().trim();
		// The trimmed text is checked against the platform email pattern. An empty field fails the
		// check and gets the error, so no request is sent.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			emailEt.setError("Invalid");
			isInvalidForgotPwd = true;
		} else {
			emailEt.setError(null);
		}

		if (!isInvalidForgotPwd) {
			callForgotPwd(email);
		}
	}

	private void callForgotPwd(String email) {
		String url = "https://www.service.example/index.php?" + URLConnector.toGetURLString(HTTPRequest.getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_FORGOT_PWD));
		String device_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		List<NameValue> nameValues = new ArrayList<NameValue>();
		nameValues.add(new NameValue("email", email));
		// A missing token is sent as an empty string, so the parameter is always present in the
		// request.
		nameValues.add(new NameValue("authtoken", user.authToken != null ? user.authToken : ""));
		nameValues.add(new NameValue("device_id", device_id));

		// The request runs asynchronously behind a progress dialog, and its result returns through
		// onResponse or onCancel.
		new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0)).executeAsync(HTTPRequest.RequestCode.REQ_CODE_FORGOT_PWD, url, "post",
				false, nameValues, this);
	}

	@Override
	public void onResponse(HTTPRequest.RequestCode reqCode, String response) {
		Config.hideKeyboard(context, emailEt);
		// The reply can arrive after the fragment has been detached, and in that case nothing is
		// shown. The keyboard is already hidden before this check.
		if (!isAdded()) {
			return;
		}
		switch (reqCode) {

		case REQ_CODE_FORGOT_PWD:
			BaseParser parser = new BaseParser();
			if (parser.parse(response)) {
				DialogUtil.showOkDialog(context, R.string.forgot_pwd, R.string.forgot_pwd_success);
				showFragment("MyAccountFragment");
			} else {
				String errors = "";
				// Error strings are joined with no separator and trimmed only at the ends, so "Bad
				// email." and "Try again." are shown as "Bad email.Try again.".
				Iterator iterator = parser.getErrors().iterator();
				while (iterator.hasNext()) {
					errors += (String) iterator.next();
				}
				DialogUtil.showOkDialog(context, R.string.forgot_pwd, errors.trim());
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCancel(boolean reqCodeCancelled) {
	}
}
