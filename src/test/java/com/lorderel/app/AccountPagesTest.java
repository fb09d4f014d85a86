/*
 * Robolectric tests of the account pages, run against a stub server. Most tests create a fresh
 * account with register and open the home screen signed in. server calls talk to the stub
 * directly, both to set up state and to read it back afterwards. click, type and submit drive the
 * screens. await waits for a fragment, and AppHost.await waits for a condition, because pages load
 * their data asynchronously. Each test opens its own account, so the tests do not share server
 * state.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.lorderel.app.model.User;

import stubserver.StubServer;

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
import static com.lorderel.app.AccountSignInTest.tab;
import static com.lorderel.app.AccountSignInTest.texts;
import static com.lorderel.app.AccountSignInTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Billing history, wish list, Help / FAQ, contact, the "What is" page and gifts. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * The book id used for seeding, and the title the pages are expected to show for it.
     */
    private static final String BOOK = "1001", TITLE = "The Lantern Street Murders";

    /**
     * Reads the token of the signed-in session, so direct server calls act as the same account as
     * the screen.
     */
    private static String token(Activity home) {
        return new User(home).authToken;
    }

    @Test
    public void billingHistoryListsTheAccountsOrders() {
        String email = register();
        Activity home = signedIn(email);
        // The email suffix makes the gift code unique to this account, so codes from other tests
        // cannot collide with it.
        StubServer.start().registerGiftCode("HIST-" + email, BOOK);
        // Redeems through the server, not the UI, so an order already exists when the history page
        // loads.
        server("page", "redeem_gift", "gift_code", "HIST-" + email, "auth_token", token(home));
        click(home, "Billing History");
        await(home, BillingHistoryFragment.class);
        AppHost.await("the order", () -> texts(home, TITLE));
        // A redeemed gift is listed with a price of zero.
        assertTrue(texts(home, "$0.00"));
    }

    @Test
    public void billingHistoryOfAnEndedSessionShowsTheServersAnswer() {
        Activity home = signedIn(register());
        // Ends the session on the server while the app still holds the token, so the next page
        // load is refused.
        server("page", "logout", "auth_token", token(home));
        // Taken before the click, so that dialogMessage can read the dialog that appears
        // afterwards.
        Dialog before = ShadowDialog.getLatestDialog();
        click(home, "Billing History");
        // The doubled period shows that the app appends ". Please contact us." to the server's own
        // text, "Please sign in again.".
        assertEquals("Please sign in again.. Please contact us.", dialogMessage(before));
    }

    private static Activity wishList() {
        Activity home = signedIn(register());
        // Seeds the wish list on the server, so the page has one entry when it opens.
        server("page", "managewishlist", "action", "add", "id", BOOK, "auth_token", token(home));
        click(home, "Wish List");
        await(home, WishListFragment.class);
        AppHost.await("the wish list", () -> texts(home, TITLE));
        return home;
    }

    @Test
    public void wishListRemovesABookOnTheServer() {
        Activity home = wishList();
        click(home, "Remove");
        AppHost.await("the emptied list", () -> texts(home, "Your wish list is empty."));
        assertFalse(texts(home, TITLE));
        JSONObject held = server("page", "wishlist", "auth_token", token(home)).optJSONObject("response");
        // The -1 default makes a missing count fail the check, instead of passing as 0.
        assertEquals(0, held.optInt("numFound", -1));
    }

    @Test
    public void wishListBuyOpensTheBookOnTheBrowseTab() {
        Activity home = wishList();
        click(home, "Buy");
        await(home, BrowseBookDescFragment.class);
        // Buy changes tab as well as screen, so the title is read from the browse description
        // view.
        AppHost.await("the book page", () -> ((TextView) home.findViewById(R.id.browse_desc_title_tv)).getText().toString().equals(TITLE));
    }

    private static final String QUESTION = "How do I download an audiobook?";

    @Test
    public void helpFaqFromTheAccountTabOpensAnAnswer() {
        Activity home = AppHost.start();
        // Tab 2 is the account tab, and no sign-in is needed for Help / FAQ.
        tab(home, 2);
        click(home, "Help / FAQ");
        await(home, HelpFaqFragment.class);
        AppHost.await("the questions", () -> texts(home, QUESTION));
        String answer = "Open My Library, tap the book and choose Download. Chapters are saved on the device one by one.";
        // Answers stay collapsed until their question is tapped; the second tap collapses the
        // answer again.
        assertFalse(texts(home, answer));
        click(home, QUESTION);
        assertTrue(texts(home, answer));
        click(home, QUESTION);
        assertFalse(texts(home, answer));
    }

    @Test
    public void helpFaqOpensInItsOwnWindowByName() {
        // No home screen is started here, so the app is set up before the window is launched by
        // name.
        AppHost.prepare();
        Activity help = AppHost.launch(CommonFragmentActivity.getIntent(RuntimeEnvironment.getApplication(), "HelpFaqFragment"));
        AppHost.await("the questions", () -> texts(help, QUESTION));
    }

    @Test
    public void anUnknownNameClosesThatWindow() {
        AppHost.prepare();
        Activity other = AppHost.launch(CommonFragmentActivity.getIntent(RuntimeEnvironment.getApplication(), "NoSuchFragment"));
        // An unknown name makes the window finish at once and show a toast, not a blank page.
        assertTrue(other.isFinishing());
        assertEquals("Invalid fragment", ShadowToast.getTextOfLatestToast());
    }

    private static Activity contactUs(Activity home) {
        tab(home, 2);
        click(home, "Contact Us");
        await(home, ContactUsFragment.class);
        return home;
    }

    @Test
    public void contactUsIsPrefilledAndSendsTheMessage() {
        String email = register();
        Activity home = contactUs(signedIn(email));
        // Both fields come from the signed-in account, so the user only has to write the message.
        assertEquals(email, field(home, R.id.email_contact_et).getText().toString());
        assertEquals("Ann Reader", field(home, R.id.name_contact_et).getText().toString());
        // A topic is picked before the message is typed.
        click(home, "Trouble signing in");
        type(home, R.id.message_contact_et, "The app forgets me.");
        assertEquals("Thank you. Your message has been sent.", submit(home, R.id.submit_contact_btn));
        await(home, MyAccountFragment.class);
    }

    @Test
    public void contactUsShowsTheServersRefusalOfAnEmptyMessage() {
        Activity home = contactUs(signedIn(register()));
        // Nothing is typed, and the refusal text comes from the server, so the app sends an empty
        // message instead of stopping it.
        assertEquals("Please enter your email address and a message.", submit(home, R.id.submit_contact_btn));
    }

    @Test
    public void contactUsRefusesAMissingName() {
        // Signed out, the fields start empty; only the email is typed, so the name is still
        // missing.
        Activity home = contactUs(AppHost.start());
        type(home, R.id.email_contact_et, "reader@mail.example");
        // Unlike the empty message above, a missing name is refused on the page itself, before
        // anything is sent.
        assertRefusedHere(home, R.id.submit_contact_btn, R.id.name_contact_et);
    }

    @Test
    public void theWhatIsPageShowsTheServersText() {
        Activity home = AppHost.start();
        tab(home, 2);
        click(home, "About the Service");
        await(home, WhatIsABNFragment.class);
        AppHost.await("the page", () -> ((TextView) home.findViewById(R.id.what_is_abn_tv)).getText().toString().startsWith("Listen anywhere"));
    }

    private static Activity redeem(String email, String code) {
        Activity home = signedIn(email);
        click(home, "Redeem a Gift");
        await(home, RedeemGiftFragment.class);
        type(home, R.id.gift_code_et, code);
        return home;
    }

    @Test
    public void aGiftCodeTheServerDoesNotHoldIsRefused() {
        Activity home = redeem(register(), "NOT-A-GIFT");
        assertEquals("This gift code is not valid.", submit(home, R.id.submit_redeem_gift_btn));
        // A refused code leaves the user on the redeem page so they can correct it.
        assertTrue(shown(home) instanceof RedeemGiftFragment);
    }

    @Test
    public void aRegisteredGiftCodePutsTheBookInTheLibrary() {
        String email = register();
        StubServer.start().registerGiftCode("GIFT-" + email, BOOK);
        Activity home = redeem(email, "GIFT-" + email);
        assertEquals("Your gift has been redeemed. The audiobook is now in My Library.", submit(home, R.id.submit_redeem_gift_btn));
        await(home, MyAccountFragment.class);
        JSONObject library = server("page", "mybooks", "auth_token", token(home)).optJSONObject("response");
        // The library is read back from the server, so the check does not depend on the app's own
        // list.
        assertEquals(BOOK, library.optJSONArray("rentalsList").optJSONObject(0).optString("book_id"));
    }

    @Test
    public void redeemRefusesAnEmptyCode() {
        // A code of only spaces is treated as empty and is refused locally.
        Activity home = redeem(register(), "   ");
        assertRefusedHere(home, R.id.submit_redeem_gift_btn, R.id.gift_code_et);
    }
}
