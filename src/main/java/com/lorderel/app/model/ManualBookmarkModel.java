/*
 * Parses manual bookmark records from server JSON and writes them back through toJSONObject with
 * the same seven keys, so a parsed object round-trips. getManualBookmarks converts an array one
 * element at a time.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ManualBookmarkModel implements Serializable {

    /**
     * Read with optString, so absent keys give empty strings; a null JSON object leaves every
     * field null.
     */
    public String id, rental_id, marked, track_id, created_time, description;
    /**
     * Only the value 1 means removable; the JSON default and the convenience constructor both give
     * 0.
     */
    private int removable;

    /**
     * A null array gives an empty list. A non-object element throws in getJSONObject, is printed
     * and skipped, so the list may be shorter than the array while later elements still load.
     */
    public static List<ManualBookmarkModel> getManualBookmarks(JSONArray jsonArray) {
        List<ManualBookmarkModel> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ManualBookmarkModel bookmark = new ManualBookmarkModel(jsonArray.getJSONObject(i));
                    list.add(bookmark);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public ManualBookmarkModel(JSONObject jsonObject) {
        super();
        if (jsonObject != null) {
            id = jsonObject.optString("id");
            rental_id = jsonObject.optString("rental_id");
            marked = jsonObject.optString("marked");
            track_id = jsonObject.optString("track_id");
            created_time = jsonObject.optString("created_time");
            description = jsonObject.optString("description");
            removable = jsonObject.optInt("removable", 0);
        }
    }

    /**
     * Builds a bookmark locally with removable fixed at 0, so isRemovable returns false for it.
     */
    public ManualBookmarkModel(String id, String rental_id, String marked, String track_id, String created_time, String description) {
        this.id = id;
        this.rental_id = rental_id;
        this.marked = marked;
        this.track_id = track_id;
        this.created_time = created_time;
        this.description = description;
        this.removable = 0;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("rental_id", rental_id);
            jsonObject.put("marked", marked);
            jsonObject.put("track_id", track_id);
            jsonObject.put("created_time", created_time);
            jsonObject.put("description", description);
            // Written as the raw integer, so the JSON constructor's optInt reads it back
            // unchanged.
            jsonObject.put("removable", removable);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isRemovable() {
        return removable == 1;
    }

    @Override
    public String toString() {
        return "ManualBookmarkModel{" +
                "id='" + id + '\'' +
                ", rental_id='" + rental_id + '\'' +
                ", marked='" + marked + '\'' +
                ", track_id='" + track_id + '\'' +
                ", created_time='" + created_time + '\'' +
                ", description='" + description + '\'' +
                ", removable=" + removable +
                '}';
    }
}
