/*
 * Represents one free-books category with an id and a name, built from JSON, from explicit values,
 * or empty. Only the JSON constructor lets BaseGenre read the object; the other two pass null to
 * it. isPublicDomain singles out one category by its id.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeCategoryModel extends BaseGenre {

    public String id;
    public String name;

    public FreeCategoryModel() {
        super(null);

        id = "";
        name = "";
    }

    public FreeCategoryModel(String id, String name) {
        super(null);

        this.id = id;
        this.name = name;
    }

    public FreeCategoryModel(JSONObject json) {
        super(json);

        if (json != null) {
            id = json.optString("id");
            name = json.optString("name");
        }
    }

    /**
     * Elements that are not JSON objects are logged and skipped, and a null array gives an empty
     * list.
     */
    public static List<FreeCategoryModel> getFreeCategories(JSONArray reslist) {
        List<FreeCategoryModel> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(new FreeCategoryModel(reslist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Writes only id and name; the genre lists inherited from BaseGenre are not included.
     */
    public JSONObject toJSONObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // the "public" id marks the public domain category; all other ids represent genre categories
    public boolean isPublicDomain() {
        // The comparison ignores case, so "Public" also matches, and a null id gives false instead
        // of throwing.
        return "public".equalsIgnoreCase(id);
    }

    @Override
    public String toString() {
        return "FreeCategoryModel{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", genreNames=" + genreNames +
                ", genreNamesFiction=" + genreNamesFiction +
                '}';
    }
}
