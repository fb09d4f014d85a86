/*
 * A book listing is parsed from JSON, and derived values are computed from its fields. The
 * constructor reads every field as a string except free_flag, drm and owned, takes the genre from
 * all_genres, and in the lender build swaps in the rent lengths. getBooks maps an array to models,
 * and toJSONObject writes most fields back under the same keys. The other methods work only on
 * parsed fields: they extract lengths from formatted text, decide publication from up to three
 * date formats, and compare retail with sale prices.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import com.lorderel.app.Config;
import com.lorderel.app.util.ViewUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseBookModel implements Serializable {

    public String AbrOrUnabr;
    public String abrId;
    public String abrLength;
    public String abrMemprice;
    public String abrPrice;
    public String author;
    public String audioLength;
    public String bisacSubj;
    public String ean;
    public String genre_id;
    public String genre;
    public String displayGenre;
    public String id;
    public String imprintAudio;
    public String jacket;
    public String lang;
    public String memPrice;
    public String narrator;
    public String numberOfRentals;
    public String nowithinseries;
    public String previewSize;
    public String price;
    public String published;
    /**
     * Holds rating_average as text, unlike Book, which parses it as a number.
     */
    public String rating;
    public String series;
    public String subTitle;
    public String synopsis;
    public String title;
    public String ubrId;
    public String ubrLength;
    public String ubrMemprice;
    public String ubrNarrator;
    public String ubrPrice;
    public String abr_retail;
    public String ubr_retail;
    public int free_flag;
    public int drm;

    /**
     * Raw pubdate text; isBookPublished tries it first as a full timestamp and last as a plain
     * date.
     */
    public String pubdate;
    public String rentPrice;
    public String bookId;

    public boolean owned; // 用于记录当前书籍是否已经购买

    /**
     * optString with no default gives "" for missing keys, so most string fields are never null
     * once json is present; a null json leaves every field null, 0 or false.
     */
    public BrowseBookModel(JSONObject jsonBooksearch) {
        if (jsonBooksearch != null) {

            AbrOrUnabr = jsonBooksearch.optString("abr");
            abrId = jsonBooksearch.optString("abr_id");
            abrLength = jsonBooksearch.optString("abr_length");
            abrMemprice = jsonBooksearch.optString("abr_memprice");
            abrPrice = jsonBooksearch.optString("abr_price");
            author = jsonBooksearch.optString("author");
            audioLength = jsonBooksearch.optString("audio_length");
            bisacSubj = jsonBooksearch.optString("bisac_subj");
            ean = jsonBooksearch.optString("ean");
            genre_id = jsonBooksearch.optString("genre_id");
            final JSONArray all_genres = jsonBooksearch.optJSONArray("all_genres");
            // A non-empty first element of an all_genres array is kept whole, including anything
            // after a '#'.
            genre = (all_genres != null && all_genres.length() > 0) ? all_genres.optString(0) : "";
            // Fallback for all_genres sent as a plain string; an array whose first element is
            // empty leaves genre empty. Only the part before the first '#' is kept, e.g. "abc#12"
            // gives "abc".
            if (TextUtils.isEmpty(genre)) {
                int idx = -1;
                genre = all_genres != null ? "" : jsonBooksearch.optString("all_genres", "");
                if (!TextUtils.isEmpty(genre)) {
                    idx = genre.indexOf("#");
                }
                // idx must be above 0, so a value that begins with '#' is kept unchanged.
                if (idx > 0) {
                    genre = genre.substring(0, idx);
                }
            }
            displayGenre = jsonBooksearch.optString("display_genre");
            id = jsonBooksearch.optString("id");
            imprintAudio = jsonBooksearch.optString("imprint");
            jacket = jsonBooksearch.optString("jacket");
            lang = jsonBooksearch.optString("lang");
            memPrice = jsonBooksearch.optString("memprice");
            narrator = jsonBooksearch.optString("narrator");
            numberOfRentals = jsonBooksearch.optString("number_of_rentals");
            nowithinseries = jsonBooksearch.optString("nowithinseries");
            previewSize = jsonBooksearch.optString("preview_size");
            price = jsonBooksearch.optString("price");
            published = jsonBooksearch.optString("published_string");
            rating = jsonBooksearch.optString("rating_average");
            series = jsonBooksearch.optString("series");
            subTitle = jsonBooksearch.optString("subtitle");
            synopsis = jsonBooksearch.optString("synopsis");
            title = jsonBooksearch.optString("title");
            ubrId = jsonBooksearch.optString("ubr_id");
            ubrLength = jsonBooksearch.optString("ubr_length");
            ubrMemprice = jsonBooksearch.optString("ubr_memprice");
            ubrNarrator = jsonBooksearch.optString("ubr_narrator");
            ubrPrice = jsonBooksearch.optString("ubr_price");
            abr_retail = jsonBooksearch.optString("abr_retail");
            ubr_retail = jsonBooksearch.optString("ubr_retail");
            free_flag = jsonBooksearch.optInt("free_flag", 0);
            drm = jsonBooksearch.optInt("drm", 0);
            pubdate = jsonBooksearch.optString("pubdate");
            rentPrice = jsonBooksearch.optString("rent_price", "");
            bookId = jsonBooksearch.optString("book_id", "");

            // Lender builds overwrite both lengths with the rent lengths, which become "" when
            // those keys are missing, even if abr_length and ubr_length were present.
            if (Config.isLenderApp()) {
                abrLength = jsonBooksearch.optString("abr_rent_length");
                ubrLength = jsonBooksearch.optString("ubr_rent_length");
            }

            // Defaults to false; isPurchased returns this value.
            owned = jsonBooksearch.optBoolean("owned", false);
        }
    }

    /**
     * A null array gives an empty list; elements that are not JSON objects are skipped after a
     * stack trace prints.
     */
    public static List<BrowseBookModel> getBooks(JSONArray browseBooksArray) {
        List<BrowseBookModel> browseBookModels = new ArrayList<BrowseBookModel>();
        BrowseBookModel browseBookModel = null;
        if (browseBooksArray != null) {
            for (int i = 0; i < browseBooksArray.length(); i++) {
                try {
                    browseBookModel = new BrowseBookModel(browseBooksArray.getJSONObject(i));
                    browseBookModels.add(browseBookModel);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return browseBookModels;
    }

    /**
     * Keys mirror the constructor, except that genre is written under "genre" rather than
     * all_genres, and free_flag, pubdate, rent_price, book_id and owned are not written, so a
     * model rebuilt from this output loses them. org.json drops null fields, and in lender builds
     * the length keys carry the rent lengths.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonData = new JSONObject();

        try {

            jsonData.put("abr", AbrOrUnabr);
            jsonData.put("abr_id", abrId);
            jsonData.put("abr_length", abrLength);
            jsonData.put("abr_memprice", abrMemprice);
            jsonData.put("abr_price", abrPrice);
            jsonData.put("author", author);
            jsonData.put("audio_length", audioLength);
            jsonData.put("bisac_subj", bisacSubj);
            jsonData.put("ean", ean);
            jsonData.put("genre_id", genre_id);
            jsonData.put("genre", genre);
            jsonData.put("display_genre", displayGenre);
            jsonData.put("id", id);
            jsonData.put("imprint", imprintAudio);
            jsonData.put("jacket", jacket);
            jsonData.put("lang", lang);
            jsonData.put("memprice", memPrice);
            jsonData.put("narrator", narrator);
            jsonData.put("number_of_rentals", numberOfRentals);
            jsonData.put("nowithinseries", nowithinseries);
            jsonData.put("preview_size", previewSize);
            jsonData.put("price", price);
            jsonData.put("published_string", published);
            jsonData.put("rating_average", rating);
            jsonData.put("series", series);
            jsonData.put("subtitle", subTitle);
            jsonData.put("synopsis", synopsis);
            jsonData.put("title", title);
            jsonData.put("ubr_id", ubrId);
            jsonData.put("ubr_length", ubrLength);
            jsonData.put("ubr_memprice", ubrMemprice);
            jsonData.put("ubr_narrator", ubrNarrator);
            jsonData.put("ubr_price", ubrPrice);
            jsonData.put("abr_retail", abr_retail);
            jsonData.put("ubr_retail", ubr_retail);
            jsonData.put("drm", drm);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }

    /**
     * Upper-cases the first character and each character right after a space, leaving all others
     * unchanged: "the big sleep" gives "The Big Sleep", and "mcDONALD" gives "McDONALD". With two
     * spaces, the second space uses up the capitalisation, so "a  b" gives "A  b". Null or empty
     * input returns "".
     */
    public static String capitalizeFirstCharacter(String s)
    {
        if(s == null || s.length() == 0)
            return "";

        StringBuffer sb = new StringBuffer();
        boolean upperNext = true;
        for (int i = 0; i < s.length(); i++) {
            if (upperNext) {
                sb.append(Character.toUpperCase(s.charAt(i)));
                upperNext = false;
            } else {
                if (s.charAt(i) == ' ')
                {
                    sb.append(" ");
                    upperNext = true;
                }
                else
                    sb.append(s.charAt(i));
            }
        }

        return sb.toString();
    }

    /**
     * When the text contains "brid" in any case and is longer than 11 characters, the first 11
     * characters are dropped, whatever they hold, and the rest is trimmed. Otherwise the text
     * after the first colon is used, so a short value containing "brid" still goes through
     * getStringAfterColon.
     */
    public String getUbrLength() {
        if (ubrLength != null && ubrLength.toLowerCase().contains("brid") && ubrLength.length() > 11) {
            return ubrLength.substring(11).trim();
        }
        return getStringAfterColon(ubrLength);
    }

    /**
     * Same rule as getUbrLength but with a 9-character cut; for example, a 12-character value
     * containing "brid" returns its last 3 characters, trimmed.
     */
    public String getAbrLength() {
        if (abrLength != null && abrLength.toLowerCase().contains("brid") && abrLength.length() > 9) {
            return abrLength.substring(9).trim();
        }
        return getStringAfterColon(abrLength);
    }

    /**
     * Get string after the colon of a string in format of xxxx:xxxx,returns xxxx
     */
    private String getStringAfterColon(String string) {
        if(string == null){
            return "";
        }
        // Only the first colon counts, so "Length: 5 h: 2 m" gives "5 h: 2 m". No colon, or a
        // colon as the last character, yields "", as does null.
        int index = string.indexOf(":");
        if (index >= 0 && (index + 1) < string.length()) {
            return string.substring(index + 1).trim();
        }
        return "";
    }

    /**
     * The 'Z' is quoted, so it is matched as a literal letter, and the timestamp is read in the
     * device's default time zone and locale.
     */
    private static final SimpleDateFormat PUBDATE_SDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final SimpleDateFormat PUBDATE_SDF_YYYY_MM_dd = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat PUBLISHED_SDF = new SimpleDateFormat("MM/dd/yyyy");

    /**
     * Tries pubdate as a full timestamp, then published as MM/dd/yyyy, then pubdate as yyyy-MM-dd,
     * keeping the first that parses. For pubdate "2020-05-01" and an empty published, the first
     * two attempts fail and the third gives a date before now, so the result is true. A date equal
     * to or after the current time, or no parsable date at all, gives false.
     */
    public boolean isBookPublished() {
        Date publishTime = parseDate(PUBDATE_SDF, pubdate);
        if (publishTime == null) {
            publishTime = parseDate(PUBLISHED_SDF, published);
        }

        if (publishTime == null) {
            publishTime = parseDate(PUBDATE_SDF_YYYY_MM_dd, pubdate);
        }

        return publishTime != null && publishTime.before(new Date());
    }

    /**
     * A null string returns null without trying to parse; a failed parse prints its stack trace
     * and returns null, so the caller can try the next format.
     */
    private Date parseDate(SimpleDateFormat sdf, String date) {
        if (date != null) {
            try {
                return sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decided from ean alone: true only when it begins with the digits 971.
     */
    public boolean isFree() {
        return ean != null && ean.startsWith("971");
    }

    /**
     * Only the value 1 counts; a missing drm reads as 0 and gives false.
     */
    public boolean isDRM(){
        return 1 == drm;
    }

    /**
     * A null ubrLength, or one with no text after its first colon and no long "brid" prefix, makes
     * getUbrLength return "", so this gives false.
     */
    public boolean hasUnabridged() {
        return getUbrLength().length() > 0;
    }

    /**
     * True only when the parsed abr_retail is strictly greater than the parsed abrPrice: retail
     * "20.00" with price "15.00" gives true, and equal values give false.
     */
    public boolean hasAbrPrice() {
        return ViewUtil.parseFloat(abr_retail) > ViewUtil.parseFloat(abrPrice);
    }

    /**
     * Same strict comparison, applied to ubr_retail against ubrPrice.
     */
    public boolean hasUbrPrice() {
        return ViewUtil.parseFloat(ubr_retail) > ViewUtil.parseFloat(ubrPrice);
    }

    /**
     * Returns the owned flag as read from JSON, which is false when the key is absent.
     */
    public boolean isPurchased() {
        return owned;
    }

    @Override
    public String toString() {
        return "BrowseBookModel{" +
                "AbrOrUnabr='" + AbrOrUnabr + '\'' +
                ", abrId='" + abrId + '\'' +
                ", abrLength='" + abrLength + '\'' +
                ", abrMemprice='" + abrMemprice + '\'' +
                ", abrPrice='" + abrPrice + '\'' +
                ", author='" + author + '\'' +
                ", audioLength='" + audioLength + '\'' +
                ", bisacSubj='" + bisacSubj + '\'' +
                ", ean='" + ean + '\'' +
                ", genre_id='" + genre_id + '\'' +
                ", genre='" + genre + '\'' +
                ", displayGenre='" + displayGenre + '\'' +
                ", id='" + id + '\'' +
                ", imprintAudio='" + imprintAudio + '\'' +
                ", jacket='" + jacket + '\'' +
                ", lang='" + lang + '\'' +
                ", memPrice='" + memPrice + '\'' +
                ", narrator='" + narrator + '\'' +
                ", numberOfRentals='" + numberOfRentals + '\'' +
                ", nowithinseries='" + nowithinseries + '\'' +
                ", previewSize='" + previewSize + '\'' +
                ", price='" + price + '\'' +
                ", published='" + published + '\'' +
                ", rating='" + rating + '\'' +
                ", series='" + series + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", synopsis='" + synopsis + '\'' +
                ", title='" + title + '\'' +
                ", ubrId='" + ubrId + '\'' +
                ", ubrLength='" + ubrLength + '\'' +
                ", ubrMemprice='" + ubrMemprice + '\'' +
                ", ubrNarrator='" + ubrNarrator + '\'' +
                ", ubrPrice='" + ubrPrice + '\'' +
                ", abr_retail='" + abr_retail + '\'' +
                ", ubr_retail='" + ubr_retail + '\'' +
                ", free_flag=" + free_flag +
                ", drm=" + drm +
                ", pubdate='" + pubdate + '\'' +
                ", rentPrice='" + rentPrice + '\'' +
                ", bookId='" + bookId + '\'' +
                ", owned=" + owned +
                '}';
    }
}
