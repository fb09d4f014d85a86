/*
 * Holds one book's catalog data parsed from a JSON object: mostly string fields copied key for
 * key, plus dateAdded, which is derived from updated_at. getRentalBook builds a list from an
 * array, and toJSONObject writes the strings back under the same keys so they can be parsed again.
 * The remaining methods each interpret a single field: the drm flag, whether an unabridged length
 * string is present, and the text after a colon in a length label.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RentalBook implements Serializable {
    /**
     * optString turns each missing key into an empty string; the fields stay null only when the
     * constructor receives null.
     */
    public String bookId, title, abr, abr_id, abr_length, abr_memprice, abr_narrator, abr_preview_size, abr_price, all_genres, audio_length, author, bisac_cat, bisac_subj, book_xref, cd_xref, created_at, discount, drm, ean, genre_id, imprint, jacket, keywords, lang, memprice, narrator, nowithinseries, number_of_rentals, num_ratings, preview_size, price, pubdate, published_string, publisher, rating_average, series, subtitle, territory, time, ubr_id, ubr_length, ubr_memprice, ubr_narrator, ubr_preview_size, ubr_price, updated_at, synopsis, extension;
    /**
     * Never null after construction: it holds the parsed updated_at, or the construction time when
     * that value is missing, too short or unparsable.
     */
    public Date dateAdded;

    /**
     * Uses the same pattern as LibraryModel's expiry parser; with no zone set, updated_at is read
     * in the device's default time zone.
     */
    private static final SimpleDateFormat PUBLISH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * A null array gives an empty list. An element that is not an object throws in getJSONObject,
     * is printed and skipped, and the later elements still load.
     */
    public static List<RentalBook> getRentalBook(JSONArray jsonArray) {
        List<RentalBook> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    RentalBook rentalBook = new RentalBook(jsonArray.getJSONObject(i));
                    list.add(rentalBook);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Accepts null, as LibraryModel passes when its "book" key is absent; every string then stays
     * null and dateAdded becomes the current time.
     */
    public RentalBook(JSONObject jsonObject) {
        super();
        if (jsonObject != null) {
            bookId = jsonObject.optString("bookId");
            title = jsonObject.optString("title");
            abr = jsonObject.optString("abr");
            abr_id = jsonObject.optString("abr_id");
            abr_length = jsonObject.optString("abr_length");
            abr_memprice = jsonObject.optString("abr_memprice");
            abr_narrator = jsonObject.optString("abr_narrator");
            abr_preview_size = jsonObject.optString("abr_preview_size");
            abr_price = jsonObject.optString("abr_price");
            all_genres = jsonObject.optString("all_genres");
            audio_length = jsonObject.optString("audio_length");
            author = jsonObject.optString("author");
            bisac_cat = jsonObject.optString("bisac_cat");
            bisac_subj = jsonObject.optString("bisac_subj");
            book_xref = jsonObject.optString("book_xref");
            cd_xref = jsonObject.optString("cd_xref");
            created_at = jsonObject.optString("created_at");
            discount = jsonObject.optString("discount");
            drm = jsonObject.optString("drm");
            ean = jsonObject.optString("ean");
            genre_id = jsonObject.optString("genre_id");
            imprint = jsonObject.optString("imprint");
            jacket = jsonObject.optString("jacket");
            keywords = jsonObject.optString("keywords");
            lang = jsonObject.optString("lang");
            memprice = jsonObject.optString("memprice");
            narrator = jsonObject.optString("narrator");
            nowithinseries = jsonObject.optString("nowithinseries");
            number_of_rentals = jsonObject.optString("number_of_rentals");
            num_ratings = jsonObject.optString("num_ratings");
            preview_size = jsonObject.optString("preview_size");
            price = jsonObject.optString("price");
            pubdate = jsonObject.optString("pubdate");
            published_string = jsonObject.optString("published_string");
            publisher = jsonObject.optString("publisher");
            rating_average = jsonObject.optString("rating_average");
            series = jsonObject.optString("series");
            subtitle = jsonObject.optString("subtitle");
            territory = jsonObject.optString("territory");
            time = jsonObject.optString("time");
            ubr_id = jsonObject.optString("ubr_id");
            ubr_length = jsonObject.optString("ubr_length");
            ubr_memprice = jsonObject.optString("ubr_memprice");
            ubr_narrator = jsonObject.optString("ubr_narrator");
            ubr_preview_size = jsonObject.optString("ubr_preview_size");
            ubr_price = jsonObject.optString("ubr_price");
            updated_at = jsonObject.optString("updated_at");
            synopsis = jsonObject.optString("synopsis");
            extension = jsonObject.optString("extension");
        }

        // Runs outside the null check so dateAdded is set in every case. Requiring more than 8
        // characters skips the empty string optString returns for a missing key; a full
        // "yyyy-MM-dd HH:mm:ss" value has 19.
        if(updated_at != null && updated_at.length() > 8) {
            try {
                dateAdded = PUBLISH_DATE_FORMAT.parse(updated_at);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The fallback to the current time is what keeps dateAdded non-null on every path.
        if(dateAdded == null) {
            dateAdded = new Date();
        }
    }

    /**
     * dateAdded is not written; parsing the output again recomputes it from updated_at. In
     * org.json, put with a null value removes the key, so an object built from null JSON
     * serialises to an empty object.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("bookId", bookId);
            jsonObject.put("title", title);
            jsonObject.put("abr", abr);
            jsonObject.put("abr_id", abr_id);
            jsonObject.put("abr_length", abr_length);
            jsonObject.put("abr_memprice", abr_memprice);
            jsonObject.put("abr_narrator", abr_narrator);
            jsonObject.put("abr_preview_size", abr_preview_size);
            jsonObject.put("abr_price", abr_price);
            jsonObject.put("all_genres", all_genres);
            jsonObject.put("audio_length", audio_length);
            jsonObject.put("author", author);
            jsonObject.put("bisac_cat", bisac_cat);
            jsonObject.put("bisac_subj", bisac_subj);
            jsonObject.put("book_xref", book_xref);
            jsonObject.put("cd_xref", cd_xref);
            jsonObject.put("created_at", created_at);
            jsonObject.put("discount", discount);
            jsonObject.put("drm", drm);
            jsonObject.put("ean", ean);
            jsonObject.put("genre_id", genre_id);
            jsonObject.put("imprint", imprint);
            jsonObject.put("jacket", jacket);
            jsonObject.put("keywords", keywords);
            jsonObject.put("lang", lang);
            jsonObject.put("memprice", memprice);
            jsonObject.put("narrator", narrator);
            jsonObject.put("nowithinseries", nowithinseries);
            jsonObject.put("number_of_rentals", number_of_rentals);
            jsonObject.put("num_ratings", num_ratings);
            jsonObject.put("preview_size", preview_size);
            jsonObject.put("price", price);
            jsonObject.put("pubdate", pubdate);
            jsonObject.put("published_string", published_string);
            jsonObject.put("publisher", publisher);
            jsonObject.put("rating_average", rating_average);
            jsonObject.put("series", series);
            jsonObject.put("subtitle", subtitle);
            jsonObject.put("territory", territory);
            jsonObject.put("time", time);
            jsonObject.put("ubr_id", ubr_id);
            jsonObject.put("ubr_length", ubr_length);
            jsonObject.put("ubr_memprice", ubr_memprice);
            jsonObject.put("ubr_narrator", ubr_narrator);
            jsonObject.put("ubr_preview_size", ubr_preview_size);
            jsonObject.put("ubr_price", ubr_price);
            jsonObject.put("updated_at", updated_at);
            jsonObject.put("synopsis", synopsis);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public boolean isDRM() {
        // Only the string "1" gives true; "0", the empty string from a missing key, or null all
        // give false.
        return "1".equalsIgnoreCase(drm);
    }

    public boolean hasUnabridged() {
        // The length test runs on the untrimmed string and needs more than 12 characters before
        // the trimmed text is checked for the "Unabr" prefix. For example, "Unabridged: 10 hrs"
        // has 18 characters and passes both tests, while "Unabridged" alone has 10 and fails the
        // length test.
        return ubr_length != null && ubr_length.length() > 12 && ubr_length.trim().startsWith("Unabr");
    }

    public String stripLengthPrefix(String text) {
        // Returns the trimmed text between the first colon and the next colon or the end:
        // "Unabridged: 10 hrs" gives "10 hrs" and "a:b:c" gives "b". The -1 limit keeps trailing
        // empty segments, so "Label:" yields "" instead of an array too short to index. Null or
        // colon-free text is returned unchanged.
        return (text != null && text.contains(":")) ? text.split(":", -1)[1].trim() : text;
    }

    @Override
    public String toString() {
        // Lists the string fields in declaration order; dateAdded and extension do not appear.
        return "RentalBook{" +
                "bookId='" + bookId + '\'' +
                ", title='" + title + '\'' +
                ", abr='" + abr + '\'' +
                ", abr_id='" + abr_id + '\'' +
                ", abr_length='" + abr_length + '\'' +
                ", abr_memprice='" + abr_memprice + '\'' +
                ", abr_narrator='" + abr_narrator + '\'' +
                ", abr_preview_size='" + abr_preview_size + '\'' +
                ", abr_price='" + abr_price + '\'' +
                ", all_genres='" + all_genres + '\'' +
                ", audio_length='" + audio_length + '\'' +
                ", author='" + author + '\'' +
                ", bisac_cat='" + bisac_cat + '\'' +
                ", bisac_subj='" + bisac_subj + '\'' +
                ", book_xref='" + book_xref + '\'' +
                ", cd_xref='" + cd_xref + '\'' +
                ", created_at='" + created_at + '\'' +
                ", discount='" + discount + '\'' +
                ", drm='" + drm + '\'' +
                ", ean='" + ean + '\'' +
                ", genre_id='" + genre_id + '\'' +
                ", imprint='" + imprint + '\'' +
                ", jacket='" + jacket + '\'' +
                ", keywords='" + keywords + '\'' +
                ", lang='" + lang + '\'' +
                ", memprice='" + memprice + '\'' +
                ", narrator='" + narrator + '\'' +
                ", nowithinseries='" + nowithinseries + '\'' +
                ", number_of_rentals='" + number_of_rentals + '\'' +
                ", num_ratings='" + num_ratings + '\'' +
                ", preview_size='" + preview_size + '\'' +
                ", price='" + price + '\'' +
                ", pubdate='" + pubdate + '\'' +
                ", published_string='" + published_string + '\'' +
                ", publisher='" + publisher + '\'' +
                ", rating_average='" + rating_average + '\'' +
                ", series='" + series + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", territory='" + territory + '\'' +
                ", time='" + time + '\'' +
                ", ubr_id='" + ubr_id + '\'' +
                ", ubr_length='" + ubr_length + '\'' +
                ", ubr_memprice='" + ubr_memprice + '\'' +
                ", ubr_narrator='" + ubr_narrator + '\'' +
                ", ubr_preview_size='" + ubr_preview_size + '\'' +
                ", ubr_price='" + ubr_price + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", synopsis='" + synopsis + '\'' +
                '}';
    }
}
