/*
 * Connects the dialog's view fields and click handlers to the inflated layout, in the shape
 * ButterKnife expects of a binding class. The constructor looks up each required view by id, casts
 * it to the field's type and stores it on the target. For each clickable view it installs a
 * DebouncingOnClickListener that forwards to the matching dialog method, and keeps that view so
 * unbind can detach the listener later. unbind clears the target's view fields and those
 * listeners, and it may run only once per binding.
 */
package com.rentalia.yingyuword.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class VocabularyPlayConfigDialog_ViewBinding implements Unbinder {
  /**
   * Doubles as the cleared flag: unbind sets it to null, and a second unbind call then fails.
   */
  private VocabularyPlayConfigDialog target;

  /**
   * Views with click handlers are kept only so unbind can remove their listeners. The seek bars
   * and plain labels have no handler, so they are not stored here.
   */
  private View muteToggleView;

  private View playModeToggleView;

  private View enVoiceView;

  private View usVoiceView;

  private View orderLineView;

  private View orderRandomView;

  private View chooseCategoryView;

  private View moreConfigView;

  private View bottomView;

  @UiThread
  public VocabularyPlayConfigDialog_ViewBinding(VocabularyPlayConfigDialog target, View source) {
    this.target = target;

    View view;
    // findRequiredView and findRequiredViewAsType throw when the layout lacks the id. The
    // description string names the field or method in that error.
    target.mRootLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field 'mRootLayout'", LinearLayout.class);
    // Lookup and cast are separate calls here because the same view is both a field and a click
    // source, and the description names both.
    view = Utils.findRequiredView(source, R.id.toggle_config_mute, "field 'mMuteToggleButton' and method 'onClickMute'");
    target.mMuteToggleButton = Utils.castView(view, R.id.toggle_config_mute, "field 'mMuteToggleButton'", ToggleButton.class);
    muteToggleView = view;
    // The debouncing listener drops clicks that arrive before an earlier click's re-enable has run
    // on the main thread, so a quick double tap reaches onClickMute once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMute();
      }
    });
    view = Utils.findRequiredView(source, R.id.toggle_config_auto, "field 'mPlayModeToggleButton' and method 'onClickPlayMode'");
    target.mPlayModeToggleButton = Utils.castView(view, R.id.toggle_config_auto, "field 'mPlayModeToggleButton'", ToggleButton.class);
    playModeToggleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPlayMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_en_voice, "field 'mTextEnVoice' and method 'onClickWordEn'");
    target.mTextEnVoice = Utils.castView(view, R.id.btn_en_voice, "field 'mTextEnVoice'", TextView.class);
    enVoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickWordEn();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_us_voice, "field 'mTextUsVoice' and method 'onClickWordUs'");
    target.mTextUsVoice = Utils.castView(view, R.id.btn_us_voice, "field 'mTextUsVoice'", TextView.class);
    usVoiceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickWordUs();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_order_line, "field 'mTextOrderLine' and method 'onClickOrderLine'");
    target.mTextOrderLine = Utils.castView(view, R.id.btn_order_line, "field 'mTextOrderLine'", TextView.class);
    orderLineView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOrderLine();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_order_random, "field 'mTextOrderRandom' and method 'onClickOrderRandom'");
    target.mTextOrderRandom = Utils.castView(view, R.id.btn_order_random, "field 'mTextOrderRandom'", TextView.class);
    orderRandomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickOrderRandom();
      }
    });
    // Seek bars and labels are fields only, so one call both finds and casts them.
    target.mRepeatCountSeekBar = Utils.findRequiredViewAsType(source, R.id.repeat_count_seekbar, "field 'mRepeatCountSeekBar'", SeekBar.class);
    target.mRepeatCount = Utils.findRequiredViewAsType(source, R.id.repeat_count, "field 'mRepeatCount'", TextView.class);
    target.mPlayTimeoutSeekBar = Utils.findRequiredViewAsType(source, R.id.play_timeout_seekbar, "field 'mPlayTimeoutSeekBar'", SeekBar.class);
    target.mPlayTimeout = Utils.findRequiredViewAsType(source, R.id.play_timeout, "field 'mPlayTimeout'", TextView.class);
    // The category button is bound only to a method, so no field on the target is assigned.
    view = Utils.findRequiredView(source, R.id.btn_choose_category, "method 'onClickChooseCategory'");
    chooseCategoryView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickChooseCategory();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_more_config, "method 'onClickConfigMore'");
    moreConfigView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfigMore();
      }
    });
    view = Utils.findRequiredView(source, R.id.bottom_view, "method 'onClickBottomView'");
    bottomView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBottomView();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VocabularyPlayConfigDialog target = this.target;
    // A second unbind throws rather than clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the dialog drop its references to views of a destroyed layout.
    target.mRootLayout = null;
    target.mMuteToggleButton = null;
    target.mPlayModeToggleButton = null;
    target.mTextEnVoice = null;
    target.mTextUsVoice = null;
    target.mTextOrderLine = null;
    target.mTextOrderRandom = null;
    target.mRepeatCountSeekBar = null;
    target.mRepeatCount = null;
    target.mPlayTimeoutSeekBar = null;
    target.mPlayTimeout = null;

    // Removing each listener also releases the anonymous listener's reference back to the dialog.
    muteToggleView.setOnClickListener(null);
    muteToggleView = null;
    playModeToggleView.setOnClickListener(null);
    playModeToggleView = null;
    enVoiceView.setOnClickListener(null);
    enVoiceView = null;
    usVoiceView.setOnClickListener(null);
    usVoiceView = null;
    orderLineView.setOnClickListener(null);
    orderLineView = null;
    orderRandomView.setOnClickListener(null);
    orderRandomView = null;
    chooseCategoryView.setOnClickListener(null);
    chooseCategoryView = null;
    moreConfigView.setOnClickListener(null);
    moreConfigView = null;
    bottomView.setOnClickListener(null);
    bottomView = null;
  }
}
