/*
 * Checks the app's local persistence in two ways: through the localdata helpers backed by the
 * content provider, whose results come back later through listener callbacks, and through
 * SQLiteAdapter, which is called directly and returns results at once. Tests on the helpers call
 * AppHost.start() first and read each result through answer(), which sends the request and then
 * waits for the callback. The SQLiteAdapter tests use the application context directly. Both paths
 * are held to the same rules: an insert on an existing key replaces the row, rows stay separate
 * per user or token, and any flag other than "y" or "n" is refused with -1.
 */
package com.lorderel.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.lorderel.app.localdata.ABNDataProvider;
import com.lorderel.app.localdata.BookmarkData;
import com.lorderel.app.localdata.ManageUserBookData;
import com.lorderel.app.localdata.ManualBookmarkData;
import com.lorderel.app.localdata.UserBookStatusData;
import com.lorderel.app.localdata.UserLibraryData;
import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.model.ManualBookmarkModel;
import com.lorderel.app.util.SQLiteAdapter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app's local data store (its content provider, reached through the localdata
 * helpers as the screens reach it) and the direct SQLite store, on real databases.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDataTest {

    @Rule
    public final TestRule process = AppHost.process();

    /**
     * User key shared by the tests; a second user, bob, appears only to show that one user's rows
     * never touch another's.
     */
    private static final String ANN = "ann@example.com";

    /** A store request's answer, delivered on the main thread as the screens get it. */
    private static <T> T answer(Consumer<Consumer<T>> request) {
        // Sink for the listener; only the first delivered value is returned, and any later ones
        // are ignored.
        List<T> answers = new ArrayList<>();
        request.accept(answers::add);
        // The request is sent before the wait starts, so an answer delivered during accept() is
        // already in the list and the wait ends at once.
        AppHost.await("the store's answer", () -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void storeKeepsEachUsersLibraryBookAndChapterStatusAndBookmarks() {
        AppHost.start();
        new UserLibraryData().insertOrUpdateUserLibrary(ANN, "{\"rentalsList\":[1]}");
        new UserLibraryData().insertOrUpdateUserLibrary(ANN, "{\"rentalsList\":[2]}");
        new UserLibraryData().insertOrUpdateUserLibrary("bob@example.com", "{\"rentalsList\":[3]}");
        // The second write for Ann replaces her first, and Bob's row is separate, so the read
        // gives [2] and not [1] or [3].
        assertEquals("{\"rentalsList\":[2]}", answer(done -> new UserLibraryData(done::accept).getMyLibrary(ANN)));

        LibraryModel mysteries = new LibraryModel("1032", "5001"), sampler = new LibraryModel("1031", "5002");
        // The cast picks the constructor overload, and the null listener means the write is not
        // awaited before the read below.
        new UserBookStatusData((UserBookStatusData.UserBookStatusInsertUpdateListener) null).insertOrUpdateBookStatus("7", "5001", "1032", "y", "n", "n");
        // Only 1032/5001 has a row with downloaded "y"; the sampler has no row at all and still
        // comes back as false, not as a missing key.
        Map<LibraryModel, Boolean> downloaded = answer(done -> new UserBookStatusData((UserBookStatusData.UserBookDownloadedListener) done::accept)
                .isBookDownloaded("7", List.of(mysteries, sampler)));
        assertTrue(downloaded.get(mysteries));
        assertFalse(downloaded.get(sampler));

        // Chapters 001 and 002 are saved as "y"; the query asks for 001 and 003, so the map holds
        // true for the saved chapter and false for 003, which has no row.
        new ManageUserBookData((ManageUserBookData.ChapterInsertedOrUpdateListener) null).insertOrUpdateSavedChapter("7", "5001", "1032", new String[] {"001", "002"}, "y");
        assertEquals(Map.of("001", true, "003", false), answer(done -> new ManageUserBookData((ManageUserBookData.ChapterDownloadListener) done::accept)
                .isChapterDownloaded("7", "5001", "1032", "001", "003")));

        new BookmarkData().insertOrUpdateBookmark(ANN, "5001", "001", "30000");
        new BookmarkData().insertOrUpdateBookmark(ANN, "5001", "002", "65000");
        // Both writes use the same user and book, so the second (track 002 at 65000) replaces the
        // first, and the read returns it.
        BookmarkModel resume = answer(done -> new BookmarkData((BookmarkData.BookmarkGetListener) done::accept).getBookmark(ANN, "5001"));
        assertEquals("002", resume.trackId);
        assertEquals("65000", resume.timeBookmarked);

        new ManualBookmarkData().insertManualBookmark("5001", "001", "12000", "1700000000", "The lamplighter", "token-a");
        new ManualBookmarkData().insertManualBookmark("5001", "002", "5000", "1700000100", "The clue", "token-a");
        new ManualBookmarkData().insertManualBookmark("5001", "001", "1000", "1700000200", "Someone else's", "token-b");
        // The token-b row is left out by the token filter; of the two token-a rows, index 1 is the
        // later one (created 1700000100), so the list keeps insertion order.
        List<ManualBookmarkModel> marks = answer(done -> new ManualBookmarkData(done::accept).getManualBookmarkList("token-a", "5001"));
        assertEquals(2, marks.size());
        assertEquals("The clue", marks.get(1).description);
        assertEquals("002", marks.get(1).track_id);
        assertEquals("5000", marks.get(1).marked);
    }

    @Test
    public void storeRefusesStatusFlagsOtherThanYesOrNo() {
        AppHost.start();
        // "yes" is neither "y" nor "n", so the listener gets -1, unboxed here to compare as a
        // long.
        assertEquals(-1L, (long) answer(done -> new UserBookStatusData((UserBookStatusData.UserBookStatusInsertUpdateListener) done::accept)
                .insertOrUpdateBookStatus("7", "5001", "1032", "yes", "n", "n")));
        LibraryModel mysteries = new LibraryModel("1032", "5001");
        Map<LibraryModel, Boolean> downloaded = answer(done -> new UserBookStatusData((UserBookStatusData.UserBookDownloadedListener) done::accept)
                .isBookDownloaded("7", List.of(mysteries)));
        // The refused write left no row, so the book reads as not downloaded.
        assertFalse(downloaded.get(mysteries));
    }

    @Test
    public void storeListsRowsInTheOrderAsked() {
        AppHost.start();
        new ManualBookmarkData().insertManualBookmark("5001", "001", "12000", "1700000000", "The lamplighter", "token-a");
        new ManualBookmarkData().insertManualBookmark("5001", "002", "5000", "1700000100", "The clue", "token-a");
        List<ManualBookmarkModel> stored = answer(done -> new ManualBookmarkData(done::accept).getManualBookmarkList("token-a", "5001"));
        assertEquals(2, stored.size());
        List<String> newestFirst = new ArrayList<>();
        // Queries the provider directly with its own sort order; created_time DESC must reverse
        // the helper's ascending order, which shows the provider uses the caller's sortOrder.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ABNDataProvider.CONTENT_URI_MANUAL_BOOKMARK,
                new String[] {"description"}, "auth_token=?", new String[] {"token-a"}, "created_time DESC")) {
            while (cursor.moveToNext()) newestFirst.add(cursor.getString(0));
        }
        assertEquals(List.of("The clue", "The lamplighter"), newestFirst);
    }

    @Test
    public void sqliteAdapterKeepsItsDatabaseInTheAppsPrivateStorage() {
        Context app = RuntimeEnvironment.getApplication();
        new SQLiteAdapter(app).insertOrUpdateUserLibrary(ANN, "[1]");
        // The database file sits at the context's private database path, and nothing appears under
        // external storage.
        assertTrue(app.getDatabasePath("db_audiobook_now").exists());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "com.lorderel.app/db_audiobook_now").exists());
    }

    @Test
    public void sqliteAdapterKeepsTheSameTablesOnItsOwnDatabase() {
        SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
        // Both upserts return 1; the second replaces the first row instead of adding one.
        assertEquals(1, db.insertOrUpdateUserLibrary(ANN, "[1]"));
        assertEquals(1, db.insertOrUpdateUserLibrary(ANN, "[2]"));
        assertEquals("[2]", db.getMyLibrary(ANN));
        // An unknown user gives an empty string, not null.
        assertEquals("", db.getMyLibrary("bob@example.com"));

        // The flag order is downloaded, downloading, archived: "n","y","n" marks the book as
        // downloading only.
        db.insertOrUpdateBookStatus("7", "5001", "1032", "n", "y", "n");
        assertTrue(db.isBookDownloading("7", "5001", "1032"));
        // The same key updates the row in place, so downloading turns false while downloaded and
        // archived turn true.
        db.insertOrUpdateBookStatus("7", "5001", "1032", "y", "n", "y");
        assertTrue(db.isBookDownloaded("7", "5001", "1032"));
        assertTrue(db.isBookArchived("7", "5001", "1032"));
        assertFalse(db.isBookDownloading("7", "5001", "1032"));

        // The returned values 1 and 2 are what deleteStoredFile takes: deleting 2 below removes
        // chapter 002 and keeps 001.
        assertEquals(1, db.insertOrUpdateSavedchapter("7", "5001", "1032", "001", "y"));
        assertEquals(2, db.insertOrUpdateSavedchapter("7", "5001", "1032", "002", "y"));
        assertTrue(db.isChapterDownloaded("7", "5001", "1032", "001"));
        assertTrue(db.deleteStoredFile(2));
        assertFalse(db.isChapterDownloaded("7", "5001", "1032", "002"));
        // deleteAllTables returns 1 and also clears chapter 001.
        assertEquals(1, db.deleteAllTables());
        assertFalse(db.isChapterDownloaded("7", "5001", "1032", "001"));

        db.insertOrUpdateBookmark(ANN, "5001", "001", "30000");
        db.insertOrUpdateBookmark(ANN, "5001", "002", "65000");
        BookmarkModel resume = db.getBookmark(ANN, "5001");
        assertEquals("002", resume.trackId);
        assertEquals("65000", resume.timeBookmarked);
        // A book with no saved position gives trackId "1", not null.
        assertEquals("1", db.getBookmark(ANN, "5002").trackId);

        db.insertManualBookmark("5001", "001", "12000", "1700000000", "The lamplighter", "token-a");
        db.insertManualBookmark("5001", "001", "1000", "1700000200", "Someone else's", "token-b");
        List<ManualBookmarkModel> marks = db.getManualBookmarkList("token-a", "5001");
        assertEquals(1, marks.size());
        assertEquals("The lamplighter", marks.get(0).description);
    }

    @Test
    public void sqliteAdapterRefusesStatusFlagsOtherThanYesOrNo() {
        SQLiteAdapter db = new SQLiteAdapter(RuntimeEnvironment.getApplication());
        // Both the book-status write and the chapter write refuse "yes" with -1 and store nothing,
        // as the two checks below confirm.
        assertEquals(-1, db.insertOrUpdateBookStatus("7", "5001", "1032", "yes", "n", "n"));
        assertEquals(-1, db.insertOrUpdateSavedchapter("7", "5001", "1032", "001", "yes"));
        assertFalse(db.isBookDownloaded("7", "5001", "1032"));
        assertFalse(db.isChapterDownloaded("7", "5001", "1032", "001"));
    }
}
