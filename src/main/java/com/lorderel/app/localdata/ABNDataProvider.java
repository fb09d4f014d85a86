/*
 * Serves a local SQLite database of five tables through a ContentProvider, where every column
 * except an autoincrement id holds text. Each table has its own content URI. A UriMatcher turns
 * the URI into a code, and insert, update, delete and query switch on that code to pick the table,
 * passing selection, arguments and sort order unchanged to SQLiteDatabase. The nested SQLiteHelper
 * creates the tables in a file under the app's files directory. openFile serves images instead,
 * loading them through Universal Image Loader's disk cache and returning a read-only descriptor.
 */
package com.lorderel.app.localdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.lorderel.app.Config;
import com.lorderel.app.util.FileProviderMapper;
import com.lorderel.app.util.UnivImgCfg;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

public class ABNDataProvider extends ContentProvider {
	/**
	 * Picked once at class load by Config.isLenderApp(), so the two app variants keep separate
	 * database files.
	 */
	private static final String DATABASE_NAME = Config.isLenderApp() ? "db_audiobook_lender"
				: "db_audiobook_now";
	/**
	 * Raising this number makes SQLiteHelper.onUpgrade run on databases created with a lower
	 * version.
	 */
	private static final int DATABASE_VERSION = 3;

	private static final String TABLE_MANAGE_USER_BOOK = "tbl_manage_user_books";
	private static final String TABLE_USER_BOOK_STATUS = "tbl_user_books_status";
	private static final String TABLE_USER_LIBRARY = "tbl_user_library";
	private static final String TABLE_BOOKMARK = "tbl_bookmark";
	private static final String TABLE_MANUAL_BOOKMARK = "tbl_manual_bookmark";

	public static final String KEY_ID = "id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_RENTAL_ID = "rental_id";
	public static final String KEY_BOOK_ID = "book_id";
	public static final String KEY_CHAPTER = "chapter";
	public static final String KEY_DOWNLOADED = "is_downloaded";
	public static final String KEY_DOWNLOADING = "is_downloading";
	public static final String KEY_ARCHIVED = "is_archived";
	public static final String KEY_EMAIL_ID = "email_id";
	public static final String KEY_JSON_RESPONSE = "json_response";
	public static final String KEY_TRACK_ID = "track_id";
	public static final String KEY_TIME_MARKED = "time_marked";
	public static final String KEY_MARKED = "marked";
	public static final String KEY_CREATED_TIME = "created_time";
	public static final String KEY_DESCRIPTION = "description";
	public static final String KEY_AUTH_TOKEN = "auth_token";

	/**
	 * Apart from id, every column is text, so numbers written into them are stored and compared as
	 * strings.
	 */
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
			+ " text, " + KEY_ARCHIVED + " text );";

	private static final String SCRIPT_CREATE_TABLE_USER_LIBRARY = "create table if not exists "
			+ TABLE_USER_LIBRARY
			+ " ("
			+ KEY_ID
			+ " integer primary key autoincrement, "
			+ KEY_EMAIL_ID + " text, " + KEY_JSON_RESPONSE + " text );";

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
			+ KEY_TIME_MARKED
			+ " text );";
	/**
	 * The if not exists clause lets onUpgrade run this script on databases that already have the
	 * table.
	 */
	private static final String SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK = "create table if not exists "
			+ TABLE_MANUAL_BOOKMARK + " (" + KEY_ID
			+ " integer primary key autoincrement, " + KEY_RENTAL_ID
			+ " text, " + KEY_MARKED + " text, " + KEY_TRACK_ID + " text, "
			+ KEY_CREATED_TIME + " text, " + KEY_DESCRIPTION + " text, "
			+ KEY_AUTH_TOKEN + " text );";

	public static final String PROVIDER_NAME = "com.lorderel.app.localdata.ABNDataProvider";

	/**
	 * These URIs carry no row id; the matcher recognises exactly these paths.
	 */
	public static final Uri CONTENT_URI_MANAGE_USER_BOOK = Uri
			.parse("content://" + PROVIDER_NAME + "/" + TABLE_MANAGE_USER_BOOK);
	public static final Uri CONTENT_URI_USER_BOOK_STATUS = Uri
			.parse("content://" + PROVIDER_NAME + "/" + TABLE_USER_BOOK_STATUS);
	public static final Uri CONTENT_URI_USER_LIBRARY = Uri.parse("content://"
			+ PROVIDER_NAME + "/" + TABLE_USER_LIBRARY);
	public static final Uri CONTENT_URI_BOOKMARK = Uri.parse("content://"
			+ PROVIDER_NAME + "/" + TABLE_BOOKMARK);
	public static final Uri CONTENT_URI_MANUAL_BOOKMARK = Uri
			.parse("content://" + PROVIDER_NAME + "/" + TABLE_MANUAL_BOOKMARK);
	private static final int BOOKMARK = 1;
	private static final int MANAGE_USER_BOOK = 2;
	private static final int MANUAL_BOOKMARK = 3;
	private static final int USER_BOOK_STATUS = 4;
	private static final int USER_LIBRARY = 5;

