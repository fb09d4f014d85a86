/*
 * Describes a serializable genre with its browse details and a list of jacket strings, read from
 * JSON or built from a few values. toJSONObject writes the same keys the JSON constructor reads,
 * so a parsed instance can be stored as JSON and parsed again. getGenress and getJackets turn JSON
 * arrays into lists, dropping elements that fail to read.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genres implements Serializable {

    public String id;
    public String name;
    public String genre_id;
    public String bisacSubj;
    public String longname;
    public String list;
    public int numbooks;
    public int hasSubgenre;
    public int general;
    /**
     * Filled from the "jackets" array. It is an empty list when that key is absent, and null when
     * built with the five-value constructor.
     */
    public List<String> jackets;

    /**
     * A null object leaves strings null and numbers 0; otherwise absent keys give "" or 0.
     */
    public Genres(JSONObject json) {
        if (json != null) {
            id = json.optString("id");
            name = json.optString("name");

            genre_id = json.optString("genre_id");
            bisacSubj = json.optString("bisac_subj");
            longname = json.optString("longname");
            list = json.optString("list");

            numbooks = json.optInt("numbooks");
            hasSubgenre = json.optInt("has_subgenre");
            general = json.optInt("general");
            jackets = Genres.getJackets(json.optJSONArray("jackets"));
        }
    }

    /**
     * Super simple genres.
     *
     * @param id
     * @param name
     * @param longname
     * @param numbooks
     * @param hasSubgenre
     */
    public Genres(String id, String name, String longname, int numbooks, int hasSubgenre) {
        this.id = id;
        this.name = name;

        // genre_id and bisacSubj become empty strings and general becomes 0. jackets is null here,
        // unlike the empty list produced by JSON parsing.
        this.genre_id = "";
        this.bisacSubj = "";
        this.longname = longname;
        this.list = list;
        this.numbooks = numbooks;
        this.hasSubgenre = hasSubgenre;
        this.general = 0;
        this.jackets = null;
    }

    /**
     * Creates one Genres per array element, in order. Non-object elements are logged and skipped,
     * and a null array gives an empty list.
     */
    public static List<Genres> getGenress(JSONArray reslist) {
        List<Genres> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(new Genres(reslist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Collects the array's entries as strings; an entry that getString rejects is logged and
     * skipped.
     */
    public static List<String> getJackets(JSONArray reslist) {
        List<String> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(reslist.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Keys mirror the constructor's; for example, bisacSubj goes back to "bisac_subj" and
     * hasSubgenre to "has_subgenre".
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", id);
            obj.put("name", name);

            obj.put("genre_id", genre_id);
            obj.put("bisac_subj", bisacSubj);
            obj.put("longname", longname);
            obj.put("list", list);

            obj.put("numbooks", numbooks);
            obj.put("has_subgenre", hasSubgenre);
            obj.put("general", general);
            // The jacket list is wrapped in a new JSONArray built from it.
            obj.put("jackets", new JSONArray(jackets));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public String toString() {
        return "Genres{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", genre_id='" + genre_id + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", longname='" + longname + '\'' +
                ", list='" + list + '\'' +
                ", numbooks=" + numbooks +
                ", hasSubgenre=" + hasSubgenre +
                ", general=" + general +
                ", jackets=" + jackets +
                '}';
    }

}
