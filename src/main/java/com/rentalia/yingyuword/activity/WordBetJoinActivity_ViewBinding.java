/*
 * Binds WordBetJoinActivity's four view fields by id under a root view and wires the back button
 * to onClickBack; unbind clears those fields and the listener, and may run only once.
 */
package com.rentalia.yingyuword.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class WordBetJoinActivity_ViewBinding implements Unbinder {
  private WordBetJoinActivity target;

  private View buttonBackView;

  @UiThread
  public WordBetJoinActivity_ViewBinding(WordBetJoinActivity target) {
    // Uses the window's decor view as the root, so setContentView must already have run for the
    // ids to be found.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WordBetJoinActivity_ViewBinding(final WordBetJoinActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing or the view has another type, and names the field in
    // the message.
    target.mBottomMenu = Utils.findRequiredViewAsType(source, R.id.bottom_menu, "field 'mBottomMenu'", LinearLayout.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_content, "field 'mWebView'", WebView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.webview_progressbar, "field 'mProgressBar'", ProgressBar.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.empty_view, "field 'mEmptyView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.button_back, "method 'onClickBack'");
    buttonBackView = view;
    // The debouncing listener collapses rapid repeated taps, so finish is not requested several
    // times in a row.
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
    WordBetJoinActivity target = this.target;
    // target is nulled below, so a second unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBottomMenu = null;
    target.mWebView = null;
    target.mProgressBar = null;
    target.mEmptyView = null;

    buttonBackView.setOnClickListener(null);
    buttonBackView = null;
  }
}
