/*
 * Reads a bookmarks reply: "err" strings, then the "bookmarks" array of the "response" object,
 * which ManualBookmarkModel turns into bookmark entries. Call parse before
 * getManualBookmarkModelList, which returns an empty list until a result is stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model for manual bookmark
 * 
 * 
 */
public class ManualBookmarkParser {

	private List<String> errors = null;
	private List<ManualBookmarkModel> manualBookmarkModelList = null;

	public ManualBookmarkParser() {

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
					// A missing "bookmarks" makes getJSONArray throw, so parse returns false.
					// Errors are already replaced with this reply's list, while the earlier
					// bookmark list stays.
					manualBookmarkModelList = ManualBookmarkModel.getManualBookmarks(response
							.getJSONArray("bookmarks"));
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

	/**
	 * Returns the stored list itself, so changes a caller makes to it show in later calls.
	 */
	public List<ManualBookmarkModel> getManualBookmarkModelList() {
		return manualBookmarkModelList == null ? new ArrayList<ManualBookmarkModel>()
				: manualBookmarkModelList;
	}
}
