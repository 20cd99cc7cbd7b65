/*
 * Shows a first-launch sequence inside one layout: a logo screen for 1800 ms, then a three-page
 * guide in a ViewPager, then an updating screen, a failed screen or a jump to MainActivity. Every
 * screen change is a message to StateHandler, which toggles the visibility of the containers and
 * records the current mode in state. The host reports the outcome of its database check through
 * setUpdateComplete, supplies texts through setFailedPrompt and setFailedReason, and may call
 * retryUpdate. These calls set pendingEnterMain and updateDone, which the end-of-guide paths read
 * to pick the next screen. The host Context must be an Activity, because it is cast for the
 * density lookup, for finishing and for the transition animation.
 */
package com.rentalia.yingyuword.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.MainActivity;
import com.rentalia.yingyuword.utils.DebugUtils;
import com.rentalia.yingyuword.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 发版之后第一次启动对应的view
 * 两种启动一种启动展示引导界面 一种启动展示数据库更新界面
 */
public class SplashGuildView extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Message codes handled by StateHandler; each one switches to the screen of the matching MODE_
	 * value below.
	 */
	private static final int MSG_INIT = 1;
	private static final int MSG_SHOW_GUIDE = 2;
	private static final int MSG_SHOW_UPDATE = 3;
	private static final int MSG_SHOW_FAILED = 4;

	/**
	 * Values of state. Only StateHandler writes them, so state names the last screen whose message
	 * was handled, not one still queued.
	 */
	private static final int MODE_LOGO = 1;
	private static final int MODE_GUIDE = 2;
	private static final int MODE_UPDATE = 3;
	private static final int MODE_FAILED = 4;
	
	/**
	 * Time the logo screen stays up before MSG_SHOW_GUIDE is handled.
	 */
	private static final int DELAY_MS = 1800;
	/**
	 * Swipe distance in dp, converted to pixels once in initViews.
	 */
	private static final int SWIPE_DP = 6;

	private Context context;
	private ViewPager guidePager;
	private ImageView firstDot;
	private ImageView secondDot;
	private ImageView thirdDot;
	private List<View> guidePages;
	private StateHandler stateHandler;
	/**
	 * Set when the database check ended while the update screen was not showing; the end of the
	 * guide then goes straight to MainActivity.
	 */
	private boolean pendingEnterMain;
	/**
	 * Set by setUpdateComplete(true) and cleared by retryUpdate; when pendingEnterMain is false,
	 * this flag chooses the failed screen over the update screen.
	 */
	private boolean updateDone;
	private GuideAdapter guideAdapter;

	private LinearLayout delayContainer;
	private ImageView delayBottomSpec;
	/**
	 * Zero until set; StateHandler applies only values above zero, so otherwise the layout's own
	 * text stays.
	 */
	private int failedPromptRes;
	private int failedReasonRes;
	/**
	 * In pixels, derived from SWIPE_DP and the screen density.
	 */
	private float swipeThreshold;
	private int state;
	private RelativeLayout navigationLayout;
	private LinearLayout updateContainer;
	private LinearLayout updatingLayout;
	private TextView failedPromptView;
	private TextView failedReasonView;
	private ImageView updateBottomSpec;
	private Button enterButton;

	public SplashGuildView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public SplashGuildView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}



	@Override
	public void onClick(View v) {
		if (v.equals(enterButton)) {
			if (pendingEnterMain) {
				gotoMainActivity();
			} else if (updateDone) {
				stateHandler.sendEmptyMessage(MSG_SHOW_FAILED);
			} else {
				stateHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
			}
		}
	}

	/**
	 * 当检查到数据库更新失败的时候展示的提示
	 */
	public void setFailedPrompt(int promptRes) {
		// Only stored; the text is applied when MSG_SHOW_FAILED is handled, so a failed screen
		// already showing keeps its old text.
		this.failedPromptRes = promptRes;
	}

	/**
	 * 当检测数据库更新失败的时候展示的具体的原因
	 */
	public void setFailedReason(int reasonRes) {
		this.failedReasonRes = reasonRes;
	}

	/**
	 * 当数据库验证更新的时候 设置此标志位
	 */
	public void setUpdateComplete(boolean updateComplete) {
		// A true value leads to the failed screen and a false one to MainActivity, so true here
		// marks a failed check; on the update screen it is shown at once.
		if (updateComplete) {
			updateDone = true;
			// On any other screen only the flag is set, and the end of the guide picks the failed
			// screen later.
			if (state == MODE_UPDATE) {
				stateHandler.sendEmptyMessage(MSG_SHOW_FAILED);
			}
		} else {
			// On the logo, guide or failed screen the jump is deferred to the end of the guide; on
			// the update screen the activity is left at once.
			if (state != MODE_UPDATE) {
				pendingEnterMain = true;
			} else {
				gotoMainActivity();
			}
		}
	}

	/**
	 * 重试数据库验证更新
	 */
	public void retryUpdate() {
		updateDone = false;
		// Only the failed screen goes back to the update screen; elsewhere, clearing the flag just
		// changes what the end of the guide picks.
		if (state == MODE_FAILED) {
			stateHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
		}
	}

	@Override
	public void setFitsSystemWindows(boolean fitSystemWindows) {
		// Forwards the flag to the inner view splash_first_line instead of applying it to this
		// layout.
		findViewById(R.id.splash_first_line).setFitsSystemWindows(fitSystemWindows);
	}

	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with attachToRoot true, so the findViewById calls below search the inflated
		// children of this view.
		inflater.inflate(R.layout.splash_first, this, true);
		delayContainer = (LinearLayout) findViewById(R.id.linear_delay_container);
		delayBottomSpec = (ImageView) findViewById(R.id.image_delay_bottom_spec);
		navigationLayout = (RelativeLayout) findViewById(R.id.relative_navigation);
		guidePager = (ViewPager) findViewById(R.id.splash_viewpager_id);
		firstDot = (ImageView) findViewById(R.id.image_dot1);
		secondDot = (ImageView) findViewById(R.id.image_dot2);
		thirdDot = (ImageView) findViewById(R.id.image_dot3);
		updateContainer = (LinearLayout) findViewById(R.id.linear_update_container);
		updatingLayout = (LinearLayout) findViewById(R.id.linear_updating);
		failedPromptView = (TextView) findViewById(R.id.text_update_failed_prompt);
		failedReasonView = (TextView) findViewById(R.id.text_update_failed_reason);
		updateBottomSpec = (ImageView) findViewById(R.id.image_update_bottom_spec);

		// Needs both bottom images, so it must run after they are looked up.
		applyChannelImages();

		guidePager.addOnPageChangeListener(this);

		stateHandler = new StateHandler();
		// The Handler takes the Looper of the constructing thread, since none is passed, and
		// MSG_INIT is delivered on a later pass of that Looper, after construction returns.
		stateHandler.sendEmptyMessage(MSG_INIT);

		// The cast fails for a Context that is not an Activity. Example: with a density of 2.0 the
		// threshold is 6 × 2.0 = 12 pixels.
		swipeThreshold = SWIPE_DP * DeviceUtils.getDensity((Activity) context);
	}

	/**
	 * 判断渠道 切换图片
	 */
	private void applyChannelImages() {
		// An unmatched channel leaves the images set by the layout. Every match is exact except
		// the last one, which ignores case.
		String channel = DeviceUtils.getChannel(context);
		if (channel.equals("360")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_sf);
		} else if (channel.equals("360HD")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_hd);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_360_hd);
		} else if (channel.equals("qq")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_qq_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_qq_sf);
		} else if (channel.equals("wandoujiaHD")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_wandoujia_hd);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_wandoujia_hd);
		} else if (channel.equals("91") || channel.equals("hiapkSF")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_91_hiapk_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_91_hiapk_sf);
		} else if (channel.equals("baidu")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_baidu_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_baidu_sf);
		} else if (channel.equals("lenovo")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_sf);
		} else if (channel.equals("taobao")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_sf);
		} else if (channel.equals("lenovoHD")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_hd);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_lenovo_hd);
		} else if (channel.equals("nearmeHD")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_nearme_hd);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_nearme_hd);
		} else if (channel.equals("meizu")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_meizu_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_meizu_sf);
		} else if (channel.equals("taobaoHD")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_hd);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_taobao_hd);
		} else if (channel.equals("Hzhi")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_hzhi);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_hzhi);
		} else if (channel.equals("sougou")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_sougou_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_sougou_sf);
		} else if (channel.equals("xiaomi")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_xiaomi_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_xiaomi_sf);
		} else if (channel.equals("samsung")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_samsung_sf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_samsung_sf);
		} else if(channel.equalsIgnoreCase("huawei")) {
			delayBottomSpec.setImageResource(R.drawable.splash_bottom_spec_huaweisf);
			updateBottomSpec.setImageResource(R.drawable.splash_bottom_spec_huaweisf);
		}
	}

	/**
	 * 初始化游览页面数据
	 */
	private void initGuidePages() {
		// Three pages; onPageSelected and NextButtonListener rely on this count through positions
		// 0 to 2.
		int[] imgArray = new int[] { R.drawable.navigation_1, R.drawable.navigation_2, R.drawable.navigation_3 };
		guidePages = new ArrayList<View>(imgArray.length);
		for (int img : imgArray) {
			RelativeLayout relativeLayout = new RelativeLayout(context);
			relativeLayout.setBackgroundResource(img);
			guidePages.add(relativeLayout);
		}

		guideAdapter = new GuideAdapter();
		guidePager.setAdapter(guideAdapter);
		// The touch listener reads guideAdapter, so it is attached only after the adapter is set.
		guidePager.setOnTouchListener(new PageTouchListener());
	}



	@Override
	public void onPageScrollStateChanged(int position) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// The first two pages highlight their own dot; the last page hides all three dots.
		switch (position) {
		case 0:
			firstDot.setImageResource(R.drawable.navigation_dot_selected);
			secondDot.setImageResource(R.drawable.navigation_dot);
			thirdDot.setImageResource(R.drawable.navigation_dot);
			firstDot.setVisibility(View.VISIBLE);
			secondDot.setVisibility(View.VISIBLE);
			thirdDot.setVisibility(View.VISIBLE);
			break;
		case 1:
			firstDot.setImageResource(R.drawable.navigation_dot);
			secondDot.setImageResource(R.drawable.navigation_dot_selected);
			thirdDot.setImageResource(R.drawable.navigation_dot);
			firstDot.setVisibility(View.VISIBLE);
			secondDot.setVisibility(View.VISIBLE);
			thirdDot.setVisibility(View.VISIBLE);
			break;
		case 2:
			firstDot.setVisibility(View.INVISIBLE);
			secondDot.setVisibility(View.INVISIBLE);
			thirdDot.setVisibility(View.INVISIBLE);
			break;
		default:
			DebugUtils.assertUnreachableWithCode(position);
			break;
		}
	}

	private void gotoMainActivity() {
		Intent intent = new Intent(context, MainActivity.class);
		// CLEAR_TOP removes activities above an existing MainActivity in the task, and finishing
		// the host takes the splash screen off the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
		((Activity) context).finish();
	}

	private void finishGuide() {
		if (pendingEnterMain) {
			// The transition override comes right after the finish inside gotoMainActivity, so the
			// slide animation applies to this change of activity.
			gotoMainActivity();
			((Activity) context).overridePendingTransition(R.anim.push_left_in_first, R.anim.push_left_out_first);
		} else {
			if (updateDone) {
				stateHandler.sendEmptyMessage(MSG_SHOW_FAILED);
			} else {
				stateHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
			}
		}
	}

	/**
	 * Turns taps into page turns and ends the guide from the last page. On the last page, an up
	 * event ends the guide unless the finger was dragged right past swipeThreshold; such a drag
	 * sets skipNextSwipe during the move, and that up event is left to the ViewPager. On other
	 * pages, a drag longer than the threshold is left to the ViewPager, and a shorter one counts
	 * as a tap that shows the next page.
	 */
	public class PageTouchListener implements OnTouchListener {

		private float touchDownX = 0;
		private float touchUpX = 0;
		private boolean skipNextSwipe;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ViewPager viewPager = (ViewPager) v;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				touchUpX = event.getX();
				// Positive when the finger moved left. Example with a 12 pixel threshold on the
				// last page: down at 300 and up at 305 gives -5, which is above -12, so the guide
				// ends; down at 300 and up at 400 gives -100, so it does not.
				float deltaX = touchDownX - touchUpX;
				if (viewPager.getCurrentItem() == guideAdapter.getCount() - 1) {
					if (skipNextSwipe) {
						skipNextSwipe = false;
					} else {
						if (deltaX > -swipeThreshold) {
							finishGuide();
							return true;
						} else {
							// Re-selecting the current item lets the ViewPager settle back on the
							// last page.
							viewPager.setCurrentItem(viewPager.getCurrentItem());
						}
					}
				} else {
					if (Math.abs(deltaX) > swipeThreshold) {
						// Returning false lets the ViewPager complete the swipe itself.
						return false;
					}
					int current = guidePager.getCurrentItem();
					if (current < guideAdapter.getCount() - 1) {
						guidePager.setCurrentItem(current + 1);
					} else {
						if (pendingEnterMain) {
							gotoMainActivity();
						} else {
							if (updateDone) {
								stateHandler.sendEmptyMessage(MSG_SHOW_FAILED);
							} else {
								stateHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
							}
						}
					}
					// Consuming the up event keeps the ViewPager from also acting on the tap.
					return true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (viewPager.getCurrentItem() == guideAdapter.getCount() - 1) {
					float secondX = event.getX();
					// Measured from the down position, so a single move far enough right marks the
					// whole gesture.
					if (touchDownX - secondX < -swipeThreshold) {
						skipNextSwipe = true;
					}
				}
				break;
			default:
				break;
			}
			return false;
		}

	}

	/**
	 * Every screen switch runs here on the Looper thread, and this is the only place state is
	 * written.
	 */
	private class StateHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_INIT:
				// Queues the guide before the logo screen is even made visible.
				stateHandler.sendEmptyMessageDelayed(MSG_SHOW_GUIDE, DELAY_MS);
				delayContainer.setVisibility(VISIBLE);
				navigationLayout.setVisibility(GONE);
				updateContainer.setVisibility(GONE);
				// INVISIBLE keeps the space of the updating row inside the update container.
				updatingLayout.setVisibility(INVISIBLE);
				state = MODE_LOGO;
				break;
			case MSG_SHOW_GUIDE:
				// Builds a fresh page list and adapter each time this message is handled.
				initGuidePages();
				delayContainer.setVisibility(GONE);
				navigationLayout.setVisibility(VISIBLE);
				updateContainer.setVisibility(GONE);
				updatingLayout.setVisibility(INVISIBLE);
				state = MODE_GUIDE;
				break;
			case MSG_SHOW_UPDATE:
				delayContainer.setVisibility(GONE);
				navigationLayout.setVisibility(GONE);
				updateContainer.setVisibility(VISIBLE);
				updatingLayout.setVisibility(VISIBLE);
				state = MODE_UPDATE;
				break;
			case MSG_SHOW_FAILED:
				delayContainer.setVisibility(GONE);
				navigationLayout.setVisibility(GONE);
				updateContainer.setVisibility(VISIBLE);
				updatingLayout.setVisibility(INVISIBLE);
				// Resource ids are positive, so zero means the host never set one.
				if (failedPromptRes > 0) {
					failedPromptView.setText(failedPromptRes);
				}
				if (failedReasonRes > 0) {
					failedReasonView.setText(failedReasonRes);
				}
				state = MODE_FAILED;
				break;
			default:
				DebugUtils.assertUnreachableWithCode(msg.what);
				break;
			}
		}
	}

	/**
	 * Hands out the prebuilt page views themselves, which is why isViewFromObject compares by
	 * identity.
	 */
	private class GuideAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return guidePages.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object arg2) {
			container.removeView(guidePages.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(guidePages.get(position));
			return guidePages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object arg1) {
			return view == arg1;
		}
	}

	/**
	 * Routes like finishGuide but without its transition animation; the bound of 2 assumes three
	 * pages.
	 */
	public class NextButtonListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (guidePager.getCurrentItem() < 2) {
				guidePager.setCurrentItem(guidePager.getCurrentItem() + 1);
			} else {
				if (pendingEnterMain) {
					gotoMainActivity();
				} else {
					if (updateDone) {
						stateHandler.sendEmptyMessage(MSG_SHOW_FAILED);
					} else {
						stateHandler.sendEmptyMessage(MSG_SHOW_UPDATE);
					}
				}
			}
		}
	}

}
