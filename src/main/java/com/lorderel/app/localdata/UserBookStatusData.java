/*
 * Reads and writes per-user book status flags (downloaded, downloading, archived) through the
 * app's content provider. Every database call runs on an AsyncTask, and its result goes to a
 * listener on the main thread. Each constructor stores one listener, and that listener decides
 * both which column a status query reads and which callback gets the result. Status queries build
 * one OR clause per book over the user's rows and run in batches of 250 models. Writes check that
 * each flag is "y" or "n", then update the matching row or insert a new one; deletion removes rows
 * by id and then the downloaded files of the given books.
 */
package com.lorderel.app.localdata;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorderel.app.ABNApplication;
import com.lorderel.app.model.LibraryModel;
import com.lorderel.app.util.BookUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserBookStatusData extends BaseData
{
	/**
	 * Only one of these five is non-null per instance, set by whichever constructor was used, so
	 * the if/else chains in the tasks always pick that one.
	 */
	private UserBookDownloadingListener userBookDownloadingListener;
	private UserBookStatusInsertUpdateListener userBookStatusInsertUpdateListener;
	private UserBookDownloadedListener userBookDownloadedListener;
	private UserBookArchivedListener userBookArchivedListener;
	private UserBookStatusDeleteListener userBookStatusDeleteListener;

	public UserBookStatusData(UserBookDownloadedListener userBookDownloadedListener)
	{
		this.userBookDownloadedListener = userBookDownloadedListener;
	}

	public UserBookStatusData(UserBookDownloadingListener userBookDownloadingListener)
	{
		this.userBookDownloadingListener = userBookDownloadingListener;
	}

	public UserBookStatusData(UserBookArchivedListener userBookArchivedListener)
	{
		this.userBookArchivedListener = userBookArchivedListener;
	}

	public UserBookStatusData(UserBookStatusInsertUpdateListener userBookStatusInsertUpdateListener)
	{
		this.userBookStatusInsertUpdateListener = userBookStatusInsertUpdateListener;
	}

	public UserBookStatusData(UserBookStatusDeleteListener userBookStatusDeleteListener)
	{
		this.userBookStatusDeleteListener = userBookStatusDeleteListener;
	}

	/**
	 * Runs the status query for every model in the background; when the app is not started it
	 * returns at once and no callback fires. The column read comes from the constructor's
	 * listener, not from this method's name, so an instance built with a downloading listener
	 * reads is_downloading here too.
	 */
	public UserBookStatusData isBookDownloaded(String userId, List<LibraryModel> libraryModels)
	{
		if (!ABNApplication.isAppStarted())
			return this;
		UserBookDownloadTask userBookDownloadTask = new UserBookDownloadTask(userId, libraryModels);
		userBookDownloadTask.execute();
		return this;
	}

	/**
	 * Wraps the single model in a one-element list so it goes through the same batched query as
	 * the list overload.
	 */
	public UserBookStatusData isBookDownloading(String userId, LibraryModel libraryModel)
	{
		if (!ABNApplication.isAppStarted())
			return this;
		List<LibraryModel> libraryModelArrayList = new ArrayList<>();
		libraryModelArrayList.add(libraryModel);
		UserBookDownloadTask userDownloadingBookTask = new UserBookDownloadTask(userId, libraryModelArrayList);
		userDownloadingBookTask.execute();
		return this;
	}

	public UserBookStatusData isBookDownloading(String userId, List<LibraryModel> libraryModels)
	{
		if (!ABNApplication.isAppStarted())
			return this;

		UserBookDownloadTask userDownloadingBookTask = new UserBookDownloadTask(userId, libraryModels);
		userDownloadingBookTask.execute();
		return this;
	}

	public UserBookStatusData isBookArchived(String userId, LibraryModel libraryModel)
	{
		if (!ABNApplication.isAppStarted())
			return this;
		List<LibraryModel> libraryModelArrayList = new ArrayList<>();
		libraryModelArrayList.add(libraryModel);
		UserBookDownloadTask userArchivedBookTask = new UserBookDownloadTask(userId, libraryModelArrayList);
		userArchivedBookTask.execute();
		return this;
	}

	/**
	 * The outcome computed by the private overload reaches only a
	 * UserBookStatusInsertUpdateListener; other listeners get nothing.
	 */
	public UserBookStatusData insertOrUpdateBookStatus(String userId, String rental_id, String book_id, String is_downloaded, String is_downloading, String is_archived)
	{
		new UserBookStatusChangeTask(userId, rental_id, book_id, is_downloaded, is_downloading, is_archived).execute();
		return this;
	}

	/**
	 * Deletes the status rows whose id equals one of bookStatusIds, then the local download files
	 * of libraryModels; the deleted row count goes to a UserBookStatusDeleteListener.
	 */
	public UserBookStatusData deleteBookStatus(String[] bookStatusIds, List<LibraryModel> libraryModels)
	{
		new UserBookDeleteTask(bookStatusIds, libraryModels).execute();
		return this;
	}

	/**
	 * Returns a map holding every given model, defaulting to false, and sets a model to true when
	 * its stored row has "y" (any case) in coloumnNameToReturn. A null userId or missing DB
	 * permission returns all false without querying. A matched model also gets its dbId set from
	 * the row's id column.
	 */
	private Map<LibraryModel, Boolean> getBookStatus(ContentResolver contentResolverProvider, String userId, List<LibraryModel> libraryModels, String coloumnNameToReturn)
	{
		Map<LibraryModel, Boolean> bookStatusSet = new HashMap<>();
		for (LibraryModel model : libraryModels)
		{
			bookStatusSet.put(model, false);
		}

		if (userId == null || !hasDBAccessPermission())
			return bookStatusSet;

		Cursor cursor = null;
		final String[] PROJECTION = new String[] {"id", "rental_id", "book_id", coloumnNameToReturn};
		final String whereQuery = getWhereQuery(libraryModels);
		// With an empty list the where clause is empty and the selection falls back to user_id=?
		// alone; the map then stays empty since no model can match.
		final String SELECTION = "user_id=?" + (TextUtils.isEmpty(whereQuery) ? "" : " AND " + whereQuery);
		String[] selectionArgs = getWhereArgs(userId, libraryModels);
		try
		{
			cursor = contentResolverProvider.query(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, PROJECTION, SELECTION, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst())
			{
				while (!cursor.isAfterLast())
				{
					int id_col = cursor.getColumnIndex("id");
					int rental_id_col = cursor.getColumnIndex("rental_id");
					int book_id_col = cursor.getColumnIndex("book_id");
					int is_book_status_col = cursor.getColumnIndex(coloumnNameToReturn);

					int id = cursor.getInt(id_col);
					String rentalId = cursor.getString(rental_id_col);
					String bookId = cursor.getString(book_id_col);
					String isBookStatus = cursor.getString(is_book_status_col);
					for (LibraryModel model : libraryModels)
					{
						// Each row updates the first model that matches its rental_id and book_id;
						// a row matching no model is ignored.
						if (model.isEquals(rentalId, bookId))
						{
							model.dbId = id;
							bookStatusSet.put(model, "y".equalsIgnoreCase(isBookStatus));
							break;
						}
					}
					cursor.moveToNext();
				}
			}
		}
		catch (RuntimeException runtimeException)
		{
		}
		finally
		{
			// The cursor is closed on success and after a swallowed RuntimeException alike; in the
			// latter case the map keeps the rows read before the failure and false for the rest.
			closeCursor(cursor);
		}

		return bookStatusSet;
	}

	/**
	 * Returns -1 when any argument is null, DB permission is missing, or a flag is not "y"/"n"
	 * ignoring case. Otherwise it looks for the row keyed by user, rental and book: if found it
	 * updates it and returns the number of rows changed, if not it inserts and returns the new id
	 * parsed from the Uri, or 0 when insert gives null.
	 */
	private long insertOrUpdateBookStatus(ContentResolver contentResolverProvider, String userId, String rental_id, String book_id, String is_downloaded, String is_downloading, String is_archived)
	{
		if (userId == null || rental_id == null || book_id == null || is_downloaded == null || is_downloading == null || is_archived == null || !hasDBAccessPermission())
			return -1;
		if (!"y".equalsIgnoreCase(is_downloaded) && !"n".equalsIgnoreCase(is_downloaded))
		{
			return -1;
		}
		if (!"y".equalsIgnoreCase(is_downloading) && !"n".equalsIgnoreCase(is_downloading))
		{
			return -1;
		}
		if (!"y".equalsIgnoreCase(is_archived) && !"n".equalsIgnoreCase(is_archived))
		{
			return -1;
		}
		long rowId = 0;
		ContentValues contentValues = new ContentValues();
		contentValues.put("user_id", userId);
		contentValues.put("rental_id", rental_id);
		contentValues.put("book_id", book_id);
		contentValues.put("is_downloaded", is_downloaded);
		contentValues.put("is_downloading", is_downloading);
		contentValues.put("is_archived", is_archived);
		String[] PROJECTION = new String[] {"user_id"};
		String SELECTION = "user_id=? AND rental_id=? AND book_id=?";
		String[] selectionArgs = new String[] {userId, rental_id, book_id};
		Cursor cursor = null;
		try
		{
			cursor = contentResolverProvider.query(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, PROJECTION, SELECTION, selectionArgs, null);

			if (cursor != null && cursor.moveToFirst())
			{
				rowId = getContentResolver().update(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, contentValues, SELECTION, selectionArgs);
			}
			else
			{
				Uri uri = getContentResolver().insert(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, contentValues);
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
	 * Produces the values for getWhereQuery's placeholders, preceded by userId for user_id=?. For
	 * models A and B the array is {userId, A.id, A.book_id, B.id, B.book_id}, 2*2+1 = 5 entries,
	 * so each model's id fills a rental_id placeholder.
	 */
	protected String[] getWhereArgs(String userId, List<LibraryModel> libraryModels)
	{
		if (libraryModels == null || libraryModels.size() <= 0)
			return new String[] {userId};
		String[] selectionArgs = new String[libraryModels.size() * 2 + 1];
		selectionArgs[0] = userId;
		for (int i = 0, k = 1; i < libraryModels.size(); i++)
		{
			LibraryModel libraryModel = libraryModels.get(i);
			selectionArgs[k++] = libraryModel.id;
			selectionArgs[k++] = libraryModel.book_id;
		}
		return selectionArgs;
	}

	/**
	 * Builds one (rental_id=? AND book_id=?) group per model joined by OR and wrapped in outer
	 * parentheses so it binds as a whole after AND; two models give ((rental_id=? AND book_id=?)
	 * OR (rental_id=? AND book_id=?)). A null or empty list yields "", which getBookStatus takes
	 * as no extra clause.
	 */
	protected String getWhereQuery(List<LibraryModel> libraryModels)
	{
		if (libraryModels == null || libraryModels.size() <= 0)
			return "";
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for (int i = 0; i < libraryModels.size(); i++)
		{
			builder.append("(");
			builder.append("rental_id");
			builder.append("=? AND ");
			builder.append("book_id");
			builder.append("=?)");
			if (i < libraryModels.size() - 1)
			{
				builder.append(" OR ");
			}
		}
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Returns -1 for a null or empty id array without touching the database, otherwise the row
	 * count the provider's delete reports.
	 */
	private long deleteBookStatus(ContentResolver contentResolver, String[] selectionArgs)
	{
		if (selectionArgs == null || selectionArgs.length == 0)
		{
			return -1;
		}
		long rowId = 0;
		// One placeholder per id, so three ids give id in (?,?,?) bound to the three values in
		// order.
		String SELECTION = String.format("id in (%s)", TextUtils.join(",", Collections.nCopies(selectionArgs.length, "?")));
		rowId = contentResolver.delete(ABNDataProvider.CONTENT_URI_USER_BOOK_STATUS, SELECTION, selectionArgs);
		return rowId;
	}

	/**
	 * Shared by the downloaded, downloading and archived queries; the result goes to whichever of
	 * those three listeners is set.
	 */
	private class UserBookDownloadTask extends AsyncTask<Void, Void, Map<LibraryModel, Boolean>>
	{
		private String userId;
		private List<LibraryModel> libraryModels;

		public UserBookDownloadTask(String userId, List<LibraryModel> libraryModels)
		{
			this.userId = userId;
			this.libraryModels = libraryModels;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Map<LibraryModel, Boolean> doInBackground(Void... params)
		{
			if (this.libraryModels != null)
			{
				// The listener checks run in the same order as in onPostExecute, so the column
				// read matches the callback that receives the map.
				final String COLOUMN_NAME = userBookDownloadedListener != null ? "is_downloaded" : userBookDownloadingListener != null ? "is_downloading" : userBookArchivedListener != null ? "is_archived" : "";
				Map<LibraryModel, Boolean> bookStatusSet = new HashMap<>();
				// query the models in batches of at most 250
				int max = this.libraryModels.size() < 250 ? this.libraryModels.size() : 250;
				// Each pass queries subList(i, max) and then moves the window on by 250, capped at
				// the list size. With 600 models the windows are 0-250, 250-500 and 500-600; after
				// the last, i and max both equal 600 and the loop stops. An empty list gives max
				// 0, no query and an empty map.
				for (int i = 0; i < max; )
				{
					List<LibraryModel> batch = libraryModels.subList(i, max);
					Map<LibraryModel, Boolean> batchStatusSet = getBookStatus(getContentResolver(), userId, batch, COLOUMN_NAME);
					// Batch results are keyed by the model objects, so each batch's entries merge
					// into the one map handed to the listener.
					bookStatusSet.putAll(batchStatusSet);
					int next = max + 250;
					if (next > libraryModels.size())
						next = libraryModels.size();
					i = max;
					max = next;
				}

				return bookStatusSet;
			}
			// A null list yields an empty map, so listeners still receive a non-null result.
			return new HashMap<>();
		}

		@Override
		protected void onPostExecute(Map<LibraryModel, Boolean> result)
		{
			if (userBookDownloadedListener != null)
			{
				userBookDownloadedListener.onUserBookDownloaded(result);
			}
			else if (userBookDownloadingListener != null)
			{
				userBookDownloadingListener.onUserBookDownloading(result);
			}
			else if (userBookArchivedListener != null)
			{
				userBookArchivedListener.onUserBookArchived(result);
			}
		}
	}

	private class UserBookStatusChangeTask extends AsyncTask<Void, Void, Long>
	{
		private String userId;
		private String rental_id;
		private String book_id;
		private String is_downloaded;
		private String is_downloading;
		private String is_archived;

		public UserBookStatusChangeTask(String userId, String rental_id, String book_id, String is_downloaded, String is_downloading, String is_archived)
		{
			this.userId = userId;
			this.rental_id = rental_id;
			this.book_id = book_id;
			this.is_downloaded = is_downloaded;
			this.is_downloading = is_downloading;
			this.is_archived = is_archived;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Long doInBackground(Void... params)
		{
			return insertOrUpdateBookStatus(getContentResolver(), userId, rental_id, book_id, is_downloaded, is_downloading, is_archived);
		}

		@Override
		protected void onPostExecute(Long result)
		{
			if (userBookStatusInsertUpdateListener != null)
			{
				userBookStatusInsertUpdateListener.onUserBookStatusChange(result);
			}
		}
	}

	private class UserBookDeleteTask extends AsyncTask<Void, Void, Long>
	{
		private String[] bookStatusIds;
		private List<LibraryModel> libraryModels;

		public UserBookDeleteTask(String[] bookStatusIds, List<LibraryModel> libraryModels)
		{
			this.bookStatusIds = bookStatusIds;
			this.libraryModels = libraryModels;
		}

		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected Long doInBackground(Void... params)
		{
			// Rows are deleted before the file loop, and the loop runs whatever that returned,
			// including -1 when no ids were given.
			long rowsDeleted = deleteBookStatus(getContentResolver(), bookStatusIds);
			for (LibraryModel model : libraryModels)
			{
				// Each model's download is located by its book's ean; a book with no file on disk
				// is skipped.
				File file=BookUtil.getDownloadFile(model.book.ean);
				if (file.exists())
				{
					BookUtil.deleteAllFiles(file);
				}
			}
			return rowsDeleted;
		}

		@Override
		protected void onPostExecute(Long result)
		{
			if (userBookStatusDeleteListener != null)
			{
				userBookStatusDeleteListener.onUserBookStatusDelete(result);
			}
		}
	}

	public interface UserBookDownloadedListener
	{
		public void onUserBookDownloaded(Map<LibraryModel, Boolean> bookStatusSet);
	}

	public interface UserBookStatusInsertUpdateListener
	{
		/**
		 * statusId is what the private insertOrUpdateBookStatus returned: -1 for rejected input,
		 * the updated row count, a new row id, or 0 if insert gave no Uri.
		 */
		public void onUserBookStatusChange(long statusId);
	}

	public interface UserBookDownloadingListener
	{
		public void onUserBookDownloading(Map<LibraryModel, Boolean> bookStatusSet);
	}

	public interface UserBookArchivedListener
	{
		public void onUserBookArchived(Map<LibraryModel, Boolean> bookStatusSet);
	}

	public interface UserBookStatusDeleteListener
	{
		/**
		 * Receives the value from deleteBookStatus: -1 when no ids were given, otherwise the
		 * deleted row count.
		 */
		public void onUserBookStatusDelete(long statusId);
	}

}
