/*
 * Shows a title-less loading dialog whose style depends on whether text is shown. The cancel flag
 * is stored and applied at each show, so setCancelable must come before show.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.rentalia.yingyuword.R;

public class LoadingDialog {
	private Dialog dialog;
	private Context context;
	private boolean cancelable;
	
	/**
	 * <p>
	 * 配置对话框
	 * </p>
	 */
	public LoadingDialog(Context context, boolean hasText){
		this.context = context;
		if(hasText){
			this.dialog = new Dialog(context, R.style.dialog);
		}else{   
			this.dialog = new Dialog(context, R.style.vo_config_dialog);  
		}
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(R.layout.loading_dialog);
	}
	
	public void setCancelable(boolean cancelable){
		this.cancelable = cancelable;
	}
	/**
	 * <p>
	 * 显示对话框
	 * </p>
	 */
	public void show(){
		this.dialog.setCancelable(this.cancelable);
		// Touches outside never close it, even when it is cancelable.
		this.dialog.setCanceledOnTouchOutside(false);
		this.dialog.show();
	}
	
	public boolean isShowing(){
		return this.dialog.isShowing();
	}
	/**
	 * <p>
	 * 关闭对话框
	 * </p>
	 */
	public void dismiss(){
		this.dialog.dismiss();
	}
}
