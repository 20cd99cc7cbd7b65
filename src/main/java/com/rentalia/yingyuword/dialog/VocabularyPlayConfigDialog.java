/*
 * Shows a settings panel for vocabulary playback and edits a VocabularyPlayConfig in place. The
 * controls are a mute toggle, a play-mode toggle, accent and order choices, and two seek bars that
 * snap to repeat counts 1–5 and timeouts of 5–30 minutes. The caller must call setPlayConfig, and
 * usually setListener, before showing the dialog. onCreateView then binds the views through
 * ButterKnife, and updateViews copies the config into them. Each control writes straight into the
 * held config, and whenever the dialog closes, onDismiss passes that object to the listener; some
 * choices are also logged to analytics.
 */
package com.rentalia.yingyuword.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.entity.VocabularyPlayConfig;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ToastUtils;

public class VocabularyPlayConfigDialog extends DialogFragment {

    /**
     * Callbacks to the host. onChooseCategory fires from the category button just before the
     * dialog dismisses, and onConfigDismissed then receives the edited config on every dismissal.
     */
    public interface ConfigChangeListener {
        void onChooseCategory();

        void onConfigDismissed(VocabularyPlayConfig playConfig);
    }

    @BindView(R.id.root_view)
    public LinearLayout mRootLayout;

    @BindView(R.id.toggle_config_mute)
    public ToggleButton mMuteToggleButton;

    @BindView(R.id.toggle_config_auto)
    public ToggleButton mPlayModeToggleButton;

    @BindView(R.id.btn_en_voice)
    public TextView mTextEnVoice;

    @BindView(R.id.btn_us_voice)
    public TextView mTextUsVoice;

    @BindView(R.id.btn_order_line)
    public TextView mTextOrderLine;

    @BindView(R.id.btn_order_random)
    public TextView mTextOrderRandom;

    @BindView(R.id.repeat_count_seekbar)
    public SeekBar mRepeatCountSeekBar;

    @BindView(R.id.repeat_count)
    public TextView mRepeatCount;

    @BindView(R.id.play_timeout_seekbar)
    public SeekBar mPlayTimeoutSeekBar;

    @BindView(R.id.play_timeout)
    public TextView mPlayTimeout;

    /**
     * May stay null, for example in a dialog the system restored; every call through it is
     * null-checked.
     */
    private ConfigChangeListener listener;

    /**
     * Set through setPlayConfig before the dialog is shown; a restored dialog has none and closes.
     */
    private VocabularyPlayConfig playConfig;

    /**
     * Set only when onCreateView inflates the layout; it stays null when onCreateView returns
     * early.
     */
    private Unbinder unbinder;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // A dialog the system restores, e.g. when the screen turns, was given no config or
        // listener, so it closes; the config button opens a new one.
        if (playConfig == null) {
            dismiss();
            // With no content view, onDestroyView later skips unbinding because unbinder was never
            // set.
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_voc_play_config, container, false);

        // Binding must come before updateViews, which reads the bound fields; the Unbinder is
        // released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);

        updateViews();

