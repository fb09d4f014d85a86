/*
 * Drives the search screen and the filter screen. openSearch starts the app and opens
 * BrowseSearchFragment from the header icon. type and submit feed the header's search field, and
 * results land in BrowseDetailFragment, where listed reads them. choose picks a spinner entry on
 * FilterFragment by its label. Tests that filter call FilterFragment.resetFilters first, because
 * filter choices outlast one test. booksAfterPagingAndBack checks that coming back from a book
 * leaves the pages that were loaded, with no duplicated rows.
 */
package com.lorderel.app;

import android.os.AsyncTask;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Suggestions while typing, the result lists, and filtering and sorting them. */
@RunWith(RobolectricTestRunner.class)
public class StoreSearchTest extends StoreTest {

    private void openSearch() {
        home = AppHost.start();
        awaitBrowseRows();
        tap(R.id.hdr_right_iv);
        awaitShown(BrowseSearchFragment.class);
    }

    /**
     * spinner is a view id. The loop has no bound, so item must be one of the adapter's entries.
     */
    private void choose(int spinner, String item) {
        Spinner view = shown().getView().findViewById(spinner);
        int position = 0;
        while (!item.equals(view.getAdapter().getItem(position))) {
            position++;
        }
        // The await after setSelection lets the spinner's selection callback run.
        view.setSelection(position);
        AppHost.await("after choosing " + item, () -> true);
    }

    @Test
    public void typingSuggestsTitlesAuthorsAndGenresAndAnAuthorOpensTheirBooks() {
        openSearch();
        // type waits out the field's pause, so the title suggestions have been requested.
        type("lantern");
        awaitText("The Lantern Street Murders");
        assertTrue(texts().contains("A Lantern Street Christmas"));
        type("cozy");
        // Genre suggestions are shown with a "Genre:" prefix.
        awaitText("Genre:");
        type("raman");
        // An author suggestion opens that author's book list.
        tap("Author: Priya Raman");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Orbit of Glass");
        assertEquals(List.of("Orbit of Glass", "The Long Relay", "Signal from Tethys", "Orbit of Stone"), listed());
    }

    @Test
    public void theSearchKeyListsBooksForTheWordsAndSaysWhenThereAreNone() {
        openSearch();
        submit("lantern street");
        awaitShown(BrowseDetailFragment.class);
        // Two words give four results, including both Lantern Street titles.
        AppHost.await("the results", () -> listed().size() == 4);
        assertTrue(listed().containsAll(List.of("The Lantern Street Murders", "A Lantern Street Christmas")));
        ((HomeActivity) home).popFragment();
        awaitShown(BrowseSearchFragment.class);
        submit("zeppelin");
        awaitShown(BrowseDetailFragment.class);
        // A search with no hits shows the no-books text over an empty list.
        awaitText(home.getString(R.string.no_books));
        assertEquals(0, listed().size());
    }

    /** Loads the shown list's second page, opens a book and comes back; returns the books the list then holds. */
    private int booksAfterPagingAndBack() {
        ListView list = awaitShown(BrowseDetailFragment.class).getView().findViewById(R.id.browse_detail_lv);
        // The second page must bring the count from 10 to 20.
        AppHost.await("the first page", () -> list.getCount() == 10);
        scrollToEnd(list);
        AppHost.await("the second page", () -> list.getCount() == 20);
        // The last visible row after the scroll belongs to the second page.
        tap(listed().get(list.getLastVisiblePosition()));
        awaitShown(BrowseBookDescFragment.class);
        ((HomeActivity) home).popFragment();
        awaitShown(BrowseDetailFragment.class);
        // Waits until the request pool is idle, so any reload started on return has finished
        // before rows are counted.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppHost.await("the requests", () -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
        // A further pass lets the answers of those requests reach the list.
        AppHost.await("their answers", () -> true);
        return listed().size();
    }

    @Test
    public void backFromABookOnTheSecondPageListsEachResultOnce() {
        openSearch();
        submit("audio");
        // Twenty means both pages survived the return with each result listed once.
        assertEquals(20, booksAfterPagingAndBack());
    }

