/*
 * Search entry screen: a text box that fetches keyword suggestions over HTTP as the user types, a
 * two-column grid of hot search words, and voice input when a recognizer is present. Every search
 * path (button, keyboard action, search key, suggestion tap, hot-word tap, voice result) puts the
 * keyword into the static word and posts GO_SEAECH to the handler, which opens
 * SearchResultActivity with it under "keyword". The handler also receives the outcome codes of the
 * hot-word and suggestion requests, parsing the JSON string in msg.obj. Hot words live in a static
 * list so they are fetched at most once while a fetch is pending or has succeeded.
 */
package com.youku.search;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.youku.http.HttpRequestTask;
import com.youku.http.ParseJson;
import com.youku.statistics.UrlContainer;
import com.youku.ui.R;
import com.youku.util.F;
import com.youku.util.LogOutput;
import com.youku.util.PixAndDipUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SearchInputActivity extends Activity {
    public static final String TAG = "SearchInputActivity";
    private ImageButton btn_search;// 搜索按钮
    /**
     * Runs on the UI thread. It receives search requests, hot-word results (HOTWORDS_SUCCESS,
     * HOTWORDS_FAIL) and suggestion results (SEARCH_SUGGEST_SUCCESS, SEARCH_SUGGEST_FAIL).
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // word was set just before this message by goSearch or a hot-word tap; resetting
            // isSuggestItemClicked lets typing fetch suggestions again after the result screen is
            // left.
            case GO_SEAECH:
                Bundle bundle = new Bundle();
                bundle.putString("keyword", word);

                Intent mIntent = new Intent();
                mIntent.putExtras(bundle);
                mIntent.setClass(SearchInputActivity.this, SearchResultActivity.class);
                hideKeyboard();
                searchBox.clearFocus();
                isSuggestItemClicked = false;
                startActivity(mIntent);
                break;
            case UrlContainer.HOTWORDS_SUCCESS:// 热门搜索词获取成功
                ParseJson parseJson = new ParseJson((String) msg.obj);
                parseJson.parseHotWords();
                // The grid adapter reads its items from the static hotSearch list each time a cell
                // is bound.
                mGrid = (GridView) findViewById(R.id.gridView_hot);
                mGrid.setNumColumns(2);
                mGrid.setAdapter(new AppsAdapter());
                break;
            case UrlContainer.HOTWORDS_FAIL:// 热门搜索词获取失败
                // Dropping the empty list lets the next opening ask again.
                hotSearch = null;
                break;
            case UrlContainer.SEARCH_SUGGEST_SUCCESS:// 联想词获取成功
                ParseJson parseJsonSuggest = new ParseJson((String) msg.obj);
                String[] result = parseJsonSuggest.parseAutoSuggestWords();
                // The suggestion adapter is replaced only for a non-empty result; otherwise the
                // earlier suggestions stay, but the list is still shown and the grid hidden.
                if (result.length > 0)
                    mSuggestList.setAdapter(new ArrayAdapter<String>(SearchInputActivity.this, R.layout.simple_dropdown_item_1line, result));
                if (mSuggestList.getVisibility() != View.VISIBLE) {
                    mSuggestList.setVisibility(View.VISIBLE);
                }
                if (mGrid != null && mGrid.getVisibility() == View.VISIBLE) {
                    mGrid.setVisibility(View.INVISIBLE);
                }

                // Clearing the finished task means cleanAutoSuggestTask has nothing to cancel on
                // the next keystroke.
                mAutoSuggestTask = null;
                break;
            case UrlContainer.SEARCH_SUGGEST_FAIL:// 联想词获取失败
                mAutoSuggestTask = null;
                LogOutput.log(TAG, "SearchInputActivity.handler." + "new Handler() {...}.handleMessage()");
                break;
            }
        };
    };

    /**
     * Cancels a pending suggestion request so only the newest typed text produces suggestions; the
     * reference is dropped only when a cancel was issued here.
     */
    private void cleanAutoSuggestTask() {
        if (mAutoSuggestTask != null && !mAutoSuggestTask.isCancelled()) {
            mAutoSuggestTask.cancel(true);
            mAutoSuggestTask = null;
        }
    }

    private HttpRequestTask mAutoSuggestTask = null;
    /**
     * Set just before a suggestion's text is written into the box so the resulting text change
     * does not start another suggestion request.
     */
    private boolean isSuggestItemClicked = false;
    /**
     * 搜索输入框
     */
    AutoCompleteTextView searchBox;

    /**
     * 用于显示热门搜索词
     */
    GridView mGrid;
    /**
     * Static fields are shared by every instance in the process. Because hotSearch is static, hot
     * words are fetched once per process, once a fetch succeeds.
     */
    public static int pg = 0;
    /**
     * Keyword handed from goSearch or a hot-word tap to the GO_SEAECH handler case.
     */
    public static String word;
    public static ArrayList<String> hotSearch;
    ProgressDialog dialog;
    HttpRequestTask hotWordsTask;
    /**
     * Set true in onCreate once a recognizer is found and never reset here, so it lasts for the
     * process.
     */
    public static boolean isVoiceSearchPresent = false;
    private ListView mSuggestList;
    private VoiceSearch mVoiceSearch;

    public static final int GO_SEAECH = 10;
    private Drawable drawableSoku;
    /**
     * Tracks whether the search icon is shown inside the box, so it is removed only once per
     * non-empty stretch of text.
     */
    private boolean isSokuShow = true;

    @Override
    protected void onDestroy() {
        // Cancels any pending suggestion request as the screen is destroyed.
        cleanAutoSuggestTask();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is caught and logged, and the activity keeps running.
        try {
            setContentView(R.layout.search_input);
            mVoiceSearch = new VoiceSearch(this);
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.info_loading));
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            ImageButton btn_back = (ImageButton) findViewById(R.id.button_back);
            btn_back.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            btn_search = (ImageButton) findViewById(R.id.search_button);
            // With a recognizer present, the search button shows the voice look and, while the box
            // is empty, starts voice input instead of searching.
            if (mVoiceSearch.isVoiceSearchPresent()) {
                btn_search.setBackgroundResource(R.drawable.btn_voice_search);
                isVoiceSearchPresent = true;
            }
            btn_search.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (isVoiceSearchState()) {
                        mVoiceSearch.startVoiceRecognitionActivity();
                    } else {
                        goSearch();
                    }
                }
            });
            mSuggestList = (ListView) findViewById(R.id.suggest_list);
            mSuggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The flag is raised before setText so the text watcher skips the suggestion
                    // request this change would otherwise start.
                    searchBox.clearComposingText();
                    isSuggestItemClicked = true;
                    searchBox.setText(parent.getItemAtPosition(position) + "");
                    Editable spannable = searchBox.getText();
                    // Moves the cursor to the end of the inserted suggestion.
                    Selection.setSelection(spannable, spannable.length());
                    goSearch();
                }

            });
            initSearchBox();
        } catch (Exception e) {
            LogOutput.err("", "");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 语音识别返回结果
        if (requestCode == VoiceSearch.VOICE_RECOGNITION_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // This key is the recognizer's result list, ordered with the most likely match
                // first, so the first entry becomes the query.
                ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");

                if ((matches != null) && (!matches.isEmpty())) {
                    searchBox.setText(matches.get(0));
                    goSearch();
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化Search输入框
     */
    private void initSearchBox() {
        searchBox = (AutoCompleteTextView) findViewById(R.id.editText_Search);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean result = false;
                // Handles the keyboard's search action or an Enter key; returning true consumes
                // it.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (event != null) {
                        int keyCode = event.getKeyCode();
                    }
                    // With a key event, only the key-down searches, so one Enter press (down and
                    // up) does not search twice.
                    if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                        goSearch();
                    }
                    result = true;
                }
                return result;
            }
        });
        searchBox.setFocusable(true);
        searchBox.setFocusableInTouchMode(true);

        // Hot words are requested only when none are held. Otherwise the held list is shown by
        // sending HOTWORDS_SUCCESS locally.
        if (hotSearch == null) {

            // An empty list is stored before the request is sent, so reopening the screen while
            // the fetch is pending does not send a second request.
            hotSearch = new ArrayList<String>();

            hotWordsTask = new HttpRequestTask(UrlContainer.getHotWordsURL());
            hotWordsTask.setSuccess(UrlContainer.HOTWORDS_SUCCESS);
            hotWordsTask.setFail(UrlContainer.HOTWORDS_FAIL);
            hotWordsTask.execute(handler);

        } else {
            F.sendMessage(UrlContainer.HOTWORDS_SUCCESS, handler);
        }

        // Toggles the soft keyboard one second after setup on the timer's own thread, then cancels
        // the timer so the thread ends.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) searchBox.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                timer.cancel();
            }
        }, 1000);
        drawableSoku = getResources().getDrawable(R.drawable.soku);
        searchBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text restores the voice button look (when a recognizer exists) and the
                // search icon; whitespace-only text matches neither branch and changes nothing.
                if (s.length() == 0) {
                    if (isVoiceSearchPresent) {
                        btn_search.setBackgroundResource(R.drawable.btn_voice_search);
                    }
                    searchBox.setCompoundDrawablesWithIntrinsicBounds(drawableSoku, null, null, null);
                    isSokuShow = true;
                } else if (s.toString().trim().length() != 0) {
                    // Any text with a non-blank character switches the button to plain search and
                    // hides the icon once.
                    btn_search.setBackgroundResource(R.drawable.search_button);

                    if (isSokuShow) {
                        searchBox.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                        isSokuShow = false;
                    }
                    if (!isSuggestItemClicked) {
                        getSuggestDropDown(s);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    protected void getSuggestDropDown(CharSequence s) {
        cleanAutoSuggestTask();
        // Each request uses the box's current text; the previous one is cancelled first so older
        // replies are not shown.
        mAutoSuggestTask = new HttpRequestTask(UrlContainer.getSearchKeywordSuggestUrl(s + "", 10), "GET");
        mAutoSuggestTask.setSuccess(UrlContainer.SEARCH_SUGGEST_SUCCESS);
        mAutoSuggestTask.setFail(UrlContainer.SEARCH_SUGGEST_FAIL);
        mAutoSuggestTask.execute(handler);
    }

    /**
     * Items come from the static hotSearch list, read at bind time; tapping one stores it in word
     * and posts GO_SEAECH.
     */
    public class AppsAdapter extends BaseAdapter {
        public View getView(final int position, View convertView, ViewGroup parent) {
            TextView button;
            if (convertView == null) {
                button = new TextView(SearchInputActivity.this);
            } else {
                button = (TextView) convertView;
            }

            button.setSingleLine();
            button.setTextSize(18);
            button.setPadding(PixAndDipUtil.dip2px(10), PixAndDipUtil.dip2px(10), 0, PixAndDipUtil.dip2px(10));
            button.setText(hotSearch.get(position));
            button.setEllipsize(TextUtils.TruncateAt.END);
            // Long hot words are cut to seven ems with an ellipsis at the end, keeping each of the
            // two columns to a single line.
            button.setMaxEms(7);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // position is captured as final so each recycled cell's listener searches the
                    // word it currently displays.
                    word = hotSearch.get(position);
                    F.sendMessage(GO_SEAECH, handler);
                }
            });
            return button;
        }

        public final int getCount() {
            return hotSearch.size();
        }

        public final Object getItem(int position) {
            return hotSearch.get(position);
        }

        public final long getItemId(int position) {
            return position;
        }

    }

    public void showToast(String info) {
        // Uses the application context, so the toast does not hold this activity.
        Toast toast = Toast.makeText(this.getApplicationContext(), info, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setMargin(0, 0);
        toast.show();
    }

    /**
     * 隐藏输入法
     */
    private void hideKeyboard() {
        if (searchBox.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBox.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware search key starts a search, then default key handling still runs.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            goSearch();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onBackPressed() {
        // With suggestions shown and the grid built, back swaps to the hot-word grid instead of
        // closing; the next back closes.
        if (mSuggestList.getVisibility() == View.VISIBLE && mGrid != null) {
            mGrid.setVisibility(View.VISIBLE);
            mSuggestList.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }

    }

    public void goSearch() {
        word = searchBox.getText().toString().trim();
        // trim leaves blank input empty, so whitespace-only text shows the empty-keyword toast
        // instead of searching.
        if (word == null || "".equals(word)) {
            showToast(getString(R.string.keyword_null));
        } else {
            F.sendMessage(GO_SEAECH, handler);
        }
    }

    /**
     * 根据文本框的内容 判断当前是语音搜索（true）还是普通搜索（false）
     * 
     * @return
     */
    private boolean isVoiceSearchState() {
        // Voice mode applies only when a recognizer exists and the box holds nothing but
        // whitespace.
        if (isVoiceSearchPresent && TextUtils.isEmpty(searchBox.getText().toString().trim())) {
            return true;
        } else {
            return false;
        }

    }
}
