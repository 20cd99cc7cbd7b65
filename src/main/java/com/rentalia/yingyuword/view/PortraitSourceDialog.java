/*
 * Asks whether a new portrait should come from the camera or the photo album, with a cancel
 * choice. show looks up the three option views and registers this object for their taps. onClick
 * tells the listener which one was picked and closes the dialog.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;

import com.rentalia.yingyuword.R;

public class PortraitSourceDialog implements OnClickListener{
	/**
	 * Called without a null check on every tap, so it must be set before show.
	 */
	private PortraitSourceListener listener;
	private Dialog dialog;
	private Context context;
	private View photographView;
	private View albumView;
	private View cancelView;
	
	public void setOnSourceSelectedListener(PortraitSourceListener listener){
		this.listener = listener;
	}
	/**
	 * <p>
	 * 配置对话框
	 * </p>
	 */
	public PortraitSourceDialog(Context context){
		dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.selete_update_portarit_type_popup);
		this.context = context;
	}
	/**
	 * <p>
	 * 显示对话框
	 * </p>
	 */
	public void show(){
		// Views are looked up on each show, so onClick compares against the latest lookup.
		photographView = dialog.findViewById(R.id.photograph);
		albumView = dialog.findViewById(R.id.from_album);
		cancelView = dialog.findViewById(R.id.cancel);
		
		photographView.setOnClickListener(this);
		albumView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		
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
		if(view.equals(photographView)){
			listener.onCameraSelected();
			dismiss();
	    }else if(view.equals(albumView)){
	    	listener.onAlbumSelected();
	    	dismiss();
	    }else if(view.equals(cancelView)){
	    	// Cancel closes the dialog before notifying, while the other two notify first and then
	    	// close.
	    	dismiss();
	    	listener.onCancelSelected();
	    }
	}
	
	public interface PortraitSourceListener{
		public void onCameraSelected();
		
		public void onAlbumSelected();
		
		public void onCancelSelected();
	}
}
