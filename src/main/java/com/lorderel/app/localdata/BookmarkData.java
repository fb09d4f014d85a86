/*
 * Stores and reads one resume position per email and rental pair in the bookmark table behind
 * ABNDataProvider. The public entry points without a ContentResolver start an AsyncTask whose
 * doInBackground calls the matching synchronous method with getContentResolver(). Its
 * onPostExecute then hands the result to whichever listener the constructor received. Each
 * instance holds at most one listener, so one built for reads drops write results and the reverse.
 * A position is a chapter string and a marked length string, defaulting to "1" and "0".
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.BookmarkModel;

public class BookmarkData extends BaseData {

    public interface BookmarkInsertedOrUpdateListener {
        void onBookmarkInsertedOrUpdated(long result);
    }

    /**
     * Set only by the matching constructor; when it is null, the write still runs and its result
     * is dropped.
     */
    private BookmarkInsertedOrUpdateListener bookmarkInsertedOrUpdateListener = null;

    public interface BookmarkGetListener {
        void onBookmarkGet(BookmarkModel result);
    }

    private BookmarkGetListener bookmarkGetListener = null;

    public BookmarkData() {
    }

    public BookmarkData(BookmarkInsertedOrUpdateListener bookmarkInsertedOrUpdateListener) {
        this.bookmarkInsertedOrUpdateListener = bookmarkInsertedOrUpdateListener;
    }

    public BookmarkData(BookmarkGetListener bookmarkGetListener) {
        this.bookmarkGetListener = bookmarkGetListener;
    }

    /**
     * Unlike getBookmark, this is not gated on ABNApplication.isAppStarted(). The write runs in
     * the background and its result reaches the listener on the main thread.
     */
    public void insertOrUpdateBookmark(String emailId, String rentalId, String chapter, String markedLength) {
        new InsertOrUpdateBookmarkTask(emailId, rentalId, chapter, markedLength).execute();
    }

    public void getBookmark(String emailId, String rentalId) {
        // If the app has not started, no task runs and the get listener is never called, so
        // callers must not wait on it.
        if (!ABNApplication.isAppStarted()) {
            return;
        }

        new GetBookmarkTask(emailId, rentalId).execute();
    }

    private class InsertOrUpdateBookmarkTask extends AsyncTask<Void, Void, Long> {
        private String mEmailId;
        private String mRentalId;
        private String mChapter;
        private String mMarkedLength;

        public InsertOrUpdateBookmarkTask(String emailId, String rentalId, String chapter, String markedLength) {
            mEmailId = emailId;
            mRentalId = rentalId;
            mChapter = chapter;
            mMarkedLength = markedLength;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Void... args) {
            return insertOrUpdateBookmark(getContentResolver(), mEmailId, mRentalId, mChapter, mMarkedLength);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (bookmarkInsertedOrUpdateListener != null) {
                bookmarkInsertedOrUpdateListener.onBookmarkInsertedOrUpdated(result);
            }
        }
    }

    /**
     * Returns -1 when any argument is null or hasDBAccessPermission() fails. When a row for the
     * email and rental already exists, it returns the number of updated rows; otherwise it returns
     * the new row id, or 0 if insert gives back no Uri. A result of 1 can mean one updated row or
     * new row id 1.
     */
    private long insertOrUpdateBookmark(ContentResolver contentResolver, String emailId, String rentalId,
                                        String chapter, String markedLength) {
        if (emailId == null || rentalId == null || chapter == null
                || markedLength == null) return -1;
        if (!hasDBAccessPermission()) {
            return -1;
        }

        ContentValues values = new ContentValues();

        values.put("email_id", emailId);
        values.put("rental_id", rentalId);
        values.put("track_id", chapter);
        values.put("time_marked", markedLength);

        // Only the existence of a row matters here, so one column is enough. The same selection
        // and args then drive the update, so it touches only rows for this email and rental.
        String[] projection = new String[]{"email_id"};
        String selection = "email_id=? AND rental_id=?";
        String[] selectionArgs = new String[]{emailId, rentalId};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_BOOKMARK, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int rows = getContentResolver().update(ABNDataProvider.CONTENT_URI_BOOKMARK, values, selection, selectionArgs);
                return rows;
            } else {
                Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_BOOKMARK, values);
                if (uri == null) return 0;
                return ContentUris.parseId(uri);
            }
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Runs synchronously and never returns null. With a null id, no permission or no matching row,
     * it returns chapter "1" and length "0". When several rows match, only the first is used.
     */
    public BookmarkModel getBookmark(ContentResolver contentResolver, String emailId, String rentalId) {
        if (emailId == null || rentalId == null) return new BookmarkModel(emailId, rentalId, "1", "0");
        if (!hasDBAccessPermission()) {
            return new BookmarkModel(emailId, rentalId, "1", "0");
        }

        String chapter = "1";
        String markedLength = "0";

        String[] projection = new String[]{
                "track_id",
                "time_marked"
        };

        String selection = "email_id=? AND rental_id=?";
        String[] selectionArgs = new String[]{emailId, rentalId};

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_BOOKMARK, projection, selection,
                    selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int chapterIndex = cursor.getColumnIndex("track_id");
                int markedLengthIndex = cursor.getColumnIndex("time_marked");

                // A stored null in either column passes through as null and replaces the default.
                chapter = cursor.getString(chapterIndex);
                markedLength = cursor.getString(markedLengthIndex);
            }
        } finally {
            closeCursor(cursor);
        }

        return new BookmarkModel(emailId, rentalId, chapter, markedLength);
    }

    private class GetBookmarkTask extends AsyncTask<Void, Void, BookmarkModel> {
        private String mEmailId;
        private String mRentalId;

        public GetBookmarkTask(String emailId, String rentalId) {
            mEmailId = emailId;
            mRentalId = rentalId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected BookmarkModel doInBackground(Void... args) {
            return getBookmark(getContentResolver(), mEmailId, mRentalId);
        }

        @Override
        protected void onPostExecute(BookmarkModel result) {
            if (bookmarkGetListener != null) {
                bookmarkGetListener.onBookmarkGet(result);
            }
        }
    }
}
