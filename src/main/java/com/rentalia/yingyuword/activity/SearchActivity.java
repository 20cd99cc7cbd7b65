/*
 * Runs a search screen for English words and Chinese terms. A ViewFlipper switches among empty,
 * history, Chinese-match, loading, result and error panels, and the STATE_ constants double as its
 * child indexes. A search can start from the IME search action, the search button, a history row
 * or a word tag inside a Chinese match; each one shows the loading panel and calls searchWord,
 * which picks an English or a Chinese request from the first character of the typed text. Requests
 * are RxJava chains signed with an MD5 of the word plus a secret, and they can save the query to
 * SearchHistory before the UI updates. History and Chinese results refill shared lists that the
 * two inner adapters read directly, and each request kind keeps its own Disposable so a new
 * request cancels the last one of that kind.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.internal.FlowLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import okhttp3.ResponseBody;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.dictdb.DictQuery;
import com.rentalia.yingyuword.entity.EngCnCiXing;
import com.rentalia.yingyuword.entity.EngCnDictInfo;
import com.rentalia.yingyuword.entity.EngCnJieShi;
import com.rentalia.yingyuword.entity.WordDetailNetworkInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.SearchChineseResp;
import com.rentalia.yingyuword.provider.SearchHistory;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.ItemClickListener;
import com.rentalia.yingyuword.view.WordDetailView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    /**
     * showState passes these values straight to ViewFlipper.setDisplayedChild, so their order must
     * match the order of the flipper's children in the layout.
     */
    private static final int STATE_EMPTY = 0;
    private static final int STATE_HISTORY = 1;
    private static final int STATE_AUTO_COMPLETE = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_RESULT = 4;
    private static final int STATE_ERROR = 5;
    private static final int PAGE_LIMIT = 50;

    /**
     * initViews sets this layout's height to half the screen height.
     */
    @BindView(R.id.top_layout)
    public FrameLayout mTopLayout;
    @BindView(R.id.top_image)
    public ImageView mTopImage;
    @BindView(R.id.button_close_ad)
    public ImageView mImageCloseAds;
    @BindView(R.id.edit_search_input)
    public EditText mEditSearchInput;
    @BindView(R.id.edit_search_clear)
    public View mEditSearchClear;
    @BindView(R.id.btn_back)
    public View mBtnBack;
    @BindView(R.id.search_btn)
    public Button mSearchBtn;
    @BindView(R.id.search_history_list)
    public RecyclerView mHistoryListView;
    @BindView(R.id.search_viewflipper)
    public ViewFlipper mViewFlipper;
    @BindView(R.id.search_result_word_view)
    public WordDetailView mWordDetailView;
    @BindView(R.id.search_auto_complete_list)
    public RecyclerView mAutoCompleteListView;
    @BindView(R.id.word_loading_view)
    public ImageView mSearchLoadingView;
    @BindView(R.id.search_clear_history_text)
    public View mHistoryClear;
    @BindView(R.id.ads_container)
    public FrameLayout mAdsContainer;

    /**
     * Taken from the loading view's background in initViews. showState stops it on each call and
     * starts it only for STATE_LOADING.
     */
    private AnimationDrawable loadingAnimation;
    /**
     * Read from the "input_search" intent extra and put into the input field by initViews, which
     * fills the field but does not start a search.
     */
    private String initialInput;
    /**
     * Backing list for WordAdapter. loadHistory and the clear dialog change its contents in place,
     * so the adapter keeps reading the same list object.
     */
    private List<SearchHistory.HistoryItem> historyItems = new ArrayList<>();
    /**
     * Backing list for ChineseAdapter, refilled in place by a successful searchChinese.
     */
    private List<SearchChineseResp.SearchChinese> autoCompleteItems = new ArrayList<>();
    private WordAdapter historyAdapter;
    private ChineseAdapter autoCompleteAdapter;
    /**
     * Each request kind has its own handle so that starting a new request of that kind disposes
     * the previous one first.
     */
    private Disposable historySubscription;
    private Disposable searchSubscription;
    private Disposable chineseSubscription;
    /**
     * Trimmed copy of the field text, kept current by inputWatcher. searchWord reads it to choose
     * the language, so callers set the field text before searching.
     */
    private String currentInput = "";
    private TextWatcher inputWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Because of the trim, input of only spaces counts as empty: it hides the clear button
            // and shows history.
            currentInput = s.toString().trim();
            if (currentInput.length() > 0) {
                mEditSearchClear.setVisibility(View.VISIBLE);
            } else {
                mEditSearchClear.setVisibility(View.GONE);
                // Cancelling pending searches here stops a late response from replacing the
                // history panel after the field has been emptied.
                disposeSubscription(searchSubscription);
                disposeSubscription(chineseSubscription);
                loadHistory();
            }
        }
    };
    private ItemClickListener historyClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int pos) {
            if (!NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
                ToastUtils.showShortToastResId(SearchActivity.this, R.string.network_disabled);
                return;
            }
            // setText runs inputWatcher at once, so currentInput already holds this word when
            // searchWord reads it below.
            mEditSearchInput.setText(historyItems.get(pos).word);
            mEditSearchInput.setSelection(historyItems.get(pos).word.length());
            showState(STATE_LOADING);
            // Passes false so a word picked from history is not saved to history a second time.
            searchWord(historyItems.get(pos).word, false);
        }

        @Override
        public void onItemLongClick(View view, int pos) {

        }
    };
    private ItemClickListener autoCompleteClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int pos) {
            if (!NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
                ToastUtils.showShortToastResId(SearchActivity.this, R.string.network_disabled);
                return;
            }
        }

        @Override
        public void onItemLongClick(View view, int pos) {

        }
    };

    /**
     * Logs the analytics event for every editor action, but handles only IME_ACTION_SEARCH.
     * Returning true consumes the action, and false leaves other actions to the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            AnalyticsHelper.logEvent(getApplicationContext(), "search_button_click");
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // An empty query shows a hint toast and still returns true, so the keyboard's
                // search key does nothing else.
                if (TextUtils.isEmpty(currentInput.trim())) {
                    ToastUtils.showShortToastResId(SearchActivity.this, R.string.sel_search_eng_keyword);
                    return true;
                }
                if (!NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
                    ToastUtils.showShortToastResId(SearchActivity.this, R.string.network_disabled);
                    return true;
                }
                // Hides the keyboard before the loading panel appears. The query is saved to
                // history because save is true.
                toggleSoftInput(false);
                showState(STATE_LOADING);
                searchWord(currentInput.trim(), true);
                return true;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ButterKnife.bind(this);

        initialInput = getIntent().getStringExtra("input_search");
        initViews();
        // Starts on the empty panel. loadHistory moves to the history panel once stored entries
        // arrive, or stays empty if there are none.
        showState(STATE_EMPTY);
        loadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "search_resume");
    }

    /**
     * Returns false, and onPostCreate sets the translucent status bar itself.
     */
    @Override
    protected boolean useDefaultStatusBar() {
        return false;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        qiu.niorgai.StatusBarCompat.translucentStatusBar(this, true);
    }

    private void initViews() {
        // Integer division keeps the height in whole pixels, so a 1920 px screen gives a 960 px
        // top area and 1921 px gives 960 too.
        int screenHeight = ToastUtils.getScreenHeight(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                screenHeight / 2);
        mTopLayout.setLayoutParams(lp);

        mEditSearchInput.setOnEditorActionListener(editorActionListener);
        mEditSearchInput.addTextChangedListener(inputWatcher);
        // Getting focus with an empty field reloads history, so the list is fresh whenever the
        // user returns to an empty search box.
        mEditSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (TextUtils.isEmpty(mEditSearchInput.getText())) {
                        loadHistory();
                    }
                }
            }
        });
        mEditSearchInput.requestFocus();

        mViewFlipper.setDisplayedChild(STATE_EMPTY);
        // The cast requires the view's background to be an AnimationDrawable, or a
        // ClassCastException is thrown here.
        loadingAnimation = (AnimationDrawable) mSearchLoadingView.getBackground();

        mHistoryListView.setLayoutManager(new LinearLayoutManager(this));
        // Both adapters read the outer lists directly, and each gets the listener it forwards row
        // clicks to.
        historyAdapter = new WordAdapter(historyClickListener);
        mHistoryListView.setAdapter(historyAdapter);

        mAutoCompleteListView.setLayoutManager(new LinearLayoutManager(this));
        autoCompleteAdapter = new ChineseAdapter(autoCompleteClickListener);
        mAutoCompleteListView.setAdapter(autoCompleteAdapter);

        if (!TextUtils.isEmpty(initialInput)) {
            // Setting the text runs inputWatcher, which updates currentInput and shows the clear
            // button.
            mEditSearchInput.setText(initialInput);
        }
    }

    /**
     * Stopping the animation first means it runs only while the loading panel is shown. The
     * history and Chinese-match states fall back to the empty panel when their list is empty, and
     * they scroll to the top so a refilled list starts at its first row. An unknown value only
     * stops the animation and leaves the panel as it is.
     */
    private void showState(int state) {
        loadingAnimation.stop();
        switch (state) {
            case STATE_EMPTY:
                mViewFlipper.setDisplayedChild(STATE_EMPTY);
                break;
            case STATE_HISTORY:
                if (historyItems.size() > 0) {
                    mHistoryListView.scrollToPosition(0);
                    mViewFlipper.setDisplayedChild(STATE_HISTORY);
                } else {
                    mViewFlipper.setDisplayedChild(STATE_EMPTY);
                }
                break;
            case STATE_AUTO_COMPLETE:
                if (autoCompleteItems.size() > 0) {
                    mAutoCompleteListView.scrollToPosition(0);
                    mViewFlipper.setDisplayedChild(STATE_AUTO_COMPLETE);
                } else {
                    mViewFlipper.setDisplayedChild(STATE_EMPTY);
                }
                break;
            case STATE_LOADING:
                loadingAnimation.start();
                mViewFlipper.setDisplayedChild(STATE_LOADING);
                break;
            case STATE_RESULT:
                mViewFlipper.setDisplayedChild(STATE_RESULT);
                break;
            case STATE_ERROR:
                mViewFlipper.setDisplayedChild(STATE_ERROR);
                break;
        }
    }

    /**
     * Disposes any earlier history load so two loads can't race to fill the list. The result
     * replaces historyItems; a null or empty result clears the list and shows the empty panel.
     */
    private void loadHistory() {
        disposeSubscription(historySubscription);

        // Starting from just(this) with map puts the SearchHistory.getAll read inside the chain,
        // so it runs on whatever schedulers RxSchedulers' transformer applies.
        historySubscription = Observable.just(this)
                .map(new Function<Context, List<SearchHistory.HistoryItem>>() {
                    @Override
                    public List<SearchHistory.HistoryItem> apply(Context context) throws Exception {
                        return SearchHistory.getAll(context);
                    }
                }).compose(RxSchedulers.<List<SearchHistory.HistoryItem>>getSingleTransformer())
                .subscribe(new Consumer<List<SearchHistory.HistoryItem>>() {
                    @Override
                    public void accept(List<SearchHistory.HistoryItem> historyItems) throws Exception {
                        if (null != historyItems && historyItems.size() > 0) {
                            SearchActivity.this.historyItems.clear();
                            SearchActivity.this.historyItems.addAll(historyItems);
                            historyAdapter.notifyDataSetChanged();
                            showState(STATE_HISTORY);
                        } else {
                            SearchActivity.this.historyItems.clear();
                            historyAdapter.notifyDataSetChanged();
                            showState(STATE_EMPTY);
                        }
                    }
                });
    }

    @OnClick(R.id.btn_back)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.edit_search_input)
    public void onClickEditText() {
        // Tapping an empty field reloads history, for the case where it already has focus and the
        // focus listener won't fire.
        if (TextUtils.isEmpty(mEditSearchInput.getText())) {
            loadHistory();
        }
    }

    @OnClick(R.id.edit_search_clear)
    public void onClickEditClear() {
        // Setting empty text goes through inputWatcher, which cancels pending searches and reloads
        // history. Then the keyboard is toggled back on.
        mEditSearchInput.setText("");
        toggleSoftInput(true);
    }

    @OnClick(R.id.search_btn)
    public void onClickSearch() {
        AnalyticsHelper.logEvent(getApplicationContext(), "search_button_click");
        // currentInput is already trimmed by inputWatcher, so a query of only spaces is rejected
        // here.
        if (TextUtils.isEmpty(currentInput)) {
            ToastUtils.showShortToastResId(SearchActivity.this, R.string.sel_search_eng_keyword);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(SearchActivity.this)) {
            ToastUtils.showShortToastResId(SearchActivity.this, R.string.network_disabled);
            return;
        }
        toggleSoftInput(false);
        showState(STATE_LOADING);
        searchWord(currentInput, true);
    }

    @OnClick(R.id.search_clear_history_text)
    public void onClickHistoryClear() {
        AnalyticsHelper.logEvent(this, "search_clear_history_click");
        showClearHistoryDialog();
    }

    private void searchWord(String word, boolean save) {
        // The language is chosen from currentInput, not from word. Every caller sets the field
        // text first, so the two agree. "apple" goes to searchEnglish, while a Chinese term or
        // "3d" goes to searchChinese.
        if (isEnglishWord(currentInput)) {
            searchEnglish(word, save);
        } else {
            searchChinese(word, save);
        }
    }

    private void searchEnglish(final String word, final boolean saveHistory) {
        // Only the English request is disposed here; a pending Chinese request has its own handle.
        disposeSubscription(searchSubscription);
        String secret = "YOUR_APP_SECRET";
        // The signature is an MD5 hex of the word followed by the secret, with the bytes taken in
        // the platform default charset.
        String sign = SignatureUtil.md5Hex((word + secret).getBytes());
        searchSubscription = ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getWord(word, sign)
                .map(new Function<ResponseBody, WordDetailNetworkInfo>() {
                    @Override
                    public WordDetailNetworkInfo apply(ResponseBody body) throws Exception {
                        // ResponseBody.string() reads and consumes the whole body, so it can be
                        // read only once.
                        String str = body.string();
                        // parseWordDetail returns null for a non-200 status or a parse failure.
                        return parseWordDetail(str);
                    }
                }).doOnNext(new Consumer<WordDetailNetworkInfo>() {
                    @Override
                    public void accept(WordDetailNetworkInfo wordDetail) throws Exception {
                        // Saving happens before the UI subscriber runs. It stores the server's
                        // spelling of the word when one is given, otherwise the typed input, with
                        // the short meaning as detail; the last argument is 1 here and 2 in
                        // searchChinese.
                        if (saveHistory) {
                            if (null != wordDetail) {
                                String realWord = wordDetail.mBasicsWordInfo.mWord;
                                String saveWord = TextUtils.isEmpty(realWord) ? currentInput : realWord;
                                SearchHistory.save(SearchActivity.this, saveWord,
                                        wordDetail.mBasicsWordInfo.mShiyiSimple, 1);
                            }
                        }
                    }
                }).compose(RxSchedulers.<WordDetailNetworkInfo>getSingleTransformer())
                .subscribe(new Consumer<WordDetailNetworkInfo>() {
                            @Override
                            public void accept(WordDetailNetworkInfo wordDetail) throws Exception {
                                // A null result means a non-200 status or a failed parse and shows
                                // the error panel. An empty word from the server is filled with
                                // the query so the detail view has a heading.
                                if (null != wordDetail) {
                                    if (TextUtils.isEmpty(wordDetail.mBasicsWordInfo.mWord)) {
                                        wordDetail.mBasicsWordInfo.mWord = word;
                                    }
                                    mWordDetailView.setBasicWordInfo(wordDetail.mBasicsWordInfo);
                                    mWordDetailView.setEngCnWordInfo(wordDetail.mECDictInfo);
                                    showState(STATE_RESULT);
                                } else {
                                    showState(STATE_ERROR);
                                }

                                // 收起软键盘
                                toggleSoftInput(false);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                // Network or parsing exceptions thrown in the chain land here and
                                // show the error panel.
                                showState(STATE_ERROR);
                            }
                        }
                );
    }

    private void searchChinese(final String word, final boolean saveHistory) {
        disposeSubscription(chineseSubscription);
        String secret = "YOUR_APP_SECRET";
        String sign = SignatureUtil.md5Hex((word + secret).getBytes());
        chineseSubscription = ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .searchChinese(word, sign)
                .doOnNext(new Consumer<SearchChineseResp>() {
                    @Override
                    public void accept(SearchChineseResp searchChineseResp) throws Exception {
                        if (saveHistory) {
                            // A Chinese term is saved with an empty detail, and only when the
                            // server returns status 200 and a non-empty data list.
                            if (searchChineseResp.getStatus() == 200 && null != searchChineseResp.getData() && !searchChineseResp.getData().isEmpty()) {
                                SearchHistory.save(SearchActivity.this, word,
                                        "", 2);
                            }
                        }
                    }
                }).compose(RxSchedulers.<SearchChineseResp>getSingleTransformer())
                .subscribe(new Consumer<SearchChineseResp>() {
                            @Override
                            public void accept(SearchChineseResp searchChineseResp) throws Exception {
                                // The same check as in doOnNext. On success the list is replaced
                                // in place and the match panel is shown; any other status or an
                                // empty list shows the error panel.
                                if (searchChineseResp.getStatus() == 200 && null != searchChineseResp.getData() && !searchChineseResp.getData().isEmpty()) {
                                    autoCompleteItems.clear();
                                    autoCompleteItems.addAll(searchChineseResp.getData());
                                    autoCompleteAdapter.notifyDataSetChanged();
                                    showState(STATE_AUTO_COMPLETE);
                                } else {
                                    showState(STATE_ERROR);
                                }

                                // 收起软键盘
                                toggleSoftInput(false);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                showState(STATE_ERROR);
                            }
                        }
                );
    }

    /**
     * Builds one clickable pill for an English word inside a Chinese match row. The padding is 2
     * dp top and bottom and 12 dp left and right, and the dpToPx results are cast to int, so any
     * fraction of a pixel is dropped.
     */
    private TextView createTagView() {
        TextView tagView = new TextView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tagView.setLayoutParams(lp);
        tagView.setTextColor(getResources().getColor(R.color.color_00a89d));
        tagView.setBackgroundResource(R.drawable.button_search_en_selector);
        int topBottom = (int) DeviceUtils.dpToPx(this, 2.0F);
        int leftRight = (int) DeviceUtils.dpToPx(this, 12.0F);
        tagView.setPadding(leftRight, topBottom, leftRight, topBottom);
        tagView.setGravity(Gravity.CENTER);
        tagView.setMaxLines(1);
        // TextView.setTextSize(float) reads the value in scaled pixels, so this is 15 sp.
        tagView.setTextSize(15.0F);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The word comes from the view tag set in ChineseAdapter.onBindViewHolder. A null
                // or empty tag makes the click do nothing.
                String tag = (String) view.getTag();
                if (!TextUtils.isEmpty(tag)) {
                    mEditSearchInput.setText(tag);
                    mEditSearchInput.setSelection(tag.length());
                    showState(STATE_LOADING);
                    // setText first makes currentInput equal to the tag, so searchWord chooses the
                    // language from this word, and the search is saved to history.
                    searchWord(tag, true);
                }
            }
        });
        return tagView;
    }

    private void showClearHistoryDialog() {
        // Confirming clears the stored history, the in-memory list and the adapter, then shows the
        // empty panel. Cancelling only closes the dialog.
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.search_history_delete_all_click);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchHistory.clear(SearchActivity.this);
                historyItems.clear();
                historyAdapter.notifyDataSetChanged();
                showState(STATE_EMPTY);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * With true, the input method's state is toggled, which shows the keyboard when it is hidden.
     * With false, the keyboard is hidden using the search field's window token.
     */
    private void toggleSoftInput(boolean isShow) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (isShow) {
            imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        } else {
            imm.hideSoftInputFromWindow(mEditSearchInput.getWindowToken(), 0);
        }
    }

    private void disposeSubscription(Disposable subscription) {
        // Accepts null and already disposed handles, so callers can pass a field that was never
        // assigned.
        if (null != subscription && !subscription.isDisposed()) {
            subscription.dispose();
        }
    }

    /**
     * Checks only the first character for an ASCII letter: "apple" and "Zoo" give true, while "",
     * "1a" and accented letters such as "é" give false.
     */
    public static boolean isEnglishWord(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            return (str.charAt(0) >= 'A' && str.charAt(0) <= 'Z') || (str.charAt(0) >= 'a' && str.charAt(0) <= 'z');
        }
    }

    /**
     * Turns the English lookup JSON into the basic word info and a list of parts of speech with
     * meanings and examples. A status other than 200 leaves the result null, and any exception,
     * such as a missing key, is reported and also returns null.
     */
    private WordDetailNetworkInfo parseWordDetail(String wordDetailJson) {
        WordDetailNetworkInfo wordDetail = null;
        try {
            JSONObject jsonRoot = new JSONObject(wordDetailJson);
            // getInt throws if "status" is missing or is not a number, and the catch below then
            // returns null.
            int status = jsonRoot.getInt("status");
            if (status == 200) {
                wordDetail = new WordDetailNetworkInfo();
                JSONObject jsonData = jsonRoot.getJSONObject("data");
                // 基本信息
                wordDetail.mBasicsWordInfo = new DictQuery.DictWord();
                // getString throws when a key is absent, so each of these six keys is required for
                // any result at all.
                wordDetail.mBasicsWordInfo.mWord = jsonData.getString("word");
                wordDetail.mBasicsWordInfo.mExplain = jsonData.getString("evo");
                wordDetail.mBasicsWordInfo.mExample = jsonData.getString("avo");
                wordDetail.mBasicsWordInfo.mExt = jsonData.getString("evoAudio");
                wordDetail.mBasicsWordInfo.mDetailText = jsonData.getString("avoAudio");
                wordDetail.mBasicsWordInfo.mShiyiSimple = jsonData.getString("sampleExt");
                // 详细释义
                wordDetail.mECDictInfo = new EngCnDictInfo();
                wordDetail.mECDictInfo.mShiyi = new ArrayList<>();
                // "ext" holds a JSON array encoded as a string, so it is read as text and parsed a
                // second time.
                JSONArray jsonExt = new JSONArray(jsonData.getString("ext"));
                for (int i = 0, length = jsonExt.length(); i < length; i++) {
                    JSONObject jsonCiXing = jsonExt.getJSONObject(i);
                    // An entry without an "is" array raises a debug assertion and is skipped, and
                    // an empty "is" array is skipped without one, so neither adds a part of
                    // speech.
                    if (!jsonCiXing.has("is")) {
                        DebugUtils.assertUnreachableWithMessage("json error : no \"is\" 。 word:"
                                + wordDetail.mECDictInfo.mWord);
                        continue;
                    }
                    JSONArray jsonShiYi = jsonCiXing.getJSONArray("is");
                    int shiyiLength = jsonShiYi.length();
                    if (shiyiLength == 0) {
                        continue;
                    }
                    // 词性
                    EngCnCiXing ciXing = new EngCnCiXing();
                    ciXing.mCiXingName = jsonCiXing.getString("p");
                    // 解释和例句
                    ciXing.mCiXingJieShi = new ArrayList<>();
                    // Each meaning takes its text from "i"; examples come from the optional "s"
                    // array, and when it is missing mSamples stays an empty list.
                    for (int j = 0; j < shiyiLength; j++) {
                        EngCnJieShi jieShi = new EngCnJieShi();
                        JSONObject jsonJieShi = jsonShiYi.getJSONObject(j);
                        jieShi.mJieShi = jsonJieShi.getString("i");
                        jieShi.mSamples = new ArrayList<>();
                        if (jsonJieShi.has("s")) {
                            JSONArray jsonLiJu = jsonJieShi.getJSONArray("s");
                            int count = jsonLiJu.length();
                            for (int k = 0; k < count; k++) {
                                jieShi.mSamples.add(jsonLiJu.getString(k));
                            }
                        }
                        ciXing.mCiXingJieShi.add(jieShi);
                    }
                    wordDetail.mECDictInfo.mShiyi.add(ciXing);
                }
            }
        } catch (final Exception e) {
            // The stack of a new Throwable created here starts at this method, so callSite names
            // this file and line for the error report. The raw JSON goes only to the debug
            // assertion.
            StackTraceElement element = new Throwable().getStackTrace()[0];
            String callSite = element.getFileName() + ":" + element.getLineNumber();
            String errorMessage = e.toString();
            DebugUtils.assertUnreachableWithMessage(errorMessage + " json:" + wordDetailJson);
            AnalyticsHelper.reportErrorWithKey(callSite, errorMessage, "error_report_db",
                    "error_db_key_dict");
            return null;
        }
        return wordDetail;
    }

    @Override
    public void onBackPressed() {
        // Child 0 is the empty panel. Back from any other panel returns to it, and only back from
        // the empty panel leaves the screen.
        if (mViewFlipper.getDisplayedChild() != 0) {
            mViewFlipper.setDisplayedChild(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending history load so its subscriber does not update views after the activity
        // is destroyed.
        disposeSubscription(historySubscription);
    }

    /**
     * Holds the word and summary text views of one history row, found once when the row is
     * inflated.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder {
        public TextView searchText;
        public TextView summaryText;

        public WordViewHolder(View itemView) {
            super(itemView);
            searchText = (TextView) itemView.findViewById(R.id.text_search);
            summaryText = (TextView) itemView.findViewById(R.id.text_summary);
        }
    }

    /**
     * Shows historyItems and reports row taps to the listener passed in. It holds no list of its
     * own, so callers must notify it after changing historyItems.
     */
    private class WordAdapter extends RecyclerView.Adapter<WordViewHolder> {
        private ItemClickListener listener;

        public WordAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public
        @android.support.annotation.NonNull
        WordViewHolder onCreateViewHolder(
                @android.support.annotation.NonNull
                ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(
                    R.layout.view_item_search_list, parent, false);
            return new WordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(
                @android.support.annotation.NonNull
                final WordViewHolder holder, int position) {
            final SearchHistory.HistoryItem data = historyItems.get(position);
            holder.searchText.setText(data.word);
            // Recycled rows keep their old text, so an empty detail is set explicitly to "".
            // Chinese entries are saved with an empty detail and show no summary.
            if (!TextUtils.isEmpty(data.detail)) {
                holder.summaryText.setText(data.detail);
            } else {
                holder.summaryText.setText("");
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        // The position is read when the tap happens, not when the row was bound,
                        // so it follows later changes to the list.
                        listener.onItemClick(view, holder.getAdapterPosition());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return historyItems.size();
        }
    }

    /**
     * Holds the Chinese text and the flow layout that receives one tag per English word.
     */
    private class ChineseViewHolder extends RecyclerView.ViewHolder {
        private TextView cnText;
        private FlowLayout wordFlowLayout;

        public ChineseViewHolder(@android.support.annotation.NonNull View itemView) {
            super(itemView);
            cnText = (TextView) itemView.findViewById(R.id.text_search_cn);
            wordFlowLayout = (FlowLayout) itemView.findViewById(R.id.chinese_flowlayout);
        }
    }

    /**
     * Shows autoCompleteItems. Each row's tags handle their own clicks through createTagView.
     */
    private class ChineseAdapter extends RecyclerView.Adapter<ChineseViewHolder> {
        private ItemClickListener listener;

        public ChineseAdapter(ItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public
        @android.support.annotation.NonNull
        ChineseViewHolder onCreateViewHolder(
                @android.support.annotation.NonNull
                ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(
                    R.layout.view_item_search_ch_list, parent, false);
            return new ChineseViewHolder(view);
        }

        @Override
        public void onBindViewHolder(
                @android.support.annotation.NonNull ChineseViewHolder holder, final int position) {
            SearchChineseResp.SearchChinese searchChinese = autoCompleteItems.get(position);
            holder.cnText.setText(searchChinese.getCn());
            // Recycled rows still hold the tags of an earlier item, so they are removed before the
            // new words are added.
            holder.wordFlowLayout.removeAllViews();
            List<String> words = searchChinese.getWords();
            for (String w : words) {
                TextView tagView = createTagView();
                tagView.setText(w);
                // The tag stores the word that the click handler in createTagView reads back and
                // searches.
                tagView.setTag(w);
                holder.wordFlowLayout.addView(tagView);
            }
        }

        @Override
        public int getItemCount() {
            return autoCompleteItems.size();
        }
    }
}
