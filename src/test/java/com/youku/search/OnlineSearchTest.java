/*
 * Tests online search from the home menu through the result list to the player, against a service
 * reached through the proxy port in the http.proxyPort system property. Tests that need a failing
 * service switch that property to 9 and back, and serviceBack restores 17880 after every test so a
 * failure cannot leak into the next one. openSearchInput opens the input screen, and search also
 * types a keyword, presses search and returns the result screen.
 */
package com.youku.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;

import com.youku.Phone;
import com.youku.ui.HomeActivity;
import com.youku.ui.R;
import com.youku.uplayer.MediaplayerActivity;
import com.youku.vo.VideoInfo;

import device.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {

	@Before
	public void setUp() throws Exception {
		Phone.fresh();
		Phone.mp4("Movies/a.mp4", 5000);
		Phone.addFolder("Movies", 1);
	}

	@After
	public void serviceBack() {
		System.setProperty("http.proxyPort", "17880");
	}

	static Activity openSearchInput() {
		Activity home = Screen.launch();
		Shadows.shadowOf(home).clickMenuItem(HomeActivity.SEARCH_ONLINE);
		Activity input = Screen.follow(home);
		assertEquals(SearchInputActivity.class, input.getClass());
		return input;
	}

	static Activity search(String keyword) {
		Activity input = openSearchInput();
		((AutoCompleteTextView) input.findViewById(R.id.editText_Search)).setText(keyword);
		input.findViewById(R.id.search_button).performClick();
		return Screen.follow(input);
	}

	@Test
	public void hotWordsShowAndSuggestionsFollowTheTyping() throws Exception {
		Activity input = openSearchInput();
		GridView hot = (GridView) input.findViewById(R.id.gridView_hot);
		assertEquals(4, hot.getAdapter().getCount());
		assertTrue(Screen.read(input), Screen.read(input).contains("Ocean Life"));

		((AutoCompleteTextView) input.findViewById(R.id.editText_Search)).setText("diar");
		// Suggestions arrive in the background, hence the one-second wait before the list is
		// checked.
		Screen.sleep(1000);
		ListView suggest = (ListView) input.findViewById(R.id.suggest_list);
		assertEquals(View.VISIBLE, suggest.getVisibility());
		assertEquals("Mountain Diaries", suggest.getAdapter().getItem(0));
		assertEquals(2, suggest.getAdapter().getCount());
	}

	@Test
	public void hotWordsThatFailedToComeAreAskedForAgain() throws Exception {
		// Clearing the static hotSearch makes the first open fetch hot words while the service
		// fails. The second open, with the service back, must fetch again and show four words, so
		// a failed fetch is not kept as the answer.
		SearchInputActivity.hotSearch = null;
		System.setProperty("http.proxyPort", "9");
		openSearchInput();
		System.setProperty("http.proxyPort", "17880");
		Activity input = openSearchInput();
		assertEquals(4, ((GridView) input.findViewById(R.id.gridView_hot)).getAdapter().getCount());
	}

	@Test
	public void theEnterKeyOpensOneResultScreen() throws Exception {
		Activity input = openSearchInput();
		AutoCompleteTextView box = (AutoCompleteTextView) input.findViewById(R.id.editText_Search);
		box.setText("cooking");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Screen.sleep(300);
		ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		assertNotNull(app.getNextStartedActivity());
		// Enter sends both a down and an up event, and only one screen may start from them: the
		// second poll finds nothing.
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void emptyKeywordIsRefused() throws Exception {
		Activity input = openSearchInput();
		input.findViewById(R.id.search_button).performClick();
		assertEquals(input.getString(R.string.keyword_null), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultsShowShowsAndVideosAndTheNextPage() throws Exception {
		Activity results = search("cooking");
		assertEquals(SearchResultActivity.class, results.getClass());
		ListView list = (ListView) results.findViewById(R.id.search_result_listview);
		// For "cooking" the list first holds 31 entries while the screen reports 32 found, with
		// "Cooking at Home" first. Fetching from offset 30 adds two more, making 33.
		assertEquals(31, list.getAdapter().getCount());
		assertEquals("Cooking at Home", ((VideoInfo) list.getAdapter().getItem(0)).name);
		assertTrue(Screen.read(results).contains("\"cooking\" 32"));

		((SearchResultActivity) results).fetchNextPage(30);
		Screen.sleep(1500);
		assertEquals(33, list.getAdapter().getCount());
	}

	@Test
	public void aSuggestionReplyDuringASearchLeavesTheResultsShown() throws Exception {
		Activity results = search("cooking");
		((AutoCompleteTextView) results.findViewById(R.id.editText_Search)).setText("diar");
		// A second search with "diar" from the result screen also draws a suggestion reply, which
		// must neither hide the results nor show the suggestion list.
		results.findViewById(R.id.search_button).performClick();
		Screen.sleep(1500);
		assertEquals(View.VISIBLE, results.findViewById(R.id.search_result_listview).getVisibility());
		assertFalse(results.findViewById(R.id.suggest_list).isShown());
	}

	@Test
	public void aCancelledFailedPageLeavesLaterPagesLoadable() throws Exception {
		Activity results = search("cooking");
		System.setProperty("http.proxyPort", "9");
		((SearchResultActivity) results).fetchNextPage(30);
		Screen.sleep(1000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Screen.sleep(100);
		System.setProperty("http.proxyPort", "17880");
		((SearchResultActivity) results).fetchNextPage(30);
		Screen.sleep(1500);
		assertEquals(33, ((ListView) results.findViewById(R.id.search_result_listview)).getAdapter().getCount());
	}

	@Test
	public void nothingFoundShowsTheTips() throws Exception {
		Activity results = search("nothing like this");
		assertTrue(results.findViewById(R.id.without_related_tips_ref).isShown());
		assertTrue(Screen.read(results).contains(results.getString(R.string.without_related_result)));
	}

	@Test
	public void aFailingServiceOffersToTryAgain() throws Exception {
		Activity input = openSearchInput();
		System.setProperty("http.proxyPort", "9");
		((AutoCompleteTextView) input.findViewById(R.id.editText_Search)).setText("ocean");
		input.findViewById(R.id.search_button).performClick();
		Activity results = Screen.follow(input);
		String text = Screen.read(results);
		// With the service failing, the result screen still opens and shows the unstable-network
		// text with a retry.
		assertTrue(text, text.contains(results.getString(R.string.network_not_stable))
				&& text.contains(results.getString(R.string.try_again)));
	}

	@Test
	public void aResultPlaysItsSegmentsInThePlayer() throws Exception {
		Activity results = search("Ocean Life 01");
		ListView list = (ListView) results.findViewById(R.id.search_result_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity player = Screen.follow(results);
		assertEquals(MediaplayerActivity.class, player.getClass());
		String input = player.getIntent().getStringExtra(player.getString(R.string.input_file));
		// The item is played as a playlist string, not a single URL. It starts with #PLSEXTM3U and
		// lists a 30-second and a 5-second segment, one of them served from /media/v001/3.mp4.
		assertTrue(input, input.startsWith("#PLSEXTM3U") && input.contains("#EXTINF:30")
				&& input.contains("#EXTINF:5") && input.contains("/media/v001/3.mp4"));
		// The main looper is advanced by 40 seconds and the preview is then tapped. The screen
		// must show 00:40 and 01:35 along with the full episode title.
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
		Screen.sleep(600);
		((MediaplayerActivity) player).mPreview.performClick();
		String text = Screen.read(player);
		assertTrue(text, text.contains("00:40") && text.contains("01:35"));
		assertTrue(text, text.contains("Ocean Life 01 Coral reefs"));
	}

	@Test
	public void aVideoTappedWithoutNetworkCanBeTappedAgainOnceItIsBack() throws Exception {
		Activity results = search("Ocean Life 01");
		ConnectivityManager cm = (ConnectivityManager) results.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo down = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		// Both Wi-Fi and mobile report disconnected while the item is tapped, then the original
		// network infos are put back. The second tap must still open the player, so the refused
		// first tap leaves nothing that blocks it.
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, down);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, down);
		ListView list = (ListView) results.findViewById(R.id.search_result_listview);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Screen.sleep(300);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(MediaplayerActivity.class, Screen.follow(results).getClass());
	}
}
