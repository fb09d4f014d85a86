/*
 * Reads a browse-books reply into BrowseBookModel entries from "booksList", plus the "numFound"
 * total kept as text in count. parse must succeed before getBrowseBookList and count reflect the
 * reply. Errors come from "err" either way, as long as the JSON itself parses.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseBookModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model
 * 
 */
public class BrowseBookParser {

	private List<String> errors = null;
	private List<BrowseBookModel> lstBrowseBookModels = null;
	public String count;

	public BrowseBookParser() {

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
					lstBrowseBookModels = BrowseBookModel.getBooks(response
							.getJSONArray("booksList"));
					// optString yields "" when "numFound" is missing. This runs after the book
					// list, so a missing "booksList" throws first and count keeps its earlier
					// value.
					count = response.optString("numFound");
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

	public List<BrowseBookModel> getBrowseBookList() {
		return lstBrowseBookModels == null ? new ArrayList<BrowseBookModel>()
				: lstBrowseBookModels;
	}
}
