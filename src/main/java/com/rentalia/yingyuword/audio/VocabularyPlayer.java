/*
 * Plays a list of practice words aloud, one at a time, as a process-wide singleton driven by
 * callbacks. In stage first a word's pronunciation plays three times, through MediaPlayer from an
 * audio URL or through SystemSpeaker when no URL exists. In stage second CloudSpeaker reads the
 * word's translation, and the pair repeats until the loop limit from the config is reached. When a
 * word finishes, progress is saved, the summed play time is checked against the configured
 * timeout, and the next word is picked in order or at random. Every step is chained through
 * delayed posts on one Handler and gated by playState, so pause clears pending posts and stops the
 * source the current stage uses.
 */
package com.rentalia.yingyuword.audio;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.VocabularyPlayConfig;
import com.rentalia.yingyuword.speech.CloudSpeaker;
import com.rentalia.yingyuword.speech.SpeakCallback;
import com.rentalia.yingyuword.speech.SystemSpeaker;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.WordBetCheckInResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.StudyProgressPrefs;
import com.rentalia.yingyuword.utils.ToastUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One instance lives in the static field until release clears it; practiseWords and items are kept
 * parallel, items[i] wrapping practiseWords[i] with its playback counters, and setWords and
 * removeWord change both at the same index.
 */
public class VocabularyPlayer {
    private static VocabularyPlayer instance;
    private Context appContext;
    private PlayHandler handler;
    private ArrayList<PractiseWordInfo.PractiseWord> practiseWords = new ArrayList<>();
    private ArrayList<PlayItem> items = new ArrayList<>();
    private CloudSpeaker clipPlayer;
    private SystemSpeaker ttsPlayer;
    private PlayListener listener;
    private PlayNotification wordCallback;
    private VocabularyPlayConfig config;
    private PlayItem currentItem;
    /**
     * Index picked through setCurrentIndex, or -1 when none; playFromStart and resume set it back
     * to -1 after use, and resume uses it to tell a picked finished word from one that has just
     * ended.
     */
    private int currentIndex = -1;
    /**
     * Read once at construction, so a later change of the cache setting only takes effect in a new
     * instance.
     */
    private boolean cacheEnabled;
    private NotifyReceiver notifyReceiver;
    private Disposable recordSubscription;
    private Disposable checkInSubscription;
    /**
     * A plan id above zero turns on progress saving when a word finishes and when the notification
     * is closed.
     */
    private int planId;
    /**
     * Daily word count from GuideStateUtils, passed to saveProgress; it is separate from
     * PlayItem's per-word counter of the same name.
     */
    private int playCount;
    /**
     * Start of the span being timed; zero means no span is open, which recordElapsed checks.
     */
    private long startTime;
    private long endTime;
    /**
     * Milliseconds of sound and gaps counted toward the timeout; isTimeoutReached sums them.
     */
    private ArrayList<Integer> playedDurations = new ArrayList<>();

    // 延迟时间常量
    private final int shortDelay = 500;
    /**
     * shortDelay separates repeats of the pronunciation, mediumDelay comes before the translation
     * and before each new loop, and longDelay comes before the next word; each is added to
     * playedDurations only when its posted step actually runs.
     */
    private final int mediumDelay = 800;
    private final int longDelay = 1500;


    /**
     * Callback of CloudSpeaker, which reads translations; its onDone decides whether a word loops
     * again, finishes, times out or hands over to the next word.
     */
    private SpeakCallback audioCallback = new SpeakCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onError(int code, String error) {
            // The stage is left as it is, so resume retries the translation.
            if (listener != null) listener.onError();
            pause();
        }

