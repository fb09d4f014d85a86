/*
 * Holds an email id, rental id, track id and bookmark time, and persists one creation time under
 * the key "createdTime" in the private SharedPreferences file "BookmarkModel".
 */
package com.lorderel.app.model;

import android.content.Context;
import android.content.SharedPreferences;

public class BookmarkModel {

    public String emailId = "";
    public String rentalId;
    public String trackId;
    public String timeBookmarked = "";

    public BookmarkModel(){
    }

    public BookmarkModel(String emailId, String rentalId, String trackId, String timeBookmarked){
        this.emailId = emailId;
        this.rentalId = rentalId;
        this.trackId =  trackId;
        this.timeBookmarked = timeBookmarked;
    }


    /**
     * Returns 0 until setTimeCreated has stored a value.
     */
    public static int getTimeCreated(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("BookmarkModel", Context.MODE_PRIVATE);
        return sharedPreferences.getInt("createdTime", 0);
    }

    /**
     * A null context makes this a no-op; commit writes synchronously, and its success flag is
     * ignored.
     */
    public static void setTimeCreated(Context context, int createdTime) {
        if (context == null) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("BookmarkModel", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("createdTime", createdTime);
        editor.commit();
    }

}
