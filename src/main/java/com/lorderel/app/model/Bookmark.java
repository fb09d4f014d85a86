/*
 * A bookmark record, linking a rental and a track to a marked value and a creation time, is parsed
 * from JSON, either singly or from an array.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements Serializable {

    public String id;
    public String rentalId;
    /**
     * Stored as an int read with default 0, not as a boolean.
     */
    public int marked;
    public String trackId;
    public long createdTime;

    /**
     * Missing keys fall back to "" and 0, and a null argument leaves the strings null. createdTime
     * uses optLong, so values beyond int range are kept.
     */
    public Bookmark(JSONObject jsonBookmark){
        if(jsonBookmark != null) {
            id = jsonBookmark.optString("id", "");
            rentalId = jsonBookmark.optString("rental_id", "");
            marked = jsonBookmark.optInt("marked", 0);
            trackId = jsonBookmark.optString("track_id", "");
            createdTime = jsonBookmark.optLong("created_time", 0);
        }
    }

    /**
     * A null array returns an empty list; non-object elements are skipped after printing a stack
     * trace.
     */
    public static List<Bookmark> getBookmarks(JSONArray jsonBookmarksArray) {
        List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        Bookmark bookmark = null;
        if (jsonBookmarksArray != null) {
            for (int i = 0; i < jsonBookmarksArray.length(); i++) {
                try {
                    bookmark = new Bookmark(jsonBookmarksArray.getJSONObject(i));
                    bookmarks.add(bookmark);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return bookmarks;
    }

    @Override
    public String toString() {
        return "Bookmark{" +
                "id='" + id + '\'' +
                ", rentalId='" + rentalId + '\'' +
                ", marked=" + marked +
                ", trackId='" + trackId + '\'' +
                ", createdTime=" + createdTime +
                '}';
    }
}
