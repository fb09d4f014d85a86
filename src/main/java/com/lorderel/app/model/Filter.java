/*
 * Keeps five filter choices as spinner positions and applies them to spinners in one call. reset
 * returns every choice to position 0, and the constructor calls it too.
 */
package com.lorderel.app.model;

import android.widget.Spinner;

public class Filter {

    /**
     * Each value is a spinner position index, not a domain value; 0 selects the first item.
     */
    private int sortBy;
    private int abridged;
    private int rating;
    private int published;
    private int fictionNonFiction;

    public Filter() {

        reset();
    }

    public void setSortBy(int sortBy) {
        this.sortBy = sortBy;
    }

    public void setAbridged(int abridged) {
        this.abridged = abridged;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public void setPublished(int published) {
        this.published = published;
    }

    public void setFictionNonFiction(int fictionNonFiction) {
        this.fictionNonFiction = fictionNonFiction;
    }

    public void reset() {
        sortBy = 0;
        abridged = 0;
        rating = 0;
        published = 0;
        fictionNonFiction = 0;
    }

    /**
     * The arguments are positional: each spinner receives the field in the same order, so swapping
     * two arguments shows the wrong choices without any error. All five spinners must be non-null.
     */
    public void setSelection(Spinner sp_sortBy, Spinner sp_abridged, Spinner sp_rating, Spinner sp_publish, Spinner sp_non_fiction) {
        sp_sortBy.setSelection(this.sortBy);
        sp_abridged.setSelection(this.abridged);
        sp_rating.setSelection(this.rating);
        sp_publish.setSelection(this.published);
        sp_non_fiction.setSelection(this.fictionNonFiction);
    }

    @Override
    public String toString() {
        return "Filter{" +
                "sortBy=" + sortBy +
                ", abridged=" + abridged +
                ", rating=" + rating +
                ", published=" + published +
                ", fictionNonFiction=" + fictionNonFiction +
                '}';
    }
}
