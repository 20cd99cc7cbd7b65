/*
 * Wires the activity's views and click handlers. The constructor looks up the two required views
 * in the source view, which is the window's decor view by default, stores them in the target's
 * fields, and attaches debouncing click listeners that call onClickBack and onClickFeedBack.
 * unbind undoes all of this once.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class StudyWordDetailActivity_ViewBinding implements Unbinder {
  /**
   * Nulled in unbind; its null state is how a second unbind call is detected.
   */
  private StudyWordDetailActivity target;

  /**
   * Held only so that unbind can detach its click listener.
   */
  private View view2131230791;

  private View view2131231136;

  @UiThread
  public StudyWordDetailActivity_ViewBinding(StudyWordDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public StudyWordDetailActivity_ViewBinding(final StudyWordDetailActivity target, View source) {
    this.target = target;

    View view;
    target.mContentViewPager = Utils.findRequiredViewAsType(source, R.id.content_viewpager, "field 'mContentViewPager'", ViewPager.class);
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    // A required lookup fails if the view is missing, and the message names the handler method.
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    view2131231136 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_feedback, "method 'onClickFeedBack'");
    view2131230791 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFeedBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StudyWordDetailActivity target = this.target;
    // A second call throws IllegalStateException instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentViewPager = null;
    target.mLoadingView = null;

    view2131231136.setOnClickListener(null);
    view2131231136 = null;
    view2131230791.setOnClickListener(null);
    view2131230791 = null;
  }
}
