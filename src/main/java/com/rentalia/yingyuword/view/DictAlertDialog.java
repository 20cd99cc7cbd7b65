/*
 * Wraps a title-less Dialog as a message box with an optional cancel button and an optional OK
 * button. The setters only store text, colour, visibility and listeners in fields; show then looks
 * up the layout's views, applies the stored values and shows the dialog, so settings made after
 * show take effect only at the next show. Button taps go to onClick, which hands them to the
 * matching listener or, when none is set, closes the dialog. Back-key or outside cancels are
 * forwarded to the cancel listener.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rentalia.yingyuword.R;

public class DictAlertDialog implements OnCancelListener, OnClickListener{
	/**
	 * Message text placed in the content view, not in a window title.
	 */
	private String title;
	private String cancelButtonText;
	private String okButtonText;
	/**
	 * Zero means keep the layout's colour, so a fully transparent black cannot be chosen.
	 */
	private int textColor;
	private boolean showCancelButton = true;
	private boolean showOkButton = true;
	private TextView contentText;
	private Dialog dialog;
	private Context context;
	private Button cancelButton;
	private Button okButton;
	private View splitLine;
	private OnCancelListener cancelListener;
	private OnClickListener cancelClickListener;
	private OnClickListener okClickListener;
	
	/**
	 * <p>
	 * 配置对话框
	 * </p>
	 */
	public DictAlertDialog(Context context){
		this.dialog = new Dialog(context);
		this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.dialog.setContentView(R.layout.dialog_dict_alert);
		this.context = context;
	}
	
	public void setTitle(int titleId){
		this.title = this.context.getResources().getString(titleId);
	}
	
	public void setTitle(String title){
		this.title = title;
	}
	
	public void setTextColor(int color){
		this.textColor = color;
	}
	
	public void setCancelButtonText(int textId){
		this.cancelButtonText = this.context.getResources().getString(textId);
	}
	
	public void setCancelButtonText(String text){
		this.cancelButtonText = text;
	}
	
	public void setOkButtonText(int textId){
		this.okButtonText = this.context.getResources().getString(textId);
	}
	
	public void setOkButtonText(String text){
		this.okButtonText = text;
	}
	
	public void setShowCancelButton(boolean isShow){
		this.showCancelButton = isShow;
	}

	public void setShowOkButton(boolean isShow){
		this.showOkButton = isShow;
	}

	public void setCancelable(boolean cancelable){
		this.dialog.setCancelable(cancelable);
	}
	
	public void setCancelClickListener(OnClickListener listener){
		this.cancelClickListener = listener;
	}
	
	public void setOkClickListener(OnClickListener listener){
		this.okClickListener = listener;
	}

	public void setOnCancelListener(OnCancelListener listener){
		this.cancelListener = listener;
	}
	
	public boolean isShowing(){
		return dialog.isShowing();
	}
	
	/**
	 * <p>
	 * 显示对话框
	 * </p>
	 */
	public void show(){
		contentText = (TextView)this.dialog.findViewById(R.id.text_content);
		splitLine = (View)dialog.findViewById(R.id.image_split_line);
		cancelButton = (Button)dialog.findViewById(R.id.button_cancel);
		okButton = (Button)dialog.findViewById(R.id.button_ok);
		
		contentText.setText(title);
		// The split line is shown by default and hidden as soon as either button is hidden.
		splitLine.setVisibility(View.VISIBLE);
		if(this.textColor != 0){
			contentText.setTextColor(this.textColor);
		}
		if(showCancelButton){
			cancelButton.setText(cancelButtonText);
			cancelButton.setVisibility(View.VISIBLE);
		}else{
			splitLine.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		}
		if(showOkButton){
			okButton.setText(okButtonText);
			okButton.setVisibility(View.VISIBLE);
		}else{
			splitLine.setVisibility(View.GONE);
			okButton.setVisibility(View.GONE);
		}
		
		cancelButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		
		dialog.setOnCancelListener(this);
		
		// Any exception thrown by show is caught and dropped, so a failed show reports nothing to
		// the caller.
		try{
			this.dialog.show();
		}catch(Exception e){}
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
		// A set listener replaces the default dismiss, so that listener must close the dialog
		// itself if it should close.
		if(view.equals(this.cancelButton)){
			if(this.cancelClickListener != null){
				this.cancelClickListener.onClick(view);
			}else{
				dismiss();
			}
	    }else if(view.equals(this.okButton)){
	    	if(this.okClickListener != null){
	    		this.okClickListener.onClick(view);
	    	}else{
	    		dismiss();
	    	}
	    }  	
	}
	
}
