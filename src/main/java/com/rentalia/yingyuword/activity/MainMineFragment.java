/*
 * Shows the signed-in user's avatar and name, or a sign-in prompt, on a profile page, and routes
 * each entry tap to its screen, sending guests to LoginActivity for the account-bound entries.
 * When the view is created it registers a local broadcast receiver, paints the header from
 * UserManager's cached login data, then requests fresh user info from the server. A successful
 * response is written back into UserManager before refreshUserInfoView repaints from it. Login and
 * logout broadcasts only repaint from the cache, while avatar or name update broadcasts trigger a
 * new fetch. The receiver is unregistered and the request disposed when the view is destroyed, so
 * neither outlives the view.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.UserInfoDetailResp;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.AppListConfig;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.ImageLoader;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.view.CircleImageView;
import com.trello.rxlifecycle2.android.FragmentEvent;

public class MainMineFragment extends BaseBindingFragment {
    /**
     * Created in registerLoginReceiver and kept so onDestroyView can unregister the same instance;
     * it stays null until onViewCreated has run, which is why onDestroyView checks it.
     */
    private UserStateReceiver receiver;

    @BindView(R.id.root_view)
    public View mRootView;

    @BindView(R.id.mine_header_portrait)
    public CircleImageView mHeaderPortrait;

    @BindView(R.id.mine_portarit_pressed)
    public ImageView mHeaderPortraitPressed;

    @BindView(R.id.mine_header_user_name)
    public TextView mTextViewUserName;

    @BindView(R.id.mine_history)
    public View mMineHistory;

    @BindView(R.id.mine_study_category)
    public View mMineStudyCategory;

    @BindView(R.id.mine_recommend)
    public View mMineRecommendApp;

    @BindView(R.id.mine_setting)
    public View mMineSetting;

    @BindView(R.id.btn_logout)
    public View mBtnLogout;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {

        //设置UI相关
        int status_height = DeviceUtils.getStatusBarHeight(getActivity());
        // Pushes the page content down by the status bar height so the header starts below the
        // bar; a 24px bar gives 24px of top padding.
        mRootView.setPadding(0,status_height,0,0);
        // Only toggles the pressed overlay: shown on ACTION_DOWN, hidden on UP or CANCEL, so an
        // interrupted gesture or a drag that the parent takes over does not leave the overlay
        // visible.
        mHeaderPortrait.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(v.equals(mHeaderPortrait)){
                    if(event.getAction() == MotionEvent.ACTION_DOWN){
                        mHeaderPortraitPressed.setVisibility(View.VISIBLE);
                    }else if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL){
                        mHeaderPortraitPressed.setVisibility(View.GONE);
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own click handling
                // still runs and onClickHeaderPortrait fires on release.
                return false;
            }
        });

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Registration happens here and is undone in onDestroyView, so each created view gets one
        // fresh receiver that lives only as long as that view.
        super.onViewCreated(view, savedInstanceState);
        //注册登录广播

        registerLoginReceiver();
        // Paints from cached login state first so the header is right at once; fetchUserInfo then
        // runs in the background and repaints only when a response arrives.
        refreshUserInfoView();
        fetchUserInfo();
        //设置推荐应用入口
        if(AppListConfig.isAppListEnabled(getContext())){
            // The recommended-apps entry is shown or hidden once per view creation and is not
            // re-checked while the view stays alive.
            mMineRecommendApp.setVisibility(View.VISIBLE);
        }else{
            mMineRecommendApp.setVisibility(View.GONE);
        }

    }
    private void registerLoginReceiver(){
        final IntentFilter filter = new IntentFilter();
        // All four actions come through LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach the receiver.
        filter.addAction("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
        filter.addAction("com.rentalia.yingyuword.action_broadcast_update_portarit");
        filter.addAction("com.rentalia.yingyuword.action_broadcast_update_uname");
        filter.addAction("com.rentalia.yingyuword.action_broadcast_logout");
        receiver = new UserStateReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,filter);
    }


    private class UserStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Login and logout repaint straight from UserManager's cache; portrait and name
            // updates refetch the profile from the server, and the view repaints only after that
            // response arrives.
            if(action.equals("com.rentalia.yingyuword.action_param_login_success_getuserinfo")){
                refreshUserInfoView();
            }else if(action.equals("com.rentalia.yingyuword.action_broadcast_logout")){
                refreshUserInfoView();
            }else if(action.equals("com.rentalia.yingyuword.action_broadcast_update_portarit")){
                fetchUserInfo();
            }else if(action.equals("com.rentalia.yingyuword.action_broadcast_update_uname")){
                fetchUserInfo();
            }

        }
    }
    /**
     * Reads everything from UserManager's current login info, so a caller that wants new data on
     * screen must update that cache before calling.
     */
    private void refreshUserInfoView(){
        //设置头像 或 默认头像
        loadHeaderPortrait();
        //设置用户名文字 或 点击登录
        if(isLoggedIn()){
            String uname = UserManager.getInstance(getContext()).getCurrentLoginUserInfo().getNickname();
            // A null or empty nickname falls back to the kkid value turned into text by string
            // concatenation, so a kkid of 1024 shows as "1024".
            if(TextUtils.isEmpty(uname)){
                uname = ""+ UserManager.getInstance(getContext()).getCurrentLoginUserInfo().getKkid();
            }
            mTextViewUserName.setText(uname);
            mBtnLogout.setVisibility(View.VISIBLE);
        }else{
            mTextViewUserName.setText(R.string.click_login);
            mBtnLogout.setVisibility(View.GONE);
        }
    }
    private void loadHeaderPortrait(){
        // Guests get the bundled default portrait; logged-in users get their avatar loaded with
        // that same default as placeholder, so the view is not blank while loading or if loading
        // fails.
        if(!UserManager.getInstance(getContext()).isLogined()){
            //加载默认头像
            mHeaderPortrait.setImageResource(R.drawable.mine_header_portrait3);
        }else{
            //加载用户自定义头像
            ImageLoader.loadImageWithPlaceholder(this,
                    UserManager.getInstance(getContext()).getCurrentLoginUserInfo().getAvatar(),
                    mHeaderPortrait,R.drawable.mine_header_portrait3);
        }
    }
    private boolean isLoggedIn(){
        if(UserManager.getInstance(getContext()).isLogined()){
            return true;
        }else{
            return false;
        }
    }
    /**
     * Goes to the profile screen when logged in and to login otherwise; the analytics event is
     * logged in both cases, after the activity has been started.
     */
    @OnClick(R.id.mine_header_portrait)
    public void onClickHeaderPortrait(){
        if(isLoggedIn()){
            startActivity(new Intent(getActivity(),MineInfoActivity.class));
        }else{
            startActivity(new Intent(getActivity(),LoginActivity.class));
        }
        AnalyticsHelper.logEvent(getActivity(), "mine_mine_info_click");
    }

    @OnClick(R.id.mine_header_user_name)
    public void onClickHeaderUserName(){
        // Delegates so that tapping the name behaves exactly like tapping the portrait, analytics
        // included.
        onClickHeaderPortrait();
    }
    @OnClick(R.id.mine_account)
    public void onClickMineAccount(){
        if(isLoggedIn()){
            startActivity(new Intent(getActivity(),MineAccountActivity.class));
        }else{
            startActivity(new Intent(getActivity(),LoginActivity.class));
        }
    }
    @OnClick(R.id.mine_history)
     public void onClickMineHistory(){
        if (isLoggedIn()) {
            startActivity(new Intent(getActivity(),StudyHistoryActivity.class));
        } else {
            startActivity(new Intent(getActivity(),LoginActivity.class));
        }
    }

    @OnClick(R.id.mine_study_category)
    public void onClickMineStudyCategory(){
        // The event is logged before the login check, so taps from guests are counted as well.
        AnalyticsHelper.logEvent(getContext(), "mine_study_category_click");
        if (isLoggedIn()) {
            startActivity(new Intent(getContext(),StudyCategoryActivity.class));
        } else {
            startActivity(new Intent(getActivity(),LoginActivity.class));
        }
    }

    @OnClick(R.id.mine_recommend)
    public void onClickMineRecommendApp(){
        // No login check here, unlike the account, history and study category entries.
        startActivity(new Intent(getContext(),RecommendAppActivity.class));
        AnalyticsHelper.logEvent(getContext(), "recommend_click");
    }

    @OnClick(R.id.mine_setting)
    public void onClickMineSetting(){
        startActivity(new Intent(getContext(),SettingActivity.class));
        AnalyticsHelper.logEvent(getContext(), "mine_setting_click");
    }

    @OnClick(R.id.btn_logout)
    public void onClickLogout(){
        UserManager.getInstance(getContext()).logout();
        // Runs after logout so the repaint reads the logged-out state from UserManager, hiding the
        // logout button and restoring the default header; the stop-play broadcast goes out last.
        refreshUserInfoView();
        sendStopPlayBroadcast();
    }



    private void fetchUserInfo(){
        // Guests make no request and keep the default header painted by refreshUserInfoView.
        if(!isLoggedIn()){
            return;
        }
        ApiClient.getInstance(getContext()).getService(YingyuApi.class)
                .getUserInfo()
                .doOnNext(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp userInfoDetailResp) throws Exception {
                        if(userInfoDetailResp.getStatus() == 200){
                            UserManager.getInstance(AppGlobals.application).setCurrentLoginUserInfo(userInfoDetailResp.getData());
                        }
                    }
                })
                .compose(RxSchedulers.<UserInfoDetailResp>getSingleTransformer())
                .compose(this.<UserInfoDetailResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<UserInfoDetailResp>() {
                    @Override
                    public void accept(UserInfoDetailResp userInfoDetailResp) throws Exception {
                        refreshUserInfoView();
                    }
                }, new Consumer<Throwable>() {
                    // With errors swallowed, a failed request leaves the header showing whatever
                    // it last painted from the cache.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        //请求失败时忽略
                    }
                });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // receiver is null only if onViewCreated never ran for this view.
        if(receiver!=null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
        }
    }

    private void sendStopPlayBroadcast(){
        // Fire-and-forget: the fragment neither waits for nor checks whether any receiver handles
        // this action.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.kk.poem.action.broadcast_stop_play_service"));
    }
}
