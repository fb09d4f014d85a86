/*
 * Tests checkout through the Play billing flow. checkout opens a book by search and taps one of
 * its buy labels to reach the billing screen. deliver then takes that screen's PlayStoreBilling
 * listener by reflection and hands it a Purchase, as if the store had charged the user. What the
 * server answers, read back through dialogTexts and library, is what each test checks. The stub
 * server's registerPurchaseToken and registerClubPurchase decide what it accepts. Each test signs
 * in first, because library reads the persisted account's token.
 */
package com.lorderel.app;

import android.os.Bundle;
import android.os.Looper;
import android.util.Pair;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorderel.app.handler.PlayStoreBilling;
import com.lorderel.app.handler.PlayStoreBillingListener;
import com.lorderel.app.model.User;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Buying through Google Play. The store's billing service is not on this machine, so the real
 * billing library answers unpaid; only a test's own call delivers a purchase, as the store would
 * after taking the payment, and the server confirms only a token the test registered.
 */
@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest extends StoreTest {

    /**
     * buy is the string resource id of the button label, so it picks the edition that checks out.
     */
    private void checkout(String title, int buy) {
        openBook(title);
        tap(home.getString(buy));
        awaitShown(BillingInfoFragment.class);
        // The do-not-activate label shows once the billing form is built.
        awaitText(home.getString(R.string.do_not_activate));
        // The club price comes with its own request.
        AppHost.await("the club price", () -> texts().stream().anyMatch(text -> text.startsWith("Club: $")));
    }

    /** Hands the checkout a purchase, as the app's billing handler does once the store has taken the payment. */
    private void deliver(String token) {
        // Reflection depends on the field names in the billing fragment and in PlayStoreBilling.
        // Renaming either field breaks the test only at run time.
        PlayStoreBilling billing = ReflectionHelpers.getField(shown(), "playStoreBilling");
        PlayStoreBillingListener listener = ReflectionHelpers.getField(billing, "listener");
        try {
            // The purchase JSON puts the given token both in the order id suffix and as the
            // purchase token, with an empty signature. Only the token differs between calls.
            listener.onPurchaseSuccess(new Purchase("{\"orderId\":\"GPA.3301-" + token + "\",\"productId\":\"audiobook_t25\","
                    + "\"purchaseState\":1,\"purchaseToken\":\"" + token + "\",\"acknowledged\":true}", ""));
        } catch (JSONException e) {
            // Malformed JSON here would be a test error, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // The condition is always true; the await only lets the work queued by the purchase run
        // before the test reads the screen.
        AppHost.await("after the purchase", () -> true);
    }

    @Test
    public void checkoutShowsTheEditionsPricesAndTheStoreAnswersUnpaid() {
        signedIn();
        checkout("Orbit of Glass", R.string.buy_unabridged);
        // The trailing spaces in the radio labels are part of the exact texts the screen shows.
        assertTrue(texts().toString(), texts().containsAll(List.of("Unabridged: 2 hrs 5 mins", "Sale: $24.95", "Club: $16.95",
                "Activate club pricing: $16.95 ", "Do not activate, pay $24.95 ")));
        tap(home.getString(R.string.do_not_activate));
        // Nothing was delivered, and the real billing library finds no store, so the app reports
        // that no prices were found.
        tap(home.getString(R.string.submit));
        assertTrue(dialogTexts().contains("No matching book prices found. Please purchase book from LordeRel.com"));
        assertEquals(List.of(), library());
    }

    @Test
    public void theAbridgedBuyChecksOutTheAbridgedEdition() {
        signedIn();
        checkout("Orbit of Glass", R.string.buy_abridged);
        assertTrue(texts().toString(), texts().containsAll(List.of("Abridged: 3 hrs 20 mins", "Sale: $14.95", "Club: $9.95",
                "Activate club pricing: $9.95 ", "Do not activate, pay $14.95 ")));
    }

    @Test
    public void theServerConfirmsAPurchaseOnlyWithATokenTheStoreIssued() {
        signedIn();
        checkout("Orbit of Glass", R.string.buy_unabridged);
        tap(home.getString(R.string.do_not_activate));
        // A random token that the server never registered must be refused.
        deliver("unissued-" + UUID.randomUUID());
        assertTrue(dialogTexts().contains("The store purchase could not be verified."));
        assertEquals(List.of(), library());
        // Closing the failure dialog lets dialogTexts wait for the next dialog, since it only
        // accepts a dialog that is showing.
        ShadowDialog.getLatestDialog().cancel();
        String token = "issued-" + UUID.randomUUID();
        StubServer.start().registerPurchaseToken(token);
        // The billing screen is still shown, so deliver finds the same listener again.
        deliver(token);
        assertTrue(dialogTexts().contains("Orbit of Glass has been added to your library."));
        assertEquals(List.of("Orbit of Glass"), library());
        tap(home.getString(R.string.ok));
        awaitShown(MyLibraryFragment.class);
    }

    @Test
    public void clubPricingConfirmsThePurchaseOnlyAfterTheClubIsPaidFor() {
        String email = signedIn();
        checkout("Cold Harbour", R.string.Buy);
        String token = "issued-" + UUID.randomUUID();
        StubServer.start().registerPurchaseToken(token);
        // Club pricing stays selected here, because do_not_activate is never tapped.
        deliver(token); // "Activate club pricing" is chosen
        assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(
                "The club membership could not be charged: no payment was confirmed."));
        assertEquals(List.of(), library());
        ShadowDialog.getLatestDialog().cancel();
        StubServer.start().registerClubPurchase(email);
        // The same token is accepted now, so the failed attempt did not use it up.
        deliver(token);
        assertTrue(dialogTexts().contains("Cold Harbour has been added to your library."));
        assertEquals(List.of("Cold Harbour"), library());
        // The purchase is logged at the club price of the chosen label.
        List<Pair<String, Bundle>> events = new ArrayList<>(FirebaseAnalytics.getInstance(home).events);
        assertEquals("14.95", events.get(events.size() - 1).second.getString("price"));
    }

    @Test
    public void clubMembersAreSentToTheWebsiteInsteadOfCheckout() {
        String email = signedIn();
        StubServer.start().registerClubPurchase(email);
        // Membership is activated straight on the server, so the app sees a club member when it
        // opens the book.
        post("page=manage_club_membership&action=activate&auth_token=" + new User(RuntimeEnvironment.getApplication()).authToken);
        openBook("Cold Harbour");
        // Waits for the book page's price before tapping Buy.
        awaitText("Price:");
        tap(home.getString(R.string.Buy));
        assertTrue(dialogTexts().toString(), dialogTexts().contains(
                "Club members need to make purchases through our website Bookshop.example to get the Club Price."));
        // The user stays on the book page; no checkout opens.
        assertTrue(shown() instanceof BrowseBookDescFragment);
    }

    @Test
    public void aPurchaseTheStoreReportsCancelledShowsTheFailure() {
        signedIn();
        checkout("Cold Harbour", R.string.Buy);
        PlayStoreBilling billing = ReflectionHelpers.getField(shown(), "playStoreBilling");
        // Calls the billing callback directly with a user-cancelled result and no purchases, as
        // the billing library reports a cancelled payment.
        billing.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        // Runs main-looper work scheduled within 100 ms, so the failure handling can show its
        // dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(dialogTexts().contains("Failed to purchase book."));
        assertEquals(List.of(), library());
    }
}
