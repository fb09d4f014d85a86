/*
 * Tests of the Manage screen, opened from My Library's header, which lists every title of the
 * account in pages with its state and lets the user search, show, hide, download, archive and
 * delete. openManage waits for the screen and its first page, states builds every adapter row (the
 * rows scrolled away too), scrollToEnd drives a touch drag to load the next page, and manage
 * clicks a row's Download or Archive button and confirms. Results are checked both on the screen
 * and in the server's rental records read through LibraryTest.rental.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileUtility;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static com.lorderel.app.LibraryTest.header;
import static com.lorderel.app.LibraryTest.network;
import static com.lorderel.app.LibraryTest.openLibrary;
import static com.lorderel.app.LibraryTest.rental;
import static com.lorderel.app.LibraryTest.requestsEnded;
import static com.lorderel.app.LibraryTest.rowWithText;
import static com.lorderel.app.LibraryTest.shown;
import static com.lorderel.app.LibraryTest.signedInWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Manage screen: every title of the account, paged and searchable, shown or hidden, and deleted. */
@RunWith(RobolectricTestRunner.class)
public class LibraryManageTest {

    @Rule
    public final TestRule process = AppHost.process();

    /** My Library's Manage button, once the screen's first page shows. */
    static ListView openManage(Activity home) {
        openLibrary(home);
        header(home, R.id.hdr_left_tv).performClick();
        AppHost.await("manage", () -> shown(home) instanceof ManageAudiobookFragment);
        ListView list = home.findViewById(R.id.manage_book_lv);
        // More than one item, because the adapter's last item is the paging footer: a page of 10
        // titles gives a count of 11.
        AppHost.await("manage rows", () -> list.getAdapter().getCount() > 1);
        return list;
    }

