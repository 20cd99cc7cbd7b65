/*
 * Builds a bottom-anchored dialog for setting up vocabulary playback: a daily word count picked on
 * a seek bar, a category loaded from the server, and an optional daily reminder alarm at a chosen
 * time. setupControls reads the stored word count, schedule hour and minute and switch state, then
 * wires the listeners. onViewCreated depends on that having run, because enableSchedule uses the
 * hour and minute fields it fills. The server response sets categoryId and the category's total
 * wordCount, and showDayPlan combines that total with the daily count to show how many days the
 * category takes. Every alarm is registered and cancelled through the same broadcast
 * PendingIntent, so a new schedule always replaces the last one.
 */
package com.rentalia.yingyuword.dialog;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.VocabularyCategoryActivity;
import com.rentalia.yingyuword.activity.VocabularyPlayActivity;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryLoopResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.StudyRemindReceiver;
import com.rentalia.yingyuword.view.StudyTimeDialog;

import java.util.Calendar;

public class VocabularyPlayScheduleDialog extends DialogFragment {

    @BindView(R.id.category_text)
    public TextView mCategoryText;
    @BindView(R.id.category_change_text)
    public View mCategoryChangeText;
    @BindView(R.id.category_change_arrow_img)
    public View mCategoryChangeArrowImg;
    @BindView(R.id.word_loading_view)
    public ImageView mWordLoadingView;
    @BindView(R.id.category_finish_text)
    public TextView mCategoryFinishText;
    @BindView(R.id.category_study_count_text)
    public TextView mCategoryStudyCountText;
    @BindView(R.id.study_count_seekbar)
    public SeekBar mStudyCountSeekBar;
    @BindView(R.id.schedule_time_text)
    public TextView mScheduleTimeText;
    @BindView(R.id.schedule_time_togglebutton)
    public ToggleButton mScheduleTimeToggleButton;
    @BindView(R.id.btn_start)
    public TextView mBtnStart;

    /**
     * Set in onCreateView and released in onDestroyView, which nulls every bound view field.
     */
    private Unbinder unbinder;

    /**
     * Taken lazily from the loading image's background the first time the animation starts, then
     * reused for both start and stop.
     */
    private AnimationDrawable loadingAnimation;
    private StudyTimeDialog timePickerDialog;
    /**
     * Kept so onDestroyView can dispose the pending request and its callbacks never touch views
     * that are already unbound.
     */
    private Disposable categoryRequest;

    /**
     * Reminder time, read from SettingStore in setupControls and changed by the time picker; every
     * alarm call reads these two fields.
     */
    private int hour;
    private int minute;

    private String categoryName;
    /**
     * Total words in the loaded category, or 0 until a successful response arrives, in which case
     * showDayPlan shows 0 days.
     */
    private int wordCount;
    private int categoryId;
    private boolean categoryLocked;

    /**
     * Has to be called before the view is created, because onViewCreated reads the flag only once.
     */
    public void lockCategory() {
        categoryLocked = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_voc_play_scheduel, container, false);
        unbinder = ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupControls();

        // A locked dialog shows fixed text, hides the controls for changing category and the start
        // button, and later ignores the category names in the response.
        if (categoryLocked) {
            mCategoryText.setVisibility(View.VISIBLE);
            mCategoryChangeText.setVisibility(View.INVISIBLE);
            mCategoryChangeArrowImg.setVisibility(View.INVISIBLE);
            mCategoryText.setText(R.string.vocabulary_config_more);
            mBtnStart.setVisibility(View.GONE);
        } else {
            startLoadingAnimation();
            mCategoryText.setVisibility(View.INVISIBLE);
        }

