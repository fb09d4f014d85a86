/*
 * Holds the fixed label arrays that back the app's spinners and choice dialogs, plus two date
 * helpers. getExpiryYears builds the year list for card expiry next to expMonthArr.
 * changeDateFormat converts a date string from one SimpleDateFormat pattern to another.
 */
package com.lorderel.app.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Item lists of the app's spinners and choice dialogs, and date helpers. Each caller switches on
 * the position, so reordering an array changes the action or value that a position stands for.
 */
public class Constants {

    /**
     * Labels of the six speed boxes of the player, in box order.
     */
    public static final String[] PLAY_BACK_RATES = {"0.7x", "1.0x", "1.2x", "1.5x", "1.7x", "2.0x"};

    /**
     * Each entry but the last starts with its number of seconds; the last one only closes the
     * dialog.
     */
    public static final String[] forwardReverseDurationArr = {"10 seconds", "15 seconds", "30 seconds",
            "45 seconds", "60 seconds", "Cancel"};

    /**
     * 15 to 120 minutes, then track end, then off.
     */
    public static final String[] sleepTimerArr = {"15 minutes", "30 minutes", "60 minutes", "90 minutes",
            "120 minutes", "Track End", "Off"};

    /**
     * Positions 0 to 2: quick bookmark, add bookmark, view bookmarks.
     */
    public static final String[] bookmarkArr = {"Quick Bookmark", "Add Bookmark", "View Bookmarks"};

    /**
     * Position 0 is the placeholder, positions 1 to 12 are the months 01 to 12.
     */
    public static final String[] expMonthArr = {"Month", "01", "02", "03", "04", "05", "06", "07", "08",
            "09", "10", "11", "12"};

    /**
     * Position 0 holds the "Sort By" label; the eight sort options follow at positions 1 to 8.
     */
    public static final String[] sortByArr = {"Sort By", "Most Popular", "Newest", "Top Rated",
            "Length: Longest", "Length: Shortest", "Price: Low to High", "Price: High to Low", "Title: A to Z"};

    /**
     * It has the same nine entries as sortByArr, but positions 1 to 5 name different orders. The
     * same position therefore means a different sort in the two lists.
     */
    public static final String[] sortByArrForFreeBooks = {"Sort By", "Newest", "Title", "Author",
            "Rating: Low to High", "Rating: High to Low", "Price: Low to High", "Price: High to Low", "Title: A to Z"};

    public static final String[] abridgedUnabridgedArr = {"All", "Unabridged", "Abridged"};

    /**
     * Positions 1 to 3 lower the minimum from 4 stars to 2 stars; position 0 sets no minimum.
     */
    public static final String[] ratingArr = {"Any Rating", "4 Stars & Up", "3 Stars & Up", "2 Stars & Up"};

    public static final String[] fictionNonFictionArr = {"All", "Fiction", "Non-Fiction"};

    /**
     * Position 0 sets no limit; positions 1 and 2 choose the side of a date.
     */
    public static final String[] publishedArr = {"Any Time", "Before", "After"};

    public static final String[] hideArchiveArr = {"Hide/Show", "Archive", "Archive and Hide"};

    /**
     * It shares position 0 with hideArchiveArr, but position 1 means Download here and Archive
     * there.
     */
    public static final String[] hideDownloadArr = {"Hide/Show", "Download"};

    /**
     * Position 0 is the placeholder, followed by count plain years from the current one, e.g.
     * "Year", "2025", "2026", ...
     */
    public static String[] getExpiryYears(int count) {
        // Allocates count + 1 slots for the label and the years; count 0 gives only {"Year"}.
        String[] years = new String[count + 1];
        years[0] = "Year";
        int year = Calendar.getInstance().get(Calendar.YEAR);
        for (int i = 1; i <= count; i++) {
            // i - 1 makes position 1 the current year; with count 3 in year Y the result is
            // "Year", Y, Y+1, Y+2.
            years[i] = Integer.toString(year + i - 1);
        }
        return years;
    }

    /**
     * Reformats a date between SimpleDateFormat patterns in US English, e.g. "03/15/2012" from
     * "MM/dd/yyyy" to "MMMM yyyy" gives "March 2012". Input that does not parse is returned as
     * given, a null input as "".
     */
    public static String changeDateFormat(String fromPattern, String toPattern, String date) {
        if (date == null)
            return "";
        try {
            // Makes new formatters on each call, since SimpleDateFormat keeps mutable state and is
            // not thread-safe to share. Locale.US keeps English month names whatever the device
            // language.
            return new SimpleDateFormat(toPattern, Locale.US)
                    .format(new SimpleDateFormat(fromPattern, Locale.US).parse(date.trim()));
        } catch (ParseException e) {
            // Returns the input untrimmed, exactly as it was passed in.
            return date;
        }
    }
}
