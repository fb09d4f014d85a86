/*
 * Reads club pricing by handing the whole "response" object to the ClubPricingModel constructor,
 * and keeps the "err" strings alongside. getClubPricingModel returns null until a parse succeeds,
 * unlike getErrors, which falls back to an empty list.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.ClubPricingModel;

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
public class ClubPricingParser {

	private List<String> errors = null;
	private ClubPricingModel clubPricingModel = null;

	public ClubPricingParser() {

	}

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
					// No key inside "response" is checked here. A JSONException from the
					// constructor is caught below, so parse returns false and the earlier model
					// stays.
					clubPricingModel = new ClubPricingModel(response);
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

	public ClubPricingModel getClubPricingModel() {
		return clubPricingModel;
	}
}
