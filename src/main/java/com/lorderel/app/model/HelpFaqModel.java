/*
 * Holds one help FAQ entry parsed from a JSON object. getList turns a whole JSON array into these
 * models in array order, and the list UI toggles isSelected.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One FAQ entry; question and answer are HTML text.
 */
public class HelpFaqModel {

    private String question;
    private String answer;
    /**
     * True while the row is expanded and shows its answer.
     */
    public boolean isSelected = false;

    /**
     * A missing key becomes "" through optString.
     */
    public HelpFaqModel(JSONObject jsonObject) {
        question = jsonObject.optString("question");
        answer = jsonObject.optString("answer");
    }

    /**
     * Never returns null, and always an ArrayList. Elements that are not objects are logged and
     * skipped.
     */
    public static List<HelpFaqModel> getList(JSONArray response) {
        List<HelpFaqModel> list = new ArrayList<HelpFaqModel>();
        // A null response throws NullPointerException here; an empty array gives an empty list.
        for (int i = 0; i < response.length(); i++) {
            try {
                // getJSONObject throws for a non-object element; the catch below lets the loop go
                // on, so one bad element does not lose the rest.
                list.add(new HelpFaqModel(response.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
