/*
 * Collects first name, last name, email and the password twice, checks them locally and registers
 * the account on the server. It then logs in with the same email and password and routes the way
 * the sign-in screen does. validateAndSignUp builds the User kept in the user field, and
 * signUpInServer posts it, with signingUp blocking overlapping requests. onResponse handles both
 * request codes: a successful REQ_CODE_SIGNUP starts loginInServer, and a successful
 * REQ_CODE_LOGIN stores the user and token and picks the next screen from the origin flags read in
 * onCreateView. Each sign-up reply logs one registration success or failure.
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
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.UserParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

/**
 * Registered as the URLListener for both the sign-up request and the follow-up login request, so
 * one onResponse sees both replies.
 */
public class SignUpFragment extends BaseFragment implements URLConnector.URLListener {

    public static final String TAG = "SignUpFragment";

    private EditText firstNameEt, lastNameEt, emailEt, passwordEt, retypePwdEt;
    private Button signUpBtn;
    /**
     * Set by validateAndSignUp just before the sign-up request. onResponse reads its email and
     * password to log in, so it must be non-null whenever a sign-up reply arrives.
     */
    private User user;
    /**
     * Kept as a field, but a new one is created for each login reply.
     */
    private UserParser userParser;
    private boolean isFromPurchase, isFromLibrary, isFromBookDescPage;
    private BrowseBookModel browseBook;
    private boolean isAbr = false;

    private boolean initiateFreeBookPurchase = false;

    /**
     * True from the moment a sign-up request is sent until its reply or cancellation, so repeated
     * taps or Go actions send at most one sign-up request at a time.
     */
    private boolean signingUp = false;

    private Context context;

    private String freeListType;

    public static SignUpFragment newInstance(){
        SignUpFragment fragment = new SignUpFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sign_up, container, false);
        context = root.getContext();

        firstNameEt = (EditText) root.findViewById(R.id.first_name_et);
        lastNameEt = (EditText) root.findViewById(R.id.last_name_et);
        emailEt = (EditText) root.findViewById(R.id.email_signup_et);
        passwordEt = (EditText) root.findViewById(R.id.password_signup_et);
        retypePwdEt = (EditText) root.findViewById(R.id.retype_pwd_signup_et);
        signUpBtn = (Button) root.findViewById(R.id.sign_up_btn);

        firstNameEt.setTypeface(Config.Arial(context));
        lastNameEt.setTypeface(Config.Arial(context));
        emailEt.setTypeface(Config.Arial(context));
        passwordEt.setTypeface(Config.Arial(context));
        retypePwdEt.setTypeface(Config.Arial(context));

