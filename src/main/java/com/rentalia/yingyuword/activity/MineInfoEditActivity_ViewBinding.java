/*
 * Connects MineInfoEditActivity to its layout. The constructor finds the edit box, clear button
 * and loading view under the given root view, assigns them to the activity's fields, then hooks
 * the clear, back and save buttons to the activity's handlers through debouncing listeners. unbind
 * undoes this by nulling those fields and detaching each listener; calling it a second time
 * throws.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class MineInfoEditActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; set to null by unbind, which marks the binding as cleared.
   */
  private MineInfoEditActivity target;

  /**
   * Kept only so unbind can remove the listener set on this view.
   */
  private View viewClearNickname;

  private View viewBack;

  private View viewSave;

  @UiThread
  public MineInfoEditActivity_ViewBinding(MineInfoEditActivity target) {
    // The window's decor view is the root, so ids are searched in the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MineInfoEditActivity_ViewBinding(final MineInfoEditActivity target, View source) {
    this.target = target;

    View view;
    target.mNicknameEdit = Utils.findRequiredViewAsType(source, R.id.edit_content_edittext, "field 'mNicknameEdit'", EditText.class);
    // This view is both the mNicknameClear field and the clear click target, so it is found once
    // and then cast.
    view = Utils.findRequiredView(source, R.id.edit_content_clean_button, "field 'mNicknameClear' and method 'onClickClearNickname'");
    target.mNicknameClear = Utils.castView(view, R.id.edit_content_clean_button, "field 'mNicknameClear'", ImageView.class);
    viewClearNickname = view;
    // ButterKnife's debouncing listener drops a click that follows another too closely, so a fast
    // double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClearNickname();
      }
    });
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    view = Utils.findRequiredView(source, R.id.edit_back_button, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_save_btn, "method 'onClickSave'");
    viewSave = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSave();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MineInfoEditActivity target = this.target;
    // A null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mNicknameEdit = null;
    target.mNicknameClear = null;
    target.mLoadingView = null;

    viewClearNickname.setOnClickListener(null);
    viewClearNickname = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewSave.setOnClickListener(null);
    viewSave = null;
  }
}
