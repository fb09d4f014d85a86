/*
 * Reads the browse home reply: the "err" strings, and the "sectionorder" array inside the
 * "response" object, which BrowseMain turns into section entries. parse returns true only when
 * "response" is an object and "sectionorder" is present.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseMain;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowseMainParser {

	private List<String> errors = null;
	private List<BrowseMain> browseMains = null;

	public BrowseMainParser() {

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
				// If "response" is absent or not an object, parse returns false without touching
				// browseMains, so getBrowseMains may still return the result of an earlier
				// successful parse.
				if (response != null) {
					browseMains = BrowseMain.getBrowseMain(response
							.getJSONArray("sectionorder"));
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

	public List<BrowseMain> getBrowseMains() {
		return browseMains == null ? new ArrayList<BrowseMain>() : browseMains;
	}
}