        // Go or Enter on the last field submits the form; returning false lets normal editor
        // handling continue.
        retypePwdEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                if ((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || actionId == EditorInfo.IME_ACTION_GO) {
                    validateAndSignUp();
                }
                return false;
            }
        });

        Bundle args = getArguments();

        // Uses the same keys that SignInFragment forwards. Any missing flag is false, and
        // browseBook and freeListType stay null.
        if (args != null) {
            isFromPurchase = args.getBoolean("isFromPurchase", false);
            isFromLibrary = args.getBoolean("isFromLibrary", false);
            browseBook = (BrowseBookModel) args.getSerializable("BrowseBook");
            isAbr = args.getBoolean("isAbr");
            isFromBookDescPage = args.getBoolean("isFromBookDescPage", false);

            freeListType = args.getString("freeListType");

            initiateFreeBookPurchase = args.getBoolean("initiateFreeBookPurchase", false);
        }

        signUpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSignUp();
            }
        });

        getABNActionBar(root).setTitle(R.string.sign_up, null).setLeft(R.drawable.back_icon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popFragment();
            }
        });

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(firstNameEt, InputMethodManager.SHOW_IMPLICIT);
        firstNameEt.requestFocus();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus and keyboard for the first-name field are requested again on resume, first through
        // a posted Runnable and then through a keyboard-only retry after 500 ms.
        firstNameEt.clearFocus();
        firstNameEt.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) firstNameEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(firstNameEt, InputMethodManager.SHOW_IMPLICIT);
                firstNameEt.requestFocus();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) firstNameEt.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(firstNameEt, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 500);
    }

    /**
     * Fields are checked in screen order; the first failure sets an error on that field and
     * returns without sending a request. All values are trimmed, so a first name made only of
     * spaces has length 0 and fails. The retype check compares the trimmed texts exactly:
     * "password1" and "password1 " match, but "password1" and "Password1" do not.
     */
    private void validateAndSignUp() {
        String fname = firstNameEt.getText().toString().trim();
        if (fname.length() < 1) {
            firstNameEt.setError("Invalid");
            return;
        } else {
            firstNameEt.setError(null);
        }
        String lname = lastNameEt.getText().toString().trim();
        if (lname.length() < 1) {
            lastNameEt.setError("Invalid");
            return;
        } else {
            lastNameEt.setError(null);
        }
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
        }
        String pwd2 = retypePwdEt.getText().toString().trim();
        // The length test repeats the earlier check, so at this point only the match decides. A
        // mismatch is shown on the password field, not on the retype field.
        if (pwd.length() >= 8 && pwd2.equals(pwd)) {
            passwordEt.setError(null);
            // The User holds the trimmed password, which is later sent as both password and
            // confirm_password.
            user = new User(fname, lname, email, pwd);
            signUpInServer(user);
        } else {
            passwordEt.setError("Invalid");
            return;
        }

    }

    private void signUpInServer(User user) {
        // Cleared when a REQ_CODE_SIGNUP response arrives or the request is cancelled.
        if (signingUp) return;
        signingUp = true;
        RequestCode requestCode = RequestCode.REQ_CODE_SIGNUP;
        List<NameValue> nvPairList = HTTPRequest.getBaseQueryParams(requestCode);
        // The URL holds only the base query parameters. The form fields are appended to the list
        // afterwards, so they are not part of the URL string.
        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(nvPairList);

        nvPairList.add(new NameValue("email", user.email));
        nvPairList.add(new NameValue("password", user.password));
        // Repeats the already matched password rather than reading the retype field again.
        nvPairList.add(new NameValue("confirm_password", user.password));
        nvPairList.add(new NameValue("last_name", user.last_name));
        nvPairList.add(new NameValue("first_name", user.first_name));
        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(requestCode, url, "post", false, nvPairList, SignUpFragment.this);
    }

    @Override
    public void onCancel(boolean isOnCreateView) {
        // Clearing the flag lets the user submit again after a cancelled request.
        signingUp = false;
    }

    @Override
    public void onResponse(RequestCode requestCode, String response) {
        // Replies that arrive after the fragment is detached are dropped before any case runs, so
        // signingUp keeps its current value for them.
        if(!isAdded()) return;
        // Shared by both cases and starts empty on each reply, so messages never carry over from
        // one reply to the next.
        String errors = "";
        switch (requestCode) {
            case REQ_CODE_SIGNUP:
                // Cleared before parsing so that after a failed sign-up the user can correct the
                // form and send it again.
                signingUp = false;
                BaseParser parser = new BaseParser();
                if (parser.parse(response)) {
                    // Logs in with the same credentials; that reply comes back here as
                    // REQ_CODE_LOGIN.
                    loginInServer(user.email, user.password);

                    FabricLogManager.logRegistration(true);
                } else {

                    for (String error : parser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.edit_account_dtls, errors.trim());

                    FabricLogManager.logRegistration(false);
                }
                break;
            case REQ_CODE_LOGIN:
                userParser = new UserParser();
                if (userParser.parse(response)) {
                    User objUser = userParser.getUser();
                    objUser.persist(getActivity());
                    HTTPRequest.setAuthToken(objUser.authToken);
                    // Routing matches SignInFragment.onResponse. Purchase goes to billing on the
                    // Browse tab and library goes to MyLibraryFragment. A book page goes back to
                    // BrowseBookDescFragment with the same book, and anything else goes to
                    // MyAccountFragment.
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
                    // Login errors are joined without separators and shown under the sign-up
                    // title. In this class a login reply only follows a successful sign-up.
                    for (String error : userParser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.sign_up, errors.trim());
                }
                break;
        }
    }

    private void loginInServer(String email, String pwd) {

        // The device id is read at login time here, while SignInFragment reads it in onCreateView.
        String deviceId =  Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        RequestCode requestCode = RequestCode.REQ_CODE_LOGIN;
        List<NameValue> nvPairList = HTTPRequest.getBaseQueryParams(requestCode);
        nvPairList.add(new NameValue("device_id",deviceId));
        String url = "https://www.bookstore.example/index.php?" + URLConnector.toGetURLString(nvPairList);
        nvPairList.add(new NameValue("email", email));
        nvPairList.add(new NameValue("password", pwd));
        URLConnector urlConnector = new URLConnector(getActivity(), DialogUtil.createProgressDialog(getActivity(), 0));
        urlConnector.executeAsync(requestCode, url, "post", false, nvPairList, SignUpFragment.this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the keyboard through the first-name field's window when the screen stops.
        Config.hideKeyboard(getContext(), firstNameEt);
    }
}
