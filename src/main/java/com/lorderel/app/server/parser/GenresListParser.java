/*
 * Parses a genres reply into Genres entries, then on request copies them into Genre objects for
 * display, leaving out the two top-level fiction groups. parse stores the entries, and
 * getGenreModels builds a fresh list from them on each call, empty before a parse succeeds.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.Genre;
import com.lorderel.app.model.Genres;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class contains method to parse server response and get model
 * 
 */
public class GenresListParser {
	private List<String> errors = null;
	private List<Genres> resultModels = null;

	/**
	 * parse the json response
	 * 
	 * @param response
	 * @return
	 */
	public boolean parse(String response) {
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				errors = WishListParser.getStringList(json.optJSONArray("err"));
				JSONObject jsonResource = json.optJSONObject("response");
				if (jsonResource != null) {
					// optJSONArray hands over null rather than throwing when "genresList" is
					// missing, so that case reaches Genres.getGenress instead of the catch.
					resultModels = Genres.getGenress(jsonResource
							.optJSONArray("genresList"));
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * get list errors
	 * 
	 * @return
	 */
	public List<String> getErrors() {
		return errors == null ? new ArrayList<String>() : errors;
	}

	/**
	 * get result models
	 * 
	 * @return
	 */

	public List<Genre> getGenreModels() {
		List<Genre> values = new ArrayList<Genre>();
		if (resultModels != null) {
			for (Genres model : resultModels) {
				// Names are compared whole and without case: "non fiction" is skipped, but
				// "Science Fiction" is kept.
				if (!"Fiction".equalsIgnoreCase(model.name) && !"Non Fiction".equalsIgnoreCase(model.name))
				{
					Genre value = new Genre(model.id, model.name);
					value.genre_id = model.genre_id;
					value.bisacSubj = model.bisacSubj;
					value.longname = model.longname;
					value.numbooks = model.numbooks;
					value.hasSubgenre = model.hasSubgenre;
					value.general = model.general;
					values.add(value);
				}
			}
		}
		return values;
	}
}
