package com.lorderel.app.server.parser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * parser class for getting new expiry date of a book
 * 
 * 
 */
public class NewExtensionParser {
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
	 * parse the server response
	 * 
	 * @param response
	 * @return
	 */
	public boolean parse(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				errors = getStringList(json.optJSONArray("err"));
				JSONObject jsonResponse = json.optJSONObject("response");
				if (jsonResponse != null) {
					// The new expiry is at response.rental.expires; a missing "response" or
					// "rental" object gives false.
					JSONObject object = jsonResponse.optJSONObject("rental");
					if (object != null) {
						// optString gives an empty string for a missing "expires", and parse still
						// returns true.
						expires = object.optString("expires");
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * get error
	 * 
	 * @return
	 */
	public List<String> getErrors() {
		return errors == null ? new ArrayList<String>() : errors;
	}

	/**
	 * get error message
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
