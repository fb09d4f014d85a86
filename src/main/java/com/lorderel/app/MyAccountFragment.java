/*
 * Builds the account screen, showing either a signed-out section or a signed-in section depending
 * on whether the stored User is empty. Taps on the rows open other screens by name through
 * showFragment. Sign-out and account deletion share one sequence: reset the shared media player,
 * cancel all notifications and clear the stored user preferences, then post a request through
 * URLConnector. The server's reply comes back asynchronously to onResponse, which picks the
 * handling by request code and ignores replies that arrive after the fragment is detached.
 */
package com.lorderel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorderel.app.dialog.DeleteAccountWarningDialog;
import com.lorderel.app.dialog.OkDialog;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.util.DialogUtil;

import java.util.List;

/**
 * Serves as the click listener for every row and as the URLListener for both the logout and delete
 * requests, so one callback handles the replies to both.
 */
public class MyAccountFragment extends BaseFragment implements View.OnClickListener,
        URLConnector.URLListener
{
    public static final String TAG = "MyAccountFragment";

    /**
     * Bound in onCreateView and null until it has run, so onClick and onResponse depend on the
     * view having been created.
     */
    private TextView           signInTv, signUpTv, aboutAudioBookTv, myLibraryTv, manageTv, manageClubPlanTv,
            editBillingInfoTv, billingTv, changePwdTv, editAccTv, helpTv, contactUsTv, deleteAccountTv ,redeemGiftTv, wishlistTv;

    private LinearLayout loggedInLl, loggedOutLl, deleteAccountLl,redeemGiftLl;

    /**
     * Taken from the inflated view and later passed to User and to the error dialogs.
     */
    private Context            context;
    /**
     * Rebuilt from stored preferences on each onCreateView, so the signed-in or signed-out layout
     * always reflects the state at view creation; its authToken is sent with both requests.
     */
    private User               user;
    private View               manageClubPlanSeperator, editBillingInfoSeperator;

    public MyAccountFragment()
    {
    }

    /**
     * Takes no arguments bundle, because everything the screen needs is read from User when the
     * view is created.
     */
    public static MyAccountFragment newInstance()
    {
        MyAccountFragment fragment = new MyAccountFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Passes false for attachToRoot because the fragment framework attaches the returned view
        // itself.
        View view = inflater.inflate(
                R.layout.fragment_myaccount_layout,
                container, false);
        context = view.getContext();
        user = new User(context);

        signInTv = (TextView) view.findViewById(R.id.signin_tv);
        signUpTv = (TextView) view.findViewById(R.id.signup_tv);
        aboutAudioBookTv = (TextView) view.findViewById(R.id.what_is_audiobook);
        myLibraryTv = (TextView) view.findViewById(R.id.my_library_tv);
        manageTv = (TextView) view.findViewById(R.id.manage_audiobooks_tv);
        manageClubPlanTv = (TextView) view.findViewById(R.id.manage_club_plan_tv);
        manageClubPlanSeperator = view.findViewById(R.id.manage_club_plan_seperator);
        editBillingInfoTv = (TextView) view.findViewById(R.id.edit_billing_info_tv);
        editBillingInfoSeperator = view.findViewById(R.id.edit_billing_info_seperator);
        billingTv = (TextView) view.findViewById(R.id.billing_history_tv);
        changePwdTv = (TextView) view.findViewById(R.id.change_pwd_tv);
        editAccTv = (TextView) view.findViewById(R.id.edit_account_tv);
        contactUsTv = (TextView) view.findViewById(R.id.contact_us_tv);
        helpTv = (TextView) view.findViewById(R.id.help_tv);
        deleteAccountTv = (TextView) view.findViewById(R.id.delete_account_tv);
        redeemGiftTv = (TextView) view.findViewById(R.id.redeem_gift_tv);
        wishlistTv = (TextView) view.findViewById(R.id.wishlist_tv);

        loggedInLl = (LinearLayout) view.findViewById(R.id.logged_in_ll);
        loggedOutLl = (LinearLayout) view.findViewById(R.id.logged_out_ll);
        deleteAccountLl = (LinearLayout) view.findViewById(R.id.delete_account_ll);
        redeemGiftLl = (LinearLayout) view.findViewById(R.id.redeem_gift_ll);


        // The delete and redeem rows listen on their LinearLayout containers, which is why onClick
        // matches the _ll ids for them.
        signInTv.setOnClickListener(this);
        signUpTv.setOnClickListener(this);
        aboutAudioBookTv.setOnClickListener(this);
        manageTv.setOnClickListener(this);
        manageClubPlanTv.setOnClickListener(this);
        editBillingInfoTv.setOnClickListener(this);
        billingTv.setOnClickListener(this);
        changePwdTv.setOnClickListener(this);
        editAccTv.setOnClickListener(this);
        contactUsTv.setOnClickListener(this);
        helpTv.setOnClickListener(this);
        deleteAccountLl.setOnClickListener(this);
        redeemGiftLl.setOnClickListener(this);
        wishlistTv.setOnClickListener(this);

        // The club plan row is hidden in both branches, so only the edit-billing row depends on
        // the app flavor: it stays visible only when Config.isLenderApp() is true.
        if( Config.isLenderApp() )
        {
            manageClubPlanTv.setVisibility(View.GONE);
            manageClubPlanSeperator.setVisibility(View.GONE);
        }
        else
        {
            manageClubPlanTv.setVisibility(View.GONE);
            manageClubPlanSeperator.setVisibility(View.GONE);
            editBillingInfoTv.setVisibility(View.GONE);
            editBillingInfoSeperator.setVisibility(View.GONE);
        }

        // Dismisses any soft keyboard still shown on the activity window when this screen opens.
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        getABNActionBar(view).setTitle(R.string.my_account, null);
 

        // A non-empty User counts as signed in: account rows, gift redemption and deletion are
        // shown, and the header action becomes sign out.
        if( !user.isEmpty() )
        {
            myLibraryTv.setVisibility(View.VISIBLE);
            loggedInLl.setVisibility(View.VISIBLE);
            redeemGiftLl.setVisibility(View.VISIBLE);
            loggedOutLl.setVisibility(View.GONE);
            deleteAccountLl.setVisibility(View.VISIBLE);
            // Sign-out tears down local state before the request is sent: the player is reset and
            // marked detached, notifications are cancelled and preferences are cleared, then
            // doLogout posts to the server.
            getHeader().setRightText(R.string.sign_out, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (HomeActivity.mp != null) {
                        HomeActivity.mp.reset();
                        HomeActivity.isSourceAttached = false;
                    }
                    NotificationManager notifManager = (NotificationManager) getActivity()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notifManager.cancelAll();
                    user.clearPreferance(context);
                    doLogout();

                }
            });

            // Reuses the library row as a "Signed in as" label and gives it the separator
            // background colour.
            myLibraryTv.setText("Signed in as "+user.email);
            myLibraryTv.setBackgroundColor( getResources().getColor(R.color.seperator_list) );
        }
        else
        {
            redeemGiftLl.setVisibility(View.GONE);
            myLibraryTv.setVisibility(View.GONE);
            loggedInLl.setVisibility(View.GONE);
            loggedOutLl.setVisibility(View.VISIBLE);
            deleteAccountLl.setVisibility( View.GONE );
            getHeader().setRightText(R.string.sign_in, new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    showFragment("SignInFragment");
                }
            });
        }

        return view;
    }
    /**
     * Builds the URL query from the base logout parameters only, since toGetURLString runs before
     * device_id and auth_token are appended. Those two therefore travel only in the posted
     * parameters. A null authToken is sent as an empty string. The progress dialog is handed to
     * the connector, and the reply arrives in onResponse under REQ_CODE_LOGOUT.
     */
    private void doLogout()
    {
        List<NameValue> nameValues = HTTPRequest
                .getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_LOGOUT);

        String deviceId = Settings.Secure.getString(getActivity()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        String query = URLConnector.toGetURLString(nameValues);
        String url = "https://www.bookstore.example/index.php?" + query;
        nameValues.add(new NameValue("device_id", deviceId ));
        nameValues.add(new NameValue("auth_token", ( user.authToken!=null?user.authToken:"" ) ));

        URLConnector connector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_LOGOUT, url,
                "post", false, nameValues, this);
    }


    /**
     * Mirrors doLogout with the delete-account request code. The query string again holds only the
     * base parameters, while device_id and auth_token are added to the post list afterwards.
     */
    private void doDeleteAccount() {
        List<NameValue> nameValues = HTTPRequest
                .getBaseQueryParams(HTTPRequest.RequestCode.REQ_CODE_Delete_Account);

        String deviceId = Settings.Secure.getString(getActivity()
                .getContentResolver(), Settings.Secure.ANDROID_ID);
        String query = URLConnector.toGetURLString(nameValues);
        String url = "https://www.bookstore.example/index.php?" + query;
        nameValues.add(new NameValue("device_id", deviceId));
        nameValues.add(new NameValue("auth_token", (user.authToken != null ? user.authToken : "")));

        URLConnector connector = new URLConnector(getActivity(),
                DialogUtil.createProgressDialog(getActivity(), 0));
        connector.executeAsync(HTTPRequest.RequestCode.REQ_CODE_Delete_Account, url,
                "post", false, nameValues, this);
    }





    /**
     * Dispatches on the tapped view's id. Most cases just name the fragment to show.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // Sign-up and sign-in also raise the keyboard so the form can be typed into right
            // away.
            case R.id.signup_tv:
                showFragment("SignUpFragment");
                Config.showKeyboard(getActivity());
                break;
            case R.id.signin_tv:
                showFragment("SignInFragment");
                Config.showKeyboard(getActivity());
                break;
            case R.id.what_is_audiobook:
                showFragment("WhatIsABNFragment");
                break;
            // Selects the library tab before showing the library screen.
            case R.id.my_library_tv:
                setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                showFragment("MyLibraryFragment");
                break;
            case R.id.manage_audiobooks_tv:
                setCurrentTab(HomeActivity.TAB_INDEX_MY_LIBRARY);
                showFragment("ManageAudiobookFragment");
                break;
            case R.id.manage_club_plan_tv:
                showFragment("ManageClubPlanFragment");
                break;
            case R.id.edit_billing_info_tv:
                showFragment("EditBillingInfoFragment");
                break;
            case R.id.billing_history_tv:
                showFragment("BillingHistoryFragment");
                break;
            case R.id.change_pwd_tv:
                showFragment("ChangePasswordFragment");
                break;
            case R.id.edit_account_tv:
                showFragment("EditAccountFragment");
                break;
            case R.id.help_tv:
                showFragment("HelpFaqFragment");
                break;
            case R.id.contact_us_tv:
                showFragment("ContactUsFragment");
                break;
            // Attaches the listener after show(), so it is in place before the user can pick a
            // button. Only button 0 continues, running the same teardown as sign-out and then
            // doDeleteAccount.
            case R.id.delete_account_ll:
                DeleteAccountWarningDialog dialog = new DeleteAccountWarningDialog(this.getContext());
                dialog.show();
                dialog.setOnItemSelectionListener(new DeleteAccountWarningDialog.OnItemSelectionListener() {
                    @Override
                    public void onItemSelected(int button) {// 0 confirms the deletion
                        if (button == 0) {
                            if (HomeActivity.mp != null) {
                                HomeActivity.mp.reset();
                                HomeActivity.isSourceAttached = false;
                            }
                            NotificationManager notifManager = (NotificationManager) getActivity()
                                    .getSystemService(Context.NOTIFICATION_SERVICE);
                            notifManager.cancelAll();
                            user.clearPreferance(context);
                            doDeleteAccount();
                        }
                    }
                });
                break;
            case R.id.redeem_gift_ll:
                showFragment( "RedeemGiftFragment" );
                break;
                // Has no break, so it falls into the empty default and nothing further runs.
                case R.id.wishlist_tv:
                    showFragment( "WishListFragment" );
            default:
        }
    }

    /**
     * Returns early when the fragment is no longer added, because the handlers below call
     * showFragment and getContext, which need an attached fragment.
     */
    @Override
    public void onResponse(HTTPRequest.RequestCode code, String response)
    {
        if (!isAdded())
            return;
        switch (code)
        {
            case REQ_CODE_LOGOUT:
                // BaseParser.parse reports success as a boolean. On success the user is sent to
                // sign-in; on failure the dialog shows the collected errors.
                final BaseParser obj = new BaseParser();
                boolean logoutStatus = obj.parse(response);
                if( logoutStatus )
                    showFragment( "SignInFragment");
                else
                {
                    // Joins the errors with no separator and trims only the ends, so ["Bad token.
                    // ", "Retry."] becomes "Bad token. Retry."; an empty error list yields an
                    // empty message.
                    String tmpStr = "";
                    for (String err : obj.getErrors()) {
                        tmpStr += err;
                    }
                    DialogUtil.showOkDialog(context, R.string.logout,
                            tmpStr.trim());
                }
                break;
            case REQ_CODE_Delete_Account:
                final BaseParser deleteObj = new BaseParser();
                boolean status = deleteObj.parse(response);

                // On success only an OkDialog is shown, with no navigation, unlike logout. Local
                // preferences were already cleared before the request was sent.
                if (status) {
    new OkDialog(getContext()).show();
                } else {
                    String tmpStr = "";
                    for (String err : deleteObj.getErrors()) {
                        tmpStr += err;
                    }
                    DialogUtil.showOkDialog(context, R.string.delete_account,
                            tmpStr.trim());
                }


                break;
            default:
                break;
        }

    }

    /**
     * Left empty, so a cancelled request changes nothing on this screen, even though local
     * sign-out or delete cleanup has already run by then.
     */
    @Override
    public void onCancel(boolean fromUser) {

    }
}
