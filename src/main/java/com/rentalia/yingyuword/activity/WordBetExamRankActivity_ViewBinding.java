/*
 * Connects WordBetExamRankActivity's three view fields and its two click handlers to views in its
 * layout, and undoes this in unbind. The one-argument constructor searches from the activity's
 * decor view. The other looks up each required view by id, assigns the fields, and installs
 * debouncing listeners that call onClickStartExam and onClickBack. unbind clears the fields and
 * listeners and can run only once.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class WordBetExamRankActivity_ViewBinding implements Unbinder {
  private WordBetExamRankActivity target;

  private View viewStartExam;

  private View viewBack;

  @UiThread
  public WordBetExamRankActivity_ViewBinding(WordBetExamRankActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WordBetExamRankActivity_ViewBinding(final WordBetExamRankActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_start_exam, "field 'mBtnStartExam' and method 'onClickStartExam'");
    target.mBtnStartExam = Utils.castView(view, R.id.btn_start_exam, "field 'mBtnStartExam'", TextView.class);
    // The view is kept so unbind can detach its listener. The close button has no field in the
    // activity, so viewBack is the only reference to it.
    viewStartExam = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStartExam();
      }
    });
    target.mRankingRecyclerView = Utils.findRequiredViewAsType(source, R.id.ranking_recyclerview, "field 'mRankingRecyclerView'", RecyclerView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WordBetExamRankActivity target = this.target;
    // The first call nulls target, so any second call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnStartExam = null;
    target.mRankingRecyclerView = null;
    target.mEmptyView = null;

    viewStartExam.setOnClickListener(null);
    viewStartExam = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
