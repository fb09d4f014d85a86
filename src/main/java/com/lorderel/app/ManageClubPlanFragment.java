/*
 * Loads the user's club pricing status from the server, then builds one of two screens from the
 * reply. Non-members get a signup screen with a monthly or annual plan choice and, when no card is
 * stored, card entry fields. Members get a screen that steps through a first offer, an optional
 * second offer and a deactivation confirmation. Every server call goes through URLConnector with
 * this fragment as the listener, and onResponse dispatches on the request code. The
 * clubPricingModel set by the first reply drives every later step, together with confirmationText
 * and the expiry values taken from the spinners; each successful action ends in a dialog that
 * opens MyAccountFragment.
 */
package com.lorderel.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorderel.app.model.ClubPricingModel;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.server.HTTPRequest.RequestCode;
import com.lorderel.app.server.NameValue;
import com.lorderel.app.server.URLConnector;
import com.lorderel.app.server.URLConnector.URLListener;
import com.lorderel.app.server.parser.ActivationDeactivationParser;
import com.lorderel.app.server.parser.BaseParser;
import com.lorderel.app.server.parser.ClubPricingParser;
import com.lorderel.app.util.Constants;
import com.lorderel.app.util.DialogUtil;
import com.lorderel.app.util.ViewUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three listener roles: clicks on the signup screen's submit button, selections in the two
 * expiry spinners, and replies to its own server requests.
 */
public class ManageClubPlanFragment extends BaseFragment implements OnClickListener, OnItemSelectedListener, URLListener {

    public static final String TAG = "ManageClubPlanFragment";


    private EditText cardVerificationEt;
    private EditText creditCardEt;
    private Spinner expYearSpn;
    private Spinner expMonthSpn;
    private EditText zipEt;
    /**
     * Only expMonth starts with a value, "01", which is the value position 1 of the month spinner
     * also sets. zip, creditCard, cvv and expYear stay null until isValidated or onItemSelected
     * fills them.
     */
    String zip, creditCard, cvv, expYear, expMonth = "01";
    private Button submitBtn;
    /**
     * Taken from the inflated view and reused later for dialogs and adapters, after the view
     * exists.
     */
    private Context context;
    private TextView clubStatusTv, noThanksTv;
    private Button doNotDeactivateBtn;
    private Dialog okDialog;
    /**
     * Null until the first reply parses; every bind, offer, submit and success step reads it, so
     * none of them may run before REQ_CODE_GET_CLUB_PLAN succeeds.
     */
    private ClubPricingModel clubPricingModel;
    private User user;
    private LinearLayout manageClubPlanLl;
    private RadioGroup clubMembershipRG;
    private RadioButton monthPlanRb, annualPlanRb;
    String bookId;
    String cc_rc;
    String message = "";
    String activateMembership;
    String deactivateMembership;
    /**
     * Chosen by membership status and radio selection. It becomes the confirm dialog's message and
     * is compared in SubmitForClubPricing to decide whether the annual plan is requested.
     */
    String confirmationText = "";


    /**
     * Static factory method to create new instance
     */
    public static ManageClubPlanFragment newInstance() {
        return new ManageClubPlanFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_manage_club_plan_enhanced, container, false);

        context = view.getContext();
        user = new User(context);

