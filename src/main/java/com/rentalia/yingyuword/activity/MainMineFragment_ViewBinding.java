/*
 * Connects MainMineFragment's annotated fields and click handlers to the views of its inflated
 * layout. The constructor looks up each required id under the source view, casts it where a
 * specific type is needed, stores it on the target, and installs a debouncing click listener that
 * calls the matching fragment method. Each clicked view is also kept in a private field so unbind
 * can detach its listener; unbind then nulls every target field and refuses to run a second time.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.view.CircleImageView;

public class MainMineFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value marks this binding as already released.
   */
  private MainMineFragment target;

  private View viewHeaderPortrait;

  private View viewUserName;

  private View viewMineAccount;

  private View viewMineHistory;

  private View viewMineStudyCategory;

  private View viewMineRecommend;

  private View viewMineSetting;

  private View viewBtnLogout;

  /**
   * Runs on the UI thread as annotated; every id is looked up under source, the inflated root.
   */
  @UiThread
  public MainMineFragment_ViewBinding(final MainMineFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws, quoting the description string, if the id is absent from the
    // layout, so a layout that drops an id fails here rather than later through a null field.
    target.mRootView = Utils.findRequiredView(source, R.id.root_view, "field 'mRootView'");
    view = Utils.findRequiredView(source, R.id.mine_header_portrait, "field 'mHeaderPortrait' and method 'onClickHeaderPortrait'");
    // castView checks the found view against CircleImageView and throws on a mismatch instead of
    // assigning.
    target.mHeaderPortrait = Utils.castView(view, R.id.mine_header_portrait, "field 'mHeaderPortrait'", CircleImageView.class);
    viewHeaderPortrait = view;
    // DebouncingOnClickListener filters rapid repeated taps before forwarding to the fragment
    // method through doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHeaderPortrait();
      }
    });
    // The pressed overlay gets a field but no click handler; the fragment toggles it from its own
    // touch listener.
    target.mHeaderPortraitPressed = Utils.findRequiredViewAsType(source, R.id.mine_portarit_pressed, "field 'mHeaderPortraitPressed'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.mine_header_user_name, "field 'mTextViewUserName' and method 'onClickHeaderUserName'");
    target.mTextViewUserName = Utils.castView(view, R.id.mine_header_user_name, "field 'mTextViewUserName'", TextView.class);
    viewUserName = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickHeaderUserName();
      }
    });
    view = Utils.findRequiredView(source, R.id.mine_history, "field 'mMineHistory' and method 'onClickMineHistory'");
    target.mMineHistory = view;
    viewMineHistory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMineHistory();
      }
    });
    view = Utils.findRequiredView(source, R.id.mine_study_category, "field 'mMineStudyCategory' and method 'onClickMineStudyCategory'");
    target.mMineStudyCategory = view;
    viewMineStudyCategory = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMineStudyCategory();
      }
    });
    view = Utils.findRequiredView(source, R.id.mine_recommend, "field 'mMineRecommendApp' and method 'onClickMineRecommendApp'");
    target.mMineRecommendApp = view;
    viewMineRecommend = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMineRecommendApp();
      }
    });
    view = Utils.findRequiredView(source, R.id.mine_setting, "field 'mMineSetting' and method 'onClickMineSetting'");
    target.mMineSetting = view;
    viewMineSetting = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMineSetting();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_logout, "field 'mBtnLogout' and method 'onClickLogout'");
    target.mBtnLogout = view;
    viewBtnLogout = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickLogout();
      }
    });
    // mine_account binds only a handler, with no field on the fragment, so this view is held
    // solely so unbind can clear its listener.
    view = Utils.findRequiredView(source, R.id.mine_account, "method 'onClickMineAccount'");
    viewMineAccount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickMineAccount();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainMineFragment target = this.target;
    // A second call throws, because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field assigned in the constructor is nulled, so the fragment keeps no references to
    // the released views.
    target.mRootView = null;
    target.mHeaderPortrait = null;
    target.mHeaderPortraitPressed = null;
    target.mTextViewUserName = null;
    target.mMineHistory = null;
    target.mMineStudyCategory = null;
    target.mMineRecommendApp = null;
    target.mMineSetting = null;
    target.mBtnLogout = null;

    // Each anonymous listener captures target, so all eight saved views have their listeners
    // removed to drop that link back to the fragment.
    viewHeaderPortrait.setOnClickListener(null);
    viewHeaderPortrait = null;
    viewUserName.setOnClickListener(null);
    viewUserName = null;
    viewMineAccount.setOnClickListener(null);
    viewMineAccount = null;
    viewMineHistory.setOnClickListener(null);
    viewMineHistory = null;
    viewMineStudyCategory.setOnClickListener(null);
    viewMineStudyCategory = null;
    viewMineRecommend.setOnClickListener(null);
    viewMineRecommend = null;
    viewMineSetting.setOnClickListener(null);
    viewMineSetting = null;
    viewBtnLogout.setOnClickListener(null);
    viewBtnLogout = null;
  }
}
