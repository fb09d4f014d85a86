/*
 * Author entries for a browse list are built from a JSON array, with the name doubling as a
 * marker: "Show All" marks the catch-all entry, and "Fiction" or "Non Fiction" mark section
 * headers. The constructors set only id, name and noData. Callers fill in the public genre fields,
 * and putAuthorInfo then copies them, together with id, onto a BrowseMain.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Author {
    public static final String SHOW_ALL = "Show All";
    public static final String FICTION = "Fiction";
    public static final String NON_FICTION = "Non Fiction";

    public String id;
    public String name;
    public boolean noData;
    public String genre_id;
    public String bisacSubj;
    public String longname;
    public int numbooks;
    public int hasSubgenre=0;
    public int general;



    /**
     * Missing keys fall back to "", "" and false, so an Author parsed this way never has a null id
     * or name.
     */
    public Author(JSONObject json) {
        id = json.optString("id", "");
        name = json.optString("author", "");
        noData = json.optBoolean("no_data", false);
    }

    public Author(String id, String name) {
        this.id = id;
        this.name = name;
        this.noData = false;
    }

    public Author(String id, String name, boolean noData){
        this.id = id;
        this.name = name;
        this.noData = noData;
    }

    /**
     * The match is exact and case-sensitive; a null name returns false because equals is called on
     * the constant.
     */
    public boolean isShowAll() {
        if (SHOW_ALL.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Any entry named exactly "Fiction" or "Non Fiction" counts as a header, whatever its id;
     * "fiction" does not.
     */
    public boolean isHeader() {
        if (FICTION.equals(name)
        || NON_FICTION.equals(name)) {
            return true;
        }
        return false;
    }

    /**
     * Overwrites seven fields of browseMain, writing null or 0 for genre fields that were never
     * set.
     */
    public void putAuthorInfo(BrowseMain browseMain){
        browseMain.id = id;
        browseMain.genreId = genre_id;
        browseMain.bisacSubj = bisacSubj;
        browseMain.longname = longname;
        browseMain.numbooks = numbooks;
        browseMain.hasSubgenre = hasSubgenre;
        browseMain.general = general;
    }

    /**
     * A null array yields an empty list. An element that is not a JSON object makes getJSONObject
     * throw, and that element is skipped after its stack trace prints, so the result can be
     * shorter than the array.
     */
    public static List<Author> getAuthors(JSONArray authorsArray) {
        List<Author> authors = new ArrayList<Author>();
        Author author;
        if (authorsArray != null) {
            for (int i = 0; i < authorsArray.length(); i++) {
                try {
                    author = new Author(authorsArray.getJSONObject(i));
                    authors.add(author);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return authors;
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
