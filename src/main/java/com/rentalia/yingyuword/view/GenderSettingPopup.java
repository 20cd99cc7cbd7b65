/*
 * Shows a title-less gender chooser and reports the choice as 1 for male or 2 for female.
 * showWithGender looks up the two tappable rows and their images, highlights the current gender
 * and shows the dialog. A tap on either row updates the highlight, calls the listener and closes
 * the dialog.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;

import com.rentalia.yingyuword.R;

public class GenderSettingPopup implements OnCancelListener, OnClickListener{
	/**
	 * Called on every row tap without a null check, so it must be set before the user can tap.
	 */
	private OnGenderSelectedListener listener;
	private Dialog dialog;
	private Context context;
	private View maleView;
	private View femaleView;
	private ImageView maleImage;
	private ImageView femaleImage;
	
	public void setOnGenderSelectedListener(OnGenderSelectedListener listener){
		this.listener = listener;
	}
	/**
	 * <p>
	 * 配置对话框
	 * </p>
	 */
	public GenderSettingPopup(Context context){
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.gender_setting_popup);
		this.context = context;
	}
	/**
	 * <p>
	 * 显示对话框
	 * </p>
	 */
	public void showWithGender(int gender){
		maleView = dialog.findViewById(R.id.gender_male_id);
		femaleView = dialog.findViewById(R.id.gender_female_id);
		maleImage = (ImageView)dialog.findViewById(R.id.gender_male_image_id);
		femaleImage = (ImageView)dialog.findViewById(R.id.gender_female_image_id);
		maleView.setOnClickListener(this);
		femaleView.setOnClickListener(this);
		// Only 1 and 2 are highlighted; any other value shows neither option as selected.
		if(gender == 1){
			maleImage.setBackgroundResource(R.drawable.fontsize_bg_seleted);
		}else if(gender == 2){
			femaleImage.setBackgroundResource(R.drawable.fontsize_bg_seleted);
		}
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	/**
	 * 关闭对话框
	 * </p>
	 */
	public void dismiss(){
		dialog.dismiss();
	}
	
	/**
	 * 对话框按钮点击事件处理
	 * </p>
	 * 
	 * @param view
	 * 			被点击的按钮
	 */
	@Override
	public void onClick(View view) {
		if(view.equals(maleView)){
			// Both backgrounds are set, not just the chosen one, so the previous highlight is
			// cleared.
			maleImage.setBackgroundResource(R.drawable.fontsize_bg_seleted);
			femaleImage.setBackgroundResource(R.drawable.fontsize_bg);
			listener.onGenderSelected(1);
			dismiss();
	    }else if(view.equals(femaleView)){
	    	maleImage.setBackgroundResource(R.drawable.fontsize_bg);
	    	femaleImage.setBackgroundResource(R.drawable.fontsize_bg_seleted);
	    	listener.onGenderSelected(2);
	    	dismiss();
	    }  	
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		
	}
	
	public interface OnGenderSelectedListener{
		public void onGenderSelected(int gender);
	}
}
