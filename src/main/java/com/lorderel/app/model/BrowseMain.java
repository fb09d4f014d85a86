/*
 * Holds one browse result page parsed from a JSON object: the page's book list, its paging values
 * and the genre description of the page, on top of whatever BaseGenre reads from the same object.
 * getBrowseMain turns a JSON array into a list of these. Genre.putGenreInfo can later overwrite
 * the genre description fields on an instance.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseMain extends BaseGenre implements Serializable {
    private static final long serialVersionUID = 652398457757690l;

    public List<Book> booksList;

    public String resultsInfo;
    public int nextButton;
    public int prevButton;

    public int rows;
    /**
     * Unlike rows and numFound, start is kept as a string, so an absent key gives "" rather than
     * 0.
     */
    public String start;
    public int numFound;

    public String request;

    // browse main extra info
    public String url;
    public String title;
    public String id;
    public String bisacSubj;
    public int general;
    public int hasSubgenre;
    public String longname;
    public int numbooks;
    public String genreId;

    /**
     * Passes null to BaseGenre and sets nothing here, so every field stays null or 0 until
     * assigned.
     */
    public BrowseMain() {
        super(null);
    }

    public BrowseMain(JSONObject json) {
        super(json);
        // With a null object, every field here keeps its Java default (null or 0). That differs
        // from the "" and 0 defaults used below for absent keys.
        if (json != null) {
            booksList = Book.getBooks(json.optJSONArray("booksList"));
            resultsInfo = json.optString("resultsInfo", "");

            nextButton = json.optInt("nextButton", 0);
            prevButton = json.optInt("prevButton", 0);
            rows = json.optInt("rows", 0);
            start = json.optString("start", "");
            numFound = json.optInt("numFound", 0);
            request = json.optString("request", "");

            // browse main extra info
            url = json.optString("url", "");
            title = json.optString("title", "");
            id = json.optString("id", "");
            // The JSON keys here are snake_case (bisac_subj, has_subgenre, genre_id) while the
            // fields are camelCase, so renaming one side means updating the other by hand.
            bisacSubj = json.optString("bisac_subj", "");
            general = json.optInt("general", 0);
            hasSubgenre = json.optInt("has_subgenre", 0);
            longname = json.optString("longname", "");
            numbooks = json.optInt("numbooks", 0);
            genreId = json.optString("genre_id", "");
        }
    }

    /**
     * Builds one BrowseMain per array element, in order. An element that is not a JSON object
     * makes getJSONObject throw; it is logged and skipped, so the result can be shorter than the
     * array. A null array gives an empty list rather than null.
     */
    public static List<BrowseMain> getBrowseMain(JSONArray reslist) {
        List<BrowseMain> list = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    list.add(new BrowseMain(reslist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return "BrowseMain{" +
                "booksList=" + booksList +
                ", resultsInfo='" + resultsInfo + '\'' +
                ", nextButton=" + nextButton +
                ", prevButton=" + prevButton +
                ", rows=" + rows +
                ", start='" + start + '\'' +
                ", numFound=" + numFound +
                ", request='" + request + '\'' +

                ", url='" + url + '\'' +
                ", title='" + title + '\'' +
                ", id='" + id + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", general=" + general +
                ", hasSubgenre=" + hasSubgenre +
                ", longname='" + longname + '\'' +
                ", numbooks=" + numbooks +
                ", genreId='" + genreId + '\'' +
                '}';
    }
}
