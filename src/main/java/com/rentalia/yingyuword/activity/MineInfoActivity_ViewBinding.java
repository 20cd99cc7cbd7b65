/*
 * Connects MineInfoActivity's annotated fields and click methods to its layout. The constructor
 * looks up each required view by ID, stores it in the activity's field, and forwards clicks on six
 * views to their handlers. unbind later reverses all of this.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.CircleImageView;
import com.rentalia.yingyuword.view.LoadingView;

public class MineInfoActivity_ViewBinding implements Unbinder {
  /**
   * It is cleared by unbind and doubles as the guard against unbinding twice.
   */
  private MineInfoActivity target;

  /**
   * The six clickable views are kept so that unbind can detach their listeners.
   */
  private View viewPortrait;

  private View viewNickname;

  private View viewSex;

  private View viewBirth;

  private View viewClose;

  private View viewLogoff;

  @UiThread
  public MineInfoActivity_ViewBinding(MineInfoActivity target) {
    // Uses the window's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MineInfoActivity_ViewBinding(final MineInfoActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup fails with the given field or method description when the ID is missing
    // or has the wrong type.
    target.mMainLinearLayout = Utils.findRequiredViewAsType(source, R.id.main_linear_layout, "field 'mMainLinearLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.user_info_portrait, "field 'mPortrait' and method 'onClickPortrait'");
    target.mPortrait = Utils.castView(view, R.id.user_info_portrait, "field 'mPortrait'", CircleImageView.class);
    viewPortrait = view;
    // DebouncingOnClickListener suppresses rapid repeat clicks before it calls the activity's
    // handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPortrait();
      }
    });
    target.mPortraitPressed = Utils.findRequiredViewAsType(source, R.id.user_info_portrait_pressed, "field 'mPortraitPressed'", ImageView.class);
    target.mPortraitCamera = Utils.findRequiredViewAsType(source, R.id.portrait_camera, "field 'mPortraitCamera'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.user_info_name_edit, "field 'mTextNickname' and method 'onClickEditNickname'");
    target.mTextNickname = Utils.castView(view, R.id.user_info_name_edit, "field 'mTextNickname'", TextView.class);
    viewNickname = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditNickname();
      }
    });
    view = Utils.findRequiredView(source, R.id.user_info_sex, "field 'mSexLine' and method 'onClickEditGender'");
    target.mSexLine = view;
    viewSex = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditGender();
      }
    });
    target.mTextSex = Utils.findRequiredViewAsType(source, R.id.user_info_sex_text, "field 'mTextSex'", TextView.class);
    view = Utils.findRequiredView(source, R.id.user_info_birth, "field 'mBirthLine' and method 'onClickEditBirth'");
    target.mBirthLine = view;
    viewBirth = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditBirth();
      }
    });
    target.mTextBirth = Utils.findRequiredViewAsType(source, R.id.user_info_birth_text, "field 'mTextBirth'", TextView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.setting_logoff_button_id, "method 'onClickLogoff'");
    viewLogoff = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLogoff();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MineInfoActivity target = this.target;
    // A second unbind call throws instead of failing on the already-nulled views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMainLinearLayout = null;
    target.mPortrait = null;
    target.mPortraitPressed = null;
    target.mPortraitCamera = null;
    target.mTextNickname = null;
    target.mSexLine = null;
    target.mTextSex = null;
    target.mBirthLine = null;
    target.mTextBirth = null;
    target.mLoadingView = null;

    // Detaching the listeners stops the held views from keeping a reference to the activity
    // through their anonymous listener classes.
    viewPortrait.setOnClickListener(null);
    viewPortrait = null;
    viewNickname.setOnClickListener(null);
    viewNickname = null;
    viewSex.setOnClickListener(null);
    viewSex = null;
    viewBirth.setOnClickListener(null);
    viewBirth = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
    viewLogoff.setOnClickListener(null);
    viewLogoff = null;
  }
}
