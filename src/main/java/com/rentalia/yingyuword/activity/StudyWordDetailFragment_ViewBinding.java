/*
 * Connects a StudyWordDetailFragment to the views inside a root view passed in as source, using
 * Butterknife's Unbinder contract. The constructor looks up each required view, stores it in a
 * field of the fragment, and attaches debounced click listeners to the views that trigger actions;
 * each listener forwards to a no-argument handler method on the fragment. Views that carry
 * listeners are also kept in this object, so unbind can remove the listeners later. unbind clears
 * the fragment's view fields and those listeners, and the binding cannot be used again after that.
 */
package com.rentalia.yingyuword.activity;

import android.inputmethodservice.KeyboardView;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.internal.FlowLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class StudyWordDetailFragment_ViewBinding implements Unbinder {
  /**
   * Stays set until unbind runs; unbind treats a null value here as "already cleared" and throws
   * on a second call.
   */
  private StudyWordDetailFragment target;

  /**
   * These hold the views that got click listeners, kept apart from the fragment's fields so unbind
   * can still reach them to remove listeners; the view_shiyi_fold view appears only here, with no
   * matching fragment field.
   */
  private View mWordStudyMarkView;
  private View mWordFavoriteView;
  private View mWordShareView;
  private View mWordVisibleView;
  private View mWordWrongMarkView;
  private View mTextShiyiFoldView;
  private View mEnVoiceTextView;
  private View mUsVoiceTextView;
  private View mViewShiyiFoldView;

  /**
   * Each required lookup fails if the id is missing from source or the view has a different type;
   * the quoted description names the field and method in that failure. Listeners are attached
   * here, so it is marked to run on the UI thread.
   */
  @UiThread
  public StudyWordDetailFragment_ViewBinding(StudyWordDetailFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView followed by castView is used when one view both fills a fragment field and
    // needs a listener, so a single lookup serves both.
    view = Utils.findRequiredView(source, R.id.btn_word_study_mark, "field 'mWordStudyMark' and method 'onClickWordMark'");
    target.mWordStudyMark = Utils.castView(view, R.id.btn_word_study_mark, "field 'mWordStudyMark'", ImageView.class);
    mWordStudyMarkView = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks; the handler is called without the
    // clicked view.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWordMark();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_word_favorite, "field 'mWordFavorite' and method 'onClickWordFavorite'");
    target.mWordFavorite = Utils.castView(view, R.id.btn_word_favorite, "field 'mWordFavorite'", ImageView.class);
    mWordFavoriteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWordFavorite();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_word_share, "field 'mWordShare' and method 'onClickShare'");
    target.mWordShare = Utils.castView(view, R.id.btn_word_share, "field 'mWordShare'", ImageView.class);
    mWordShareView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_word_visible, "field 'mWordVisible' and method 'onClickWordVisible'");
    target.mWordVisible = Utils.castView(view, R.id.btn_word_visible, "field 'mWordVisible'", ImageView.class);
    mWordVisibleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWordVisible();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_word_wrong_mark, "field 'mWordWrongMark' and method 'onClickWordWrong'");
    target.mWordWrongMark = Utils.castView(view, R.id.btn_word_wrong_mark, "field 'mWordWrongMark'", ImageView.class);
    mWordWrongMarkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickWordWrong();
      }
    });
    // Views used only for display need no listener, so findRequiredViewAsType does the lookup and
    // the cast in one step.
    target.mWordCnText = Utils.findRequiredViewAsType(source, R.id.word_cn_text, "field 'mWordCnText'", TextView.class);
    target.mWordCixingText = Utils.findRequiredViewAsType(source, R.id.word_cixing_text, "field 'mWordCixingText'", TextView.class);
    target.mAlphabetFlowLayout = Utils.findRequiredViewAsType(source, R.id.alphabet_flowlayout, "field 'mAlphabetFlowLayout'", FlowLayout.class);
    target.mTextShiyi = Utils.findRequiredViewAsType(source, R.id.text_shiyi, "field 'mTextShiyi'", TextView.class);
    target.mTextSentencesLinearLayout = Utils.findRequiredViewAsType(source, R.id.text_sentences_linearlayout, "field 'mTextSentencesLinearLayout'", LinearLayout.class);
    // Both this fold button and the separate view_shiyi_fold area call onClickFold, so tapping
    // either one runs the same handler.
    view = Utils.findRequiredView(source, R.id.btn_shiyi_fold, "field 'mTextShiyiFold' and method 'onClickFold'");
    target.mTextShiyiFold = Utils.castView(view, R.id.btn_shiyi_fold, "field 'mTextShiyiFold'", ImageView.class);
    mTextShiyiFoldView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFold();
      }
    });
    target.mTextShiyiWordEn = Utils.findRequiredViewAsType(source, R.id.text_shiyi_word_en, "field 'mTextShiyiWordEn'", TextView.class);
    // Stored as a plain View with no cast, so any view type in the layout fits this field.
    target.mWordVoiceLayout = Utils.findRequiredView(source, R.id.word_voice_layout, "field 'mWordVoiceLayout'");
    view = Utils.findRequiredView(source, R.id.word_en_voice_text, "field 'mEnVoiceText' and method 'onClickEnVoice'");
    target.mEnVoiceText = Utils.castView(view, R.id.word_en_voice_text, "field 'mEnVoiceText'", TextView.class);
    mEnVoiceTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEnVoice();
      }
    });
    view = Utils.findRequiredView(source, R.id.word_us_voice_text, "field 'mUsVoiceText' and method 'onClickAsVoice'");
    target.mUsVoiceText = Utils.castView(view, R.id.word_us_voice_text, "field 'mUsVoiceText'", TextView.class);
    mUsVoiceTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAsVoice();
      }
    });
    target.mKeyboardView = Utils.findRequiredViewAsType(source, R.id.view_keyboard, "field 'mKeyboardView'", KeyboardView.class);
    target.mButtonSpeech = Utils.findRequiredViewAsType(source, R.id.btn_speech, "field 'mButtonSpeech'", FrameLayout.class);
    target.mSpeechVolumeView = Utils.findRequiredViewAsType(source, R.id.speech_volume_view, "field 'mSpeechVolumeView'", ImageView.class);
    target.mSpellAnswerTips = Utils.findRequiredViewAsType(source, R.id.spell_answer_tips, "field 'mSpellAnswerTips'", TextView.class);
    // Bound only for its click handler; mViewShiyiFoldView is the only reference to it, and unbind
    // uses that reference to detach the listener.
    view = Utils.findRequiredView(source, R.id.view_shiyi_fold, "method 'onClickFold'");
    mViewShiyiFoldView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFold();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // this.target is copied and set to null before any clearing, so a repeated unbind throws
    // instead of clearing the fields a second time.
    StudyWordDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields lets the views be released while the fragment object can
    // outlive them; any later access through these fields sees null.
    target.mWordStudyMark = null;
    target.mWordFavorite = null;
    target.mWordShare = null;
    target.mWordVisible = null;
    target.mWordWrongMark = null;
    target.mWordCnText = null;
    target.mWordCixingText = null;
    target.mAlphabetFlowLayout = null;
    target.mTextShiyi = null;
    target.mTextSentencesLinearLayout = null;
    target.mTextShiyiFold = null;
    target.mTextShiyiWordEn = null;
    target.mWordVoiceLayout = null;
    target.mEnVoiceText = null;
    target.mUsVoiceText = null;
    target.mKeyboardView = null;
    target.mButtonSpeech = null;
    target.mSpeechVolumeView = null;
    target.mSpellAnswerTips = null;

    // Each listener reaches the fragment through its anonymous class, so removing it breaks that
    // link from the view tree back to the fragment.
    mWordStudyMarkView.setOnClickListener(null);
    mWordStudyMarkView = null;
    mWordFavoriteView.setOnClickListener(null);
    mWordFavoriteView = null;
    mWordShareView.setOnClickListener(null);
    mWordShareView = null;
    mWordVisibleView.setOnClickListener(null);
    mWordVisibleView = null;
    mWordWrongMarkView.setOnClickListener(null);
    mWordWrongMarkView = null;
    mTextShiyiFoldView.setOnClickListener(null);
    mTextShiyiFoldView = null;
    mEnVoiceTextView.setOnClickListener(null);
    mEnVoiceTextView = null;
    mUsVoiceTextView.setOnClickListener(null);
    mUsVoiceTextView = null;
    mViewShiyiFoldView.setOnClickListener(null);
    mViewShiyiFoldView = null;
  }
}
