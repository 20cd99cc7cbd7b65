/*
 * Connects VocabularyCategoryActivity's annotated fields to views found by id under a root view.
 * It routes clicks on the save and close buttons to onClickSave and onClickClose. unbind reverses
 * all of this once, nulling the fields and removing the listeners. Each lookup fails with an
 * exception naming the field or method when the id is absent from the layout.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class VocabularyCategoryActivity_ViewBinding implements Unbinder {
  private VocabularyCategoryActivity target;

  private View viewSave;

  private View viewClose;

  @UiThread
  public VocabularyCategoryActivity_ViewBinding(VocabularyCategoryActivity target) {
    // Looks up views under the window's decor view, so setContentView must already have run, as it
    // does in onCreate.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VocabularyCategoryActivity_ViewBinding(final VocabularyCategoryActivity target,
      View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_save, "field 'mBtnSave' and method 'onClickSave'");
    target.mBtnSave = view;
    viewSave = view;
    // DebouncingOnClickListener drops further clicks until the current one has been handled, so a
    // quick double tap starts only one save request.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickSave();
      }
    });
    target.mCategoryText = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'mCategoryText'", TextView.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.category_tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.category_viewpager, "field 'mViewPager'", ViewPager.class);
    target.mLoadingView = Utils.findRequiredView(source, R.id.requesting_image, "field 'mLoadingView'");
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickClose'");
    viewClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickClose();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VocabularyCategoryActivity target = this.target;
    // unbind may run only once; a second call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnSave = null;
    target.mCategoryText = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mLoadingView = null;

    // Removing the listeners releases their references to the activity.
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
  }
}
