/*
 * Shows the user's balance, two tabs of money records, and a button that opens the withdrawal
 * screen. onCreate shows a balance passed in the intent when it is not negative and keeps the wx
 * open id and nickname extras. onResume reloads the balance from the server each time the screen
 * comes back, and onClickGetMoney passes the latest value on to MoneyWithdrawActivity. The pager
 * builds one MoneyRecordListFragment per tab: type 1 for the first tab and type 2 for the second.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.BalanceResp;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.trello.rxlifecycle2.android.ActivityEvent;

public class MoneyRecordListActivity extends BaseActivity {

    @BindView(R.id.balance_text)
    public TextView mBalanceText;

    @BindView(R.id.record_tab_layout)
    public TabLayout mTabLayout;

    @BindView(R.id.record_viewpager)
    public ViewPager mViewPager;

    private TabPagerAdapter pagerAdapter;
    /**
     * Last known balance; -1 when the intent carried none and no load has succeeded yet.
     */
    private float balance;
    private String wxOpenId;
    private String wxNickname;

    /**
     * Tab titles indexed by page position; their count must match getCount.
     */
    private String[] tabTitles = new String[]{"收入", "支出"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_record_list);
        ButterKnife.bind(this);
        // The -1 default means no balance was given, and the text view then keeps its layout text
        // until loadBalance succeeds.
        balance = getIntent().getFloatExtra("param_balance", -1);
        if (balance >= 0) {
            mBalanceText.setText(String.valueOf(balance));
        }
        wxOpenId = getIntent().getStringExtra("param_wx_openid");
        wxNickname = getIntent().getStringExtra("param_wx_nickname");

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        mTabLayout.setupWithViewPager(mViewPager);
        // Makes the tab indicator only as wide as the tab's content.
        mTabLayout.setTabIndicatorFullWidth(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first, so the balance is fresh after returning from
        // the withdrawal screen.
        loadBalance();
    }

    private void loadBalance() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getBalance()
                .compose(RxSchedulers.<BalanceResp>getSingleTransformer())
                .compose(this.<BalanceResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<BalanceResp>() {
                    @Override
                    public void accept(BalanceResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            // Stored as well as shown, so onClickGetMoney passes the value just
                            // loaded.
                            balance = resp.getData().getBlance();
                            mBalanceText.setText(String.valueOf(balance));
                        }
                    }
                }, new Consumer<Throwable>() {
                    // Without an error consumer a failed request would go to RxJava's global error
                    // handler; here a failure just leaves the shown balance as it was, as a
                    // non-200 status does.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @OnClick(R.id.btn_get_money)
    public void onClickGetMoney() {
        Intent intent = new Intent(this, MoneyWithdrawActivity.class);
        // Sends -1 when neither the intent nor a load supplied a balance.
        intent.putExtra("param_balance", balance);
        intent.putExtra("param_wx_openid", wxOpenId);
        intent.putExtra("param_wx_nickname", wxNickname);
        startActivity(intent);
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // Position 0 gives type 1 and any other position gives type 2; the fragment sends the
            // type in its request and uses it to choose the row colour and format.
            MoneyRecordListFragment fragment = new MoneyRecordListFragment();
            if (i == 0) {
                fragment.setType(1);
            } else {
                fragment.setType(2);
            }
            return fragment;
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two entries of tabTitles.
            return 2;
        }
    }
}
