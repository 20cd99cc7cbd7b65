/*
 * Shows a swipeable pager of practice words, one fragment per word, fetched from the server in
 * batches or taken from a list passed in the intent for review. When the second-to-last page is
 * selected, a silent prefetch fills pendingWords. Moving past the last page, by swipe or by
 * onNextWord, swaps that batch in, or shows the loading view and sets isPendingReset so the
 * response replaces the list when it arrives. Fragments report answers through the StudyCallback
 * methods, which pick praise audio or plain sounds from a streak counter and, in practice mode,
 * record results. Leaving practice mode with enough answers offers a result screen, uploads the
 * tally and finishes.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.download.MediaDownloader;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.SpeechPraiseConfig;
import com.rentalia.yingyuword.speech.CloudRecognizer;
import com.rentalia.yingyuword.speech.SpeechConfigLoader;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WordBetExamResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.FeedBackAgent;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.ResourceIdResolver;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.LoadingView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 背单词
 */

public class StudyWordDetailActivity extends BaseActivity implements StudyWordDetailFragment.StudyCallback,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Converted to pixels in onCreate by multiplying by the screen density; at density 2.0, a left
     * swipe of 64 px or more on the last page triggers the next batch.
     */
    private static final int SWIPE_DISTANCE_DP = 32; // 触发阶梯加载翻页手势的距离,单位dp

    @BindView(R.id.content_viewpager)
    public ViewPager mContentViewPager;

    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;

    private WordPagerAdapter pagerAdapter;
    /**
     * Backs the adapter: getItem reads it by position, so every change is followed by
     * notifyDataSetChanged. In local mode it is replaced by the intent's list, and getCount
     * tolerates that list being null.
     */
    private List<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    /**
     * Next batch held back by a non-replacing load until the user moves past the last page. It is
     * cleared whenever a load starts, so a stale batch never survives a new request.
     */
    private List<PractiseWordInfo.PractiseWord> pendingWords = new ArrayList<>();
    /**
     * Counts batch loads after the first one and is used only as the analytics parameter.
     */
    private int pageIndex;

    /**
     * The in-flight batch request. A new load disposes it so only the latest response is applied,
     * and onDestroy disposes it too.
     */
    private io.reactivex.disposables.Disposable wordRequest;
    private boolean isLoading; // 表示下一页是否正在后台加载中
    /**
     * Set when the user is already past the last page while no batch is ready. The next successful
     * non-empty response then replaces words directly instead of going to pendingWords.
     */
    private boolean isPendingReset; // 表示下一页加载好后是否需要重置单词列表

    private boolean isPractiseLocal; // 是否浏览本地缓存好的推荐数据
    /**
     * Page to open at in local mode; zero leaves the pager at its first page.
     */
    private int localDataIndex;
    private boolean isRepractise; // 表示是否可以再次练习推荐数据

    /**
     * Counts wrong answers given while sound is on and is never reset, so the wrong praise fires
     * on each multiple of its countMod across the whole session.
     */
    private int wrongCount;

    // 通过监听touch事件和ViewPager.OnPageChangeListener模拟阶梯加载触发操作
    private float touchDownX; // touch down时的X坐标,用来识别向左划手势
    private float touchUpX; // touch up时的X坐标,用来识别向左划手势
    private float swipeThreshold; // 触发阶梯加载的touchUpX - touchDownX阈值

    private boolean soundEnabled; // 语音反馈是否启用
    private ResourceIdResolver resourceHelper;

    private SpeechPraiseConfig speechConfig; // 记录语音评价的配置数据
    private SpeechPraiseConfig.SpeechPraise wrongPraise; // 记录用户答错单词的评价
    private List<SpeechPraiseConfig.SpeechPraise> praises = new ArrayList<>();
    private AudioPlayer speechPlayer;
    private MediaPlayer mediaPlayer;
    private int correctStreak; // 用户回答正确单词的连对数字,0表示连对中断

    private final int minExamAnswers = 5; // 状元榜最少回答单词数量
    /**
     * Keyed by the position the fragment reports, so answering the same position again overwrites
     * the entry and size() counts distinct positions, not answers.
     */
    private HashMap<Integer,Boolean> answerResults = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_word_detail);
        ButterKnife.bind(this);

        // Intent extras are read before the adapter is built because getItem depends on
        // isPractiseLocal, isRepractise and words.
        isPractiseLocal = getIntent().getBooleanExtra("param_is_practise_local", false);
        isRepractise = getIntent().getBooleanExtra("param_is_repractise", false);
        if (isPractiseLocal) {
            words = getIntent().getParcelableArrayListExtra("param_practise_local_data");
            localDataIndex = getIntent().getIntExtra("param_practise_local_data_index", 0);
        }

        soundEnabled = SettingStore.isStudyVoiceFeedback(this);

        resourceHelper = new ResourceIdResolver(getResources(), this);
        // The recognizer is obtained here and released in onDestroy.
        CloudRecognizer.getInstance(this);
        SpeechConfigLoader.load(this);
        speechConfig = SpeechConfigLoader.getConfig2();
        // Config entries with answer 1 go to praises for correct streaks. The entry with answer 0
        // becomes wrongPraise, with a later one overwriting an earlier one, and any other value is
        // ignored.
        for (SpeechPraiseConfig.SpeechPraise praise : speechConfig.getData().getConfig()) {
            if (praise.getAnswer() == 1) {
                praises.add(praise);
            } else if (praise.getAnswer() == 0){
                wrongPraise = praise;
            }
        }
        // Ascending countMod order lets onWordChecked treat the last element as the longest streak
        // and reset the streak after it.
        sortPraises(praises);

        swipeThreshold = SWIPE_DISTANCE_DP * DeviceUtils.getDensity(this);

        // Keeps up to ten pages on each side of the current one alive, so nearby fragments keep
        // their state while the user swipes.
        mContentViewPager.setOffscreenPageLimit(10);
        pagerAdapter = new WordPagerAdapter(getSupportFragmentManager());
        mContentViewPager.setAdapter(pagerAdapter);
        // The ViewPager cannot page beyond its last item, so a raw touch listener detects a left
        // swipe there and starts the next batch.
        mContentViewPager.setOnTouchListener(new PageTouchListener());
        mContentViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // note: 大部分浏览状态无需阶梯加载
                if (!isPractiseLocal) {
                    // Prefetch point: with 10 words, selecting index 8 starts a silent,
                    // non-replacing load, so the next batch is usually in pendingWords before the
                    // user passes index 9. A one-word batch never matches here.
                    if (position == words.size() - 2) {
                        loadWords(false, true);
                        pageIndex++;
                        AnalyticsHelper.logEventWithParam(StudyWordDetailActivity.this,
                                "study_word_next_page", "page", String.valueOf(pageIndex));
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Server mode starts with a visible loading view and a non-silent load that replaces the
        // list. Local mode already has its words and only jumps to the saved page.
        if (!isPractiseLocal) {
            mLoadingView.setVisibility(View.VISIBLE);
            loadWords(true, false);

        } else {
            if (localDataIndex > 0) {
                mContentViewPager.setCurrentItem(localDataIndex);
            }
        }
    }

    /**
     * Shares started from a word page (Weibo) return their result to this activity: hand it on to
     * the pages, whose ShareUtil passes it to the sharer that started it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Records the down X for every touch in the window before child views see it, so a swipe that
     * starts on a child view that consumes the down event still has a starting point for
     * PageTouchListener.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = (ev.getAction() & MotionEvent.ACTION_MASK);

        if (action == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "study_word_resume");
    }

    /**
     * replace=true overwrites words and returns to page 0. replace=false stores the batch in
     * pendingWords unless isPendingReset is set, in which case it replaces words and clears the
     * flag. silence suppresses the toasts for empty data, a non-200 status and network errors.
     */
    private void loadWords(final boolean replace, final boolean silence) {
        pendingWords.clear();

        if (wordRequest != null && !wordRequest.isDisposed()) {
            wordRequest.dispose();
        }

        isLoading = true;
        wordRequest = ApiClient.getInstance(this).getService(YingyuApi.class)
                .getPracticeWord()
                .compose(RxSchedulers.<PractiseWordInfo>getSingleTransformer())
                .subscribe(new Consumer<PractiseWordInfo>() {
                    @Override
                    public void accept(PractiseWordInfo info) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        isLoading = false;

                        // An empty or null batch with status 200 changes neither list.
                        // isPendingReset also stays set, so a later non-empty response still
                        // resets the pager.
                        if (info.getStatus() == 200) {
                            if (info.getData() == null || info.getData().isEmpty()) {
                                if (!silence) {
                                    ToastUtils.showShortToastResId(StudyWordDetailActivity.this,
                                            R.string.study_word_empty);
                                }
                            } else {
                                if (replace) {
                                    words.clear();
                                    words.addAll(info.getData());
                                    pagerAdapter.notifyDataSetChanged();
                                    // The jump to page 0 is not animated because the whole list
                                    // was just swapped. getItemPosition returning POSITION_NONE
                                    // makes every page rebuild from the new words.
                                    mContentViewPager.setCurrentItem(0, false);
                                } else {
                                    if (isPendingReset) {
                                        isPendingReset = false;
                                        words.clear();
                                        words.addAll(info.getData());
                                        pagerAdapter.notifyDataSetChanged();
                                        mContentViewPager.setCurrentItem(0, false);
                                        pendingWords.clear();
                                    } else {
                                        pendingWords.clear();
                                        pendingWords.addAll(info.getData());
                                    }
                                }
                            }
                        } else {
                            if (!silence) {
                                ToastUtils.showShortToast(StudyWordDetailActivity.this, info.getMessage());
                            }

                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        isLoading = false;
                        if (!silence) {
                            ToastUtils.showShortToastResId(StudyWordDetailActivity.this, R.string.common_network_error);
                        }

                    }
                });
    }

    /**
     * True only when AppGlobals.enabled is set and AppGlobals.pageIndex equals 2. This single test
     * gates answer recording, auto-advance in getItem and the exit dialog.
     */
    private boolean isPracticeMode() {
        boolean isPractise = false;
        if (AppGlobals.enabled && AppGlobals.pageIndex == 2) {
            isPractise = true;
        }
        return isPractise;
    }

    /**
     * Called by a fragment after an answer. Below the last page it animates one page forward. On
     * the last page it takes the same three-way branch as the swipe handler: wait for an in-flight
     * load, swap in the pending batch, or start a visible load that resets the list.
     */
    @Override
    public void onNextWord() {
        if (mContentViewPager.getCurrentItem() != pagerAdapter.getCount() - 1) {
            mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() + 1, true);
        } else {
            if (!isPractiseLocal) {
                if (isLoading) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    isPendingReset = true;
                } else if (!pendingWords.isEmpty()) {
                    words.clear();
                    words.addAll(pendingWords);
                    pendingWords.clear();
                    pagerAdapter.notifyDataSetChanged();
                    mContentViewPager.setCurrentItem(0, false);
                } else {
                    mLoadingView.setVisibility(View.VISIBLE);
                    isPendingReset = true;
                    loadWords(false, false);
                    pageIndex++;
                    AnalyticsHelper.logEventWithParam(StudyWordDetailActivity.this,
                            "study_word_next_page", "page", String.valueOf(pageIndex));
                }

            } else {
                ToastUtils.showShortToastResId(this, R.string.study_word_empty);
            }

        }
    }

    /**
     * Results are recorded before the sound check, so they are kept even with sound off. The
     * streak and wrongCount change only while sound is on.
     */
    @Override
    public void onWordChecked(int pos, boolean pass) {
        if (isPracticeMode()) {
            answerResults.put(pos, pass);
        }

        if (pass) {
            AnalyticsHelper.logEvent(this, "study_word_answer_right");
            if (!soundEnabled) {
                return;
            }

            // The first correct answer after a break sets the streak to 1 and plays the plain
            // sound; praise lookup starts from the second answer.
            if (correctStreak == 0) {
                ++correctStreak;
                playCorrectSound();
                return;
            }

            ++correctStreak;
            SpeechPraiseConfig.SpeechPraise praise = null;
            // Only an exact countMod match plays praise. With countMods 3, 5 and 10, streaks 3, 5
            // and 10 get praise and the others get the plain sound.
            for (SpeechPraiseConfig.SpeechPraise selected : praises) {
                if (selected.getCountMod() == correctStreak) {
                    praise = selected;
                    break;
                }
            }

            if (praise != null) {
                // 如果没有语音,播放普通正确答案音频
                if (TextUtils.isEmpty(praise.getAudio())) {
                    playCorrectSound();
                } else if (praise.getAudio().startsWith("http")){
                    if (MediaDownloader.isCached(praise.getAudio())) {
                        speak(MediaDownloader.getMediaPath(praise.getAudio()));
                    } else {
                        playCorrectSound();
                        if (!MediaDownloader.isDownloading(praise.getAudio())) {
                            MediaDownloader.download(AppGlobals.application, praise.getAudio());
                        }
                    }
                } else {
                    playAudioResource(praise.getAudio());
                }
            } else {
                playCorrectSound();
            }

            // Once the streak passes the largest countMod it resets. With a largest value of 10,
            // the 11th correct answer plays the plain sound and sets the streak to 0, so the 12th
            // counts as the first again.
            if (!praises.isEmpty() && correctStreak > praises.get(praises.size() - 1).getCountMod()) {
                correctStreak = 0;
            }

        } else {
            AnalyticsHelper.logEvent(this, "study_word_answer_wrong");
            if (!soundEnabled) {
                return;
            }

            correctStreak = 0;
            ++wrongCount;

            // A countMod of zero or less, or no audio, falls back to the plain wrong sound, which
            // also keeps the modulo from dividing by zero.
            if (wrongPraise != null && wrongPraise.getCountMod() > 0 &&
                    !TextUtils.isEmpty(wrongPraise.getAudio())) {
                // With countMod 3, the 3rd, 6th and 9th wrong answers get the configured audio and
                // the others get the plain sound.
                if (wrongCount % wrongPraise.getCountMod() == 0) {
                    if (wrongPraise.getAudio().startsWith("http")) {
                        if (MediaDownloader.isCached(wrongPraise.getAudio())) {
                            speak(MediaDownloader.getMediaPath(wrongPraise.getAudio()));
                        } else {
                            playWrongSound();
                            if (!MediaDownloader.isDownloading(wrongPraise.getAudio())) {
                                MediaDownloader.download(AppGlobals.application, wrongPraise.getAudio());
                            }
                        }
                    } else {
                        playAudioResource(wrongPraise.getAudio());
                    }

                } else {
                    playWrongSound();
                }
            } else {
                playWrongSound();
            }
        }
    }

    /**
     * Uses one shared MediaPlayer. reset() lets a new source be set even while a clip is still
     * playing. Failures are reported with the file and line taken from the top frame of a fresh
     * Throwable, which is this method.
     */
    private void playCorrectSound(){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName()
                    + "/" + R.raw.correct));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch(Exception e) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            StackTraceElement element = elements[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    /**
     * Like playCorrectSound, but the raw resource is looked up by name through resourceHelper.
     */
    private void playAudioResource(String sound){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName()
                    + "/" + resourceHelper.getRawId(sound)));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch(Exception e) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            StackTraceElement element = elements[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    private void playWrongSound(){
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" + this.getPackageName()
                    + "/" + R.raw.wrong));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch(Exception e) {
            StackTraceElement[] elements = new Throwable().getStackTrace();
            StackTraceElement element = elements[0];
            AnalyticsHelper.reportError(element.getFileName() + ":" + element.getLineNumber(), e.toString());
        }
    }

    /**
     * Called from onDestroy; does nothing if no sound effect was ever played.
     */
    private void releaseMediaPlayer(){
        if(mediaPlayer != null){
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    /**
     * Plays a downloaded praise clip through the speech player and stops any clip already playing.
     * When the stream-cache setting is on and AudioCache is initialized, the path goes through its
     * proxy URL.
     */
    private void speak(String audioUrl) {
        if (speechPlayer == null) {
            speechPlayer = new AudioPlayer(this);
        } else {
            stopSpeech();
        }

        String url;
        if (SettingStore.isAudioStreamCache(this) && AudioCache.getInstance(this).isInitialized()) {
            url = AudioCache.getInstance(this).getProxyUrl(audioUrl);
        } else {
            url = audioUrl;
        }

        speechPlayer.play(url);
    }

    private void stopSpeech() {
        if (speechPlayer != null) {
            speechPlayer.stop();
        }
    }

    private void releaseSpeech() {
        if (speechPlayer != null) {
            speechPlayer.stop();
            speechPlayer.release();
        }
    }

    // 回答状元榜提交数据
    private void uploadExamResult(int choice, int wrong, final boolean need){
        long time = System.currentTimeMillis();
        // The leading "" makes this string concatenation, not addition: choice 7, wrong 3 and time
        // 1000 give "731000" followed by the fixed suffix, and the MD5 hex of that text is the
        // sign.
        String src = "" + choice + wrong + time + "YOUR_SIGN_SALT";
        String sign = SignatureUtil.md5Hex(src.getBytes());

        // Binding to DESTROY stops delivery once the activity is destroyed. Every outcome, success
        // or error, ends by finishing the activity. The result screen opens only on status 200
        // with data and need set.
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .reportExamineResult(choice, wrong, time, sign)
                .compose(RxSchedulers.<WordBetExamResp>getSingleTransformer())
                .compose(this.<WordBetExamResp>bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetExamResp>() {
                    @Override
                    public void accept(WordBetExamResp wordBetExamResp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (wordBetExamResp.getStatus() == 200 && wordBetExamResp.getData() != null) {
                            if(need) {
                                Intent intent = new Intent(StudyWordDetailActivity.this,
                                        WordBetExamResultActivity.class);
                                intent.putExtra("param_exam_result",
                                        wordBetExamResp.getData());
                                startActivity(intent);
                            }
                        } else {
                            if (!TextUtils.isEmpty(wordBetExamResp.getMessage())) {
                                ToastUtils.showShortToast(StudyWordDetailActivity.this,
                                        wordBetExamResp.getMessage());
                            } else {
                                ToastUtils.showShortToast(StudyWordDetailActivity.this,
                                        getString(R.string.common_network_error) +
                                                " code:" + wordBetExamResp.getStatus());
                            }
                        }
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(StudyWordDetailActivity.this,
                                R.string.common_network_error);
                        finish();
                    }
                });
    }

    // 批量提交结果
    private void submitExamResult(boolean need) {
        int choices = 0;
        int wrong = 0;

        for (HashMap.Entry<Integer, Boolean> entry : answerResults.entrySet()) {
            if (entry.getValue().equals(true)) {
                choices++;
            } else {
                wrong++;
            }
        }

        uploadExamResult(choices, wrong, need);
    }

    /**
     * Both buttons upload the tally. "Yes" shows the loading view and opens the result screen;
     * "No" uploads silently and then finishes.
     */
    private void showExitDialog(){
        final DictAlertDialog dictDialog = new DictAlertDialog(this);
        dictDialog.setTitle(R.string.word_exam_check_result);
        dictDialog.setOkButtonText(R.string.yes);
        dictDialog.setCancelButtonText(R.string.no);

        dictDialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingView.setVisibility(View.VISIBLE);
                submitExamResult(true);
            }
        });

        dictDialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitExamResult(false);
            }
        });

        dictDialog.show();
    }

    /**
     * The close button exits at once unless practice mode is on with at least minExamAnswers
     * distinct positions answered; then the exit dialog decides.
     */
    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        if (!isPracticeMode() || answerResults.size() < minExamAnswers) {
            this.finish();
        } else {
            showExitDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the close button, so the back key cannot skip the upload.
        if (!isPracticeMode() || answerResults.size() < minExamAnswers) {
            super.onBackPressed();
        } else {
            showExitDialog();
        }
    }

    @OnClick(R.id.btn_feedback)
    public void onClickFeedBack() {
        FeedBackAgent.openAliFeedbackActivity();
        AnalyticsHelper.logEvent(this, "mine_setting_feedback_click");
    }

    /**
     * getItem always builds a fresh fragment from words. Pages are read-only only when reviewing
     * local data without the repractise flag. Review mode follows isPractiseLocal, and
     * auto-advance is set only in practice mode.
     */
    private class WordPagerAdapter extends FragmentStatePagerAdapter {
        public WordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            StudyWordDetailFragment fragment = new StudyWordDetailFragment();
            fragment.setWordInfo(words.get(position));

            if (isPractiseLocal) {
                if (isRepractise) {
                    fragment.setReadOnly(false);
                } else {
                    fragment.setReadOnly(true);
                }
            } else {
                fragment.setReadOnly(false);
            }
            fragment.setReviewMode(isPractiseLocal);

            if (isPracticeMode()) {
                fragment.setAutoAdvance(true);
            }

            return fragment;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Makes every existing page count as removed on notifyDataSetChanged. This is needed
            // because the word list is replaced wholesale and old fragments would otherwise show
            // stale words.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }
    }

    /**
     * Acts only on ACTION_UP on the last page. Down at x=500 and up at x=400 gives subX = -100,
     * which passes a threshold of 64 and starts the batch logic.
     */
    public class PageTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    break;

                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    float subX = touchUpX - touchDownX;

                    //触发阶梯加载的两个条件
                    if (mContentViewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
                        if (subX <= -swipeThreshold) {
                            // 大部分浏览状态无需阶梯加载
                            if (!isPractiseLocal) {
                                // 自动触发了提前加载，无需继续加载
                                if (isLoading) {
                                    mLoadingView.setVisibility(View.VISIBLE);
                                    isPendingReset = true;
                                } else if (!pendingWords.isEmpty()) {
                                    words.clear();
                                    words.addAll(pendingWords);
                                    pendingWords.clear();
                                    pagerAdapter.notifyDataSetChanged();
                                    mContentViewPager.setCurrentItem(0, false);
                                } else {
                                    mLoadingView.setVisibility(View.VISIBLE);
                                    isPendingReset = true;
                                    loadWords(false, false);
                                    pageIndex++;
                                    AnalyticsHelper.logEventWithParam(StudyWordDetailActivity.this,
                                            "study_word_next_page", "page", String.valueOf(pageIndex));
                                }
                            } else {
                                ToastUtils.showShortToastResId(StudyWordDetailActivity.this,
                                        R.string.study_word_empty);
                            }
                            // Consuming the up event once the swipe qualifies covers local mode
                            // too. Returning false in every other case leaves normal paging to the
                            // ViewPager.
                            return true;
                        }
                    }
                    break;

                default:
            }

            return false;
        }
    }

    /**
     * Stops spoken praise when the activity leaves the screen; short sound effects are not stopped
     * here.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopSpeech();
    }

    /**
     * Releases the recognizer taken in onCreate, cancels any batch request, and releases both
     * players.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CloudRecognizer.getInstance(this).release();
        if (wordRequest != null && !wordRequest.isDisposed()) {
            wordRequest.dispose();
        }
        releaseSpeech();
        releaseMediaPlayer();
    }

    /**
     * Sorts in place in ascending countMod order by subtracting the two values. For example, 10
     * and 3 give 7, which places 3 first.
     */
    private void sortPraises(List<SpeechPraiseConfig.SpeechPraise> config) {
        Collections.sort(config, new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return compareCountMod(
                        (SpeechPraiseConfig.SpeechPraise) first,
                        (SpeechPraiseConfig.SpeechPraise) second
                );
            }

            public int compareCountMod(SpeechPraiseConfig.SpeechPraise config1,
                                       SpeechPraiseConfig.SpeechPraise config2) {
                return config1.getCountMod() - config2.getCountMod();
            }
        });
    }

    /**
     * @param requestCode The request code originally supplied to EasyPermissions.requestPermissions(),
     *                    allowing you to identify which permission request's result you're handling.
     * @param perms       The requested permissions. Never null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    /**
     * @param requestCode The request code passed in EasyPermissions.requestPermissions().
     * @param perms       The requested permission list. Never null.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }
}