    /** Title and state of each row of the list, shown or scrolled away. */
    static List<String> states(ListView list) {
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build each position's row, so titles that are
            // not on screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // The footer has no title view and is skipped, so the result holds titles only.
            if (row.findViewById(R.id.book_title_tv) != null) {
                states.add(((TextView) row.findViewById(R.id.book_title_tv)).getText() + ": "
                        + ((TextView) row.findViewById(R.id.book_status_tv)).getText());
            }
        }
        return states;
    }

    /** The user drags the list up to its end and lets go; the next page loads while its footer shows. */
    static void scrollToEnd(ListView list) {
        // The footer's visibility is watched below, so the adapter is expected to hand back the
        // same footer view that the list shows.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        long t = SystemClock.uptimeMillis();
        // The drag starts at the middle of the width, 10 px above the list's bottom edge.
        int x = list.getWidth() / 2, bottom = list.getHeight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
        // Twenty moves, 50 ms and 200 px apart, take the finger 4000 px up by t + 1000 ms; the
        // list needs that much travel to reach its end.
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, bottom - i * 200, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, bottom - 4000, 0));
        // Task by task, so the footer is seen before the page's reply hides it again.
        for (int i = 0; i < 1000 && footer.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, footer.getVisibility());
        // The footer is hidden again when the page's reply has arrived.
        AppHost.await("next page", () -> footer.getVisibility() == View.GONE);
    }

    @Test
    public void manageListsEveryTitleWithItsStateAndSearchesTheServer() {
        signedInWith("1033", "1034", "1035");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        AppHost.await("three titles", () -> states(list).size() == 3);
        // Titles come newest rental first: 1035, 1034, then 1033. All read Archived because none
        // is stored on the device.
        assertEquals(List.of("The Adventures of Tom Sawyer: Archived", "The Adventures of Sherlock Holmes: Archived",
                "Pride and Prejudice: Archived"), states(list));

        header(home, R.id.hdr_right_iv).performClick();
        TextView search = (TextView) header(home, R.id.hdr_search_et);
        search.setText("t");
        // Moves the main looper's clock 400 ms ahead, so a search the screen delays while the user
        // types can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A single letter does not search the server, so all three titles stay.
        AppHost.await("one letter changes nothing", () -> states(list).size() == 3);
        search.setText("twain");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.await("search", () -> states(list).size() == 1);
        assertEquals(List.of("The Adventures of Tom Sawyer: Archived"), states(list));
    }

    @Test
    public void theKeyboardsSearchForTheTypedTextKeepsItsRowsOnce() {
        signedInWith("1033", "1034", "1035");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        header(home, R.id.hdr_right_iv).performClick();
        TextView search = (TextView) header(home, R.id.hdr_search_et);
        search.setText("twain");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        AppHost.await("search", () -> states(list).size() == 1);
        // The keyboard's search for the same text sends another request; waiting twice lets it and
        // any request its reply starts finish before the rows are counted.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        requestsEnded();
        requestsEnded();
        // The row found by the typed search is not added a second time.
        assertEquals(List.of("The Adventures of Tom Sawyer: Archived"), states(list));
    }

    @Test
    public void manageLoadsTheNextPageAtTheEndOfTheList() {
        // Eleven titles fill a page of 10 and one more, so the end of the list loads a second page
        // of one.
        signedInWith("1031", "1032", "1033", "1034", "1035", "1036", "1037", "1001", "1002", "1004", "1005");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        AppHost.await("first page", () -> list.getAdapter().getCount() == 10 + 1);
        scrollToEnd(list);
        assertEquals(11 + 1, list.getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.empty_list_tv).getVisibility());
    }

    @Test
    public void anEmptyLaterPageDoesNotSayTheLibraryIsEmpty() {
        // Exactly ten titles: the first page is full, so the next page is requested and returns
        // nothing.
        signedInWith("1031", "1032", "1033", "1034", "1035", "1036", "1037", "1001", "1002", "1004");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        AppHost.await("first page", () -> list.getAdapter().getCount() == 10 + 1);
        scrollToEnd(list);
        // An empty later page must leave the empty-library label hidden.
        assertEquals(View.GONE, home.findViewById(R.id.empty_list_tv).getVisibility());
    }

    @Test
    public void manageShowsATitleDownloadingDownloadedAndArchived() {
        // This book's files are cleared first, so its row starts as not downloaded.
        FileUtility.deleteRecursive(BookUtil.getDownloadFile("9780000001032"));
        User user = signedInWith("1032");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        network(false);
        manage(list, "Download", "Download Audiobook");
        // Offline, the service stops after the first of three chapters, and the row reads
        // "Downloading: 1/3".
        AppHost.await("downloading", () -> states(list).equals(List.of("Five Short Mysteries: Downloading: 1/3")));
        network(true);
        // Once stored, the row shows the size, which for these files rounds to ".00MB".
        AppHost.await("downloaded", () -> states(list).equals(List.of("Five Short Mysteries: Downloaded: .00MB")));
        manage(list, "Archive", "Archive Audiobook");
        AppHost.await("archived", () -> states(list).equals(List.of("Five Short Mysteries: Archived")));
        assertFalse(BookUtil.getDownloadFile("9780000001032").exists());
        // The row shows Archived before the archive request is sent, so the server is waited for.
        AppHost.await("archived on the server", () -> rental(user, "1032").optString("archive_flag").equals("1"));
    }

    /** The row's Download or Archive button, confirmed in the dialog it opens. */
    static void manage(ListView list, String button, String confirmation) {
        // The row is found by its button text; the button clicked is the first child of the
        // container that also holds the show/hide view.
        ViewGroup buttons = (ViewGroup) rowWithText(list, button).findViewById(R.id.show_hide_tv).getParent();
        buttons.getChildAt(0).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(confirmation, ((TextView) confirm.findViewById(R.id.title_tv)).getText().toString());
        confirm.findViewById(R.id.ok_btn).performClick();
    }

    @Test
    public void showAndHideFlipOnTheServer() {
        User user = signedInWith("1033");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        rowWithText(list, "Hide").findViewById(R.id.show_hide_tv).performClick();
        AppHost.await("hidden", () -> ((TextView) list.getChildAt(0).findViewById(R.id.show_hide_tv)).getText().toString().equals("Show"));
        // Hiding sets the rental's library field to 2 on the server; showing sets it back to 1.
        assertEquals(2, rental(user, "1033").optInt("library"));
        list.getChildAt(0).findViewById(R.id.show_hide_tv).performClick();
        AppHost.await("shown", () -> ((TextView) list.getChildAt(0).findViewById(R.id.show_hide_tv)).getText().toString().equals("Hide"));
        assertEquals(1, rental(user, "1033").optInt("library"));
    }

    @Test
    public void deleteAfterConfirmationRemovesTheTitleFromTheAccount() {
        User user = signedInWith("1033", "1034");
        Activity home = AppHost.start();
        ListView list = openManage(home);
        AppHost.await("two titles", () -> states(list).size() == 2);
        rowWithText(list, "Pride and Prejudice").findViewById(R.id.delete_tv).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation quotes the title of the row whose delete was pressed.
        assertEquals("Do you want to delete \"Pride and Prejudice\" from your library?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await("deleted", () -> states(list).size() == 1);
        assertEquals(List.of("The Adventures of Sherlock Holmes: Archived"), states(list));
        // Once deleted, the account has no rental of the book, so rental returns null.
        assertNull(rental(user, "1033"));
    }
}