	/**
	 * Built once in a static initialiser, before any provider instance exists.
	 */
	private static final UriMatcher uriMatcher = getUriMatcher();

	private SQLiteHelper sqLiteHelper;

	@Override
	public boolean onCreate() {
		// The helper does not open the database here; the file is created or opened on the first
		// getDb call.
		sqLiteHelper = new SQLiteHelper(getContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
		return false;
	}

	/**
	 * Writable for changes and readable for queries; any failure to open is printed and turned
	 * into null, which every caller treats as nothing to do.
	 */
	private SQLiteDatabase getDb(boolean isInsert) {
		try {
			return isInsert ? sqLiteHelper.getWritableDatabase() : sqLiteHelper
					.getReadableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Only bare table paths are registered, so a URI with a row id appended, such as the one
	 * insert returns, gives NO_MATCH and every operation ignores it.
	 */
	private static UriMatcher getUriMatcher() {
		UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		uriMatcher.addURI(PROVIDER_NAME, TABLE_BOOKMARK, BOOKMARK);
		uriMatcher.addURI(PROVIDER_NAME, TABLE_MANAGE_USER_BOOK,
				MANAGE_USER_BOOK);
		uriMatcher.addURI(PROVIDER_NAME, TABLE_MANUAL_BOOKMARK,
				MANUAL_BOOKMARK);
		uriMatcher
				.addURI(PROVIDER_NAME, TABLE_USER_BOOK_STATUS, USER_BOOK_STATUS);
		uriMatcher.addURI(PROVIDER_NAME, TABLE_USER_LIBRARY, USER_LIBRARY);
		return uriMatcher;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public String getType(Uri uri) {
		// Unknown URIs get an empty string rather than null.
		switch (uriMatcher.match(uri)) {
			case BOOKMARK:
				return PROVIDER_NAME + "/" + TABLE_BOOKMARK;
			case MANAGE_USER_BOOK:
				return PROVIDER_NAME + "/" + TABLE_MANAGE_USER_BOOK;
			case MANUAL_BOOKMARK:
				return PROVIDER_NAME + "/" + TABLE_MANUAL_BOOKMARK;
			case USER_BOOK_STATUS:
				return PROVIDER_NAME + "/" + TABLE_USER_BOOK_STATUS;
			case USER_LIBRARY:
				return PROVIDER_NAME + "/" + TABLE_USER_LIBRARY;
		}
		return "";
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays null when the URI is unknown, the database cannot be opened, or the insert fails
		// and SQLite returns -1.
		Uri _uri = null;
		try {
			SQLiteDatabase db = getDb(true);
			if (db != null) {
				long _id;
				switch (uriMatcher.match(uri)) {
					case BOOKMARK:
						_id = db.insert(TABLE_BOOKMARK, "", values);
						// Observers are told only about a real new row, using that row's URI; a
						// new id 7 becomes CONTENT_URI_BOOKMARK with /7 appended.
						if (_id > 0) {
							_uri = ContentUris.withAppendedId(CONTENT_URI_BOOKMARK,
									_id);
							getContext().getContentResolver().notifyChange(_uri,
									null);
						}
						break;
					case MANAGE_USER_BOOK:
						_id = db.insert(TABLE_MANAGE_USER_BOOK, "", values);
						if (_id > 0) {
							_uri = ContentUris.withAppendedId(
									CONTENT_URI_MANAGE_USER_BOOK, _id);
							getContext().getContentResolver().notifyChange(_uri,
									null);
						}
						break;
					case MANUAL_BOOKMARK:
						_id = db.insert(TABLE_MANUAL_BOOKMARK, "", values);
						if (_id > 0) {
							_uri = ContentUris.withAppendedId(
									CONTENT_URI_MANUAL_BOOKMARK, _id);
							getContext().getContentResolver().notifyChange(_uri,
									null);
						}
						break;
					case USER_BOOK_STATUS:
						_id = db.insert(TABLE_USER_BOOK_STATUS, "", values);
						if (_id > 0) {
							_uri = ContentUris.withAppendedId(
									CONTENT_URI_USER_BOOK_STATUS, _id);
							getContext().getContentResolver().notifyChange(_uri,
									null);
						}
						break;
					case USER_LIBRARY:
						_id = db.insert(TABLE_USER_LIBRARY, "", values);
						if (_id > 0) {
							_uri = ContentUris.withAppendedId(CONTENT_URI_USER_LIBRARY,
									_id);
							getContext().getContentResolver().notifyChange(_uri,
									null);
						}
						break;
				}
			}
		} catch (RuntimeException e) {
			// Runtime exceptions from SQLite are printed and swallowed here, so callers see only a
			// null result.
			e.printStackTrace();
		}
		return _uri;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs) {
		// Zero covers both no matching rows and any failure, and no change notification is sent
		// for updates.
		int count = 0;
		try {
			SQLiteDatabase db = getDb(true);
			if (db != null) {
				switch (uriMatcher.match(uri)) {
					case BOOKMARK:
						count = db.update(TABLE_BOOKMARK, values, selection,
								selectionArgs);
						break;
					case MANAGE_USER_BOOK:
						count = db.update(TABLE_MANAGE_USER_BOOK, values, selection,
								selectionArgs);
						break;
					case MANUAL_BOOKMARK:
						count = db.update(TABLE_MANUAL_BOOKMARK, values, selection,
								selectionArgs);
						break;
					case USER_BOOK_STATUS:
						count = db.update(TABLE_USER_BOOK_STATUS, values, selection,
								selectionArgs);
						break;
					case USER_LIBRARY:
						count = db.update(TABLE_USER_LIBRARY, values, selection,
								selectionArgs);
						break;
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Unlike insert and update, exceptions here are not caught and reach the caller, and
		// deletions send no change notification.
		SQLiteDatabase db = getDb(true);
		if (db != null) {
			int match = uriMatcher.match(uri);
			if (match == BOOKMARK) {
				return db.delete(TABLE_BOOKMARK, selection,
						selectionArgs);
			} else if (match == MANAGE_USER_BOOK) {
				return db.delete(TABLE_MANAGE_USER_BOOK, selection,
						selectionArgs);
			} else if (match == MANUAL_BOOKMARK) {
				return db.delete(TABLE_MANUAL_BOOKMARK, selection,
						selectionArgs);
			} else if (match == USER_BOOK_STATUS) {
				return db.delete(TABLE_USER_BOOK_STATUS, selection,
						selectionArgs);
			} else if (match == USER_LIBRARY) {
				return db.delete(TABLE_USER_LIBRARY, selection,
						selectionArgs);
			}
		}
		return 0;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		// Returns null for an unknown URI or an unopened database, so callers must check before
		// using the cursor; no notification URI is set on the returned cursor.
		SQLiteDatabase db = getDb(false);
		if (db != null) {
			switch (uriMatcher.match(uri)) {
				case BOOKMARK:
					return db.query(TABLE_BOOKMARK, projection, selection,
							selectionArgs, null, null, sortOrder);
				case MANAGE_USER_BOOK:
					return db.query(TABLE_MANAGE_USER_BOOK, projection, selection,
							selectionArgs, null, null, sortOrder);
				case MANUAL_BOOKMARK:
					return db.query(TABLE_MANUAL_BOOKMARK, projection, selection,
							selectionArgs, null, null, sortOrder);
				case USER_BOOK_STATUS:
					return db.query(TABLE_USER_BOOK_STATUS, projection, selection,
							selectionArgs, null, null, sortOrder);
				case USER_LIBRARY:
					return db.query(TABLE_USER_LIBRARY, projection, selection,
							selectionArgs, null, null, sortOrder);
			}
		}
		return null;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, String mode) throws FileNotFoundException {
		// Loading blocks the calling thread until the image is fetched, so the disk cache can hold
		// the file for the lookup below; the requested mode is ignored.
		ImageLoader.getInstance()
				.loadImageSync(FileProviderMapper.getFileUrl(uri), UnivImgCfg.getFullImgDp());
		File requestedFile = ImageLoader.getInstance().getDiskCache()
				.get(FileProviderMapper.getFileUrl(uri));
		// A failed load or a missing cache entry both surface as FileNotFoundException carrying
		// the URI's path.
		if (requestedFile == null || !requestedFile.exists()) {
			throw new FileNotFoundException(uri.getPath());
		}
		return ParcelFileDescriptor.open(requestedFile, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	public class SQLiteHelper extends SQLiteOpenHelper {

		public SQLiteHelper(Context context, String name,
							SQLiteDatabase.CursorFactory factory, int version) {
			// The name becomes a path under filesDir/books, and the factory argument is replaced
			// by null.
			super(context,
					context.getFilesDir().getPath() + "/books/" + name,
					null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is new, creating all five tables in one pass.
			db.execSQL(SCRIPT_CREATE_TABLE_MANAGE_USER_BOOK);
			db.execSQL(SCRIPT_CREATE_TABLE_USER_BOOK_STATUS);
			db.execSQL(SCRIPT_CREATE_TABLE_USER_LIBRARY);
			db.execSQL(SCRIPT_CREATE_TABLE_BOOKMARK);
			db.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
			// An upgrade from any older version only adds the manual bookmark table if it is
			// missing; the other tables and their rows stay unchanged.
			sqLiteDatabase.execSQL(SCRIPT_CREATE_TABLE_MANUAL_BOOKMARK);
		}
	}
}
