/*
 * Runs a review session over pages of marked words and then review words, both fetched from
 * YingyuApi.getMark with a type argument of 4 and then 1, shown one word per page in a ViewPager
 * of StudyWordDetailFragment items. onCreate starts the first marked-word request; later pages
 * load when the user swipes left past the last item or onNextWord is called at the end. The fields
 * loading, markHasMore, reviewHasMore, currentPage, reviewPage and loadedCount decide which
 * request runs next, and each success handler replaces or extends the words list behind the
 * adapter. Answer results are logged and, with voice feedback on, answered with a sound.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.LoadingView;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class WordReViewActivity extends BaseActivity implements StudyWordDetailFragment.StudyCallback,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    @BindView(R.id.content_viewpager)
    public ViewPager mContentViewPager;
    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;
    @BindView(R.id.empty_view)
    public TextView mEmptyView;

    /**
     * Backing list for the pager adapter: each mark load replaces it, and a review load replaces
     * it or appends to it depending on setWordsPosition.
     */
    private List<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    private PractiseWordPagerAdapter pagerAdapter;

    /**
     * Read once in onCreate, so a later change to the setting is not seen by this activity.
     */
    private boolean soundEnabled;
    /**
     * Created on first sound and reused, with reset before each playback.
     */
    private MediaPlayer mediaPlayer;

    private final int firstPage = 1;
    private final int pageSize = 10;
    /**
     * Page of marked words last requested; incremented before each further mark request.
     */
    private int currentPage = 1;
    /**
     * Running total raised by words.size() in every success handler; zero after a review load
     * shows the empty view.
     */
    private int loadedCount;

    /**
     * Set to 1 when review loading starts and incremented on later requests only once
     * hasLoadedData is set.
     */
    private int reviewPage = 1;

    /**
     * True while a request is in flight; both load triggers check it so a second request is not
     * started alongside the first.
     */
    private boolean loading;
    /**
     * Cleared when a page returns fewer than pageSize words or an unusable response; once false,
     * triggers move on to review pages.
     */
    private boolean markHasMore = true;
    /**
     * Cleared the same way for review pages; with both flags false the swipe shows a no-more-data
     * toast.
     */
    private boolean reviewHasMore = true;

    /**
     * Set by any review response with status 200, even one with no words.
     */
    private boolean hasLoadedData;

    private float touchDownX, touchUpX;

    private static final int PAGE_SWIPE_DP = 32;
    /**
     * PAGE_SWIPE_DP converted to pixels in onCreate; at a density of 3 it is 96 px.
     */
    private float swipeThresholdPx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_review);
        ButterKnife.bind(this);
        soundEnabled = SettingStore.isStudyVoiceFeedback(this);
        // Obtains the recognizer instance when the screen opens; onDestroy releases it through the
        // same getInstance call.
        CloudRecognizer.getInstance(this);
        swipeThresholdPx = PAGE_SWIPE_DP * DeviceUtils.getDensity(this);
        // Keeps up to 20 pages on each side of the current one alive while the user swipes within
        // a batch.
        mContentViewPager.setOffscreenPageLimit(20);
        pagerAdapter = new PractiseWordPagerAdapter(getSupportFragmentManager());
        mContentViewPager.setAdapter(pagerAdapter);
        mContentViewPager.setOnTouchListener(new LoadMoreTouchListener());
        mLoadingView.setVisibility(View.VISIBLE);
        loadMarkedWords(currentPage);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records the down x at activity level as well, so touchDownX is set even when the pager
        // listener does not see ACTION_DOWN; the listener compares it with the up x.
        int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = ev.getX();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsHelper.logEvent(this, "word_bet_exam_resume");
    }

    /**
     * Treats an up event on the last page, at least swipeThresholdPx left of the down point, as a
     * request for the next batch. Example: down at 500 and up at 400 gives dx -100, which passes a
     * -96 threshold.
     */
    public class LoadMoreTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpX = event.getX();
                    float dx = (touchUpX - touchDownX);
                    if (mContentViewPager.getCurrentItem() == pagerAdapter.getCount() - 1 && dx <= -swipeThresholdPx) {
                        // If a request is already running, the gesture is still consumed but
                        // starts nothing.
                        if (!loading) {
                            if (markHasMore) {
                                mLoadingView.setVisibility(View.VISIBLE);
                                currentPage++;
                                loadMarkedWords(currentPage);
                            } else if (reviewHasMore) {
                                mLoadingView.setVisibility(View.VISIBLE);
                                // Until a review response with status 200 has arrived, the request
                                // restarts at page 1 instead of advancing.
                                if (hasLoadedData) {
                                    reviewPage++;
                                } else {
                                    reviewPage = 1;
                                }

                                loadReviewPage(reviewPage, true);
                            } else {
                                ToastUtils.showShortToastResId(WordReViewActivity.this, R.string.no_more_data_tip);
                            }
                        }
                        // Consumes the qualifying up event so the pager does not also act on it;
                        // all other events return false and page normally.
                        return true;
                    } else {
                        return false;
                    }
            }
            return false;
        }
    }

    /**
     * Requests one page of marked words; the parameter shadows the field of the same name. On
     * success the page replaces words, each word flagged as a marked wrong practice, and
     * loadedCount decides what follows: zero starts review page 1 replacing the list, below
     * pageSize appends review page 1, otherwise the first item is shown. Example: 4 marked words
     * on page 1 give loadedCount 4, so review page 1 is appended after them. Errors clear loading
     * and show a network toast without changing the flags.
     */
    private void loadMarkedWords(int currentPage) {
        loading = true;
        // bindUntilEvent(DESTROY) ends the subscription when the activity is destroyed, so no
        // handler touches its views afterwards.
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getMark(4, currentPage, pageSize)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
            @Override
            public void accept(StudyWordMarkInfo wordsInfo) throws Exception {
                loading = false;
                mLoadingView.setVisibility(View.GONE);

                if (wordsInfo.getStatus() == 200 && wordsInfo.getData() != null && wordsInfo.getData().getWords() != null) {
                    // A short page means no further marked pages are requested.
                    if (wordsInfo.getData().getWords().size() < pageSize) {
                        markHasMore = false;
                    }

                    words.clear();
                    for(PractiseWordInfo.PractiseWord word : wordsInfo.getData().getWords()) {
                        word.setMarkWrongPractise(true);
                        words.add(word);
                    }
                    pagerAdapter.notifyDataSetChanged();

                } else {
                    markHasMore = false;
                }

                // Adds the current list size whether or not this response carried words.
                WordReViewActivity.this.loadedCount += WordReViewActivity.this.words.size();

                if (WordReViewActivity.this.loadedCount == 0) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    reviewPage = 1;
                    loadReviewPage(reviewPage, true);
                } else if (WordReViewActivity.this.loadedCount < pageSize) {
                    mLoadingView.setVisibility(View.VISIBLE);
                    reviewPage = 1;
                    loadReviewPage(reviewPage, false);
                } else {
                    pagerAdapter.notifyDataSetChanged();
                    mContentViewPager.setCurrentItem(0);
                    //标记单词最后一页不足10个时，直接追加加载复习单词
                    if (!markHasMore) {
                        // Reached only when loadedCount is at least pageSize; appends review page
                        // 1 when marks are exhausted and the current list is short.
                        if (words.size() < pageSize) {
                            mLoadingView.setVisibility(View.VISIBLE);
                            reviewPage = 1;
                            loadReviewPage(reviewPage, false);
                        }
                    }
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loading = false;
                mLoadingView.setVisibility(View.GONE);
                ToastUtils.showShortToastResId(WordReViewActivity.this, R.string.common_network_error);
            }
        });
    }

    /**
     * Requests one page of review words with the same page size. setWordsPosition true replaces
     * words and jumps to the first item; false appends to the marked words already shown and
     * leaves the current item. Example: 3 marked words plus a 10-word review page give 13 items.
     */
    private void loadReviewPage(int page, final boolean setWordsPosition) {
        loading = true;
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getMark(1, page, pageSize)
                .compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
            @Override
            public void accept(StudyWordMarkInfo wordsInfo) throws Exception {
                loading = false;
                mLoadingView.setVisibility(View.GONE);

                if (wordsInfo.getStatus() == 200 && wordsInfo.getData() != null && wordsInfo.getData().getWords() != null) {
                    if (wordsInfo.getData().getWords().size() < pageSize) {
                        reviewHasMore = false;
                    }

                    if (setWordsPosition) {
                        words.clear();
                    }
                    words.addAll(wordsInfo.getData().getWords());

                } else {
                    reviewHasMore = false;
                }

                // hasLoadedData depends on status alone, so an empty 200 response still lets the
                // next request advance reviewPage.
                if(wordsInfo.getStatus() == 200){
                    hasLoadedData = true;
                }

                // Adds the whole list size, including words appended to earlier ones.
                loadedCount += words.size();
                pagerAdapter.notifyDataSetChanged();

                if (setWordsPosition) {
                    mContentViewPager.setCurrentItem(0);
                }

                // The empty view is shown only while nothing has been counted; this handler never
                // hides it again.
                if(loadedCount == 0){
                    mEmptyView.setVisibility(View.VISIBLE);
                }

                if (!reviewHasMore && words.size() == 0) {
                    ToastUtils.showShortToastResId(WordReViewActivity.this, R.string.no_more_data_tip);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                loading = false;
                mLoadingView.setVisibility(View.GONE);
                ToastUtils.showShortToastResId(WordReViewActivity.this, R.string.common_network_error);
            }
        });
    }

    @Override
    public void onNextWord() {
        if (mContentViewPager.getCurrentItem() != pagerAdapter.getCount() - 1) {
            mContentViewPager.setCurrentItem(mContentViewPager.getCurrentItem() + 1, true);
        } else if (!loading) {
            if (markHasMore) {
                mLoadingView.setVisibility(View.VISIBLE);
                currentPage++;
                loadMarkedWords(currentPage);
            } else if (reviewHasMore) {
                mLoadingView.setVisibility(View.VISIBLE);
                if (hasLoadedData) {
                    reviewPage++;
                } else {
                    reviewPage = 1;
                }

                loadReviewPage(reviewPage, true);
            }
        }
    }

    @Override
    public void onWordChecked(int wordId, boolean correct) {
        if (correct) {
            AnalyticsHelper.logEvent(this, "study_word_answer_right");
            if (soundEnabled) {
                playRightSound();
            }
        } else {
            AnalyticsHelper.logEvent(this, "study_word_answer_wrong");
            if (soundEnabled) {
                playWrongSound();
            }
        }
    }

    /**
     * reset returns the shared player to idle so a new source can be set even while an earlier
     * sound is loaded; prepare runs synchronously before start. Any failure is reported with the
     * source position of a new Throwable instead of being thrown.
     */
    private void playRightSound() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            // The URI joins the app package with a fixed numeric entry; playWrongSound builds its
            // URI the same way.
            String soundPath = "android.resource://" + getPackageName() + "/2131558405";
            Uri uri = Uri.parse(soundPath);

            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            StackTraceElement trace = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(trace.getFileName()+":"+trace.getLineNumber(), e.toString());
        }
    }

    /**
     * Same steps as playRightSound, with a different fixed entry in the URI.
     */
    private void playWrongSound() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }

        try {
            mediaPlayer.reset();
            String soundPath = "android.resource://" + getPackageName() + "/2131558407";
            Uri uri = Uri.parse(soundPath);

            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (Exception e) {
            StackTraceElement trace = new Throwable().getStackTrace()[0];
            AnalyticsHelper.reportError(trace.getFileName()+":"+trace.getLineNumber(), e.toString());
        }
    }

    /**
     * Stops and releases the player; called from onDestroy.
     */
    private void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        CloudRecognizer.getInstance(this).release();
        releaseMediaPlayer();
    }

    /**
     * Builds an editable, non-review detail fragment for each word in words when the pager asks
     * for it.
     */
    private class PractiseWordPagerAdapter extends FragmentStatePagerAdapter {

        public PractiseWordPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            StudyWordDetailFragment fragment = new StudyWordDetailFragment();
            fragment.setWordInfo(words.get(position));
            fragment.setReadOnly(false);
            fragment.setReviewMode(false);
            return fragment;
        }

        @Override
        public int getCount() {
            return words == null ? 0 : words.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes every notifyDataSetChanged rebuild all pages, which is needed
            // because mark loads put different words at the same positions.
            return POSITION_NONE;
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {}

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {}

    @Override
    public void onRationaleDenied(int requestCode) {}

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {}
}