        // Controls
        manageClubPlanLl = (LinearLayout) view.findViewById(R.id.manage_club_plan_ll);
        getABNActionBar(view).setTitle(R.string.club_pricing, null)
                .setLeft(R.drawable.back_icon, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // go back
                        popFragment();
                    }
                });
        // The request is sent before the view is returned. The bind methods read views through
        // getView(), so they rely on the reply arriving after onCreateView has returned.
        getClubPricingDetails();
        return view;
    }

    /**
     * Requests the club plan with a GET; the reply comes back to onResponse under
     * REQ_CODE_GET_CLUB_PLAN, which binds one of the two screens.
     */
    private void getClubPricingDetails() {

        List<NameValue> params = HTTPRequest.getClubPricingParams();
        String android_id = Secure.getString(getActivity().getContentResolver(),
                Secure.ANDROID_ID);
        params.add(new NameValue("device_id", android_id));
        // A null token is sent as an empty string here, while the later requests pass
        // user.authToken as it is.
        params.add(new NameValue("auth_token", user.authToken != null ? user.authToken : ""));
        Dialog progressDialog = DialogUtil.createProgressDialog(getActivity(), 0);
        new URLConnector(getActivity(), progressDialog).executeAsync(RequestCode.REQ_CODE_GET_CLUB_PLAN, "https://www.shop.example/index.php", "get", false, params, this);
    }


    /**
     * Signup screen, shown for any status other than 1 when called from onResponse. Card fields
     * appear only for status 0 with no stored card reference.
     */
    private void bindPaymentControl() {

        clubStatusTv = (TextView) getView().findViewById(R.id.club_status_tv);
        clubStatusTv.setText(Html.fromHtml(clubPricingModel.club_status));

        // The button, radio group and plan labels are shown only for a status of 1 or less; a
        // higher status leaves only the status text.
        if (ViewUtil.parseInt(clubPricingModel.membership_status) <= 1) {
            submitBtn = (Button) getView().findViewById(R.id.submit_biil_info_et);
            submitBtn.setText(clubPricingModel.button_text);
            // Sets the starting confirmation text to match the monthly option, so the confirm
            // dialog has a message before the user touches the radio group.
            if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                confirmationText = clubPricingModel.annual_nothanks_text;
            } else {
                confirmationText = clubPricingModel.confirmation_text;
            }
            submitBtn.setOnClickListener(this);
            submitBtn.setVisibility(View.VISIBLE);

            clubMembershipRG = (RadioGroup) getView().findViewById(R.id.club_membership_rg);
            clubMembershipRG.setVisibility(View.VISIBLE);
            clubMembershipRG.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Switching plans swaps both the button label and confirmationText. Choosing
                    // annual stores annual_confirmation_text, which SubmitForClubPricing later
                    // matches to add plan "a".
                    switch (checkedId) {
                        case R.id.annual_plan_rb:
                            submitBtn.setText(clubPricingModel.annual_button_text);
                            confirmationText = clubPricingModel.annual_confirmation_text;
                            break;

                        case R.id.month_plan_rb:
                            submitBtn.setText(clubPricingModel.button_text);
                            if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1)
                                confirmationText = clubPricingModel.annual_nothanks_text;
                            else
                                confirmationText = clubPricingModel.confirmation_text;
                            break;

                        default:
                            break;
                    }
                }
            });

            monthPlanRb = (RadioButton) getView().findViewById(R.id.month_plan_rb);
            annualPlanRb = (RadioButton) getView().findViewById(R.id.annual_plan_rb);

            // With club_price_ann "49" this label reads "Annual Club Pricing Plan $49".
            String annualPlanName = "Annual Club Pricing Plan $" + clubPricingModel.club_price_ann;
            annualPlanRb.setText(annualPlanName);
            String monthlyPlanName = "Monthly Plan $" + clubPricingModel.club_price.toString();
            // The trial label is joined with an HTML line break, so the monthly label is only
            // correct when rendered through Html.fromHtml below.
            monthlyPlanName += clubPricingModel.free_trial_label.length() > 0 ? "<br/>" + clubPricingModel.free_trial_label : "";

            if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1)
                monthPlanRb.setText(clubPricingModel.annual_nothanks_text);
            else
                monthPlanRb.setText(Html.fromHtml(monthlyPlanName));

            // Card entry is needed only for status 0 without a stored card reference (cc_rc
            // empty). Otherwise the card fields stay unbound and null, which isValidated relies
            // on.
            if (ViewUtil.parseInt(clubPricingModel.membership_status) == 0 && user.cc_rc.length() < 1) {
                manageClubPlanLl.setVisibility(View.VISIBLE);

                // assign to Controls
                expMonthSpn = (Spinner) getView().findViewById(R.id.exp_month_biil_info_spn);
                expYearSpn = (Spinner) getView().findViewById(R.id.exp_year_biil_info_spn);
                zipEt = (EditText) getView().findViewById(R.id.zip_biil_info_et);
                creditCardEt = (EditText) getView().findViewById(R.id.credit_card_biil_info_et);
                cardVerificationEt = (EditText) getView().findViewById(R.id.card_verification_biil_info_et);

                //set adapter to Exp spinners
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                        context, android.R.layout.simple_spinner_item, Constants.expMonthArr);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                expMonthSpn.setAdapter(dataAdapter);
                //set on item selected listener
                expMonthSpn.setOnItemSelectedListener(this);

                //set adapter to Exp spinners
                dataAdapter = new ArrayAdapter<String>(
                        context, android.R.layout.simple_spinner_item, Constants.getExpiryYears(15));
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                expYearSpn.setAdapter(dataAdapter);
                //set on item selected listener
                expYearSpn.setOnItemSelectedListener(this);

                //Pre-Populate ZIP Code
                zipEt.setText(clubPricingModel.zip);
            }
        }

    }

    /**
     * Member screen for status 1. The submit button appears only when the server sends a non-empty
     * button_text.
     */
    private void bindMembershipControl() {

        clubStatusTv = (TextView) getView().findViewById(R.id.club_status_tv);
        noThanksTv = (TextView) getView().findViewById(R.id.no_thanks_tv);
        doNotDeactivateBtn = (Button) getView().findViewById(R.id.do_not_deactivate_btn);

        clubStatusTv.setText(Html.fromHtml(clubPricingModel.club_status));
        if (clubPricingModel.button_text.length() > 0) {
            submitBtn = (Button) getView().findViewById(R.id.submit_biil_info_et);
            submitBtn.setText(clubPricingModel.button_text);

            // This listener replaces the fragment's own onClick, so the generic activate or
            // deactivate dialog never opens on the member screen.
            submitBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no deactivateDate the retention flow starts at the first offer; with a
                    // date set the click goes straight to the 50% off activation.
                    if (clubPricingModel.deactivateDate.length() < 1)
                        // For To show first offer
                        launchFirstOfferControls();
                    else
                        Activate50OffClubPlan();

                }
            });
            submitBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * First retention step: the button leads to a confirm dialog for the first offer, and the
     * no-thanks text leads to the second offer if the server sent one, else to deactivation.
     */
    private void launchFirstOfferControls() {
        clubStatusTv.setText(Html.fromHtml(clubPricingModel.firstOfferText));
        noThanksTv.setText(Html.fromHtml(clubPricingModel.firstOfferNoThanksText));
        noThanksTv.setVisibility(View.VISIBLE);

        submitBtn.setText(clubPricingModel.firstOfferButtonText);
        // setOnClickListener replaces the earlier listener, so the button now only opens the offer
        // dialog.
        submitBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                show50Off12ClubPlanConfirmDialog();
            }
        });

        //for no thanks
        noThanksTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty secondOfferText skips the second step entirely.
                if (clubPricingModel.secondOfferText.length() > 0)
                    launchSecondOfferControls();
                else
                    showDeactivationConfirmation();
            }
        });

        submitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Second retention step: the button activates the free month, and no-thanks goes to the
     * deactivation confirmation, which is the last step.
     */
    private void launchSecondOfferControls() {
        clubStatusTv.setText(Html.fromHtml(clubPricingModel.secondOfferText));
        noThanksTv.setText(Html.fromHtml(clubPricingModel.secondOfferNoThanksText));
        noThanksTv.setVisibility(View.VISIBLE);

        submitBtn.setText(clubPricingModel.secondOfferButtonText);
        submitBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                ActivateFreeMonthPlan();
            }
        });

        //for no thanks
        noThanksTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeactivationConfirmation();
            }
        });

        submitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Kept in okDialog so the button's listener can dismiss the dialog it belongs to.
     */
    private void show50Off12ClubPlanConfirmDialog() {
        okDialog = DialogUtil.renderOkDialog(context, clubPricingModel.firstOfferTitle,
                clubPricingModel.firstOfferConfirmationText, "Activate",
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activation request is started before the dismiss, and the dialog
                        // closes even when isValidated stops the request.
                        Activate50OffClubPlan();
                        okDialog.dismiss();
                    }
                });
        okDialog.show();
    }

    /**
     * Final member step. The local message hides the field of the same name, so the field keeps
     * its value.
     */
    private void showDeactivationConfirmation() {
        String message = clubPricingModel.deactivateText;
        // With mm_renew_day "15" the added text ends "...until your next billing day, the 15."
        message += "<br/><br/>Your club  pricing will remain active until your next billing day, the " + clubPricingModel.mm_renew_day + ".";
        clubStatusTv.setText(Html.fromHtml(message));

        submitBtn.setText("Yes, Deactivate");

        doNotDeactivateBtn.setText("No, Do Not Deactivate");

        doNotDeactivateBtn.setVisibility(View.VISIBLE);
        noThanksTv.setVisibility(View.GONE);

        doNotDeactivateBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining leaves without any request, straight to MyAccountFragment.
                showFragment("MyAccountFragment");
            }
        });

        submitBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passing true skips validation. Because the status is 1 on this screen,
                // SubmitForClubPricing picks the deactivate parameters.
                SubmitForClubPricing(true);
            }
        });

        submitBtn.setVisibility(View.VISIBLE);
    }

    /**
     * For a current year Y it returns Y through Y+15, sixteen entries, because the loop bound is
     * inclusive.
     */
    private ArrayList<String> getExpiresdyears() {
        ArrayList<String> expYear = new ArrayList<String>();
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 0; i <= 15; i++, currentYear++)
            expYear.add(String.valueOf(currentYear));
        return expYear;
    }


    /**
     * Handles only the signup screen's submit button, which is the only view given this fragment
     * as its click listener. It asks for confirmation before any request is sent.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.submit_biil_info_et) {
            return;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(R.string.activate_club_pricing);
        alertDialogBuilder.setMessage(confirmationText);
        String alertBtnText;

        // This overrides the title set just above. Status 1 means an active membership, so the
        // dialog offers deactivation.
        if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
            alertDialogBuilder.setTitle(R.string.deactivate_club_pricing);
            alertBtnText = "Yes, Deactivate";
        } else {
            alertDialogBuilder.setTitle(R.string.activate_club_pricing);
            alertBtnText = "Yes, Activate";
        }

        final String alertBtnText2 = alertBtnText;
        alertDialogBuilder.setPositiveButton(alertBtnText, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                // The action is read back from the button text, so isDeactivate is true exactly
                // when the status-1 branch above was taken.
                boolean isDeactivate = alertBtnText2.contains("Deactivate");
                SubmitForClubPricing(isDeactivate);
                dialog.cancel();
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Checks the signup inputs and marks each empty one with an error. Every empty field is
     * flagged, not just the first. It is also the gate for the offer activations.
     */
    private boolean isValidated() {
        // Returns false when the fragment is not visible, so no request goes out for a detached
        // screen.
        if (!isVisible()) {
            return false;
        }

        // A stored card reference longer than one character skips all field checks; a
        // one-character reference still goes through them.
        if (user.cc_rc.length() > 1)
            return true;

        // A member's screen binds no card fields, so there is nothing to check and it fails.
        if (zipEt == null)
            return false;

        boolean result = true;

        // retrieving from controls
        zip = zipEt != null ? zipEt.getText().toString().trim() : "";
        creditCard = creditCardEt != null ? creditCardEt.getText().toString().trim() : "";
        cvv = cardVerificationEt != null ? cardVerificationEt.getText().toString().trim() : "";

        if (zip.length() < 1) {
            result = false;
            zipEt.setError("Invalid");
        } else {
            zipEt.setError(null);
        }

        if (creditCard.length() < 1) {
            result = false;
            creditCardEt.setError("Invalid");
        } else {
            creditCardEt.setError(null);
        }

        // expMonth is empty when spinner position 0 is selected. The error goes on the TextView
        // the spinner shows for its selection, since a Spinner has no setError.
        if (TextUtils.isEmpty(expMonth)) {
            result = false;
            ((TextView) expMonthSpn.getSelectedView()).setError("Invalid");
        }

        // expYear is empty for position 0 and also null when no year has been reported;
        // TextUtils.isEmpty treats both as empty.
        if (TextUtils.isEmpty(expYear)) {
            result = false;
            ((TextView) expYearSpn.getSelectedView()).setError("Invalid");
        }

        if (cvv.length() < 1) {
            result = false;
            cardVerificationEt.setError("Invalid");
        } else {
            cardVerificationEt.setError(null);
        }

        // False if any single check failed, true only if all passed.
        return result;
    }

    /**
     * Activates or deactivates club pricing; activation needs validated billing input
     */
    private void SubmitForClubPricing(boolean isDeactivate) {
        // validating
        if (!isDeactivate && !isValidated()) {
            return;
        }

        List<NameValue> params;

        // Again chosen by membership status, not by isDeactivate, so the request type follows the
        // status.
        if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1)
            params = HTTPRequest.deactivateClubPricingParams();
        else
            params = HTTPRequest.activateClubPricingParams();

        String android_id = Secure.getString(getActivity().getContentResolver(),
                Secure.ANDROID_ID);

        // The action parameters from HTTPRequest go into the query string, while paramss below is
        // sent as the POST body.
        String url = "https://www.shop.example/index.php?" + URLConnector.toGetURLString(params);

        List<NameValue> paramss = new ArrayList<NameValue>();
        paramss.add(new NameValue("cc_rc", user.cc_rc));
        paramss.add(new NameValue("device_id", android_id));
        paramss.add(new NameValue("auth_token", user.authToken));
        // Plan "a" is added only when the confirmation text is the annual one, which happens when
        // the annual radio button was last checked. Otherwise no plan is sent.
        if (confirmationText.equalsIgnoreCase(clubPricingModel.annual_confirmation_text)) {
            paramss.add(new NameValue("plan", "a"));
        }

        // Raw card details are sent only when no card reference is stored, using the values
        // isValidated has just read.
        if (user.cc_rc.length() < 1) {
            paramss.add(new NameValue("zip", zip));
            paramss.add(new NameValue("exp_month", expMonth));
            paramss.add(new NameValue("exp_year", expYear));
            paramss.add(new NameValue("card_number", creditCard));
            paramss.add(new NameValue("cvv", cvv));
        }

        Dialog progressDialog = DialogUtil.createProgressDialog(getActivity(), 0);
        new URLConnector(getActivity(), progressDialog).executeAsync(RequestCode.REQ_CODE_ACTIVATE_CLUB_PLAN, url, "post", false, paramss, this);
    }

    /**
     * Sends the first-offer request. It is also reached directly from the member button when
     * deactivateDate is set; the reply arrives under REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN.
     */
    private void Activate50OffClubPlan() {

        if (!isValidated())
            return;

        List<NameValue> params = HTTPRequest.activate50OffClubPricingParams();
        String android_id = Secure.getString(getActivity().getContentResolver(),
                Secure.ANDROID_ID);
        String url = "https://www.shop.example/index.php?" + URLConnector.toGetURLString(params);
        List<NameValue> params2 = new ArrayList<NameValue>();
        params2.add(new NameValue("cc_rc", user.cc_rc));
        params2.add(new NameValue("device_id", android_id));
        params2.add(new NameValue("auth_token", user.authToken));
        // This offer always asks for plan "a", whatever the radio group holds.
        params2.add(new NameValue("plan", "a"));

        Dialog progressDialog = DialogUtil.createProgressDialog(getActivity(), 0);
        new URLConnector(getActivity(), progressDialog).executeAsync(RequestCode.REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN, url, "post", false, params2, this);
    }

    /**
     * Sends the second-offer request with no plan parameter; the reply shares its handling with
     * the 50% off reply in onResponse.
     */
    private void ActivateFreeMonthPlan() {

        if (!isValidated())
            return;

        List<NameValue> params = HTTPRequest.activateFreeMonthParams();
        String android_id = Secure.getString(getActivity().getContentResolver(),
                Secure.ANDROID_ID);
        String url = "https://www.shop.example/index.php?" + URLConnector.toGetURLString(params);
        List<NameValue> params2 = new ArrayList<NameValue>();
        params2.add(new NameValue("cc_rc", user.cc_rc));
        params2.add(new NameValue("device_id", android_id));
        params2.add(new NameValue("auth_token", user.authToken));

        Dialog progressDialog = DialogUtil.createProgressDialog(getActivity(), 0);
        new URLConnector(getActivity(), progressDialog).executeAsync(RequestCode.REQ_CODE_ACTIVATE_FREE_MONTH_PLAN, url, "post", false, params2, this);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.exp_month_biil_info_spn:
                // Subtracting one maps spinner position p to month p. For example position 3 gives
                // case 2 and expMonth "03", and position 0 gives case -1, which clears expMonth.
                switch (parent.getSelectedItemPosition() - 1) {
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
                // Position 0 clears expYear; any other position stores the selected item's text as
                // the year.
                if ((parent.getSelectedItemPosition() - 1) == -1) {
                    expYear = "";
                } else {
                    expYear = parent.getSelectedItem().toString();
                    break;
                }
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    @Override
    public void onCancel(boolean isCanceled) {
    }

    @Override
    public void onResponse(RequestCode requestCode, String responseStr) {

        // Replies can arrive after the fragment is detached, and the bind and error paths need
        // getView(), getResources() and a live context.
        if (!isAdded()) {
            return;
        }

        String errors = "";
        switch (requestCode) {
            case REQ_CODE_GET_CLUB_PLAN:
                ClubPricingParser clubPlanParser = new ClubPricingParser();
                if (clubPlanParser.parse(responseStr)) {
                    clubPricingModel = clubPlanParser.getClubPricingModel();
                    // The same status test as in the bind methods decides which screen gets built.
                    if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        bindMembershipControl();
                    } else {
                        bindPaymentControl();
                    }

                } else {
                    // Errors are joined with no separator, so ["Bad card.", "Try again."] becomes
                    // "Bad card.Try again.".
                    for (String error : clubPlanParser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errors.trim());
                }
                break;

            case REQ_CODE_ACTIVATE_CLUB_PLAN:
                ActivationDeactivationParser activeDeactParser = new ActivationDeactivationParser();
                if (activeDeactParser.parse(responseStr)) {
                    // The status at request time tells which reply this is: a deactivation carries
                    // a server message, while an activation uses the fixed text.
                    if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1) {
                        JSONObject res = null;
                        try {
                            res = new JSONObject(activeDeactParser.getResponse());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The JSON object is null if parsing the response failed above; the
                        // message is then empty.
                        message = res != null ? res.optString("deactivation_message") : "";
                        showSuccessDialog(message);
                    } else {
                        showSuccessDialog();
                    }

                } else {
                    // Errors in this case are placed after a resource string and a newline; trim
                    // only removes that newline when no errors follow.
                    errors = this.getResources().getString(R.string.purchase_book_error) + "\n";
                    for (String error : activeDeactParser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errors.trim());
                }
                break;

            // Both offer replies carry an optional "message" field; optString gives "" when the
            // field is missing.
            case REQ_CODE_ACTIVATE_50_OFF_CLUB_PLAN:
            case REQ_CODE_ACTIVATE_FREE_MONTH_PLAN:
                BaseParser baseParser = new BaseParser();
                if (baseParser.parse(responseStr)) {
                    JSONObject res = null;
                    try {
                        res = new JSONObject(baseParser.getResponse());
                        // This field is reused, so it is emptied when parsing fails.
                        message = res.optString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        message = "";
                    }
                    showSuccessDialog(message);
                } else {
                    for (String error : baseParser.getErrors()) {
                        errors += error;
                    }
                    DialogUtil.showOkDialog(context, R.string.Error, errors.trim());
                }
                break;


            default:
                break;
        }
    }

    /**
     * Success dialog with fixed text picked by membership status. Closing it opens
     * MyAccountFragment.
     */
    private void showSuccessDialog() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        title.setText(R.string.purchase_book_successful);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        if (ViewUtil.parseInt(clubPricingModel.membership_status) == 1)
            message.setText(Html.fromHtml("Deactivation done successfully."));
        else
            message.setText(Html.fromHtml("Congratulations! Activation done successfully."));
        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment("MyAccountFragment");
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Same dialog with a club pricing title and a server message rendered as HTML; an empty
     * message leaves the body blank.
     */
    private void showSuccessDialog(String msg) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.ok_dialog);
        TextView title = (TextView) dialog.findViewById(R.id.title_tv);
        title.setText(R.string.club_pricing);
        TextView message = (TextView) dialog.findViewById(R.id.message_tv);
        message.setText(Html.fromHtml(msg));

        Button okBtn = (Button) dialog.findViewById(R.id.ok_btn);
        okBtn.setTag(dialog);
        okBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showFragment("MyAccountFragment");
                dialog.dismiss();

            }
        });
        dialog.show();
    }

}
