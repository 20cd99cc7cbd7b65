/*
 * Binds the views of a study-history fragment's layout onto that fragment and routes their clicks
 * to its handler methods, using ButterKnife's lookup helpers. The constructor looks up each
 * required view in the source hierarchy, stores it in the fragment's fields and attaches
 * debouncing click listeners; unbind later reverses both steps. The private View fields exist only
 * so unbind can detach those listeners, including two views that the fragment itself never holds.
 * Build one binding per inflated view and call unbind once, before the views are discarded.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class StudyHistoryMarkFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; null afterwards marks the bindings as cleared, which
   * makes a second unbind call throw.
   */
  private StudyHistoryMarkFragment target;

  private View allCheckboxView;

  private View editView;

  private View editFinishView;

  private View deleteView;

  private View repractiseView;

  /**
   * Held only by this binding, not by the fragment, so that unbind can remove its listener;
   * loginTextView is kept for the same reason.
   */
  private View headerPortraitView;

  private View loginTextView;

  @UiThread
  public StudyHistoryMarkFragment_ViewBinding(final StudyHistoryMarkFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is absent from source, and the quoted text names the
    // field or method in that error, so a layout missing any of these ids fails here rather than
    // on first use.
    target.mAllCheckTopLineView = Utils.findRequiredViewAsType(source, R.id.top_line_edit, "field 'mAllCheckTopLineView'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.word_study_all_checkbox_id, "field 'mAllCheckbox' and method 'onClickAllCheckBox'");
    // castView also fails unless the found view is a CheckBox; the uncast view is kept in
    // allCheckboxView so unbind can detach its listener.
    target.mAllCheckbox = Utils.castView(view, R.id.word_study_all_checkbox_id, "field 'mAllCheckbox'", CheckBox.class);
    allCheckboxView = view;
    // Debouncing ignores a quick second tap until the first click's reset has run on the main
    // thread, even if the tap lands on another bound view, so a double tap calls the handler only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickAllCheckBox();
      }
    });
    target.mAllCheckText = Utils.findRequiredView(source, R.id.word_study_all_check_text, "field 'mAllCheckText'");
    view = Utils.findRequiredView(source, R.id.word_study_edit, "field 'mEditView' and method 'onClickEdit'");
    // Stored as a plain View with no cast, so any view type at this id is accepted.
    target.mEditView = view;
    editView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEdit();
      }
    });
    view = Utils.findRequiredView(source, R.id.word_study_edit_finish, "field 'mEditFinishView' and method 'onClickEditFinish'");
    target.mEditFinishView = view;
    editFinishView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickEditFinish();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "field 'mDeleteView' and method 'onClickDelete'");
    target.mDeleteView = Utils.castView(view, R.id.btn_delete, "field 'mDeleteView'", TextView.class);
    deleteView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_repractise, "field 'mRepractiseView' and method 'onClickRePractise'");
    target.mRepractiseView = Utils.castView(view, R.id.btn_repractise, "field 'mRepractiseView'", TextView.class);
    repractiseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickRePractise();
      }
    });
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.word_study_recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    target.mViewLogin = Utils.findRequiredView(source, R.id.view_login, "field 'mViewLogin'");

    view = Utils.findRequiredView(source, R.id.mine_header_portrait, "method 'onClickHeaderPortrait'");
    headerPortraitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHeaderPortrait();
      }
    });

    // Shares onClickHeaderPortrait with the portrait view, so tapping either the avatar or the
    // login text runs the same handler.
    view = Utils.findRequiredView(source, R.id.btn_login_text, "method 'onClickHeaderPortrait'");
    loginTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHeaderPortrait();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StudyHistoryMarkFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before any other cleanup so that a later call hits the guard above instead of
    // clearing twice.
    this.target = null;

    // Drops the fragment's references to the bound views so the view tree can be collected while
    // the fragment object lives on.
    target.mAllCheckTopLineView = null;
    target.mAllCheckbox = null;
    target.mAllCheckText = null;
    target.mEditView = null;
    target.mEditFinishView = null;
    target.mDeleteView = null;
    target.mRepractiseView = null;
    target.mRecyclerView = null;
    target.mLoadingView = null;
    target.mViewLogin = null;

    // Each listener captures the final target, so removing it drops the view's hidden reference
    // back to the fragment.
    allCheckboxView.setOnClickListener(null);
    allCheckboxView = null;
    editView.setOnClickListener(null);
    editView = null;
    editFinishView.setOnClickListener(null);
    editFinishView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    repractiseView.setOnClickListener(null);
    repractiseView = null;
    headerPortraitView.setOnClickListener(null);
    headerPortraitView = null;
    loginTextView.setOnClickListener(null);
    loginTextView = null;
  }
}
