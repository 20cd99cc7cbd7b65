package com.rentalia.yingyuword.activity;

import android.support.annotation.au;
import android.support.annotation.i;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.e;

import com.rentalia.yingyuword.R;

/**
 * Binds the category screen's views and click handlers to the activity; unbind reverses it.
 */
public class VocabularyCategoryActivity_ViewBinding implements Unbinder {
  private VocabularyCategoryActivity target;

  private View viewSave;

  private View viewClose;

  @au
  public VocabularyCategoryActivity_ViewBinding(VocabularyCategoryActivity target) {
    // Uses the window decor view as the root, so all ids are looked up in the whole activity
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @au
  public VocabularyCategoryActivity_ViewBinding(final VocabularyCategoryActivity target,
      View source) {
    this.target = target;

    View view;
    view = e.a(source, R.id.btn_save, "field 'mBtnSave' and method 'onClickSave'");
    target.mBtnSave = view;
    // The clicked view is kept so unbind can remove its listener after the target field is
    // cleared.
    viewSave = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View v) {
        target.onClickSave();
      }
    });
    target.mCategoryText = e.b(source, R.id.category_text, "field 'mCategoryText'", TextView.class);
    target.mTabLayout = e.b(source, R.id.category_tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = e.b(source, R.id.category_viewpager, "field 'mViewPager'", ViewPager.class);
    target.mLoadingView = e.a(source, R.id.requesting_image, "field 'mLoadingView'");
    // The close button is bound only to a click handler, with no field on the activity.
    view = e.a(source, R.id.setting_close_button_id, "method 'onClickClose'");
    viewClose = view;
    view.setOnClickListener(new butterknife.a.a_2() {
      @Override
      public void a(View v) {
        target.onClickClose();
      }
    });
  }

  @Override
  @i
  public void unbind() {
    VocabularyCategoryActivity target = this.target;
    // A second unbind throws, so each binding may be released only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnSave = null;
    target.mCategoryText = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mLoadingView = null;

    // Listeners are removed because they capture the activity and would otherwise keep it
    // reachable.
    viewSave.setOnClickListener(null);
    viewSave = null;
    viewClose.setOnClickListener(null);
    viewClose = null;
  }
}
