/*
 * Reads a genres reply into Genres entries from "genresList" and a book total from "numbooks".
 * parse must succeed before getGenresList or totalBooks reflect the reply; until then
 * getGenresList returns an empty list.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.Genres;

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
public class GenresParser {

	private List<String> errors = null;
	private List<Genres> genresList = null;
	public int totalBooks = 0;

	public GenresParser() {

	}

	/**
	 * Elements that fail to read are printed and skipped, so the list can be shorter than the
	 * array.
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
					genresList = Genres.getGenress(response
							.getJSONArray("genresList"));
					// optInt gives 0 when "numbooks" is missing or not numeric. A missing
					// "genresList" throws just before this line, so totalBooks then keeps its
					// earlier value and parse returns false.
					totalBooks = response.optInt("numbooks");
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

	public List<Genres> getGenresList() {
		return genresList == null ? new ArrayList<Genres>() : genresList;
	}
}
