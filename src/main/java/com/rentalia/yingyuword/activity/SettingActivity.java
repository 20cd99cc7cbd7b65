/*
 * Shows the settings screen, where five check boxes mirror boolean preferences read from
 * SettingStore. Toggling a box writes the new value back. For all boxes except the mobile-network
 * one, it also logs an on or off analytics event. Buttons close the screen, show a guide dialog,
 * open the feedback screen, open the market rating page or start AboutActivity. Each time the
 * screen resumes, the unread feedback count is fetched, and a red dot is shown when that count is
 * above zero.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alibaba.sdk.android.feedback.util.IUnreadCountCallback;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.FeedBackAgent;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.view.WxGuideDialog;

/**
 * 设置。
 */
public class SettingActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener {

    @BindView(R.id.setting_study_record_checkbox_id)
    public CheckBox mToggleButtonStudyWordHistory;

    @BindView(R.id.setting_mobile_allow_checkbox_id)
    public CheckBox mToggleButtonMobileAllow;

    @BindView(R.id.setting_study_voice_checkbox_id)
    public CheckBox mToggleButtonVoiceInput;

    @BindView(R.id.setting_study_voice_feedback_checkbox_id)
    public CheckBox mToggleButtonVoiceFeedback;

    @BindView(R.id.setting_audio_stream_allow_checkbox_id)
    public CheckBox mToggleButtonAudioStream;

    /**
     * Visible only while the last fetched unread feedback count was above zero.
     */
    @BindView(R.id.image_reddot)
    public ImageView mImageRedDot;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // Binding must come after setContentView so the annotated fields are found in the inflated
        // layout; initCheckBoxes relies on them being non-null.
        ButterKnife.bind(this);

        initCheckBoxes();
    }

    /**
     * Loads each stored value into its box before any listener is attached, so these setChecked
     * calls never reach onCheckedChanged, which would write the same values back and log on/off
     * events the user did not cause.
     */
    private void initCheckBoxes() {
        boolean isStudyHistoryOn = SettingStore.isWordStudyHistory(this);
        mToggleButtonStudyWordHistory.setChecked(isStudyHistoryOn);

        boolean isAllowedUseMobileNetwork = SettingStore.isMobileAllow(this);
        mToggleButtonMobileAllow.setChecked(isAllowedUseMobileNetwork);

        boolean isVoiceInputOn = SettingStore.isStudySpeech(this);
        mToggleButtonVoiceInput.setChecked(isVoiceInputOn);

        boolean isVoiceFeedbackOn = SettingStore.isStudyVoiceFeedback(this);
        mToggleButtonVoiceFeedback.setChecked(isVoiceFeedbackOn);

        boolean isAllowAudioStreamPreload = SettingStore.isAudioStreamCache(this);
        mToggleButtonAudioStream.setChecked(isAllowAudioStreamPreload);

        mToggleButtonStudyWordHistory.setOnCheckedChangeListener(this);
        mToggleButtonMobileAllow.setOnCheckedChangeListener(this);
        mToggleButtonVoiceInput.setOnCheckedChangeListener(this);
        mToggleButtonVoiceFeedback.setOnCheckedChangeListener(this);
        mToggleButtonAudioStream.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on every resume rather than once in onCreate, so the dot reflects feedback read
        // or received while another screen was in front.
        loadUnreadFeedbackCount();
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickClose() {
        finish();
    }

    @OnClick(R.id.setting_weixin_button_id)
    public void onClickWeixin() {
        new WxGuideDialog(this).show();
    }

    @OnClick(R.id.setting_feedback_button_id)
    public void onClickFeedback() {
        FeedBackAgent.openAliFeedbackActivity();
        AnalyticsHelper.logEvent(this, "mine_setting_feedback_click");
    }

    @OnClick(R.id.setting_guli_button_id)
    public void onClickGuli() {
        DeviceUtils.openMarketRating(this);
    }

    @OnClick(R.id.setting_about_button_id)
    public void onClickAbout() {
        startActivity(new Intent(this, AboutActivity.class));
    }

    /**
     * Persists the state of whichever box changed, telling the boxes apart by comparing against
     * the bound fields; a view matching no branch is ignored. Example: unchecking the voice-input
     * box stores false through setStudySpeech and logs setting_speech_off.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.equals(mToggleButtonStudyWordHistory)) {
            SettingStore.setWordStudyHistory(this, isChecked);

            if (isChecked) {
                AnalyticsHelper.logEvent(this, "setting_study_history_on");
            } else {
                AnalyticsHelper.logEvent(this, "setting_study_history_off");
            }
        } else if (buttonView.equals(mToggleButtonMobileAllow)) {
            // The only setting here that is stored without an analytics event.
            SettingStore.setMobileAllow(this, isChecked);
        } else if (buttonView.equals(mToggleButtonVoiceInput)) {
            SettingStore.setStudySpeech(this, isChecked);

            if (isChecked) {
                AnalyticsHelper.logEvent(this, "setting_speech_on");
            } else {
                AnalyticsHelper.logEvent(this, "setting_speech_off");
            }
        } else if (buttonView.equals(mToggleButtonVoiceFeedback)) {
            SettingStore.setStudyVoiceFeedback(this, isChecked);

            if (isChecked) {
                AnalyticsHelper.logEvent(this, "setting_voice_feedback_on");
            } else {
                AnalyticsHelper.logEvent(this, "setting_voice_feedback_off");
            }
        } else if (buttonView.equals(mToggleButtonAudioStream)) {
            SettingStore.setAudioStreamCache(this, isChecked);

            if (isChecked) {
                // Initialising only when not yet initialised, and releasing only when initialised,
                // keeps repeated toggles from calling init or release twice in a row on the shared
                // AudioCache instance.
                if (!AudioCache.getInstance(this).isInitialized()) {
                    AudioCache.getInstance(this).init();
                }

                AnalyticsHelper.logEvent(this, "setting_audio_stream_on");
            } else {
                if (AudioCache.getInstance(this).isInitialized()) {
                    AudioCache.getInstance(this).release();
                }

                AnalyticsHelper.logEvent(this, "setting_audio_stream_off");
            }
        }
    }

    /**
     * Asks the feedback agent for the unread count; an error leaves the dot as it was.
     */
    private void loadUnreadFeedbackCount() {
        FeedBackAgent.getAliFeedbackUnreadCount(new IUnreadCountCallback() {
            @Override
            public void onError(int code, String info) {

            }

            @Override
            public void onSuccess(final int unreadCount) {
                // Nothing here fixes which thread delivers the callback, so the view change is
                // posted to the main thread, where Android requires view updates.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (unreadCount > 0) {
                            mImageRedDot.setVisibility(View.VISIBLE);
                        } else {
                            // INVISIBLE rather than GONE keeps the dot's layout space, so
                            // neighbouring views do not shift when it appears or disappears.
                            mImageRedDot.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        });
    }
}
