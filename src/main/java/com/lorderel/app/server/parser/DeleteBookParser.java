package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parser class for deleting a book
 * 
 * 
 */
public class DeleteBookParser {
	private List<String> errors = null;
	private String expires = null;

	/**
	 * get list of error
	 * 
	 * @param array
	 * @return
	 */
	private List<String> getStringList(JSONArray array) {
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
	 * Parse the delete book response
	 * 
	 * @param response
	 * @return
	 */
	public boolean parse(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				errors = getStringList(json.optJSONArray("err"));
				// This endpoint's "response" is read as an array; an object in that key gives null
				// and parse returns false. Its contents are not read.
				JSONArray arrResponse = json.optJSONArray("response");
				if (arrResponse != null) {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * returns errors
	 * 
	 * @return
	 */
	public List<String> getErrors() {
		return errors == null ? new ArrayList<String>() : errors;
	}

	/**
	 * returns the error message
	 * 
	 * @return
	 */
	public String getError() {
		StringBuilder builder = new StringBuilder();
		for (String string : getErrors()) {
			builder.append(string);
		}
		return builder.toString();
	}

	/**
	 * return new expiry date
	 * 
	 * @return
	 */
	public String getNewExpiryDate() {
		return expires;
	}
}
