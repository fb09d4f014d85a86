/*
 * Turns a JSON reply into a list of WishListModel items plus error strings. parse reads "err" into
 * errors, then takes the "rentalsList" array from the "response" object and hands it to
 * WishListModel.getWishList. It returns true only when "response" is an object. Both getters
 * return a fresh empty list while nothing is stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.WishListModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishListParser {
    private List<String> errors = null;
    private List<WishListModel> resultModels = null;

    public WishListParser() {
    }

    public static List<String> getStringList(JSONArray jsonArray) {
        List<String> stringList = new ArrayList<String>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    stringList.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return stringList;
    }

    public boolean parse(String result) {
        if (result != null) {
            try {
                // If this throws, errors and resultModels keep their values from any earlier call.
                JSONObject object = new JSONObject(result);
                errors = getStringList(object.optJSONArray("err"));
                JSONObject resultObj = object.optJSONObject("response");
                if (resultObj != null) {
                    // optJSONArray yields null when the key is missing or is not an array, and
                    // that null is passed on as it is.
                    JSONArray rentalListArr = resultObj.optJSONArray("rentalsList");
                    resultModels = WishListModel.getWishList(rentalListArr);
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public List<String> getErrors() {
        return errors == null ? new ArrayList<String>() : errors;
    }

    public List<WishListModel> getWishListModels() {
        return resultModels == null ? new ArrayList<WishListModel>() : resultModels;
    }
}
