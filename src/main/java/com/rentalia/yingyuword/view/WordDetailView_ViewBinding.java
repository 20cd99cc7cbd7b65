/*
 * Connects a WordDetailView to its inflated children. The constructor looks up each required child
 * by ID, stores it in the view's public fields, and sets debounced click listeners on the two
 * voice labels that call onClickVoiceE and onClickVoiceU. unbind clears those fields and listeners
 * and can succeed only once per binding.
 */
package com.rentalia.yingyuword.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class WordDetailView_ViewBinding implements Unbinder {
  private WordDetailView target;

  private View viewEnVoice;

  private View viewUsVoice;

  /**
   * Uses the view itself as the root in which to search for its children.
   */
  @UiThread
  public WordDetailView_ViewBinding(WordDetailView target) {
    this(target, target);
  }

  @UiThread
  public WordDetailView_ViewBinding(final WordDetailView target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws with the given description if the ID is missing or the view is
    // the wrong type.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.content_scrollview, "field 'mScrollView'", NestedScrollView.class);
    target.mWordText = Utils.findRequiredViewAsType(source, R.id.word_detail_text_id, "field 'mWordText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.word_en_voice_text, "field 'mEnVoiceText' and method 'onClickVoiceE'");
    target.mEnVoiceText = Utils.castView(view, R.id.word_en_voice_text, "field 'mEnVoiceText'", TextView.class);
    // Kept so unbind can remove the listener from this exact view.
    viewEnVoice = view;
    // A ButterKnife debouncing listener, which ignores a repeat click arriving before the previous
    // one has been handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.onClickVoiceE();
      }
    });
    view = Utils.findRequiredView(source, R.id.word_us_voice_text, "field 'mUsVoiceText' and method 'onClickVoiceU'");
    target.mUsVoiceText = Utils.castView(view, R.id.word_us_voice_text, "field 'mUsVoiceText'", TextView.class);
    viewUsVoice = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View pView) {
        target.onClickVoiceU();
      }
    });
    target.mLineSimpleShiyi = Utils.findRequiredViewAsType(source, R.id.word_detail_simple_shiyi_line_id, "field 'mLineSimpleShiyi'", LinearLayout.class);
    target.mLineEngCnView = Utils.findRequiredViewAsType(source, R.id.word_detail_eng_cn_line_id, "field 'mLineEngCnView'", LinearLayout.class);
  }

  /**
   * Clears target first, so a second call throws instead of clearing twice. It then nulls the
   * fields and removes both listeners, so the views stop calling into the target.
   */
  @Override
  @CallSuper
  public void unbind() {
    WordDetailView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollView = null;
    target.mWordText = null;
    target.mEnVoiceText = null;
    target.mUsVoiceText = null;
    target.mLineSimpleShiyi = null;
    target.mLineEngCnView = null;

    viewEnVoice.setOnClickListener(null);
    viewEnVoice = null;
    viewUsVoice.setOnClickListener(null);
    viewUsVoice = null;
  }
}
