/*
 * Connects WordBetExamResultActivity's seven view fields and its two click handlers to its layout,
 * and undoes this in unbind. The one-argument constructor searches from the activity's decor view.
 * Each findRequiredViewAsType call fetches a view by id and checks its type, and the quoted text
 * names the field in the error raised when the view is missing or of another type. The close and
 * share buttons get debouncing listeners that call onClickBack and onClickShare.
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

public class WordBetExamResultActivity_ViewBinding implements Unbinder {
  private WordBetExamResultActivity target;

  private View viewShare;

  private View viewBack;

  @UiThread
  public WordBetExamResultActivity_ViewBinding(WordBetExamResultActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public WordBetExamResultActivity_ViewBinding(final WordBetExamResultActivity target,
      View source) {
    this.target = target;

    View view;
    target.mImageAnswer = Utils.findRequiredViewAsType(source, R.id.img_answer, "field 'mImageAnswer'", ImageView.class);
    target.mAnswerTips = Utils.findRequiredViewAsType(source, R.id.text_answer_tips, "field 'mAnswerTips'", TextView.class);
    target.mTextAnswerRightPercent = Utils.findRequiredViewAsType(source, R.id.text_answer_right_percent, "field 'mTextAnswerRightPercent'", TextView.class);
    target.mTextAnswerIncome = Utils.findRequiredViewAsType(source, R.id.text_answer_income, "field 'mTextAnswerIncome'", TextView.class);
    target.mTextAnswerTotalIncome = Utils.findRequiredViewAsType(source, R.id.text_answer_total_income, "field 'mTextAnswerTotalIncome'", TextView.class);
    target.mTextAnswerRank = Utils.findRequiredViewAsType(source, R.id.text_answer_rank, "field 'mTextAnswerRank'", TextView.class);
    target.mTextExpiredTime = Utils.findRequiredViewAsType(source, R.id.text_expired_time, "field 'mTextExpiredTime'", TextView.class);
    // Neither button has a field in the activity, so viewBack and viewShare are kept only so that
    // unbind can detach their listeners.
    view = Utils.findRequiredView(source, R.id.setting_close_button_id, "method 'onClickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_share_result, "method 'onClickShare'");
    viewShare = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickShare();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    WordBetExamResultActivity target = this.target;
    // Nulling target first makes a second unbind fail here. Clearing the fields and listeners
    // afterwards drops the references between the views and the activity.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageAnswer = null;
    target.mAnswerTips = null;
    target.mTextAnswerRightPercent = null;
    target.mTextAnswerIncome = null;
    target.mTextAnswerTotalIncome = null;
    target.mTextAnswerRank = null;
    target.mTextExpiredTime = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
    viewShare.setOnClickListener(null);
    viewShare = null;
  }
}
