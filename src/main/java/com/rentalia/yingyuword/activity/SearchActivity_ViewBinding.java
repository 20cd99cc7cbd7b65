/*
 * Binds a SearchActivity to its layout. The two-argument constructor looks up each required view
 * under the given root and stores it in the activity's fields. It also attaches debounced click
 * listeners that forward to the activity's handler methods for back, tapping the search input,
 * clearing the input, searching and clearing history. The five clickable views are also kept in
 * this class's own fields, so unbind can detach their listeners after the activity's fields are
 * gone. unbind may run only once: it nulls every bound field on the activity, and a second call
 * throws.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.WordDetailView;

public class SearchActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound. unbind sets it to null, and that is how a repeated unbind is detected.
   */
  private SearchActivity target;

  /**
   * The clickable views are held here as well as on the target, because unbind clears the target's
   * fields before it removes these listeners.
   */
  private View viewBtnBack;

  private View viewEditSearchInput;

  private View viewEditSearchClear;

  private View viewSearchBtn;

  private View viewHistoryClear;

  @UiThread
  public SearchActivity_ViewBinding(SearchActivity target) {
    // The window's decor view is used as the lookup root, so the activity's content view must
    // already be set or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SearchActivity_ViewBinding(final SearchActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails if the id is absent from source. The quoted field and method
    // description is used only to label that failure.
    view = Utils.findRequiredView(source, R.id.btn_back, "field 'mBtnBack' and method 'onClickBack'");
    target.mBtnBack = view;
    viewBtnBack = view;
    // Debouncing listener: a second tap that arrives before the first has been handled is ignored,
    // so rapid taps call onClickBack once.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    target.mTopLayout = Utils.findRequiredViewAsType(source, R.id.top_layout, "field 'mTopLayout'", FrameLayout.class);
    target.mTopImage = Utils.findRequiredViewAsType(source, R.id.top_image, "field 'mTopImage'", ImageView.class);
    target.mAdsContainer = Utils.findRequiredViewAsType(source, R.id.ads_container, "field 'mAdsContainer'", FrameLayout.class);
    target.mImageCloseAds = Utils.findRequiredViewAsType(source, R.id.button_close_ad, "field 'mImageCloseAds'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.edit_search_input, "field 'mEditSearchInput' and method 'onClickEditText'");
    // The view is found untyped first, so one reference serves both the cast field and the
    // listener. castView fails if the view is not an EditText.
    target.mEditSearchInput = Utils.castView(view, R.id.edit_search_input, "field 'mEditSearchInput'", EditText.class);
    viewEditSearchInput = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEditText();
      }
    });
    view = Utils.findRequiredView(source, R.id.edit_search_clear, "field 'mEditSearchClear' and method 'onClickEditClear'");
    target.mEditSearchClear = view;
    viewEditSearchClear = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickEditClear();
      }
    });
    view = Utils.findRequiredView(source, R.id.search_btn, "field 'mSearchBtn' and method 'onClickSearch'");
    target.mSearchBtn = Utils.castView(view, R.id.search_btn, "field 'mSearchBtn'", Button.class);
    viewSearchBtn = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSearch();
      }
    });
    target.mViewFlipper = Utils.findRequiredViewAsType(source, R.id.search_viewflipper, "field 'mViewFlipper'", ViewFlipper.class);
    target.mHistoryListView = Utils.findRequiredViewAsType(source, R.id.search_history_list, "field 'mHistoryListView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.search_clear_history_text, "field 'mHistoryClear' and method 'onClickHistoryClear'");
    target.mHistoryClear = view;
    viewHistoryClear = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickHistoryClear();
      }
    });
    target.mAutoCompleteListView = Utils.findRequiredViewAsType(source, R.id.search_auto_complete_list, "field 'mAutoCompleteListView'", RecyclerView.class);
    target.mSearchLoadingView = Utils.findRequiredViewAsType(source, R.id.word_loading_view, "field 'mSearchLoadingView'", ImageView.class);
    target.mWordDetailView = Utils.findRequiredViewAsType(source, R.id.search_result_word_view, "field 'mWordDetailView'", WordDetailView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SearchActivity target = this.target;
    // The target is nulled on the next line, so a second unbind reaches this throw instead of
    // clearing fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBtnBack = null;
    target.mTopLayout = null;
    target.mTopImage = null;
    target.mAdsContainer = null;
    target.mImageCloseAds = null;
    target.mEditSearchInput = null;
    target.mEditSearchClear = null;
    target.mSearchBtn = null;
    target.mViewFlipper = null;
    target.mHistoryListView = null;
    target.mHistoryClear = null;
    target.mAutoCompleteListView = null;
    target.mSearchLoadingView = null;
    target.mWordDetailView = null;

    // Removing the listeners stops the views from holding anonymous listeners that reference the
    // activity after unbinding.
    viewBtnBack.setOnClickListener(null);
    viewBtnBack = null;
    viewEditSearchInput.setOnClickListener(null);
    viewEditSearchInput = null;
    viewEditSearchClear.setOnClickListener(null);
    viewEditSearchClear = null;
    viewSearchBtn.setOnClickListener(null);
    viewSearchBtn = null;
    viewHistoryClear.setOnClickListener(null);
    viewHistoryClear = null;
  }
}
