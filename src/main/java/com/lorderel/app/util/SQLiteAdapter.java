/*
 * Stores per-user audiobook state in a local SQLite database: per-chapter download flags, per-book
 * download, downloading and archived flags, a cached library JSON per email, one automatic
 * bookmark per email and rental, and any number of manual bookmarks. Every public method opens a
 * fresh helper, runs its query or write, and closes it again, so no connection outlives a call.
 * Most methods do this inside the static dbSyncObject lock, so instances in different threads do
 * not interleave their open, query and close steps. Insert-or-update methods first read to see
 * whether a row exists, then reopen for writing and either update or insert.
 */
package com.lorderel.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lorderel.app.model.BookmarkModel;
import com.lorderel.app.model.ManualBookmarkModel;

import java.util.ArrayList;
import java.util.List;

public class SQLiteAdapter
{
	/**
	 * Replaced on every openToRead or openToWrite call and only valid until the next close().
	 */
	private SQLiteDatabase sqLiteDatabase;

	private Context context;

	/**
	 * A new helper is created by each open call; close() closes whichever helper was created last.
	 */
	private SQLiteHelper sqLiteHelper;

	/**
	 * Strips every non-digit before parsing, so signs and decimal points are lost: " -12.5 "
	 * becomes "125" and returns 125. Null, empty or blank input returns 0, and a digit run too
	 * large for an int, such as "99999999999", throws inside the try, is printed, and also returns
	 * 0.
	 */
	public static int parseInt(String s)
	{
		int result = 0;

		if(s != null)
		{
			s = s.trim();
			if(s.length() != 0)
			{
				try
				{
					return Integer.parseInt(s.replaceAll("[^\\d]", ""));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * The context may be null; every method guarded by hasDBAccessPermission then returns its
	 * default without touching the database.
	 */
	public SQLiteAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * On first use the helper creates the database file and runs onCreate; if the stored version
	 * is below DATABASE_VERSION it runs onUpgrade first.
	 */
	private SQLiteAdapter openToRead() throws SQLException
	{
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getReadableDatabase();

		Log.d(getClass().getName(), "openToRead");

		return this;
	}

	private SQLiteAdapter openToWrite() throws SQLException
	{
		sqLiteHelper = new SQLiteHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		sqLiteDatabase = sqLiteHelper.getWritableDatabase();

		Log.d(getClass().getName(), "openToWrite");

		return this;
	}

	/**
	 * Closes the helper and the database it opened, so sqLiteDatabase must not be used again until
	 * the next open call.
	 */
	private void close()
	{
		sqLiteHelper.close();
		Log.d(getClass().getName(), "close");
	}

	/**
	 * Empties only the per-chapter table; the status, library and bookmark tables keep their rows.
	 * Returns the number of rows removed.
	 */
	public int deleteAllTables()
	{
		openToWrite();
		int result = sqLiteDatabase.delete(TABLE_MANAGE_USER_BOOK, null, null);
		close();
		Log.d(getClass().getName(), "All log files deleted successfully.");
		return result;
	}

	// --- delete
	public boolean deleteStoredFile(int rowId)
	{
		openToWrite();
		// True only when exactly one row with that id was removed; a missing id gives 0 rows and
		// false.
		int result = sqLiteDatabase.delete(TABLE_MANAGE_USER_BOOK, KEY_ID + "=?", new String[] { "" + rowId });
		close();
		return 1 == result;
	}

	// --- check if file has been downloaded
	public synchronized boolean isChapterDownloaded(String userId, String rentalId, String bookId, String chapter)
	{
		boolean result = false;

		if(userId != null && rentalId != null && bookId != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_USER_ID, userId);
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_BOOK_ID, bookId);
				values.put(KEY_CHAPTER, chapter);

				// dbSyncObject is static, so this lock is shared by every SQLiteAdapter instance,
				// not just this one.
				synchronized (dbSyncObject)
				{
					openToRead();
					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_MANAGE_USER_BOOK
							+ " WHERE "
							+ KEY_USER_ID
							+ "=? AND "
							+ KEY_RENTAL_ID
							+ "=? AND "
							+ KEY_BOOK_ID
							+ "=? AND "
							+ KEY_CHAPTER
							+ "=?", new String[]
					{ userId, rentalId, bookId, chapter });

					// Only the first matching row is read. The flag counts as true for "y" or "Y";
					// anything else, including a null column, gives false.
					if(cursor.moveToFirst())
					{
						String isDownloaded = cursor.getString(cursor.getColumnIndex(KEY_DOWNLOADED));
						result = "y".equalsIgnoreCase(isDownloaded);
					}
					cursor.close();
					close();
				}
			}
		}
		return result;
	}

