/*
 * Connects SettingActivity's annotated fields and click handlers to its layout. The constructor
 * looks up six views and stores them in the activity's fields. It then attaches click listeners to
 * five buttons, and each listener calls the matching onClick method. References to those five
 * buttons are kept so that unbind can detach their listeners and clear every field. After unbind,
 * the binder cannot be used again.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null value marks the bindings as already cleared.
   */
  private SettingActivity target;

  /**
   * This and the next four button references are kept only so unbind can remove their click
   * listeners.
   */
  private View viewClose;

  private View viewWeixin;

  private View viewFeedback;

  private View viewGuli;

  private View viewAbout;

  /**
   * Binds against the window's decor view, so any view in the activity's content hierarchy can be
   * found.
   */
  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws when the id is missing or the view is not of the requested
    // class, putting the given field description into the message.
    target.mToggleButtonStudyWordHistory = Utils.findRequiredViewAsType(source, R.id.setting_study_record_checkbox_id, "field 'mToggleButtonStudyWordHistory'", CheckBox.class);
    target.mToggleButtonMobileAllow = Utils.findRequiredViewAsType(source, R.id.setting_mobile_allow_checkbox_id, "field 'mToggleButtonMobileAllow'", CheckBox.class);
    target.mToggleButtonVoiceInput = Utils.findRequiredViewAsType(source, R.id.setting_study_voice_checkbox_id, "field 'mToggleButtonVoiceInput'", CheckBox.class);
    target.mToggleButtonVoiceFeedback = Utils.findRequiredViewAsType(source, R.id.setting_study_voice_feedback_checkbox_id, "field 'mToggleButtonVoiceFeedback'", CheckBox.class);
    target.mToggleButtonAudioStream = Utils.findRequiredViewAsType(source, R.id.setting_audio_stream_allow_checkbox_id, "field 'mToggleButtonAudioStream'", CheckBox.class);
    target.mImageRedDot = Utils.findRequiredViewAsType(source, R.id.image_reddot, "field 'mImageRedDot'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickClose'");
    viewClose = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // released, so one quick double tap does not run onClickClose twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClose();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_weixin_button_id, "method 'onClickWeixin'");
    viewWeixin = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickWeixin();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_feedback_button_id, "method 'onClickFeedback'");
    viewFeedback = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_guli_button_id, "method 'onClickGuli'");
    viewGuli = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickGuli();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_about_button_id, "method 'onClickAbout'");
    viewAbout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAbout();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    SettingActivity target = this.target;
    // A second call fails here because target was already nulled by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToggleButtonStudyWordHistory = null;
    target.mToggleButtonMobileAllow = null;
    target.mToggleButtonVoiceInput = null;
    target.mToggleButtonVoiceFeedback = null;
    target.mToggleButtonAudioStream = null;
    target.mImageRedDot = null;

    // Removing the listeners drops the anonymous classes' references to target, so the buttons no
    // longer keep the activity reachable.
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewWeixin.setOnClickListener(null);
    viewWeixin = null;
    viewFeedback.setOnClickListener(null);
    viewFeedback = null;
    viewGuli.setOnClickListener(null);
    viewGuli = null;
    viewAbout.setOnClickListener(null);
    viewAbout = null;
  }
}
