/*
 * Holds one library entry parsed from a server JSON object. The entry combines rental and payment
 * strings, the nested RentalBook, its chapters and bookmarks, and local download flags.
 * getLibraryModels builds a list by running the JSON constructor on each array element, and
 * toJSONObject writes the flat string fields back. Expiry, creation time and sort order are all
 * derived from stored strings through the shared "yyyy-MM-dd HH:mm:ss" parser, and compareTo
 * orders entries by their latest bookmark time, newest first. Downloaded chapters are counted on
 * disk through BookUtil paths keyed by the book's ean.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import com.lorderel.app.util.BookUtil;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibraryModel implements Serializable, Comparable<LibraryModel> {

    /**
     * Local row id that neither the JSON constructor nor toJSONObject touches, so it stays 0
     * unless something assigns it.
     */
    public int dbId = 0;
    /**
     * The JSON constructor fills these with optString, so a missing key gives an empty string
     * rather than null; only the two-argument constructor leaves most of them null.
     */
    public String apple_stat, archive_flag, book_id, card_expires_on, card_type, checkout_timestamp, correlation_id, created_at, device_id, expired, expires, express_payer_id, express_token, id, ip_address, transaction_id, updated_at, user_id;
    public RentalBook book;
    public List<ChapterModel> chapters;
    /**
     * Read from the "library" key, defaulting to 0 when it is absent; setHidden writes 2.
     */
    public int library;
    /**
     * No constructor sets either flag, so both start false; in this class they are only read by
     * isArchivable.
     */
    public boolean isBookDownloaded = false;
    public boolean isDownloading = false;
    public List<Bookmark> bookmarks;
    /**
     * The created_time of the first "currentbookmark" element, or 0 when that array is missing or
     * empty or the value cannot be read.
     */
    public long currentBookmarkTime = 0;
    public int downloaded;
    public int days;

    /**
     * No time zone is set on these formats, so strings are parsed and formatted in the device's
     * default zone.
     */
    private static final SimpleDateFormat EXPIRE_SDF        = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final SimpleDateFormat EXPIRE_SDF_MD     = new SimpleDateFormat("MM-dd");
    private static final SimpleDateFormat EXPIRE_SDF_MDY    = new SimpleDateFormat("MM-dd-yyyy");

    /**
     * An element that is not a JSON object makes getJSONObject throw; the exception is printed and
     * the element skipped, so the list can be shorter than the array. A null array gives an empty
     * list.
     */
    public static List<LibraryModel> getLibraryModels(JSONArray jsonArray) {
        List<LibraryModel> list = new ArrayList<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    LibraryModel libraryModel = new LibraryModel(jsonArray.getJSONObject(i));
                    list.add(libraryModel);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    public LibraryModel(JSONObject jsonObject) {
        super();
        if (jsonObject != null) {
            apple_stat = jsonObject.optString("apple_stat");
            archive_flag = jsonObject.optString("archive_flag");
            book_id = jsonObject.optString("book_id");
            card_expires_on = jsonObject.optString("card_expires_on");
            card_type = jsonObject.optString("card_type");
            checkout_timestamp = jsonObject.optString("checkout_timestamp");
            correlation_id = jsonObject.optString("correlation_id");
            created_at = jsonObject.optString("created_at");
            device_id = jsonObject.optString("device_id");
            expired = jsonObject.optString("expired");
            expires = jsonObject.optString("expires");
            express_payer_id = jsonObject.optString("express_payer_id ");
            express_token = jsonObject.optString("express_token");
            id = jsonObject.optString("id");
            ip_address = jsonObject.optString("ip_address");
            transaction_id = jsonObject.optString("transaction_id");
            updated_at = jsonObject.optString("updated_at");
            user_id = jsonObject.optString("user_id");
            // optJSONObject returns null for a missing or non-object "book", and RentalBook
            // accepts null, so book is never null after this constructor.
            book = new RentalBook(jsonObject.optJSONObject("book"));
            chapters = ChapterModel.getChapters(jsonObject.optJSONArray("chapters"));
            // Runs right after chapters is built, because getTotalDuration reads accruedDuration
            // from the last of these chapters.
            ChapterModel.accrueDuration(chapters);
            library = jsonObject.optInt("library", 0);
            final JSONArray jsonArray = jsonObject.optJSONArray("currentbookmark");
            // bookmarks is left null, not an empty list, when the key is absent; isBookmarkExists
            // and getLatestBookmarkTimestamp both test for null.
            if (jsonArray != null) {
                bookmarks = Bookmark.getBookmarks(jsonArray);
            }

            downloaded = jsonObject.optInt("downloaded", 0);
            days = jsonObject.optInt("days", 0);

            try {
                // getJSONArray throws when the key is missing, so this try also covers the absent
                // case and leaves currentBookmarkTime at 0. A missing or non-numeric created_time
                // on the first element also ends in the catch.
                final JSONArray bookMarkArray   = jsonObject.getJSONArray("currentbookmark");
                final JSONObject bookMarkObject = bookMarkArray != null && bookMarkArray.length() > 0 ? bookMarkArray.getJSONObject(0) : null;

                currentBookmarkTime = bookMarkObject != null ? bookMarkObject.getLong("created_time") : 0;

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apple_stat", apple_stat);
            jsonObject.put("archive_flag", archive_flag);
            jsonObject.put("book_id", book_id);
            jsonObject.put("card_expires_on", card_expires_on);
            jsonObject.put("card_type", card_type);
            jsonObject.put("checkout_timestamp", checkout_timestamp);
            jsonObject.put("correlation_id", correlation_id);
            jsonObject.put("created_at", created_at);
            jsonObject.put("device_id", device_id);
            jsonObject.put("expired", expired);
            jsonObject.put("expires", expires);
            jsonObject.put("express_payer_id", express_payer_id);
            jsonObject.put("express_token", express_token);
            jsonObject.put("id", id);
            jsonObject.put("ip_address", ip_address);
            jsonObject.put("transaction_id", transaction_id);
            jsonObject.put("updated_at", updated_at);
            jsonObject.put("user_id", user_id);
            jsonObject.put("library", library);
            //the other fields are not written
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
    /**
     * Sets only the two identity fields; every other reference stays null and library stays 0,
     * which is enough for equals and isEquals comparisons.
     */
    public LibraryModel(String book_id, String id) {
        this.book_id = book_id;
        this.id = id;
    }

    // hidden=2
    public boolean isHidden() {
        return library == 2;
    }

    public void setHidden() {
        library = 2;
    }

    public boolean isArchivable() {
        return isBookDownloaded || isDownloading;
    }

    public int getChaptersCount() {
        return (chapters != null) ? chapters.size() : 0;
    }

    /**
     * A chapter counts once if either its MP3 file or its zip file exists, so a chapter with both
     * files is not counted twice. Paths come from BookUtil, keyed by book.ean and the chapter's
     * chapter value. When chapters is null the result is 0 and book is never touched.
     */
    public int getDownloadedChaptersCount() {
        int count           = 0;
        final String sEan   = (chapters != null) ? book.ean : null;

        if(chapters != null) {
            for (ChapterModel chapter : chapters) {
                final File file = BookUtil.getMP3DownloadFile(sEan, chapter.chapter);
                final File zFile = BookUtil.getZipDownloadFile(sEan, chapter.chapter);
                if(file.exists() || zFile.exists())
                    count++;
            }
        }
        return count;
    }


    @Override
    public boolean equals(Object o) {
        // Two entries match when both id and book_id are equal ignoring case; any other argument
        // falls back to Object identity.
        if(o != null && o instanceof LibraryModel) {
            final LibraryModel other = (LibraryModel) o;
            return id.equalsIgnoreCase(other.id) && book_id.equalsIgnoreCase(other.book_id);
        } else  {
            return super.equals(o);
        }
    }

    public boolean isEquals(String id, String book_id) {
        // Unlike equals, a null argument returns false instead of being compared.
        if (id == null || book_id == null) return false;
        return id.equalsIgnoreCase(this.id) && book_id.equalsIgnoreCase(this.book_id);
    }

    /**
     * Cache for getCreatedDate, filled on the first call.
     */
    private Date createdDate;

    public boolean isBookmarkExists() {
        return bookmarks != null && bookmarks.size() > 0;
    }
    /**
     * An empty or unparsable expires string counts as expired; otherwise the entry is expired once
     * that moment lies before the current time.
     */
    public boolean isExpired() {
        if(!TextUtils.isEmpty(expires)) {
            try {
                return EXPIRE_SDF.parse(expires).before(new Date());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * true selects "MM-dd" and false selects "MM-dd-yyyy"; both reformat the parsed expires value,
     * and an empty or unparsable string gives "".
     */
    public String getExpiryDate(boolean asMonthDayOfYear) {
        if(!TextUtils.isEmpty(expires)) {
            try {
                return (asMonthDayOfYear ? EXPIRE_SDF_MD : EXPIRE_SDF_MDY).format(EXPIRE_SDF.parse(expires));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /**
     * The first call fixes the value: the parsed created_at, or the current time when that string
     * is empty or fails to parse. After that the cached Date is returned, so later changes to
     * created_at are not seen.
     */
    public Date getCreatedDate() {
        if(createdDate != null) {
            return createdDate;
        }
        if(!TextUtils.isEmpty(created_at)) {
            try {
                createdDate = EXPIRE_SDF.parse(created_at);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        createdDate = (createdDate != null) ? createdDate : new Date();
        return createdDate;
    }

    /**
     * Prefers the time read straight from the JSON. Only when that is 0 does it fall back to the
     * first parsed Bookmark's createdTime, and it returns 0 when there are no bookmarks.
     */
    public long getLatestBookmarkTimestamp() {
        if(currentBookmarkTime > 0) {
            return currentBookmarkTime;
        }
        return (bookmarks != null && bookmarks.size() > 0) ? bookmarks.get(0).createdTime : 0;
    }

    /**
     *  Accrued duration is in sec(s), but we are returning in millis (ms).
     */
    public int getTotalDuration() {
        if(chapters != null && chapters.size() > 0) {
            // When the last chapter's accruedDuration is 3600, this returns 3600 * 1000 =
            // 3,600,000.
            return chapters.get(chapters.size() - 1).accruedDuration * 1000;
        } else {
            return 0;
        }
    }

    public boolean isDownloadStarted() {
        // Only the exact value 1 from the "downloaded" key counts; when the key is absent the
        // field defaults to 0.
        return this.downloaded == 1;
    }

    public String getAudioBasePath() {
        // Appends a slash so a file name can be added directly; it needs book to be non-null,
        // which the JSON constructor ensures.
        return BookUtil.getDownloadFile(this.book.ean) + "/";
    }

    @Override
    public int compareTo(LibraryModel other) {
        // Newer bookmark times sort first. If this entry's latest time is 200 and the other's is
        // 100, the result is -1, so sorting puts this entry ahead. Equal times, or a null other,
        // return 0.
        return (other != null) ? (getLatestBookmarkTimestamp() != other.getLatestBookmarkTimestamp() ? (getLatestBookmarkTimestamp() > other.getLatestBookmarkTimestamp() ? -1 : 1) : 0) : 0;
    }

    @Override
    public String toString() {
        // createdDate prints as null until getCreatedDate has filled the cache.
        return "LibraryModel{" +
                "dbId=" + dbId +
                ", apple_stat='" + apple_stat + '\'' +
                ", archive_flag='" + archive_flag + '\'' +
                ", book_id='" + book_id + '\'' +
                ", card_expires_on='" + card_expires_on + '\'' +
                ", card_type='" + card_type + '\'' +
                ", checkout_timestamp='" + checkout_timestamp + '\'' +
                ", correlation_id='" + correlation_id + '\'' +
                ", created_at='" + created_at + '\'' +
                ", device_id='" + device_id + '\'' +
                ", expired='" + expired + '\'' +
                ", expires='" + expires + '\'' +
                ", express_payer_id='" + express_payer_id + '\'' +
                ", express_token='" + express_token + '\'' +
                ", id='" + id + '\'' +
                ", ip_address='" + ip_address + '\'' +
                ", transaction_id='" + transaction_id + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", user_id='" + user_id + '\'' +
                ", book=" + book +
                ", chapters=" + chapters +
                ", library=" + library +
                ", isBookDownloaded=" + isBookDownloaded +
                ", isDownloading=" + isDownloading +
                ", bookmarks=" + bookmarks +
                ", currentBookmarkTime=" + currentBookmarkTime +
                ", downloaded=" + downloaded +
                ", days=" + days +
                ", createdDate=" + createdDate +
                '}';
    }
}
