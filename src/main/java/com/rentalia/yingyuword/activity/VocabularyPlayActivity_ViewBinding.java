/*
 * Connects VocabularyPlayActivity's six view fields to views found by id under a root view. It
 * routes clicks on five controls (play, favourite, back, delete and config) to the matching
 * activity methods. Play and favourite are both a field and a click target, so one lookup serves
 * both. Back, delete and config have no field and are kept here only so unbind can detach them.
 * unbind nulls the fields and removes all five listeners, and may run only once.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.UiThread;
import android.support.annotation.CallSuper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.LoadingView;

public class VocabularyPlayActivity_ViewBinding implements Unbinder {
  private VocabularyPlayActivity target;

  private View viewPlay;

  private View viewFav;

  private View viewBack;

  private View viewDelete;

  private View viewConfig;

  @UiThread
  public VocabularyPlayActivity_ViewBinding(VocabularyPlayActivity target) {
    // Uses the window's decor view as the root, so the activity's content view must already be
    // set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VocabularyPlayActivity_ViewBinding(final VocabularyPlayActivity target, View source) {
    this.target = target;

    View view;
    target.mCategoryText = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'mCategoryText'", TextView.class);
    target.mVocabularyRecyclerView = Utils.findRequiredViewAsType(source, R.id.vac_loop_recyclerview, "field 'mVocabularyRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_play, "field 'mBtnPlay' and method 'onClickPlay'");
    // castView checks that the found view is an ImageView and fails with the field name if it is
    // not. The uncast view is kept for the listener and for unbind.
    target.mBtnPlay = Utils.castView(view, R.id.btn_play, "field 'mBtnPlay'", ImageView.class);
    viewPlay = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickPlay();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_fav, "field 'mBtnFav' and method 'onClickFav'");
    target.mBtnFav = Utils.castView(view, R.id.btn_fav, "field 'mBtnFav'", ImageView.class);
    viewFav = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickFav();
      }
    });
    target.mBottomMenu = Utils.findRequiredView(source, R.id.bottom_menu, "field 'mBottomMenu'");
    // findRequiredViewAsType fails if the view with this id is not a LoadingView.
    target.mLoadingView = Utils.findRequiredViewAsType(source, R.id.requesting_image, "field 'mLoadingView'", LoadingView.class);
    // The close button has no field in the activity, so viewBack is the only reference to it.
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_delete, "method 'onClickDelete'");
    viewDelete = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickDelete();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_config, "method 'onClickConfig'");
    viewConfig = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConfig();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VocabularyPlayActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCategoryText = null;
    target.mVocabularyRecyclerView = null;
    target.mBtnPlay = null;
    target.mBtnFav = null;
    target.mBottomMenu = null;
    target.mLoadingView = null;

    // Each of the five stored views loses its listener, so none keeps a reference to the finished
    // activity.
    viewPlay.setOnClickListener(null);
    viewPlay = null;
    viewFav.setOnClickListener(null);
    viewFav = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewDelete.setOnClickListener(null);
    viewDelete = null;
    viewConfig.setOnClickListener(null);
    viewConfig = null;
  }
}
