/*
 * Exercises the directory content provider through the application's ContentResolver, the same
 * route the app's screens use. It checks the MIME type for each URI, that single-row URIs narrow
 * updates and deletes, that durations live in their own table with a default played time, and that
 * unknown paths are refused. Every test uses the resolver fetched in setUp and builds folder rows
 * with the folder helper.
 */
package com.youku.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Builds a folder row whose path is the name under /mnt/sdcard, so "Movies" gets
	 * "/mnt/sdcard/Movies". The checked argument goes straight into directoryCheckedFlag and is 0
	 * or 1 in these tests.
	 */
	static ContentValues folder(String name, int checked) {
		ContentValues row = new ContentValues();
		row.put("directoryName", name);
		row.put("directoryPath", "/mnt/sdcard/" + name);
		row.put("directoryCheckedFlag", checked);
		return row;
	}

	@Test
	public void typesTellOneRowFromMany() {
		assertEquals("vnd.android.cursor.dir/vnd.youku.uplayer",
				resolver.getType(DirectoryPathDatabase.CONTENT_URI));
		assertEquals("vnd.android.cursor.dir/vnd.youku.uplayer",
				resolver.getType(DirectoryPathDatabase.DURATION_CONTENT_URI));
		// Appending an id, here 3, turns the dir type into the item type. The row need not exist,
		// since this test inserts nothing.
		assertEquals("vnd.android.cursor.item/vnd.youku.uplayer",
				resolver.getType(ContentUris.withAppendedId(DirectoryPathDatabase.CONTENT_URI, 3)));
	}

	@Test
	public void aSingleRowUriActsOnThatRowOnly() {
		Uri movies = resolver.insert(DirectoryPathDatabase.CONTENT_URI, folder("Movies", 0));
		resolver.insert(DirectoryPathDatabase.CONTENT_URI, folder("Music", 0));
		ContentValues checked = new ContentValues();
		checked.put("directoryCheckedFlag", 1);
		assertEquals(1, resolver.update(movies, checked, null, null));
		Cursor rows = resolver.query(DirectoryPathDatabase.CONTENT_URI, null,
				"directoryCheckedFlag = 1", null, null);
		assertEquals(1, rows.getCount());
		// The row id in the URI and the selection both apply. Asking the Movies URI to delete
		// Music therefore matches nothing and returns 0, and the Movies selection then deletes one
		// row, leaving Music as the only row.
		assertEquals(0, resolver.delete(movies, "directoryName = ?", new String[] { "Music" }));
		assertEquals(1, resolver.delete(movies, "directoryName = ?", new String[] { "Movies" }));
		assertEquals(1, resolver.query(DirectoryPathDatabase.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void durationsKeepTheirOwnTable() {
		ContentValues duration = new ContentValues();
		duration.put("videoFilePath", "/mnt/sdcard/a.mp4");
		duration.put("videoTotalTime", 5000);
		resolver.insert(DirectoryPathDatabase.DURATION_CONTENT_URI, duration);
		Cursor row = resolver.query(DirectoryPathDatabase.DURATION_CONTENT_URI, null,
				"videoFilePath = ?", new String[] { "/mnt/sdcard/a.mp4" }, null);
		row.moveToFirst();
		// videoPlayedTime was never supplied on insert, yet it reads back as 0, and the directory
		// table stays empty.
		assertEquals(0, row.getInt(row.getColumnIndex("videoPlayedTime")));
		assertEquals(0, resolver.query(DirectoryPathDatabase.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void unknownUrisAreRefused() {
		try {
			resolver.query(Uri.parse("content://" + DirectoryPathDatabase.AUTHORITY + "/other"),
					null, null, null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
