/*
 * Tests the store's book page, the wish list and claiming free books, using StoreTest's helpers to
 * open books, tap on texts, read shown texts and dialogs, and sign in. Sample playback is checked
 * on the MediaPlayer that the page, or the wish list's adapter, keeps in a field named
 * mediaPlayer. The tests read that field through reflection and let ShadowMediaPlayer report its
 * state and data source. Tests that need an account call signedIn or signUp first.
 */
package com.lorderel.app;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.lorderel.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A book's page and prices, its sample, the wish list and free books. */
@RunWith(RobolectricTestRunner.class)
public class StoreBookPageTest extends StoreTest {

    private String string(int id) {
        // Resolves string resources through the activity, so taps and checks use the app's own
        // labels.
        return home.getString(id);
    }

    @Test
    public void bookPageShowsDetailsAndEachEditionWithItsPrices() {
        openBook("Orbit of Glass");
        awaitText("Price:");
        List<String> texts = texts();
        assertTrue(texts.toString(), texts.containsAll(List.of("Priya Raman", "Samuel Ortiz", "2 hrs 5 mins", "3 hrs 20 mins",
                "July 14, 2020", "Northlight Audio", "Science Fiction")));
        // The first edition's Buy button anchors the slice. From row - 2 to row + 4 it covers both
        // editions, each as Price, Club and Buy, in list order.
        int row = texts.indexOf("Buy Unabridged");
        assertEquals(List.of("Price: $24.95", "Club: $16.95", "Buy Unabridged", "Price: $14.95", "Club: $9.95", "Buy Abridged"),
                texts.subList(row - 2, row + 4));
    }

    @Test
    public void unreleasedBooksHaveNoBuyRowsAndPublicDomainOnesNoNarratorDateOrPublisher() {
        openBook("Orbit of Stone");
        awaitText("Available soon");
        // An unreleased book shows no price or Buy rows but still shows its narrator.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> t.startsWith("Buy") || t.startsWith("Price")));
        assertTrue(texts().contains("Samuel Ortiz"));
        openBook("Pride and Prejudice");
        awaitText("Price: $0.00");
        assertTrue(texts().contains("Buy"));
        // A public-domain book still gets a Buy button at $0.00, but none of the credit labels or
        // names.
        assertFalse(texts().toString(), texts().stream().anyMatch(t -> List.of("Narrator:", "Published:", "Publisher:",
                "Community Readers", "Open Shelf Recordings").contains(t)));
    }

    /** Taps Play Sample on a book's page; returns the page's player (the audio device's stand-in). */
    private MediaPlayer playSample() {
        openBook("Cold Harbour");
        tap(string(R.string.play_sample));
        // Reading the field gives the test the same player object that the page's button controls.
        MediaPlayer player = ReflectionHelpers.getField(shown(), "mediaPlayer");
        AppHost.await("the sample playing", player::isPlaying);
        return player;
    }

    @Test
    public void playSampleStreamsTheBooksSampleAndStopsIt() {
        MediaPlayer player = playSample();
        // The player's source must be the sample URL for book id 1006.
        assertEquals(DataSource.toDataSource("https://media.bookshop.example/index.php?mobile=1&droidv2=1&alloy=1.1"
                + "&alloy=1.0&json=1&page=download&action=sample&id=1006"), shadowOf(player).getDataSource());
        assertTrue(texts().contains(string(R.string.stop_sample)));
        tap(string(R.string.stop_sample));
        assertFalse(player.isPlaying());
        assertTrue(texts().contains(string(R.string.play_sample)));
    }

    @Test
    public void aSampleThatPlayedToItsEndCanBePlayedAgain() {
        MediaPlayer player = playSample();
        // Ten minutes of idle time runs the sample to its end, and its completion resets the
        // button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        AppHost.await("the sample's end", () -> texts().contains(string(R.string.play_sample)));
        tap(string(R.string.play_sample));
        // This is the same player object as before, so the page reuses its player for a replay.
        assertTrue(player.isPlaying());
    }

    @Test
    public void aSamplePlaysAgainAfterLeavingThePageAndComingBack() {
        signedIn();
        playSample();
        // Buy leaves the page for billing, and popFragment brings the page back as a back step
        // would.
        tap(string(R.string.Buy));
        awaitShown(BillingInfoFragment.class);
        ((HomeActivity) home).popFragment();
        awaitShown(BrowseBookDescFragment.class);
        tap(string(R.string.play_sample));
        // The field is read anew, so the check holds whether the page kept its player or replaced
        // it.
        AppHost.await("the sample playing again", () -> ((MediaPlayer) ReflectionHelpers.getField(shown(), "mediaPlayer")).isPlaying());
    }

