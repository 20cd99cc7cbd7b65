/*
 * Shows a birth-date picker in a title-less dialog built from three WheelView columns for year,
 * month and day, and reports the chosen date as text. The caller sets listeners, then calls
 * showWithDate, which binds the layout's buttons and wheels and hands the start date to
 * setupWheels. setupWheels fills the wheels with NumericWheelAdapter ranges and attaches change
 * listeners that rebuild the day range whenever the year or month moves. Wheel positions are
 * indexes: the year counts from MIN_YEAR, the month from zero and the day from one less than the
 * day, and getSelectedDate turns them back into numbers when OK is tapped. Neither button closes
 * the dialog itself; the caller calls dismiss.
 */
package com.rentalia.yingyuword.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.ToastUtils;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class BirthDatePickerDialog implements OnCancelListener, OnClickListener{
	private Dialog dialog;
	private Context context;
	private WheelView yearWheel;
	private WheelView monthWheel;
	private WheelView dayWheel;
	private OnCancelListener cancelListener;
	private OnClickListener cancelClickListener;
	private Button cancelButton;
	private Button okButton;
	/**
	 * Chooses which wheels are used and how the date text is built: 0 and 1 use year, month and
	 * day, 2 uses the year wheel alone; the constructor sets 1.
	 */
	private int dateType;
	private OnBirthSelectedListener dateSelectedListener;
	/**
	 * Lowest year on the year wheel; wheel index 0 stands for this year, so every index-to-year
	 * conversion adds it.
	 */
	private static int MIN_YEAR = 1900; 
	/**
	 * Highest year, read once from the device clock when the class loads.
	 */
	private static int MAX_YEAR = Calendar.getInstance().get(Calendar.YEAR);
	
	/**
	 * <p>
	 * 配置对话框
	 * </p>
	 */
	public BirthDatePickerDialog(Context context){
		this.dialog = new Dialog(context);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(R.layout.birth_dialog);
		this.context = context;
		dateType = 1;
	}
	
	public void setCancelClickListener(OnClickListener listener){
		this.cancelClickListener = listener;
	}
	
	public void setOnDateSelectedListener(OnBirthSelectedListener listener){
		this.dateSelectedListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener){
		this.cancelListener = listener;
	}
		
	/**
	 * <p>
	 * 显示对话框
	 * </p>
	 */
	public void showWithDate(int year, int month, int day){
		// Views are looked up on each show, so onClick compares against the buttons found here,
		// and showWithDate must run before any click can arrive.
		cancelButton = (Button)this.dialog.findViewById(R.id.button_cancel);
		okButton = (Button)this.dialog.findViewById(R.id.button_ok);
		yearWheel = (WheelView) this.dialog.findViewById(R.id.birth_dialog_year);
		monthWheel = (WheelView) this.dialog.findViewById(R.id.birth_dialog_month);
		dayWheel = (WheelView) this.dialog.findViewById(R.id.birth_dialog_day);
		
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		dialog.setOnCancelListener(this);
		
		// Expects month as a zero-based index (0 for January) and day as a day of month starting
		// at 1, matching how setupWheels positions the wheels.
		setupWheels(year, month, day, 0, 0);
		
		this.dialog.show();
	}
	
	/**
	 * Preconditions: year between MIN_YEAR and MAX_YEAR, month 0 to 11, day at least 1, and the
	 * wheel fields already looked up, which showWithDate does first.
	 */
	public void setupWheels(int year, int month, int day, final int hour, final int minute) {	
		// Months with 31 and 30 days are kept as strings so that the wheel position plus one can
		// be found with contains; a month in neither list is February.
		final String[] month3DaysString = new String[]{"1", "3", "5", "7", "8", "10", "12"};
		final String[] month2DaysString = new String[]{"4", "6", "9", "11"};
		final List<String> month31List = Arrays.asList(month3DaysString);
		final List<String> month30List = Arrays.asList(month2DaysString);
		// Attached to the year wheel, so newValue is a year index: index 100 gives 2000, which is
		// divisible by 400 and yields a 29-day February, while 1900 is divisible by 100 but not by
		// 400 and yields 28.
		WheelView.OnWheelChangedListener dayChangedListener = new WheelView.OnWheelChangedListener() {	
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int yearNum = newValue + MIN_YEAR;

				if (month31List.contains(String.valueOf(monthWheel.getCurrentItem()+1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (month30List.contains(String.valueOf(monthWheel.getCurrentItem()+1))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else if ((yearNum%4 == 0 && yearNum%100 != 0) || yearNum%400 == 0) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};
		
		// Attached to the month wheel, so newValue is the zero-based month; only for February does
		// the year wheel's current year choose between 28 and 29 days.
		WheelView.OnWheelChangedListener monthChangedListener = new WheelView.OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				int monthNum = newValue + 1;
				if (month31List.contains(String.valueOf(monthNum))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
				} else if (month30List.contains(String.valueOf(monthNum))) {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
				} else if ((yearWheel.getCurrentItem()+MIN_YEAR)%4 == 0 && (yearWheel.getCurrentItem()+MIN_YEAR)%100 != 0 
						|| (yearWheel.getCurrentItem()+MIN_YEAR)%400 == 0){
					dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
				} else {
					dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
				}
			}
		};

		// Year-only layout: the month and day wheels are hidden and get no adapters or listeners.
		if(dateType == 2){
			dayWheel.setVisibility(View.GONE);
			monthWheel.setVisibility(View.GONE);
			yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
			yearWheel.setCyclic(true);
			yearWheel.setLabel("年");
			yearWheel.setCurrentItem(year-MIN_YEAR);
			
		} else if (dateType == 0) {	
			yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
			yearWheel.setCyclic(true);
			yearWheel.setLabel("年");
			yearWheel.setCurrentItem(year-MIN_YEAR);

			monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
			monthWheel.setCyclic(true);
			monthWheel.setLabel("月");
			monthWheel.setCurrentItem(month);

			dayWheel.setCyclic(true);
			int monthNum = month+1;
			if (month31List.contains(String.valueOf(monthNum))) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (month30List.contains(String.valueOf(monthNum))) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
			} else if (year%4 == 0 && year%100 != 0 || year%400 == 0) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
			}
			dayWheel.setLabel("日");
			dayWheel.setCurrentItem(day-1);

			// The listeners are attached after the start positions are set, so the setCurrentItem
			// calls above cannot reach them.
			yearWheel.addChangingListener(dayChangedListener);
			monthWheel.addChangingListener(monthChangedListener);
		} else if (dateType == 1) {
			yearWheel.setAdapter(new NumericWheelAdapter(MIN_YEAR, MAX_YEAR));
			yearWheel.setCyclic(true);
			yearWheel.setLabel("年");
			yearWheel.setCurrentItem(year-MIN_YEAR);

			monthWheel.setAdapter(new NumericWheelAdapter(1, 12));
			monthWheel.setCyclic(true);
			monthWheel.setLabel("月");
			monthWheel.setCurrentItem(month);

			dayWheel.setCyclic(true);
			int monthNum = month+1;
			if (month31List.contains(String.valueOf(monthNum))) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 31));
			} else if (month30List.contains(String.valueOf(monthNum))) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 30));
			} else if (year%4 == 0 && year%100 != 0 || year%400 == 0) {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 29));
			} else {
				dayWheel.setAdapter(new NumericWheelAdapter(1, 28));
			}
			dayWheel.setLabel("日");
			dayWheel.setCurrentItem(day-1);

			yearWheel.addChangingListener(dayChangedListener);
			monthWheel.addChangingListener(monthChangedListener);
		}
		// Text size is a share of the screen height with the integer division done first: for a
		// 1920-pixel screen in layout 1, 1920/100 is 19 and times 4 gives 76. The context must be
		// an Activity for the cast.
		int offset = 0;
		if(dateType == 0){
			offset = ToastUtils.getScreenHeight((Activity)context)/100*3;
		}else if(dateType == 1){
			offset = ToastUtils.getScreenHeight((Activity)context)/100*4;
		}else if(dateType == 2){
			offset = ToastUtils.getScreenHeight((Activity)context)/100*6;
		}
		dayWheel.textSize = offset;
		monthWheel.textSize = offset;
		yearWheel.textSize = offset;
	}

	/**
	 * Rebuilds the date from wheel indexes without zero padding: year index 100, month index 0 and
	 * day index 4 give "2000-1-5"; layout 0 adds a trailing space and layout 2 gives only the
	 * year.
	 */
	private String getSelectedDate(){
		StringBuffer sb = new StringBuffer();
		if(dateType == 1){
			sb.append(yearWheel.getCurrentItem()+MIN_YEAR).append("-")
			.append(monthWheel.getCurrentItem()+1).append("-")
			.append(dayWheel.getCurrentItem()+1);
		}else if(dateType == 0){
			sb.append(yearWheel.getCurrentItem()+MIN_YEAR).append("-")
			.append(monthWheel.getCurrentItem()+1).append("-")
			.append(dayWheel.getCurrentItem()+1).append(" ");
		}else if(dateType == 2){
			sb.append(yearWheel.getCurrentItem()+MIN_YEAR);
		}
		return sb.toString();
	}
	/**
	 * <p>
	 * 关闭对话框
	 * </p>
	 */
	public void dismiss(){
		this.dialog.dismiss();
	}
	
	/**
	 * <p>
	 * 对话框取消时触发
	 * </p>
	 * 
	 * @param dialog
	 * 			对话框实例
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if(this.cancelListener != null){
			this.cancelListener.onCancel(dialog);
		}
	}
	
	/**
	 * <p>
	 * 对话框按钮点击事件处理
	 * </p>
	 * 
	 * @param view
	 * 			被点击的按钮
	 */
	@Override
	public void onClick(View view) {
		// OK only reports the date and cancel only forwards the tap; with no listener set, the tap
		// does nothing.
		if(view.equals(this.cancelButton)){
			if(this.cancelClickListener != null){
				this.cancelClickListener.onClick(view);
			}
	    }else if(view.equals(this.okButton)){
	    	if(dateSelectedListener != null){
	    		this.dateSelectedListener.onDateSelected(view, getSelectedDate());
	    	}
	    }
	}
	
	
	public interface OnBirthSelectedListener{
		public void onDateSelected(View view, String date);
	}
	
	public interface OnWheelScrollListener {
		public void onScrollingStarted(WheelView wheel);	
		public void onScrollingFinished(WheelView wheel);
	}
	
}
