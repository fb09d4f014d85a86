/*
 * Reads search replies grouped by author, title or genre. Each parse method takes the "err"
 * strings, then a named group under "grouped", and passes that group's "groups" array with a type
 * constant to BrowseSearchResultModel.getSearchResultModels. All three return false when the reply
 * is null, is not JSON, or lacks the group object.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.BrowseSearchResultModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads grouped search results; each parse method overwrites the same result list, so
 * getResultModels holds the last successful search of any kind.
 */
public class SearchResultParser {
	private List<String> errors = null;
	private List<BrowseSearchResultModel> resultModels = null;

	/**
	 * Elements that fail to read as strings are printed and skipped; a null array yields an empty
	 * list.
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

	public boolean parseAuthor(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				// Errors are replaced before the group is checked, so a reply with "err" but no
				// "grouped" still updates getErrors while parseAuthor returns false.
				errors = getStringList(json.optJSONArray("err"));
				JSONObject jsonGrouped = json.optJSONObject("grouped");
				if (jsonGrouped != null) {
					JSONObject jsonAuthor = jsonGrouped
							.optJSONObject("author_exact");
					if (jsonAuthor != null) {
						// optJSONArray gives null when "groups" is missing, so that case is passed
						// on to getSearchResultModels instead of failing here.
						resultModels = BrowseSearchResultModel
								.getSearchResultModels(
										jsonAuthor.optJSONArray("groups"), BrowseSearchResultModel.AUTHOR_TYPE);
						return true;
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean parseTitle(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				errors = getStringList(json.optJSONArray("err"));
				JSONObject jsonGrouped = json.optJSONObject("grouped");
				JSONObject jsonTitle = null;
				if (jsonGrouped != null) {
					jsonTitle = jsonGrouped.optJSONObject("title_exact");
				}
				// jsonTitle stays null when "grouped" is absent, so this one check covers both a
				// missing "grouped" and a missing "title_exact".
				if (jsonTitle != null) {
					resultModels = BrowseSearchResultModel.getSearchResultModels(
							jsonTitle.optJSONArray("groups"), BrowseSearchResultModel.TITLE_TYPE);
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean parseGenre(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				errors = getStringList(json.optJSONArray("err"));
				JSONObject jsonGrouped = json.optJSONObject("grouped");
				JSONObject jsonGenre = null;
				if (jsonGrouped != null) {
					// Genre searches read the "longname_exact" group, and their results are tagged
					// with GENRE_TYPE.
					jsonGenre = jsonGrouped.optJSONObject("longname_exact");
				}
				if (jsonGenre != null) {
					resultModels = BrowseSearchResultModel
							.getSearchResultModels(
									jsonGenre.optJSONArray("groups"), BrowseSearchResultModel.GENRE_TYPE);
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

	public List<BrowseSearchResultModel> getResultModels() {
		return resultModels == null ? new ArrayList<BrowseSearchResultModel>()
				: resultModels;
	}

}
