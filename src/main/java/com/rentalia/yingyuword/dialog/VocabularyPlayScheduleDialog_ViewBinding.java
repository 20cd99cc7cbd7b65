/*
 * Connects the dialog's fields and click handlers to the inflated layout, and later disconnects
 * them. The constructor looks up every required view by id, assigns it to the target's public
 * fields, and installs click listeners that forward to onClickStart, onClickSelectCategory and
 * onClickSchedule. It also keeps the clicked views so that unbind can remove their listeners.
 * unbind nulls all of those references, and it can be called only once.
 */
package com.rentalia.yingyuword.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.rentalia.yingyuword.R;

public class VocabularyPlayScheduleDialog_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind is detected.
     */
    private VocabularyPlayScheduleDialog target;

    /**
     * Kept only so unbind can remove the click listeners attached to these views.
     */
    private View startButtonView;
    private View selectCategoryView;
    private View scheduleTimeView;

    @UiThread
    public VocabularyPlayScheduleDialog_ViewBinding(final VocabularyPlayScheduleDialog target, View source) {
        this.target = target;

        View view;
        // Each lookup requires the view to be in the layout. The description string names the
        // field or method in the error raised when the id is missing.
        target.mCategoryText = Utils.findRequiredViewAsType(source, R.id.category_text, "field 'mCategoryText'", TextView.class);
        target.mCategoryChangeText = Utils.findRequiredView(source, R.id.category_change_text, "field 'mCategoryChangeText'");
        target.mCategoryChangeArrowImg = Utils.findRequiredView(source, R.id.category_change_arrow_img, "field 'mCategoryChangeArrowImg'");
        target.mWordLoadingView = Utils.findRequiredViewAsType(source, R.id.word_loading_view, "field 'mWordLoadingView'", ImageView.class);
        target.mCategoryFinishText = Utils.findRequiredViewAsType(source, R.id.category_finish_text, "field 'mCategoryFinishText'", TextView.class);
        target.mCategoryStudyCountText = Utils.findRequiredViewAsType(source, R.id.category_study_count_text, "field 'mCategoryStudyCountText'", TextView.class);
        target.mStudyCountSeekBar = Utils.findRequiredViewAsType(source, R.id.study_count_seekbar, "field 'mStudyCountSeekBar'", SeekBar.class);
        target.mScheduleTimeText = Utils.findRequiredViewAsType(source, R.id.schedule_time_text, "field 'mScheduleTimeText'", TextView.class);
        target.mScheduleTimeToggleButton = Utils.findRequiredViewAsType(source, R.id.schedule_time_togglebutton, "field 'mScheduleTimeToggleButton'", ToggleButton.class);
        // The start button is found once and used twice, as the mBtnStart field and as the click
        // source for onClickStart.
        view = Utils.findRequiredView(source, R.id.btn_start, "field 'mBtnStart' and method 'onClickStart'");
        target.mBtnStart = Utils.castView(view, R.id.btn_start, "field 'mBtnStart'", TextView.class);
        startButtonView = view;
        // DebouncingOnClickListener drops clicks that arrive right after another, so a double tap
        // does not start two activities.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickStart();
            }
        });
        // Nothing keeps this view in a field; it is looked up only for its click handler.
        view = Utils.findRequiredView(source, R.id.btn_select_category, "method 'onClickSelectCategory'");
        selectCategoryView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSelectCategory();
            }
        });
        view = Utils.findRequiredView(source, R.id.schedule_time_view, "method 'onClickSchedule'");
        scheduleTimeView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickSchedule();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        VocabularyPlayScheduleDialog target = this.target;
        // A second call fails because target was cleared on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mCategoryText = null;
        target.mCategoryChangeText = null;
        target.mCategoryChangeArrowImg = null;
        target.mWordLoadingView = null;
        target.mCategoryFinishText = null;
        target.mCategoryStudyCountText = null;
        target.mStudyCountSeekBar = null;
        target.mScheduleTimeText = null;
        target.mScheduleTimeToggleButton = null;
        target.mBtnStart = null;

        // Removing the listeners stops the kept views from holding the anonymous listeners, which
        // hold the dialog.
        startButtonView.setOnClickListener(null);
        startButtonView = null;
        selectCategoryView.setOnClickListener(null);
        selectCategoryView = null;
        scheduleTimeView.setOnClickListener(null);
        scheduleTimeView = null;
    }
}
