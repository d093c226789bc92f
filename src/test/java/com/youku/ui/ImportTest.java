/*
 * Drives the folder-import flow under Robolectric. Each test opens the import screen from the hint
 * screen's local-import button, ticks folders in its list, confirms, and follows to Home, whose
 * visible text is then checked for a "name (count)" entry. The helpers row and click find list
 * rows by their shown text, so a missing row fails the test and reports the whole screen text.
 * Other tests cover the auto tab, the edit screen reached from Home once folders are registered,
 * and the static extension check.
 */
package com.youku.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.youku.Phone;
import com.youku.database.DirectoryPathDatabase;

import device.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every case starts from the state Phone.fresh() sets up rather
		// than from files or rows left by an earlier case.
		Phone.fresh();
	}

	/** The list row that shows this text. */
	static View row(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		// Only the rows the ListView has created as children are searched, so a row scrolled out
		// of view counts as missing.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.textview_rowtext);
			if (name.getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		// Throwing here rather than returning null makes a missing row fail the test at once, with
		// the full screen text showing what was there instead.
		throw new AssertionError("no row " + text + " in " + Screen.read(screen));
	}

	static void click(Activity screen, String text) {
		ListView list = (ListView) screen.findViewById(R.id.list);
		View row = row(screen, text);
		// The position is taken from the row view itself, so the click reaches the adapter item
		// actually shown in that row; the id argument is passed as 0.
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	static Activity openImport() {
		Activity hint = Screen.launch();
		hint.findViewById(R.id.local_import_btn).performClick();
		// Screen.follow is called on the hint screen after the click, to get the activity that the
		// click started.
		return Screen.follow(hint);
	}

	@Test
	public void manualImportOfACheckedFolderOpensHomeWithIt() throws Exception {
		Phone.mp4("Movies/holiday.mp4", 5000);
		Phone.mp4("Music/clip.3gp", 5000);
		Activity screen = openImport();
		assertEquals(ImportActivity.class, screen.getClass());

		((CheckBox) row(screen, "Movies").findViewById(R.id.checkbox)).performClick();
		// Only Movies was ticked, so after confirming Home must list Movies with its one video and
		// show no Music entry.
		screen.findViewById(R.id.confirm).performClick();
		Activity home = Screen.follow(screen);
		assertEquals(HomeActivity.class, home.getClass());
		String text = Screen.read(home);
		assertTrue(text, text.contains("Movies (1)"));
		assertTrue(text, !text.contains("Music"));
	}

	@Test
	public void eachCheckedFolderWithVideosIsImportedWhateverComesBeforeIt() throws Exception {
		// An empty folder is ticked before Movies, so confirming must not stop at a folder that
		// holds no videos.
		new java.io.File("/mnt/sdcard/Empty").mkdirs();
		Phone.mp4("Movies/holiday.mp4", 5000);
		// A row named Movies but pointing at another path is stored first; confirming must still
		// import the Movies folder on the card.
		ContentValues elsewhere = new ContentValues();
		elsewhere.put("directoryName", "Movies");
		elsewhere.put("directoryPath", "/mnt/sdcard/old/Movies");
		RuntimeEnvironment.getApplication().getContentResolver().insert(DirectoryPathDatabase.CONTENT_URI, elsewhere);
		Activity screen = openImport();
		((CheckBox) row(screen, "Empty").findViewById(R.id.checkbox)).performClick();
		((CheckBox) row(screen, "Movies").findViewById(R.id.checkbox)).performClick();
		screen.findViewById(R.id.confirm).performClick();
		Activity home = Screen.follow(screen);
		assertTrue(Screen.read(home), Screen.read(home).contains("Movies (1)"));
	}

	@Test
	public void confirmWithNothingCheckedAsksToSelect() throws Exception {
		Phone.mp4("Movies/holiday.mp4", 5000);
		Activity screen = openImport();
		// With no box ticked, confirm keeps the screen open and only shows the please_select
		// toast.
		screen.findViewById(R.id.confirm).performClick();
		assertEquals(screen.getString(R.string.please_select), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manualTabEntersFoldersAndGoesBackUp() throws Exception {
		Phone.mp4("Movies/holiday.mp4", 5000);
		Activity screen = openImport();
		// Clicking a folder row opens it in place; the short sleeps let the list reload before
		// rows are looked up.
		click(screen, "Movies");
		Screen.sleep(100);
		row(screen, "holiday.mp4");
		screen.findViewById(R.id.back_btn).performClick();
		Screen.sleep(100);
		row(screen, "Movies");

		// The subfolders are made after the first visit and must appear on re-entry, so the
		// folder's contents are listed again rather than reused.
		new java.io.File("/mnt/sdcard/Movies/x").mkdirs();
		new java.io.File("/mnt/sdcard/Movies/y").mkdirs();
		click(screen, "Movies");
		Screen.sleep(100);
		row(screen, "y");
	}

	@Test
	public void autoTabFindsFoldersHoldingVideosAtAnyDepth() throws Exception {
		// Videos sit two levels down in a/b and one level down in Movies, beside an empty folder;
		// the auto tab must list only folders that directly hold a video, so b and not a.
		Phone.mp4("a/b/deep.avi", 5000);
		Phone.mp4("Movies/holiday.mp4", 5000);
		new java.io.File("/mnt/sdcard/empty").mkdirs();
		Activity screen = openImport();
		screen.findViewById(R.id.auto_import).performClick();
		// The auto search finishes later than the click, so the test waits before reading the
		// adapter, whose items are File objects.
		Screen.sleep(1500);
		ListView list = (ListView) screen.findViewById(R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(((java.io.File) list.getAdapter().getItem(i)).getName()).append(' ');
		}
		assertEquals("Movies b ", names.toString());
	}

	@Test
	public void editTabDropsGoneFoldersAndConfirmRemovesUnchecked() throws Exception {
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.mp4("Music/b.mp4", 5000);
		// Gone is registered but never created on the card.
		Phone.addFolder("Movies", 1);
		Phone.addFolder("Music", 1);
		Phone.addFolder("Gone", 1);
		Activity home = Screen.launch();
		home.findViewById(R.id.local_import_btn).performClick();
		Activity edit = Screen.follow(home);
		ListView list = (ListView) edit.findViewById(R.id.list);
		// Only Movies and Music are listed, because Gone has no folder on the card.
		assertEquals(2, list.getAdapter().getCount());
		((CheckBox) row(edit, "Music").findViewById(R.id.checkbox)).performClick();
		// Clicking Music's box unticks it, so after confirming only the Movies row is left in the
		// folder table and Home shows no Music.
		edit.findViewById(R.id.confirm).performClick();
		home = Screen.follow(edit);
		assertEquals(HomeActivity.class, home.getClass());
		android.database.Cursor rows = home.getContentResolver().query(
				com.youku.database.DirectoryPathDatabase.CONTENT_URI, null, null, null, null);
		assertEquals(1, rows.getCount());
		assertTrue(Screen.read(home).contains("Movies (1)") && !Screen.read(home).contains("Music"));
	}

	@Test
	public void onlyTheKnownVideoEndingsCount() {
		// The check is case-sensitive and looks only at the final ending: .rmvb and .3g2 pass,
		// a.MP4 fails on case, and a.mp4.txt fails because its ending is .txt.
		assertTrue(ImportActivity.checkExtension(new java.io.File("a.rmvb")));
		assertTrue(ImportActivity.checkExtension(new java.io.File("a.3g2")));
		assertTrue(!ImportActivity.checkExtension(new java.io.File("a.MP4")));
		assertTrue(!ImportActivity.checkExtension(new java.io.File("a.mp4.txt")));
	}
}
