/*
 * Reads the help FAQ reply, where "response" is an array handed straight to HelpFaqModel.getList,
 * together with the "err" strings. getFaqList returns an empty list until a parse stores one.
 */
package com.lorderel.app.server.parser;

import com.lorderel.app.model.HelpFaqModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpFaqParser {
	private List<String> errors = null;
	private List<HelpFaqModel> lstHelpFaqModel = null;

	public HelpFaqParser() {

	}

	/**
	 * A null array gives an empty list; unreadable elements are printed and skipped.
	 */
	public static List<String> getStringList(JSONArray array) {
		List<String> errorList = new ArrayList<String>();
		if (array != null)
		{
			for (int i = 0; i < array.length(); i++)
			{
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
		if (json != null)
		{
			try {
				JSONObject jsonObject = new JSONObject(json);
				errors = getStringList(jsonObject.optJSONArray("err"));
				// Here "response" must be an array. An object or a missing value makes
				// optJSONArray return null, and parse returns false.
				JSONArray response = jsonObject.optJSONArray("response");
				if (response != null) {
					lstHelpFaqModel = HelpFaqModel.getList(response);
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

	public List<HelpFaqModel> getFaqList() {
		return lstHelpFaqModel == null ? new ArrayList<HelpFaqModel>()
				: lstHelpFaqModel;
	}
}
