/*
 * Offers five share targets in a title-less dialog and passes the picked ShareUtil channel to a
 * listener. The views are found and bound in the constructor, so show only shows the dialog. Every
 * tap maps its view to a channel, notifies the listener if one is set and then closes the dialog.
 */
package com.rentalia.yingyuword.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.utils.ShareUtil;

public class ShareDialog implements OnClickListener{
	private Dialog dialog;
	private TextView weixinCircleView;
	private TextView weixinView;
	private TextView weiboView;
	private TextView qzoneView;
	private TextView qqView;
	private Context context;
	private OnShareListener listener;
	
	public ShareDialog(Context context){
		this.context = context;
		dialog = new Dialog(this.context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.share_dialog);
		weixinCircleView = (TextView)dialog.findViewById(R.id.relative_weixin_circle);
		weixinView = (TextView)dialog.findViewById(R.id.relative_weixin);
		weiboView = (TextView)dialog.findViewById(R.id.relative_sina_weibo);
		qzoneView = (TextView)dialog.findViewById(R.id.relative_qzone);
		qqView = (TextView)dialog.findViewById(R.id.relative_qq);
		
		weixinCircleView.setOnClickListener(this);
		weixinView.setOnClickListener(this);
		weiboView.setOnClickListener(this);
		qzoneView.setOnClickListener(this);
		qqView.setOnClickListener(this);
	}
	
	public void show(){
		dialog.show();
	}
	
	public void dismiss(){
		dialog.dismiss();
	}
	
	public void setOnShareListener(OnShareListener listener){
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// Starts as WEIXIN_CIRCLE, so a view matching none of the five branches would be reported
		// as that channel; only the five views are registered, so each tap takes one branch.
		ShareUtil.ShareChannel channel = ShareUtil.ShareChannel.WEIXIN_CIRCLE;
		if(v.equals(weixinCircleView)){
			channel = ShareUtil.ShareChannel.WEIXIN_CIRCLE;
		}else if(v.equals(weixinView)){
			channel = ShareUtil.ShareChannel.WEIXIN;
		}else if(v.equals(weiboView)){
			channel = ShareUtil.ShareChannel.SINA;
		}else if(v.equals(qzoneView)){
			channel = ShareUtil.ShareChannel.QZONE;
		}else if(v.equals(qqView)){
			channel = ShareUtil.ShareChannel.QQ;
		}
		if(listener != null){
			listener.onPlatformSelected(channel);
		}
		// Closes even without a listener, so a tap always ends the dialog.
		dismiss();
	}
	
	public interface OnShareListener{
		public void onPlatformSelected(ShareUtil.ShareChannel channel);
	}
}
