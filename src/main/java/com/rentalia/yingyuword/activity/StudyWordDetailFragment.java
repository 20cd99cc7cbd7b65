/*
 * Shows one word as a row of letter cells that the user fills in by on-screen keyboard or by
 * speech, checks the spelling once every letter cell is filled, reports the result to the host
 * activity through StudyCallback and schedules the move to the next word. The same screen shows
 * phonetics, translations and example sentences, plays pronunciation audio, sends favorite and
 * mark requests through YingyuApi, and renders and shares a poster. The host must call the setters
 * before the view is built, because initViews reads wordInfo, readOnly and the other flags.
 * Typing, deleting, cell taps and speech all move the same cursor and currentIndex pair over
 * letterViews, and every result callback runs on the fragment's views.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.internal.FlowLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.speech.CloudRecognizer;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.UploadPortraitResp;
import com.rentalia.yingyuword.net.bean.WordBetCheckInResp;
import com.rentalia.yingyuword.net.bean.WordMarkStatusResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.BitmapUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.KeyboardHelper;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ShareUtil;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.BottomTextView;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.PopupHelper;
import com.rentalia.yingyuword.view.ShareDialog;
import com.rentalia.yingyuword.view.WordGuideDialog;
import com.rentalia.yingyuword.view.WordSharePosterRenderer;
import com.trello.rxlifecycle2.android.FragmentEvent;

import java.io.File;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The host creates the fragment, passes the word and flags through the setters, and implements
 * StudyCallback to be told about each checked answer and when to advance.
 */
public class StudyWordDetailFragment extends BaseBindingFragment {

    @BindView(R.id.word_cixing_text)
    public TextView mWordCixingText;
    @BindView(R.id.word_cn_text)
    public TextView mWordCnText;
    @BindView(R.id.text_sentences_linearlayout)
    public LinearLayout mTextSentencesLinearLayout;
    @BindView(R.id.word_en_voice_text)
    public TextView mEnVoiceText;
    @BindView(R.id.word_us_voice_text)
    public TextView mUsVoiceText;
    @BindView(R.id.word_voice_layout)
    public View mWordVoiceLayout;
    @BindView(R.id.btn_shiyi_fold)
    public ImageView mTextShiyiFold;
    @BindView(R.id.text_shiyi)
    public TextView mTextShiyi;

    /**
     * Holds one cell per character of the word. centerAlphabetLayout pads it so the row sits in
     * the middle of its parent.
     */
    @BindView(R.id.alphabet_flowlayout)
    public FlowLayout mAlphabetFlowLayout;

    /**
     * Shows the right or wrong message after a complete attempt. resetAfterWrong hides it again.
     */
    @BindView(R.id.spell_answer_tips)
    public TextView mSpellAnswerTips;

    @BindView(R.id.text_shiyi_word_en)
    public TextView mTextShiyiWordEn;

    @BindView(R.id.btn_word_study_mark)
    public ImageView mWordStudyMark;
    @BindView(R.id.btn_word_wrong_mark)
    public ImageView mWordWrongMark;
    @BindView(R.id.btn_word_favorite)
    public ImageView mWordFavorite;
    @BindView(R.id.btn_word_share)
    public ImageView mWordShare;
    @BindView(R.id.btn_word_visible)
    public ImageView mWordVisible;

    /**
     * Driven by KeyboardHelper with keyboardListener. The Done key hides it, and tapping any
     * letter cell shows it again.
     */
    @BindView(R.id.view_keyboard)
    public KeyboardView mKeyboardView;
    @BindView(R.id.btn_speech)
    public FrameLayout mButtonSpeech;

    @BindView(R.id.speech_volume_view)
    public ImageView mSpeechVolumeView;

    /**
     * Must be set before initViews runs. initViews, bindWordDetails and every network call read it
     * without a null guard.
     */
    private PractiseWordInfo.PractiseWord wordInfo;
    /**
     * Has one cell per character of word, so cell i shows word.charAt(i). Each cell's tag holds
     * that same index, and letterClickListener reads it back.
     */
    private BottomTextView[] letterViews;

    private CloudRecognizer speechRecognizer;
    /**
     * Stays null when the host activity does not implement StudyCallback. scheduleNextWord checks
     * for that, but checkAnswer calls it directly.
     */
    private StudyCallback callback;
    /**
     * When true, completing a word skips both markWordLearned and submitWordCheckIn, but the
     * answer is still checked and reported.
     */
    private boolean reviewMode;
    /**
     * When true, a wrong answer moves on to the next word just like a right one. When false,
     * resetAfterWrong lets the user try again.
     */
    private boolean autoAdvance;
    private boolean readOnly;

    /**
     * Gates keyboard and speech input. It is set to true in initViews, false after a correct
     * answer or in read-only mode, and true again after a wrong answer.
     */
    private boolean inputEnabled;
    private KeyboardHelper keyboardHelper;

    /**
     * The cell that was filled last, which is where delete acts. It drops to -1 when deletion
     * moves before the first cell, and onDeleteKey then resets it to 0.
     */
    private int currentIndex;
    /**
     * The cell the next typed letter goes into. It can reach wordLength for a moment in
     * onLetterInput, and selectLastLetter then pulls it back to the last cell.
     */
    private int cursor;
    private int wordLength;
    /**
     * Lower-cased copy of the word, or a single space when no word was given. checkAnswer compares
     * the cells with it and the sentence highlighter searches for it.
     */
    private String word;
    private boolean favorited;
    private boolean answerVisible;
    /**
     * Starts false, so the first onClickFold expands the details.
     */
    private boolean detailExpanded;

    private AudioPlayer audioPlayer;
    /**
     * The single pending next-word timer. scheduleNextWord replaces it, and hiding the page or
     * destroying the view cancels it.
     */
    private Disposable delayTask;

    private ShareUtil shareHelper;

    /**
     * Shared by onViewCreated and setUserVisibleHint, so loadFavoriteStatus runs once for each
     * fragment instance, whichever of the two sees the page visible first.
     */
    private boolean firstVisible = true;

    /**
     * Filled in initViews before bindWordDetails runs, because createSentenceTextView and the
     * sentence layout use these values.
     */
    private int colorMain;
    private int colorGray;
    private int sentenceMargin;


