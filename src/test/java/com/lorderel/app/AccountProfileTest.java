/*
 * Robolectric tests of the account profile screens: they fill fields, submit, and then check
 * through direct server calls that the change was stored. Edit Account Details and Change Password
 * are opened from their visible rows. Billing info and the club plan have no row, so the tests
 * open them by route name through showFragment. A server refusal comes back as the text of a
 * dialog. A page's own check leaves the user on the page with the field marked, which
 * assertRefusedHere checks.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Spinner;

import com.lorderel.app.model.User;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

import static com.lorderel.app.AccountSignInTest.PASSWORD;
import static com.lorderel.app.AccountSignInTest.assertRefusedHere;
import static com.lorderel.app.AccountSignInTest.await;
import static com.lorderel.app.AccountSignInTest.click;
import static com.lorderel.app.AccountSignInTest.dialogMessage;
import static com.lorderel.app.AccountSignInTest.field;
import static com.lorderel.app.AccountSignInTest.register;
import static com.lorderel.app.AccountSignInTest.server;
import static com.lorderel.app.AccountSignInTest.shown;
import static com.lorderel.app.AccountSignInTest.signedIn;
import static com.lorderel.app.AccountSignInTest.submit;
import static com.lorderel.app.AccountSignInTest.texts;
import static com.lorderel.app.AccountSignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Account details, password, and the billing info and club plan screens whose rows stay hidden. */
@RunWith(RobolectricTestRunner.class)
public class AccountProfileTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * Signs in directly against the server. A null response means the credentials were refused,
     * which the password tests rely on.
     */
    private static JSONObject login(String email, String password) {
        return server("page", "account_details", "email", email, "password", password).optJSONObject("response");
    }

    /** Opens Edit Account Details and waits for the server's values in its fields. */
    private static Activity editAccount() {
        Activity home = signedIn(register());
        click(home, "Edit Account Details");
        await(home, EditAccountFragment.class);
        // The fields fill asynchronously from the server; waiting for the last name keeps the test
        // from typing over a prefill that is still to come.
        AppHost.await("the prefill", () -> "Reader".contentEquals(field(home, R.id.lname_edit_acc_et).getText()));
        return home;
    }

    @Test
    public void editAccountIsPrefilledFromTheServerAndSaves() {
        // A fresh address, so changing to it cannot clash with another account.
        String email = AccountSignInTest.newEmail();
        Activity home = editAccount();
        assertEquals("Ann", field(home, R.id.fname_edit_acc_et).getText().toString());
        type(home, R.id.email_edit_acc_et, email);
        type(home, R.id.lname_edit_acc_et, "Writer");
        type(home, R.id.zip_edit_acc_et, "10115");
        assertEquals("Your account details have been updated.", submit(home, R.id.submit_edit_acc_btn));
        await(home, MyAccountFragment.class);
        // Signing in with the new email and the old password proves that the saved details reached
        // the server.
        JSONObject held = login(email, PASSWORD);
        assertEquals("Writer", held.optString("last_name"));
        assertEquals("10115", held.optString("zip"));
    }

    @Test
    public void editAccountRefusesAnEmptyZip() {
        Activity home = editAccount();
        assertRefusedHere(home, R.id.submit_edit_acc_btn, R.id.zip_edit_acc_et);
    }

    private static Activity changePassword(String email, String current, String fresh, String confirm) {
        Activity home = signedIn(email);
        click(home, "Change Password");
        await(home, ChangePasswordFragment.class);
        type(home, R.id.cur_pwd_et, current);
        type(home, R.id.new_pwd_et, fresh);
        type(home, R.id.confirm_et, confirm);
        return home;
    }

    @Test
    public void changePasswordTakesEffectOnTheServer() {
        String email = register();
        Activity home = changePassword(email, PASSWORD, "another123", "another123");
        assertEquals("Your password has been changed.", submit(home, R.id.submit_change_pwd_btn));
        await(home, MyAccountFragment.class);
        // Both conditions must hold: the new password works and the old one is refused.
        assertTrue(login(email, "another123") != null && login(email, PASSWORD) == null);
    }

    @Test
    public void changePasswordShowsTheServersRefusalOfAWrongCurrentPassword() {
        String email = register();
        Activity home = changePassword(email, "notmine123", "another123", "another123");
        assertEquals("The current password is incorrect.", submit(home, R.id.submit_change_pwd_btn));
        // A refused change leaves the old password working.
        assertTrue(login(email, PASSWORD) != null);
    }

    @Test
    public void changePasswordRefusesAMismatchedConfirmation() {
        Activity home = changePassword(register(), PASSWORD, "another123", "another124");
        // A mismatched confirmation is caught on the page, before anything is sent.
        assertRefusedHere(home, R.id.submit_change_pwd_btn, R.id.confirm_et);
    }

    /** Fills the card fields that the billing info and club plan screens share. */
    private static void card(Activity home, String number) {
        // The spinners are set by position, and the number is typed exactly as the caller gives
        // it.
        type(home, R.id.zip_biil_info_et, "10115");
        type(home, R.id.credit_card_biil_info_et, number);
        type(home, R.id.card_verification_biil_info_et, "123");
        ((Spinner) home.findViewById(R.id.exp_month_biil_info_spn)).setSelection(4);
        ((Spinner) home.findViewById(R.id.exp_year_biil_info_spn)).setSelection(3);
        // The condition holds at once; the call is made only for the wait it adds after the
        // spinner changes.
        AppHost.await("the expiry", () -> true);
    }

    private static Activity billingInfo(String email) {
        Activity home = signedIn(email);
        // Both rows stay hidden for this account, which is why the screen is opened by its route
        // name.
        assertFalse(texts(home, "Edit Billing Info") || texts(home, "Club Pricing"));
        ((HomeActivity) home).showFragment("EditBillingInfoFragment");
        await(home, EditBillingInfoFragment.class);
        return home;
    }

    @Test
    public void billingInfoReachedByItsRouteStoresTheCard() {
        String email = register();
        Activity home = billingInfo(email);
        card(home, "4111 1111 1111 1111");
        assertEquals("Your billing information has been updated.", submit(home, R.id.edit_biil_info_btn));
        await(home, MyAccountFragment.class);
        // Only the last four digits are kept: "4111 1111 1111 1111" is stored as "1111", so the
        // spaces in the typed number are accepted.
        assertEquals("1111", login(email, PASSWORD).optString("cc_lfn"));
    }

    @Test
    public void billingInfoShowsTheServersRefusalOfABadCard() {
        Activity home = billingInfo(register());
        card(home, "1234");
        // "1234" passes the page's own check and is refused by the server.
        assertEquals("Please enter a valid card number.", submit(home, R.id.edit_biil_info_btn));
    }

    @Test
    public void billingInfoMarksEveryEmptyField() {
        Activity home = billingInfo(register());
        assertRefusedHere(home, R.id.edit_biil_info_btn, R.id.credit_card_biil_info_et);
        // Every empty field gets an error, not only the first one found.
        assertTrue(field(home, R.id.zip_biil_info_et).getError() != null
                && field(home, R.id.card_verification_biil_info_et).getError() != null);
    }

    private static Activity clubPlan(String email) {
        Activity home = signedIn(email);
        ((HomeActivity) home).showFragment("ManageClubPlanFragment");
        await(home, ManageClubPlanFragment.class);
        // The submit button only shows once the pricing has loaded.
        AppHost.await("the club plan", () -> home.findViewById(R.id.submit_biil_info_et).isShown());
        return home;
    }

    private static String confirmClubPlan(Activity home) {
        // Clicking submit opens a confirmation; confirming it shows the result dialog, whose text
        // is returned.
        Dialog before = ShadowDialog.getLatestDialog();
        home.findViewById(R.id.submit_biil_info_et).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialogMessage(before);
    }

    @Test
    public void clubPlanIsRefusedUntilPaidThenActivates() {
        String email = register();
        Activity home = clubPlan(email);
        assertTrue(texts(home, "Join the club"));
        card(home, "4111111111111111");
        // No purchase is registered for this account yet, so the stub server declines the charge.
        // Only the ending of the message is fixed.
        assertTrue(confirmClubPlan(home).endsWith("The club membership could not be charged: no payment was confirmed."));
        assertEquals("Not a club member", clubStatus(home));
        // From here on the stub server accepts the charge for this email.
        StubServer.start().registerClubPurchase(email);
        // Choosing the annual plan is why the status below reads annual.
        home.findViewById(R.id.annual_plan_rb).performClick();
        assertEquals("Congratulations! Activation done successfully.", confirmClubPlan(home));
        // The server's status text includes bold markup.
        assertEquals("<b>Club member</b> (annual)", clubStatus(home));
    }

    private static String clubStatus(Activity home) {
        // Reads the membership status straight from the server, independent of what the screen
        // shows.
        return server("page", "manage_club_membership", "action", "get_pricing", "auth_token",
                new User(home).authToken).optJSONObject("response").optString("club_status");
    }

    /** A monthly member with no stored card, on the club plan screen; its offers show. */
    private static Activity clubMemberOffers() {
        String email = register();
        StubServer.start().registerClubPurchase(email);
        Activity home = signedIn(email);
        // Activated through the server, so the account is already a member when the screen opens.
        server("page", "manage_club_membership", "action", "activate", "auth_token", new User(home).authToken);
        ((HomeActivity) home).showFragment("ManageClubPlanFragment");
        await(home, ManageClubPlanFragment.class);
        AppHost.await("the member's screen", () -> texts(home, "Club member (monthly)"));
        // For a member, submit starts the cancellation flow, which first shows the offers.
        home.findViewById(R.id.submit_biil_info_et).performClick();
        return home;
    }

    @Test
    public void aMemberWithNoStoredCardAcceptingTheHalfPriceOfferStaysAMonthlyMember() {
        Activity home = clubMemberOffers();
        // A second click, with the half-price offer on screen, opens a dialog whose ok_btn accepts
        // the offer.
        home.findViewById(R.id.submit_biil_info_et).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        AppHost.await("after the offer", () -> true);
        // With no stored card, accepting the offer leaves the plan monthly.
        assertEquals("<b>Club member</b> (monthly)", clubStatus(home));
    }

    @Test
    public void aMemberDecliningBothOffersIsDeactivated() {
        Activity home = clubMemberOffers();
        assertTrue(texts(home, "Stay a year for half the annual price."));
        // The offers come in order: half price for a year first, then a free month, then the final
        // confirmation.
        click(home, "No thanks");
        assertTrue(texts(home, "Stay one more month for free."));
        click(home, "Cancel anyway");
        Dialog before = ShadowDialog.getLatestDialog();
        click(home, "Yes, Deactivate");
        assertEquals("Your club membership has been cancelled.", dialogMessage(before));
        assertEquals("Not a club member", clubStatus(home));
    }
}
