/*
 * Checks a generic server reply, storing its "err" strings and "response" text and reporting
 * success as a boolean. Until parse has run, getErrors returns an empty list and getResponse
 * returns null.
 */
package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model
 * 
 */
public class BaseParser{

	private JSONObject jsonObject;
	private List<String> errors = null;


	
	private String response; 

	/**
	 * get list of error
	 * @param array
	 * @return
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

	/**
	 * parse response
	 * @param response
	 */
	public boolean parse(String response) {
		// Requires a "response" text longer than one character that is not the validation-error
		// text, and an empty "err" list. Example: {"response":"ok","err":["x"]} gives false even
		// though the text passes. Malformed JSON is printed and returns false, and the fields set
		// by earlier calls stay unchanged.
		if (response != null) {
			try {
				jsonObject = new JSONObject(response);
				errors = getStringList(jsonObject.optJSONArray("err"));
				this.response = jsonObject.optString("response");
				if (this.response == null || this.response.length()<=1|| this.response.equalsIgnoreCase("data validation error")) {
					return false;
				}
				if(errors.size() != 0)
				{
					return false;
				}
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Return error
	 * @return
	 */
	public List<String> getErrors() {
		return errors == null ? new ArrayList<String>() : errors;
	}

	public String getResponse() {
		return response;
	}
}
