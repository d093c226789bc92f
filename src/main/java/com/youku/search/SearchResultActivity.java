/*
 * Shows keyword search results for videos in a list, with a search box that offers keyword
 * suggestions, voice input and more pages on scroll. Every network reply comes back as a message
 * to one Handler. A search first requests the shows address and parses it into searchChannel, then
 * requests the video list through nowPage() and refreshes the adapter, which shares searchChannel.
 * Typing requests suggestions, and a successful reply puts the suggestion list in front of the
 * results until the next search. The flags searching, isFetechNext, isSuggestClicked and
 * searchChannel.isFetching are shared by the handler, the listeners and the dialogs, and they keep
 * requests from overlapping.
 */
package com.youku.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.youku.adapter.ListViewAdapter;
import com.youku.http.HttpRequestTask;
import com.youku.http.ParseJson;
import com.youku.statistics.UrlContainer;
import com.youku.ui.R;
import com.youku.uplayer.PlayData;
import com.youku.util.F;
import com.youku.util.LogOutput;
import com.youku.util.TaskGetVideoUrl;
import com.youku.vo.Channel;

import java.util.ArrayList;

public class SearchResultActivity extends Activity {
    public static final int GRID = 0;
    public static final int LIST = 1;
    private static final int DLG_LOADING = 0;
    private static final int DLG_NETWORK_ERROR = 1;
	public static final int GET_VIDEO_URL = 11;
	public static final int GO_SEAECH = 10;
    public static final String TAG = "SearchResultActivity";
    /**
     * pg, total, showStatus and word are static, so every instance of this activity shares them.
     * word is the keyword of the current search and is read by the handler, the TextWatcher and
     * the URL builders.
     */
    public static int pg;
    public static int total;
    public static int showStatus;
    public static String word;
    /**
     * Holds the results and the paging state (nowSize, nowPage, totalVideo, isFetching, url), and
     * is given to ListViewAdapter, so whatever is parsed into it is what the list shows.
     */
    Channel searchChannel = new Channel();
    private ListView mListView;
	private ProgressBar mLoadingBar;
	private ListView mSuggestList;
	View without_related_tips_ref;
    private HttpRequestTask channelTask;
    private boolean isSameWord = false;
    public boolean isFetechNext = false;
    protected int firstVisibleItem;
	private String mVid;
	private ListViewAdapter listViewAdapter;
	ImageView bigImage;
	AutoCompleteTextView searchBox;
	ProgressDialog dialog;
	boolean searching;
	private ImageButton btn_search;
	private VoiceSearch mVoiceSearch;
	private HttpRequestTask mAutoSuggestTask = null;
	/**
	 * Set while a suggestion is being put into the box, so the TextWatcher does not request
	 * suggestions for that text. GO_SEAECH and searchVideos clear it again.
	 */
	protected boolean isSuggestItemClicked;
 