	// --- QUERY Whether a book has been downloaded or not
	public boolean isBookDownloaded(String userId, String rentalId, String bookId)
	{
		// Reads the per-book status table, not the per-chapter table, so it reflects only what
		// insertOrUpdateBookStatus last stored.
		boolean result = false;

		if(userId != null && rentalId != null && bookId != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_USER_ID, userId);
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_BOOK_ID, bookId);

				synchronized (dbSyncObject)
				{
					openToRead();
					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_USER_BOOK_STATUS
							+ " WHERE "
							+ KEY_USER_ID
							+ "=? AND "
							+ KEY_RENTAL_ID
							+ "=? AND "
							+ KEY_BOOK_ID
							+ "=?", new String[]
					{ userId, rentalId, bookId });

					if(cursor.moveToFirst())
					{
						String isDownloaded = cursor.getString(cursor.getColumnIndex(KEY_DOWNLOADED));
						result = "y".equalsIgnoreCase(isDownloaded);
					}
					cursor.close();
					close();
				}
			}
		}
		return result;
	}

	// --- QUERY Whether a book is being downloaded or not
	public boolean isBookDownloading(String userId, String rentalId, String bookId)
	{
		boolean result = false;

		if(userId != null && rentalId != null && bookId != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_USER_ID, userId);
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_BOOK_ID, bookId);

				synchronized (dbSyncObject)
				{
					openToRead();
					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_USER_BOOK_STATUS
							+ " WHERE "
							+ KEY_USER_ID
							+ "=? AND "
							+ KEY_RENTAL_ID
							+ "=? AND "
							+ KEY_BOOK_ID
							+ "=?", new String[]
					{ userId, rentalId, bookId });

					if(cursor.moveToFirst())
					{
						// Same row as isBookDownloaded, but reads the is_downloading column.
						String isDownloading = cursor.getString(cursor.getColumnIndex(KEY_DOWNLOADING));
						result = "y".equalsIgnoreCase(isDownloading);
					}
					cursor.close();
					close();
				}
			}
		}
		return result;
	}

	// --- QUERY Whether a book has been archived or not
	public synchronized boolean isBookArchived(String userId, String rentalId, String bookId)
	{
		boolean result = false;

		if(userId != null && rentalId != null && bookId != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_USER_ID, userId);
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_BOOK_ID, bookId);

				synchronized (dbSyncObject)
				{
					openToRead();
                    Cursor cursor = null;
                    // The finally block closes the cursor even if reading the row throws; the
                    // helper is closed after it.
                    try
					{
						cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
								+ TABLE_USER_BOOK_STATUS
								+ " WHERE "
								+ KEY_USER_ID
								+ "=? AND "
								+ KEY_RENTAL_ID
								+ "=? AND "
								+ KEY_BOOK_ID
								+ "=?", new String[]
						{ userId, rentalId, bookId });

						if(cursor.moveToFirst())
						{
							String isArchived = cursor.getString(cursor.getColumnIndex(KEY_ARCHIVED));
							result = "y".equalsIgnoreCase(isArchived);
						}
					}finally
					{
						if(cursor != null)
						{
							cursor.close();
						}
					}
					close();
				}
			}
		}
		return result;
	}

	// --- update or add a chapter's download state
	public long insertOrUpdateSavedchapter(String userId, String rentalId, String bookId, String chapter, String isDownloaded)
	{
		// Result codes: -1 when an argument is null, a flag is not y/n, or there is no context; 0
		// when the write threw; otherwise the update's row count or the insert's row id.
		long result = -1;

		if(userId != null && rentalId != null && bookId != null && isDownloaded != null)
		{
			if(hasDBAccessPermission())
			{
				// Only "y" or "n" in either case is accepted; "yes" returns -1 and nothing is
				// written.
				if("y".equalsIgnoreCase(isDownloaded) || "n".equalsIgnoreCase(isDownloaded))
				{
					ContentValues values = new ContentValues();
					values.put(KEY_USER_ID, userId);
					values.put(KEY_RENTAL_ID, rentalId);
					values.put(KEY_BOOK_ID, bookId);
					values.put(KEY_CHAPTER, chapter);
					values.put(KEY_DOWNLOADED, isDownloaded);
					result = 0;

					synchronized (dbSyncObject)
					{
						openToRead();

						// The existence check uses the same four keys as the update's where
						// clause, which keeps one row per user, rental, book and chapter.
						Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
								+ TABLE_MANAGE_USER_BOOK
								+ " WHERE "
								+ KEY_USER_ID
								+ "=? AND "
								+ KEY_RENTAL_ID
								+ "=? AND "
								+ KEY_BOOK_ID
								+ "=? AND "
								+ KEY_CHAPTER
								+ "=?", new String[]
						{ userId, rentalId, bookId, chapter });
						boolean isDataPresent = cursor.moveToFirst();
						cursor.close();
						// The read handle is closed before the write handle is opened, because
						// opening replaces the helper and database fields.
						close();

						openToWrite();
						try
						{
							// For example, a first call for chapter "3" finds no row and inserts
							// it, returning its new row id such as 7. A second call finds the row
							// and updates it, returning 1.
							result = isDataPresent ? sqLiteDatabase.update(TABLE_MANAGE_USER_BOOK, values, KEY_USER_ID + "=? AND "+KEY_RENTAL_ID+"=? AND "+KEY_BOOK_ID+"=? AND "+KEY_CHAPTER+"=?", new String[]
							{ userId, rentalId, bookId, chapter }) : sqLiteDatabase
									.insert(TABLE_MANAGE_USER_BOOK, null, values);
						}
						catch (SQLiteFullException ex)
						{
							close();
						}
						catch (Exception ex)
						{
							close();
						}
						close();
					}

					// Logged whether or not the write succeeded.
					Log.d(getClass().getName(), "insertFile- userId: " + userId + "rentalId: " + rentalId
							+ "bookId: " + bookId + "chapter: " + chapter);
				}
			}
		}
		return result;
	}

	// --- update or add book status
	public long insertOrUpdateBookStatus(String userId, String rentalId, String bookId, String isDownloaded, String isDownloading, String isArchived)
	{
		long result = -1;

		// All six arguments must be non-null and each flag must be y or n, otherwise -1 is
		// returned with no write.
		if(userId != null && rentalId != null && bookId != null && isDownloaded != null && isDownloading != null && isArchived != null)
		{
			if(hasDBAccessPermission())
			{
				if("y".equalsIgnoreCase(isDownloaded) || "n".equalsIgnoreCase(isDownloaded))
				{
					if("y".equalsIgnoreCase(isDownloading) || "n".equalsIgnoreCase(isDownloading))
					{
						if("y".equalsIgnoreCase(isArchived) || "n".equalsIgnoreCase(isArchived))
						{
							ContentValues values = new ContentValues();
							values.put(KEY_USER_ID, userId);
							values.put(KEY_RENTAL_ID, rentalId);
							values.put(KEY_BOOK_ID, bookId);
							values.put(KEY_DOWNLOADED, isDownloaded);
							values.put(KEY_DOWNLOADING, isDownloading);
							values.put(KEY_ARCHIVED, isArchived);
							result = 0;

							synchronized (dbSyncObject)
							{
								openToRead();

								Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
										+ TABLE_USER_BOOK_STATUS
										+ " WHERE "
										+ KEY_USER_ID
										+ "=? AND "
										+ KEY_RENTAL_ID
										+ "=? AND "
										+ KEY_BOOK_ID
										+ "=?", new String[]
								{ userId, rentalId, bookId });
								boolean isDataPresent = cursor.moveToFirst();
								cursor.close();
								close();

								openToWrite();
								try
								{
									// An update overwrites all three flags at once, so callers
									// must pass the current value of any flag they are not
									// changing.
									result = isDataPresent ? sqLiteDatabase.update(TABLE_USER_BOOK_STATUS, values, KEY_USER_ID + "=? AND "+KEY_RENTAL_ID+"=? AND "+KEY_BOOK_ID+"=?", new String[]
									{ userId, rentalId, bookId }) : sqLiteDatabase.insert(TABLE_USER_BOOK_STATUS, null, values);
								}
								catch (SQLiteFullException ex)
								{
									close();
								}
								catch (Exception ex)
								{
									close();
								}
								close();
							}
							Log.d(getClass().getName(), "insertFile- userId: " + userId + "rentalId: " + rentalId + "bookId: " + bookId);
						}
					}
				}
			}
		}
		return result;
	}

	// --- update or add the cached library of a user
	public long insertOrUpdateUserLibrary(String emailID, String jsonResponse)
	{
		// The library table has no unique constraint; one row per email comes only from this
		// select-then-update step.
		long result = -1;

		if(emailID != null && jsonResponse != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_EMAIL_ID, emailID);
				values.put(KEY_JSON_RESPONSE, jsonResponse);
				result = 0;

				synchronized (dbSyncObject)
				{
					openToRead();

					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_USER_LIBRARY + " WHERE " + KEY_EMAIL_ID + "=?", new String[] { emailID });
					boolean isDataPresent = cursor.moveToFirst();
					cursor.close();
					close();

					openToWrite();
					try
					{
						// The whole JSON string replaces the previous one for that email; nothing
						// is merged.
						result = isDataPresent ? sqLiteDatabase.update(TABLE_USER_LIBRARY, values, KEY_EMAIL_ID
								+ "=?", new String[] { emailID }) : sqLiteDatabase.insert(TABLE_USER_LIBRARY, null, values);
					}
					catch (SQLiteFullException ex)
					{
						close();
					}
					catch (Exception ex)
					{
						close();
					}
					close();
				}

			}
		}
		return result;
	}

	public String getMyLibrary(String emailID)
	{
		// Returns "" when the email is null, there is no context, or no row exists for it.
		String jsonLibrary = "";
		if(emailID != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_EMAIL_ID, emailID);

				synchronized (dbSyncObject)
				{
					openToRead();
					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_USER_LIBRARY
							+ " WHERE "
							+ KEY_EMAIL_ID
							+ "=?", new String[]
					{ emailID });

					if(cursor.moveToFirst())
					{
						jsonLibrary = cursor.getString(cursor.getColumnIndex(KEY_JSON_RESPONSE));
					}

					cursor.close();
					close();
				}
			}
		}
		return jsonLibrary;
	}

	/**
	 * Keyed by email and rental, not by track, so each rental keeps one position and a new track
	 * id overwrites the old one.
	 */
	public long insertOrUpdateBookmark(String emailId, String rentalId, String trackId, String timeMarked)
	{
		long result = -1;

		if(emailId != null && rentalId != null && trackId != null && timeMarked != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_EMAIL_ID, emailId);
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_TRACK_ID, trackId);
				values.put(KEY_TIME_MARKED, timeMarked);
				result = 0;

				synchronized (dbSyncObject)
				{
					openToRead();

					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_BOOKMARK
							+ " WHERE "
							+ KEY_EMAIL_ID
							+ "=? AND "
							+ KEY_RENTAL_ID
							+ "=?", new String[]
					{ emailId, rentalId });
					boolean isDataPresent = cursor.moveToFirst();
					cursor.close();
					close();

					openToWrite();
					try
					{
						result = isDataPresent ? sqLiteDatabase.update(TABLE_BOOKMARK, values, KEY_EMAIL_ID
								+ "=? AND "+KEY_RENTAL_ID+"=?", new String[] { emailId, rentalId }) : sqLiteDatabase
										.insert(TABLE_BOOKMARK, null, values);
					}
					catch (SQLiteFullException ex)
					{
						close();
					}
					catch (Exception ex)
					{
						close();
					}
					close();
				}
			}
		}
		return result;
	}

	public BookmarkModel getBookmark(String emailID, String rentalId)
	{
		// These defaults, track "1" and time "0", are returned when no row is found, an argument
		// is null, or there is no context.
		String trackId = "1";
		String timeMarked = "0";

		if(emailID != null && rentalId != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_EMAIL_ID, emailID);
				values.put(KEY_RENTAL_ID, rentalId);

				synchronized (dbSyncObject)
				{
					openToRead();
					Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
							+ TABLE_BOOKMARK
							+ " WHERE "
							+ KEY_EMAIL_ID
							+ "=? AND "
							+ KEY_RENTAL_ID
							+ "=?", new String[]
					{ emailID, rentalId });

					if(cursor.moveToFirst())
					{
						int indexTrackId = cursor.getColumnIndex(KEY_TRACK_ID);
						int indexTimeMarked = cursor.getColumnIndex(KEY_TIME_MARKED);
						trackId = cursor.getString(indexTrackId);
						timeMarked = cursor.getString(indexTimeMarked);
					}

					cursor.close();
					close();
				}
			}
		}

		// The email and rental id are returned as they were passed, even when null.
		return new BookmarkModel(emailID, rentalId, trackId, timeMarked);
	}

	/**
	 * Always inserts and never checks for an existing row, so repeated calls store separate
	 * bookmarks, each with its own id. authToken is not part of the null check and is stored as
	 * given.
	 */
	public long insertManualBookmark(String rentalId, String trackId, String marked, String createdTime, String description, String authToken)
	{
		long result = -1;

		if(rentalId != null && trackId != null && marked != null && createdTime != null && description != null)
		{
			if(hasDBAccessPermission())
			{
				ContentValues values = new ContentValues();
				values.put(KEY_RENTAL_ID, rentalId);
				values.put(KEY_TRACK_ID, trackId);
				values.put(KEY_MARKED, marked);
				values.put(KEY_CREATED_TIME, createdTime);
				values.put(KEY_DESCRIPTION, description);
				values.put(KEY_AUTH_TOKEN, authToken);
				result = 0;

				synchronized (dbSyncObject)
				{
					openToWrite();
					try
					{
						result = sqLiteDatabase.insert(TABLE_MANUAL_BOOKMARK, null, values);
					}
					catch (SQLiteFullException ex)
					{
						close();
					}
					catch (Exception ex)
					{
						close();
					}
					close();
				}
			}
		}
		return result;
	}

	/**
	 * Returns an empty list without querying when there is no context.
	 */
	public List<ManualBookmarkModel> getManualBookmarkList(String authToken, String rentalId)
	{
		List<ManualBookmarkModel> list = new ArrayList<ManualBookmarkModel>();

		if(!hasDBAccessPermission())
		{
			return list;
		}
		else
		{
			synchronized (dbSyncObject)
			{
				openToRead();
				Cursor cursor = sqLiteDatabase.rawQuery("SELECT * FROM "
						+ TABLE_MANUAL_BOOKMARK
						+ " WHERE "
						+ KEY_AUTH_TOKEN
						+ "=? AND "
						+ KEY_RENTAL_ID
						+ "=?", new String[]
				{ authToken, rentalId });

				// Walks every row that matches both the token and the rental id, in the order the
				// query returns them.
				if(cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{

						int indexId = cursor.getColumnIndex(KEY_ID);
						int indexRentalId = cursor.getColumnIndex(KEY_RENTAL_ID);
						int indexTrackId = cursor.getColumnIndex(KEY_TRACK_ID);
						int indexMarked = cursor.getColumnIndex(KEY_MARKED);
						int indexCreatedTime = cursor.getColumnIndex(KEY_CREATED_TIME);
						int indexDescription = cursor.getColumnIndex(KEY_DESCRIPTION);

						String id = cursor.getString(indexId);
						// The rentalId parameter is reused here to hold each row's own rental id.
						rentalId = cursor.getString(indexRentalId);
						String trackId = cursor.getString(indexTrackId);
						String marked = cursor.getString(indexMarked);
						String createdTime = cursor.getString(indexCreatedTime);
						String description = cursor.getString(indexDescription);

						// Arguments go in the order id, rental, marked, track, created time,
						// description, which follows the constructor, not the table's column
						// order.
						list.add(new ManualBookmarkModel(id, rentalId, marked, trackId, createdTime, description));
						cursor.moveToNext();
					}
				}
				cursor.close();
				close();
			}
		}
		return list;
	}

	// --- database is usable only when a context is available ---
	private boolean hasDBAccessPermission()
	{
		return context != null ? true : false;

	}

	//----- Schema
	private static final String DATABASE_NAME = "db_audiobook_now";

	/**
	 * Raising this number makes existing installs run onUpgrade on their next open.
	 */
	private static final int DATABASE_VERSION = 3;

	// --- column names of tbl_manage_user_books ---
	private static final String TABLE_MANAGE_USER_BOOK = "tbl_manage_user_books";

	private static final String KEY_ID = "id";

	private static final String KEY_USER_ID = "user_id";

	private static final String KEY_RENTAL_ID = "rental_id";

	private static final String KEY_BOOK_ID = "book_id";

	private static final String KEY_CHAPTER = "chapter";

	private static final String KEY_DOWNLOADED = "is_downloaded";

	// --- tbl_user_books_status ---
	private static final String TABLE_USER_BOOK_STATUS = "tbl_user_books_status";

	private static final String KEY_DOWNLOADING = "is_downloading";

	private static final String KEY_ARCHIVED = "is_archived";

	// --- tbl_user_library
	private static final String TABLE_USER_LIBRARY = "tbl_user_library";

	private static final String KEY_EMAIL_ID = "email_id";

	private static final String KEY_JSON_RESPONSE = "json_response";

	// --- tbl_bookmark
	private static final String TABLE_BOOKMARK = "tbl_bookmark";

	private static final String KEY_TRACK_ID = "track_id";

	private static final String KEY_TIME_MARKED = "time_marked";

	// --- tbl_manual_bookmark
	private static final String TABLE_MANUAL_BOOKMARK = "tbl_manual_bookmark";

	private static final String KEY_MARKED = "marked";

	private static final String KEY_CREATED_TIME = "created_time";

	private static final String KEY_DESCRIPTION = "description";

	private static final String KEY_AUTH_TOKEN = "auth_token";

	//----- Script
	private static final String SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK = "create table if not exists "
			+ TABLE_MANAGE_USER_BOOK
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_USER_ID
			+ " text, "
			+ KEY_RENTAL_ID
			+ " text, "
			+ KEY_BOOK_ID
			+ " text, "
			+ KEY_CHAPTER
			+ " text, "
			+ KEY_DOWNLOADED + " text );";

	private static final String SCRIPT_CREATE_TABLE_USER_BOOK_STATUS = "create table if not exists "
			+ TABLE_USER_BOOK_STATUS
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_USER_ID
			+ " text, "
			+ KEY_RENTAL_ID
			+ " text, "
			+ KEY_BOOK_ID
			+ " text, "
			+ KEY_DOWNLOADED
			+ " text, "
			+ KEY_DOWNLOADING
			+ " text, "
			+ KEY_ARCHIVED + " text );";

	/**
	 * Every column except the id is text; the y/n flags and times are stored as strings, not
	 * booleans or numbers.
	 */
	private static final String SCRIPT_CREATE_TABLE_USER_LIBRARY = "create table if not exists "
			+ TABLE_USER_LIBRARY
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_EMAIL_ID
			+ " text, "
			+ KEY_JSON_RESPONSE + " text );";	

	private static final String SCRIPT_CREATE_TABLE_BOOKMARK = "create table if not exists "
			+ TABLE_BOOKMARK
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_EMAIL_ID
			+ " text, "
			+ KEY_RENTAL_ID
			+ " text, "
			+ KEY_TRACK_ID
			+ " text, "
			+ KEY_TIME_MARKED + " text );";

	private static final String SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK = "create table if not exists "
			+ TABLE_MANUAL_BOOKMARK
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_RENTAL_ID
			+ " text, "
			+ KEY_MARKED
			+ " text, "
			+ KEY_TRACK_ID
			+ " text, "
			+ KEY_CREATED_TIME
			+ " text, "
			+ KEY_DESCRIPTION
			+ " text, "
			+ KEY_AUTH_TOKEN + " text );";

	// --- synchronized object for database access ---
	private static Object dbSyncObject = new Object();

	/**
	 * Inner class created by each open call.
	 */
	public class SQLiteHelper extends SQLiteOpenHelper
	{

		/**
		 * The factory argument is ignored; null is always passed, so the default cursors are used.
		 */
		public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, null, version);

		}

		/**
		 * Runs only when the database file is first created, building all five tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK);
			db.execSQL(SCRIPT_CREATE_TABLE_USER_BOOK_STATUS);
			db.execSQL(SCRIPT_CREATE_TABLE_USER_LIBRARY);
			db.execSQL(SCRIPT_CREATE_TABLE_BOOKMARK);
			db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
		}

		/**
		 * Only creates the manual bookmark table, and "if not exists" leaves it alone if it is
		 * already there. The other tables and their rows are kept unchanged.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
		}
	}
}