        return view;
    }

    /**
     * Pushes the config into the widgets once per inflation and attaches the seek bar listeners.
     * After that, only the click and seek handlers keep the widgets and the config in step.
     */
    private void updateViews() {
        // Mute is checked when playVolume is 1, and auto is checked when playMode is 0;
        // onClickMute and onClickPlayMode store the same mappings back.
        mMuteToggleButton.setChecked(playConfig.playVolume == 1);
        mPlayModeToggleButton.setChecked(playConfig.playMode == 0);

        // Accent 0 highlights the left en pill and any other value the right us pill. Only the
        // unselected side gets its background cleared and its text turned gray; the selected side
        // keeps the text color from the layout.
        if (playConfig.wordVoiceAccent == 0) {
            mTextEnVoice.setBackgroundResource(R.drawable.circle_left_corner_layout);
            mTextUsVoice.setTextColor(getResources().getColor(R.color.text_gray_999999));
            clearBackground(mTextUsVoice);
        } else {
            mTextUsVoice.setBackgroundResource(R.drawable.circle_right_corner_layout);
            clearBackground(mTextEnVoice);
            mTextEnVoice.setTextColor(getResources().getColor(R.color.text_gray_999999));
        }

        // Order 0 highlights the left line pill and any other value the random pill, styled the
        // same way as the accent choice.
        if (playConfig.playOrderMode == 0) {
            mTextOrderLine.setBackgroundResource(R.drawable.circle_left_corner_layout);
            clearBackground(mTextOrderRandom);
            mTextOrderRandom.setTextColor(getResources().getColor(R.color.text_gray_999999));
        } else {
            mTextOrderRandom.setBackgroundResource(R.drawable.circle_right_corner_layout);
            clearBackground(mTextOrderLine);
            mTextOrderLine.setTextColor(getResources().getColor(R.color.text_gray_999999));
        }

        mRepeatCount.setText(String.valueOf(playConfig.itemPlayCount));
        // The label shows the raw count, while updateRepeatCountSeekBar places the thumb, so a
        // value outside 1–4 still shows its own number beside a thumb at 100.
        updateRepeatCountSeekBar(playConfig.itemPlayCount);
        mRepeatCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // Holds the last user-set position. It is seeded on touch start, so a tap without
            // movement still snaps from the current spot.
            private int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setProgress calls from code, including the snap in onStopTrackingTouch, arrive
                // with fromUser false and are ignored. So snapping neither loops nor overwrites
                // lastProgress.
                if (fromUser) {
                    this.lastProgress = progress;
                    updateRepeatCountText(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
            }

            // On release, the free position snaps to one of five stops and the count is stored.
            // For example, a drag to 40 falls in 37..61, so the thumb jumps to 50 and
            // itemPlayCount becomes 3. The edges match updateRepeatCountText, so the label seen
            // during the drag agrees with the stored value.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (lastProgress >= 0 && lastProgress < 12) {
                    seekBar.setProgress(0);
                    playConfig.itemPlayCount = 1;
                } else if (lastProgress >= 12 && lastProgress < 37) {
                    seekBar.setProgress(25);
                    playConfig.itemPlayCount = 2;
                } else if (lastProgress >= 37 && lastProgress < 62) {
                    seekBar.setProgress(50);
                    playConfig.itemPlayCount = 3;
                } else if (lastProgress >= 62 && lastProgress < 82) {
                    seekBar.setProgress(75);
                    playConfig.itemPlayCount = 4;
                } else {
                    seekBar.setProgress(100);
                    playConfig.itemPlayCount = 5;
                }

                // Logged on every release, even when the count did not change.
                AnalyticsHelper.logEventWithParam(getContext(), "voc_play_config_repeat_count",
                        "count_key", String.valueOf(playConfig.itemPlayCount));
            }
        });

        // The label is the stored minutes plus a minute suffix. This bar follows the same pattern
        // as the repeat count, but with six stops 20 apart.
        mPlayTimeout.setText(playConfig.playTimeout + "分钟");
        updateTimeoutSeekBar(playConfig.playTimeout);
        mPlayTimeoutSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            private int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    this.lastProgress = progress;
                    updateTimeoutText(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Stops at 0, 20, ..., 100 stand for 5 to 30 minutes in steps of 5, with edges
                // midway between stops as in updateTimeoutText. For example, a drag to 65 lies in
                // 50..69, snaps to 60 and stores 20.
                if (lastProgress >= 0 && lastProgress < 10) {
                    seekBar.setProgress(0);
                    playConfig.playTimeout = 5;
                } else if (lastProgress >= 10 && lastProgress < 30) {
                    seekBar.setProgress(20);
                    playConfig.playTimeout = 10;
                } else if (lastProgress >= 30 && lastProgress < 50) {
                    seekBar.setProgress(40);
                    playConfig.playTimeout = 15;
                } else if (lastProgress >= 50 && lastProgress < 70) {
                    seekBar.setProgress(60);
                    playConfig.playTimeout = 20;
                } else if (lastProgress >= 70 && lastProgress < 90) {
                    seekBar.setProgress(80);
                    playConfig.playTimeout = 25;
                } else {
                    seekBar.setProgress(100);
                    playConfig.playTimeout = 30;
                }

                AnalyticsHelper.logEventWithParam(getContext(), "voc_play_config_play_timeout",
                        "time_key", String.valueOf(playConfig.playTimeout));
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The style applies to the dialog itself; the window's size, position and background are
        // set later in onStart.
        Dialog dialog = new Dialog(getActivity(), R.style.vo_config_dialog);

        // 隐藏标题
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** 设置是否可以取消，会影响是否可以点击外部区域取消对话框 */
        dialog.setCancelable(true);
        /** 设置点击外部区域，是否可以取消对话框 */
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, so these window settings are applied again whenever
        // the dialog comes back to the foreground.
        Window dialogWindow = getDialog().getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4d000000")));
            // topSpace leaves a 48.5dp band plus the status bar uncovered at the top. For example,
            // if dpToPx gives 97 px and the status bar is 50 px, the window starts 147 px down.
            int topSpace = (int) DeviceUtils.dpToPx(getActivity(), 48.5f)
                    + DeviceUtils.getStatusBarHeight(getActivity());
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.TOP;
            lp.y = topSpace;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
            lp.windowAnimations = R.style.vo_config_anim;
            dialogWindow.setAttributes(lp);

            // This call replaces the MATCH_PARENT height set above, so the window ends at the
            // screen bottom. For example, with a 1920 px screen and a topSpace of 147, the height
            // is 1773 px.
            dialogWindow.setLayout(ToastUtils.getScreenWidth(getActivity()),
                    ToastUtils.getScreenHeight(getActivity()) - topSpace);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when onCreateView closed a restored dialog without binding.
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    /**
     * Must be called before the dialog is shown, and a null config throws NullPointerException
     * here. The controls edit the object that clone() returns, and onConfigDismissed hands that
     * same object back.
     */
    public void setPlayConfig(VocabularyPlayConfig config) {
        this.playConfig = config.clone();
    }

    public void setListener(ConfigChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Runs however the dialog closes: an outside tap, back, the bottom view or the category
     * button. The listener gets the held config even when nothing changed, or null if
     * setPlayConfig was never called.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (listener != null) {
            listener.onConfigDismissed(playConfig);
        }
    }

    @OnClick(R.id.btn_choose_category)
    public void onClickChooseCategory() {
        // The listener hears onChooseCategory before dismiss, so it runs ahead of
        // onConfigDismissed.
        if (listener != null) {
            listener.onChooseCategory();
        }
        dismiss();
    }

    @OnClick(R.id.toggle_config_mute)
    public void onClickMute() {
        // ToggleButton flips its checked state before the click is delivered, so isChecked here is
        // already the new state; checked stores 1.
        playConfig.playVolume = mMuteToggleButton.isChecked() ? 1 : 0;
    }

    @OnClick(R.id.toggle_config_auto)
    public void onClickPlayMode() {
        // Checked stores 0 and unchecked stores 1, the reverse of the mute mapping.
        playConfig.playMode = mPlayModeToggleButton.isChecked() ? 0 : 1;
    }

    @OnClick(R.id.btn_en_voice)
    public void onClickWordEn() {
        // Unlike updateViews, the click handlers also turn the selected side's text white, undoing
        // the gray left by an earlier switch.
        mTextEnVoice.setBackgroundResource(R.drawable.circle_left_corner_layout);
        clearBackground(mTextUsVoice);
        mTextEnVoice.setTextColor(getResources().getColor(R.color.white));
        mTextUsVoice.setTextColor(getResources().getColor(R.color.text_gray_999999));
        playConfig.wordVoiceAccent = 0;
    }

    @OnClick(R.id.btn_us_voice)
    public void onClickWordUs() {
        mTextUsVoice.setBackgroundResource(R.drawable.circle_right_corner_layout);
        clearBackground(mTextEnVoice);
        mTextEnVoice.setTextColor(getResources().getColor(R.color.text_gray_999999));
        mTextUsVoice.setTextColor(getResources().getColor(R.color.white));
        playConfig.wordVoiceAccent = 1;

        AnalyticsHelper.logEvent(getContext(), "voc_play_config_us");
    }

    @OnClick(R.id.btn_order_line)
    public void onClickOrderLine() {
        mTextOrderLine.setBackgroundResource(R.drawable.circle_left_corner_layout);
        clearBackground(mTextOrderRandom);
        mTextOrderLine.setTextColor(getResources().getColor(R.color.white));
        mTextOrderRandom.setTextColor(getResources().getColor(R.color.text_gray_999999));
        playConfig.playOrderMode = 0;
    }

    @OnClick(R.id.btn_order_random)
    public void onClickOrderRandom() {
        mTextOrderRandom.setBackgroundResource(R.drawable.circle_right_corner_layout);
        clearBackground(mTextOrderLine);
        mTextOrderLine.setTextColor(getResources().getColor(R.color.text_gray_999999));
        mTextOrderRandom.setTextColor(getResources().getColor(R.color.white));
        playConfig.playOrderMode = 1;

        AnalyticsHelper.logEvent(getContext(), "voc_play_config_random");
    }

    /**
     * Opens the schedule dialog on the same fragment manager, on top of this one, which stays
     * open. Does nothing while the fragment has no manager.
     */
    @OnClick(R.id.btn_more_config)
    public void onClickConfigMore() {
        if (getFragmentManager() != null) {
            VocabularyPlayScheduleDialog dialog = new VocabularyPlayScheduleDialog();
            dialog.lockCategory();
            dialog.show(getFragmentManager(), "voc_schedule_dialog");
        }
    }

    @OnClick(R.id.bottom_view)
    public void onClickBottomView() {
        // Tapping the area below the panel closes the dialog, which triggers onDismiss and returns
        // the config.
        dismiss();
    }

    /**
     * Maps a live drag position to the label using the same edges as the snap: 0..11 → 1, 12..36 →
     * 2, 37..61 → 3, 62..81 → 4, and 82 and above → 5.
     */
    private void updateRepeatCountText(int progress) {
        if (progress >= 0 && progress < 12) {
            mRepeatCount.setText("1");
        } else if (progress >= 12 && progress < 37) {
            mRepeatCount.setText("2");
        } else if (progress >= 37 && progress < 62) {
            mRepeatCount.setText("3");
        } else if (progress >= 62 && progress < 82) {
            mRepeatCount.setText("4");
        } else {
            mRepeatCount.setText("5");
        }
    }

    /**
     * Reverse of the snap: counts 1..4 go to 25·(n−1), and any other value, including 0, puts the
     * thumb at 100.
     */
    private void updateRepeatCountSeekBar(int count) {
        if (count == 1) {
            mRepeatCountSeekBar.setProgress(0);
        } else if (count == 2) {
            mRepeatCountSeekBar.setProgress(25);
        } else if (count == 3) {
            mRepeatCountSeekBar.setProgress(50);
        } else if (count == 4) {
            mRepeatCountSeekBar.setProgress(75);
        } else {
            mRepeatCountSeekBar.setProgress(100);
        }
    }

    /**
     * Edges at 10, 30, 50, 70 and 90 split the range into six labels from 5 to 30 minutes; for
     * example, progress 95 shows 30.
     */
    private void updateTimeoutText(int progress) {
        if (progress >= 0 && progress < 10) {
            mPlayTimeout.setText("5分钟");
        } else if (progress >= 10 && progress < 30) {
            mPlayTimeout.setText("10分钟");
        } else if (progress >= 30 && progress < 50) {
            mPlayTimeout.setText("15分钟");
        } else if (progress >= 50 && progress < 70) {
            mPlayTimeout.setText("20分钟");
        } else if (progress >= 70 && progress < 90) {
            mPlayTimeout.setText("25分钟");
        } else {
            mPlayTimeout.setText("30分钟");
        }
    }

    /**
     * Minutes 5..25 map to (minute−5)·4, for example 15 to 40; any other value, 30 included, goes
     * to 100.
     */
    private void updateTimeoutSeekBar(int minute) {
        if (minute == 5) {
            mPlayTimeoutSeekBar.setProgress(0);
        } else if (minute == 10) {
            mPlayTimeoutSeekBar.setProgress(20);
        } else if (minute == 15) {
            mPlayTimeoutSeekBar.setProgress(40);
        } else if (minute == 20) {
            mPlayTimeoutSeekBar.setProgress(60);
        } else if (minute == 25) {
            mPlayTimeoutSeekBar.setProgress(80);
        } else {
            mPlayTimeoutSeekBar.setProgress(100);
        }
    }

    /**
     * setBackground exists only from API 16 (Jelly Bean). Older devices use setBackgroundDrawable,
     * which is deprecated, and the annotation silences that warning.
     */
    @SuppressWarnings("deprecation")
    private void clearBackground(TextView textView) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            textView.setBackgroundDrawable(null);
        } else {
            textView.setBackground(null);
        }
    }

}
