/*
 * Attaches CategoryWordListActivity's annotated fields to the views in its layout and routes the
 * close button's clicks to onClickBack through a debouncing listener. The one-argument constructor
 * binds against the window's decor view. unbind clears those fields and the click listener, and it
 * may run only once: a second call throws IllegalStateException.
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

public class CategoryWordListActivity_ViewBinding implements Unbinder {
  private CategoryWordListActivity target;

  /**
   * Kept so unbind can remove the click listener set on it.
   */
  private View closeButton;

  @UiThread
  public CategoryWordListActivity_ViewBinding(CategoryWordListActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CategoryWordListActivity_ViewBinding(final CategoryWordListActivity target, View source) {
    this.target = target;

    View view;
    // Required lookups fail if the id is absent from source; the description string names the
    // field or method in that error.
    target.mCategoryText = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'mCategoryText'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.word_list_recyclerview, "field 'mRecyclerView'", RecyclerView.class);
    target.mLoadingView = Utils.findRequiredView(source, R.id.requesting_image, "field 'mLoadingView'");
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
    CategoryWordListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first is what makes a repeated unbind reach the exception above.
    this.target = null;

    target.mCategoryText = null;
    target.mRecyclerView = null;
    target.mLoadingView = null;

    closeButton.setOnClickListener(null);
    closeButton = null;
  }
}
