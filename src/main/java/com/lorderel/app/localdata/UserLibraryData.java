/*
 * Caches one JSON library response per email address in the app's content provider and reads it
 * back. The public void methods run the synchronous overloads on AsyncTasks: the write updates the
 * existing row for that email or inserts a new one, and the read returns the stored JSON or an
 * empty string. A read's result goes to the UserLibraryGetListener passed to the constructor.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.lorderel.app.ABNApplication;

public class UserLibraryData extends BaseData
{
	private UserLibraryInsertedOrUpdateListener userLibraryInsertedOrUpdateListener = null;
	private UserLibraryGetListener userLibraryGetListener = null;

	public UserLibraryData()
	{
	}

	public UserLibraryData(UserLibraryGetListener userLibraryGetListener)
	{
		this.userLibraryGetListener = userLibraryGetListener;
	}

	/**
	 * Unlike getMyLibrary, this is not gated on isAppStarted, so the write is queued whenever it
	 * is called.
	 */
	public void insertOrUpdateUserLibrary(String email_id, String json_response)
	{
		InsertOrUpdateUserLibraryTask insertOrUpdateUserLibraryTask = new InsertOrUpdateUserLibraryTask(email_id, json_response);
		insertOrUpdateUserLibraryTask.execute();
	}

	/**
	 * Does nothing when the app is not started, so the listener is not called in that case.
	 */
	public void getMyLibrary(String email_id)
	{
		if (!ABNApplication.isAppStarted())
			return;
		GetUserLibraryTask getUserLibraryTask = new GetUserLibraryTask(email_id);
		getUserLibraryTask.execute();
	}

	/**
	 * Returns -1 for a null email or JSON, or missing DB permission. A row already stored for the
	 * email is updated in place and the changed row count returned; otherwise a row is inserted
	 * and its id parsed from the Uri, or 0 if insert returns null.
	 */
	public long insertOrUpdateUserLibrary(ContentResolver contentResolver, String email_id, String json_response)
	{
		if (email_id == null || json_response == null || !hasDBAccessPermission())
			return -1;
		ContentValues contentValues = new ContentValues();
		contentValues.put("email_id", email_id);
		contentValues.put("json_response", json_response);
		String[] PROJECTION = new String[] {"email_id"};
		String SELECTION = "email_id=?";
		String[] selectionArgs = new String[] {email_id};
		long rowId = 0;
		Cursor cursor = null;
		try
		{
			cursor = contentResolver.query(ABNDataProvider.CONTENT_URI_USER_LIBRARY, PROJECTION, SELECTION, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst())
			{
				rowId = getContentResolver().update(ABNDataProvider.CONTENT_URI_USER_LIBRARY, contentValues, SELECTION, selectionArgs);
			}
			else
			{
				Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_USER_LIBRARY, contentValues);
				if (uri == null)
				{
					rowId = 0;
				}
				else
				{
					rowId = ContentUris.parseId(uri);
				}
			}
		}
		finally
		{
			closeCursor(cursor);
		}

		return rowId;
	}

	/**
	 * Returns json_response from the first row for the email, or "" when the email is null,
	 * permission is missing, no row exists, or the cursor throws IllegalStateException; callers
	 * cannot tell these cases apart.
	 */
	public String getMyLibrary(ContentResolver contentResolverProvider, String email_id)
	{
		if (email_id == null || !hasDBAccessPermission())
			return "";

		final String[] PROJECTION = new String[] {"json_response"};
		final String SELECTION = "email_id=?";
		final String[] selectionArgs = new String[] {email_id};
		Cursor cursor = null;
		try
		{
			cursor = contentResolverProvider.query(ABNDataProvider.CONTENT_URI_USER_LIBRARY, PROJECTION, SELECTION, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst())
			{
				// Returning from inside try still runs finally, so the cursor is closed before the
				// value reaches the caller.
				return cursor.getString(0);
			}
		}
		catch (IllegalStateException e)
		{
		}
		finally
		{
			closeCursor(cursor);
		}

		return "";
	}


	private class InsertOrUpdateUserLibraryTask extends AsyncTask<Void, Void, Long>
	{
		private String email_id;
		private String json_response;

		public InsertOrUpdateUserLibraryTask(String email_id, String json_response)
		{
			this.email_id = email_id;
			this.json_response = json_response;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Long doInBackground(Void... params)
		{
			return insertOrUpdateUserLibrary(getContentResolver(), email_id, json_response);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			if (userLibraryInsertedOrUpdateListener != null)
				userLibraryInsertedOrUpdateListener.onUserLibraryInsertedOrUpdated(result);
		}
	}

	private class GetUserLibraryTask extends AsyncTask<Void, Void, String>
	{
		private String email_id;

		public GetUserLibraryTask(String email_id)
		{
			this.email_id = email_id;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(Void... params)
		{
			return getMyLibrary(getContentResolver(), email_id);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The listener receives "" rather than null when nothing is stored.
			if (userLibraryGetListener != null)
				userLibraryGetListener.onUserLibraryGet(result);
		}
	}

	public interface UserLibraryInsertedOrUpdateListener
	{
		public void onUserLibraryInsertedOrUpdated(long result);
	}

	public interface UserLibraryGetListener
	{
		public void onUserLibraryGet(String result);
	}
}
