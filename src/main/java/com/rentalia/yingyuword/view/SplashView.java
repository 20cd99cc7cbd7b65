/*
 * Shows the regular launch screen and enters MainActivity only after three things have happened,
 * in any order: the 1800 ms timer has fired, setUpdateComplete(false) has been called, and
 * markReady has been called. Each of these entry points sets its own flag and then checks all
 * three, so whichever comes last performs the jump. setUpdateComplete(true) changes no flag, so
 * the screen stays. The failed texts, the updating row and the bottom image are changed in place
 * on the inflated layout. The host Context must be an Activity, since it is finished on leaving.
 */
package com.rentalia.yingyuword.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.MainActivity;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;

/**
 * 开屏界面
 */
public class SplashView extends LinearLayout {
    private static final int MSG_TIMER = 1;
    private static final int TIMER_DELAY_MS = 1800;

    private Context context;
    private LinearLayout updatingLayout;

    private TimerHandler delayHandler;

    /**
     * These three flags are only ever set, never cleared.
     */
    private boolean timerExpired;
    private boolean updateFailedFlag;
    private boolean readyFlag;

    private TextView failedPromptView;
    private TextView failedReasonView;
    private ImageView updateBottomSpec;


    public SplashView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }


    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public void setFailedPrompt(int promptRes) {
        // Applied at once, unlike the deferred texts of SplashGuildView.
        failedPromptView.setText(promptRes);
    }

    public void setFailedReason(int promptRes) {
        failedReasonView.setText(promptRes);
    }

    public void setIsUpdating(boolean updating) {
        if (updating) {
            updatingLayout.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the row's space, so the layout does not shift.
            updatingLayout.setVisibility(INVISIBLE);
        }
    }

    /**
     * 检测数据库更新是否失败
     */
    public void setUpdateComplete(boolean updateComplete) {
        if (!updateComplete) {
            updateFailedFlag = true;
            // Example: if markReady runs at 500 ms and the timer fires at 1800 ms, then this call
            // made at 2500 ms comes last and performs the jump.
            if (timerExpired && updateFailedFlag && readyFlag) {
                gotoMainActivity();
            }
        }
    }

    /**
     * 检测数据库更新
     */
    public void markReady() {
        readyFlag = true;
        if (timerExpired && updateFailedFlag && readyFlag) {
            // Only this path hides the view before the jump; if any flag is still unset, the view
            // is made visible and waits.
            this.setVisibility(GONE);
            gotoMainActivity();
        } else {
            this.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setFitsSystemWindows(boolean fitSystemWindows) {
        findViewById(R.id.splash_line).setFitsSystemWindows(fitSystemWindows);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.splash, this, true);
        updatingLayout = (LinearLayout) findViewById(R.id.linear_updating);
        failedPromptView = (TextView) findViewById(R.id.text_update_failed_prompt);
        failedReasonView = (TextView) findViewById(R.id.text_update_failed_reason);
        updateBottomSpec = (ImageView) findViewById(R.id.image_update_bottom_spec);
        applyChannelImage();
        delayHandler = new TimerHandler();
        // The timer starts at construction, so the 1800 ms run in parallel with whatever the host
        // does.
        delayHandler.sendEmptyMessageDelayed(MSG_TIMER, TIMER_DELAY_MS);
    }

    /**
     * 判断应用发布的平台来切换资源图片
     */
    private void applyChannelImage() {
        // Exact, case-sensitive matches only; an unmatched channel keeps the layout's image.
        String channel = DeviceUtils.getChannel(context);
        if (channel.equals("360")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_sf);
        } else if (channel.equals("360HD")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_hd);
        } else if (channel.equals("qq")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_qq_sf);
        } else if (channel.equals("wandoujiaHD")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_wandoujia_hd);
        } else if (channel.equals("91") || channel.equals("hiapkSF")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_91_hiapk_sf);
        } else if (channel.equals("baidu")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_baidu_sf);
        } else if (channel.equals("lenovo")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_sf);
        } else if (channel.equals("lenovoHD")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_hd);
        } else if (channel.equals("nearmeHD")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_nearme_hd);
        } else if (channel.equals("meizu")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_meizu_sf);
        } else if (channel.equals("taobao")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_sf);
        } else if (channel.equals("taobaoHD")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_hd);
        } else if (channel.equals("huawei")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_huaweisf);
        } else if (channel.equals("Hzhi")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_hzhi);
        } else if (channel.equals("sougou")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_sougou_sf);
        } else if (channel.equals("xiaomi")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_xiaomi_sf);
        } else if (channel.equals("samsung")) {
            updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_samsung_sf);
        }
    }

    private void gotoMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    private class TimerHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_TIMER:
                    // The flag is set before the joint check, so this call can be the one that
                    // completes it.
                    timerExpired = true;
                    if (timerExpired && updateFailedFlag && readyFlag) {
                        gotoMainActivity();
                    }
                    break;
                default:
                    DebugUtils.assertUnreachableWithCode(msg.what);
                    break;
            }
        }
    }

}
