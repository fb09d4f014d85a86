/*
 * Base for local-data classes that work through the ContentResolver, holding the application
 * context plus helpers that build SQL IN selections, merge their arguments, parse integers and
 * close cursors.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.lorderel.app.ABNApplication;

public class BaseData {
	protected Context context = ABNApplication.getContext();

	protected Context getContext() {
		return context;
	}

	protected ContentResolver getContentResolver() {
		return context.getContentResolver();
	}

	protected boolean hasDBAccessPermission() {
		if (!ABNApplication.isAppStarted())
			return false;
		return true;
	}

	/**
	 * For column "book_id" and three params the result is "book_id IN (?, ?, ?)"; null or empty
	 * params give "".
	 */
	protected String getInQuery(String column, String[] params) {
		if (params != null && params.length > 0) {
			StringBuilder query = new StringBuilder();
			query.append(column).append(" IN (?");
			for (int i = 1; i < params.length; i++) {
				query.append(", ?");
			}
			query.append(")");
			return query.toString();
		}
		return "";
	}

	/**
	 * selectionArgs come first, then values, so ["u1"] and ["a","b"] give ["u1","a","b"]; the IN
	 * clause's placeholders must therefore follow the selection's other ones.
	 */
	protected String[] getWhereInArgs(String[] values, String... selectionArgs) {
		String[] args = new String[selectionArgs.length + values.length];
		for (int i = 0, j = 0; i < selectionArgs.length; i++, j++) {
			args[j] = selectionArgs[i];
		}
		for (int i = 0, j = selectionArgs.length; i < values.length; i++, j++) {
			args[j] = values[i];
		}
		return args;
	}

	/*
	 * Returns parsed integer value of string
	 */
	public static int parseInt(String value) {
		if (value == null || value.trim().length() == 0)
			return 0;
		try {
			// Every non-digit is stripped first, so "12a3" gives 123, "-5" gives 5 and "4.99"
			// gives 499; numbers too large for int fall into the catch and give 0.
			return Integer.parseInt(value.trim().replaceAll("[^\\d]", ""));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	protected void closeCursor(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}

	@Override
	public String toString() {
		return "BaseData{" + "context=" + context + '}';
	}
}