        // The category is requested in both modes, because categoryId and wordCount drive the day
        // estimate either way.
        loadCategory();
        // Re-registers the stored alarm only if the switch was saved as on and notifications are
        // still allowed.
        if (SettingStore.isVocScheduleOpen(getActivity()) &&
                NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
            enableSchedule();
        }
    }

    private void setupControls() {
        // Progress is set directly from the stored count, so a stored 30 puts the thumb at 30 and
        // the label shows 30.
        int wordCount = GuideStateUtils.getDayWordCount(getActivity());
        mCategoryStudyCountText.setText(String.valueOf(wordCount));
        showDayPlan(wordCount);

        mStudyCountSeekBar.setProgress(wordCount);
        mStudyCountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest progress the user set, so that the snap on release uses the
            // position the user actually reached.
            private int lastProgress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Changes made in code, including the setProgress call on release, are ignored
                // here. Only the user's drags update the label.
                if (b) {
                    this.lastProgress = i;
                    showDayPlan(i);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps to the nearest multiple of ten between 10 and 100, using the same bands as
                // showDayPlan. For example, a release at 37 gives 40, at 14 gives 10, and at 96
                // gives 100.
                if (lastProgress >= 0 && lastProgress < 15) {
                    lastProgress = 10;
                } else if (lastProgress >= 15 && lastProgress < 25) {
                    lastProgress = 20;
                } else if (lastProgress >= 25 && lastProgress < 35) {
                    lastProgress = 30;
                } else if (lastProgress >= 35 && lastProgress < 45) {
                    lastProgress = 40;
                } else if (lastProgress >= 45 && lastProgress < 55) {
                    lastProgress = 50;
                } else if (lastProgress >= 55 && lastProgress < 65) {
                    lastProgress = 60;
                } else if (lastProgress >= 65 && lastProgress < 75) {
                    lastProgress = 70;
                } else if (lastProgress >= 75 && lastProgress < 85) {
                    lastProgress = 80;
                } else if (lastProgress >= 85 && lastProgress < 95) {
                    lastProgress = 90;
                } else {
                    lastProgress = 100;
                }
                seekBar.setProgress(lastProgress);

                // The snapped value is stored, and a local broadcast tells other screens that the
                // daily count changed.
                GuideStateUtils.setDayWordCount(getActivity(), lastProgress);
                Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_voc_day_study_word_count_changed");
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
                broadcastManager.sendBroadcast(intent);

                AnalyticsHelper.logEventWithParam(getContext(), "voc_play_config_day_word_count",
                        "count_key", String.valueOf(lastProgress));
            }
        });

        boolean isOpen = SettingStore.isVocScheduleOpen(getActivity()) &&
                NotificationManagerCompat.from(getActivity()).areNotificationsEnabled();
        mScheduleTimeToggleButton.setChecked(isOpen);
        mScheduleTimeToggleButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // isChecked already holds the new state at this point, so the checked branch
                // handles the user switching the reminder on.
                if (mScheduleTimeToggleButton.isChecked()) {
                    AnalyticsHelper.logEvent(getContext(), "voc_play_config_schedule_button_click");

                    // Without notification permission the switch flips back, nothing is stored,
                    // and the system settings screen opens instead.
                    if (!NotificationManagerCompat.from(getActivity()).areNotificationsEnabled()) {
                        ToastUtils.showLongToastResId(getActivity(), R.string.study_setting_remind_notification_open);
                        mScheduleTimeToggleButton.setChecked(false);

                        DeviceUtils.openNotificationSettings(getActivity());
                        return;
                    }

                    //开启定时
                    cancelRemindAlarm();
                    SettingStore.setVocScheduleOpen(getActivity(), true);
                    scheduleRemindAlarm(hour, minute);
                } else {
                    AnalyticsHelper.logEvent(getContext(), "voc_play_config_schedule_button_close_click");

                    //关闭定时提醒
                    SettingStore.setVocScheduleOpen(getActivity(), false);
                    cancelRemindAlarm();
                }
            }
        });
        hour = SettingStore.getVocScheduleHour(getActivity());
        minute = SettingStore.getVocScheduleMinute(getActivity());
        // Formats the time as two-digit hour and minute, so 8 and 5 show as "08:05".
        mScheduleTimeText.setText(String.format("%02d", hour) + ":"
                + String.format("%02d", minute));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Closing is allowed both with back and with a tap outside the dialog.
        Dialog dialog = new Dialog(getActivity(), R.style.dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window attributes are applied in onStart because the dialog window exists by then. The
        // result is a full-width panel at the bottom of the screen that is as tall as its content.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.BOTTOM;
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = R.style.vo_config_anim;
            window.setAttributes(params);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The request is disposed before unbinding, so a late response cannot write to views that
        // have been nulled.
        if (categoryRequest != null && !categoryRequest.isDisposed()) {
            categoryRequest.dispose();
        }

        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 10 matches onClickSelectCategory. The returned id only decides whether to
        // refresh; the category shown comes from a fresh server request.
        if (requestCode == 10 && resultCode == Activity.RESULT_OK && data != null) {
            int catelogId = data.getIntExtra("category_id", 0);
            if (catelogId <= 0) {
                return;
            }

            loadCategory();
        }
    }

    //分类选择
    @OnClick(R.id.btn_select_category)
    public void onClickSelectCategory() {
        Intent intent = new Intent(getActivity(), VocabularyCategoryActivity.class);
        intent.putExtra("from",1);
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(intent, 10);
    }

    //开始
    @OnClick(R.id.btn_start)
    public void onClickStart() {
        // Clears the suspended flag before starting playback.
        GuideStateUtils.setScheduleSuspended(getActivity(), false);

        Intent intent = new Intent(getActivity(), VocabularyPlayActivity.class);
        // Id and name are added only once the server has supplied them; otherwise the play screen
        // gets neither extra.
        if (categoryId > 0) {
            intent.putExtra("category_id", categoryId);
        }

        if (!TextUtils.isEmpty(categoryName)) {
            intent.putExtra("category_name", categoryName);
        }

        startActivity(intent);
        dismiss();
    }

    //定时时间
    @OnClick(R.id.schedule_time_view)
    public void onClickSchedule() {
        showTimePicker();
    }

    private void loadCategory() {
        // Both callbacks stop the loading animation and show the category text, so a failed
        // request still leaves the dialog usable.
        categoryRequest = ApiClient.getInstance(getActivity())
                .getService(YingyuApi.class)
                .getDefaultCatelog().compose(RxSchedulers.<MineStudyCategoryLoopResp>getSingleTransformer())
                .subscribe(new Consumer<MineStudyCategoryLoopResp>() {
                    @Override
                    public void accept(MineStudyCategoryLoopResp resp) throws Exception {
                        stopLoadingAnimation();

                        mCategoryText.setVisibility(View.VISIBLE);
                        // A status other than 200, or missing data, leaves the earlier categoryId,
                        // wordCount and name unchanged.
                        if (resp.getStatus() != 200 || resp.getData() == null) {
                            return;
                        }

                        categoryId = resp.getData().getCatelogId();
                        wordCount = resp.getData().getWordCount();
                        // The day estimate is recomputed from the stored daily count and the new
                        // category total.
                        int wordCount = GuideStateUtils.getDayWordCount(getActivity());
                        showDayPlan(wordCount);

                        if (!categoryLocked && resp.getData().getCategoryNames() != null) {
                            mCategoryText.setSelected(true);

                            StringBuilder builder = new StringBuilder();
                            // Names are joined with no separator, so ["A", "B"] gives "AB".
                            for (String name : resp.getData().getCategoryNames()) {
                                builder.append(name);
                            }
                            categoryName = builder.toString();
                            mCategoryText.setText(categoryName);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        stopLoadingAnimation();

                        mCategoryText.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Maps a progress value to the displayed daily count using the same ten-step bands as the seek
     * bar release. The number of days is then found by rounding up. For example, a total of 125
     * words at a count of 30 gives 125 / 30 = 4 with remainder 5, so 5 days. showNum is never
     * below 10, so the division cannot be by zero.
     */
    private void showDayPlan(int seekBarProgress) {
        int showNum = 0;
        if (seekBarProgress >= 0 && seekBarProgress < 15) {
            showNum = 10;
        } else if (seekBarProgress >= 15 && seekBarProgress < 25) {
            showNum = 20;
        } else if (seekBarProgress >= 25 && seekBarProgress < 35) {
            showNum = 30;
        } else if (seekBarProgress >= 35 && seekBarProgress < 45) {
            showNum = 40;
        } else if (seekBarProgress >= 45 && seekBarProgress < 55) {
            showNum = 50;
        } else if (seekBarProgress >= 55 && seekBarProgress < 65) {
            showNum = 60;
        } else if (seekBarProgress >= 65 && seekBarProgress < 75) {
            showNum = 70;
        } else if (seekBarProgress >= 75 && seekBarProgress < 85) {
            showNum = 80;
        } else if (seekBarProgress >= 85 && seekBarProgress < 95) {
            showNum = 90;
        } else {
            showNum = 100;
        }

        mCategoryStudyCountText.setText(String.valueOf(showNum));
        int day = wordCount / showNum;
        if (wordCount % showNum != 0) {
            day += 1;
        }

        String finishText = String.format(getString(R.string.vocabulary_category_day_word_count_1), day);
        mCategoryFinishText.setText(finishText);
    }

    /**
     * Uses the hour and minute already loaded by setupControls, and turns the switch on without
     * firing its click listener.
     */
    private void enableSchedule() {
        //开启定时
        cancelRemindAlarm();
        scheduleRemindAlarm(hour, minute);

        SettingStore.setVocScheduleOpen(getActivity(), true);
        mScheduleTimeToggleButton.setChecked(true);
    }

    private void showTimePicker() {
        // Any picker still showing is closed before a new one replaces the reference.
        if (timePickerDialog != null && timePickerDialog.isShowing()) {
            timePickerDialog.dismiss();
        }

        timePickerDialog = new StudyTimeDialog(getContext());
        timePickerDialog.setOnTimeSelectedListener(new StudyTimeDialog.OnTimeSelectedListener() {
            @Override
            public void onTimeSelected(String selectedHour, String selectedMinute) {
                // Only strings of exactly three characters are accepted, and their first two
                // characters are parsed as the number. A value starting with "08" gives 8.
                if (selectedHour.length() != 3 || selectedMinute.length() != 3) {
                    return;
                }
                hour = Integer.parseInt( selectedHour.substring(0, 2));
                minute = Integer.parseInt(selectedMinute.substring(0, 2));
                SettingStore.setVocScheduleHour(getActivity(), hour);
                SettingStore.setVocScheduleMinute(getActivity(), minute);

                //开启定时
                if (NotificationManagerCompat.from(getActivity()).areNotificationsEnabled() &&
                        SettingStore.isVocScheduleOpen(getActivity())) {
                    cancelRemindAlarm();
                    scheduleRemindAlarm(hour, minute);
                }
                mScheduleTimeText.setText(String.format("%02d", hour) + ":"
                        + String.format("%02d", minute));
                timePickerDialog.dismiss();
            }
        });
        timePickerDialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timePickerDialog.dismiss();
            }
        });
        // The picker opens on the current reminder time.
        timePickerDialog.setSelectedHour(hour);
        timePickerDialog.setSelectedMinute(minute);
        timePickerDialog.show();
    }

    /**
     * Builds the same component, request code 0 and flags as scheduleRemindAlarm, so the
     * PendingIntent matches and the cancel removes that alarm.
     */
    private void cancelRemindAlarm() {
        Intent intent = new Intent(getActivity(), StudyRemindReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
        am.cancel(sender);
    }

    private void scheduleRemindAlarm(int specificHourOfDay, int specificMinute) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, specificHourOfDay);
        calendar.set(Calendar.MINUTE, specificMinute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Intent intent = new Intent(getActivity(), StudyRemindReceiver.class);

        // A time already past today moves to tomorrow. At 21:00, a reminder for 08:30 is set for
        // 08:30 the next day.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        PendingIntent sender = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        // Any exception from the AlarmManager is caught here, so scheduling never crashes the
        // dialog.
        try {
            AlarmManager am = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
            // On API 23 and later, and on API 19 to 22, the alarm is exact and set once. Below API
            // 19 it repeats every day from the first trigger.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                am.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
            } else {
                am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        AlarmManager.INTERVAL_DAY, sender);
            }
        } catch (Exception ex) {
            //just catch exceptions
        }

    }

    /**
     * Needs the loading image's background to be an AnimationDrawable, because the cast fails
     * otherwise.
     */
    private void startLoadingAnimation() {
        mWordLoadingView.setVisibility(View.VISIBLE);

        if (loadingAnimation == null) {
            loadingAnimation = (AnimationDrawable) mWordLoadingView.getBackground();
        }
        loadingAnimation.start();
    }

    private void stopLoadingAnimation() {
        mWordLoadingView.setVisibility(View.GONE);

        if (loadingAnimation != null) {
            loadingAnimation.stop();
        }
    }
}
