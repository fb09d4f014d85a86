/*
 * Wraps one wish list entry from a server JSON object, with its nested book parsed into a
 * BrowseBookModel, and converts a JSON array into a list of entries. Only the three id fields go
 * back out through toJSONObject.
 */
package com.lorderel.app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  This class is used to store a wish list entry
 */
public class WishListModel implements Serializable {

    public String id;
    public String user_id;
    public String book_id;
    public BrowseBookModel book;

    public WishListModel(JSONObject wishListObject) {

        if (wishListObject != null) {
            this.id = wishListObject.optString("id");
            this.user_id = wishListObject.optString("user_id");
            this.book_id = wishListObject.optString("book_id");

            JSONObject bookObj = wishListObject.optJSONObject("book");
            // Runs even when the "book" key is missing, in which case null is passed to
            // BrowseBookModel.
            this.book = new BrowseBookModel(bookObj);
        }
    }

    public static List<WishListModel> getWishList(JSONArray jsonArray) {
        List<WishListModel> wishLists = new ArrayList<>();

        if (jsonArray != null) {
            // An element that is not a JSON object throws, gets printed and is skipped, so the
            // result can be shorter than the array; a null array gives an empty list.
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    wishLists.add(new WishListModel(jsonArray.getJSONObject(i)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return wishLists;
    }

    /**
     * The nested book is left out, so only id, user_id and book_id are written.
     */
    public JSONObject toJSONObject() {
        JSONObject wishListObject = new JSONObject();
        try {
            wishListObject.put("id", this.id);
            wishListObject.put("user_id", this.user_id);
            wishListObject.put("book_id", this.book_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wishListObject;
    }

}
