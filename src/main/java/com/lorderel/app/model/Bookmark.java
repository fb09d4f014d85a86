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
    public int marked;
    public String trackId;
    public long createdTime;

    /**
     * A null object leaves strings null and numbers 0. With an object, missing keys give "" or 0,
     * and created_time is kept as a long in whatever unit the JSON carries.
     */
    public Bookmark(JSONObject jsonAudioListModel){
        if(jsonAudioListModel != null) {
            id = jsonAudioListModel.optString("id", "");
            rentalId = jsonAudioListModel.optString("rental_id", "");
            marked = jsonAudioListModel.optInt("marked", 0);
            trackId = jsonAudioListModel.optString("track_id", "");
            createdTime = jsonAudioListModel.optLong("created_time", 0);
        }
    }

    /**
     * Never returns null. An element that getJSONObject rejects is logged and skipped, so indexes
     * may shift.
     */
    public static List<Bookmark> getBookmarks(JSONArray jsonUserListArray) {
        List<Bookmark> userLists = new ArrayList<Bookmark>();
        Bookmark audioModel = null;
        if (jsonUserListArray != null) {
            for (int i = 0; i < jsonUserListArray.length(); i++) {
                try {
                    audioModel = new Bookmark(jsonUserListArray.getJSONObject(i));
                    userLists.add(audioModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return userLists;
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