        @Override
        public void onDone() {
            // Only the end of a translation in stage second is handled; playItem writes the stage
            // before this runs.
            if (currentItem.getStage() == PlayItem.STAGE_SECOND) {
                // Example with itemPlayCount 2: after the first translation loopCount is 1, below
                // 2, so the word plays three more times and the translation once more; after the
                // second, loopCount is 2 and the word finishes.
                currentItem.incrementLoopCount();
                if (!currentItem.isLoopLimitReached()) {
                    // Only the repeat counter is cleared, so the next stage-first play counts as a
                    // first play again and shows and reports the word once more.
                    currentItem.resetPlayCount();
                    handler.postDelayed(() -> {
                        addDuration(mediumDelay);
                        playItem(currentItem, PlayItem.STAGE_FIRST);
                    }, mediumDelay);
                } else {
                    // The finished flag is what random order and the random-mode end check read.
                    currentItem.setFinished(true);
                    // reset zeroes both counters so the word starts over if played again; the
                    // stage it sets is replaced on the next line.
                    currentItem.reset();
                    // Stage three: nothing of this word is left, so a resume goes on to the next.
                    currentItem.setStage(PlayItem.STAGE_THIRD);
                    if (planId > 0 && currentItem != null) {
                        // playCount here is the player's daily count, not the item's repeat
                        // counter.
                        StudyProgressPrefs.saveProgress(appContext, planId, currentItem.word.getWordId(), playCount);
                    }
                    // The span opened at the last markStartTime is added before the timeout check,
                    // so this word's time counts.
                    recordElapsed();
                    // 检查是否需要中断播放
                    if (isTimeoutReached()) {
                        // On timeout the player pauses and reports, and the duration list is
                        // emptied so the next session starts a fresh budget; the return skips the
                        // check-in and the next word.
                        pause();

                        if (listener != null) {
                            listener.onTimeout();
                        }
                        clearDurations();
                        return;
                    }
                    // Check-in only happens when the global flag is on and page index 1 is
                    // current.
                    if (AppGlobals.enabled && AppGlobals.pageIndex == 1) {
                        checkInWord(currentItem.word.getWordId(), currentItem.word.getWord());
                    }
                    // Not at the end: playMode 0 moves to the next word after longDelay, any other
                    // mode stops after this word.
                    if (!isFinished()) {
                        if (config.playMode == 0) {
                            playNextWord();
                        } else {
                            pause();
                        }
                    } else {
                        // Whole list done: every item's finished flag and counters are cleared;
                        // without a listener the list starts over at once.
                        playState = stoppedState;
                        resetItems();
                        pause();
                        if (listener != null) {
                            listener.onCompleted();
                        } else {
                            restartPlayback();
                        }
                    }
                }
            }
        }
    };

    /**
     * Callback of SystemSpeaker, used for the pronunciation when a word has no audio URL; it
     * mirrors completionListener, repeating after shortDelay until three plays, then the
     * translation after mediumDelay.
     */
    private SpeakCallback ttsCallback = new SpeakCallback() {
        @Override
        public void onStart() {

        }

        @Override
        public void onError(int code, String error) {
            if (listener != null) listener.onError();
            pause();
        }

        @Override
        public void onDone() {
            if (currentItem.getStage() == PlayItem.STAGE_FIRST) {
                // playItem increments before speaking, so after the third spoken word playCount is
                // 3 and the limit is met.
                if (!currentItem.hasReachedPlayLimit()) {
                    handler.postDelayed(() -> {
                        addDuration(shortDelay);
                        playItem(currentItem, PlayItem.STAGE_FIRST);
                    }, shortDelay);
                } else {
                    // The stage is set before the delay, so a pause in the gap resumes with the
                    // translation instead of a fourth pronunciation.
                    currentItem.setStage(PlayItem.STAGE_SECOND);
                    //播放释义语音
                    handler.postDelayed(() -> {
                        addDuration(mediumDelay);
                        playItem(currentItem, PlayItem.STAGE_SECOND);
                    }, mediumDelay);
                }
            }
        }
    };

    private MediaPlayer mediaPlayer;

    /**
     * prepareAsync finishes later; if a pause arrived in between, the prepared clip is discarded
     * instead of started.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            if (playState == playingState) {
                startPlayer();
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }
    };
    /**
     * The same hand-off as the speech callback, for clips played through MediaPlayer; outside
     * playing state the clip is dropped and the player reset for its next data source.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            if (playState == playingState) {
                if (!currentItem.hasReachedPlayLimit()) {
                    handler.postDelayed(() -> {
                        addDuration(shortDelay);
                        playItem(currentItem, PlayItem.STAGE_FIRST);
                    }, shortDelay);
                } else {
                    currentItem.setStage(PlayItem.STAGE_SECOND);
                    //播放释义语音
                    handler.postDelayed(() -> {
                        addDuration(mediumDelay);
                        playItem(currentItem, PlayItem.STAGE_SECOND);
                    }, mediumDelay);
                }
            } else {
                mediaPlayer.stop();
                mediaPlayer.reset();
            }
        }
    };
    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
            // Every error pauses playback and reports it. Returning true marks
            // every error handled, so MediaPlayer does not go on to call OnCompletionListener.
            pause();
            if (listener != null) {
                listener.onError();
            }
            return true;
        }
    };

    /**
     * Lazy singleton with no synchronization; the caller's context only supplies the application
     * context, and after release the next call builds a new player.
     */
    public static VocabularyPlayer getInstance(Context context) {
        if (instance == null) {
            instance = new VocabularyPlayer(context);
        }
        return instance;
    }

    private VocabularyPlayer(Context context) {
        this.appContext = context.getApplicationContext();
        // Handler's no-argument constructor binds to the Looper of the calling thread, so the
        // first getInstance must run on a thread that has one; every delayed step then runs there.
        handler = new PlayHandler(this);
        clipPlayer = CloudSpeaker.getInstance(appContext);
        // Both speakers are shared singletons; this player's callbacks are registered on them
        // here.
        clipPlayer.setCallback(audioCallback);
        ttsPlayer = SystemSpeaker.getInstance(appContext);
        ttsPlayer.setCallback(ttsCallback);
        cacheEnabled = SettingStore.isAudioStreamCache(appContext);
        playCount = GuideStateUtils.getDayWordCount(appContext);
        // The receiver stays registered until release.
        registerReceiver();
        playState = stoppedState;
    }

    public void setPlanId(int planId) {
        this.planId = planId;
    }

    public void setListener(PlayListener listener) {
        this.listener = listener;
    }

    public void setWordCallback(PlayNotification wordCallback) {
        this.wordCallback = wordCallback;
        // A callback set during a session is brought up to date at once with the current word;
        // accent 0 selects the Evo phonetic, any other value Avo.
        if (currentItem != null && (isPlaying() || isPaused())) {
            boolean isEvo = false;
            if (config.wordVoiceAccent == 0) {
                isEvo = true;
            }
            String wordPhonetic = isEvo ? currentItem.word.getEvo() : currentItem.word.getAvo();
            wordCallback.showWord(currentItem.word.getWordId(), currentItem.word.getWord(), wordPhonetic, isEvo, currentItem.transText);
        }
    }

    /**
     * Each item's loop limit comes from config.itemPlayCount, so setConfig must have run first; an
     * empty list makes items.get(0) throw IndexOutOfBoundsException. The first word becomes
     * current, but nothing plays.
     */
    public void setWords(List<PractiseWordInfo.PractiseWord> words) {
        practiseWords.clear();
        practiseWords.addAll(words);
        items.clear();
        int size = words.size();
        for (int i = 0; i < size; i++) {
            PlayItem item = new PlayItem(config.itemPlayCount, words.get(i), i);
            items.add(item);
        }
        currentItem = items.get(0);
    }


    public void refreshPlayCount() {
        playCount = GuideStateUtils.getDayWordCount(appContext);
    }


    public ArrayList<PractiseWordInfo.PractiseWord> getWords() {
        return practiseWords;
    }


    /**
     * Zero stands for no current word.
     */
    public int getCurrentWordId() {
        if (currentItem != null) {
            return currentItem.word.getWordId();
        }
        return 0;
    }

    /**
     * Example with five items: removing index 4 makes the new last item, index 3, current;
     * removing index 1 shifts items 2 to 4 into slots 1 to 3 and makes the one now at slot 1
     * current. Out-of-range indices change nothing.
     */
    public void removeWord(int index) {
        if (index >= 0 && index < items.size()) {
            int currentSize = items.size();
            practiseWords.remove(index);
            items.remove(index);
            if (!items.isEmpty()) {
                // --currentSize is the old last index, so this branch covers removing the last
                // item.
                if (index == --currentSize) {
                    currentItem = items.get(items.size() - 1);
                } else {
                    int newSize = items.size();
                    // Later items moved down one slot, so their index fields are lowered to match,
                    // since getNextIndex and onItemChanged report these fields.
                    for (int i = index; i < newSize; i++) {
                        items.get(i).index--;
                    }
                    currentItem = items.get(index);
                }
            } else {
                currentItem = null;
            }
        }
    }

    /**
     * Starts at item 0 without clearing counters (restartPlayback clears them first); with an
     * empty list only currentIndex changes.
     */
    public void playFromStart() {
        if (!items.isEmpty()) {
            playState = playingState;
            playItem(items.get(0), PlayItem.STAGE_FIRST);
            if (listener != null) {
                // playItem has just made item 0 current, so this reports index 0.
                listener.onItemChanged(currentItem.index);
                listener.onPlayStarted();
            }
        }
        currentIndex = -1;
    }

    private void restartPlayback() {
        resetItems();
        playFromStart();
    }

    private void resetItems() {
        //重置信息
        for (PlayItem item : items) {
            item.setFinished(false);
            item.reset();
        }
    }

    /**
     * stoppedState is set only at construction, after the whole list completes and on release;
     * pause and stopPlayback both set pausedState.
     */
    private int playState;
    public final int stoppedState = 0;
    public final int pausedState = 1;
    public final int playingState = 2;

    public boolean isPaused() {
        return playState == pausedState;
    }

    public boolean isPlaying() {
        return playState == playingState;
    }

    /**
     * Does nothing while no word is current. Removing every pending post cancels any scheduled
     * repeat, translation or next word, so that delay is never added to playedDurations.
     */
    public void pause() {
        if (currentItem != null) {
            playState = pausedState;
            handler.removeCallbacksAndMessages(null);
            recordElapsed();
            if (wordCallback != null) {
                wordCallback.showPlaying();
            }
            // Stage first used MediaPlayer if either audio URL exists and TTS otherwise, matching
            // the fallback in playItem; in stage third nothing is stopped.
            if (currentItem.getStage() == PlayItem.STAGE_FIRST) {
                boolean hasAudio = !(TextUtils.isEmpty(currentItem.word.getEvoAudio()) && TextUtils.isEmpty(currentItem.word.getAvoAudio()));
                if (hasAudio) {
                    stopPlayer();
                } else {
                    ttsPlayer.stop();
                }
            } else if (currentItem.getStage() == PlayItem.STAGE_SECOND) {
                clipPlayer.stop();
            }
            if (listener != null) {
                listener.onPaused();
            }
        }
    }

    /**
     * Replays the current stage from its start with counters kept: a word paused during its second
     * play plays once more and then its translation.
     */
    public void resume() {
        if (currentItem != null) {
            playState = playingState;
            if (wordCallback != null) {
                wordCallback.showPaused();
            }
            if (currentItem.getStage() == PlayItem.STAGE_FIRST) {
                playItem(currentItem, PlayItem.STAGE_FIRST);
            } else if (currentItem.getStage() == PlayItem.STAGE_SECOND) {
                playItem(currentItem, PlayItem.STAGE_SECOND);
            } else if (currentItem.isFinished()) {
                // A finished word picked through setCurrentIndex is played again.
                if (currentIndex >= 0) {
                    playItem(currentItem, PlayItem.STAGE_FIRST);
                } else {
                    playNextWord();
                }
            }
            if (listener != null) {
                listener.onPlayStarted();
            }
        }
        currentIndex = -1;
    }

    /**
     * Stops all three sources whatever the stage and leaves the state paused; unlike pause it
     * records no elapsed time and does not touch wordCallback.
     */
    public void stopPlayback() {
        playState = pausedState;
        stopPlayer();
        clipPlayer.stop();
        ttsPlayer.stop();
        handler.removeCallbacksAndMessages(null);
        if (listener != null) listener.onPaused();
    }

    /**
     * After this the instance is unusable: handler is null and the static field cleared, so later
     * calls must go through getInstance again.
     */
    public void release() {
        playState = stoppedState;
        releasePlayer();
        clipPlayer.release();
        ttsPlayer.release();
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver();
        //清除单词播放信息提示
        if (wordCallback != null) {
            wordCallback.cancel();
        }
        if (recordSubscription != null && !recordSubscription.isDisposed()) {
            recordSubscription.dispose();
        }
        if (checkInSubscription != null && !checkInSubscription.isDisposed()) {
            checkInSubscription.dispose();
        }
        handler = null;
        instance = null;
    }

    /**
     * Only selects a word; resume or togglePlayPause plays it. An index outside items throws
     * IndexOutOfBoundsException.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
        currentItem = items.get(index);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The first config only mutes or unmutes the speakers, because no MediaPlayer exists before
     * playAudio, which reads the volume from config when it creates one. Later configs are applied
     * only when isCoreValueChanged reports a change.
     */
    public void setConfig(VocabularyPlayConfig playConfig) {
        if (config == null) {
            config = playConfig;
            //静音设置
            if (config.playVolume == 1) {
                clipPlayer.setMuted(true);
                ttsPlayer.setMuted(true);
            } else {
                clipPlayer.setMuted(false);
                ttsPlayer.setMuted(false);
            }
        } else {
            if (config.isCoreValueChanged(playConfig)) {
                if (config.playVolume != playConfig.playVolume) {
                    if (playConfig.playVolume == 1) {
                        setMuted(true);
                        clipPlayer.setMuted(true);
                        ttsPlayer.setMuted(true);
                    } else {
                        setMuted(false);
                        clipPlayer.setMuted(false);
                        ttsPlayer.setMuted(false);
                    }
                }
                // A new loop count restarts every word's counters and stage, finished words
                // included, whose flag stays set.
                if (config.itemPlayCount != playConfig.itemPlayCount) {

                    for (PlayItem item : items) {
                        item.reset();
                        item.setMaxLoops(playConfig.itemPlayCount);
                    }
                }
                // The timeout budget starts over when its length changes.
                if (config.playTimeout != playConfig.playTimeout) {
                    clearDurations();
                }
            }
            config = playConfig;
        }
    }

    /**
     * Starts one step of a word and returns before it ends; the MediaPlayer or speaker callback
     * continues the chain. The item becomes current first, and its stage is written last.
     */
    private void playItem(PlayItem item, int stage) {
        currentItem = item;
        if (stage == PlayItem.STAGE_FIRST) {
            // True on the first play of each loop, since onDone clears playCount before a loop
            // starts again.
            if (item.isFirstPlay()) {
                markStartTime();
                if (AppGlobals.isConfigured()) {
                    reportWordPlayed(item.word.getWordId());
                }
                if (wordCallback != null) {
                    boolean isEvo = false;
                    if (config.wordVoiceAccent == 0) {
                        isEvo = true;
                    }
                    String wordPhonetic = isEvo ? item.word.getEvo() : item.word.getAvo();
                    wordCallback.showWord(item.word.getWordId(), item.word.getWord(), wordPhonetic, isEvo, item.transText);
                }
            }
            // Accent 0 prefers the Evo audio URL and falls back to Avo; the other branch prefers
            // Avo and falls back to Evo. TTS speaks the word text only when both URLs are empty.
            if (config.wordVoiceAccent == 0) {
                String phoneticAudio = item.word.getEvoAudio();
                if (TextUtils.isEmpty(phoneticAudio)) {
                    phoneticAudio = item.word.getAvoAudio();
                }
                if (!TextUtils.isEmpty(phoneticAudio)) {
                    String playingUrl = phoneticAudio;
                    // With caching on and the cache ready, the clip is fetched through the cache's
                    // proxy URL instead of directly.
                    if (cacheEnabled && AudioCache.getInstance(appContext).isInitialized()) {
                        playingUrl = AudioCache.getInstance(appContext).getProxyUrl(phoneticAudio);
                    }
                    // Counting before the clip starts makes the third play the one that reaches
                    // the limit of three.
                    item.incrementPlayCount();
                    playAudio(playingUrl);
                } else {
                    // Neither an audio URL nor a ready TTS engine: the error is reported and
                    // playback pauses on this item.
                    if (ttsPlayer.isReady()) {
                        item.incrementPlayCount();
                        ttsPlayer.speak(item.word.getWord());
                    } else {
                        if (listener != null) listener.onError();
                        pause();
                    }
                }
            } else {
                String phoneticAudio = item.word.getAvoAudio();
                if (TextUtils.isEmpty(phoneticAudio)) {
                    phoneticAudio = item.word.getEvoAudio();
                }
                if (!TextUtils.isEmpty(phoneticAudio)) {
                    String playingUrl = phoneticAudio;
                    if (cacheEnabled && AudioCache.getInstance(appContext).isInitialized()) {
                        playingUrl = AudioCache.getInstance(appContext).getProxyUrl(phoneticAudio);
                    }
                    item.incrementPlayCount();
                    playAudio(playingUrl);
                } else {
                    if (ttsPlayer.isReady()) {
                        item.incrementPlayCount();
                        ttsPlayer.speak(item.word.getWord());
                    } else {
                        if (listener != null) listener.onError();
                        pause();
                    }
                }
            }
        } else if (stage == PlayItem.STAGE_SECOND) {
            //播放释义语音
            if (clipPlayer.isReady()) {
                // With a null or empty translation the speaker is skipped and the item goes
                // straight to loop handling.
                if (!TextUtils.isEmpty(item.transText)) {
                    markStartTime();
                    clipPlayer.speak(item.transText);
                } else {
                    // Posting defers onDone until after this method returns and sets the stage to
                    // STAGE_SECOND, which onDone checks.
                    handler.post(() -> audioCallback.onDone());
                }
            } else {
                if (listener != null) listener.onError();
                pause();
            }
        }
        currentItem.setStage(stage);
    }


    /**
     * The listener hears of the change at once, while the word itself starts after longDelay; an
     * out-of-range index, such as one past the last item in sequential order, does nothing.
     */
    public void playNextWord() {
        final int nextIndex = getNextIndex(currentItem.index);
        if (nextIndex >= 0 && nextIndex < items.size()) {
            if (listener != null) {
                listener.onItemChanged(nextIndex);
            }
            //播放下一个单词
            handler.postDelayed(() -> {
                addDuration(longDelay);
                playItem(items.get(nextIndex), PlayItem.STAGE_FIRST);
            }, longDelay);
        }
    }

    /**
     * Order mode 0 returns the next slot. Mode 1 picks at random among unfinished items in the
     * window [i-10, i+10) clipped to the list: with 20 items, i=3 gives slots 0 to 12 and i=15
     * gives 5 to 19. If the window holds none, any unfinished item in the list is a candidate.
     */
    private int getNextIndex(int i) {
        if (config.playOrderMode == 0) {//顺序播放
            return i + 1;
        } else if (config.playOrderMode == 1) {//随机播放
            ArrayList<Integer> arr = new ArrayList<>();
            int start = i - 10, end = i + 10;
            if (start < 0) start = 0;
            if (end > items.size()) end = items.size();
            for (int j = start; j < end; j++) {
                if (items.get(j).isFinished()) continue;
                arr.add(items.get(j).index);
            }
            if (arr.isEmpty()) {
                int size = items.size();
                for (int j = 0; j < size; j++) {
                    if (items.get(j).isFinished()) {
                        continue;
                    }
                    arr.add(items.get(j).index);
                }
            }

            // Random.nextInt needs a positive bound, so with no unfinished item at all this throws
            // IllegalArgumentException.
            int index = new Random().nextInt(arr.size());
            return arr.get(index);
        }
        // Any other order mode restarts at slot 0.
        return 0;
    }

    /**
     * Sequential order ends when the current item is the last slot; any other order ends when
     * every item's finished flag is set.
     */
    private boolean isFinished() {
        boolean isFinished = true;
        if (config.playOrderMode == 0) {
            //顺序播放
            if (currentItem.index + 1 < items.size()) {
                isFinished = false;
            }
        } else {
            //随机播放
            for (PlayItem item : items) {
                if (!item.isFinished()) {
                    isFinished = false;
                    break;
                }
            }
        }
        return isFinished;
    }

    /**
     * Creates the MediaPlayer once with its listeners and then reuses it; prepareAsync returns at
     * once and preparedListener starts the clip.
     */
    private void playAudio(String url) {
        try {
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnPreparedListener(preparedListener);
                mediaPlayer.setOnCompletionListener(completionListener);
                mediaPlayer.setOnErrorListener(errorListener);
                // A partial wake lock keeps the CPU running during playback; Android requires the
                // WAKE_LOCK permission for this.
                mediaPlayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK);
                if (config.playVolume == 1) {
                    mediaPlayer.setVolume(0, 0);
                } else {
                    mediaPlayer.setVolume(1, 1);
                }
            } else {
                // Stopping and resetting returns the reused player to the idle state, which
                // setDataSource requires.
                stopPlayer();
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(url);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only affects an existing player; a new one gets its volume from config in playAudio.
     */
    private void setMuted(boolean mute) {
        if (mediaPlayer != null) {
            if (mute) {
                mediaPlayer.setVolume(0, 0);
            } else {
                mediaPlayer.setVolume(1, 1);
            }
        }
    }

    private void startPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    private void stopPlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
    }

    /**
     * Nulling the field makes the next playAudio build a fresh player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


    private void markStartTime() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Example: start 10,000 and end 13,500 add 3,500 ms; both are cleared afterwards so the same
     * span is never added twice, and with no open span nothing is added.
     */
    private void recordElapsed() {
        endTime = System.currentTimeMillis();
        if (startTime > 0 && endTime > startTime) {
            int elapsed = (int) (endTime - startTime);
            playedDurations.add(elapsed);
            startTime = 0;
            endTime = 0;
        }
    }

    private void addDuration(int duration) {
        playedDurations.add(duration);
    }

    private void clearDurations() {
        playedDurations.clear();
    }

    /**
     * Example with playTimeout 10: the budget is 600 seconds, so 600,000 ms in total stops
     * playback, while 599,999 ms gives 599 after integer division and does not.
     */
    private boolean isTimeoutReached() {
        Integer final_time = 0;
        for (Integer time : playedDurations) {
            final_time += time;
        }
        return final_time / 1000 >= config.playTimeout * 60;
    }


    /**
     * Registered on the application context rather than through LocalBroadcastManager, so it
     * receives broadcasts with these actions sent through the regular system broadcast path.
     */
    private void registerReceiver() {
        notifyReceiver = new NotifyReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_BROADCAST_PAUSE_PLAY_NOTIFY);
        intentFilter.addAction(ACTION_BROADCAST_CLOSE_PLAY_NOTIFY);
        appContext.registerReceiver(notifyReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        appContext.unregisterReceiver(notifyReceiver);
    }

    /**
     * The pause action toggles playback; the close action stops it, saves progress, clears the
     * word display and asks the service to stop.
     */
    private class NotifyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_BROADCAST_PAUSE_PLAY_NOTIFY.equals(action)) {
                togglePlayPause();
            } else if (ACTION_BROADCAST_CLOSE_PLAY_NOTIFY.equals(action)) {
                AnalyticsHelper.logEvent(appContext, "voc_play_notify_close_click");
                stopPlayback();
                if (planId > 0 && currentItem != null) {
                    boolean isFinished = isFinished();
                    // Progress is kept only while words remain; at the end of the list there is
                    // nothing to resume.
                    if (!isFinished) {
                        StudyProgressPrefs.saveProgress(appContext, planId, currentItem.word.getWordId(), playCount);
                    }
                }
                if (wordCallback != null) {
                    wordCallback.showFinished();
                    wordCallback.cancel();
                }
                if (listener != null) {
                    listener.onClosed();
                }
                // Sent through LocalBroadcastManager, so only receivers registered there in this
                // process get it.
                sendStopBroadcast();
            }
        }
    }


    /**
     * Playback state of one word: playCount counts pronunciations in the current loop, loopCount
     * counts completed translation loops up to maxLoops, and stage tracks where the word is.
     */
    private class PlayItem {
        private PractiseWordInfo.PractiseWord word;
        private int playCount;
        private int loopCount;
        private int maxLoops;
        private int stage;
        private int index;
        private String transText;
        private boolean finished;
        public static final int STAGE_FIRST = 0;
        public static final int STAGE_SECOND = 1;
        public static final int STAGE_THIRD = 2;

        /**
         * The count passed in becomes the loop limit; the repeat counter always starts at zero.
         */
        public PlayItem(int playCount, PractiseWordInfo.PractiseWord word, int index) {
            this.word = word;
            this.index = index;
            this.playCount = 0;
            this.loopCount = 0;
            this.maxLoops = playCount;
            this.stage = STAGE_FIRST;
            // With one translation its Chinese text is used as is; with several, each non-empty
            // one is followed by a semicolon, so "a" and "b" give "a;b;". Without translations
            // transText stays null.
            if (word.getTrans() != null && word.getTrans().size() > 0) {
                StringBuilder sb = new StringBuilder();
                if (word.getTrans().size() == 1) {
                    sb.append(word.getTrans().get(0).getCn());
                } else {
                    for (PractiseWordInfo.WordTrans wt : word.getTrans()) {
                        if (!TextUtils.isEmpty(wt.getCn())) {
                            sb.append(wt.getCn());
                            sb.append(";");
                        }
                    }
                }
                if (sb.length() > 0) {
                    transText = sb.toString();
                } else {
                    transText = "";
                }
            }
        }

        public void reset() {
            this.playCount = 0;
            this.loopCount = 0;
            this.stage = STAGE_FIRST;
        }

        public void incrementPlayCount() {
            playCount++;
        }

        public boolean isFirstPlay() {
            return playCount == 0;
        }

        /**
         * Three pronunciations per loop, fixed, whatever the config.
         */
        public boolean hasReachedPlayLimit() {
            return playCount >= 3;
        }

        public void resetPlayCount() {// 仅重置playCount，保留loopCount
            this.playCount = 0;
        }

        public void incrementLoopCount() {
            this.loopCount++;
        }

        public boolean isLoopLimitReached() {
            return loopCount >= maxLoops;
        }

        public int getStage() {
            return stage;
        }

        public void setStage(int v) {
            stage = v;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }

        public void setMaxLoops(int maxLoops) {
            this.maxLoops = maxLoops;
        }
    }

    /**
     * Holds the player only weakly, so pending posts do not keep it reachable; all steps are
     * posted runnables, which run without handleMessage.
     */
    private static class PlayHandler extends Handler {
        private WeakReference<VocabularyPlayer> playerRef;

        public PlayHandler(VocabularyPlayer player) {
            this.playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message m) {
            VocabularyPlayer player = playerRef.get();

        }
    }

    /**
     * Called by the player: onPlayStarted from playFromStart and resume, onItemChanged before a
     * new word, onPaused from pause and stopPlayback, onError on any playback failure, onCompleted
     * after the last word, onTimeout when the time budget is used up, and onClosed when the
     * notification is closed.
     */
    public interface PlayListener {
        void onPlayStarted();

        void onItemChanged(int index);

        void onPaused();

        void onError();

        void onCompleted();

        void onTimeout();

        void onClosed();
    }

    private static final String ACTION_BROADCAST_PAUSE_PLAY_NOTIFY = "com.kk.poem.action.broadcast_pause_play_notify";
    private static final String ACTION_BROADCAST_CLOSE_PLAY_NOTIFY = "com.kk.poem.action.broadcast_close_play_notify";

    /**
     * From the stopped state, a picked index above 0 resumes that word; index 0 falls through to
     * playFromStart, which plays item 0 as well.
     */
    private void togglePlayPause() {
        if (isPlaying()) {
            pause();
        } else if (isPaused()) {
            resume();
        } else {
            if (getCurrentIndex() > 0) {
                resume();
            } else {
                playFromStart();
            }
        }
    }

    private void sendStopBroadcast() {
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.kk.poem.action.broadcast_stop_play_service"));
    }


    /**
     * Reports the word with mark type 3; results and errors are ignored. Each call replaces the
     * field, so release disposes the latest request.
     */
    private void reportWordPlayed(int wordId) {
        recordSubscription = ApiClient.getInstance(appContext).getService(YingyuApi.class)
                .addMark(wordId, 3)
                .compose(RxSchedulers.getSingleTransformer())
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    /**
     * extraArg receives the word's text from onDone.
     */
    private void checkInWord(int wordId, String extraArg) {
        long timestamp = System.currentTimeMillis();
        // wordId and timestamp are added as numbers before the string is joined: wordId 7 with
        // timestamp 1,000,000 gives "1000007" followed by the constant suffix. The MD5 hex of its
        // bytes is sent as the checksum.
        String signRaw = wordId + timestamp + "SIGN_SALT_PLACEHOLDER";
        String checksum = SignatureUtil.md5Hex(signRaw.getBytes());
        checkInSubscription = ApiClient.getInstance(appContext).getService(YingyuApi.class)
                .reportStudyWord(wordId, extraArg, timestamp, checksum)
                .compose(RxSchedulers.getSingleTransformer())
                .subscribe(new Consumer<WordBetCheckInResp>() {
                    @Override
                    public void accept(WordBetCheckInResp wordBetCheckInResp) throws Exception {
                        // A toast appears only for status 200 with data, a gain above zero and
                        // non-empty tips; anything else, and any error, is silently ignored.
                        if (wordBetCheckInResp.getStatus() == 200 && wordBetCheckInResp.getData() != null) {
                            if (wordBetCheckInResp.getData().getGain() > 0) {
                                if (!TextUtils.isEmpty(wordBetCheckInResp.getData().getRemainTips())) {
                                    ToastUtils.showLongToast(appContext, wordBetCheckInResp.getData().getRemainTips());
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
}
