/*
 * Drives the player screen through helpers shared with PlayerTest to check the automatic position
 * bookmark and the manual bookmarks. Each test owns a book and opens it, either downloaded or from
 * the library, and may start playback and let it run for a set time. It then checks the server's
 * record through marks(...) and the device's record through localMark(), which reads as
 * "track@millis". offline() cuts the network the way the system reports it. bookmarkMenu() opens
 * the manual-bookmark menu and picks item 0 (quick bookmark), 1 (bookmark with a note) or 2 (saved
 * list).
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import static com.lorderel.app.PlayerTest.bookmark;
import static com.lorderel.app.PlayerTest.click;
import static com.lorderel.app.PlayerTest.downloaded;
import static com.lorderel.app.PlayerTest.listen;
import static com.lorderel.app.PlayerTest.localMark;
import static com.lorderel.app.PlayerTest.marks;
import static com.lorderel.app.PlayerTest.open;
import static com.lorderel.app.PlayerTest.own;
import static com.lorderel.app.PlayerTest.playing;
import static com.lorderel.app.PlayerTest.rental;
import static com.lorderel.app.PlayerTest.saved;
import static com.lorderel.app.PlayerTest.shop;
import static com.lorderel.app.PlayerTest.text;
import static com.lorderel.app.PlayerTest.user;
import static com.lorderel.app.PlayerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The automatic position bookmark and the manual bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerBookmarkTest {

    @Rule
    public final TestRule process = AppHost.process();

    private static JSONArray manualMarks() {
        // Reads the "bookmarks" array from the server's get_manual_bookmarks reply.
        return marks("get_manual_bookmarks").optJSONArray("bookmarks");
    }

    /** The device loses its network, as the system reports it. */
    private static void offline() {
        // A reply still on its way would tell the app that data arrives, so the requests end first.
        LibraryTest.requestsEnded();
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION makes the app's
        // receiver look again and find no network; the wait ends once it reports disconnected.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.await("offline", () -> !NetworkChangeReceiver.isConnected());
    }

    private static void bookmarkMenu(Activity home, int item) {
        click(home, R.id.manual_bookmark_btn);
        // The item index picks the menu entry from the latest alert dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        AppHost.await("bookmark menu", () -> true);
    }

    @Test
    public void positionIsSavedOnTheDeviceAndTheServerWhilePlaying() {
        own("1031");
        open(downloaded(), true);
        playing(true);
        saved();
        listen(Duration.ofSeconds(35));
        // A position is saved both before and after 35 seconds of playback.
        saved();
        // After about 35 s on track 001, the device mark must fall between 30000 and 39999 ms, for
        // example "001@35012".
        assertTrue(localMark(), localMark().matches("001@3\\d{4}"));
    }

    @Test
    public void offlineThePositionIsKeptOnTheDeviceAndResumedFromThere() {
        own("1031");
        Activity home = open(downloaded(), true);
        playing(true);
        listen(Duration.ofSeconds(20));
        offline();
        click(home, R.id.play_iv);
        playing(false);
        // The position at pause must match the device mark exactly.
        int paused = HomeActivity.mp.getCurrentPosition();
        AppHost.await("local bookmark", () -> localMark().equals("001@" + paused));
        // The server's mark stays behind the pause point because the update was made while
        // offline.
        assertTrue(bookmark().optInt("marked") < paused);
        home.onBackPressed();
        AppHost.await("library", () -> !(PlayerTest.shown(home) instanceof PlayerFragment));
        open(home, true);
        playing(true);
        // Reopening the book resumes at or after the paused position, so playback starts from the
        // device mark.
        assertTrue(HomeActivity.mp.getCurrentPosition() >= paused);
    }

    @Test
    public void quickAndNotedBookmarksAreAdded() {
        own("1031");
        Activity home = open(downloaded(), true);
        playing(true);
        listen(Duration.ofSeconds(65));
        bookmarkMenu(home, 0);
        AppHost.await("quick bookmark", () -> manualMarks().length() == 1);
        // The description is the track, then m:ss: 65 s gives "1:05", so the result is "001-1:05".
        assertEquals("001-1:05", manualMarks().optJSONObject(0).optString("description"));
        // Play goes on, so the time shown is the position when the dialog opened: between these two.
        int before = HomeActivity.mp.getCurrentPosition() / 1000;
        bookmarkMenu(home, 1);
        int after = HomeActivity.mp.getCurrentPosition() / 1000;
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(R.id.bookmark_duration_tv)).getText().toString();
        assertTrue(before + "-" + after + " " + shown, IntStream.rangeClosed(before, after)
                .anyMatch(at -> shown.equals(at / 60 + ":" + String.format("%02d", at % 60))));
        playing(false);
        EditText note = dialog.findViewById(R.id.bookmark_desc_et);
        dialog.findViewById(R.id.bookmark_add_btn).performClick();
        // Adding with an empty note is refused: the field shows the error "Invalid" and nothing is
        // saved.
        assertEquals("Invalid", note.getError().toString());
        note.setText("The lighthouse");
        dialog.findViewById(R.id.bookmark_add_btn).performClick();
        waitFor("noted bookmark", () -> manualMarks().length() == 2);
        assertEquals("The lighthouse", manualMarks().optJSONObject(1).optString("description"));
        // The note is taken after at least 65 s of play, so its mark is 65000 ms or more.
        assertTrue(manualMarks().optJSONObject(1).optInt("marked") >= 65_000);
        playing(true);
    }

    @Test
    public void bookmarkNeedsAPlayingPosition() {
        own("1031");
        // Opened from the library without playback, so there is no position, and adding is refused
        // with a toast and nothing saved.
        Activity home = open(PlayerTest.library(), false);
        bookmarkMenu(home, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bookmark_desc_et)).setText("Too early");
        dialog.findViewById(R.id.bookmark_add_btn).performClick();
        assertEquals("Not valid bookmark!", ShadowToast.getTextOfLatestToast());
        assertEquals(0, manualMarks().length());
    }

    @Test
    public void bookmarkListShowsTheServersRefusal() {
        own("1031");
        Activity home = open(PlayerTest.library(), false);
        // Removes the rental on the server first, so the list request is refused and its message
        // is shown in the dialog.
        shop("page=manage_libraries&action=delete_book&id=" + rental + "&auth_token=" + user.authToken);
        bookmarkMenu(home, 2);
        AppHost.await("refusal", () -> ShadowDialog.getLatestDialog().findViewById(R.id.message_tv) != null);
        assertTrue(AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("This audiobook is not in your library."));
    }

    @Test
    public void savedBookmarkIsOpenedAndDeleted() {
        own("1031");
        // A mark on track 002 at 60000 ms is created on the server; the list shows it as "Track:
        // 002" and "1:00".
        shop("page=add_bookmark&action=set_manual_bookmark&rental_id=" + rental + "&track_id=002&marked=60000"
                + "&description=Chapter%20two&auth_token=" + user.authToken);
        Activity home = open(downloaded(), false);
        bookmarkMenu(home, 2);
        AppHost.await("bookmark list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_lv) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_lv);
        assertEquals(List.of("Chapter two", "Track: 002", "1:00", "Delete"), AppHost.visibleTexts(list.getChildAt(0)));
        shadowOf(list).performItemClick(0);
        playing(true);
        // Opening the mark jumps to track 2 of 2 at 60 s or later.
        waitFor("track 2", () -> text(home, R.id.play_status_tv).equals("Track 2 / 2"));
        assertTrue(HomeActivity.mp.getCurrentPosition() >= 60_000);

        bookmarkMenu(home, 2);
        AppHost.await("bookmark list", () -> ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_lv) != null);
        Dialog listDialog = ShadowDialog.getLatestDialog();
        ((ListView) listDialog.findViewById(R.id.dialog_list_lv)).getChildAt(0).findViewById(R.id.bookmark_delete_tv).performClick();
        // Deleting asks for confirmation; the positive button sends it, then the list dialog
        // closes and the server holds no marks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.await("deleted", () -> !listDialog.isShowing());
        assertEquals(0, manualMarks().length());
    }
}
