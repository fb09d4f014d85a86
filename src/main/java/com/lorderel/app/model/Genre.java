/*
 * Describes one entry in a genre list, parsed from JSON or built from an id and a name. Entries
 * named "Show All", "Fiction" or "Non Fiction" act as special rows, detected by exact name. No
 * constructor sets the browse detail fields; once a caller assigns them, putGenreInfo copies them,
 * with the id, onto a BrowseMain.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Genre {
    public static final String FICTION = "Fiction";
    public static final String NON_FICTION = "Non Fiction";
    public static final String SHOW_ALL = "Show All";

    public String id;
    public String name;
    public boolean noData;

    public String genre_id;
    public String bisacSubj;
    public String longname;
    public int numbooks;
    public int hasSubgenre;
    public int general;

    /**
     * Requires a non-null object. The name comes from the "display_genre" key, and missing keys
     * give "" and false.
     */
    public Genre(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("display_genre", "");
        noData = json.optBoolean("no_data", false);
    }

    public Genre(String id, String name) {
        this.id = id;
        this.name = name;
        noData = false;
    }

    public Genre(String id, String name, boolean noData) {
        this.id = id;
        this.name = name;
        this.noData = noData;
    }

    public boolean isShowAll() {
        return SHOW_ALL.equals(name);
    }

    /**
     * The match is exact and case-sensitive, so "Non-Fiction" or "fiction" is not a header.
     */
    public boolean isHeader() {
        return FICTION.equals(name) || NON_FICTION.equals(name);
    }

    /**
     * Copies unconditionally, so detail fields still null or 0 on this Genre overwrite whatever
     * the BrowseMain held. The genre's id goes to browse.id and genre_id goes to browse.genreId.
     */
    public void putGenreInfo(BrowseMain browse) {
        browse.id = id;
        browse.genreId = genre_id;

        browse.bisacSubj = bisacSubj;
        browse.longname = longname;
        browse.numbooks = numbooks;
        browse.hasSubgenre = hasSubgenre;
        browse.general = general;
    }

    /**
     * Entries that are not JSON objects are logged and skipped, and a null array gives an empty
     * list.
     */
    public static List<Genre> getGenres(JSONArray reslist) {
        List<Genre> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(new Genre(reslist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "Genre{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", noData=" + noData +

                ", genre_id='" + genre_id + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", longname='" + longname + '\'' +
                ", numbooks=" + numbooks +
                ", hasSubgenre=" + hasSubgenre +
                ", general=" + general +
                '}';
    }
}
