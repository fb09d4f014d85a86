/*
 * One billing transaction is read from JSON, a list of them is built from a JSON array, and a
 * single record can be written back out as JSON.
 */
package com.lorderel.app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistoryModel {

    public String title;
    public String total;
    public String transactionDesc;
    public String createdAt;

    /**
     * optString gives "" for a missing key, so these fields stay null only when jsonObject is
     * null.
     */
    public BillingHistoryModel(JSONObject jsonObject) {
        if (jsonObject != null) {
            title = jsonObject.optString("title");
            total = jsonObject.optString("total");
            transactionDesc = jsonObject.optString("transaction_desc");
            createdAt = jsonObject.optString("created_at");
        }
    }

    /**
     * A null array gives an empty list; elements that are not JSON objects are skipped after a
     * stack trace prints.
     */
    public static List<BillingHistoryModel> getBillingHistories(JSONArray transactionsArray) {
        List<BillingHistoryModel> histories = new ArrayList<BillingHistoryModel>();
        BillingHistoryModel history;
        if (transactionsArray != null) {
            for (int i = 0; i < transactionsArray.length(); i++) {
                try {
                    history = new BillingHistoryModel(transactionsArray.getJSONObject(i));
                    histories.add(history);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return histories;
    }
    /**
     * The description and date are written under camelCase keys, unlike the snake_case keys the
     * constructor reads; org.json drops any key whose value is null.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonData = new JSONObject();

        try {
            jsonData.put("title", title);
            jsonData.put("total", total);
            jsonData.put("transactionDesc", transactionDesc);
            jsonData.put("createdAt", createdAt);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonData;
    }
}
