/*
 * Turns a JSON reply into a User and a list of error strings. parse reads the "err" array into
 * errors and builds a User from the "response" object. It returns true only when that object
 * exists. getUser stays null until then, and getErrors yields an empty list before any parse.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserParser {
    private List<String> errors = null;
    private User user = null;

    public UserParser() {
    }

    /**
     * Null input gives an empty list, and an element that getString rejects is skipped after its
     * stack trace is printed.
     */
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
                JSONObject object = new JSONObject(result);
                errors = getStringList(object.optJSONArray("err"));
                JSONObject userJson = object.optJSONObject("response");
                if (userJson != null) {
                    user = new User(userJson);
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

    public User getUser() {
        return user;
    }
}
