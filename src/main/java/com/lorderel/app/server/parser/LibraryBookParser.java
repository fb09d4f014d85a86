/*
 * Reads the user's rentals reply: "err" strings, then the "rentalsList" array of the "response"
 * object, which LibraryModel turns into library entries. getLibraryModels returns an empty list
 * until parse stores a result.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.LibraryModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model for user's library
 * 
 * 
 */
public class LibraryBookParser {

	private List<String> errors = null;
	private List<LibraryModel> libraryModels = null;

	public LibraryBookParser() {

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
					// optJSONArray hands over null instead of throwing when "rentalsList" is
					// missing. That case goes to LibraryModel.getLibraryModels rather than to the
					// catch, unlike the getJSONArray reads in the neighbouring parsers.
					libraryModels = LibraryModel.getLibraryModels(response
							.optJSONArray("rentalsList"));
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

	public List<LibraryModel> getLibraryModels() {
		return libraryModels == null ? new ArrayList<LibraryModel>()
				: libraryModels;
	}
}
