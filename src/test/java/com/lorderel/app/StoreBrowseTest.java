/*
 * Drives the storefront through the screen as a user would, and checks what each step shows. Each
 * test starts the app with AppHost.start, waits for the browse rows, then goes from a row's "See
 * all" into a category list, a genre picker or the free lists. Titles are read back from the
 * adapters or from the visible texts. All tests share the StoreTest helpers and its home field. A
 * test must set home before it calls any helper that reads home or the shown fragment.
 */
package com.lorderel.app;

import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorderel.app.adapter.BrowseColumnAdapter;
import com.lorderel.app.model.BrowseBookModel;
import com.lorderel.app.model.BrowseMain;
import com.lorderel.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The storefront rows, a category's pages, sub-genres, the genre picker and the free lists. */
@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest extends StoreTest {

    @Test
    public void browseKeepsRowsOfThreeBooksOrMoreAndATileOpensItsBook() {
        // home has to be assigned first, because awaitBrowseRows and every later helper read the
        // activity through it.
        home = AppHost.start();
        awaitBrowseRows();
        RecyclerView rows = home.findViewById(R.id.browse_rv);
        List<String> titles = new ArrayList<>();
        // Titles come from the adapter, not from laid-out rows, so rows scrolled off the screen
        // still count. The cast assumes every adapter item is a BrowseMain row.
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            titles.add(((BrowseMain) ((BrowseColumnAdapter) rows.getAdapter()).getItem(i)).title);
        }
        // Staff Picks and Coming Soon hold two books each.
        assertEquals(List.of("New Releases", "Bestsellers", "Fiction", "Non Fiction", "Mystery & Thriller",
                "Free Audiobooks"), titles);
        // tap finds the first visible text holding this title and climbs to its nearest clickable
        // ancestor, which here is the book tile.
        tap("Under the Frozen Lake");
        awaitShown(BrowseBookDescFragment.class);
        awaitText("When the ice melts early");
        // The message carries the whole text list, so a failure shows what the book page held.
        assertTrue(texts().toString(), texts().containsAll(List.of("Under the Frozen Lake", "Margaret Holloway")));
    }

    @Test
    public void aSignedInUsersBrowseRequestKeepsTheTokenOutOfItsUrl() {
        signedIn();
        // This is the token that signedIn persisted before the app started, so it is the one the
        // app's requests would carry.
        String token = new User(RuntimeEnvironment.getApplication()).authToken;
        home = AppHost.start();
        awaitBrowseRows();
        // Only log lines of the browsemain request are searched; other requests may still carry
        // the token.
        assertFalse(StubServer.start().accessLog().stream().anyMatch(line -> line.contains("page=browsemain") && line.contains(token)));
    }

    @Test
    public void seeAllListsTenBooksAPageAndLoadsTheNextPagesOnScroll() {
        home = AppHost.start();
        seeAll("New Releases");
        ListView list = awaitShown(BrowseDetailFragment.class).getView().findViewById(R.id.browse_detail_lv);
        // The first page must hold exactly ten books before any scrolling.
        AppHost.await("the first page", () -> list.getCount() == 10);
        assertTrue(texts().contains("New Releases"));
        // 28 published paid books: pages of 10, 10 and 8; the short page ends the paging.
        for (int expected : new int[] {20, 28, 28}) {
            scrollToEnd(list);
            AppHost.await(expected + " books", () -> list.getCount() == expected);
        }
        // After the last scroll the last visible row is the 28th book, so this opens a book that
        // came from the third page.
        tap(((BrowseBookModel) list.getAdapter().getItem(list.getLastVisiblePosition())).title);
        awaitShown(BrowseBookDescFragment.class);
    }

    @Test
    public void subGenresComeAfterShowAllAndALeafListsItsBooks() {
        home = AppHost.start();
        seeAll("Mystery & Thriller");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Crime Thriller");
        // texts() returns the visible texts in view order: the heading, then "Show All", then each
        // sub-genre.
        assertEquals(List.of("Mystery & Thriller", "Show All", "Cozy Mystery", "Crime Thriller"), texts());
        tap("Cozy Mystery");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Tea and Alibis");
        assertEquals(List.of("The Lantern Street Murders", "Tea and Alibis", "A Quiet Poisoning",
                "The Vicar's Last Sermon", "Death at Gull Cottage", "A Lantern Street Christmas"), listed());
        ((HomeActivity) home).popFragment();
        tap("Show All");
        // "Show All" loads the genre's first page of ten, which mixes books from both sub-genres
        // with others.
        AppHost.await("the whole genre", () -> listed().size() == 10);
        assertTrue(listed().containsAll(List.of("Cold Harbour", "Tea and Alibis", "The Silent Witness")));
    }

    @Test
    public void fictionPickerListsTopGenresFiltersThemAndOpensTheChosenOne() {
        home = AppHost.start();
        seeAll("Fiction");
        awaitShown(FictionNonFictionFragment.class);
        awaitText("See All Fiction Genres");
        // Before expanding, only the top genres show, followed by the link to the full list.
        assertEquals(List.of("Fiction", "Mystery & Thriller", "Science Fiction", "Fantasy", "See All Fiction Genres"), texts());
        // The header's right icon reveals the search field that type() writes into.
        tap(R.id.hdr_right_iv);
        type("fan");
        assertTrue(texts().contains("Fantasy"));
        assertFalse(texts().contains("Science Fiction"));
        // Clearing the filter brings every row back, so the "See All" link can be found again.
        type("");
        tap("See All Fiction Genres");
        // "Classics" appears only once the full genre list has opened.
        awaitText("Classics");
        tap("Fantasy");
        awaitShown(BrowseDetailFragment.class);
        awaitText("The Salt Crown");
        assertEquals(List.of("The Salt Crown", "Ember and Ash", "The Ninth Gate of Varn"), listed());
    }

    @Test
    public void aCategoryWithGenresOffersThemUnderFictionAndNonFictionHeadings() {
        home = AppHost.start();
        seeAll("Bestsellers");
        awaitShown(FictionNonFictionFragment.class);
        awaitText("Cozy Mystery");
        tap(R.id.hdr_right_iv);
        // "hist" matches only History, which leaves the fiction heading empty; the slice starting
        // at "Show All" drops the header texts.
        type("hist");
        // The fiction heading kept no genre: a placeholder row says so.
        assertEquals(List.of("Show All", "Fiction", "No matching genres found!", "Non Fiction", "History"),
                texts().subList(texts().indexOf("Show All"), texts().size()));
        // The placeholder takes a row that showed a genre before the filter; it opens nothing.
        tap("No matching genres found!");
        // The placeholder row is not clickable in effect: the picker stays on screen.
        assertTrue(String.valueOf(shown()), shown() instanceof FictionNonFictionFragment);
        tap("History");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Rivers of Empire");
        assertEquals(List.of("Rivers of Empire", "The Last Winter of the Old Republic", "Salt, Silk and Silver"), listed());
    }

    @Test
    public void freeCategoriesOpenThePublicDomainListWithoutNarrators() {
        home = AppHost.start();
        seeAll("Free Audiobooks");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Public Domain");
        // The free category shows its sub-lists before any book list.
        assertEquals(List.of("Free Audiobooks", "Free Originals", "Free Classics", "Public Domain"), texts());
        tap("Public Domain");
        awaitText("Pride and Prejudice");
        // The public domain list holds five books.
        assertEquals(5, listed().size());
        assertTrue(listed().contains("The Time Machine"));
        // The narrator label must not appear for any of these free books.
        assertFalse(texts().contains("Community Readers"));
    }
}
