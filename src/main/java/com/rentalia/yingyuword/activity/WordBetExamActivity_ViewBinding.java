/*
 * Binds the pager, loading view and empty view to the activity's fields by resource id and makes
 * the close button call onClickBack through a debouncing listener. unbind clears the fields and
 * the listener, and it throws if it is called a second time.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class WordBetExamActivity_ViewBinding implements Unbinder {
  private WordBetExamActivity target;

  private View closeButton;

  @UiThread
  public WordBetExamActivity_ViewBinding(WordBetExamActivity target) {
    // Uses the window's decor view as the root for the view lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WordBetExamActivity_ViewBinding(final WordBetExamActivity target, View source) {
    this.target = target;

    View view;
    target.mContentViewPager = Utils.findRequiredViewAsType(source, R.id.content_viewpager, "field 'mContentViewPager'", ViewPager.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
    // Kept in a field so that unbind can detach the click listener later.
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    closeButton = view;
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
    WordBetExamActivity target = this.target;
    // A null target means unbind has already run once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentViewPager = null;
    target.mLoadingView = null;
    target.mEmptyView = null;

    closeButton.setOnClickListener(null);
    closeButton = null;
  }
}
