/*
 * Reads the free-books reply: "err" strings, then the "FreeList" array of the "response" object,
 * which FreeCategoryModel turns into category entries. Call parse before getFreeCategoryList,
 * which returns an empty list until a list is stored.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.FreeCategoryModel;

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
public class FreeBookParser {

	private List<String> errors = null;
	private List<FreeCategoryModel> lstFreeCategoryModels = null;
	public String publicDomain;
	public String premium;

	public FreeBookParser() {

	}

	/**
	 * A null array yields an empty list; elements that fail to read are printed and skipped.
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
					// The key "FreeList" is matched with its capital letters. getJSONArray throws
					// when it is absent or not an array; the catch prints this and parse returns
					// false.
					lstFreeCategoryModels = FreeCategoryModel.getFreeCategories(response
							.getJSONArray("FreeList"));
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

	public List<FreeCategoryModel> getFreeCategoryList() {
		return lstFreeCategoryModels == null ? new ArrayList<FreeCategoryModel>()
				: lstFreeCategoryModels;
	}
}
