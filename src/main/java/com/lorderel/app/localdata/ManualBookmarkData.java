/*
 * Keeps user-made bookmarks, any number per rental, in the table behind
 * CONTENT_URI_MANUAL_BOOKMARK, each tagged with the auth token it was saved under.
 * insertManualBookmark and getManualBookmarkList each start an AsyncTask that runs the synchronous
 * method of the same name with getContentResolver() off the main thread. The task passes the
 * result to the constructor's listener in onPostExecute. Nothing is looked up before a write, so
 * each save adds a new row. Each instance holds at most one listener, and the other kind of result
 * is dropped.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

public class ManualBookmarkData extends BaseData {

    public interface ManualBookmarkInsertedOrUpdateListener {
        void onManualBookmarkInsertedOrUpdated(long result);
    }

    /**
     * Null unless the matching constructor was used; when it is null, the new row id is computed
     * and then discarded.
     */
    private ManualBookmarkInsertedOrUpdateListener manualBookmarkInsertedOrUpdateListener = null;

    public interface ManualBookmarkGetListener {
        void onManualBookmarkGet(List<ManualBookmarkModel> result);
    }

    private ManualBookmarkGetListener manualBookmarkGetListener = null;

    public ManualBookmarkData() {
    }

    public ManualBookmarkData(ManualBookmarkInsertedOrUpdateListener manualBookmarkInsertedOrUpdateListener) {
        this.manualBookmarkInsertedOrUpdateListener = manualBookmarkInsertedOrUpdateListener;
    }

    public ManualBookmarkData(ManualBookmarkGetListener manualBookmarkGetListener) {
        this.manualBookmarkGetListener = manualBookmarkGetListener;
    }

    /**
     * Runs without the app-start check that getManualBookmarkList has. chapter goes to the
     * track_id column and desc to description.
     */
    public void insertManualBookmark(String rentalId, String chapter, String marked, String createdTime,
                                     String desc, String authToken) {
        new InsertOrUpdateManualBookmarkTask(rentalId, chapter, marked, createdTime, desc, authToken).execute();
    }

    public void getManualBookmarkList(String authToken, String rentalId) {
        // Before the app has started no task is created, so the get listener is never called.
        if (!ABNApplication.isAppStarted()) {
            return;
        }

        new GetManualBookmarkTask(authToken, rentalId).execute();
    }

    private class InsertOrUpdateManualBookmarkTask extends AsyncTask<Void, Void, Long> {
        private String rentalId;
        private String chapter;
        private String marked;
        private String createdTime;
        private String desc;
        private String authToken;

        public InsertOrUpdateManualBookmarkTask(String rentalId, String chapter, String marked, String createdTime,
                                                String desc, String authToken) {
            this.rentalId = rentalId;
            this.chapter = chapter;
            this.marked = marked;
            this.createdTime = createdTime;
            this.desc = desc;
            this.authToken = authToken;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Long doInBackground(Void... args) {
            return insertManualBookmark(getContentResolver(), rentalId, chapter, marked,
                    createdTime, desc, authToken);
        }

        @Override
        protected void onPostExecute(Long result) {
            if (manualBookmarkInsertedOrUpdateListener != null) {
                manualBookmarkInsertedOrUpdateListener.onManualBookmarkInsertedOrUpdated(result);
            }
        }
    }

    /**
     * Returns -1 when any field except authToken is null or permission is missing. Otherwise it
     * returns the id parsed from the returned Uri, or 0 if insert returns none. authToken is not
     * checked and is stored as given. Every call inserts a new row, so saving the same position
     * twice leaves two rows.
     */
    private long insertManualBookmark(ContentResolver contentResolver, String rentalId, String chapter,
                                      String marked, String createdTime, String desc, String authToken) {
        if (rentalId == null || chapter == null || marked == null
                || createdTime == null || desc == null) return -1;
        if (!hasDBAccessPermission()) {
            return -1;
        }

        ContentValues values = new ContentValues();
        values.put("rental_id", rentalId);
        values.put("track_id", chapter);
        values.put("marked", marked);
        values.put("created_time", createdTime);
        values.put("description", desc);
        values.put("auth_token", authToken);

        Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_MANUAL_BOOKMARK, values);
        if (uri == null) return 0;
        return ContentUris.parseId(uri);
    }

    private class GetManualBookmarkTask extends AsyncTask<Void, Void, List<ManualBookmarkModel>> {
        private String authToken;
        private String rentalId;

        public GetManualBookmarkTask(String authToken, String rentalId) {
            this.authToken = authToken;
            this.rentalId = rentalId;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected List<ManualBookmarkModel> doInBackground(Void... args) {
            return getManualBookmarkList(getContentResolver(), authToken, rentalId);
        }

        @Override
        protected void onPostExecute(List<ManualBookmarkModel> result) {
            if (manualBookmarkGetListener != null) {
                manualBookmarkGetListener.onManualBookmarkGet(result);
            }
        }
    }

    /**
     * Never returns null: without permission, or with no matching row, the list is empty. The
     * arguments are bound as given with no null check. Rows come in whatever order the provider
     * yields, since no sort order is passed.
     */
    public List<ManualBookmarkModel> getManualBookmarkList(ContentResolver contentResolver, String authToken,
                                                           String rentalId) {
        List<ManualBookmarkModel> bookmarks = new ArrayList<ManualBookmarkModel>();
        if (!hasDBAccessPermission()) {
            return bookmarks;
        }

        String[] projection = new String[] {
                "id",
                "rental_id",
                "track_id",
                "marked",
                "created_time",
                "description"
        };

        // Both the token and the rental must match, so bookmarks saved under a different auth
        // token for the same rental are not returned.
        String selection = "auth_token=? AND rental_id=?";
        String[] selectionArgs = new String[] { authToken, rentalId };

        Cursor cursor = null;
        try {
            cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_MANUAL_BOOKMARK, projection, selection,
                    selectionArgs, null);
            if (cursor!= null && cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    int idIndex = cursor.getColumnIndex("id");
                    // The id column is read as a string and handed to the model as text.
                    String id = cursor.getString(idIndex);
                    int rentalIdIndex = cursor.getColumnIndex("rental_id");
                    // The rentalId parameter is reused to hold each row's value, which matches the
                    // selected rental because the selection filters on it.
                    rentalId = cursor.getString(rentalIdIndex);
                    int chapterIndex = cursor.getColumnIndex("track_id");
                    String chapter = cursor.getString(chapterIndex);
                    int markedIndex = cursor.getColumnIndex("marked");
                    String marked = cursor.getString(markedIndex);
                    int createdTimeIndex = cursor.getColumnIndex("created_time");
                    String createdTime = cursor.getString(createdTimeIndex);
                    int descriptionIndex = cursor.getColumnIndex("description");
                    String description = cursor.getString(descriptionIndex);
                    // ManualBookmarkModel takes marked before chapter, the reverse of the
                    // projection order, so keep this argument order when changing either side.
                    bookmarks.add(new ManualBookmarkModel(id, rentalId, marked, chapter, createdTime, description));
                    // Advancing at the end of each pass lets isAfterLast end the loop after the
                    // last row. For an empty result, moveToFirst above already returns false and
                    // the loop is skipped.
                    cursor.moveToNext();
                }
            }
        } finally {
            closeCursor(cursor);
        }
        return bookmarks;
    }
}