	/**
	 * 点击视频后的事件
	 */
	private OnItemClickListener listItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The visible loading bar doubles as a busy flag, so a tap is ignored while a page or
			// another video address is loading.
			if (mLoadingBar.isShown()) {
				return;
			}
			mLoadingBar.setVisibility(View.VISIBLE);
			// PlayData is cleared and given the tapped video's vid before the address lookup
			// starts. The GET_VIDEO_URL reply then starts the player with PlayData.getUrl().
			PlayData.clear();
			mVid = searchChannel.videoList.get(position).vid;
			PlayData.setid(mVid);
			PlayData.setVid(mVid);
			getVideoUrl(GET_VIDEO_URL);
		}
	};
	private OnScrollListener scrollListener = new OnScrollListener() {
		// Set by a fling and cleared by a touch scroll. SCROLL_STATE_IDLE leaves it unchanged, so
		// onScroll calls after a fling has settled still reach fetchStart.
		boolean isFlinging = false;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
				LogOutput.log(TAG,
						"SearchResultActivity..onScrollStateChanged()"
								+ scrollState);
				isFlinging = true;

			} else if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
				isFlinging = false;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			LogOutput.log(TAG, "SearchResultActivity.onScroll()"
							+ totalItemCount);
            if (isFlinging) {
                // Paging stays allowed while the list has 600 rows or fewer. Beyond that, it is
                // allowed only while the view ends before nowSize - 3. Example with 620 rows and
                // nowSize 620: first 600 and visible 15 give 615 < 617 and go on; first 603 gives
                // 618 and shows the maximum-reached toast.
                if (visibleItemCount == 0 || totalItemCount <= 600
                        || firstVisibleItem + visibleItemCount < searchChannel.nowSize - 3) {
                    fetchStart(firstVisibleItem, visibleItemCount);
                } else {
                    showToast(getString(R.string.reache_search_result_max));
                }
            }
			
		}

		private void fetchStart(int firstVisibleItem, int visibleItemCount) {
			LogOutput.log(TAG,
					"SearchResultActivity..fetchStart()");
            // With nothing loaded there is no page to extend, because the first page comes only
            // from GO_SEAECH.
            if (searchChannel.nowSize == 0)
                return;
            SearchResultActivity.this.firstVisibleItem = firstVisibleItem;
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            fetchNextPage(lastVisibleItem);
        }
    };
	/**
	 * While true, suggestion replies are dropped. GO_SEAECH sets it, and it is cleared by
	 * SEARCH_FAIL, SEARCH_SUCCESS2 or SEARCH_FAIL2.
	 */
	private boolean isSuggestClicked;
    
    /**
     * Search icon drawn at the left of an empty box. isSokuShow records whether it is currently
     * set, so that typing does not reset the drawables on every key.
     */
    private Drawable drawableSoku;
    private boolean isSokuShow = true;
    /**
     * 处理所有handler的地方
     */
    Handler handler = new Handler(){
		// Every exception thrown while handling a message is caught and logged, so one bad reply
		// does not end the activity.
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
			
			// Message codes come in pairs of success and failure: SEARCH_SUCCESS/SEARCH_FAIL for the
			// first request (GO_SEAECH or next page), SEARCH_SUCCESS2/SEARCH_FAIL2 for the video
			// list, and SEARCH_SUGGEST_SUCCESS/SEARCH_SUGGEST_FAIL for keyword suggestions.
			switch ( msg.what ){
    			// Ignored while a search is running. searching is cleared by SEARCH_SUCCESS2 or by
    			// either button of the network dialog. Otherwise all paging state is reset, and
    			// the first request goes to the shows address, whose reply is SEARCH_SUCCESS.
    			case GO_SEAECH :
    				   if( !searching ){
                           isFetechNext = false;
                           // setText fires the TextWatcher. The text then equals word from index
                           // 0, so isSameWord becomes true and no suggestion request is made for
                           // the searched word.
                           searchBox.setText(word);
                           Editable etext = searchBox.getText();
                           Selection.setSelection(etext, etext.length());
                           searchBox.clearComposingText();
                           mLoadingBar.setVisibility(View.VISIBLE);
                                mLoadingBar.setVisibility(View.VISIBLE);
                                searchChannel.videoList.clear();
                                searchChannel.nowSize = 0;
                                searchChannel.nowPage = 0;
                                searchChannel.url = UrlContainer
                                        .getSearchShowsForPhoneURL(word);
                                channelTask = new HttpRequestTask(
                                        searchChannel.nextPage());
                                channelTask.setSuccess(UrlContainer.SEARCH_SUCCESS);
                                channelTask.setFail(UrlContainer.SEARCH_FAIL);
                                channelTask.execute(handler);
                                searching = true;
                                // A suggestion reply that arrives during the search is dropped.
                                isSuggestClicked = true;
                                hideKeyboard();
                                if(mSuggestList.getVisibility() == View.VISIBLE ){
                                	mSuggestList.setVisibility(View.INVISIBLE);
                                }
                                mListView.setVisibility(View.VISIBLE);
                                searchBox.clearFocus();
                                isSuggestItemClicked = false;
                            }
    				   break;
    			// The player starts only if the loading bar set by the item tap is still shown. If
    			// it was hidden in the meantime, for example by the back key, the address is
    			// dropped.
    			case GET_VIDEO_URL:
                    if (mLoadingBar.isShown()) {
                        mLoadingBar.setVisibility(View.GONE);
                    } else {
                        break;
    				}
                    F.startPlayer(SearchResultActivity.this, PlayData.getUrl());
                    break;
    			// Both new searches and next pages land here. The shows reply is parsed into
    			// searchChannel before the video list is requested.
    			case UrlContainer.SEARCH_SUCCESS:
    				    ParseJson parseJson = new ParseJson((String) msg.obj,
                                searchChannel);
                        parseJson.parseSearchResult();
                      
                        searchVideos();
                    break;
    			// When the device is online, a failed shows request does not stop the search and
    			// the video list is still requested. Offline, the retry dialog opens instead.
    			case UrlContainer.SEARCH_FAIL:
			        isFetechNext = false;
			        isSuggestClicked = false;
			        mLoadingBar.setVisibility(View.GONE);
			        try {
                        if (F.hasInternet(SearchResultActivity.this)) {
                            searchVideos();
                        } else {
                            showDialog(DLG_NETWORK_ERROR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
    			// A reply that arrives after a search has started is discarded, so suggestions do
    			// not cover fresh results. An empty result keeps the previous adapter, but the
    			// suggestion list is still brought to the front.
    			case UrlContainer.SEARCH_SUGGEST_SUCCESS:
    				if(isSuggestClicked)
    					break;
    				ParseJson parseJson1 = new ParseJson((String)msg.obj);
    				String[] result = parseJson1.parseAutoSuggestWords();
    				if(result.length>0){
	    				ArrayAdapter<String> adapter = 
	    					new ArrayAdapter<String>(SearchResultActivity.this, R.layout.simple_dropdown_item_1line, result); 
	    				mSuggestList.setAdapter(adapter);
    				}
    				onSearchSuggestSuccess();
    				mAutoSuggestTask = null;
    				break;
    			case UrlContainer.SEARCH_SUGGEST_FAIL:
    				if(isSuggestClicked)
    					break;
    				mAutoSuggestTask = null;
    				LogOutput.log(TAG, "SearchInputActivity.handler.new Handler() {...}SearchInputActivity.handler.new Handler() {...}.handleMessage()");
    				break;
    			// Clearing isFetching lets scrolling ask for the next page. For a next page,
    			// nowSize takes the new list size and the no-results tip is left alone. For a new
    			// search, an empty list shows the tip, and nowSize 0 stops fetchStart from paging.
    			case UrlContainer.SEARCH_SUCCESS2:
    				searchChannel.isFetching = false;
    				ParseJson videosParser = new ParseJson((String) msg.obj,searchChannel);
    		        videosParser.parseSearchVideosResult();
    		        mLoadingBar.setVisibility(View.GONE);
    	            if (isFetechNext) {
                        searchChannel.nowSize = searchChannel.videoList.size();
    	                isFetechNext = false;
    	            } else if (searchChannel.videoList.size() == 0) {
                        searchChannel.nowSize = 0;
    	                without_related_tips_ref.setVisibility(View.VISIBLE);
    	            } else{
    	            	without_related_tips_ref.setVisibility(View.GONE);
                        searchChannel.nowSize = searchChannel.videoList.size();
    	            }
    	            searching = false;
    	            isSuggestClicked = false;
    	            
    	            TextView tv = (TextView) findViewById(R.id.search_result_title);
    	            // The title shows the quoted keyword followed by totalVideo as parsed from the
    	            // reply.
    	            tv.setText("\"" + word + "\" " + searchChannel.totalVideo + getString(R.string.search_result));
    	            listViewAdapter.notifyDataSetChanged();
    				break;
    			// Unlike SEARCH_FAIL, the network is not checked and the dialog always opens.
    			// searching stays true until one of the dialog's buttons is pressed.
    			case UrlContainer.SEARCH_FAIL2:
			        isFetechNext = false;
			        isSuggestClicked = false;
			        mLoadingBar.setVisibility(View.GONE);
    				
    				try {
                        showDialog(DLG_NETWORK_ERROR);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
    				break;
    			}
			} catch (Exception e) {
				LogOutput.err(TAG, "SearchResultActivity.handler.new Handler() {...}.handleMessage()"+e);
			}
		};

        // Switches url to the video list address for word and requests nowPage(); the reply is
        // SEARCH_SUCCESS2 or SEARCH_FAIL2. searching is set here as well, because SEARCH_FAIL and
        // next-page loads reach this code without passing through GO_SEAECH.
        private void searchVideos() {
            searchChannel.url = UrlContainer.getSearchVideosForPhoneURL(word);
            channelTask = new HttpRequestTask(
                    searchChannel.nowPage());
            channelTask.setSuccess(UrlContainer.SEARCH_SUCCESS2);
            channelTask.setFail(UrlContainer.SEARCH_FAIL2);
            channelTask.execute(handler);
            searching = true;
            isSuggestItemClicked = false;
        };
    };

    /** 执行到这里的时候,Activity被创建的时候,进行布局和初始化数据  */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
			super.onCreate(savedInstanceState);
            setContentView(R.layout.search_result);
            // This ProgressDialog is separate from the one that onCreateDialog builds for
            // DLG_LOADING.
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.info_loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            mLoadingBar = (ProgressBar) findViewById(R.id.loading_bar);
            mListView = (ListView) findViewById(R.id.search_result_listview);
            mListView.setOnItemClickListener(listItemClickListener);
            mListView.setOnScrollListener(scrollListener);
            // The adapter gets the same searchChannel, so the handler's parse calls fill its data
            // and notifyDataSetChanged redraws it.
            listViewAdapter = new ListViewAdapter(this, mListView, searchChannel);
            mListView.setAdapter(listViewAdapter);
            without_related_tips_ref = findViewById(R.id.without_related_tips_ref);
            searching = false;
            ImageButton button = (ImageButton) findViewById(R.id.button_back);
            
            button.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            btn_search = (ImageButton) findViewById(R.id.search_button);
            // When voice input is available, the button starts with the voice image, because the
            // box is still empty at this point.
            if (SearchInputActivity.isVoiceSearchPresent) {
        		mVoiceSearch = new VoiceSearch(this);
        		btn_search.setBackgroundResource(R.drawable.btn_voice_search);
        	}
			btn_search.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With an empty box the button starts voice recognition, whose result arrives
					// in onActivityResult. Otherwise it searches the typed text from the first
					// page.
					if (isVoiceSearchState()) {
						mVoiceSearch.startVoiceRecognitionActivity();
					} else {
						word = searchBox.getText().toString().trim();
						if(word ==null||"".equals(word.trim())){
	                		   showToast(getString(R.string.keyword_null));
	                	   	} else {
		                        pg = 1;
		                        F.sendMessage(GO_SEAECH, handler);
	                    }
					}
				}
			});
			mSuggestList = (ListView)findViewById(R.id.suggest_list);
			mSuggestList.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					searchBox.clearComposingText();
					// Set before setText so that the TextWatcher skips the suggestion request for
					// the chosen word. goSearch then starts the search.
					isSuggestItemClicked = true;
					searchBox.setText(""+parent.getItemAtPosition(position));
					Editable spannable = searchBox.getText();
	                Selection.setSelection(spannable, spannable.length());
	                goSearch();
				}
			});
			// searchBox is created here, and the GO_SEAECH handling writes into it, so this call
			// has to come before the send below.
			initSearchBox();
			
			ImageButton btn_change_view = (ImageButton) findViewById(R.id.search_change);
			btn_change_view.setVisibility(View.GONE);

            searchChannel.videoList.clear();
            searchChannel.nowSize = 0;
            Intent intent = getIntent();
            // The caller passes the keyword in the "keyword" extra. Without extras this throws,
            // the catch below logs it, and no search starts.
            word = intent.getExtras().getString("keyword");
            pg = 1;
            F.sendMessage(GO_SEAECH, handler);
            
		} catch (Exception e) {
			LogOutput.err(TAG, "oncreat Exception" + e);
		}
    }
    
    private void initSearchBox() {
        searchBox = (AutoCompleteTextView)findViewById(R.id.editText_Search);
        searchBox.setFocusable(true);
        searchBox.setFocusableInTouchMode(true);
        searchBox.clearFocus();
        searchBox.setOnEditorActionListener(new OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            	boolean handled = false;
            	LogOutput.log(TAG,"SearchResultActivity.onCreate(...).new OnEditorActionListener() {...}SearchResultActivity.onCreate(...).new OnEditorActionListener() {...}.onEditorAction()");
            	// While the box still holds the current keyword, the action returns false and no
            	// search is started again.
            	if(isSameWord){
	            	handled = false;
            	} else if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            		word = searchBox.getText().toString().trim();
            		if(word ==null || "".equals(word)){
                		   showToast(getString(R.string.keyword_null));
                	   } else {
                            searchChannel.videoList.clear();
                            searchChannel.nowSize = 0;
                            pg = 1;
                            if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            }
                            F.sendMessage(GO_SEAECH, handler);
                        }
            		// The action is consumed for both search and Enter even when the keyword is
            		// empty, so in that case the only effect is the toast.
            		handled = true;
                 }
            	return handled;
            }
        });
        drawableSoku = getResources().getDrawable(R.drawable.soku);
        searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
            	// Example with word "cat": typing the last letter into "ca" gives s="cat" with
            	// start 2, so isSameWord stays false. The handler's setText(word) replaces the
            	// text from start 0 and sets it true.
            	isSameWord = word.equals(s+"")&&start==0;
            	
            	
            	LogOutput.log(TAG,"SearchResultActivity.onCreate(...).new TextWatcher() {...}"+isSameWord+"SearchResultActivity.onTextChanged()"+s+","+start+","+before+","+count);
            	// An emptied box restores the voice button (when voice input is present) and the
            	// search icon, and closes the dropdown.
            	if (s.length() == 0){
            		if (SearchInputActivity.isVoiceSearchPresent) {
                		btn_search.setBackgroundResource(R.drawable.btn_voice_search);
                	}
					searchBox.setCompoundDrawablesWithIntrinsicBounds(drawableSoku, null, null, null);
					isSokuShow = true;
					searchBox.dismissDropDown();
				} else {
					// Text made only of spaces returns early, leaving the button, the icon and the
					// suggestions as they were.
					if (s.toString().trim().length() == 0)
						return;
					btn_search.setBackgroundResource(R.drawable.search_button);
					if(isSokuShow){
						searchBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						isSokuShow = false;
					}
					// Suggestions are requested only for text typed by the user, not for the
					// searched word or a chosen suggestion.
					if(!isSameWord && !isSuggestItemClicked){
						getSuggestDropDown(s);
					}
                }
            	
            }
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            	LogOutput.log(TAG,"SearchResultActivity.onCreate(...).new TextWatcher() {...}"+s+"SearchResultActivity.onCreate(...).new TextWatcher() {...}.beforeTextChanged()");
            	
            }
            public void afterTextChanged(Editable s) {
            	LogOutput.log(TAG,"SearchResultActivity.onCreate(...).new TextWatcher() {...}SearchResultActivity.onCreate(...).new TextWatcher() {...}.afterTextChanged()");
            }
        });
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only VOICE_RECOGNITION_REQUEST_CODE with RESULT_OK is handled. The first recognition
		// result becomes the search text.
		if (requestCode == VoiceSearch.VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Search with the first recognition result
            if (thingsYouSaid != null && !thingsYouSaid.isEmpty()) {
                searchBox.setText(thingsYouSaid.get(0));
                goSearch();
            }
        }
    	super.onActivityResult(requestCode, resultCode, data);
	}
    
    
    
    /**
     * Any pending suggestion request is cancelled first, so only the latest text's request stays
     * outstanding. Its reply comes to the handler as SEARCH_SUGGEST_SUCCESS or
     * SEARCH_SUGGEST_FAIL, and 10 is passed to the URL builder along with the text.
     */
    protected void getSuggestDropDown(CharSequence s) {
		LogOutput.log(TAG, "SearchResultActivity.getSuggestDropDown("+s+")");
		cleanAutoSuggestTask();
		mAutoSuggestTask = new HttpRequestTask(UrlContainer.getSearchKeywordSuggestUrl(s+"", 10),"GET");
		mAutoSuggestTask.setSuccess(UrlContainer.SEARCH_SUGGEST_SUCCESS);
		mAutoSuggestTask.setFail(UrlContainer.SEARCH_SUGGEST_FAIL);
		mAutoSuggestTask.execute(handler);
	}

	/**
	 * A task that is already cancelled keeps its reference. Otherwise the task is cancelled with
	 * cancel(true) and the field is set to null.
	 */
	private void cleanAutoSuggestTask() {
        if (mAutoSuggestTask != null && !mAutoSuggestTask.isCancelled()) {
            mAutoSuggestTask.cancel(true);
            mAutoSuggestTask = null;
        }
    }

    /**
     * Only a pending suggestion request is stopped here; search and page tasks are not cancelled.
     */
    protected void onDestroy() {
        cleanAutoSuggestTask();
        super.onDestroy();
    }

    public void showToast(String text) {
        Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setMargin(0, 0);
        toast.show();
    }
    /**
     * Loads more only when no page is in flight, the view is within 3 rows of the loaded end, and
     * both nowSize and nowPage * 30 are below totalVideo. Example: nowSize 30, nowPage 1,
     * totalVideo 75 and lastVisibleItem 28 pass, since 28 >= 27, 30 < 75 and 30 < 75.
     */
    public void fetchNextPage(int lastVisibleItem) {
        if (!searchChannel.isFetching
                && lastVisibleItem >= searchChannel.nowSize - 3
                && searchChannel.nowSize < searchChannel.totalVideo
                && searchChannel.nowPage * 30 < searchChannel.totalVideo) {
            fetchNextPage();
        }
    }
    private void fetchNextPage() {
        // isFetechNext makes SEARCH_SUCCESS2 treat the reply as an added page, so the no-results
        // tip stays as it is.
        isFetechNext = true;
        LogOutput.log(TAG, "SearchResultActivity.fetchNextPage()");
        mLoadingBar.setVisibility(View.VISIBLE);
        // searchVideos left the video address in url; the next page starts from the shows again.
        searchChannel.url = UrlContainer.getSearchShowsForPhoneURL(word);
        channelTask = new HttpRequestTask(searchChannel.nextPage());
        channelTask.setSuccess(UrlContainer.SEARCH_SUCCESS);
        channelTask.setFail(UrlContainer.SEARCH_FAIL);
        channelTask.execute(handler);
        // isFetching stays set until a SEARCH_SUCCESS2 message, the back key or cancelling the retry
        // dialog clears it, which blocks overlapping page loads.
        searchChannel.isFetching = true;
    }
    /**
     * 点击返回键时会停止加载
     */
    @Override
    public void onBackPressed() {
        // Hiding the bar also makes a pending GET_VIDEO_URL reply be ignored. Clearing the flags
        // lets the next scroll request a page again.
        if (mLoadingBar.isShown())
            mLoadingBar.setVisibility(View.GONE);
        if (isFetechNext)
            isFetechNext = false;
        if (searchChannel.isFetching)
            searchChannel.isFetching = false;
        super.onBackPressed();
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        switch (id) {
        case DLG_LOADING:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.info_loading));
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            return progressDialog;
        case DLG_NETWORK_ERROR:
            alertDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.network_not_stable)
                    .setPositiveButton(R.string.try_again,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	// searching is cleared first so that GO_SEAECH runs, which restarts
                        	// the whole search from the first page.
                        	searching=false;
                        	F.sendMessage(GO_SEAECH,handler);
                        }
                    })
                    .setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                        	searching=false;
                        	// A failed next page is asked for again by the next scroll.
                        	if (searchChannel.isFetching) {
                        		searchChannel.isFetching = false;
                        		searchChannel.nowPage--;
                        	}
                        }
                    }).create();
            return alertDialog;
        }
        return null;
    }
  
    /**
     * returnID is passed to TaskGetVideoUrl together with the handler, whose GET_VIDEO_URL case
     * starts the player.
     */
    public void getVideoUrl(int returnID) {
        boolean hasInternet = F.hasInternet(this);
        // Without a connection no task is started, so the loading bar is hidden here.
        if (hasInternet) {
            new TaskGetVideoUrl(returnID).execute(handler);
        } else {
            mLoadingBar.setVisibility(View.GONE);
        }
    }  

    /**
     * Puts the suggestion list in front by hiding the results. GO_SEAECH reverses this when the
     * next search starts.
     */
    private void onSearchSuggestSuccess(){
    	if(mSuggestList.getVisibility() != View.VISIBLE){
    		mSuggestList.setVisibility(View.VISIBLE);
    	}
    	if (mListView.getVisibility() == View.VISIBLE) {
            mListView.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The search key searches the box text and is still passed on to the default handling.
    	if(keyCode == KeyEvent.KEYCODE_SEARCH){
    		goSearch();
    	}
    	return super.onKeyDown(keyCode, event);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Keeps the box unfocused on return, so the keyboard and the suggestions do not open by
    	// themselves.
    	searchBox.clearFocus();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }

    private void hideKeyboard() {
		// The keyboard is hidden only when the box has focus, using the box's window token.
		if (searchBox.isFocused()) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
    /**
     * Unlike the editor action, this does not check isSameWord, and it leaves clearing the list to
     * the GO_SEAECH case.
     */
    public void goSearch(){
		word = searchBox.getText().toString().trim();
		if(word ==null||"".equals(word)){
	   		showToast(getString(R.string.keyword_null));
	   	} else {
	   		F.sendMessage(GO_SEAECH,handler);
		}
    }
    
    /**
	 * 判断是否处于语音搜索状态，只有创建了VoiceSearch对象且搜索框内无文字，才是语音搜索状态
	 */
	private boolean isVoiceSearchState() {
		// Text made only of spaces counts as empty, so the button then starts voice input.
		return (SearchInputActivity.isVoiceSearchPresent && TextUtils
				.isEmpty(searchBox.getText().toString().trim()));
	}
}
