/*
 * Drives the home study screen: a daily word with phonetics, audio buttons and translations, a
 * zero-padded study total, and buttons to other screens, most of which send a logged-out user to
 * the login screen. A word loads in two stages through one Rx chain: a word saved from an earlier
 * run or bundled with the app is shown at once, then, for a logged-in user, a server copy with
 * status 200 replaces it and is saved for next time. The shown word lives in currentWord, which
 * the voice and word-card handlers read, while the total from loadStudyCount goes into
 * AppGlobals.maxItems for the share poster. The login receiver, the load chain and the audio
 * player are set up around onViewCreated and torn down in onDestroyView.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.google.gson.Gson;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.dialog.VocabularyPlayScheduleDialog;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.DailyWordInfo;
import com.rentalia.yingyuword.net.bean.UploadPortraitResp;
import com.rentalia.yingyuword.net.bean.WordBetActivityInfo;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.DigitFontCache;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.PreferenceStore;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ShareUtil;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.ShareAppPosterRenderer;
import com.rentalia.yingyuword.view.ShareDialog;
import com.trello.rxlifecycle2.android.FragmentEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class MainStudyFragment extends BaseFragment {

    @BindView(R.id.content_scrollview)
    public ScrollView mContentLinearLayout;
    @BindView(R.id.daily_word_text)
    public TextView mDailyWordTextView;
    @BindView(R.id.word_en_voice_text)
    public TextView mEnVoiceText;
    @BindView(R.id.word_us_voice_text)
    public TextView mUsVoiceText;
    @BindView(R.id.text_shiyi)
    public TextView mWordShiyi;
    @BindView(R.id.word_loading_view)
    public ImageView mWordLoadingView;

    @BindView(R.id.btn_study_random)
    public FrameLayout mBtnStudyRandom;
    @BindView(R.id.btn_study_loop)
    public FrameLayout mBtnStudyLoop;

    @BindView(R.id.study_word_total_count_layout)
    public LinearLayout mTotalCountLayout;
    @BindView(R.id.study_word_total_count_text)
    public TextView mStudyWordTotalCount;
    @BindView(R.id.btn_history)
    public View mBtnStudyHistory;

    /**
     * The word on screen, set only by showWord; it stays null until a first word arrives, and the
     * word card, voice handlers and onResume treat null as nothing loaded yet.
     */
    private PractiseWordInfo.PractiseWord currentWord;

    /**
     * Taken lazily from the loading view's background the first time the animation starts, so that
     * background has to be an AnimationDrawable for the cast to succeed.
     */
    private AnimationDrawable loadingAnimation;

    private ShareUtil shareHelper;

    /**
     * Created on the first audio click and reused for later clicks; stopped and released in
     * onDestroyView.
     */
    private AudioPlayer audioPlayer;

    /**
     * Handle for the daily-word chain; loadDailyWord disposes it before starting a new chain so
     * two loads never both write to the views, and onDestroyView disposes it with the view.
     */
    private Disposable loadDisposable;

    /**
     * Preference key under which the JSON of the last daily word the server answered with status
     * 200 is saved, and from which loadCachedDailyWord reads it back.
     */
    private final String cacheKey = "word_cache_key";

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so broadcasts arrive only
     * while the view exists.
     */
    private LoginReceiver loginReceiver;

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        // The status bar height becomes top padding so the scroll content starts below the bar.
        int statusBarHeight = DeviceUtils.getStatusBarHeight(getActivity());
        mContentLinearLayout.setPadding(0, statusBarHeight, 0, 0);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            mStudyWordTotalCount.setLetterSpacing(0.5f);
        }
        Typeface typeface = DigitFontCache.getTypeface(getContext(), 2);
        mStudyWordTotalCount.setTypeface(typeface);
        shareHelper = new ShareUtil(getActivity());

        // The count layout has no position or size until the first layout pass, so its margin is
        // set later by layoutRunnable.
        mBtnStudyRandom.postDelayed(layoutRunnable, 5);
    }

    /**
     * Polls every 5 ms on the main thread until the count layout has a positive top and height,
     * then sets its top margin once. The available height is the screen height minus 55.5 dp,
     * truncated to int: a 1920 px screen at 3 px per dp gives 1920 - 166.5 = 1753. With top 1000
     * and height 200 the layout ends at 1200, so the margin becomes (1753 - 1000 - 200) / 2 = 276,
     * centring it in the space below.
     */
    private Runnable layoutRunnable = new Runnable() {
        @Override
        public void run() {
            int top = mTotalCountLayout.getTop();
            int height = mTotalCountLayout.getHeight();
            // A zero top or height means layout has not happened yet; posting again keeps retrying
            // until it has.
            if (top <= 0 || height <= 0) {
                mBtnStudyRandom.postDelayed(layoutRunnable, 5);
            } else {
                int containerHeight = (int) (ToastUtils.getScreenHeight(getActivity()) - DeviceUtils.dpToPx(getActivity(), 55.5f));
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTotalCountLayout.getLayoutParams();
                if (params != null) {
                    if ((top + height) < containerHeight) {
                        params.topMargin = (containerHeight - top - height) / 2;
                    } else {
                        // When the layout already reaches or passes the available height, a fixed
                        // 32 dp margin is used instead of the centring value.
                        params.topMargin= (int) DeviceUtils.dpToPx(getContext(),32);
                    }
                    mTotalCountLayout.setLayoutParams(params);
                    mTotalCountLayout.requestLayout();
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is registered before any request, so a login broadcast that arrives during
        // the first load still triggers loadWordActivity.
        registerLoginReceiver();

        // The local word is loaded whether or not a user is logged in; only the network step
        // inside loadDailyWord depends on login.
        startLoadingAnimation();
        loadDailyWord();

        if (isLoggedIn()) {
            loadWordActivity();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When a user is logged in but no word is shown yet, the load restarts; because
        // loadDailyWord disposes a running chain first, a load still in flight from onViewCreated
        // is replaced rather than run twice.
        if (currentWord == null && isLoggedIn()) {
            startLoadingAnimation();
            loadDailyWord();
        }

        // The total is fetched on every resume for a logged-in user, so a count changed on another
        // screen shows up when the user comes back.
        if (isLoggedIn()) {
            loadStudyCount();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Disposing stops the daily-word chain before its main-thread steps can touch views that
        // no longer exist; the other requests are bound to DESTROY_VIEW instead.
        if (loadDisposable != null && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }

        // Any sound still playing is stopped and the player released together with the view.
        releasePlayer();

        if (loginReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the share helper, which is created in initViews, so this
        // relies on initViews having run.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }


    private void loadDailyWord() {
        // A previous chain is disposed first, so each call restarts the whole load from the local
        // step.
        if (null != loadDisposable && !loadDisposable.isDisposed()) {
            loadDisposable.dispose();
        }
        // Because loadCachedDailyWord emits a cached word without completing, concat never
        // subscribes to the assets when a cache entry exists; the bundled file is read only when
        // the cache completes empty. Each local word is shown on the main thread at once, then
        // passed on an IO thread to the network step, whose answer is cached if its status is 200
        // and shown again on the main thread, so a fresh server word replaces the local one.
        loadDisposable = Observable.concat(
                loadCachedDailyWord(), loadDailyWordFromAssets())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<DailyWordInfo>() {
                    @Override
                    public void accept(DailyWordInfo dailyWordInfo) throws Exception {
                        // Only a status of 200 reaches the views, but items with any other status
                        // still pass on, so the network step runs for them too.
                        if (dailyWordInfo.getStatus() == 200) {
                            showWord(dailyWordInfo.getData());
                        }
                    }
                })
                .observeOn(Schedulers.io())
                // 已登录时从网络获取单词，否则返回状态 -2
                .flatMap(new Function<DailyWordInfo, ObservableSource<DailyWordInfo>>() {
                    @Override
                    public ObservableSource<DailyWordInfo> apply(DailyWordInfo word) throws Exception {
                        if (isLoggedIn()) {
                            // Network failures come back as status -1 rather than as an error, so
                            // the subscriber below still stops the loading animation and the local
                            // word stays on screen.
                            return fetchDailyWordFromNetwork();
                        } else {
                            DailyWordInfo defaultInfo = new DailyWordInfo();
                            defaultInfo.setStatus(-2);
                            return Observable.just(defaultInfo);
                        }
                    }
                })
                .doOnNext(new Consumer<DailyWordInfo>() {
                    @Override
                    public void accept(DailyWordInfo word) throws Exception {
                        // Only a successful server answer is written, so the -1 and -2
                        // placeholders never overwrite a good cached word.
                        if (word.getStatus() == 200) {
                            Gson gson = new Gson();
                            String json = gson.toJson(word);
                            PreferenceStore store = PreferenceStore.getInstance(getContext());
                            store.putString(cacheKey, json);
                        }
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<DailyWordInfo>() {
                    @Override
                    public void accept(DailyWordInfo word) throws Exception {
                        // The animation stops for every outcome, including the -1 and -2
                        // placeholders, which leave the locally shown word in place.
                        stopLoadingAnimation();
                        if (word.getStatus() == 200) {
                            showWord(word.getData());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reached by errors that are not turned into a placeholder, for example a
                        // cached JSON string that Gson cannot parse.
                        stopLoadingAnimation();
                        ToastUtils.showShortToastResId(getContext(), R.string.common_network_error);
                    }
                });
    }

    /**
     * 从网络端获取今天的单词信息
     */
    private Observable<DailyWordInfo> fetchDailyWordFromNetwork() {
        // Any request error is mapped to a DailyWordInfo with status -1, so the outer chain keeps
        // going and decides only by the status.
        return ApiClient.getInstance(getContext()).getService(YingyuApi.class).getDailyWord()
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends DailyWordInfo>>() {
                    @Override
                    public ObservableSource<? extends DailyWordInfo> apply(Throwable throwable) throws Exception {
                        DailyWordInfo errorInfo = new DailyWordInfo();
                        errorInfo.setStatus(-1);
                        return Observable.just(errorInfo);
                    }
                });
    }

    /**
     * 从缓存中获取单词信息
     */
    private Observable<DailyWordInfo> loadCachedDailyWord() {
        return Observable.create(new ObservableOnSubscribe<DailyWordInfo>() {
            @Override
            public void subscribe(ObservableEmitter<DailyWordInfo> emitter) throws Exception {
                PreferenceStore store = PreferenceStore.getInstance(getContext());
                String json = store.getString(cacheKey);
                // A missing or empty entry completes without emitting, which lets concat move on
                // to the bundled assets.
                if (!TextUtils.isEmpty(json)) {
                    Gson gson = new Gson();

                    DailyWordInfo word = gson.fromJson(json, DailyWordInfo.class);
                    // A parsed entry without status 200 or without data also completes empty
                    // instead of being emitted.
                    if (word.getStatus() == 200 && word.getData() != null) {
                        emitter.onNext(word);
                    } else {
                        emitter.onComplete();
                    }
                } else {
                    emitter.onComplete();
                }
            }
        });
    }

    /**
     * 从本地文件（assets）中获取单词（兜底）
     */
    private Observable<DailyWordInfo> loadDailyWordFromAssets() {
        return Observable.create(new ObservableOnSubscribe<DailyWordInfo>() {
            @Override
            public void subscribe(ObservableEmitter<DailyWordInfo> emitter) throws Exception {
                InputStream in = null;
                try {
                    in = getContext().getAssets().open("tiger_word.json");
                    // available() sizes the buffer before any read; the string below is built from
                    // only the used count, so bytes that were never filled are not decoded.
                    byte[] buffer = new byte[in.available()];
                    int readLen = 0;
                    int used = 0;
                    // Each read continues where the previous one stopped, until the buffer is full.
                    while (used < buffer.length && (readLen = in.read(buffer, used, buffer.length - used)) != -1) {
                        used += readLen;
                    }
                    in.close();
                    String jsonString = new String(buffer, 0, used);
                    if (!TextUtils.isEmpty(jsonString)) {
                        Gson gson = new Gson();
                        // The asset word is emitted as parsed, whatever its status; the
                        // main-thread step in loadDailyWord shows it only for status 200.
                        DailyWordInfo info = gson.fromJson(jsonString, DailyWordInfo.class);
                        emitter.onNext(info);
                    } else {
                        emitter.onComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    private void showWord(PractiseWordInfo.PractiseWord word) {
        // currentWord is set before any view is filled, so the click handlers see the new word
        // even if a later step here throws.
        currentWord = word;
        mDailyWordTextView.setText(word.getWord());

        // 英音
        if (!TextUtils.isEmpty(word.getEvo()) && !"null".equalsIgnoreCase(word.getEvo())) {
            String voiceFormat = getResources().getString(R.string.voice_english);
            String enVoiceText = String.format(voiceFormat, word.getEvo());
            mEnVoiceText.setText(enVoiceText);

            // Without an audio URL the speaker icon and its padding are removed and the text is
            // disabled, so it still shows the phonetic but takes no clicks; with a URL the icon
            // comes back with 5 dp padding.
            if (TextUtils.isEmpty(word.getEvoAudio())) {
                mEnVoiceText.setCompoundDrawablePadding(0);
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mEnVoiceText.setEnabled(false);
            } else {
                mEnVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5));
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mEnVoiceText.setEnabled(true);
            }
            mEnVoiceText.setVisibility(View.VISIBLE);
        } else {
            mEnVoiceText.setVisibility(View.INVISIBLE);
        }

        // 美音
        if (!TextUtils.isEmpty(word.getAvo()) && !"null".equalsIgnoreCase(word.getAvo())) {
            String voiceFormat = getResources().getString(R.string.voice_usa);
            String usVoiceText = String.format(voiceFormat, word.getAvo());
            mUsVoiceText.setText(usVoiceText);

            // Same icon, padding and enabled rules as the first phonetic line, driven here by
            // getAvoAudio.
            if (TextUtils.isEmpty(word.getAvoAudio())) {
                mUsVoiceText.setCompoundDrawablePadding(0);
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mUsVoiceText.setEnabled(false);
            } else {
                mUsVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5));
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mUsVoiceText.setEnabled(true);
            }
            mUsVoiceText.setVisibility(View.VISIBLE);
        } else {
            mUsVoiceText.setVisibility(View.INVISIBLE);
        }


        // 释义
        StringBuilder builder = new StringBuilder();
        // Each translation adds a line: the pos text with a dot, a label from resources, a space,
        // then the cn text and a newline. A pos of n with cn text M yields n. followed by the
        // label, a space and M; an empty pos skips the prefix and an empty cn skips the newline.
        for (PractiseWordInfo.WordTrans trans : currentWord.getTrans()) {
            if (!TextUtils.isEmpty(trans.getPos())) {
                builder.append(trans.getPos());
                builder.append(".");
                // The resource id comes from DeviceUtils.getStringResId with the pos text plus a
                // dot, for example n. for a pos of n, and getString then loads that resource.
                builder.append(getResources().getString(DeviceUtils.getStringResId(getContext(), trans.getPos() + ".")));
                builder.append(" ");
            }
            if (!TextUtils.isEmpty(trans.getCn())) {
                builder.append(trans.getCn());
                builder.append("\n");
            }
        }
        // Example sentences follow the translations, the content line first and its cn line under
        // it; empty parts are skipped, so a sentence with only content adds one line.
        for (PractiseWordInfo.WordSentences s : currentWord.getSentences()) {
            if (!TextUtils.isEmpty(s.getContent())) {
                builder.append(s.getContent());
                builder.append("\n");
            }

            if (!TextUtils.isEmpty(s.getCn())) {
                builder.append(s.getCn());
                builder.append("\n");
            }
        }

        mWordShiyi.setText(builder.toString());
    }

    private void startLoadingAnimation() {
        mWordLoadingView.setVisibility(View.VISIBLE);

        // The drawable is fetched once and reused by later starts and by stopLoadingAnimation.
        if (loadingAnimation == null) {
            loadingAnimation = (AnimationDrawable) mWordLoadingView.getBackground();
        }
        loadingAnimation.start();
    }

    private void stopLoadingAnimation() {
        // The view is hidden first; if the animation was never started, hiding is all that
        // happens.
        mWordLoadingView.setVisibility(View.GONE);
        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }

    /**
     * 获取记忆词总数
     */
    private void loadStudyCount() {
        // Failures are ignored, leaving the previous count on screen; binding to DESTROY_VIEW
        // keeps the callback from reaching a destroyed view.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .getMark(3, 1, 1)
                .compose(RxSchedulers.<StudyWordMarkInfo>getSingleTransformer())
                .compose(this.<StudyWordMarkInfo>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
                    @Override
                    public void accept(StudyWordMarkInfo markInfo) throws Exception {
                        if (markInfo.getStatus() == 200 && markInfo.getData() != null) {
                            // The total is also kept in AppGlobals.maxItems, which shareTo passes
                            // to the poster renderer.
                            AppGlobals.maxItems = markInfo.getData().getTotal();
                            // %05d pads to five digits: 42 shows as 00042, while 123456 keeps all
                            // six digits because the format does not truncate.
                            mStudyWordTotalCount.setText(String.format("%05d", markInfo.getData().getTotal()));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    private void loadWordActivity() {
        ApiClient.getInstance(getActivity()).getService(YingyuApi.class)
                .getActivity()
                .compose(RxSchedulers.<WordBetActivityInfo>getSingleTransformer())
                .compose(this.<WordBetActivityInfo>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<WordBetActivityInfo>() {
                    @Override
                    public void accept(WordBetActivityInfo info) throws Exception {
                        if (info.getStatus() == 200) {
                            WordBetActivityInfo.WordActivity activity = info.getData();
                            if (activity != null) {
                                int flag = activity.getFlag();
                                // Globals change only for a 200 answer with data whose flag is 1;
                                // any other answer, and every error, leaves the earlier AppGlobals
                                // values as they were.
                                if (flag == 1) {
                                    // The activity id goes to AppGlobals.minItems and the reg mode
                                    // to AppGlobals.pageIndex, and enabled becomes true only for a
                                    // reg status of 1.
                                    AppGlobals.minItems = info.getData().getActivityId();
                                    AppGlobals.pageIndex = info.getData().getRegMode();
                                    if (info.getData().getRegStatus() == 1) {
                                        AppGlobals.enabled = true;
                                    } else {
                                        AppGlobals.enabled = false;
                                    }
                                }
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @OnClick(R.id.btn_avatar)
    public void onClickHello() {
        // Logged-in users open their profile; anyone else goes to the login screen, the same gate
        // the study buttons below use.
        if (isLoggedIn()) {
            startActivity(new Intent(getActivity(), MineInfoActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @OnClick(R.id.word_en_voice_text)
    public void onClickEnVoice() {
        // Nothing plays before a word has been shown or when the word has no getEvoAudio URL.
        if (currentWord == null) {
            return;
        }

        if (TextUtils.isEmpty(currentWord.getEvoAudio())) {
            return;
        }

        // On mobile data without a stored permission the user is asked first; otherwise playback
        // starts at once.
        if (shouldConfirmMobileData()) {
            showMobileDataDialog(currentWord.getEvoAudio());
        } else {
            playAudio(currentWord.getEvoAudio());
        }
    }

    @OnClick(R.id.word_us_voice_text)
    public void onClickUsVoice() {
        if (currentWord == null) {
            return;
        }

        // Same checks and flow as onClickEnVoice, using the getAvoAudio URL.
        if (TextUtils.isEmpty(currentWord.getAvoAudio())) {
            return;
        }

        if (shouldConfirmMobileData()) {
            showMobileDataDialog(currentWord.getAvoAudio());
        } else {
            playAudio(currentWord.getAvoAudio());
        }
    }

    private boolean shouldConfirmMobileData() {
        // The user is asked only when both hold: the connection is mobile and the setting store
        // has no mobile permission yet.
        return NetworkUtils.isMobile(getContext()) && !SettingStore.isMobileAllow(getContext());
    }


    private void showMobileDataDialog(final String playUrl) {
        final DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing stores the permission, so later clicks skip the dialog, then plays the
                // URL captured when the dialog was opened.
                SettingStore.setMobileAllow(getContext(), true);
                playAudio(playUrl);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void playAudio(String playUrl) {
        // The player is built on first use; later calls stop the current sound before the new URL
        // starts.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getContext());
        } else {
            stopAudio();
        }
        String url = playUrl;
        // The AudioCache proxy URL is used only when stream caching is switched on in settings and
        // the cache is initialized; otherwise the original URL plays.
        if (SettingStore.isAudioStreamCache(getContext()) && AudioCache.getInstance(getContext()).isInitialized()) {
            url = AudioCache.getInstance(getContext()).getProxyUrl(playUrl);
        }
        audioPlayer.play(url);
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    private void releasePlayer() {
        // Playback is stopped before release so the player is not freed while still playing.
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    @OnClick(R.id.btn_setting)
    public void onClickSetting() {
        startActivity(new Intent(getContext(), SettingActivity.class));
    }

    @OnClick(R.id.btn_share)
    public void onClickShare() {
        AnalyticsHelper.logEvent(getContext(), "main_share_click");
        showShareDialog();
    }

    @OnClick(R.id.btn_history)
    public void onClickStudyHistory() {
        if (isLoggedIn()) {
            startActivity(new Intent(getActivity(), StudyHistoryActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @OnClick(R.id.btn_study_category)
    public void onClickSetStudyCategory() {
        if (isLoggedIn()) {
            startActivity(new Intent(getActivity(), StudyCategoryActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @OnClick(R.id.btn_search)
    public void onClickSearch() {
        startActivity(new Intent(getContext(), SearchActivity.class));
    }

    @OnClick(R.id.word_layout)
    public void onClickDailyWord() {
        if (!isLoggedIn()) {
            startActivity(new Intent(getActivity(), LoginActivity.class));
            return;
        }
        if (currentWord == null) {
            startLoadingAnimation();
            loadDailyWord();
        } else {
            Intent intent = new Intent(getContext(), WordInfoActivity.class);
            intent.putExtra("param_word", currentWord);
            startActivity(intent);
        }
    }

    /**
     * 随机记忆
     */
    @OnClick(R.id.btn_study_random)
    public void onClickStudyRandom() {
        AnalyticsHelper.logEvent(getContext(), "main_word_study_click");
        if (isLoggedIn()) {
            startActivity(new Intent(getContext(), StudyWordDetailActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /**
     * 词汇循环
     */
    @OnClick(R.id.btn_study_loop)
    public void OnClickStudyLoop() {
        AnalyticsHelper.logEvent(getContext(), "main_voc_play_click");
        if (isLoggedIn()) {
            // When GuideStateUtils reports the guide as shown, the schedule dialog opens;
            // otherwise the play screen opens directly.
            boolean guideShown = GuideStateUtils.isGuideShown(getActivity());
            if (guideShown) {
                // getFragmentManager returns null while the fragment is not attached, and then the
                // click does nothing.
                if (getFragmentManager() != null) {
                    VocabularyPlayScheduleDialog dialog = new VocabularyPlayScheduleDialog();
                    dialog.show(getFragmentManager(), "voc_schedule_dialog");
                }
            } else {
                startActivity(new Intent(getActivity(), VocabularyPlayActivity.class));
            }
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    @OnClick(R.id.btn_study_exam)
    public void onClickStudyExam() {
        if (isLoggedIn()) {
            startActivity(new Intent(getActivity(), WordReViewActivity.class));
        } else {
            startActivity(new Intent(getActivity(), LoginActivity.class));
        }
    }

    /*=============================   start share ==============================*/

    private void showShareDialog() {
        ShareDialog dialog = new ShareDialog(getActivity());
        dialog.setOnShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onPlatformSelected(ShareUtil.ShareChannel channel) {
                if (channel == ShareUtil.ShareChannel.WEIXIN_CIRCLE) {
                    shareTo(ShareUtil.ShareChannel.WEIXIN_CIRCLE);
                } else if (channel == ShareUtil.ShareChannel.WEIXIN) {
                    shareTo(ShareUtil.ShareChannel.WEIXIN);
                } else if (channel == ShareUtil.ShareChannel.SINA) {
                    shareTo(ShareUtil.ShareChannel.SINA);
                } else if (channel == ShareUtil.ShareChannel.QZONE) {
                    shareTo(ShareUtil.ShareChannel.QZONE);
                } else if (channel == ShareUtil.ShareChannel.QQ) {
                    shareTo(ShareUtil.ShareChannel.QQ);
                }
            }
        });
        dialog.show();
    }

    private void shareTo(final ShareUtil.ShareChannel channel) {
        // Posters go into a shareqqdir subfolder of the cache path; mkdir creates only that last
        // level, so the cache directory itself has to exist already.
        final String dirPath = AppGlobals.getCacheDirPath() + "shareqqdir/";
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdir();
        }

        // A random UUID name makes each share write a new file instead of overwriting an earlier
        // poster.
        final String filePath = dirPath + UUID.randomUUID().toString() + ".png";
        // The poster is rendered with AppGlobals.maxItems and saved inside map; a null bitmap
        // becomes an error whose message the error handler toasts, and an empty saved path is
        // filtered out, in which case the subscriber is not called and nothing is shown.
        Observable observable = Observable.just(filePath)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String filePath) throws Exception {
                        Bitmap bitmap = new ShareAppPosterRenderer().render(getContext(), AppGlobals.maxItems);
                        if (bitmap != null) {
                            return BitmapUtils.saveBitmap(bitmap, filePath);
                        } else {
                            throw new RuntimeException("获取分享图片失败");
                        }
                    }
                })
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String filePath) throws Exception {
                        return !TextUtils.isEmpty(filePath);
                    }
                });
        // Binding to DESTROY_VIEW drops a share still in progress when the view goes away.
        observable.compose(RxSchedulers.<String>getSingleTransformer())
                .compose(this.<String>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String filePath) throws Exception {
                        // One channel uploads the image and shares the returned URL as a link;
                        // every other channel shares the local file directly.
                        if (channel == ShareUtil.ShareChannel.QZONE) {
                            uploadShareImage(filePath);
                        } else {
                            shareHelper.shareLocalPicture(channel, filePath);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error with a null or empty message produces no toast.
                        if (!TextUtils.isEmpty(throwable.getMessage())) {
                            ToastUtils.showShortToast(getContext(), throwable.getMessage());
                        }
                    }
                });

    }

    private void uploadShareImage(final String filePath) {
        File file = new File(filePath);
        // The poster is sent as the avatar part of a multipart form, keeping its UUID file name.
        RequestBody fileRequestBody = RequestBody.create(MediaType.parse("media"), file);
        MultipartBody requestBody =
                new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("avatar", file.getName(), fileRequestBody)
                        .build();

        ApiClient.getInstance(getContext()).getService(YingyuApi.class)
                .uploadAvatar(requestBody)
                .compose(RxSchedulers.<UploadPortraitResp>getSingleTransformer())
                .compose(this.<UploadPortraitResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<UploadPortraitResp>() {
                    @Override
                    public void accept(UploadPortraitResp resp) throws Exception {
                        // On status 200 the avatar URL from the response is passed to shareLink
                        // with the share title, an empty string and a fixed page address; any
                        // other status is toasted with its code.
                        if (resp.getStatus() == 200) {
                            shareHelper.shareLink(ShareUtil.ShareChannel.QZONE,
                                    getString(R.string.share_title),
                                    "", resp.getData().getAvatar(),
                                    "https://a.app.qq.com/o/simple.jsp?pkgname=com.rentalia.yingyuword");
                        } else {
                            ToastUtils.showShortToast(getContext(), "上传分享图片失败 code:" + resp.getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed upload shows the generic network error and does not fall back
                        // to sharing the local file.
                        ToastUtils.showShortToastResId(getContext(), R.string.common_network_error);
                    }
                });
    }

    /*============================   end share   ===============================*/

    private boolean isLoggedIn() {
        // Read on each call rather than stored, so it reflects a login or logout done elsewhere;
        // loadDailyWord also calls it from an IO thread.
        return UserManager.getInstance(getContext()).isLogined();
    }

    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // The same action string is checked again in onReceive, so only this broadcast triggers a
        // reload.
        intentFilter.addAction("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
        loginReceiver = new LoginReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, intentFilter);
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.rentalia.yingyuword.action_param_login_success_getuserinfo".equals(intent.getAction())) {
                // A login reloads only the activity globals here; the daily word and the total are
                // reloaded by onResume.
                loadWordActivity();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_main_study;
    }
}
