/*
 * Binds the viewed-history fragment's controls the same way: the constructor finds the edit,
 * edit-finish, delete and repractise controls plus a list and a loading indicator, stores them on
 * the fragment, and sends the four controls' clicks through debouncing listeners to its handlers.
 * unbind, callable once, nulls those fields and removes the four listeners held in the private
 * View fields.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class StudyHistoryViewedFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind; a null value means the bindings are already
   * cleared, so a repeat unbind throws.
   */
  private StudyHistoryViewedFragment target;

  private View editView;

  private View editFinishView;

  private View deleteView;

  private View repractiseView;

  @UiThread
  public StudyHistoryViewedFragment_ViewBinding(final StudyHistoryViewedFragment target, View source) {
    this.target = target;

    View view;
    // A missing id throws here, with the quoted text naming the field and method, so a layout
    // lacking any of these controls fails at construction.
    view = Utils.findRequiredView(source, R.id.word_study_edit, "field 'mEditView' and method 'onClickEdit'");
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
    // castView throws unless the found view is a TextView; the raw view is still kept so unbind
    // can remove its listener.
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
    // The list and loading views get no click handler, so no private copy is kept for unbind.
    target.mExpandableListView = Utils.findRequiredViewAsType(source, R.id.study_history_listview_id, "field 'mExpandableListView'", ExpandableListView.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    StudyHistoryViewedFragment target = this.target;
    // Guards against a second unbind; target is then nulled before any views are released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEditView = null;
    target.mEditFinishView = null;
    target.mDeleteView = null;
    target.mRepractiseView = null;
    target.mExpandableListView = null;
    target.mLoadingView = null;

    // The anonymous listeners capture target, so removing them drops each view's reference back to
    // the fragment.
    editView.setOnClickListener(null);
    editView = null;
    editFinishView.setOnClickListener(null);
    editFinishView = null;
    deleteView.setOnClickListener(null);
    deleteView = null;
    repractiseView.setOnClickListener(null);
    repractiseView = null;
  }
}
