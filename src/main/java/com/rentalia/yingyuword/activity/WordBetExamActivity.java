/*
 * Pages through words fetched from the server, one StudyWordDetailFragment per word, and can
 * report how many answers were right and wrong. loadWords fetches pages of mark type 4; when these
 * run short, loadMoreWords fetches pages of mark type 1 and either replaces or extends the same
 * list. Both onNextWord and the swipe listener start the next fetch from the last page, and the
 * shared loading flag blocks overlapping requests. Answers are recorded only in exam mode. With at
 * least five of them, back or close opens a dialog that leads to submitExam, which finishes the
 * activity after any response or error.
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
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.speech.CloudRecognizer;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WordBetExamResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.LoadingView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

@Deprecated
public class WordBetExamActivity extends BaseActivity implements StudyWordDetailFragment.StudyCallback,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Swipe distance in dp; onCreate turns it into pixels in swipeThresholdPx.
     */
    private final static int SWIPE_THRESHOLD_DP = 32;
    /**
     * Backing list read by position in ExamPagerAdapter; each loader replaces or extends it, so
     * notifyDataSetChanged must follow every change.
     */
    private List<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    private ExamPagerAdapter pagerAdapter;
    /**
     * Written both by dispatchTouchEvent and by the swipe listener's ACTION_DOWN branch.
     */
    private float touchDownX;
    private float touchUpX;
    private float swipeThresholdPx;
    /**
     * True while a word request is in flight; onNextWord and the swipe listener return early while
     * it is set.
     */
    private boolean loading;
    private MediaPlayer mediaPlayer;
    private boolean soundEnabled;
    /**
     * Page numbers sent to the server start at 1.
     */
    private final int initialPage = 1;
    private final int pageSize = 10;
    private int currentPage = initialPage;
    /**
     * Page cursor for the mark type 1 list, kept apart from currentPage.
     */
    private int reviewPage = 1;
    /**
     * Cleared when a page comes back shorter than pageSize or without usable data; once false,
     * paging moves on to the review list.
     */
    private boolean hasMoreWords = true;
    private boolean hasMoreReview = true;
    // 是否已经加载过复习列表
    private boolean hasLoadedMore;
    /**
     * Running total across both lists. loadWords adds the size of the list it has just replaced,
     * and loadMoreWords adds the size of each fetched page.
     */
    private int loadedWordCount;
    /**
     * Minimum number of answers before leaving offers the result dialog; also the loaded count
     * below which exam mode warns that there are too few words.
     */
    private final int minAnswersForResult = 5;
    /**
     * Keyed by word id, so answering the same word again overwrites its earlier result instead of
     * counting twice.
     */
    private HashMap<Integer, Boolean> answers = new HashMap<>(); // 当前答题记录

    @BindView(R.id.content_viewpager)
    public ViewPager mContentViewPager;

    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;

    @BindView(R.id.empty_view)
    public TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_bet_exam);
        ButterKnife.bind(this);

        // Read once, so changing the setting while this screen is open has no effect here.
        soundEnabled = SettingStore.isStudyVoiceFeedback(this);
        // Called only for its side effect of creating the instance; onDestroy releases it.
        CloudRecognizer.getInstance(this); // 初始化
        // For example, a density of 2.0 gives a threshold of 64 px.
        swipeThresholdPx = SWIPE_THRESHOLD_DP * DeviceUtils.getDensity(this);

        // Keeps up to 20 pages on each side of the current one alive, so fragments are not rebuilt
        // while the user moves back and forth.
        mContentViewPager.setOffscreenPageLimit(20);
        pagerAdapter = new ExamPagerAdapter(getSupportFragmentManager());
        mContentViewPager.setAdapter(pagerAdapter);
        mContentViewPager.setOnTouchListener(new ExamSwipeTouchListener());

        mLoadingView.setVisibility(View.VISIBLE);
        // Starts on page 1; the loading view stays up until the response handler hides it.
        loadWords(currentPage);
    }

    /**
     * Records the x of every ACTION_DOWN at activity level, so the swipe listener has a start
     * point even if it never receives the down event itself.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((ev.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
            touchDownX = ev.getX();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "word_bet_exam_resume");
    }

    /**
     * Fetches one page of mark type 4 and replaces the list with it. If the running total is still
     * under a page, it chains a review fetch.
     */
    private void loadWords(int pageIndex) {
        loading = true;
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getMark(4, pageIndex, pageSize)
                .compose(RxSchedulers.<StudyWordMarkInfo>getSingleTransformer())
                .compose(this.<StudyWordMarkInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
                    @Override
                    public void accept(StudyWordMarkInfo response) throws Exception {
                        loading = false;
                        mLoadingView.setVisibility(View.GONE);
                        if (response.getStatus() == 200 && response.getData() != null
                                && response.getData().getWords() != null) {
                            // A short page is treated as the last one.
                            if (response.getData().getWords().size() < pageSize) {
                                hasMoreWords = false;
                            }
                            // Replaces rather than appends, so the pager only ever holds the
                            // current page of these words.
                            words.clear();
                            for (PractiseWordInfo.PractiseWord item :
                                    response.getData().getWords()) {
                                // Flags each word of this list for the fragment; review words from
                                // loadMoreWords are not flagged.
                                item.setMarkWrongPractise(true);
                                words.add(item);
                            }
                            pagerAdapter.notifyDataSetChanged();
                        } else {
                            hasMoreWords = false;
                        }
                        // Counted after the replacement. For example, two full pages give 10 and
                        // then 20.
                        loadedWordCount += words.size();
                        // Nothing loaded at all: the review list replaces the empty list,
                        // clearList being true.
                        if (loadedWordCount == 0) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            reviewPage = 1;
                            loadMoreWords(reviewPage, true);
                        } else if (loadedWordCount < pageSize) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            reviewPage = 1;
                            loadMoreWords(reviewPage, false);
                        } else {
                            pagerAdapter.notifyDataSetChanged();
                            mContentViewPager.setCurrentItem(0);
                            // For example, after a full first page, a second page of 4 makes the
                            // total 14, clears hasMoreWords and leaves 4 in the list, so review
                            // words are appended.
                            if (!hasMoreWords && words.size() < pageSize) {
                                mLoadingView.setVisibility(View.VISIBLE);
                                reviewPage = 1;
                                loadMoreWords(reviewPage, false);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Clears the flag so that a later next or swipe can start another request;
                        // hasMoreWords is left unchanged.
                        loading = false;
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(WordBetExamActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Fetches one page of mark type 1. It either replaces the list or appends to it, then moves
     * the pager to its first item and picks the empty, too-few or no-more message from the totals.
     */
    private void loadMoreWords(int pageIndex, final boolean clearList) {
        loading = true;
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getMark(1, pageIndex, pageSize)
                .compose(RxSchedulers.<StudyWordMarkInfo>getSingleTransformer())
                .compose(this.<StudyWordMarkInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
                    @Override
                    public void accept(StudyWordMarkInfo response) throws Exception {
                        loading = false;
                        mLoadingView.setVisibility(View.GONE);
                        if (response.getStatus() == 200 && response.getData() != null
                                && response.getData().getWords() != null) {
                            if (response.getData().getWords().size() < pageSize) {
                                hasMoreReview = false;
                            }
                            // The list is cleared only if the response is usable; a failed
                            // response leaves the current words in place.
                            if (clearList) {
                                words.clear();
                            }
                            words.addAll(response.getData().getWords());
                            loadedWordCount += response.getData().getWords().size();
                            // From now on, further review fetches move reviewPage forward instead
                            // of restarting at 1.
                            hasLoadedMore = true;
                        } else {
                            // A failed or empty response ends review paging, so the next swipe on
                            // the last page only shows the no-more toast.
                            hasMoreReview = false;
                            ToastUtils.showShortToastResId(WordBetExamActivity.this, R.string.no_more_data_tip);
                        }

                        pagerAdapter.notifyDataSetChanged();
                        mContentViewPager.setCurrentItem(0);
                        // The empty view shows only when neither list has produced a single word.
                        if (loadedWordCount == 0) {
                            mEmptyView.setVisibility(View.VISIBLE);
                        } else if (loadedWordCount < minAnswersForResult) {
                            if (isExamMode()) {
                                ToastUtils.showLongToastResId(WordBetExamActivity.this, R.string.wrong_favorite_practise_not_enough);
                            }
                        } else if (words.size() == 0) {
                            ToastUtils.showLongToastResId(WordBetExamActivity.this, R.string.no_more_data_tip);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        loading = false;
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(WordBetExamActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Sends the tallies with a timestamp and signature. If checkResult is set and the response
     * succeeds, it opens WordBetExamResultActivity with the data under "param_exam_result". It
     * finishes this activity after any response or error.
     */
    private void submitExam(int rightCount, int wrongCount, final boolean checkResult) {
        long ts = System.currentTimeMillis();
        // 请求签名：答题数 + 时间戳 + 盐
        String md5 = "" + rightCount + wrongCount + ts + "SIGN_SALT_PLACEHOLDER";
        // The counts and timestamp are joined as decimal text with no separators before the
        // constant; for example, right 3, wrong 2 and ts 5000 give "325000" followed by it, which
        // is then MD5-hashed to hex.
        String sign = SignatureUtil.md5Hex(md5.getBytes());
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .reportExamineResult(rightCount, wrongCount, ts, sign)
                .compose(RxSchedulers.<WordBetExamResp>getSingleTransformer())
                .compose(this.<WordBetExamResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetExamResp>() {
                    @Override
                    public void accept(WordBetExamResp response) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (response.getStatus() == 200 && response.getData() != null) {
                            if (checkResult) {
                                Intent resultIntent = new Intent(WordBetExamActivity.this,
                                        WordBetExamResultActivity.class);
                                resultIntent.putExtra("param_exam_result", response.getData());
                                startActivity(resultIntent);
                            }
                        } else {
                            // Prefers the server message and falls back to the generic network
                            // error with the status code appended.
                            if (!TextUtils.isEmpty(response.getMessage())) {
                                ToastUtils.showShortToast(WordBetExamActivity.this, response.getMessage());
                            } else {
                                ToastUtils.showShortToast(WordBetExamActivity.this,
                                        getString(R.string.common_network_error) + " code:" + response.getStatus());
                            }
                        }
                        // Runs on success and failure alike, so the screen closes once any
                        // response arrives.
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(WordBetExamActivity.this, R.string.common_network_error);
                        finish();
                    }
                });
    }

    /**
     * Moves to the next page if there is one. On the last page it repeats the swipe listener's
     * fetch logic: first more mark type 4 words, then review words, and nothing when both are
     * done.
     */
    @Override
    public void onNextWord() {
        if (mContentViewPager.getCurrentItem() != pagerAdapter.getCount() - 1) {
            mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() + 1, true);
            return;
        }
        if (loading) {
            return;
        }
        if (hasMoreWords) {
            mLoadingView.setVisibility(View.VISIBLE);
            currentPage++;
            loadWords(currentPage);
        } else if (hasMoreReview) {
            mLoadingView.setVisibility(View.VISIBLE);
            // The first review fetch made from here starts at page 1; later ones move forward only
            // after a review page has loaded.
            if (hasLoadedMore) {
                reviewPage++;
            } else {
                reviewPage = 1;
            }
            loadMoreWords(reviewPage, true);
        }
    }

    /**
     * Sound and analytics run on every answer, but the answer is stored only in exam mode.
     */
    @Override
    public void onWordChecked(int wordId, boolean isRight) {
        if (isExamMode()) {
            answers.put(wordId, isRight);
        }
        if (isRight) {
            AnalyticsHelper.logEvent(this, "study_word_answer_right");
            if (soundEnabled) {
                playCorrectSound();
            }
        } else {
            AnalyticsHelper.logEvent(this, "study_word_answer_wrong");
            if (soundEnabled) {
                playWrongSound();
            }
        }
    }

    /**
     * Reads the global flags on each call, so the mode can change while this screen is open.
     */
    private boolean isExamMode() {
        return AppGlobals.enabled && AppGlobals.pageIndex == 2;
    }

    /**
     * Counts the stored results, one per word id, then submits them.
     */
    private void submitAnswers(boolean checkResult) {
        int rightCount = 0;
        int wrongCount = 0;
        for (Map.Entry<Integer, Boolean> entry : answers.entrySet()) {
            if (entry.getValue().equals(true)) {
                rightCount++;
            } else {
                wrongCount++;
            }
        }
        submitExam(rightCount, wrongCount, checkResult);
    }

    /**
     * Both buttons submit the answers; only Yes shows the loading view and opens the result
     * screen.
     */
    private void showExitDialog() {
        DictAlertDialog dialog = new DictAlertDialog(this);
        dialog.setTitle(R.string.word_exam_check_result);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLoadingView.setVisibility(View.VISIBLE);
                submitAnswers(true);
            }
        });
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitAnswers(false);
            }
        });
        dialog.show();
    }

    /**
     * Reuses one player. reset returns it to the idle state that setDataSource requires, and
     * prepare loads the raw resource synchronously before playback.
     */
    private void playCorrectSound() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" +
                    getPackageName() + "/" + R.raw.correct));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            // Frame 0 of a new Throwable is the current method, so the report names this file and
            // line.
            StackTraceElement trace = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(trace.getFileName() + ":" + trace.getLineNumber(), e.toString());
        }
    }

    /**
     * Same as playCorrectSound but for the wrong-answer resource; both share one player, so a new
     * sound stops any sound still playing.
     */
    private void playWrongSound() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(this, Uri.parse("android.resource://" +
                    getPackageName() + "/" + R.raw.wrong));
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            StackTraceElement trace = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(trace.getFileName() + ":" + trace.getLineNumber(), e.toString());
        }
    }

    /**
     * The field is not set to null afterwards; onDestroy is the only caller.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        // Without exam mode or five answers, the screen closes without submitting anything.
        if (isExamMode() && answers.size() >= minAnswersForResult) {
            showExitDialog();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Same rule as the close button, falling back to the default back behaviour.
        if (isExamMode() && answers.size() >= minAnswersForResult) {
            showExitDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A leftward swipe of at least the threshold on the last page starts the next fetch and
     * consumes the event; any other touch returns false so the ViewPager still handles it.
     */
    public class ExamSwipeTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    // Negative when the finger moved left. For example, down at 500 and up at 420
                    // gives -80, which meets a 64 px threshold.
                    float direct = touchUpX - touchDownX;

                    if (mContentViewPager.getCurrentItem() == pagerAdapter.getCount() - 1
                            && direct <= -swipeThresholdPx) { // >> left
                        if (loading) {
                            // Consumes the swipe without starting another request while one is in
                            // flight.
                            return true;
                        }
                        if (hasMoreWords) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            currentPage++;
                            loadWords(currentPage);
                        } else if (hasMoreReview) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            if (hasLoadedMore) {
                                reviewPage++;
                            } else {
                                reviewPage = 1;
                            }
                            loadMoreWords(reviewPage, true);
                        } else {
                            // Both lists are finished, so a swipe past the end only shows a toast.
                            ToastUtils.showShortToastResId(WordBetExamActivity.this, R.string.no_more_data_tip);
                        }
                        return true;
                    }
                    break;
            }
            return false;
        }

        }

    /**
     * Builds a fresh fragment for each word position.
     */
    private class ExamPagerAdapter extends FragmentStatePagerAdapter {

        public ExamPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            StudyWordDetailFragment fragment = new StudyWordDetailFragment();
            // Reads the shared list directly, so it relies on count and contents being in step
            // after notifyDataSetChanged.
            fragment.setWordInfo(words.get(position));
            fragment.setReadOnly(false);
            fragment.setReviewMode(false);
            return fragment;
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }

        /**
         * POSITION_NONE makes every page rebuild on notifyDataSetChanged, because the list is
         * replaced with different words at the same positions.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Frees the recognizer set up in onCreate and the sound player.
        super.onDestroy();
        CloudRecognizer.getInstance(this).release();
        releasePlayer();
    }

    /**
     * The permission callbacks are required by the implemented interfaces and have empty bodies
     * here.
     */
    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onRationaleDenied(int requestCode) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {

    }
}
