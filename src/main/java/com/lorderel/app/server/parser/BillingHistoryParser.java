/*
 * Reads a billing reply: the "err" strings, then the "transactionsList" array inside the
 * "response" object, which BillingHistoryModel turns into history entries. Call parse before the
 * getters; each getter returns an empty list rather than null when nothing was stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BillingHistoryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model
 * 
 *
 */
public class BillingHistoryParser {

	private List<String> errors = null;
	private List<BillingHistoryModel> lstHistoryModels = null;

	public BillingHistoryParser() {

	}

	/**
	 * Copies each array element as a string; an element that fails to read is printed and skipped,
	 * and a null array yields an empty list.
	 */
	public static List<String> getStringList(JSONArray array) {
		List<String> errorList = new ArrayList<String>();
		if (array != null) {
			for (int i = 0; i < array.length(); i++) {
				try {
					errorList.add(array.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return errorList;
	}

	public boolean parse(String json) {
		if (json != null) {
			try {
				JSONObject jsonObject = new JSONObject(json);
				errors = getStringList(jsonObject.optJSONArray("err"));
				JSONObject response = jsonObject.optJSONObject("response");
				if (response != null) {
					// getJSONArray throws when "transactionsList" is absent. The catch prints it
					// and parse returns false, though errors from this reply are already stored.
					lstHistoryModels = BillingHistoryModel.getBillingHistories(response
							.getJSONArray("transactionsList"));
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

	public List<BillingHistoryModel> getBillingHistories() {
		return lstHistoryModels == null ? new ArrayList<BillingHistoryModel>()
				: lstHistoryModels;
	}
}
