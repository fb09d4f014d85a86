/*
 * Tests of My Library's tabs, search, sort, book details and hiding, plus the helpers DownloadTest
 * and LibraryManageTest import. The helpers act on the stub server as another client of the
 * account would, posting form queries and reading JSON replies, to create accounts with books,
 * delete rentals and read rentals back. signedInWith then stores the user on the device and gives
 * HTTPRequest its token as sign-in would. network waits until AsyncTask's pool has no running
 * request, then switches Robolectric's connectivity state and broadcasts it. The view helpers find
 * the current fragment, header views and rows by title or visible text.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My Library's tabs, search, sort, book info and hide, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * Every account gets this password, so the sign-in test can type it.
     */
    static final String PASSWORD = "password1";

    // ---- helpers shared with DownloadTest ----

    /** A request to the server as another client of the account would make it (the web shop). */
    static JSONObject request(String query) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://www.bookstore.example/index.php").openConnection();
            c.setDoOutput(true);
            // setDoOutput makes the connection a POST with the query as its form body.
            try (OutputStream out = c.getOutputStream()) {
                out.write(query.getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                // The whole reply is read as one JSON object, so callers read "response" or "err"
                // from it.
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Every failure, a bad JSON reply included, becomes an unchecked exception, so tests
            // need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A new account with these books, signed in on this device as the sign-in screen leaves it. */
    static User signedInWith(String... bookIds) {
        User user = account(bookIds);
        // Persisting the user makes the app start signed in; the token is also handed to
        // HTTPRequest for the app's requests.
        user.persist(RuntimeEnvironment.getApplication());
        HTTPRequest.setAuthToken(user.authToken);
        return user;
    }

    /** A new account on the server with these books: free ones claimed, others bought with a store token the test registers. */
    static User account(String... bookIds) {
        // The stub server is kept to register a purchase token for each book that is not free.
        StubServer server = AppHost.prepare();
        // A random address keeps every test's account apart on the shared server.
        String email = "reader-" + UUID.randomUUID() + "@example.com";
        request("page=signup&first_name=Ann&last_name=Reader&email=" + enc(email) + "&password=" + PASSWORD);
        User user = new User(request("page=account_details&email=" + enc(email) + "&password=" + PASSWORD)
                .optJSONObject("response"));
        for (String id : bookIds) {
            String token = UUID.randomUUID().toString();
            server.registerPurchaseToken(token);
            // A free book is claimed directly; the server answers with "err" for others, which are
            // then bought with the registered token.
            JSONObject r = request("page=new_rental&auth_token=" + user.authToken + "&book_id=" + id);
            if (r.has("err")) {
                r = request("page=new_rental_android&auth_token=" + user.authToken + "&book_id=" + id + "&key=" + token);
            }
            // Each book must end up rented, or the assertion shows the server's reply.
            assertTrue(r.toString(), r.has("response"));
        }
        return user;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The device's network comes or goes, and the system says so with its sticky broadcast. */
    @SuppressWarnings("deprecation")
    /** Lets the requests on their way answer, e.g. a library refresh that would list every book again. */
    static void requestsEnded() {
        // Only requests run on AsyncTask's shared pool are counted; the wait ends when none of
        // them is active.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        AppHost.await("requests on their way", () -> requests.getActiveCount() == 0);
    }

    static void network(boolean up) {
        // A reply still on its way would tell the app that data arrives, so the requests end first.
        requestsEnded();
        Application app = RuntimeEnvironment.getApplication();
        // A null active network means no connection; a connected Wi-Fi network means online.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED)
                : null);
        // A sticky broadcast also reaches receivers registered later, and idling the main looper
        // delivers it before the method returns.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(Activity home) {
        // The fragment in container_fl is the screen currently shown.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    /** Home's My Library tab, once its list shows rows. */
    static ListView openLibrary(Activity home) {
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(1).performClick();
        AppHost.await("my library", () -> shown(home) instanceof MyLibraryFragment);
        ListView list = home.findViewById(R.id.my_library_lv);
        // Waits for at least one row; callers wait for the exact count they expect.
        AppHost.await("library rows", () -> list.getChildCount() > 0);
        return list;
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only rows laid out on screen are read, unlike LibraryManageTest.states.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title_mylib_tv)).getText().toString());
        }
        return titles;
    }

    static View row(ListView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (titles(list).get(i).equals(title)) {
                return list.getChildAt(i);
            }
        }
        // A missing title fails with the titles that are on screen.
        throw new AssertionError(title + " not in " + titles(list));
    }

    /** A view of the header of the screen shown. */
    static View header(Activity home, int id) {
        // Header views belong to the shown fragment's view, so the lookup follows whichever screen
        // is current.
        return shown(home).getView().findViewById(id);
    }

    /** The message of the dialog the app shows with DialogUtil.showOkDialog, while it shows. */
    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when it has been dismissed, or when it has no message
        // view.
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.message_tv);
        return message == null ? null : message.getText().toString();
    }

    static void tab(Activity home, int index) {
        TabLayout tabs = home.findViewById(R.id.top_tl);
        tabs.getTabAt(index).select();
        // Idling lets the tab's list change run before the caller reads rows.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Takes a book out of the account on the server, as another device would. */
    static void deletedElsewhere(User user, String bookId) {
        // The server deletes by rental id, so the book's rental is looked up first.
        request("page=manage_libraries&action=delete_book&id=" + rentalId(user, bookId) + "&auth_token=" + user.authToken);
    }

    /** The rental id of a book in the account, as the server lists it. */
    static String rentalId(User user, String bookId) {
        return rental(user, bookId).optString("id");
    }

    /** The account's rental of a book as the server holds it, or null when it has none. */
    static JSONObject rental(User user, String bookId) {
        // The manage listing includes hidden and archived rentals, so their library and
        // archive_flag fields can be checked.
        JSONArray rentals = request("page=mybooks&manageAudiobooks=1&auth_token=" + user.authToken)
                .optJSONObject("response").optJSONArray("rentalsList");
        for (int i = 0; i < rentals.length(); i++) {
            // The first rental whose book_id matches is returned.
            if (rentals.optJSONObject(i).optString("book_id").equals(bookId)) {
                return rentals.optJSONObject(i);
            }
        }
        return null;
    }


    @Test
    public void allTabShowsTheServerLibraryItsCopyOfflineAndRefreshes() {
        User user = signedInWith("1033", "1034");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("two books", () -> list.getChildCount() == 2);
        assertEquals(List.of("The Adventures of Sherlock Holmes", "Pride and Prejudice"), titles(list));

        // A new rental on the server after the first load; the offline list must still show the
        // two stored books.
        request("page=new_rental&auth_token=" + user.authToken + "&book_id=1036");
        network(false);
        ListView offline = openLibrary(home);
        AppHost.await("offline copy", () -> offline.getChildCount() == 2);
        assertEquals(List.of("The Adventures of Sherlock Holmes", "Pride and Prejudice"), titles(offline));

        network(true);
        header(home, R.id.hdr_extra_right_iv).performClick();
        AppHost.await("refreshed", () -> offline.getChildCount() == 3);
        // After a refresh the new book is listed first, before the two rented earlier.
        assertEquals("A Christmas Carol", titles(offline).get(0));
    }

    @Test
    public void aRefreshThatFindsTheLibraryEmptyClearsItsRows() {
        User user = signedInWith("1033");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        // The only book is deleted on the server after the list showed it, so the refresh reply is
        // empty.
        deletedElsewhere(user, "1033");
        header(home, R.id.hdr_extra_right_iv).performClick();
        AppHost.await("no rows", () -> list.getChildCount() == 0);
    }

    @Test
    public void signedOutLibraryOffersSignInThatLeadsBackToTheLibrary() {
        // The account exists on the server but is not stored on the device, so the app starts
        // signed out.
        User user = account("1035");
        Activity home = AppHost.start();
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(1).performClick();
        AppHost.await("prompt", () -> ShadowDialog.getLatestDialog() != null);
        List<String> options = AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(options.toString(), options.containsAll(List.of("Sign In", "Sign Up", "Cancel")));
        // The first option is Sign In.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_1_tv).performClick();
        AppHost.await("sign in", () -> shown(home) instanceof SignInFragment);
        ((TextView) home.findViewById(R.id.email_signin_et)).setText(user.email);
        ((TextView) home.findViewById(R.id.password_et)).setText(PASSWORD);
        home.findViewById(R.id.signin_btn).performClick();
        AppHost.await("library", () -> shown(home) instanceof MyLibraryFragment);
        ListView list = home.findViewById(R.id.my_library_lv);
        AppHost.await("rows", () -> list.getChildCount() == 1);
        assertEquals(List.of("The Adventures of Tom Sawyer"), titles(list));
        // Downloads go out with the token of this sign-in, made after the app had started.
        DownloadTest.download(list, "The Adventures of Tom Sawyer");
    }

    @Test
    public void libraryTheServerRefusesShowsItsError() {
        User user = signedInWith("1035");
        // Logging out on the server makes the stored token invalid, so the library request is
        // refused.
        request("page=logout&auth_token=" + user.authToken);
        Activity home = AppHost.start();
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(1).performClick();
        AppHost.await("error", () -> message() != null);
        assertEquals("Please sign in again.", message());
    }


    @Test
    public void mostRecentTabOrdersBooksByTheirLastBookmark() throws InterruptedException {
        User user = signedInWith("1033", "1034", "1036");
        request("page=add_bookmark&action=set_bookmark&track_id=1&marked=30&auth_token=" + user.authToken
                + "&rental_id=" + rentalId(user, "1033"));
        // The two bookmarks are set more than a second apart, so their times differ even if the
        // server keeps only whole seconds.
        Thread.sleep(1100);
        request("page=add_bookmark&action=set_bookmark&track_id=1&marked=60&auth_token=" + user.authToken
                + "&rental_id=" + rentalId(user, "1034"));
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("three books", () -> list.getChildCount() == 3);
        tab(home, 1);
        // Book 1034 has the latest bookmark, then 1033; book 1036 has none and comes last.
        List<String> recent = List.of("The Adventures of Sherlock Holmes", "Pride and Prejudice", "A Christmas Carol");
        AppHost.await("most recent first, then " + recent, () -> titles(list).equals(recent));
    }


    @Test
    public void genreAndAuthorTabsGroupTheLibraryAndDrillIn() {
        signedInWith("1033", "1037", "1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("three books", () -> list.getChildCount() == 3);

        tab(home, 2);
        AppHost.await("genres", () -> list.getChildCount() > 0);
        // Every genre of the three books, in the order the tab lists them.
        assertEquals(List.of("Fiction", "Classics", "Science Fiction", "Non Fiction", "Self-Help"), AppHost.visibleTexts(list));
        rowWithText(list, "Science Fiction").performClick();
        // Choosing a genre swaps the list's adapter for MyLibraryAdapter with that genre's books;
        // the header's back arrow restores GenreAdapter.
        AppHost.await("genre's books", () -> list.getAdapter() instanceof com.lorderel.app.adapter.MyLibraryAdapter && list.getChildCount() == 1);
        assertEquals(List.of("The Time Machine"), titles(list));
        header(home, R.id.hdr_left_iv).performClick();
        AppHost.await("genres again", () -> list.getAdapter() instanceof com.lorderel.app.adapter.GenreAdapter);

        tab(home, 3);
        // One row for each author of the three books.
        AppHost.await("authors", () -> list.getChildCount() == 3);
        rowWithText(list, "Jane Austen").performClick();
        AppHost.await("author's books", () -> list.getAdapter() instanceof com.lorderel.app.adapter.MyLibraryAdapter && list.getChildCount() == 1);
        assertEquals(List.of("Pride and Prejudice"), titles(list));
    }

    static View rowWithText(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row matches when any of its visible texts equals the text exactly.
            if (AppHost.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(text + " not in " + AppHost.visibleTexts(list));
    }


    @Test
    public void searchNarrowsTheLibraryByAuthorTitleOrNarrator() {
        signedInWith("1033", "1034", "1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("three books", () -> list.getChildCount() == 3);
        // A refresh reply still on its way would list every book again after the filter ran.
        requestsEnded();
        header(home, R.id.hdr_right_iv).performClick();
        ((TextView) header(home, R.id.hdr_search_et)).setText("DOYLE");
        AppHost.await("filtered", () -> {
            // Each check moves the clock 100 ms ahead, so a delayed filter gets to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getChildCount() == 1;
        });
        assertEquals(List.of("The Adventures of Sherlock Holmes"), titles(list));
        ((TextView) header(home, R.id.hdr_search_et)).setText("no such book");
        AppHost.await("nothing", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getChildCount() == 0;
        });
        // A search with no match shows the empty label.
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_list_tv).getVisibility());
        // The header's right text ends the search and restores every book.
        header(home, R.id.hdr_right_tv).performClick();
        AppHost.await("every book again", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return list.getChildCount() == 3;
        });
    }

    /** Chooses the sort by title in the filter screen and applies it. */
    private static void sortByTitle(Activity home) {
        header(home, R.id.hdr_mdl_right_iv).performClick();
        AppHost.await("filter", () -> shown(home) instanceof LibraryFilterFragment);
        ((Spinner) home.findViewById(R.id.sort_by_spn)).setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.apply_filter_btn).performClick();
        AppHost.await("sorted", () -> shown(home) instanceof MyLibraryFragment);
    }

    @Test
    public void sortByTitleThenResetToDateAdded() {
        signedInWith("1033", "1034", "1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("three books", () -> list.getChildCount() == 3);
        // The date-added order is kept to compare after the reset.
        List<String> added = titles(list);
        sortByTitle(home);
        assertEquals(List.of("Pride and Prejudice", "The Adventures of Sherlock Holmes", "Welcome to Listening: A Sampler"), titles(list));

        header(home, R.id.hdr_mdl_right_iv).performClick();
        AppHost.await("filter", () -> shown(home) instanceof LibraryFilterFragment);
        // The filter screen's right header text resets the sort and returns to the library.
        header(home, R.id.hdr_right_tv).performClick();
        AppHost.await("reset", () -> shown(home) instanceof MyLibraryFragment);
        assertEquals(added, titles(list));
    }


    @Test
    public void bookDetailShowsTheBooksInformation() {
        signedInWith("1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        row(list, "Welcome to Listening: A Sampler").findViewById(R.id.book_detail_btn).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        String texts = AppHost.visibleTexts(detail.getWindow().getDecorView()).toString();
        // Narrators, type, length, release and description must all appear in the dialog.
        for (String info : List.of("Hannah Cole", "Olivia Grant", "Unabridged", "30 mins", "February 2023",
                "Short readings from our narrators, free for everyone.")) {
            assertTrue(texts, texts.contains(info));
        }
        detail.findViewById(R.id.edit_biil_info_btn).performClick();
        assertTrue(!detail.isShowing());
    }


    @Test
    public void hidingABookRemovesItsRowAndTheServerKeepsItHidden() {
        User user = signedInWith("1033", "1034");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("two books", () -> list.getChildCount() == 2);
        row(list, "Pride and Prejudice").findViewById(R.id.hide_archive_btn).performClick();
        // Item 0 of the row's menu is Hide, which acts without a confirmation dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.await("hidden", () -> list.getChildCount() == 1);
        // The server keeps the book hidden as library 2.
        assertEquals(2, rental(user, "1033").optInt("library"));
        sortByTitle(home);
        // Re-sorting reloads the list and still leaves the hidden book out.
        assertEquals(List.of("The Adventures of Sherlock Holmes"), titles(list));
    }

    @Test
    public void hidingABookDeletedElsewhereShowsTheServersError() {
        User user = signedInWith("1033", "1034");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("two books", () -> list.getChildCount() == 2);
        deletedElsewhere(user, "1033");
        row(list, "Pride and Prejudice").findViewById(R.id.hide_archive_btn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppHost.await("error", () -> message() != null);
        // The server's refusal is shown to the user.
        assertEquals("This audiobook is not in your library.", message());
        // Both rows stay, so the row is removed only after the server accepts the hide.
        assertEquals(2, list.getChildCount());
    }
}