    @Test
    public void aSampleThatCannotBeLoadedLeavesTheButtonOnPlaySample() {
        // ShadowMediaPlayer throws this IOException when the sample URL is set as the source, so
        // loading fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("https://media.bookshop.example/index.php?mobile=1&droidv2=1"
                + "&alloy=1.1&alloy=1.0&json=1&page=download&action=sample&id=1006"), new IOException("no stream"));
        openBook("Cold Harbour");
        tap(string(R.string.play_sample));
        AppHost.await("the button back on Play Sample", () -> texts().contains(string(R.string.play_sample)));
    }

    @Test
    public void addToWishListSignsInFirstThenAddsTheBook() {
        String email = signUp();
        openBook("Cold Harbour");
        tap(string(R.string.add_to_wishlist));
        // Without a sign-in the tap leads to signing in first; signInHere completes it with the
        // account made by signUp.
        signInHere(email);
        awaitShown(BrowseBookDescFragment.class);
        awaitText("Cold Harbour");
        tap(string(R.string.add_to_wishlist));
        // Back on the page, the tap adds the book and shows a confirmation with a View Wish List
        // button.
        assertTrue(dialogTexts().contains("Cold Harbour has been added to your Wish List"));
        tap(string(R.string.view_wishlist));
        awaitShown(WishListFragment.class);
        awaitText("Cold Harbour");
    }

    @Test
    public void aBookAlreadyOnTheWishListGetsTheServersAnswer() {
        signedIn();
        openBook("Cold Harbour");
        tap(string(R.string.add_to_wishlist));
        tap(string(R.string.OK));
        // The second add reaches the server, and its refusal text is shown as it stands.
        tap(string(R.string.add_to_wishlist));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Cold Harbour is already in your Wish List."));
    }

    @Test
    public void aWishListRowPlaysTheBooksSample() {
        signedIn();
        openBook("Cold Harbour");
        tap(string(R.string.add_to_wishlist));
        tap(string(R.string.view_wishlist));
        awaitShown(WishListFragment.class);
        tap(string(R.string.play_sample));
        awaitText(string(R.string.stop_sample));
        tap(string(R.string.stop_sample));
        awaitText(string(R.string.play_sample));
    }

    /** Opens the wish list holding Cold Harbour and, added earlier, Orbit of Glass; returns the rows' sample buttons. */
    private List<Button> wishListSampleButtons() {
        signedIn();
        // Adds book id 1013 directly on the server with the persisted user's token, so the list
        // has two rows.
        post("page=managewishlist&action=add&id=1013&auth_token=" + new User(RuntimeEnvironment.getApplication()).authToken);
        openBook("Cold Harbour");
        tap(string(R.string.add_to_wishlist));
        tap(string(R.string.view_wishlist));
        ListView list = awaitShown(WishListFragment.class).getView().findViewById(R.id.wishlist_lv);
        AppHost.await("two rows", () -> list.getChildCount() == 2);
        return List.of(list.getChildAt(0).findViewById(R.id.play_sample_btn), list.getChildAt(1).findViewById(R.id.play_sample_btn));
    }

    @Test
    public void aSecondRowsSampleStopsOneStillPreparing() {
        List<Button> buttons = wishListSampleButtons();
        buttons.get(0).performClick();
        // The adapter's field is read before the second tap, while it still holds the first row's
        // player.
        MediaPlayer first = ReflectionHelpers.getField(((ListView) shown().getView().findViewById(R.id.wishlist_lv)).getAdapter(), "mediaPlayer");
        buttons.get(1).performClick();
        awaitText(string(R.string.stop_sample));
        // END is the state after release: starting the second row's sample releases the first
        // player even while it is still preparing.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertEquals(string(R.string.play_sample), buttons.get(0).getText().toString());
        assertTrue(buttons.get(0).isEnabled());
    }

    @Test
    public void aWishListSampleThatFailsToLoadCanBeTappedAgain() {
        Button button = wishListSampleButtons().get(0);
        button.performClick();
        MediaPlayer player = ReflectionHelpers.getField(((ListView) shown().getView().findViewById(R.id.wishlist_lv)).getAdapter(), "mediaPlayer");
        // Simulates an I/O error on the loading player; the row's button must be enabled again.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        assertTrue(button.isEnabled());
        button.performClick();
        awaitText(string(R.string.stop_sample));
    }

    @Test
    public void claimingAFreeBookPutsItInTheLibrary() {
        signedIn();
        openBook("Pride and Prejudice");
        tap(string(R.string.Buy));
        assertTrue(dialogTexts().contains("Pride and Prejudice has been added to your library."));
        // library() lists the titles in the account's library, and here it holds only the claimed
        // book.
        assertEquals(List.of("Pride and Prejudice"), library());
        tap(string(R.string.OK));
        awaitShown(MyLibraryFragment.class);
    }

    @Test
    public void anOwnedFreeBookIsNotClaimedTwice() {
        signedIn();
        openBook("Welcome to Listening: A Sampler");
        tap(string(R.string.Buy));
        dialogTexts();
        // The claim's dialog is read and then cancelled, which leaves the page open on the same
        // book.
        ShadowDialog.getLatestDialog().cancel();
        // The page still holds the book as unowned: the server refuses the second claim.
        tap(string(R.string.Buy));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("You already own Welcome to Listening: A Sampler."));
        ShadowDialog.getLatestDialog().cancel();
        // Leaving the page and opening the book again reloads it as owned, so Buy now gives the
        // already-purchased message.
        tap(R.id.hdr_left_iv);
        tap("Welcome to Listening: A Sampler");
        awaitShown(BrowseBookDescFragment.class);
        awaitText("Price:");
        tap(string(R.string.Buy));
        assertTrue(dialogTexts().contains("You have already purchased Welcome to Listening: A Sampler"));
        tap(string(R.string.my_library));
        awaitShown(MyLibraryFragment.class);
        // Two claims still leave only one copy in the library.
        assertEquals(List.of("Welcome to Listening: A Sampler"), library());
    }
}
