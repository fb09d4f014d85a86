/*
 * Holds the shared helpers for the player tests, plus tests of resuming, streaming and downloading
 * chapters. own() is the entry point: it makes a fresh account on the shop server, claims a free
 * book, and fills the statics user and rental that marks, bookmark, localMark and saved read.
 * library, downloaded and open then move the UI from home to the player. The view helpers shown,
 * view, text and click all act on the fragment in container_fl. waitFor advances the main looper
 * by 100 ms on each poll, so the app's timers and delayed work run while it waits.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorderel.app.dialog.ThreeOptionsDialog;
import com.lorderel.app.localdata.ABNDataProvider;
import com.lorderel.app.model.User;
import com.lorderel.app.server.HTTPRequest;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileUtility;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The player opened from a library row, playing, streaming and the track list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Rule
    public final TestRule process = AppHost.process();

    /** The signed-in user of the running test and the rental id of the free book it claimed. */
    static User user;
    /**
     * Set by own and read by every request helper; these values stay in the JVM until the next own
     * replaces them.
     */
    static String rental;

    /** A request to the replacement server, as another device of the same account sends it. */
    static JSONObject shop(String query) {
        // Only the query varies; the whole answer is parsed as one JSON object.
        try (InputStream in = new URL("https://www.shop-host.example/index.php?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, network or parse, becomes an unchecked exception, so callers need no
            // throws clause and the test fails at once.
            throw new IllegalStateException(e);
        }
    }

    /** A bookmark request of this account on the claimed book; its "response". */
    static JSONObject marks(String action) {
        // Needs own() first, because both rental and user come from it.
        return shop("page=add_bookmark&action=" + action + "&rental_id=" + rental + "&auth_token=" + user.authToken)
                .optJSONObject("response");
    }

    /** The position bookmark that the server holds for the claimed book, empty when there is none. */
    static JSONObject bookmark() {
        JSONObject mark = marks("get_bookmark").optJSONObject("bookmark");
        // The empty object lets callers use optString, which then gives empty strings, without a
        // null check.
        return mark == null ? new JSONObject() : mark;
    }

    /** The position that this device saved for the claimed book, as "track@milliseconds". */
    static String localMark() {
        // Reads the app's bookmark table through its content provider, taking only the first row
        // for this rental.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ABNDataProvider.CONTENT_URI_BOOKMARK,
                null, "rental_id=?", new String[] {rental}, null)) {
            // Returns an empty string when the cursor is null or has no row; otherwise a value
            // such as "001@40000".
            return c != null && c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow("track_id")) + "@"
                    + c.getString(c.getColumnIndexOrThrow("time_marked")) : "";
        }
    }

    /**
     * Waits until the server holds the position that the device saved last. Saves made while the
     * test lets minutes pass at once go out together and may reach the server in any order.
     */
    static void saved() {
        // Each poll fetches bookmark() twice, and each fetch is a separate request. The poll also
        // requires that a local save exists.
        waitFor("position saved on the server", () -> !localMark().isEmpty()
                && localMark().equals(bookmark().optString("track_id") + "@" + bookmark().optString("marked")));
    }

    /** A new account, signed in as the app keeps a sign-in, that has claimed the free book bookId. */
    static void own(String bookId) {
        AppHost.prepare();
        // The random address makes a new account for each test, so rentals and bookmarks never
        // carry over; it is URL-encoded for the query.
        String email = URLEncoder.encode("player-" + UUID.randomUUID() + "@example.com", StandardCharsets.UTF_8);
        shop("page=signup&email=" + email + "&password=secret123&first_name=Pat&last_name=Lee");
        // The account_details response builds the User that holds the token.
        user = new User(shop("page=account_details&email=" + email + "&password=secret123").optJSONObject("response"));
        user.persist(RuntimeEnvironment.getApplication());
        // persist stores the sign-in the way the app keeps one, and setAuthToken hands the same
        // token to the app's request code in this process.
        HTTPRequest.setAuthToken(user.authToken);
        shop("page=new_rental&book_id=" + bookId + "&auth_token=" + user.authToken);
        // The new account owns only the book just claimed, so the first rental of mybooks is that
        // one.
        rental = shop("page=mybooks&auth_token=" + user.authToken).optJSONObject("response")
                .optJSONArray("rentalsList").optJSONObject(0).optString("id");
        // Statics that outlive a test in this JVM: downloads go to the folder of its first test
        // (BookUtil.BASE_PATH) and start empty here, and the sleep timer is off.
        FileUtility.deleteRecursive(BookUtil.getDownloadFile());
        // Resetting these keeps a sleep choice from an earlier test from stopping playback here.
        HomeActivity.isEndTrackSleepEnabled = false;
        HomeActivity.sleepSelection = -1;
        PlayerFragment.fileToBePlay = null;
    }

    /** Home started on the My Library tab, showing the claimed book. */
    static Activity library() {
        Activity home = AppHost.start();
        ((ViewGroup) home.findViewById(R.id.tabs_bb)).getChildAt(1).performClick();
        // The rows arrive from a server request, so the list is polled until its first child
        // exists.
        AppHost.await("library rows", () -> row(home) != null);
        return home;
    }

    static View row(Activity home) {
        ListView list = home.findViewById(R.id.my_library_lv);
        // Returns null instead of throwing when the list is not shown yet or has no rows, so it
        // works as a wait condition.
        return list == null || list.getChildCount() == 0 ? null : list.getChildAt(0);
    }

    /** The row's Hide/Download, Download and OK, until the row says the book is downloaded. */
    static Activity downloaded() {
        Activity home = library();
        row(home).findViewById(R.id.hide_archive_btn).performClick();
        // Item 1 of the row's action list is Download; ok_btn then confirms in the dialog that
        // follows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_btn).performClick();
        // The download is taken as done when the row's download_status_tv turns visible.
        AppHost.await("book downloaded", () -> row(home).findViewById(R.id.download_status_tv).getVisibility() == View.VISIBLE);
        return home;
    }

    /** Opens the player from the row: its Play/Resume button, or a tap on the row. */
    static Activity open(Activity home, boolean resume) {
        // Waits for rows again because home may just have come back from another screen.
        AppHost.await("library rows", () -> row(home) != null);
        (resume ? row(home).findViewById(R.id.play_resume_btn) : row(home)).performClick();
        // The player counts as open once PlayerFragment is in container_fl.
        AppHost.await("player", () -> shown(home) instanceof PlayerFragment);
        return home;
    }

    static Fragment shown(Activity home) {
        // Returns null when no fragment is in the container, and view() and text() then throw
        // NullPointerException.
        return ((FragmentActivity) home).getSupportFragmentManager().findFragmentById(R.id.container_fl);
    }

    /** A view of the shown screen. */
    static View view(Activity home, int id) {
        return shown(home).getView().findViewById(id);
    }

    static String text(Activity home, int id) {
        // Throws ClassCastException when the id does not name a TextView.
        return ((TextView) view(home, id)).getText().toString();
    }

    static void click(Activity home, int id) {
        view(home, id).performClick();
        AppHost.await("click", () -> true);
    }

    static void playing(boolean playing) {
        // Compares the state of the static media player, not the UI's play button.
        AppHost.await(playing ? "playing" : "paused", () -> HomeActivity.mp.isPlaying() == playing);
    }

    /** Lets time pass on the device while the app runs. */
    static void listen(Duration time) {
        // Advances the main looper's clock by time and runs everything due within it, so one call
        // can cover minutes of playback.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Waits while time passes, for timers and delayed work of the app. */
    static void waitFor(String what, BooleanSupplier condition) {
        AppHost.await(what, () -> {
            // Each poll first lets 100 ms pass, so conditions that wait on work the app posts for
            // later can become true.
            listen(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Picks an option of the shown ThreeOptionsDialog, checking its labels. */
    static void choose(String option, String... options) {
        // Waits for both the dialog's type and its visibility, because it appears only after the
        // app handles the click.
        AppHost.await("options", () -> ShadowDialog.getLatestDialog() instanceof ThreeOptionsDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.option_1_tv, R.id.option_2_tv, R.id.option_3_tv};
        // options needs at least three labels, one per row, checked in order. A choice that
        // matches no label clicks nothing.
        for (int i = 0; i < ids.length; i++) {
            TextView tv = dialog.findViewById(ids[i]);
            assertEquals(options[i], tv.getText().toString());
            if (option.equals(options[i])) {
                // The loop goes on after the click, so all three labels are still checked.
                tv.performClick();
            }
        }
        AppHost.await("choice", () -> true);
    }

    @Test
    public void resumesAtTheBookmarkSavedOnAnotherDevice() {
        own("1031");
        Activity home = downloaded();
        // Stands for another device's save: track 002 at 120,000 ms, stored on the server before
        // the player opens.
        shop("page=add_bookmark&action=set_bookmark&rental_id=" + rental + "&track_id=002&marked=120000&auth_token=" + user.authToken);
        open(home, true);
        playing(true);
        assertEquals("Track 2 / 2", text(home, R.id.play_status_tv));
        // The check is at least 120,000 ms because playback runs on after the seek.
        assertTrue(HomeActivity.mp.getCurrentPosition() >= 120_000);
    }

    @Test
    public void refusedServerBookmarkFallsBackToThePositionOnTheDevice() {
        own("1031");
        Activity home = open(downloaded(), true);
        playing(true);
        // 40 seconds of play and then a pause give a position that the device saves as "001@"
        // followed by it.
        listen(Duration.ofSeconds(40));
        click(home, R.id.play_iv);
        playing(false);
        int paused = HomeActivity.mp.getCurrentPosition();
        AppHost.await("position kept on the device", () -> localMark().equals("001@" + paused));
        home.onBackPressed();
        // The library's refresh answers first: it would no longer list a book taken off the server.
        LibraryTest.requestsEnded();
        // Deleting the rental makes the server refuse the bookmark request, so resuming can only
        // use the mark kept on the device.
        shop("page=manage_libraries&action=delete_book&id=" + rental + "&auth_token=" + user.authToken);
        open(home, true);
        playing(true);
        assertTrue(HomeActivity.mp.getCurrentPosition() >= paused);
    }

    @Test
    public void drmChapterIsUnzippedOnFirstPlayThenPauses() {
        own("1032");
        Activity home = open(downloaded(), false);
        click(home, R.id.play_iv);
        playing(true);
        // saved() waits for the first mark to reach the server before the files are checked.
        saved();
        File cache = home.getCacheDir();
        // The first chapter's file is in the cache directory once play has started; the later
        // chapters follow.
        assertTrue(new File(cache, "97800000010320.mp3").exists());
        AppHost.await("later chapters unzipped", () -> new File(cache, "97800000010322.mp3").exists());
        listen(Duration.ofSeconds(5));
        click(home, R.id.play_iv);
        playing(false);
        int paused = HomeActivity.mp.getCurrentPosition();
        saved();
        // After the pause, the device and the server agree on the paused position in track 001.
        assertEquals("001@" + paused, localMark());
    }

    @Test
    public void streamsAChapterThatIsNotDownloaded() throws Exception {
        own("1031");
        Activity home = open(library(), false);
        click(home, R.id.play_iv);
        // The book is not downloaded, so pressing play asks Download, Stream or Cancel.
        choose("Stream", "Download", "Stream", "Cancel");
        playing(true);
        // getDataURL is the player's source; it names chapter=001 for the first chapter.
        String url = HomeActivity.mp.getDataURL();
        assertTrue(url, url.contains("chapter=001"));
        try (InputStream in = new URL(url).openStream()) {
            // Reading the stream itself checks that the server serves the chapter's 2600 bytes.
            assertEquals(2600, in.readAllBytes().length);
        }
    }

    @Test
    public void drmBookIsDownloadedInsteadOfStreamed() {
        own("1032");
        Activity home = open(library(), false);
        click(home, R.id.play_iv);
        playing(true);
        // No choice dialog appears for the DRM book: it is downloaded without asking, and the
        // player gets no streaming URL.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ThreeOptionsDialog);
        assertNull(HomeActivity.mp.getDataURL());
        assertEquals("Track 1 / 3", text(home, R.id.play_status_tv));
    }

    @Test
    public void downloadsOneChapterFromTheTrackListAndPlaysIt() {
        own("1031");
        Activity home = open(library(), false);
        click(home, R.id.track_list_btn);
        AppHost.await("track list", () -> shown(home) instanceof TrackListFragment);
        ListView tracks = (ListView) view(home, R.id.generic_lv);
        // Row 1 is Track 2. Download in the choice dialog fetches just that chapter and then plays
        // it.
        tracks.getChildAt(1).performClick();
        choose("Download", "Download", "Stream", "Cancel");
        playing(true);
        assertEquals("Download Complete", ((TextView) tracks.getChildAt(1).findViewById(R.id.track_dwnlding_tv)).getText().toString());
        home.onBackPressed();
        // Going back from the track list shows the player on the track that was started there.
        waitFor("player on track 2", () -> shown(home) instanceof PlayerFragment && text(home, R.id.play_status_tv).equals("Track 2 / 2"));
    }

    @Test
    public void trackListPlaysAPickedDownloadedChapter() {
        own("1031");
        Activity home = open(downloaded(), false);
        click(home, R.id.track_list_btn);
        AppHost.await("track list", () -> shown(home) instanceof TrackListFragment);
        ListView tracks = (ListView) view(home, R.id.generic_lv);
        // The rows fill in their download states after the list is built, so the test waits for
        // row 1's state.
        AppHost.await("download states", () -> "Download Complete".equals(
                ((TextView) tracks.getChildAt(1).findViewById(R.id.track_dwnlding_tv)).getText().toString()));
        assertEquals("Track 2", ((TextView) tracks.getChildAt(1).findViewById(R.id.track_tv)).getText().toString());
        tracks.getChildAt(1).performClick();
        // For a downloaded chapter the options are Play, Redownload & Play and Cancel.
        choose("Play", "Play", "Redownload & Play", "Cancel");
        playing(true);
        // playing_now_tv marks the row of the track that is playing.
        waitFor("playing row", () -> tracks.getChildAt(1).findViewById(R.id.playing_now_tv).getVisibility() == View.VISIBLE);
        home.onBackPressed();
        waitFor("player on track 2", () -> shown(home) instanceof PlayerFragment && text(home, R.id.play_status_tv).equals("Track 2 / 2"));
    }
}
