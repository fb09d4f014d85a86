/*
 * Tracks, per user, rental, book and chapter, whether that chapter is downloaded, stored as "y" or
 * "n" in the table behind CONTENT_URI_MANAGE_USER_BOOK. Callers pass chapter names, which
 * toChapterArray can build from ChapterModel lists, to isChapterDownloaded or
 * insertOrUpdateSavedChapter. Each of these starts an AsyncTask that calls the synchronous method
 * with getContentResolver() in the background. The task then passes a map keyed by chapter to the
 * listener on the main thread. Each instance is built with one of the two listeners, so the other
 * kind of result is dropped.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.ChapterModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManageUserBookData extends BaseData {

    public interface ChapterDownloadListener {
        void onChapterDownloaded(Map<String, Boolean> downloadStatusMap);
    }

    private ChapterDownloadListener chapterDownloadListener = null;

    public interface ChapterInsertedOrUpdateListener {
        void onChapterInsertedOrUpdated(Map<String, Long> result);
    }

    private ChapterInsertedOrUpdateListener chapterInsertedOrUpdateListener = null;

    /**
     * There is no constructor without a listener, and the listener not passed stays null.
     */
    public ManageUserBookData(ChapterDownloadListener chapterDownloadListener) {
        this.chapterDownloadListener = chapterDownloadListener;
    }

    public ManageUserBookData(ChapterInsertedOrUpdateListener chapterInsertedOrUpdateListener) {
        this.chapterInsertedOrUpdateListener = chapterInsertedOrUpdateListener;
    }

    /**
     * Does nothing when the app has not started, so the listener is not called at all. Otherwise
     * the varargs chapters are handed to the task as an array.
     */
    public void isChapterDownloaded(String userId, String rentalId, String bookId, String... chapters) {
        if (!ABNApplication.isAppStarted()) {
            return;
        }

        new ChapterDownloadTask(userId, rentalId, bookId, chapters).execute();
    }

    private class ChapterDownloadTask extends AsyncTask<Void, Void, Map<String, Boolean>> {
        private String userId;
        private String rentalId;
        private String bookId;
        private String[] chapters;

        public ChapterDownloadTask(String userId, String rentalId, String bookId, String... chapters) {
            this.userId = userId;
            this.rentalId = rentalId;
            this.bookId = bookId;
            this.chapters = chapters;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map<String, Boolean> doInBackground(Void... args) {
            return getChaptersDownloaded(getContentResolver(), userId, rentalId, bookId, chapters);
        }

        @Override
        protected void onPostExecute(Map<String, Boolean> result) {
            if (chapterDownloadListener != null) {
                chapterDownloadListener.onChapterDownloaded(result);
            }
        }
    }

    /**
     * Not gated on app start. Every chapter in the array gets the same isDownloaded value.
     */
    public void insertOrUpdateSavedChapter(String userId, String rentalId, String bookId,
                                           String[] chapter, String isDownloaded) {
        new InsertOrUpdateChapterTask(userId, rentalId, bookId, chapter, isDownloaded).execute();
    }

    private class InsertOrUpdateChapterTask extends AsyncTask<Void, Void, Map<String, Long>> {
        private String userId;
        private String rentalId;
        private String bookId;
        private String[] chapters;
        private String isDownloaded;

        public InsertOrUpdateChapterTask(String userId, String rentalId, String bookId, String[] chapters,
                                         String isDownloaded) {
            this.userId = userId;
            this.rentalId = rentalId;
            this.bookId = bookId;
            this.chapters = chapters;
            this.isDownloaded = isDownloaded;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Map<String, Long> doInBackground(Void... args) {
            Map<String, Long> resultMap = new HashMap<String, Long>();
            // Runs one lookup and one insert or update per chapter. A chapter listed twice is
            // written twice, and the map keeps only the later result. Example: chapters {"1","2"}
            // with "y" gives {"1": rows or id, "2": rows or id}, or -1 for each if the flag or an
            // id is rejected.
            for (String chapter : chapters) {
                resultMap.put(chapter, insertOrUpdateSavedChapter(getContentResolver(),
                        userId, rentalId, bookId, chapter, isDownloaded));
            }
            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, Long> result) {
            if (chapterInsertedOrUpdateListener != null) {
                chapterInsertedOrUpdateListener.onChapterInsertedOrUpdated(result);
            }
        }
    }

    /**
     * Keeps list order and size. A ChapterModel whose chapter is null yields a null entry.
     */
    public static String[] toChapterArray(List<ChapterModel> chapterModels) {
        int size = chapterModels.size();
        String[] chapterArray = new String[size];
        for (int i = 0; i < size; i++) {
            chapterArray[i] = chapterModels.get(i).chapter;
        }
        return chapterArray;
    }

    /**
     * Returns a status for each requested chapter, which is false unless a matching row says "y".
     * Example: requesting {"1","2","3"} with stored rows "1"→"y" and "2"→"n" gives {1=true,
     * 2=false, 3=false}.
     */
    private Map<String, Boolean> getChaptersDownloaded(ContentResolver contentResolver, String userId, String rentalId,
                                                       String bookId, String[] chapters) {
        Map<String, Boolean> chapterStatusMap = new HashMap<String, Boolean>();
        // Prefilling means chapters without a row still appear as false, and so does every chapter
        // on the early returns below. Repeated names collapse to one key.
        for (String chapter : chapters) {
            if (chapterStatusMap.get(chapter) == null) {
                chapterStatusMap.put(chapter, false);
            }
        }

        // With an empty chapter list the map is empty and no query is made.
        if (userId == null || rentalId == null || bookId == null || chapters.length == 0) {
            return chapterStatusMap;
        }
        if (!hasDBAccessPermission()) {
            return chapterStatusMap;
        }

        String[] projection = new String[]{
                "chapter",
                "is_downloaded"
        };

        // The three id placeholders come first in the selection, so the arguments from
        // getWhereInArgs must start with userId, rentalId and bookId in that order.
        String selection = "user_id=? AND rental_id=? AND book_id=? AND " +
                getInQuery("chapter", chapters);
        String[] selectionArgs = getWhereInArgs(chapters, userId, rentalId, bookId);

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int chapterIndex = cursor.getColumnIndex("chapter");
                    String chapter = cursor.getString(chapterIndex);

                    int isDownloadedIndex = cursor.getColumnIndex("is_downloaded");
                    String isDownloaded = cursor.getString(isDownloadedIndex);
                    // The match ignores case, so "Y" counts as downloaded, while null or any other
                    // value is false. Each row overwrites the prefilled false for its chapter.
                    boolean downloaded = "y".equalsIgnoreCase(isDownloaded);
                    chapterStatusMap.put(chapter, downloaded);
                    cursor.moveToNext();
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return chapterStatusMap;
    }

    /**
     * Returns -1 for a null id or flag, missing permission, or a flag other than y or n in any
     * case. Otherwise it returns the updated row count when the row exists, else the new row id.
     * It returns 0 when insert gives no Uri or the disk I/O exception is caught. The flag is
     * stored as passed, so "Y" stays upper case.
     */
    public long insertOrUpdateSavedChapter(ContentResolver contentResolver, String userId, String rentalId, String bookId,
                                   String chapter, String isDownloaded) {
        if (userId == null || rentalId == null || bookId == null
                || isDownloaded == null) return -1;
        if (!hasDBAccessPermission()) {
            return -1;
        }
        if (!"y".equalsIgnoreCase(isDownloaded) && !"n".equalsIgnoreCase(isDownloaded)) {
            return -1;
        }
        ContentValues values = new ContentValues();

        values.put("user_id", userId);
        values.put("rental_id", rentalId);
        values.put("book_id", bookId);
        values.put("chapter", chapter);
        values.put("is_downloaded", isDownloaded);

        String[] projection = new String[]{"user_id"};
        // The lookup and the update share this four-column selection, so the update touches only
        // rows for that one chapter.
        String selection = "user_id=? AND rental_id=? AND book_id=? AND chapter=?";
        String[] selectionArgs = new String[]{userId, rentalId, bookId, chapter};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int rows = getContentResolver().update(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, values, selection, selectionArgs);
                return rows;
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_MANAGE_USER_BOOK, values);
                if (uri == null) return 0;
                return ContentUris.parseId(uri);
            }
        } catch(SQLiteDiskIOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            closeCursor(cursor);
        }
    }
}
