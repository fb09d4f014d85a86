/*
 * Parses one group of a grouped search response: the group value, its counts, and the rental books
 * under its doclist. Each group is tagged with the kind of search (genre, author or title) given
 * by the caller. getSearchResultModels maps an array of groups, giving all of them the same type.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseSearchResultModel {

    public static final int GENRE_TYPE = 1;
    public static final int AUTHOR_TYPE = 2;
    public static final int TITLE_TYPE = 3;

    public String groupValue;
    public String numFound;
    public String start;
    public List<RentalBook> docs;

    /**
     * Holds one of GENRE_TYPE, AUTHOR_TYPE or TITLE_TYPE. It stays 0 when the constructor receives
     * a null object, which matches none of them.
     */
    public int type; // genre, title, author

    public BrowseSearchResultModel(JSONObject json, int type) {
        if (json != null) {
            groupValue = json.optString("groupValue");
            numFound = json.optString("numFound");
            start = json.optString("start");

            JSONObject docsObj = json.optJSONObject("doclist");
            // The books sit one level down, in the "docs" array of the "doclist" object.
            docs = RentalBook.getRentalBook(docsObj.optJSONArray("docs"));
            this.type = type;
        }
    }

    /**
     * Elements that are not JSON objects are logged and skipped, and a null array gives an empty
     * list.
     */
    public static List<BrowseSearchResultModel> getSearchResultModels(JSONArray reslist, int type) {
        List<BrowseSearchResultModel> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(new BrowseSearchResultModel(reslist.getJSONObject(i), type));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Writes only groupValue, numFound and start; docs and type are left out.
     */
    public JSONObject toJSONObject() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("groupValue", groupValue);
            jObj.put("numFound", numFound);
            jObj.put("start", start);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }
}
