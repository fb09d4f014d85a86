/*
 * Pairs an array of genre names with an array of ids. getCount counts names alone, giving 0 when
 * names is null, whatever ids holds.
 */
package com.lorderel.app.model;

import java.util.Arrays;

public class GenreIdName {
    public String[] names;
    public String[] ids;

    public GenreIdName(String[] names, String[] ids) {
        this.names = names;
        this.ids = ids;
    }

    public int getCount() {
        return names == null ? 0 : names.length;

    }

    @Override
    public String toString() {
        return "GenreIdName{" +
                "names=" + Arrays.toString(names) +
                ", ids=" + Arrays.toString(ids) +
                '}';
    }
}
