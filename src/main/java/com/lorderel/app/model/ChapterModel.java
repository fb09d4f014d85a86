/*
 * Describes one audio chapter of a book, parsed from JSON and written back by toJSONObject with
 * the same keys. After a list is loaded, accrueDuration fills each chapter's accruedDuration,
 * working from the end of the list. isDownloading is local state that is neither read from nor
 * written to JSON. Chapters compare equal by chapter id.
 */
package com.lorderel.app.model;

import android.text.TextUtils;

import com.lorderel.app.util.ViewUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChapterModel implements Serializable {

    public String chapterId;
    public String bookId;
    public String chapter;
    /**
     * Kept as text; getSize converts it through ViewUtil.parseLong.
     */
    public String size;
    public int duration;

    /**
     * Set only by accrueDuration, and 0 until that runs.
     */
    public int accruedDuration;
    public boolean isDownloading;

    public ChapterModel(JSONObject json) {
        if (json != null) {
            chapterId = json.optString("id");
            bookId = json.optString("book_id");
            chapter = json.optString("chapter");
            size = json.optString("size");
            duration = json.optInt("duration", 0);
        }
    }

    /**
     * Non-object elements are logged and skipped, and a null array gives an empty list.
     */
    public static List<ChapterModel> getChapters(JSONArray reslist) {
        List<ChapterModel> chapters = new ArrayList<>();
        if (reslist != null) {
            for (int i = 0; i < reslist.length(); i++) {
                try {
                    chapters.add(new ChapterModel(reslist.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return chapters;
    }

    public JSONObject toJSONObject() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", chapterId);
            jObj.put("book_id", bookId);
            jObj.put("chapter", chapter);
            jObj.put("size", size);

            jObj.put("duration", duration);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jObj;
    }

    public long getSize() {
        return ViewUtil.parseLong(size);
    }

    // each chapter gets the sum of its own duration and all following chapters' durations
    public static void accrueDuration(List<ChapterModel> chapters) {
        if (chapters == null) return;

        int accSecond = 0;
        for (int i = chapters.size() - 1; i >= 0; i--) {
            ChapterModel chapter = chapters.get(i);
            accSecond = accSecond + chapter.duration;
            chapter.accruedDuration = accSecond;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ChapterModel) {
            ChapterModel other = (ChapterModel) o;

            // This is true only when this chapter has a non-empty id equal to the other's. If this
            // chapter's id is null or empty, the result is false for any chapter, even the same
            // object.
            return !TextUtils.isEmpty(chapterId) && chapterId.equals(other.chapterId);
        }

        // An object that is not a chapter falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public String toString() {
        return "ChapterModel{" +
                "chapterId='" + chapterId + '\'' +
                ", bookId='" + bookId + '\'' +
                ", chapter='" + chapter + '\'' +
                ", size='" + size + '\'' +
                ", duration='" + duration + '\'' +
                ", isDownloading=" + isDownloading +
                '}';
    }
}
