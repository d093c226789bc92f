package com.youku.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Serves the folder table (directoryPath, one row per imported folder) and the duration table
 * (durationTable, the played and total time of each video) from the database DirectoryDB.db.
 */
public class DirectoryPathProvider extends ContentProvider {

	public static final String DATABASE_NAME = "DirectoryDB.db";
	public static final int DATABASE_VERSION = 1;

	private static final int MULTIPLE = 1;
	private static final int SINGLE = 2;
	private static final int DURATION = 3;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(DirectoryPathDatabase.AUTHORITY, DirectoryPathDatabase.PATH_MULTIPLE, MULTIPLE);
		MATCHER.addURI(DirectoryPathDatabase.AUTHORITY, DirectoryPathDatabase.PATH_SINGLE, SINGLE);
		MATCHER.addURI(DirectoryPathDatabase.AUTHORITY, DirectoryPathDatabase.DURATION_TABLE, DURATION);
	}

	private SQLiteOpenHelper mHelper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DirectoryPathDatabase.PATH_MULTIPLE + " ("
					+ DirectoryPathDatabase.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DirectoryPathDatabase.KEY_DIRECTORY_NAME + " TEXT, "
					+ DirectoryPathDatabase.KEY_DIRECTORY_PATH + " TEXT, "
					+ DirectoryPathDatabase.KEY_DIRECTORY_CHECKED_FLAG + " INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE " + DirectoryPathDatabase.DURATION_TABLE + " ("
					+ DirectoryPathDatabase.KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ DirectoryPathDatabase.VIDEO_FILE_PATH + " TEXT, "
					+ DirectoryPathDatabase.VIDEO_PLAYED_TIME + " INTEGER DEFAULT 0, "
					+ DirectoryPathDatabase.VIDEO_TOTAL_TIME + " INTEGER DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = new Helper(getContext());
		return true;
	}

	/** The table a Uri names; a single-row Uri narrows the selection to its id. */
	private static String table(Uri uri) {
		switch (MATCHER.match(uri)) {
		case MULTIPLE:
		case SINGLE:
			return DirectoryPathDatabase.PATH_MULTIPLE;
		case DURATION:
			return DirectoryPathDatabase.DURATION_TABLE;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) != SINGLE) {
			return selection;
		}
		String byId = DirectoryPathDatabase.KEY_ID + " = ?";
		return selection == null || selection.length() == 0 ? byId
				: byId + " AND (" + selection + ")";
	}

	/** The selection's arguments, led by the row id for a single-row Uri. */
	private static String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != SINGLE) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = mHelper.getReadableDatabase().query(table(uri), projection,
				where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case MULTIPLE:
		case DURATION:
			return DirectoryPathDatabase.MIME_TYPE_MULTIPLE;
		case SINGLE:
			return DirectoryPathDatabase.MIME_TYPE_SINGLE;
		default:
			throw new IllegalArgumentException("Unknown Uri: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) == SINGLE) {
			throw new IllegalArgumentException("Cannot insert into a single row: " + uri);
		}
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection),
				args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri), values,
				where(uri, selection), args(uri, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
