/*
 * Wraps a plain Dialog in which the user picks an hour and a minute on two wheels, shown full
 * width at the bottom of the screen. The constructor sets the layout, and bindViews fills the
 * wheels with 24 hour labels and 60 minute labels. setSelectedHour and setSelectedMinute store
 * wheel indices that show() applies each time it opens the dialog. OK passes the chosen label
 * strings to OnTimeSelectedListener and cancel calls only the cancel listener; neither button
 * closes the dialog, so callers must call dismiss().
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.rentalia.yingyuword.R;

import java.util.LinkedList;
import java.util.List;

/**
 * @Description: 学习时间选择对话框
 */
public class StudyTimeDialog implements View.OnClickListener {

    private Dialog dialog;
    private Context context;
    private TextView cancelButton;
    private TextView okButton;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    private OnTimeSelectedListener timeSelectedListener;
    private List<String> hourItems;
    private List<String> minuteItems;
    private StringListWheelAdapter hourAdapter;
    private StringListWheelAdapter minuteAdapter;
    /**
     * These are wheel indices, not parsed times: index 7 selects the label "07" followed by the
     * unit text. Both stay 0 until the setters are called.
     */
    private int selectedHour;
    private int selectedMinute;
    private View.OnClickListener cancelListener;

    public void setOnTimeSelectedListener(OnTimeSelectedListener listener) {
        this.timeSelectedListener = listener;
    }

    public StudyTimeDialog(Context ctx) {
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.study_setting_time_dialog);

        context = ctx;
        bindViews();
    }

    /**
     * Receives the full labels, including the unit suffix from the string resources, not numeric
     * values.
     */
    public interface OnTimeSelectedListener {
        void onTimeSelected(String hour, String minute);
    }

    /**
     * Exposes a fixed list of labels to a WheelView.
     */
    private class StringListWheelAdapter implements WheelAdapter {

        private List<String> list;

        public StringListWheelAdapter(List<String> l) {
            list = l;
        }

        @Override
        public String getItem(int index) {
            // An out-of-range index returns null instead of throwing.
            if (index >= 0 && index < getItemCount()) {
                return list.get(index);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public int getMaxItemLength() {
            // Returns the character count of the longest label, or 0 for an empty list.
            int l = 0;
            for (String s : list) {
                if (s.length() > l) {
                    l = s.length();
                }
            }
            return l;
        }
    }


    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            // The indices are reapplied on every show, because bindViews ran in the constructor
            // while both were still 0.
            hourWheel.setCurrentItem(selectedHour);
            minuteWheel.setCurrentItem(selectedMinute);
            applyWindowLayout();
            dialog.show();
        }
    }

    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    public void setSelectedHour(int selectedHour) {
        this.selectedHour = selectedHour;
    }

    public void setSelectedMinute(int selectedMinute) {
        this.selectedMinute = selectedMinute;
    }

    private void bindViews() {
        cancelButton = (TextView) dialog.findViewById(R.id.study_setting_time_button_cancel);
        okButton = (TextView) dialog.findViewById(R.id.study_setting_time_button_ok);
        hourWheel = (WheelView) dialog.findViewById(R.id.study_setting_time_hour_whell_view);
        minuteWheel = (WheelView) dialog.findViewById(R.id.study_setting_time_minute_whell_view);

        // The text size and bold flag are written directly into the wheel fields before the
        // adapters are attached.
        hourWheel.textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_20sp);
        minuteWheel.textSize = context.getResources().getDimensionPixelSize(R.dimen.text_size_20sp);

        hourWheel.isTextBold = true;
        minuteWheel.isTextBold = true;

        hourItems = buildHourItems();
        minuteItems = buildMinuteItems();

        hourAdapter = new StringListWheelAdapter(hourItems);
        minuteAdapter = new StringListWheelAdapter(minuteItems);

        hourWheel.setAdapter(hourAdapter);
        hourWheel.setCurrentItem(selectedHour);
        minuteWheel.setAdapter(minuteAdapter);
        minuteWheel.setCurrentItem(selectedMinute);

        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    private LinkedList<String> buildHourItems() {
        LinkedList<String> items = new LinkedList<String>();
        String unitText = context.getResources().getString(R.string.time_hour_text);
        for (int i = 0; i < 24; i++) {
            // "%02d" zero-pads the number, so 5 becomes "05", and the unit text is appended to it.
            String temp = String.format("%02d", i) + unitText;
            items.add(temp);
        }
        return items;
    }

    private LinkedList<String> buildMinuteItems() {
        LinkedList<String> items = new LinkedList<String>();
        String unitText = context.getResources().getString(R.string.time_minute_text);
        for (int i = 0; i < 60; i++) {
            String temp = String.format("%02d", i) + unitText;
            items.add(temp);
        }
        return items;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    private void applyWindowLayout() {
        Window window = dialog.getWindow();
        // Clearing the decor padding lets the MATCH_PARENT width reach the screen edges.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.BOTTOM;
        wl.width = WindowManager.LayoutParams.MATCH_PARENT;
        wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
    }

    @Override
    public void onClick(View v) {
        // Neither branch dismisses the dialog; closing it is left to the listeners.
        if (v.equals(cancelButton)) {
            if (cancelListener != null) {
                cancelListener.onClick(v);
            }
        } else if (v.equals(okButton)) {
            if (timeSelectedListener != null) {
                // The wheels' current indices are looked up in the same lists that fed the
                // adapters, so they stay within 0–23 and 0–59 only while those lists are
                // unchanged.
                String hour = hourItems.get(hourWheel.getCurrentItem());
                String minute = minuteItems.get(minuteWheel.getCurrentItem());
                timeSelectedListener.onTimeSelected(hour, minute);
            }
        }
    }
}
