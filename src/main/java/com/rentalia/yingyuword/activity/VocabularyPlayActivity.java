/*
 * Plays a category's words aloud one at a time in a vertical card list. It keeps the highlighted
 * card, the play button and the favourite icon in step with a shared VocabularyPlayer that
 * VocabularyPlayService backs. On create it loads the play config and, if the service already
 * runs, reads the saved page. Once the list is measured, layoutRunnable either adopts the player's
 * existing word list or starts loading words through loadPlayWords, waiting first for the default
 * category when none was passed in. Pages are fetched one after another until the daily word count
 * or a short page is reached, then handed to the player, whose PlayListener callbacks scroll the
 * list and update buttons. When a batch finishes, the user can fetch the next one through
 * loadMoreWords, and local broadcasts can close the screen or change the daily count.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.VocabularyPlayer;
import com.rentalia.yingyuword.dialog.VocabularyPlayConfigDialog;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.VocabularyPlayConfig;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryLoopResp;
import com.rentalia.yingyuword.net.bean.WordMarkStatusResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.service.VocabularyPlayService;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.StudyProgressPrefs;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.BorderCardView;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.FadingEdgeDecoration;
import com.rentalia.yingyuword.view.ItemClickListener;
import com.rentalia.yingyuword.view.LoadingView;
import com.rentalia.yingyuword.view.SmoothScrollLayoutManager;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VocabularyPlayActivity extends BaseActivity {
    @BindView(R.id.vac_loop_recyclerview) public RecyclerView mVocabularyRecyclerView;
    @BindView(R.id.category_text) public TextView mCategoryText;
    @BindView(R.id.requesting_image) public LoadingView mLoadingView;
    @BindView(R.id.bottom_menu) public View mBottomMenu;
    @BindView(R.id.btn_play) public ImageView mBtnPlay;
    @BindView(R.id.btn_fav) public ImageView mBtnFav;

    /**
     * Category whose words are played. It comes from the category_id extra, or from the server's
     * default catalog when that extra is 0 or no name was passed. It is compared with the saved
     * progress to decide whether resuming applies.
     */
    private int categoryId;
    /**
     * Word to centre when joining a running service: the word_id extra, or the player's current
     * word when that extra is 0. Only scrollToCurrentWord reads it.
     */
    private int wordId;
    private String categoryName;
    /**
     * Words shown by the adapter and, after setWords, played by wordPlayer. Positions here match
     * adapter and player indexes, so every removal has to reach both lists, as removeWordAt does.
     * It is an ArrayList because it is passed as a parcelable list extra to the detail screen.
     */
    private ArrayList<PractiseWordInfo.PractiseWord> wordList = new ArrayList<>();
    /**
     * Collects the pages fetched by loadMoreWords, so the visible list is replaced only once the
     * whole batch has arrived. It is emptied after every batch, whether it succeeded or failed.
     */
    private List<PractiseWordInfo.PractiseWord> pendingWordList = new ArrayList<>();
    /**
     * Cache of favourite status keyed by word id. A missing key means unknown, and an idle scroll
     * onto that word fetches it. removeFavorite deletes the key rather than storing false.
     */
    private HashMap<Integer, Boolean> favoriteStates = new HashMap<>();
    /**
     * Last page requested. showReplayDialog asks for the page after it, and discardPendingWords
     * winds it back when a batch fails.
     */
    private int currentPage;
    /**
     * First page of the current batch, used together with the list size to rebuild currentPage
     * when the activity joins a running service.
     */
    private int startPage;
    private SmoothScrollLayoutManager layoutManager;
    private WordAdapter adapter;
    private VocabularyPlayer wordPlayer;
    private VocabularyPlayConfigDialog configDialog;
    private VocabularyPlayConfig playConfig;
    private ActionReceiver actionReceiver;
    private FadingEdgeDecoration itemDecoration;
    /**
     * Measured height of the list, set once by the global layout listener before layoutRunnable
     * runs.
     */
    private int recyclerHeight;
    /**
     * 130 dp in pixels. layoutRunnable subtracts a quarter of it from half the list height to size
     * the top and bottom padding.
     */
    private int itemSize;
    /**
     * First visible position that onScrolled last handled, so the highlight and icon work repeats
     * only when that position changes. It starts at 0, the adapter's initial highlight.
     */
    private int lastPosition;
    /**
     * Number of words wanted per batch; page loading stops once a batch reaches it. The
     * count-changed broadcast refreshes it, which affects later batches only.
     */
    private int dailyWordCount;
    /**
     * Set once a page comes back shorter than pageSize, or with no data in loadMoreWords. After
     * that, the replay dialog no longer fetches.
     */
    private boolean noMoreData;
    /**
     * Whether this activity treats the play service as running and wordPlayer as usable. onClosed
     * clears it and nulls wordPlayer, which sends onClickPlay down its rebuild path.
     */
    private boolean serviceRunning;
    /**
     * True while the play button caused the pause, so ending a drag does not resume playback
     * against the user's choice.
     */
    private boolean pausedByUser;
    /**
     * Set when opening word details paused playback; onResume resumes once and clears it.
     */
    private boolean resumeOnForeground;
    /**
     * True while loadCategoryInfo is in flight. layoutRunnable checks it before loading words.
     */
    private boolean categoryPending;
    /**
     * Set when layoutRunnable wanted to load words while the category was still pending.
     * onCategoryInfoDone then runs loadPlayWords.
     */
    private boolean playWordsDeferred;

    private final int firstPage = 1;
    /**
     * Page size for every word request. A page shorter than this marks the end of the category.
     */
    private final int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on for as long as this window is shown, while words are being played.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_vocabulary_play);

        // The login check runs before views are bound. Finishing and returning here skips all
        // setup, so onDestroy finds no player and no receiver, and its null checks cover that.
        if (!UserManager.getInstance(this).isLogined()) {
            startActivity(new Intent(VocabularyPlayActivity.this, LoginActivity.class));
            finish();
            return;
        }

        ButterKnife.bind(this);

        categoryId = getIntent().getIntExtra("category_id", 0);
        categoryName = getIntent().getStringExtra("category_name");
        // playConfig is set only when this asynchronous load delivers its result. The player, the
        // adapter and the scroll handlers read it later.
        loadConfig();

        dailyWordCount = GuideStateUtils.getDayWordCount(this);
        currentPage = 0;
        startPage = 0;
        // When the service already runs, the activity joins the existing player instead of
        // downloading. It records the word to centre and the saved page, from which layoutRunnable
        // rebuilds currentPage.
        serviceRunning = isServiceRunning();
        if (serviceRunning) {
            wordId = getIntent().getIntExtra("word_id", 0);
            wordPlayer = VocabularyPlayer.getInstance(this);
            wordPlayer.refreshPlayCount();
            if (wordId == 0) {
                wordId = wordPlayer.getCurrentWordId();
            }
            // Index 2 of the saved progress holds the saved page, the same slot loadPlayWords
            // reads. A value of 0 or less falls back to page 1.
            int[] progress = StudyProgressPrefs.getStudyProgress(this);
            startPage = progress[2];
            if (startPage <= 0) {
                startPage = 1;
            }
        }

        // Without both an id and a name, the server's default catalog is fetched. categoryPending
        // makes layoutRunnable defer the word load until that answer, or its failure, arrives.
        if (categoryId == 0 || TextUtils.isEmpty(categoryName)) {
            categoryPending = true;
            loadCategoryInfo();
        }
        setupRecyclerView();
        // The receiver is registered after the list is set up and unregistered in onDestroy.
        registerActionReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Configures the list and its listeners. The adapter is not attached here; loadPractiseWords
     * or layoutRunnable attach it once words exist.
     */
    private void setupRecyclerView() {
        if (!TextUtils.isEmpty(categoryName)) {
            mCategoryText.setText(categoryName);
        }

        mVocabularyRecyclerView.setItemAnimator(new DefaultItemAnimator());

        itemDecoration = new FadingEdgeDecoration();
        mVocabularyRecyclerView.addItemDecoration(itemDecoration);
        layoutManager = new SmoothScrollLayoutManager(this);
        mVocabularyRecyclerView.setLayoutManager(layoutManager);

        itemSize = (int) DeviceUtils.dpToPx(this, 130.0F);
        adapter = new WordAdapter(itemClickListener);
        // Waits for the first layout with a non-zero height and then removes itself, so it runs
        // once. It posts layoutRunnable 100 ms later, because the padding and fade length there
        // depend on this height.
        mVocabularyRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int measuredHeight = mVocabularyRecyclerView.getMeasuredHeight();
                        if (measuredHeight > 0) {
                            mVocabularyRecyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            recyclerHeight = measuredHeight;

                            mVocabularyRecyclerView.postDelayed(layoutRunnable, 100);
                        }
                    }
                });

        // Keeps the player position, the highlight and the favourite icon in step with the first
        // visible item. A user drag pauses playback. When the drag settles, the player moves to
        // the settled item and resumes only if the play button did not pause it and playMode is 0.
        mVocabularyRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Separates user drags from programmatic smooth scrolls such as onItemChanged, so only
            // a drag moves the player's index.
            private boolean wasDragging;

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    wasDragging = true;
                    if (wordPlayer != null && wordPlayer.isPlaying()) {
                        wordPlayer.pause();
                    }
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (wasDragging) {
                        wasDragging = false;
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager != null) {
                            int position = layoutManager.findFirstVisibleItemPosition();
                            if (position >= 0) {
                                if (wordPlayer != null) {
                                    wordPlayer.setCurrentIndex(position);
                                    if (wordPlayer.isPaused() && !pausedByUser
                                            && playConfig.playMode == 0) {
                                        wordPlayer.resume();
                                    }
                                }
                            }
                        }
                    }

                    // On every idle state, after a drag or not, the favourite icon is refreshed
                    // for the first visible word. An unknown status is fetched, and updateFavIcon
                    // applies it when the reply arrives.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    if (layoutManager != null) {
                        int position = layoutManager.findFirstVisibleItemPosition();
                        if (position >= 0) {
                            Boolean state = favoriteStates.get(wordList.get(position).getWordId());
                            if (state == null) {
                                loadMarkStatus(wordList.get(position).getWordId());
                            } else if (state) {
                                mBtnFav.setImageResource(R.drawable.ic_voc_fav_pressed);
                            } else {
                                mBtnFav.setImageResource(R.drawable.ic_voc_fav_normal);
                            }
                        }
                    }
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Runs on every scroll step, so the lastPosition check keeps the whole list from
                // being rebound for each pixel. Here the favourite icon is set only from cached
                // states, never fetched.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (layoutManager != null) {
                    int position = layoutManager.findFirstVisibleItemPosition();
                    if (position >= 0) {
                        if (lastPosition == position) {
                            return;
                        }

                        lastPosition = position;

                        // notifyDataSetChanged rebinds every row, moving the border, scale and
                        // colours from the old highlighted card to the new one.
                        adapter.setHighlightPosition(position);
                        adapter.notifyDataSetChanged();

                        Boolean state = favoriteStates.get(wordList.get(position).getWordId());
                        if (state != null) {
                            if (state) {
                                mBtnFav.setImageResource(R.drawable.ic_voc_fav_pressed);
                            } else {
                                mBtnFav.setImageResource(R.drawable.ic_voc_fav_normal);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds wordId in the list and puts the list, the highlight and the player on it; if the id is
     * absent, nothing changes. It needs wordPlayer set, which holds on the running-service path
     * that calls it.
     */
    private void scrollToCurrentWord() {
        int size = wordList.size();
        for (int i = 0; i < size; i++) {
            if (wordList.get(i).getWordId() == wordId) {
                mVocabularyRecyclerView.scrollToPosition(i);
                adapter.setHighlightPosition(i);
                adapter.notifyDataSetChanged();
                wordPlayer.setCurrentIndex(i);
                break;
            }
        }
    }

    /**
     * Decides between offering to resume saved progress and starting afresh. The saved progress is
     * read inside the observable chain, and the subscriber acts on the resulting page.
     */
    private void loadPlayWords() {
        Observable.just(this)
                .map(new Function<Context, Integer>() {
                    @Override
                    public Integer apply(Context context) throws Exception {
                        int[] progress = StudyProgressPrefs.getStudyProgress(context);
                        // Resuming needs all four checks to pass: the saved category equals this
                        // one, a word id was saved, the page is at least 1, and index 3 does not
                        // exceed dailyWordCount. For example, progress {5, 812, 3, 10} with
                        // categoryId 5 and a daily count of 20 yields page 3, while a different
                        // category yields 0.
                        if (progress[0] == categoryId && progress[1] > 0 && progress[2] >= 1 && progress[3] <= dailyWordCount) {
                            return progress[2];
                        }
                        return 0;
                    }
                })
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer page) throws Exception {
                        // A page of 0 means there is nothing to resume. Progress is cleared, and
                        // loading restarts at firstPage with that page saved.
                        if (page >= 1) {
                            showResumeDialog(page);
                        } else {
                            StudyProgressPrefs.resetProgress(VocabularyPlayActivity.this);
                            loadPractiseWords(firstPage, true, false);
                        }
                    }
                });
    }

    /**
     * True only when the saved word belongs to this category and appears in the loaded list.
     * loadPractiseWords uses it to choose between resumeSavedWord and playing from the first word.
     */
    private boolean isWordInList() {
        int[] progress = StudyProgressPrefs.getStudyProgress(this);
        if (progress[0] == categoryId && progress[1] > 0) {
            int size = wordList.size();
            for (int i = 0; i < size; i++) {
                if (wordList.get(i).getWordId() == progress[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs the same search as isWordInList, then moves the list, the highlight and the player to
     * the saved word and resumes there. Without a player, it only ends the search.
     */
    private void resumeSavedWord() {
        int[] progress = StudyProgressPrefs.getStudyProgress(this);
        if (progress[0] == categoryId && progress[1] > 0) {
            int size = wordList.size();
            for (int i = 0; i < size; i++) {
                if (wordList.get(i).getWordId() == progress[1]) {
                    if (wordPlayer != null) {
                        mVocabularyRecyclerView.scrollToPosition(i);
                        adapter.setHighlightPosition(i);
                        adapter.notifyDataSetChanged();
                        wordPlayer.setCurrentIndex(i);
                        wordPlayer.resume();
                    }

                    break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only playback that the detail tap paused. A pause from a drag, the play button
        // or a dialog leaves resumeOnForeground false.
        if (resumeOnForeground && wordPlayer != null && wordPlayer.isPaused()) {
            resumeOnForeground = false;
            wordPlayer.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Detaching the listener stops player callbacks from touching this activity's views after
        // it is gone. Nothing here stops playback; only stopAndFinish and the stop broadcast do.
        super.onDestroy();
        if (wordPlayer != null) {
            wordPlayer.setListener(null);
        }
        if (actionReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        }
    }

    /**
     * Reads the saved config JSON. When nothing is stored, a default VocabularyPlayConfig is
     * created and written back, so later reads find it.
     */
    private void loadConfig() {
        Observable.just(this)
                .map(new Function<Context, VocabularyPlayConfig>() {
                    @Override
                    public VocabularyPlayConfig apply(Context context) throws Exception {
                        String json = SettingStore.getVbPlayConfig(context);
                        VocabularyPlayConfig config;
                        if (!TextUtils.isEmpty(json)) {
                            config = new Gson().fromJson(json, VocabularyPlayConfig.class);
                        } else {
                            config = new VocabularyPlayConfig();
                            SettingStore.setVbPlayConfig(context, new Gson().toJson(config));
                        }
                        return config;
                    }
                })
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<VocabularyPlayConfig>() {
                    @Override
                    public void accept(VocabularyPlayConfig config) throws Exception {
                        playConfig = config;
                    }
                });
    }

    /**
     * Fetches the default catalog. On status 200 with data, categoryId is replaced and the title
     * shows every category name joined with no separator. Whatever the outcome (success, other
     * status or error), onCategoryInfoDone runs, so a deferred load never waits forever.
     */
    private void loadCategoryInfo() {
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getDefaultCatelog()
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<MineStudyCategoryLoopResp>() {
                    @Override
                    public void accept(MineStudyCategoryLoopResp resp) throws Exception {
                        if (resp.getStatus() == 200 && resp.getData() != null) {
                            categoryId = resp.getData().getCatelogId();
                            if (resp.getData().getCategoryNames() != null) {
                                mCategoryText.setSelected(true);
                                StringBuilder builder = new StringBuilder();
                                for (String name : resp.getData().getCategoryNames()) {
                                    builder.append(name);
                                }
                                mCategoryText.setText(builder.toString());
                            }
                        }
                        onCategoryInfoDone();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        onCategoryInfoDone();
                    }
                });
    }

    /**
     * Ends the pending state and starts any load that layoutRunnable deferred. If layoutRunnable
     * has not run yet, it finds categoryPending false and loads the words itself.
     */
    private void onCategoryInfoDone() {
        categoryPending = false;
        if (playWordsDeferred) {
            playWordsDeferred = false;
            loadPlayWords();
        }
    }

    /**
     * Loads one page, appends it to wordList, and calls itself for the next page until the list
     * reaches dailyWordCount or a short page arrives. Only then is the player set up and playback
     * started. savePage is true only for the batch's first page, so the saved page and startPage
     * mark where the batch began, and resumeWord is carried to the final page. For example, with a
     * daily count of 25 and full pages, pages 1, 2 and 3 are fetched, leaving 30 words.
     */
    private void loadPractiseWords(final int page, boolean savePage, final boolean resumeWord) {
        currentPage = page;
        if (savePage) {
            StudyProgressPrefs.savePageIndex(this, page);
            startPage = page;
        }

        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getCatelogWords(page, pageSize)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PractiseWordInfo>() {
                    @Override
                    public void accept(PractiseWordInfo resp) throws Exception {
                        // Any status other than 200 ends the chain and hides the spinner; the
                        // words already appended stay in wordList.
                        if (resp.getStatus() == 200) {
                            if (resp.getData() != null) {
                                wordList.addAll(resp.getData());

                                boolean conti = true;
                                if (wordList.size() >= dailyWordCount) {
                                    conti = false;
                                }
                                if (resp.getData().size() < pageSize) {
                                    noMoreData = true;
                                    conti = false;
                                }

                                if (conti) {
                                    loadPractiseWords(page + 1, false, resumeWord);
                                } else {
                                    mLoadingView.setVisibility(View.GONE);

                                    // Final page: the service is started, and the shared player
                                    // gets the listener, config, words and category before the
                                    // adapter is attached.
                                    startPlayService();
                                    serviceRunning = true;
                                    wordPlayer = VocabularyPlayer.getInstance(VocabularyPlayActivity.this);
                                    wordPlayer.setListener(playListener);
                                    wordPlayer.setConfig(playConfig);
                                    wordPlayer.setWords(wordList);
                                    wordPlayer.setPlanId(categoryId);
                                    mVocabularyRecyclerView.setAdapter(adapter);

                                    // playOrderMode 0 uses the normal smooth-scroll speed; any
                                    // other value slows scrolling down.
                                    if (playConfig.playOrderMode == 0) {
                                        layoutManager.restoreScrollSpeed();
                                    } else {
                                        layoutManager.slowDownScroll();
                                    }

                                    // Playback starts 500 ms after the adapter is attached. When
                                    // resuming, it jumps to the saved word if that word is in this
                                    // batch. Otherwise it plays from the first word and fetches
                                    // that word's favourite status.
                                    mVocabularyRecyclerView.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (resumeWord) {
                                                if (isWordInList()) {
                                                    resumeSavedWord();
                                                } else {
                                                    wordPlayer.playFromStart();
                                                    loadMarkStatus(wordList.get(0).getWordId());
                                                }
                                            } else {
                                                wordPlayer.playFromStart();
                                                loadMarkStatus(wordList.get(0).getWordId());
                                            }
                                        }
                                    }, 500);

                                    mBottomMenu.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Fetches the next batch after playback completes, paging like loadPractiseWords, but into
     * pendingWordList so the shown words stay until the batch is complete. savePage writes the
     * page index but, unlike loadPractiseWords, leaves startPage unchanged.
     */
    private void loadMoreWords(final int page, final boolean savePage) {
        currentPage = page;
        if (savePage) {
            StudyProgressPrefs.savePageIndex(this, page);
        }

        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getCatelogWords(page, pageSize)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PractiseWordInfo>() {
                    @Override
                    public void accept(PractiseWordInfo resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            boolean conti = true;
                            if (resp.getData() != null) {
                                pendingWordList.addAll(resp.getData());

                                if (pendingWordList.size() >= dailyWordCount) {
                                    conti = false;
                                }
                                if (resp.getData().size() < pageSize) {
                                    noMoreData = true;
                                    conti = false;
                                }
                            } else {
                                noMoreData = true;
                                conti = false;
                            }

                            if (conti) {
                                loadMoreWords(page + 1, false);
                            } else {
                                mLoadingView.setVisibility(View.GONE);

                                // With new words, the list and the player are swapped to them and
                                // play from the start. An empty batch keeps the old words, resumes
                                // a paused player and shows the no-more-data toast.
                                if (wordPlayer != null) {
                                    if (!pendingWordList.isEmpty()) {
                                        wordList.clear();
                                        wordList.addAll(pendingWordList);
                                        adapter.notifyDataSetChanged();
                                        mVocabularyRecyclerView.scrollToPosition(0);
                                        wordPlayer.setWords(pendingWordList);
                                        wordPlayer.playFromStart();
                                        loadMarkStatus(wordList.get(0).getWordId());
                                    } else {
                                        if (wordPlayer.isPaused()) {
                                            wordPlayer.resume();
                                        }
                                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.no_more_data_tip);
                                    }
                                }
                                // Emptied in both outcomes, after wordList has copied the entries
                                // it needs.
                                pendingWordList.clear();
                            }
                        } else {
                            // A failed status drops the partial batch and winds currentPage back,
                            // so the next replay dialog asks again for the batch's first page.
                            discardPendingWords(page);
                            mLoadingView.setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network error is handled the same way as a failed status, plus a
                        // toast.
                        discardPendingWords(page);
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.common_network_error);
                    }
                });
    }

    private void discardPendingWords(int page) {
        // Every page before this one in the batch was full, so the batch began at
        // page - pendingWordList.size() / pageSize.
        currentPage = page - pendingWordList.size() / pageSize - 1;
        // The clear comes after the arithmetic, because the partial batch's size is what locates
        // its first page. For example, a batch that began at page 5 and failed on page 7 holds 20
        // words, so currentPage becomes 7 - 2 - 1 = 4 and the next request is page 5 again.
        pendingWordList.clear();
    }

    /**
     * Sends addMark with type 2 for the word. On status 200, it removes the word at the index
     * captured when the dialog was confirmed; other statuses show the server's message and leave
     * the list as it is.
     */
    private void addWordMark(final PractiseWordInfo.PractiseWord word, final int index) {
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .addMark(word.getWordId(), 2)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.word_add_mark_ok);
                            removeWordAt(index);

                        } else {
                            ToastUtils.showShortToast(VocabularyPlayActivity.this, resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Queries with type 1, the type addFavorite and removeFavorite also use. Status 1 is cached as
     * favourite and anything else as not favourite. Errors are ignored, leaving the entry absent,
     * so a later idle scroll asks again.
     */
    private void loadMarkStatus(final int wordId) {
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getMarkStatus(wordId, 1)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordMarkStatusResp>() {
                    @Override
                    public void accept(WordMarkStatusResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            boolean isFav = false;
                            int status = resp.getData().getStatus();
                            if (status == 1) {
                                isFav = true;
                                favoriteStates.put(wordId, true);
                            } else {
                                favoriteStates.put(wordId, false);
                            }
                            updateFavIcon(isFav, wordId);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * On success, caches true and updates the icon. Any failure leaves both the cache and the icon
     * unchanged.
     */
    private void addFavorite(final int wordId) {
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .addMark(wordId, 1)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            favoriteStates.put(wordId, true);
                            updateFavIcon(true, wordId);
                        } else {
                            ToastUtils.showShortToast(VocabularyPlayActivity.this, resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.common_network_error);
                    }
                });
    }

    private void removeFavorite(final int wordId) {
        // delMark takes a bracketed id list, so a single id 42 is sent as [42].
        String ids = "[" + wordId + "]";
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .delMark(ids, 1)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            // The entry is removed rather than set to false. onClickFav treats a
                            // missing entry as not favourite, so the next tap adds it again.
                            favoriteStates.remove(wordId);
                            updateFavIcon(false, wordId);
                        } else {
                            ToastUtils.showShortToast(VocabularyPlayActivity.this, resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Applies a status only while its word is still the first visible item, so a slow reply for a
     * word already scrolled past cannot change the icon of the word now shown. The bounds checks
     * cover an empty or shortened list.
     */
    private void updateFavIcon(boolean isFav, int wordId) {
        int position = layoutManager.findFirstVisibleItemPosition();
        if (position >= 0 && !wordList.isEmpty() && position < wordList.size()) {
            if (wordList.get(position).getWordId() == wordId) {
                if (isFav) {
                    mBtnFav.setImageResource(R.drawable.ic_voc_fav_pressed);
                } else {
                    mBtnFav.setImageResource(R.drawable.ic_voc_fav_normal);
                }
            }
        }
    }

    /**
     * Removes from the player first and then from wordList, keeping their indexes aligned. With
     * words left, the list smooth-scrolls to the same index, which now holds the following word.
     * When the last word is removed, the bottom menu is hidden.
     */
    private void removeWordAt(int index) {
        if (wordPlayer != null) {
            wordPlayer.removeWord(index);
        }

        wordList.remove(index);
        if (!wordList.isEmpty()) {
            adapter.notifyDataSetChanged();
            layoutManager.smoothScrollToPosition(mVocabularyRecyclerView, null, index);
        } else {
            adapter.notifyDataSetChanged();
            mBottomMenu.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.nav_back)
    public void onClickBack() {
        // While playing, asks whether to stop instead of leaving; otherwise finishes straight
        // away, just like onBackPressed.
        if (wordPlayer != null && wordPlayer.isPlaying()) {
            showStopDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (wordPlayer != null && wordPlayer.isPlaying()) {
            showStopDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With a running service this toggles playback. It resumes from paused and pauses while
     * playing; otherwise it resumes a player already past index 0 or starts from the first word.
     * pausedByUser records the choice for the drag handler.
     */
    @OnClick(R.id.btn_play)
    public void onClickPlay() {
        if (!wordList.isEmpty()) {
            if (serviceRunning) {
                if (wordPlayer.isPaused()) {
                    pausedByUser = false;
                    wordPlayer.resume();
                } else if (wordPlayer.isPlaying()) {
                    pausedByUser = true;
                    wordPlayer.pause();
                } else {
                    if (wordPlayer.getCurrentIndex() > 0) {
                        pausedByUser = false;
                        wordPlayer.resume();
                    } else {
                        pausedByUser = false;
                        wordPlayer.playFromStart();
                    }
                }
            } else {
                // Without a service, for example after onClosed, it rebuilds the service and the
                // player on the current wordList and resumes at the first visible word.
                startPlayService();
                serviceRunning = true;
                wordPlayer = VocabularyPlayer.getInstance(this);
                wordPlayer.setListener(playListener);
                wordPlayer.setConfig(playConfig);
                wordPlayer.setWords(wordList);
                wordPlayer.setPlanId(categoryId);

                if (playConfig.playOrderMode == 0) {
                    layoutManager.restoreScrollSpeed();
                } else {
                    layoutManager.slowDownScroll();
                }
                int position = layoutManager.findFirstVisibleItemPosition();
                if (position >= 0) {
                    wordPlayer.setCurrentIndex(position);
                    wordPlayer.resume();
                }
            }
        }
    }

    @OnClick(R.id.btn_del)
    public void onClickDelete() {
        if (wordList.isEmpty()) {
            return;
        }

        // Pauses before confirming, so playback does not move on while the dialog is open.
        if (wordPlayer != null && wordPlayer.isPlaying()) {
            wordPlayer.pause();
        }
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.study_word_add_mark);
        dialog.setCancelButtonText(R.string.cancel);
        dialog.setOkButtonText(R.string.ok);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The word acted on is the adapter's highlighted position, read at the moment OK
                // is tapped.
                addWordMark(wordList.get(adapter.getHighlightPosition()), adapter.getHighlightPosition());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @OnClick(R.id.btn_fav)
    public void onClickFav() {
        // Toggles the first visible word: an unknown or false status adds the favourite, and true
        // removes it.
        int position = layoutManager.findFirstVisibleItemPosition();
        if (position >= 0) {
            PractiseWordInfo.PractiseWord word = wordList.get(position);
            Boolean isFav = favoriteStates.get(word.getWordId());
            if (isFav == null) {
                addFavorite(word.getWordId());
            } else if (isFav) {
                removeFavorite(word.getWordId());
            } else {
                addFavorite(word.getWordId());
            }
        }
    }

    @OnClick(R.id.btn_config)
    public void onClickConfig() {
        // Pauses playback and toggles the config dialog, so a second tap while it shows dismisses
        // it.
        AnalyticsHelper.logEvent(VocabularyPlayActivity.this, "voc_play_config_click");
        if (wordPlayer != null && wordPlayer.isPlaying()) {
            wordPlayer.pause();
        }

        if (configDialog != null && configDialog.getDialog() != null && configDialog.getDialog().isShowing()) {
            configDialog.dismiss();
            configDialog = null;
        } else {
            configDialog = new VocabularyPlayConfigDialog();
            configDialog.setPlayConfig(playConfig);
            configDialog.setListener(new VocabularyPlayConfigDialog.ConfigChangeListener() {
                @Override
                public void onChooseCategory() {
                    // Choosing a category opens VocabularyCategoryActivity with from set to 2.
                    // This screen reacts to a category change only through the category-changed
                    // broadcast that ActionReceiver handles.
                    Intent intent = new Intent(VocabularyPlayActivity.this, VocabularyCategoryActivity.class);
                    intent.putExtra("from", 2);
                    startActivity(intent);
                }

                @Override
                public void onConfigDismissed(VocabularyPlayConfig config) {
                    // The new config is stored, pushed to the player and used to reset the scroll
                    // speed. All rows are then rebound so the phonetic shown follows
                    // wordVoiceAccent.
                    playConfig = config;
                    saveConfig(playConfig);
                    if (wordPlayer != null) {
                        wordPlayer.setConfig(playConfig);
                    }
                    if (playConfig.playOrderMode == 0) {
                        layoutManager.restoreScrollSpeed();
                    } else {
                        layoutManager.slowDownScroll();
                    }
                    adapter.notifyDataSetChanged();
                }
            });
            configDialog.show(getSupportFragmentManager(), "config_dialog");
        }
    }

    /**
     * Shown when the player reports completion. Continue fetches the batch at currentPage + 1 and
     * saves that page, unless the last fetch already reached the end; then a paused player is
     * resumed and a toast shown. Quit finishes the activity.
     */
    private void showReplayDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.vocabulary_play_again);
        dialog.setCancelButtonText(R.string.quit);
        dialog.setOkButtonText(R.string.goon);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent(VocabularyPlayActivity.this,"voc_play_finish_then_continue");

                if (noMoreData) {
                    if (wordPlayer != null && wordPlayer.isPaused()) {
                        wordPlayer.resume();
                    }
                    ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.no_more_data_tip);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    loadMoreWords(currentPage + 1, true);
                }

                dialog.dismiss();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logEvent(VocabularyPlayActivity.this,"voc_play_finish_then_quit");
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }

    /**
     * OK reloads the saved page with resumeWord true, so playback can jump to the saved word.
     * Cancel clears the progress and starts from page 1. Both paths save the page they load.
     */
    private void showResumeDialog(final int page) {
        mLoadingView.setVisibility(View.GONE);
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.vocabulary_play_last);
        dialog.setCancelButtonText(R.string.cancel);
        dialog.setOkButtonText(R.string.ok);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingView.setVisibility(View.VISIBLE);
                loadPractiseWords(page, true, true);
                dialog.dismiss();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StudyProgressPrefs.resetProgress(VocabularyPlayActivity.this);
                mLoadingView.setVisibility(View.VISIBLE);
                loadPractiseWords(firstPage, true, false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The OK button only finishes the activity and leaves the service as it is. The cancel button
     * sends the stop broadcast first.
     */
    private void showStopDialog() {
        final DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.vocabulary_play_stop_confirm);
        dialog.setCancelButtonText(R.string.quit);
        dialog.setOkButtonText(R.string.goon);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStopBroadcast();
                dialog.dismiss();
                finish();
            }
        });

        dialog.show();
    }


    /**
     * Holds the views of one card inflated from item_vocabulary_play.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder {
        private BorderCardView cardView;
        private TextView wordText;
        private TextView summaryText;
        private TextView enVoiceText;
        private TextView usVoiceText;

        public WordViewHolder(@NonNull View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.vocabulary_cardview);
            wordText = itemView.findViewById(R.id.word_text);
            enVoiceText = itemView.findViewById(R.id.word_en_voice_text);
            usVoiceText = itemView.findViewById(R.id.word_us_voice_text);
            summaryText = itemView.findViewById(R.id.word_summary_text);
        }
    }

    /**
     * Reads the outer wordList and playConfig directly, so it must be notified whenever wordList
     * changes or is replaced. highlightPosition marks the card that gets the border and dark
     * colours, and it starts at 0.
     */
    private class WordAdapter extends RecyclerView.Adapter {
        private ItemClickListener itemClickListener;
        private int highlightPosition = 0;

        public WordAdapter(ItemClickListener listener) {
            this.itemClickListener = listener;
        }

        public void setHighlightPosition(int position) {
            highlightPosition = position;
        }

        public int getHighlightPosition() {
            return highlightPosition;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createWordHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindWord((WordViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return wordList.size();
        }


        @NonNull
        public WordViewHolder createWordHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = getLayoutInflater().inflate(R.layout.item_vocabulary_play, parent, false);
            return new WordViewHolder(itemView);
        }

        /**
         * A single translation is shown as it is. Several are joined with a ';' after each
         * non-empty one, so two meanings a and b give "a;b;", and all-empty meanings give an empty
         * summary.
         */
        public void bindWord(@NonNull final WordViewHolder holder, final int position) {
            final PractiseWordInfo.PractiseWord word = wordList.get(position);
            holder.wordText.setText(word.getWord());
            if (word.getTrans() != null && word.getTrans().size() > 0) {
                if (word.getTrans().size() == 1) {
                    holder.summaryText.setText(word.getTrans().get(0).getCn());
                } else {
                    StringBuilder summaryBuilder = new StringBuilder();
                    for (PractiseWordInfo.WordTrans trans : word.getTrans()) {
                        if (!TextUtils.isEmpty(trans.getCn())) {
                            summaryBuilder.append(trans.getCn()).append(";");
                        }
                    }
                    if (summaryBuilder.length() > 0) {
                        holder.summaryText.setText(summaryBuilder.toString());
                    } else {
                        holder.summaryText.setText("");
                    }
                }
            } else {
                holder.summaryText.setText("");
            }
            // Only the phonetic of the configured accent is shown
            if (!TextUtils.isEmpty(word.getEvo()) && !"null".equalsIgnoreCase(word.getEvo())
                    && playConfig.wordVoiceAccent == 0) {
                String evoText = String.format(getString(R.string.voice_english), word.getEvo());
                holder.enVoiceText.setText(evoText);
                // A phonetic equal to "null" in any case counts as missing. The speaker icon, its
                // padding and clickability depend on whether the audio value is empty.
                if (TextUtils.isEmpty(word.getEvoAudio())) {
                    holder.enVoiceText.setCompoundDrawablePadding(0);
                    holder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.enVoiceText.setClickable(false);
                } else {
                    holder.enVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(VocabularyPlayActivity.this, 5.0F));
                    holder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    holder.enVoiceText.setClickable(true);
                }
                holder.enVoiceText.setVisibility(View.VISIBLE);
            } else {
                holder.enVoiceText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(word.getAvo()) && !"null".equalsIgnoreCase(word.getAvo())
                    && playConfig.wordVoiceAccent == 1) {
                String avoText = String.format(getString(R.string.voice_usa), word.getAvo());
                holder.usVoiceText.setText(avoText);
                if (TextUtils.isEmpty(word.getAvoAudio())) {
                    holder.usVoiceText.setCompoundDrawablePadding(0);
                    holder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.usVoiceText.setClickable(false);
                } else {
                    holder.usVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(VocabularyPlayActivity.this, 5.0F));
                    holder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    holder.usVoiceText.setClickable(true);
                }
                holder.usVoiceText.setVisibility(View.VISIBLE);
            } else {
                // The English line is removed with GONE, while the US line is only made INVISIBLE
                // and keeps its space.
                holder.usVoiceText.setVisibility(View.INVISIBLE);
            }

            // Every bind sets all styles, because holders are recycled. Without the else branch, a
            // reused card could keep another row's border or scaling.
            if (position == highlightPosition) {
                holder.cardView.showBorder();
                holder.wordText.setScaleX(1.15f);
                holder.wordText.setTextColor(getResources().getColor(R.color.color_0a2463));
                holder.summaryText.setTextColor(getResources().getColor(R.color.color_0a2463));
                holder.enVoiceText.setTextColor(getResources().getColor(R.color.color_0a2463));
                holder.usVoiceText.setTextColor(getResources().getColor(R.color.color_0a2463));
            } else {
                holder.cardView.hideBorder();
                holder.wordText.setScaleX(1.0f);
                holder.wordText.setTextColor(getResources().getColor(R.color.text_gray_999999));
                holder.summaryText.setTextColor(getResources().getColor(R.color.text_gray_999999));
                holder.enVoiceText.setTextColor(getResources().getColor(R.color.text_gray_999999));
                holder.usVoiceText.setTextColor(getResources().getColor(R.color.text_gray_999999));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is read at click time rather than the bound position, so
                    // a holder still reports the right row after removals have shifted it.
                    itemClickListener.onItemClick(v, holder.getAdapterPosition());
                }
            });
        }

    }

    /**
     * Serializes the config and stores it through the application context; the Boolean result is
     * ignored.
     */
    private void saveConfig(VocabularyPlayConfig config) {
        Observable.just(config)
                .map(new Function<VocabularyPlayConfig, Boolean>() {
                    @Override
                    public Boolean apply(VocabularyPlayConfig config) throws Exception {
                        return SettingStore.setVbPlayConfig(AppGlobals.application, new Gson().toJson(config));
                    }
                })
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean b) throws Exception {

                    }
                });
    }

    private boolean isServiceRunning() {
        // Looks the service up by its fully qualified class name, so moving or renaming
        // VocabularyPlayService requires changing this string.
        return DeviceUtils.isServiceRunning(getApplicationContext(), "com.rentalia.yingyuword.service.VocabularyPlayService");
    }

    private void startPlayService() {
        Intent intent = new Intent(VocabularyPlayActivity.this, VocabularyPlayService.class);
        // From Android O on, a service started while the app may be in the background must be
        // started with startForegroundService. The service then has to call startForeground soon
        // after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void sendStopBroadcast() {
        // Sent through LocalBroadcastManager, so only receivers registered there for this exact
        // action string get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.kk.poem.action.broadcast_stop_play_service"));
    }

    /**
     * Closes an open config dialog, stops the player directly and also broadcasts stop before
     * finishing.
     */
    private void stopAndFinish() {
        if (configDialog != null && configDialog.getDialog() != null && configDialog.getDialog().isShowing()) {
            configDialog.dismiss();
            configDialog = null;
        }
        if (wordPlayer != null) {
            wordPlayer.stopPlayback();
        }
        sendStopBroadcast();
        finish();
    }

    /**
     * The new count affects only batches fetched later; the current list keeps its size.
     */
    private void refreshDailyCount() {
        dailyWordCount = GuideStateUtils.getDayWordCount(this);
        if (wordPlayer != null) {
            wordPlayer.refreshPlayCount();
        }
    }

    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentalia.yingyuword.action.broadcast_voc_play_category_id_changed");
        filter.addAction("com.rentalia.yingyuword.action.broadcast_voc_day_study_word_count_changed");
        actionReceiver = new ActionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, filter);
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentalia.yingyuword.action.broadcast_voc_play_category_id_changed".equals(action)) {
                stopAndFinish();
            } else if ("com.rentalia.yingyuword.action.broadcast_voc_day_study_word_count_changed".equals(action)) {
                refreshDailyCount();
            }
        }
    }

    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(View v, int position) {
            AnalyticsHelper.logEvent(VocabularyPlayActivity.this, "voc_play_word_detail_click");

            if (wordPlayer != null && wordPlayer.isPlaying()) {
                wordPlayer.pause();
                resumeOnForeground = true;
            }

            Intent intent = new Intent(VocabularyPlayActivity.this, StudyWordDetailActivity.class);
            intent.putExtra("param_is_practise_local", true);
            intent.putExtra("param_is_repractise", false);
            intent.putParcelableArrayListExtra("param_practise_local_data", wordList);
            intent.putExtra("param_practise_local_data_index", position);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View v, int position) {
        }
    };

    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs once the list height is known, and the fade length spans that whole height.
            itemDecoration.setFadeLength(recyclerHeight);
            // Pad top and bottom so the highlighted item sits near the vertical center
            int padding = recyclerHeight / 2 - itemSize / 4;
            // For example, a 1200 px list with 130 dp equal to 390 px gives a padding of 600 - 97
            // = 503 px.
            mVocabularyRecyclerView.setPadding(0, padding, 0, padding);
            mVocabularyRecyclerView.setClipToPadding(false);

            // If the service was already running when the activity opened, it shows the player's
            // existing list instead of downloading again. It takes a copy, as setWords does, so a
            // delete removes the word once from each list.
            if (serviceRunning && wordPlayer.getWords() != null) {
                wordList = new ArrayList<>(wordPlayer.getWords());
                mVocabularyRecyclerView.setAdapter(adapter);
                // This works out the last page already loaded from the number of words shown. For
                // example, startPage 3 with 20 words gives 3 + 19 / 10 = 4, which showReplayDialog
                // then turns into page 5.
                currentPage = startPage + (wordList.size() - 1) / pageSize;

                wordPlayer.setListener(playListener);
                if (wordPlayer.isPlaying()) {
                    mBtnPlay.setImageResource(R.drawable.ic_voc_play_pause);
                } else {
                    mBtnPlay.setImageResource(R.drawable.ic_voc_play_normal);
                }

                scrollToCurrentWord();
                mBottomMenu.setVisibility(View.VISIBLE);
            } else {
                // Otherwise the spinner shows while words load. If the default category is still
                // being fetched, the load is left to onCategoryInfoDone.
                mLoadingView.setVisibility(View.VISIBLE);
                if (categoryPending) {
                    playWordsDeferred = true;
                } else {
                    loadPlayWords();
                }
            }
        }
    };

    /**
     * Callbacks from the shared player. They drive the play button icon, scroll the list to the
     * current word, and open the replay dialog when a batch finishes.
     */
    private VocabularyPlayer.PlayListener playListener = new VocabularyPlayer.PlayListener() {
        @Override
        public void onPlayStarted() {
            mBtnPlay.setImageResource(R.drawable.ic_voc_play_pause);
        }

        @Override
        public void onPaused() {
            mBtnPlay.setImageResource(R.drawable.ic_voc_play_normal);
        }

        @Override
        public void onItemChanged(int index) {
            // Only scrolls the list. The highlight and the favourite icon follow through
            // onScrolled as the first visible item changes.
            layoutManager.smoothScrollToPosition(mVocabularyRecyclerView, null, index);
        }

        @Override
        public void onError() {
            mBtnPlay.setImageResource(R.drawable.ic_voc_play_normal);
            ToastUtils.showShortToastResId(VocabularyPlayActivity.this, R.string.word_play_fail);
        }

        @Override
        public void onCompleted() {
            mBtnPlay.setImageResource(R.drawable.ic_voc_play_normal);
            showReplayDialog();
        }

        @Override
        public void onTimeout() {
            // On timeout the player is paused here, so the play button later resumes from the same
            // word.
            wordPlayer.pause();
            mBtnPlay.setImageResource(R.drawable.ic_voc_play_normal);
        }

        @Override
        public void onClosed() {
            // Drops the player. With serviceRunning false, the play button restarts the service
            // and rebuilds the player on the current list.
            serviceRunning = false;
            wordPlayer.setListener((VocabularyPlayer.PlayListener) null);
            wordPlayer = null;
        }
    };

}