    @Test
    public void backFromABookOnTheSecondPageOfAFilteredCategoryListsEachBookOnce() {
        filterNewReleases();
        // Applying without changing anything still goes through the filtered list path.
        tap(R.id.apply_filter_btn);
        assertEquals(20, booksAfterPagingAndBack());
    }

    @Test
    public void aGenreSuggestionListsThatGenreUnderItsName() {
        openSearch();
        type("crime");
        tap("Genre:");
        awaitShown(BrowseDetailFragment.class);
        awaitText("Cold Harbour");
        // The first visible text is the heading, which carries the genre's name.
        assertTrue(texts().toString(), texts().get(0).contains("Crime Thriller"));
        assertEquals(List.of("Cold Harbour", "The Night Courier", "Blind Exchange", "Ninety Minutes", "Red Ledger"), listed());
    }

    /** Opens the filter screen over the first page of New Releases. */
    private void filterNewReleases() {
        FilterFragment.resetFilters(); // the filter's positions outlive a test in this JVM
        home = AppHost.start();
        seeAll("New Releases");
        awaitShown(BrowseDetailFragment.class);
        // The first page of ten must be loaded before the filter icon is tapped.
        AppHost.await("the first page", () -> listed().size() == 10);
        // The extra header icon opens the filter screen.
        tap(R.id.hdr_extra_right_iv);
        awaitShown(FilterFragment.class);
    }

    @Test
    public void filterKeepsAbridgedBooksSortedByPriceAndResetBringsBackTheWholeList() {
        filterNewReleases();
        choose(R.id.abridged_unabridged_spn, "Abridged");
        choose(R.id.sort_by_spn, "Price: Low to High");
        tap(R.id.apply_filter_btn);
        awaitShown(BrowseDetailFragment.class);
        awaitText("Filtered Results");
        // Five New Releases books are abridged.
        AppHost.await("abridged books", () -> listed().size() == 5);
        // These are in ascending price order.
        assertEquals(List.of("The Patient Investor", "Blind Exchange", "Ember and Ash", "Orbit of Glass", "Rivers of Empire"), listed());
        tap(R.id.hdr_extra_right_iv);
        awaitShown(FilterFragment.class);
        tap(home.getString(R.string.reset));
        awaitShown(BrowseDetailFragment.class);
        // Reset goes back to the unfiltered list, which shows its first page of ten again.
        AppHost.await("the whole list", () -> listed().size() == 10);
    }

    @Test
    public void resetInASubGenreKeepsTheSubGenre() {
        FilterFragment.resetFilters();
        home = AppHost.start();
        seeAll("Mystery & Thriller");
        tap("Cozy Mystery");
        awaitText("Tea and Alibis");
        tap(R.id.hdr_extra_right_iv);
        awaitShown(FilterFragment.class);
        tap(home.getString(R.string.reset));
        awaitShown(BrowseDetailFragment.class);
        awaitText("Tea and Alibis");
        // Six books match the Cozy Mystery list in the browse test, so the reset kept the
        // sub-genre.
        assertEquals(6, listed().size());
    }

    @Test
    public void filteringAGenreSearchKeepsTheGenre() {
        FilterFragment.resetFilters();
        openSearch();
        type("crime");
        tap("Genre:");
        awaitText("Cold Harbour");
        tap(R.id.hdr_extra_right_iv);
        awaitShown(FilterFragment.class);
        choose(R.id.sort_by_spn, "Title: A to Z");
        tap(R.id.apply_filter_btn);
        awaitShown(BrowseDetailFragment.class);
        awaitText("Filtered Results");
        // Waits for any rows, then checks the genre's five books in A to Z order.
        AppHost.await("the genre's books", () -> listed().size() > 0);
        assertEquals(List.of("Blind Exchange", "Cold Harbour", "Ninety Minutes", "Red Ledger", "The Night Courier"), listed());
    }
}
