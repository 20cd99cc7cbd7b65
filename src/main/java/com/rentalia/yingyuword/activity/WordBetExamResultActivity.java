/*
 * Shows the outcome of one exam, passed in through the intent, and lets the user share it.
 * onCreate reads the result, switches to the wrong-answer medal and gray text when pass is not 1,
 * and fills in the correct rate, gain, period gain and period rank; empty tip texts keep whatever
 * the layout shows. shareHelper is created in onCreate and also receives every activity result.
 * onClickShare builds a link from the same result values and hands it, with a formatted title, to
 * the channel picked in ShareDialog.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.bean.WordBetExamResp;
import com.rentalia.yingyuword.utils.ShareUtil;
import com.rentalia.yingyuword.view.ShareDialog;

/**
 * 答题结果
 */

public class WordBetExamResultActivity extends BaseActivity {

    @BindView(R.id.img_answer)
    public ImageView mImageAnswer;
    @BindView(R.id.text_answer_tips)
    public TextView mAnswerTips;
    @BindView(R.id.text_answer_right_percent)
    public TextView mTextAnswerRightPercent;
    @BindView(R.id.text_answer_income)
    public TextView mTextAnswerIncome;
    @BindView(R.id.text_answer_total_income)
    public TextView mTextAnswerTotalIncome;
    @BindView(R.id.text_answer_rank)
    public TextView mTextAnswerRank;
    @BindView(R.id.text_expired_time)
    public TextView mTextExpiredTime;
    /**
     * Comes from the "param_exam_result" extra and may be null. In that case the views keep their
     * layout defaults and onClickShare does nothing.
     */
    private WordBetExamResp.WordBetExamResult examResult;
    private ShareUtil shareHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_bet_exam_result);
        ButterKnife.bind(this);
        examResult = getIntent().getParcelableExtra("param_exam_result");
        if (examResult != null) {
            // Any value other than 1 counts as a fail, whether 0 or anything unexpected.
            if (examResult.getPass() != 1) {
                mImageAnswer.setBackgroundResource(R.drawable.ic_answer_medal_wrong);
                mTextAnswerRightPercent.setTextColor(getResources().getColor(R.color.text_gray_333333));
                mTextAnswerIncome.setTextColor(getResources().getColor(R.color.text_gray_333333));
                mTextAnswerTotalIncome.setTextColor(getResources().getColor(R.color.text_gray_333333));
                mTextAnswerRank.setTextColor(getResources().getColor(R.color.text_gray_333333));
            }
            if (!TextUtils.isEmpty(examResult.getTips())) {
                mAnswerTips.setText(examResult.getTips());
            }
            // If the rate is fractional, the int cast truncates it instead of rounding, so 87.9
            // shows as 87%.
            mTextAnswerRightPercent.setText((int)examResult.getCorrectRate() + "%");
            mTextAnswerIncome.setText(examResult.getGain() + "J币");
            mTextAnswerTotalIncome.setText(examResult.getPeriodGain() + "J币");
            // The rank number sits between two fixed strings, so rank 5 is shown as 第5名.
            mTextAnswerRank.setText("第" + examResult.getPeriodRank()+"名");
            if (!TextUtils.isEmpty(examResult.getRemainTips())) {
                mTextExpiredTime.setText(examResult.getRemainTips());
            }
        }
        // Created whether or not a result arrived, because onActivityResult calls it without a
        // null check.
        shareHelper = new ShareUtil(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on to shareHelper without any filtering by request code.
        shareHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.btn_share_result)
    public void onClickShare() {
        if (examResult == null) {
            return;
        }
        // The query carries gain, period gain and period rank as read when the button is tapped.
        final String shareUrl = "https://static.example/word/activity_share/index.html?" +
                "gain=" + examResult.getGain() + "&totalGain=" + examResult.getPeriodGain() + "&rank=" + examResult.getPeriodRank();
        final String appName = this.getString(R.string.app_name);
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.setOnShareListener(new ShareDialog.OnShareListener() {
            @Override
            public void onPlatformSelected(ShareUtil.ShareChannel channel) {
                // The title is formatted with the period gain as its only argument. The four
                // channels tested below each get the same call, and any other channel shares
                // nothing.
                final String shareTitle = String.format(getString(R.string.word_bet_share_title), String.valueOf(examResult.getPeriodGain()));
                if (channel == ShareUtil.ShareChannel.WEIXIN_CIRCLE) {
                    shareHelper.shareImageResource(channel, shareTitle, appName, R.drawable.login_image_large, shareUrl);
                } else if (channel == ShareUtil.ShareChannel.WEIXIN) {
                    shareHelper.shareImageResource(channel, shareTitle, appName, R.drawable.login_image_large, shareUrl);
                } else if (channel == ShareUtil.ShareChannel.QZONE) {
                    shareHelper.shareImageResource(channel, shareTitle, appName, R.drawable.login_image_large, shareUrl);
                } else if (channel == ShareUtil.ShareChannel.QQ) {
                    shareHelper.shareImageResource(channel, shareTitle, appName, R.drawable.login_image_large, shareUrl);
                }
            }
        });
        shareDialog.show();
    }

}
