/*
 * Genre menus are built from two JSON string arrays, genreNames for non-fiction and
 * genreNamesFiction for fiction, each entry joining an id and a name with '#'. The constructor
 * copies the arrays into lists, getGenreId splits a list into parallel id and name arrays, and the
 * build methods emit a "Show All" entry with a null id. After it comes, for each section that has
 * data, a header with id "0" followed by that section's split entries.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseGenre {
    public List<String> genreNames;
    public List<String> genreNamesFiction;

    /**
     * With a null json, or a missing or empty array, the matching list stays null; hasFiction and
     * hasNonFiction treat null and empty alike.
     */
    public BaseGenre(JSONObject json) {
        if (json != null) {
            genreNames = getList(json, "genreNames");
            genreNamesFiction = getList(json, "genreNamesFiction");
        }
    }

    /**
     * Returns null rather than an empty list when the field is absent, not an array, or empty; an
     * element that getString rejects is skipped after printing its stack trace.
     */
    private static List<String> getList(JSONObject json, String fieldName) {
        List<String> list = null;
        JSONArray array = json.optJSONArray(fieldName);
        if (array != null) {
            int length = array.length();
            if (length > 0) {
                list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    try {
                        list.add(array.getString(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    /**
     * Splits each entry at its first '#', so "12#Mystery" gives id "12" and name "Mystery". An
     * entry that is empty, has no '#', or starts with '#' leaves both slots null at its index,
     * which keeps ids and names aligned by position.
     */
    private static GenreIdName getGenreId(List<String> genre) {
        if (genre != null) {
            String[] ids = new String[genre.size()];
            String[] names = new String[genre.size()];
            for (int j = 0; j < genre.size(); j++) {
                int idx = -1;
                String value = genre.get(j);
                if (!TextUtils.isEmpty(value)) {
                    idx = value.indexOf("#");
                }
                if (idx > 0) {
                    ids[j] = value.substring(0, idx);
                    names[j] = value.substring(idx + 1);
                }
            }
            return new GenreIdName(names, ids);
        }
        return null;
    }

    public boolean hasFiction() {
        return genreNamesFiction != null && genreNamesFiction.size() > 0;
    }

    public boolean hasNonFiction() {
        return genreNames != null && genreNames.size() > 0;
    }

    /**
     * Fiction comes before Non Fiction here; the other two builders emit only one of these
     * sections, after the same leading Show All entry.
     */
    public List<Genre> buildGenreList() {
        final List<Genre> list = new ArrayList<>();

        list.add(new Genre(null, "Show All"));

        // hasFiction guarantees genreNamesFiction is non-null, so getGenreId cannot return null
        // inside this block.
        if (hasFiction()) {
            list.add(new Genre("0", "Fiction"));
            final GenreIdName idName = getGenreId(genreNamesFiction);
            for (int j = 0; j < idName.getCount(); j++) {
                list.add(new Genre(idName.ids[j], idName.names[j]));
            }
        }

        if (hasNonFiction()) {
            list.add(new Genre("0", "Non Fiction"));
            final GenreIdName idName = getGenreId(genreNames);
            for (int j = 0; j < idName.getCount(); j++) {
                list.add(new Genre(idName.ids[j], idName.names[j]));
            }
        }

        return list;
    }

    public List<Genre> buildFictionGenreList() {
        final List<Genre> list = new ArrayList<>();

        list.add(new Genre(null, "Show All"));

        if (hasFiction()) {
            list.add(new Genre("0", "Fiction"));
            final GenreIdName idName = getGenreId(genreNamesFiction);
            for (int j = 0; j < idName.getCount(); j++) {
                list.add(new Genre(idName.ids[j], idName.names[j]));
            }
        }

        return list;
    }

    public List<Genre> buildNonFictionGenreList() {
        final List<Genre> list = new ArrayList<>();

        list.add(new Genre(null, "Show All"));

        if (hasNonFiction()) {
            list.add(new Genre("0", "Non Fiction"));
            final GenreIdName idName = getGenreId(genreNames);
            for (int j = 0; j < idName.getCount(); j++) {
                list.add(new Genre(idName.ids[j], idName.names[j]));
            }
        }

        return list;
    }

    @Override
    public String toString() {
        return "BaseGenre{" +
                "genreNames=" + genreNames +
                ", genreNamesFiction=" + genreNamesFiction +
                '}';
    }
}
