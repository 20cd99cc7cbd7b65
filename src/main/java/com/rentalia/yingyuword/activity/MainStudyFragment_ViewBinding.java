/*
 * Connects MainStudyFragment's fields and click handlers to its inflated layout using the same
 * pattern: required lookup, a type cast where needed, field assignment, then a debouncing click
 * listener that forwards to a fragment method. Some ids are only fields for the fragment to write
 * to (the daily word text, the shiyi text, the total count text and layout, the loading image).
 * Some are only click targets with no field (hello, setting, share, set study category, search,
 * daily word, exam). The history, voice and study-mode buttons are both. Every clicked view is
 * also saved privately so unbind can detach its listener.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class MainStudyFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value marks this binding as already released and makes a second
   * unbind throw.
   */
  private MainStudyFragment target;

  private View viewBtnHistory;

  private View viewEnVoice;

  private View viewUsVoice;

  private View viewStudyRandom;

  private View viewStudyLoop;

  private View viewBtnHello;

  private View viewSetStudyCategory;

  private View viewBtnSetting;

  private View viewBtnShare;

  private View viewBtnSearch;

  private View viewDailyWord;

  private View viewStudyExam;

  @UiThread
  public MainStudyFragment_ViewBinding(final MainStudyFragment target, View source) {
    this.target = target;

    View view;
    // content_scrollview is bound as a ScrollView into the field named mContentLinearLayout;
    // findRequiredViewAsType both finds and casts, throwing if the id is missing or the view has
    // another type.
    target.mContentLinearLayout = Utils.findRequiredViewAsType(source, R.id.content_scrollview, "field 'mContentLinearLayout'", ScrollView.class);
    view = Utils.findRequiredView(source, R.id.btn_history, "field 'mBtnStudyHistory' and method 'onClickStudyHistory'");
    // Assigned as a plain View with no cast, so any view type works for btn_history.
    target.mBtnStudyHistory = view;
    viewBtnHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStudyHistory();
      }
    });
    target.mDailyWordTextView = Utils.findRequiredViewAsType(source, R.id.daily_word_text, "field 'mDailyWordTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.word_en_voice_text, "field 'mEnVoiceText' and method 'onClickEnVoice'");
    // Both voice labels are looked up first and then cast to TextView, so one view serves as the
    // field and as the click target.
    target.mEnVoiceText = Utils.castView(view, R.id.word_en_voice_text, "field 'mEnVoiceText'", TextView.class);
    viewEnVoice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEnVoice();
      }
    });
    view = Utils.findRequiredView(source, R.id.word_us_voice_text, "field 'mUsVoiceText' and method 'onClickUsVoice'");
    target.mUsVoiceText = Utils.castView(view, R.id.word_us_voice_text, "field 'mUsVoiceText'", TextView.class);
    viewUsVoice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickUsVoice();
      }
    });
    target.mWordShiyi = Utils.findRequiredViewAsType(source, R.id.text_shiyi, "field 'mWordShiyi'", TextView.class);
    target.mStudyWordTotalCount = Utils.findRequiredViewAsType(source, R.id.study_word_total_count_text, "field 'mStudyWordTotalCount'", TextView.class);
    target.mWordLoadingView = Utils.findRequiredViewAsType(source, R.id.word_loading_view, "field 'mWordLoadingView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btn_study_random, "field 'mBtnStudyRandom' and method 'onClickStudyRandom'");
    // Both study-mode buttons must be FrameLayouts; castView throws for any other type.
    target.mBtnStudyRandom = Utils.castView(view, R.id.btn_study_random, "field 'mBtnStudyRandom'", FrameLayout.class);
    viewStudyRandom = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStudyRandom();
      }
    });
    // The description names both the field and the handler, so a missing id reports both in its
    // error message.
    view = Utils.findRequiredView(source, R.id.btn_study_loop, "field 'mBtnStudyLoop' and method 'OnClickStudyLoop'");
    target.mBtnStudyLoop = Utils.castView(view, R.id.btn_study_loop, "field 'mBtnStudyLoop'", FrameLayout.class);
    viewStudyLoop = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.OnClickStudyLoop();
      }
    });
    // The total count layout and the texts above it get fields only and no listener, so they need
    // no clearing of listeners in unbind.
    target.mTotalCountLayout = Utils.findRequiredViewAsType(source, R.id.study_word_total_count_layout, "field 'mTotalCountLayout'", LinearLayout.class);
    // From here on each id binds only a handler: nothing is set on the fragment, and the view is
    // kept only so unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.btn_hello, "method 'onClickHello'");
    viewBtnHello = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHello();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_setting, "method 'onClickSetting'");
    viewBtnSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_share, "method 'onClickShare'");
    viewBtnShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickShare();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_set_study_category, "method 'onClickSetStudyCategory'");
    viewSetStudyCategory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSetStudyCategory();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_search, "method 'onClickSearch'");
    viewBtnSearch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSearch();
      }
    });
    view = Utils.findRequiredView(source, R.id.view_daily_word, "method 'onClickDailyWord'");
    viewDailyWord = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDailyWord();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_study_exam, "method 'onClickStudyExam'");
    viewStudyExam = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickStudyExam();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainStudyFragment target = this.target;
    // A second call throws, because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled here, so the fragment holds no views once
    // unbind returns.
    target.mContentLinearLayout = null;
    target.mBtnStudyHistory = null;
    target.mDailyWordTextView = null;
    target.mEnVoiceText = null;
    target.mUsVoiceText = null;
    target.mWordShiyi = null;
    target.mStudyWordTotalCount = null;
    target.mWordLoadingView = null;
    target.mBtnStudyRandom = null;
    target.mBtnStudyLoop = null;
    target.mTotalCountLayout = null;

    // All twelve saved views have their listeners removed; each anonymous listener captures
    // target, so one left attached would keep the fragment reachable from that view.
    viewBtnHistory.setOnClickListener(null);
    viewBtnHistory = null;
    viewEnVoice.setOnClickListener(null);
    viewEnVoice = null;
    viewUsVoice.setOnClickListener(null);
    viewUsVoice = null;
    viewStudyRandom.setOnClickListener(null);
    viewStudyRandom = null;
    viewStudyLoop.setOnClickListener(null);
    viewStudyLoop = null;
    viewBtnHello.setOnClickListener(null);
    viewBtnHello = null;
    viewBtnSetting.setOnClickListener(null);
    viewBtnSetting = null;
    viewBtnShare.setOnClickListener(null);
    viewBtnShare = null;
    viewSetStudyCategory.setOnClickListener(null);
    viewSetStudyCategory = null;
    viewBtnSearch.setOnClickListener(null);
    viewBtnSearch = null;
    viewDailyWord.setOnClickListener(null);
    viewDailyWord = null;
    viewStudyExam.setOnClickListener(null);
    viewStudyExam = null;
  }
}
