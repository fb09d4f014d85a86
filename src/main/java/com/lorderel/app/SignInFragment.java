/*
 * Shows the email and password sign-in screen, checks the input locally, posts a login request
 * and, on success, stores the returned user and its auth token before moving to the next screen.
 * The arguments read in onCreateView record where the user came from (purchase, library or a book
 * page), along with the book and free-list details. The same values pick the screen shown after
 * login and are forwarded to the sign-up screen so it can route the same way. The keyboard action
 * on the password field and the sign-in button both go through validateAndSignIn, which calls
 * loginInServer only when both fields pass, and the server reply comes back through onResponse.
 */
package com.lorderel.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.HTTPRequest.RequestCode;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

/**
 * Acts as the click listener for its three buttons and as the URLListener for the login request,
 * so onResponse and onCancel are called back on this instance.
 */
public class SignInFragment extends BaseFragment implements View.OnClickListener, URLConnector.URLListener {

    public static final String TAG = "SignInFragment";
    private EditText emailEt, passwordEt;
    private Button SigninBtn, signUpBtn, forgotPasswordBtn;

    private Context context;

    /**
     * Origin flags taken from the arguments. Purchase is checked first everywhere. After that, the
     * sign-up button checks the book page before the library, while onResponse checks the library
     * before the book page.
     */
    private boolean isFromPurchase, isFromLibrary, isFromBookDescPage;
    private BrowseBookModel browseBook;
    private boolean isAbr = false;


    /**
     * Passed through unchanged to the sign-up or book-description screen; it is false when the
     * arguments lack it.
     */
    private boolean initiateFreeBookPurchase = false;

    /**
     * Read once from Settings.Secure.ANDROID_ID in onCreateView and sent as device_id with each
     * login request.
     */
    private String deviceId = null;

    /**
     * Forwarded only when it equals "public", ignoring case; otherwise the key is left out of the
     * next screen's arguments.
     */
    private String freeListType;



    public static SignInFragment newInstance(){
        SignInFragment fragment = new SignInFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sign_in, container, false);
        context = root.getContext();

        emailEt = (EditText) root.findViewById(R.id.email_signin_et);
        passwordEt = (EditText) root.findViewById(R.id.password_et);

        SigninBtn = (Button) root.findViewById(R.id.signin_btn);
        signUpBtn = (Button) root.findViewById(R.id.sign_up_here_btn);
        forgotPasswordBtn = (Button) root.findViewById(R.id.forgot_pwd_btn);

        emailEt.setTypeface(Config.Arial(context));
        passwordEt.setTypeface(Config.Arial(context));

        passwordEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // Fires on an Enter key-down from a hardware key or on the IME Go action.
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndSignIn();
                }
                return false;
            }
        });

        SigninBtn.setOnClickListener(this);
        signUpBtn.setOnClickListener(this);
        forgotPasswordBtn.setOnClickListener(this);

        getABNActionBar(root).setTitle(R.string.please_signin, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        // Arguments are optional. With none, every flag stays false and browseBook stays null, so
        // a successful login goes to MyAccountFragment.
        Bundle args = getArguments();

        if (args != null) {
            isFromPurchase = args.getBoolean("isFromPurchase", false);
            browseBook = (BrowseBookModel) args.getSerializable("BrowseBook");
            isAbr = args.getBoolean("isAbr");
            isFromLibrary = args.getBoolean("isFromLibrary", false);
            isFromBookDescPage = args.getBoolean("isFromBookDescPage", false);
            freeListType = args.getString("freeListType");

            initiateFreeBookPurchase = args.getBoolean("initiateFreeBookPurchase", false);
        }

        deviceId =  Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(emailEt, InputMethodManager.SHOW_IMPLICIT);
        emailEt.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus is cleared first and then requested again inside a posted Runnable, so the focus
        // request and the keyboard call run later on the UI thread, once the view is attached.
        emailEt.clearFocus();
        emailEt.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) emailEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailEt, InputMethodManager.SHOW_IMPLICIT);
                emailEt.requestFocus();
            }
        });


        // A second keyboard request 500 ms later; it leaves focus as it is.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) emailEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(emailEt, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard so it does not stay open after this screen stops.
        Config.hideKeyboard(emailEt.getContext(), emailEt);
    }

    @Override
    public void onClick(View v) {
        // Any button press closes the keyboard first, using the password field's window.
        Config.hideKeyboard(context, passwordEt);

        switch (v.getId()) {
            case R.id.signin_btn:
                validateAndSignIn();
                break;
            case R.id.sign_up_here_btn:
                // Forwards the same origin flags and book to SignUpFragment, so that after it
                // signs up and logs in it routes to the screen this fragment would have chosen.
                if (isFromPurchase) {
                    Bundle args = new Bundle();
                    args.putSerializable("BrowseBook", browseBook);
                    args.putBoolean("isFromPurchase", true);
                    args.putBoolean("isAbr", isAbr);

                    showFragment("SignUpFragment", args);
                } else if (isFromBookDescPage) {
                    Bundle args = new Bundle();
                    args.putSerializable("BrowseBook", browseBook);
                    args.putBoolean("isFromBookDescPage", true);

                    if("public".equalsIgnoreCase(freeListType)){
                        args.putString("freeListType" ,  freeListType);
                    }

                    args.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);

                    showFragment("SignUpFragment", args);
                } else if (isFromLibrary) {
                    Bundle args = new Bundle();
                    args.putBoolean("isFromLibrary", isFromLibrary);
                    showFragment("SignUpFragment", args);
                } else {
                    showFragment("SignUpFragment");
                }

                break;
            case R.id.forgot_pwd_btn:
                showFragment("ForgotPasswordFragment");
                break;
        }
    }

    /**
     * Validation stops at the first failing field and marks only that field; a field that passes
     * has its error cleared. Both values are trimmed first, so a password typed as " abcdefg "
     * counts as 7 characters and is rejected, while "abcdefgh" passes.
     */
    private void validateAndSignIn() {
        String email = emailEt.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailEt.setError("Invalid");
            return;
        } else {
            emailEt.setError(null);
        }
        String pwd = passwordEt.getText().toString().trim();
        if (pwd.length() < 8) {
            passwordEt.setError("Invalid");
            return;
        } else {
            passwordEt.setError(null);
            loginInServer(email, pwd);
        }
    }

    /**
     * The URL is built from the base query parameters and device_id before email and password are
     * appended, so the credentials are not in the URL string. They reach the connector only
     * through the parameter list passed with the "post" method.
     */
    private void loginInServer(String email, String pwd) {

        RequestCode requestCode = RequestCode.REQ_CODE_LOGIN;
        List<NameValue> nvPairList = HTTPRequest.getBaseQueryParams(requestCode);
        nvPairList.add(new NameValue("device_id",deviceId));

        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(nvPairList);
        nvPairList.add(new NameValue("email", email));
        nvPairList.add(new NameValue("password", pwd));
        // A new progress dialog is created for each request and handed to the connector; the reply
        // arrives in onResponse as REQ_CODE_LOGIN.
        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(requestCode, url, "post", false, nvPairList, SignInFragment.this);
    }

    @Override
    public void onResponse(RequestCode requestCode, String response) {
        // The reply can arrive after the fragment has been removed; this check keeps getActivity
        // and the fragment changes below from running on a detached fragment.
        if(!isAdded()) return;
        switch (requestCode) {
            case REQ_CODE_LOGIN:
                UserParser userParser = new UserParser();
                // On success the user is persisted and its token is set on HTTPRequest before any
                // navigation, so the token is in place before the next screen loads.
                if (userParser.parse(response)) {
                    User objUser = userParser.getUser();
                    objUser.persist(getActivity());
                    HTTPRequest.setAuthToken(objUser.authToken);
                    if (isFromPurchase) {
                        Bundle args = new Bundle();
                        args.putSerializable("BrowseBook", browseBook);
                        args.putBoolean("isAbr", isAbr);

                        setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
                        showFragment("BillingInfoFragment", args);
                    } else if (isFromLibrary) {
                        setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                        showFragment("MyLibraryFragment");
                    } else if (isFromBookDescPage) {
                        Bundle args = new Bundle();
                        args.putSerializable("BrowseBook", browseBook);

                        if("public".equalsIgnoreCase(freeListType)){
                            args.putString("freeListType" ,  freeListType);
                        }

                        args.putBoolean("initiateFreeBookPurchase", initiateFreeBookPurchase);

                        setCurrentTab(HomeActivity.TAB_INDEX_BROWSE);
                        showFragment("BrowseBookDescFragment", args);
                    } else {
                        showFragment("MyAccountFragment");
                    }
                } else {
                    // Error messages are joined with no separator and the result is trimmed; an
                    // empty error list shows the dialog with an empty message.
                    String errors = "";
                    for (String error : userParser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.sign_in_error, errors.trim());
                }
                break;
        }
    }

    /**
     * Sign-in keeps no in-flight flag, so there is nothing to reset on cancel.
     */
    @Override
    public void onCancel(boolean isOnCreateView) {

    }
}