    private View.OnClickListener letterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In read-only mode, taps neither move the selection nor bring up the keyboard.
            if (readOnly) {
                return;
            }
            // The tag was set to the cell index in createLetterView.
            int index = (int) view.getTag();
            // Only letter cells can be selected. Tapping a hyphen or other fixed character leaves
            // the selection as it was but still shows the keyboard.
            if (isLetter(word.charAt(index))) {
                // Every branch sets cursor and currentIndex to the tapped index. Selecting the
                // last cell means the next letter typed fills it and completes the word at once.
                if (index == 0) {
                    selectFirstLetter();
                } else if (index == wordLength - 1) {
                    selectLastLetter();
                } else {
                    selectLetter(index);
                }
            }
            mKeyboardView.setVisibility(View.VISIBLE);
        }
    };

    private KeyboardView.OnKeyboardActionListener keyboardListener = new KeyboardView.OnKeyboardActionListener() {
        private boolean inputTracked = false;

        @Override
        public void onPress(int primaryCode) {
            // Turns off the key preview popup for Delete and Done, and turns it on for letter
            // keys.
            if (primaryCode == Keyboard.KEYCODE_DELETE || primaryCode == Keyboard.KEYCODE_DONE) {
                mKeyboardView.setPreviewEnabled(false);
            } else {
                mKeyboardView.setPreviewEnabled(true);
            }
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            switch (primaryCode) {
                case Keyboard.KEYCODE_DELETE:
                    // Delete is ignored once input is disabled, for example after a correct
                    // answer.
                    if (inputEnabled) {
                        onDeleteKey();
                    }
                    break;
                case Keyboard.KEYCODE_DONE:
                    // Done only hides the keyboard. Tapping a letter cell brings it back.
                    mKeyboardView.setVisibility(View.GONE);
                    break;
                default:
                    if (inputEnabled) {
                        // The key code is used directly as the character, so the keyboard layout
                        // must give letter keys their character codes.
                        onLetterInput(Character.toString((char) primaryCode));
                        // Logs the first typed letter once for each fragment instance, because the
                        // flag lives in this listener.
                        if (!inputTracked) {
                            inputTracked = true;
                            AnalyticsHelper.logEvent(getContext(), "study_word_spell_input_click");
                        }
                    }
            }
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };

    private static final int PERMISSION_REQUEST_CODE = 200;
    private CloudRecognizer.RecognizerCallback speechListener = new CloudRecognizer.RecognizerCallback() {
        @Override
        public void onSpeechBegin() {
        }

        @Override
        public void onSpeechResult(int ret, String result, boolean isLast) {
            // Empty partial results are ignored. A non-empty result is fed in as if each character
            // had been typed.
            if (TextUtils.isEmpty(result)) {
                return;
            }
            // Trimming and lower-casing let the single-letter homophone map match. For example, a
            // result of " Why" becomes "why", which maps to "y".
            String word = result.trim().toLowerCase();
            word = mapHomophone(word);
            char[] chars = word.toCharArray();
            for (char c : chars) {
                // Stops feeding characters as soon as a correct answer disables input partway
                // through the result.
                if (!inputEnabled) {
                    break;
                }
                // Spaces inside a result are skipped, so "a b c" enters the three letters a, b and
                // c.
                if (!Character.isSpaceChar(c)) {
                    onLetterInput(Character.toString(c));
                    // selectLastLetter makes both indexes equal only once the word is complete.
                    if (currentIndex == cursor) {
                        break;
                    }
                }
            }
        }

        @Override
        public void onSpeechEnd() {
        }

        @Override
        public void onSpeechError(int ret, String message) {
            // On a recognizer error, the button and volume animation go back to the idle state
            // that ACTION_UP would have set, then the message is shown and logged.
            stopVolumeAnimation();
            mButtonSpeech.setBackgroundResource(R.drawable.shape_speech_button_normal);

            ToastUtils.showLongToastMessage(message);
            AnalyticsHelper.logEventWithParam(getContext(), "study_word_speech_error", "ret", "code:" + ret + "-" + message);
        }
    };


    /**
     * This and the other setters must be called before the fragment's view is created, because
     * initViews and onViewCreated read the values.
     */
    public void setWordInfo(PractiseWordInfo.PractiseWord wordInfo) {
        this.wordInfo = wordInfo;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public void setReviewMode(boolean reviewMode) {
        this.reviewMode = reviewMode;
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The callback is only taken from an activity host that implements StudyCallback. Any
        // other host leaves it null.
        if (activity instanceof StudyCallback) {
            this.callback = (StudyCallback) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The recognizer is a shared instance, so speechListener is attached on each button press
        // rather than here.
        speechRecognizer = CloudRecognizer.getInstance(getContext());
    }

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        // The word is lower-cased because checkAnswer compares it with typed and spoken input, and
        // both of those arrive in lower case.
        if (wordInfo != null) {
            word = wordInfo.getWord().toLowerCase();
        } else {
            word = " ";
        }
        wordLength = word.length();

        // Builds two texts from the translation entries. Each Chinese meaning goes on its own
        // line, and each part of speech is shown as the raw tag plus a dot, followed by the
        // localized name found by the resource name made of the tag and a dot.
        if (wordInfo.getTrans() != null && wordInfo.getTrans().size() > 0) {
            StringBuilder trans = new StringBuilder();
            StringBuilder speech = new StringBuilder();
            for (PractiseWordInfo.WordTrans item : wordInfo.getTrans()) {
                if (!TextUtils.isEmpty(item.getCn())) {
                    trans.append(item.getCn());
                    trans.append("\n");
                }
                if (!TextUtils.isEmpty(item.getPos())) {
                    speech.append(item.getPos()).append(".");
                    speech.append(getResources().
                            getString(DeviceUtils.getStringResId(getContext(), item.getPos() + ".")));
                    speech.append(" ");
                }
            }
            if (trans.length() > 0) {
                mWordCnText.setText(trans.toString());
            }
            if (speech.length() > 0) {
                mWordCixingText.setText(speech.toString());
            }
        }
        // The cells must exist before resetSpelling, which indexes letterViews, including cell 0.
        createLetterViews();
        resetSpelling();
        // Input starts enabled. The read-only block below may turn it off again.
        inputEnabled = true;

        keyboardHelper = new KeyboardHelper(getContext(), mKeyboardView, keyboardListener);
        keyboardHelper.show();
        // The speech setting decides whether the speech button or the keyboard is shown first. The
        // keyboard is still built and wired either way, so tapping a cell can show it.
        if (SettingStore.isStudySpeech(getContext())) {
            mButtonSpeech.setVisibility(View.VISIBLE);
            mKeyboardView.setVisibility(View.GONE);
            AnalyticsHelper.logEvent(getContext(), "study_word_speech_input");
        } else {
            mButtonSpeech.setVisibility(View.GONE);
            mKeyboardView.setVisibility(View.VISIBLE);
            AnalyticsHelper.logEvent(getContext(), "study_word_spell_input");
        }
        // The wrong-mark button is hidden when isMarkWrongPractise() is true for this word.
        if (wordInfo.isMarkWrongPractise()) {
            mWordWrongMark.setVisibility(View.GONE);
        } else {
            mWordWrongMark.setVisibility(View.VISIBLE);
        }

        // Read-only mode runs after the input setup so that it overrides it: no keyboard, no
        // speech button and no input.
        if (readOnly) {
            inputEnabled = false;
            mKeyboardView.setVisibility(View.GONE);
            mButtonSpeech.setVisibility(View.GONE);
        }

        // These values are cached before bindWordDetails, which builds the sentence views from
        // them.
        colorMain = getResources().getColor(R.color.app_main_text_color);
        colorGray = getResources().getColor(R.color.color_text_999999);
        sentenceMargin = (int) DeviceUtils.dpToPx(getContext(), 8);
        bindWordDetails();

        // Kept in a field so onActivityResult can forward share results to it.
        shareHelper = new ShareUtil(getActivity());
    }

    private void resetSpelling() {
        // The order matters. Clearing empties every cell, fillLetters puts back spaces and
        // punctuation, the default color is set, and then the first letter hint is drawn in grey.
        // Setting the default color after the hint would turn the hint dark.
        clearLetters();
        fillLetters();
        setLettersDefaultColor();
        highlightFirstLetter();
        selectFirstLetter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_study_word_detail;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Centering waits 150 ms so the flow layout and its parent have been measured. Their
        // measured widths are zero before layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                centerAlphabetLayout();
            }
        }, 150);

        mButtonSpeech.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Speech input is push-to-talk. Pressing starts listening and lifting or
                // cancelling stops it.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Without microphone permission, a press only asks for it, and the user
                        // has to press again after granting it.
                        if (!hasRecordPermission()) {
                            EasyPermissions.requestPermissions(getActivity(), getString(R.string.rationale_permissions_record_audio),
                                    PERMISSION_REQUEST_CODE, Manifest.permission.RECORD_AUDIO);
                            return true;
                        }
                        // resetSpelling clears earlier input so the spoken letters fill the word
                        // from the first cell.
                        if (inputEnabled && speechRecognizer.isReady()) {
                            resetSpelling();
                            startVolumeAnimation();
                            view.setBackgroundResource(R.drawable.shape_speech_button_pressed);
                            speechRecognizer.setCallback(speechListener);
                            speechRecognizer.startListening();
                            AnalyticsHelper.logEvent(getContext(), "study_word_speech_input_click");
                        }
                        break;
                    // Stop is called on every release, even when the press did not start listening
                    // because input was disabled or the recognizer was not ready.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        speechRecognizer.stopListening();
                        view.setBackgroundResource(R.drawable.shape_speech_button_normal);
                        stopVolumeAnimation();
                        break;
                }
                // Returning true consumes every touch event, which is what lets the button receive
                // the matching ACTION_UP.
                return true;
            }
        });
        // A page that is already visible when its view is created never gets a later
        // setUserVisibleHint(true), so the same first-visible work is done here.
        if (getUserVisibleHint()) {
            if (firstVisible) {
                firstVisible = false;
                loadFavoriteStatus();
            }
            // The guide is marked as shown before it is displayed, so it appears once across all
            // pages.
            if (getContext() != null && !GuideStateUtils.isGuideShown(getContext())) {
                GuideStateUtils.setGuideShown(getContext());
                // The popups anchor to the toolbar buttons, so they wait until the mark button has
                // a height. The layout listener removes itself after the first pass that finds a
                // height.
                if (mWordStudyMark.getHeight() > 0) {
                    showGuide();
                } else {
                    mWordStudyMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (mWordStudyMark.getHeight() > 0) {
                                mWordStudyMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                showGuide();
                            }
                        }
                    });
                }
            }
        }
        // Read-only pages open with the answer shown and the details expanded. detailExpanded
        // starts false, so onClickFold expands them. The selection underline is then cleared.
        if (readOnly) {
            onClickWordVisible();
            onClickFold();
            clearSelection();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can run before the view exists. In that case only the favorite lookup runs, and the
        // isAdded check keeps the guide code away from view fields that are not bound yet.
        if (isVisibleToUser) {
            if (firstVisible) {
                firstVisible = false;
                loadFavoriteStatus();
            }
            if (isAdded()) {
                if (getContext() != null && !GuideStateUtils.isGuideShown(getContext())) {
                    GuideStateUtils.setGuideShown(getContext());
                    if (mWordStudyMark.getHeight() > 0) {
                        showGuide();
                    } else {
                        mWordStudyMark.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                if (mWordStudyMark.getHeight() > 0) {
                                    mWordStudyMark.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                    showGuide();
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Leaving the page cancels a pending move to the next word, so a page that is no
            // longer visible cannot advance the host.
            disposeTask(delayTask);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes activity results through to the share helper so that share callbacks that come
        // back as activity results reach it.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops and releases the player and cancels the next-word timer along with the views.
        // Requests bound to DESTROY_VIEW are disposed at the same point.
        releaseAudio();
        disposeTask(delayTask);
    }

    private void disposeTask(Disposable task) {
        // Accepts null and an already disposed task, so it can be called at any time.
        if (task != null && !task.isDisposed()) {
            task.dispose();
        }
    }

    private void createLetterViews() {
        // Cells are added to the flow layout in word order. For "ice cream", nine cells are made,
        // and the space at index 3 later becomes an invisible placeholder.
        letterViews = new BottomTextView[wordLength];
        for (int i = 0; i < wordLength; ++i) {
            BottomTextView letter = createLetterView(i);
            letterViews[i] = letter;
            mAlphabetFlowLayout.addView(letter);
        }
    }

    private void clearLetters() {
        for (int i = 0; i < letterViews.length; ++i) {
            letterViews[i].setText("");
        }
    }

    private void fillLetters() {
        for (int i = 0; i < letterViews.length; ++i) {
            // Characters other than ASCII letters are filled in and never typed. A space is
            // written as " " and hidden but keeps its slot, so checkAnswer still sees it. Other
            // characters, such as "-" or "é", stay visible as given.
            if (!isLetter(word.charAt(i))) {
                if (Character.isSpaceChar(word.charAt(i))) {
                    letterViews[i].setVisibility(View.INVISIBLE);
                    letterViews[i].setText(" ");
                } else {
                    letterViews[i].setText(Character.toString(word.charAt(i)));
                }
            }
        }
    }

    private void revealWord() {
        for (int i = 0; i < letterViews.length; ++i) {
            // Writes every character, spaces included, which fills the whole row with the answer.
            letterViews[i].setText(word.substring(i, i + 1));
        }
    }

    private void centerAlphabetLayout() {
        if (mAlphabetFlowLayout != null) {
            LinearLayout parent = (LinearLayout) mAlphabetFlowLayout.getParent();
            if (parent != null) {
                // Left padding is half the free width. A parent 1080 px wide with a 480 px flow
                // layout gives 300 px. It assumes the parent is a LinearLayout.
                int spaceSize = (parent.getMeasuredWidth() - mAlphabetFlowLayout.getMeasuredWidth()) / 2;
                mAlphabetFlowLayout.setPadding(spaceSize, 0, 0, 0);
            }
        }
    }

    // Shows the first letter as a greyed-out hint until the user types over it.
    private void highlightFirstLetter() {
        // This is only text and a colour. The cursor stays at 0, so the first typed letter
        // replaces it.
        letterViews[0].setText(word.substring(0, 1));
        letterViews[0].setTextColor(getResources().getColor(R.color.text_gray_cccccc));
    }

    private void selectFirstLetter() {
        clearSelection();
        // Both indexes are 0, so delete acts on cell 0 and typing also writes into cell 0.
        cursor = 0;
        currentIndex = 0;
        letterViews[currentIndex].showUnderline();
    }

    private void selectLastLetter() {
        clearSelection();
        // Both indexes are set to the last cell. onLetterInput relies on this to pull the cursor
        // back after the last letter.
        currentIndex = cursor = (wordLength - 1);
        letterViews[currentIndex].showUnderline();
    }

    private void selectLetter(int index) {
        clearSelection();
        // Used for taps on cells between the first and the last. Typing then overwrites the tapped
        // cell and carries on to its right.
        cursor = index;
        currentIndex = index;
        letterViews[currentIndex].showUnderline();
    }

    private void moveNext() {
        clearSelection();
        // The cell just left becomes the delete target, and the underline moves one cell right. No
        // underline is drawn once the cursor runs past the end.
        currentIndex = cursor;
        cursor += 1;
        if (cursor < wordLength) {
            letterViews[cursor].showUnderline();
        }
    }

    private void movePrevious() {
        clearSelection();
        // Steps both indexes back by one. From cursor 3 and currentIndex 2, it gives cursor 2 and
        // currentIndex 1, and cell 2 is underlined.
        cursor = currentIndex;
        currentIndex -= 1;
        if (cursor >= 0) {
            letterViews[cursor].showUnderline();
        }
    }

    private void clearSelection() {
        for (int i = 0; i < letterViews.length; ++i) {
            letterViews[i].hideUnderline();
        }
    }

    private void onLetterInput(String letter) {
        // Typing into cell 0 replaces the grey hint, so the cell goes back to the normal text
        // colour.
        if (cursor == 0) {
            letterViews[0].setTextColor(getResources().getColor(R.color.color_0a2463));
        }
        setLetterText(cursor, letter);
        moveNext();

        // Skips fixed characters after the written cell. For "a-b", typing "a" writes cell 0, then
        // skips the "-" at index 1, leaving cursor 2 and currentIndex 1.
        while (cursor < wordLength && !isLetter(word.charAt(cursor))) {
            moveNext();
        }
        // Typing into the last cell pushes the cursor to wordLength. selectLastLetter brings both
        // indexes back to the last cell before the word is checked.
        if (cursor >= wordLength) {
            selectLastLetter();
            // Outside review mode, a completed attempt is reported as learned and may be checked
            // in, whether or not the spelling is right. Both requests depend on the global
            // AppGlobals settings.
            if (!reviewMode) {
                if (AppGlobals.isConfigured()) {
                    markWordLearned();
                }
                if (AppGlobals.enabled && AppGlobals.pageIndex == 1) {
                    submitWordCheckIn();
                }
            }
            checkAnswer();
        }
    }

    private void onDeleteKey() {
        // Delete walks back over fixed characters first. With "a-b" after typing "a", currentIndex
        // 1 is the "-", so it moves back to 0, clears "a" and drops currentIndex to -1.
        while (currentIndex >= 0 && !isLetter(word.charAt(currentIndex))) {
            movePrevious();
        }
        if (currentIndex >= 0) {
            clearLetterText(currentIndex);
            movePrevious();
        }
        // Deleting past the start selects cell 0 again. Cell 0 now stays empty, because the hint
        // is only restored by resetSpelling.
        if (currentIndex < 0) {
            selectFirstLetter();
        }
    }

    private void setLetterText(int index, String text) {
        // Out-of-range indexes are ignored, so callers do not need to check the bounds.
        if (index >= 0 && index < letterViews.length) {
            letterViews[index].setText(text);
        }
    }

    private void clearLetterText(int index) {
        if (index >= 0 && index < letterViews.length) {
            letterViews[index].setText("");
        }
    }

    private void checkAnswer() {
        StringBuilder answer = new StringBuilder();
        // Joins the text of every cell, including hidden spaces, fixed characters and the grey
        // hint in cell 0 if it was never typed over.
        for (int i = 0; i < letterViews.length; ++i) {
            answer.append(letterViews[i].getText().toString());
        }
        // A correct answer disables input, so later key presses and the rest of a speech result
        // are ignored until the page changes.
        if (word.equals(answer.toString())) {
            inputEnabled = false;
            setLettersCorrectColor();
            mSpellAnswerTips.setVisibility(View.VISIBLE);
            mSpellAnswerTips.setText(R.string.word_spell_ok);
            mSpellAnswerTips.setTextColor(getResources().getColor(R.color.color_00a89d));
            // The host is told before the next-word timer starts, so it gets the result even if
            // the page is left before the timer fires.
            callback.onWordChecked(wordInfo.getWordId(), true);
            clearSelection();
            scheduleNextWord();
        } else {
            // A wrong answer keeps input enabled. The cursor is still on the last cell, so typing
            // replaces that letter and the word is checked again.
            inputEnabled = true;
            setLettersWrongColor();
            mSpellAnswerTips.setVisibility(View.VISIBLE);
            mSpellAnswerTips.setText(R.string.word_spell_wrong);
            mSpellAnswerTips.setTextColor(getResources().getColor(R.color.color_f24024));
            callback.onWordChecked(wordInfo.getWordId(), false);
            // With autoAdvance, a wrong answer moves on after the same two-second delay as a right
            // one.
            if (autoAdvance) {
                clearSelection();
                scheduleNextWord();
            } else {
                resetAfterWrong();
            }
        }
    }

    private void setLettersDefaultColor() {
        for (int i = 0; i < letterViews.length; ++i) {
            letterViews[i].setTextColor(getResources().getColor(R.color.color_0a2463));
        }
    }

    private void setLettersCorrectColor() {
        for (int i = 0; i < letterViews.length; ++i) {
            letterViews[i].setTextColor(getResources().getColor(R.color.color_00a89d));
        }
    }

    private void setLettersWrongColor() {
        for (int i = 0; i < letterViews.length; ++i) {
            letterViews[i].setTextColor(getResources().getColor(R.color.color_f24024));
        }
    }

    private void resetAfterWrong() {
        // After three seconds the user gets a fresh attempt, with the meaning and sentences opened
        // and the keyboard hidden. This delay does not use delayTask, so hiding the page does not
        // cancel it.
        addDisposable(Observable.just(0).delay(3, TimeUnit.SECONDS)
                .compose(RxSchedulers.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        resetSpelling();
                        expandDetails();
                        mKeyboardView.setVisibility(View.GONE);
                        mSpellAnswerTips.setVisibility(View.INVISIBLE);
                    }
                }));
    }

    private void scheduleNextWord() {
        // With no host callback, nothing is scheduled. An earlier timer is cancelled first, so
        // each page has at most one pending advance.
        if (callback != null) {
            disposeTask(delayTask);
            delayTask = Observable.just(0).delay(2, TimeUnit.SECONDS)
                    .compose(RxSchedulers.<Integer>getSingleTransformer())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            callback.onNextWord();
                        }
                    });
        }
    }

    private void bindWordDetails() {
        mTextShiyiWordEn.setText(wordInfo.getWord());
        // A phonetic spelling that is missing, empty or the literal text "null" hides its line but
        // keeps its space. The speaker icon and click handling are added only when an audio URL
        // exists.
        if (!TextUtils.isEmpty(wordInfo.getEvo()) && !"null".equalsIgnoreCase(wordInfo.getEvo())) {
            String voice = String.format(getResources().getString(R.string.voice_english), wordInfo.getEvo());
            mEnVoiceText.setText(voice);
            if (TextUtils.isEmpty(wordInfo.getEvoAudio())) {
                mEnVoiceText.setCompoundDrawablePadding(0);
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mEnVoiceText.setClickable(false);
            } else {
                mEnVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5));
                mEnVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mEnVoiceText.setClickable(true);
            }
            mEnVoiceText.setVisibility(View.VISIBLE);
        } else {
            mEnVoiceText.setVisibility(View.INVISIBLE);
        }

        if (!TextUtils.isEmpty(wordInfo.getAvo()) && !"null".equalsIgnoreCase(wordInfo.getAvo())) {
            String voice = String.format(getResources().getString(R.string.voice_usa), wordInfo.getAvo());
            mUsVoiceText.setText(voice);
            if (TextUtils.isEmpty(wordInfo.getAvoAudio())) {
                mUsVoiceText.setCompoundDrawablePadding(0);
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                mUsVoiceText.setClickable(false);
            } else {
                mUsVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5));
                mUsVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                mUsVoiceText.setClickable(true);
            }
            mUsVoiceText.setVisibility(View.VISIBLE);
        } else {
            mUsVoiceText.setVisibility(View.INVISIBLE);
        }

        StringBuilder shiyi = new StringBuilder();
        // Each entry adds the part-of-speech tag and its localized name, then the meaning. A
        // newline comes after every meaning except the last one, so two entries give "n.Noun
        // meaning1\nv.Verb meaning2".
        int count = wordInfo.getTrans().size();
        for (int i = 0; i < count; ++i) {
            PractiseWordInfo.WordTrans cixing = wordInfo.getTrans().get(i);
            if (!TextUtils.isEmpty(cixing.getPos())) {
                shiyi.append(cixing.getPos()).append(".");
                shiyi.append(getResources().getString(DeviceUtils.getStringResId(getContext(), cixing.getPos() + ".")));
                shiyi.append(" ");
            }
            if (!TextUtils.isEmpty(cixing.getCn())) {
                shiyi.append(cixing.getCn());
                if (count != 1 && i < count - 1) {
                    shiyi.append("\n");
                }
            }
        }
        mTextShiyi.setText(shiyi.toString());

        // Removes earlier sentence views so that binding again does not add duplicates.
        mTextSentencesLinearLayout.removeAllViews();
        for (PractiseWordInfo.WordSentences sentenceItem : wordInfo.getSentences()) {
            if (!TextUtils.isEmpty(sentenceItem.getContent())) {
                TextView textView = createSentenceTextView();
                textView.setTextColor(colorMain);
                SpannableString contentSpan = new SpannableString(sentenceItem.getContent());
                int spanColor = getResources().getColor(R.color.color_text_word_detail_red);
                // Only the first match is coloured. It is found in a lower-cased copy and applied
                // to the original text, so "Apple pie is sweet" with the word "apple" colours
                // characters 0 to 5.
                int index = sentenceItem.getContent().toLowerCase().indexOf(word);
                if (index >= 0) {
                    contentSpan.setSpan(new ForegroundColorSpan(spanColor), index, index + word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                textView.setText(contentSpan);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = sentenceMargin;
                mTextSentencesLinearLayout.addView(textView, lp);
            }
            // The translation line follows its sentence in grey, with no top margin, so each pair
            // reads as one block.
            if (!TextUtils.isEmpty(sentenceItem.getCn())) {
                TextView textView = createSentenceTextView();
                textView.setTextColor(colorGray);
                textView.setText(sentenceItem.getCn());
                mTextSentencesLinearLayout.addView(textView);
            }
        }
    }

    private TextView createSentenceTextView() {
        TextView textView = new TextView(getContext());
        // The size is given in pixels because getDimension has already converted the sp resource
        // into pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_15sp));
        textView.setTextColor(colorMain);
        return textView;
    }

    @OnClick(R.id.btn_word_visible)
    public void onClickWordVisible() {
        AnalyticsHelper.logEvent(getContext(), "study_word_answer_click");
        // Showing the answer fills every cell and clears the underline. selectLastLetter first
        // puts the cursor on the last cell, so any typing then goes to that cell. Hiding the
        // answer starts a fresh attempt.
        if (!answerVisible) {
            answerVisible = true;
            mWordVisible.setImageResource(R.drawable.ic_word_detail_visible);
            revealWord();
            setLettersDefaultColor();
            selectLastLetter();
            clearSelection();
        } else {
            answerVisible = false;
            mWordVisible.setImageResource(R.drawable.ic_word_detail_invisible);
            resetSpelling();
        }
    }

    @OnClick({R.id.btn_shiyi_fold, R.id.text_shiyi_word_en})
    public void onClickFold() {
        // Toggled from both the arrow and the English word. The flag must stay in step with
        // expandDetails and collapseDetails, which are the only methods that change it.
        if (!detailExpanded) {
            expandDetails();
        } else {
            collapseDetails();
        }
    }

    private void expandDetails() {
        detailExpanded = true;
        mTextShiyiWordEn.setVisibility(View.VISIBLE);
        mWordVoiceLayout.setVisibility(View.VISIBLE);
        mTextShiyi.setVisibility(View.VISIBLE);
        mTextSentencesLinearLayout.setVisibility(View.VISIBLE);
        mTextShiyiFold.setImageResource(R.drawable.ic_arrow_up);
    }

    private void collapseDetails() {
        detailExpanded = false;
        mTextShiyiWordEn.setVisibility(View.GONE);
        mWordVoiceLayout.setVisibility(View.GONE);
        mTextShiyi.setVisibility(View.GONE);
        mTextSentencesLinearLayout.setVisibility(View.GONE);
        mTextShiyiFold.setImageResource(R.drawable.ic_arrow_down);
    }

    @OnClick(R.id.word_en_voice_text)
    public void onClickEnVoice() {
        // On mobile data without saved consent, a dialog asks first, and the sound plays only
        // after the user agrees.
        if (shouldConfirmMobileData()) {
            showMobileDataDialog(wordInfo.getEvoAudio());
            return;
        }
        playAudio(wordInfo.getEvoAudio());
    }

    @OnClick(R.id.word_us_voice_text)
    public void onClickAsVoice() {
        if (shouldConfirmMobileData()) {
            showMobileDataDialog(wordInfo.getAvoAudio());
            return;
        }
        playAudio(wordInfo.getAvoAudio());
    }

    private boolean shouldConfirmMobileData() {
        // Audio plays straight away on non-mobile networks or once mobile use has been allowed.
        return NetworkUtils.isMobile(getContext()) && !SettingStore.isMobileAllow(getContext());
    }

    private void showMobileDataDialog(final String url) {
        DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Agreeing saves the consent for the whole app, so later plays skip the dialog.
                SettingStore.setMobileAllow(getContext(), true);
                playAudio(url);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void playAudio(String url) {
        // One player is created lazily and reused. Each new play first stops the sound that is
        // playing.
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getContext());
        } else {
            stopPlayback();
        }
        String playUrl = url;
        // When caching is turned on and the cache is ready, the URL is swapped for the cache's
        // proxy URL. Otherwise the original URL is played.
        if (SettingStore.isAudioStreamCache(getContext())
                && AudioCache.getInstance(getContext()).isInitialized()) {
            playUrl = AudioCache.getInstance(getContext()).getProxyUrl(playUrl);
        }
        audioPlayer.play(playUrl);
    }

    private void stopPlayback() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    private void releaseAudio() {
        if (audioPlayer != null) {
            // The field is not cleared after release.
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    @OnClick(R.id.btn_word_study_mark)
    public void onClickWordMark() {
        AnalyticsHelper.logEvent(getContext(), "study_word_mark_click");
        DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.study_word_add_mark);
        dialog.setCancelButtonText(R.string.cancel);
        dialog.setOkButtonText(R.string.ok);
        // The request is sent only after the user confirms.
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWordMark();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @OnClick(R.id.btn_word_wrong_mark)
    public void onClickWordWrong() {
        DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.study_word_add_wrong_mark);
        dialog.setCancelButtonText(R.string.cancel);
        dialog.setOkButtonText(R.string.ok);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addWrongMark();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void addWordMark() {
        // Mark type 2 is the one this button sends. Success moves on to the next word after the
        // usual two-second delay.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .addMark(wordInfo.getWordId(), 2)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        // Status 200 in the body means success. Any other status shows the
                        // server's message.
                        if (commResp.getStatus() == 200) {
                            ToastUtils.showShortToastResIdDefault(R.string.word_add_mark_ok);
                            scheduleNextWord();
                        } else {
                            ToastUtils.showShortToastMessage(commResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResIdDefault(R.string.common_network_error);
                    }
                });
    }

    private void addWrongMark() {
        // Mark type 4 is sent for the wrong-word list. Success only shows a toast and does not
        // advance.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .addMark(wordInfo.getWordId(), 4)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        if (commResp.getStatus() == 200) {
                            ToastUtils.showShortToastResIdDefault(R.string.word_add_wrong_mark_ok);
                        } else {
                            ToastUtils.showShortToastMessage(commResp.getMessage());
                        }

                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResIdDefault(R.string.common_network_error);
                    }
                });
    }

    @OnClick(R.id.btn_word_favorite)
    public void onClickWordFavorite() {
        AnalyticsHelper.logEvent(getContext(), "study_word_favorite_click");
        // The icon state comes from the favorited flag, which only changes when the server
        // confirms. A failed request leaves it as it was.
        if (favorited) {
            removeFavorite();
        } else {
            addFavorite();
        }
    }

    private void addFavorite() {
        // Type 1 is the favorite mark here, and the same number is used by removeFavorite and
        // loadFavoriteStatus.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .addMark(wordInfo.getWordId(), 1)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        if (commResp.getStatus() == 200) {
                            favorited = true;
                            mWordFavorite.setImageResource(R.drawable.ic_word_detail_favorite_pressed);
                            ToastUtils.showShortToastResIdDefault(R.string.word_add_favorite_ok);
                        } else {
                            ToastUtils.showShortToastMessage(commResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResIdDefault(R.string.common_network_error);
                    }
                });
    }

    private void removeFavorite() {
        // The delete call takes ids as a bracketed list, so word 42 is sent as "[42]".
        String wordIds = "[" + wordInfo.getWordId() + "]";
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .delMark(wordIds, 1)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            favorited = false;
                            mWordFavorite.setImageResource(R.drawable.ic_word_detail_favorite);
                            ToastUtils.showShortToastResIdDefault(R.string.word_delete_favorite_ok);
                        } else {
                            ToastUtils.showShortToastMessage(resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResIdDefault(R.string.common_network_error);
                    }
                });
    }

    private void loadFavoriteStatus() {
        // Asks the server for this word's type 1 mark. Errors are ignored and the icon keeps its
        // default state.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .getMarkStatus(wordInfo.getWordId(), 1)
                .compose(RxSchedulers.<WordMarkStatusResp>getSingleTransformer())
                .compose(this.<WordMarkStatusResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<WordMarkStatusResp>() {
                    @Override
                    public void accept(WordMarkStatusResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            // A data status of 1 means the word is already a favorite.
                            if (resp.getData().getStatus() == 1) {
                                favorited = true;
                                mWordFavorite.setImageResource(R.drawable.ic_word_detail_favorite_pressed);
                            } else {
                                favorited = false;
                                mWordFavorite.setImageResource(R.drawable.ic_word_detail_favorite);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    private void markWordLearned() {
        // Type 3 is sent with no feedback in either the success or the error path.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .addMark(wordInfo.getWordId(), 3)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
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

    private void submitWordCheckIn() {
        // The same timestamp goes into the signature input and into the request, so the two values
        // match.
        long timestamp = System.currentTimeMillis();
        // Request signature: digest of word + timestamp + shared salt.
        String input = wordInfo.getWord() + timestamp + "YOUR_CHECK_IN_SALT";
        // The word is encoded with the platform default charset before hashing.
        final String signature = SignatureUtil.md5Hex(input.getBytes());
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .reportStudyWord(
                        wordInfo.getWordId(), wordInfo.getWord(),
                        timestamp, signature)
                .compose(RxSchedulers.<WordBetCheckInResp>getSingleTransformer())
                .compose(this.<WordBetCheckInResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<WordBetCheckInResp>() {
                    @Override
                    public void accept(WordBetCheckInResp resp) throws Exception {
                        // A toast appears only when the server reports a gain above zero and sends
                        // a message. Errors are ignored.
                        if (resp.getStatus() == 200 && resp.getData() != null) {
                            if (resp.getData().getGain() > 0 && !TextUtils.isEmpty(resp.getData().getRemainTips())) {
                                ToastUtils.showLongToastMessage(resp.getData().getRemainTips());
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                });
    }

    @OnClick(R.id.btn_word_share)
    public void onClickShare() {
        AnalyticsHelper.logEvent(getContext(), "study_word_share_click");
        showShareDialog();
    }

    private void showShareDialog() {
        ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.setOnShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onPlatformSelected(ShareUtil.ShareChannel channel) {
                // Each listed channel goes to shareTo, and any other channel does nothing.
                if (channel == ShareUtil.ShareChannel.WEIXIN_CIRCLE) {
                    shareTo(channel);
                } else if (channel == ShareUtil.ShareChannel.WEIXIN) {
                    shareTo(channel);
                } else if (channel == ShareUtil.ShareChannel.SINA) {
                    shareTo(channel);
                } else if (channel == ShareUtil.ShareChannel.QZONE) {
                    shareTo(channel);
                } else if (channel == ShareUtil.ShareChannel.QQ) {
                    shareTo(channel);
                }
            }
        });
        shareDialog.show();
    }

    private void shareTo(final ShareUtil.ShareChannel channel) {
        // Posters are written under the app cache path. mkdir creates only the last folder, so the
        // cache path must already exist.
        String dir = AppGlobals.getCacheDirPath() + "shareqqdir/";
        File logdir = new File(dir);
        if (!logdir.exists()) {
            logdir.mkdir();
        }

        // Each share gets a new random file name, so earlier posters are not overwritten.
        Observable.just(dir + UUID.randomUUID().toString() + ".png")
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String path) throws Exception {
                        // The poster text is the first translation's Chinese meaning and the
                        // logged-in user's nickname, so both the list and the user info must be
                        // there.
                        String word = wordInfo.getTrans().get(0).getCn();
                        String name = UserManager.getInstance(getContext()).getCurrentLoginUserInfo().getNickname();
                        Random random = new Random();
                        // The day count is random in the range 100 to 5099, because nextInt(5000)
                        // gives 0 to 4999.
                        int days = random.nextInt(5000) + 100;
                        WordSharePosterRenderer shareRenderer = new WordSharePosterRenderer();
                        Bitmap sharePicture = shareRenderer.render(getContext(), name, word, days);
                        // A missing bitmap raises an error whose message is shown by the error
                        // consumer below.
                        if (sharePicture == null) {
                            throw new RuntimeException("获取分享图片失败");
                        }
                        // The saved path flows on. An empty result is dropped by the filter, so
                        // nothing is shared and no message appears.
                        return BitmapUtils.saveBitmap(sharePicture, path);
                    }
                })
                .filter(new Predicate<String>() {
                    @Override
                    public boolean test(String s) throws Exception {
                        return !TextUtils.isEmpty(s);
                    }
                })
                .compose(RxSchedulers.<String>getSingleTransformer())
                .compose(StudyWordDetailFragment.this.<String>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String path) throws Exception {
                        // The QZONE channel goes through the upload path. Every other channel
                        // shares the local file.
                        if (channel == ShareUtil.ShareChannel.QZONE) {
                            uploadShareImage(path);
                        } else {
                            shareHelper.shareLocalPicture(channel, path);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (!TextUtils.isEmpty(throwable.getMessage())) {
                            ToastUtils.showShortToastMessage(throwable.getMessage());
                        }
                    }
                });
    }

    // QZone needs a remote image, so the poster is uploaded first and shared as a link.
    private void uploadShareImage(String path) {
        File imgFile = new File(path);
        // The poster is sent as the multipart form field "avatar" on the avatar upload endpoint.
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("avatar", imgFile.getName(), RequestBody.create(MediaType.parse("media"), imgFile))
                .build();
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .uploadAvatar(multipartBody)
                .compose(RxSchedulers.<UploadPortraitResp>getSingleTransformer())
                .compose(this.<UploadPortraitResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<UploadPortraitResp>() {
                    @Override
                    public void accept(UploadPortraitResp portraitResp) throws Exception {
                        // On success, the URL returned for the uploaded image becomes the image of
                        // the shared link, with an empty summary.
                        if (portraitResp.getStatus() == 200) {
                            shareHelper.shareLink(
                                    ShareUtil.ShareChannel.QZONE,
                                    getString(R.string.share_title),
                                    "",
                                    portraitResp.getData().getAvatar(),
                                    "https://a.app.qq.com/o/simple.jsp?pkgname=com.rentalia.yingyuword");
                        } else {
                            ToastUtils.showShortToastMessage("上传分享图片失败 code:" + portraitResp.getStatus());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        ToastUtils.showShortToastResIdDefault(R.string.common_network_error);
                    }
                });
    }

    private void startVolumeAnimation() {
        if (mSpeechVolumeView != null) {
            // Assumes the view's drawable is an AnimationDrawable from the layout. A null drawable
            // only skips the animation.
            AnimationDrawable animation = (AnimationDrawable) mSpeechVolumeView.getDrawable();
            if (animation != null) {
                animation.start();
            }
            mSpeechVolumeView.setVisibility(View.VISIBLE);
        }
    }

    private void stopVolumeAnimation() {
        if (mSpeechVolumeView != null) {
            AnimationDrawable animation = (AnimationDrawable) mSpeechVolumeView.getDrawable();
            if (animation != null) {
                animation.stop();
            }
            mSpeechVolumeView.setVisibility(View.GONE);
        }
    }

    // Maps words the recognizer returns for a spoken single letter back to that letter.
    private String mapHomophone(String word) {
        // Only results longer than one character are checked. "you" becomes "u", and both "the"
        // and "yeah" become "z". Any other word is returned unchanged and entered letter by
        // letter.
        if (word.length() > 1) {
            if (sheWord.equalsIgnoreCase(word)) {
                return "c";
            } else if (andWord.equalsIgnoreCase(word)) {
                return "n";
            } else if (ahWord.equalsIgnoreCase(word)) {
                return "r";
            } else if (ohWord.equalsIgnoreCase(word)) {
                return "o";
            } else if (youWord.equalsIgnoreCase(word)) {
                return "u";
            } else if (whyWord.equalsIgnoreCase(word)) {
                return "y";
            } else if (theWord.equalsIgnoreCase(word)) {
                return "z";
            } else if (yeahWord.equalsIgnoreCase(word)) {
                return "z";
            } else {
                return word;
            }
        }
        return word;
    }

    private BottomTextView createLetterView(int index) {
        BottomTextView letter = new BottomTextView(getContext());
        // Each cell is a 48 dp square, so a long word wraps onto more rows of the flow layout.
        int viewSize = (int) DeviceUtils.dpToPx(getContext(), 48);
        letter.setLayoutParams(new ViewGroup.LayoutParams(viewSize, viewSize));
        letter.setTextColor(getResources().getColor(R.color.color_0a2463));
        letter.setBackgroundResource(R.drawable.shape_alpha_input);
        letter.setGravity(Gravity.CENTER);
        letter.setMaxLines(1);
        letter.setTextSize(26);
        // The index stored here is read back by letterClickListener to find the tapped cell.
        letter.setTag(index);
        letter.setOnClickListener(letterClickListener);
        return letter;
    }

    private boolean hasRecordPermission() {
        // Checked on every press of the speech button before recording starts.
        return EasyPermissions.hasPermissions(getContext(), Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Attached as the dismiss listener of every guide step, and it opens the guide dialog.
     */
    private View.OnClickListener guideClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new WordGuideDialog(getActivity()).show();
        }
    };

    private void showGuide() {
        TextView guild1 = createGuideTextView();
        guild1.setText(R.string.study_word_guild_1);
        // Each step anchors a text bubble to one toolbar button. setParentHelper links step 1 to
        // step 2, step 2 to step 3 and so on, with setPosition giving each step its place.
        PopupHelper helper1 = new PopupHelper(getContext(), mWordStudyMark, guild1);
        helper1.setPosition(0);
        helper1.setDismissListener(guideClickListener);

        TextView guild2 = createGuideTextView();
        guild2.setText(R.string.study_word_guild_2);
        PopupHelper helper2 = new PopupHelper(getContext(), mWordFavorite, guild2);
        helper2.setPosition(1);
        helper2.setDismissListener(guideClickListener);
        helper1.setParentHelper(helper2);

        TextView guild3 = createGuideTextView();
        guild3.setText(R.string.study_word_guild_3);
        PopupHelper helper3 = new PopupHelper(getContext(), mWordShare, guild3);
        helper3.setPosition(2);
        helper3.setDismissListener(guideClickListener);
        helper2.setParentHelper(helper3);

        TextView guild4 = createGuideTextView();
        guild4.setText(R.string.study_word_guild_4);
        PopupHelper helper4 = new PopupHelper(getContext(), mWordVisible, guild4);
        helper4.setPosition(3);
        helper4.setDismissListener(guideClickListener);
        helper3.setParentHelper(helper4);

        TextView guild5 = createGuideTextView();
        guild5.setText(R.string.study_word_guild_5);
        PopupHelper helper5 = new PopupHelper(getContext(), mWordWrongMark, guild5);
        helper5.setPosition(4);
        helper5.setDismissListener(guideClickListener);
        helper4.setParentHelper(helper5);

        // The sixth step, for the speech button, is added only when that button is visible, which
        // is not the case in keyboard mode or read-only mode.
        if (mButtonSpeech.getVisibility() == View.VISIBLE) {
            TextView guild6 = createGuideTextView();
            guild6.setBackgroundResource(R.drawable.ic_word_guide_speech);
            guild6.setText(R.string.study_word_guild_6);
            PopupHelper helper6 = new PopupHelper(getContext(), mButtonSpeech, guild6);
            helper6.setPosition(5);
            helper6.setDismissListener(guideClickListener);
            helper5.setParentHelper(helper6);
        }
        // Only the first step is shown directly, and the rest are reached through the links set
        // above.
        helper1.show();
    }

    private TextView createGuideTextView() {
        TextView guide = new TextView(getActivity());
        guide.setBackgroundResource(R.drawable.ic_word_guide_view2);
        guide.setTextColor(getResources().getColor(R.color.text_gray_333333));
        guide.setGravity(Gravity.CENTER);
        guide.setTextSize(15);
        return guide;
    }

    public static boolean isLetter(char c) {
        // Only ASCII letters count. Accented or other characters are treated as fixed characters,
        // which fillLetters fills in and input skips over.
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    }

    public interface StudyCallback {

        /**
         * Called after every complete attempt with the word id and whether the spelling matched.
         */
        void onWordChecked(int wordId, boolean right);

        /**
         * Called two seconds after a result that advances, unless the timer was cancelled first.
         */
        void onNextWord();
    }

    /**
     * These are the multi-letter recognizer results that mapHomophone turns into single letters.
     */
    private final String sheWord = "she";
    private final String youWord = "you";
    private final String andWord = "and";
    private final String ahWord = "ah";
    private final String ohWord = "oh";
    private final String whyWord = "why";
    private final String theWord = "the";
    private final String yeahWord = "yeah";
}
