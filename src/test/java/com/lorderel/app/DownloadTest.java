/*
 * Robolectric tests of whole-book downloads by ABDownloadService: each test creates an account
 * with chosen books, starts the app, opens My Library and acts through a row's Hide/Download menu
 * and its confirmation dialog. LibraryTest's helpers set the server's state and the device's
 * network, and AppHost.await waits until a condition on the views or the files holds. Stored
 * chapters are read as zip files under BookUtil's paths for one EAN. The service's queue is
 * watched through the pending_downloads file in the app's cache dir, which exists while a book
 * waits and goes away once the book is recorded or given up.
 */
package com.lorderel.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorderel.app.model.User;
import com.lorderel.app.util.BookUtil;
import com.lorderel.app.util.FileUtility;

import net.lingala.zip4j.core.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static com.lorderel.app.LibraryTest.deletedElsewhere;
import static com.lorderel.app.LibraryTest.message;
import static com.lorderel.app.LibraryTest.network;
import static com.lorderel.app.LibraryTest.openLibrary;
import static com.lorderel.app.LibraryTest.rental;
import static com.lorderel.app.LibraryTest.row;
import static com.lorderel.app.LibraryTest.signedInWith;
import static com.lorderel.app.LibraryTest.tab;
import static com.lorderel.app.LibraryTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Whole books downloaded by ABDownloadService, listed offline and archived. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * The same book twice: rows show it by MYSTERIES, while its stored files are named by EAN, and
     * tests sign it in as book id "1032".
     */
    static final String MYSTERIES = "Five Short Mysteries", EAN = "9780000001032";

    /** Picks an item of the row's Hide/Download (or Hide/Archive) menu and confirms it. */
    static void confirm(ListView list, String title, int item, String confirmation) {
        // The row's menu button opens an AlertDialog list; the tests use item 1 both for Download
        // on a book not stored and for Archive on a stored one.
        row(list, title).findViewById(R.id.hide_archive_btn).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        // The confirmation is a separate Dialog opened by the menu click, so it is fetched only
        // after clickOnItem.
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Checking the title catches a menu item that opened the wrong confirmation, e.g. "Archive
        // Audiobook" where "Download Audiobook" was expected.
        assertEquals(confirmation, ((TextView) confirm.findViewById(R.id.title_tv)).getText().toString());
        confirm.findViewById(R.id.ok_btn).performClick();
    }

    static File chapter(String name) {
        // A chapter name such as "001" maps to one zip file of the EAN's download folder.
        return BookUtil.getZipDownloadFile(EAN, name);
    }

    static boolean complete(ListView list, String title) {
        // Only the status view's visibility counts here; its text is checked separately where it
        // matters.
        return row(list, title).findViewById(R.id.download_status_tv).getVisibility() == View.VISIBLE;
    }

    /** The book's whole download from its library row, until the row says it is complete. */
    static void download(ListView list, String title) {
        confirm(list, title, 1, "Download Audiobook");
        // The row turning complete is the end condition, not the files, so callers that need the
        // service's bookkeeping wait for the queue file separately.
        AppHost.await("download complete", () -> complete(list, title));
    }

    /** BookUtil.BASE_PATH is fixed by the first test of the JVM, so books stored by earlier tests are removed. */
    @Before
    public void removeEarlierDownloads() {
        // The whole download root goes, not only this EAN, so no test sees another test's chapters
        // as already stored.
        FileUtility.deleteRecursive(BookUtil.getDownloadFile());
    }

    @Test
    public void downloadStoresEveryChapterAndTheRowSaysComplete() throws Exception {
        signedInWith("1032", "1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("two rows", () -> list.getChildCount() == 2);
        download(list, MYSTERIES);
        assertEquals("Download Complete", ((TextView) row(list, MYSTERIES).findViewById(R.id.download_status_tv)).getText().toString());
        // The book has three chapters, and each must open as a valid zip, so a truncated file
        // fails the test.
        for (String c : List.of("001", "002", "003")) {
            assertTrue(c, new ZipFile(chapter(c)).isValidZipFile());
        }
        // The other book's row was never downloaded, so completion is shown per row and not for
        // the whole list.
        assertFalse(complete(list, "Welcome to Listening: A Sampler"));
    }

    @Test
    public void downloadedTabListsOnlyStoredBooksOffline() {
        signedInWith("1032", "1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        AppHost.await("two rows", () -> list.getChildCount() == 2);
        download(list, MYSTERIES);
        // The row turns complete on the last chapter's progress; the service records the book only after that, and not once offline.
        AppHost.await("download recorded", () -> !new File(RuntimeEnvironment.getApplication().getCacheDir(), "pending_downloads").exists());
        // Going offline only after the queue file is gone means the offline list can rely only on
        // what the service recorded.
        network(false);
        ListView offline = openLibrary(home);
        tab(home, 4);
        // One row: the book that was not downloaded is left out while offline.
        AppHost.await("downloaded only", () -> offline.getChildCount() == 1);
        assertEquals(List.of(MYSTERIES), titles(offline));
        assertTrue(complete(offline, MYSTERIES));
    }

    /** The started app's library, once its book is downloaded. */
    private static ListView downloadedLibrary() {
        // Starts the app itself, so callers must sign in before calling it.
        ListView list = openLibrary(AppHost.start());
        download(list, MYSTERIES);
        return list;
    }

    @Test
    public void archiveRemovesTheFilesAndKeepsTheBook() {
        User user = signedInWith("1032");
        ListView list = downloadedLibrary();
        // Item 1 now opens Archive, because the book is stored.
        confirm(list, MYSTERIES, 1, "Archive Audiobook");
        AppHost.await("archived", () -> !complete(list, MYSTERIES));
        // The book's whole folder is removed, not only its chapters.
        assertFalse(BookUtil.getDownloadFile(EAN).exists());
        assertEquals(List.of(MYSTERIES), titles(list));
        // The server's rental carries the archive as archive_flag "1".
        assertEquals("1", rental(user, "1032").optString("archive_flag"));
    }

    @Test
    public void anArchiveTheServerRefusesKeepsTheFiles() {
        User user = signedInWith("1032");
        ListView list = downloadedLibrary();
        // The rental is removed on the server after the download, so the archive request is
        // refused.
        deletedElsewhere(user, "1032");
        confirm(list, MYSTERIES, 1, "Archive Audiobook");
        AppHost.await("the refusal", () -> "This audiobook is not in your library.".equals(message()));
        // A refused archive leaves the stored chapters in place.
        assertTrue(chapter("001").isFile());
    }

    @Test
    public void serviceKeepsItsQueueAcrossARestartAndResumesWhenTheNetworkReturns() {
        signedInWith("1032");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        // The network goes away before the download is confirmed; the test expects the first
        // chapter to be stored and the rest to wait in the queue.
        network(false);
        confirm(list, MYSTERIES, 1, "Download Audiobook");
        AppHost.await("first chapter", () -> chapter("001").isFile());
        Notification running = shadowOf(AppHost.service(ABDownloadService.class)).getLastForegroundNotification();
        // The service runs in the foreground with a notification titled "Library Books".
        assertEquals("Library Books", running.extras.getString(Notification.EXTRA_TITLE));
        ProgressBar progress = row(list, MYSTERIES).findViewById(R.id.download_pb);
        // The progress bar counts chapters: after the first of three it reads 1 with a maximum of
        // 3.
        AppHost.await("progress 1/3", () -> progress.getVisibility() == View.VISIBLE && progress.getProgress() == 1);
        assertEquals(3, progress.getMax());
        File queue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pending_downloads");
        assertTrue(queue.isFile());

        // Recreating the activity tests that the queue, kept in the cache file, outlives the
        // restart.
        home.recreate();
        AppHost.await("restarted", () -> true);
        // Still offline after the restart, so the last chapter must not have been fetched yet.
        assertFalse(chapter("003").exists());
        network(true);
        // With the network back the service resumes, stores the last chapter and deletes the queue
        // file.
        AppHost.await("resumed", () -> chapter("003").isFile() && !queue.exists());
    }

    @Test
    public void chaptersTheServerRefusesEndTheDownloadAndItsService() {
        // Book 1031 is deleted on the server before its download starts, so every chapter request
        // is refused.
        User user = signedInWith("1031");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        deletedElsewhere(user, "1031");
        confirm(list, "Welcome to Listening: A Sampler", 1, "Download Audiobook");
        File queue = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pending_downloads");
        // The service stops itself and forgets the book once every chapter has had its attempts.
        AppHost.await("download queued", queue::exists);
        AppHost.await("download given up", () -> !queue.exists());
        network(false);
        ListView offline = openLibrary(home);
        AppHost.await("the book offline", () -> offline.getChildCount() == 1);
        // The book stays listed offline from the library's stored copy, but its row never turns
        // complete.
        assertFalse(complete(offline, "Welcome to Listening: A Sampler"));
    }

    @Test
    public void archivingABookBeingDownloadedStopsItsDownload() throws InterruptedException {
        signedInWith("1032");
        Activity home = AppHost.start();
        ListView list = openLibrary(home);
        network(false);
        confirm(list, MYSTERIES, 1, "Download Audiobook");
        // One chapter stored offline means the download is under way when the archive is
        // confirmed.
        AppHost.await("first chapter", () -> chapter("001").isFile());
        confirm(list, MYSTERIES, 1, "Archive Audiobook");
        AppHost.await("archived", () -> !BookUtil.getDownloadFile(EAN).exists());
        network(true);
        // Real time passes and the main looper is run, so a resumed download would have its chance
        // to store files again before the final check.
        Thread.sleep(500);
        AppHost.await("settled", () -> true);
        assertFalse(BookUtil.getDownloadFile(EAN).exists());
    }
}
