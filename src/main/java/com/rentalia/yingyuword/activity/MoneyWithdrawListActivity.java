/*
 * Shows the user's withdrawal history as a vertical list. onCreate binds the views, attaches an
 * adapter and starts one request. The response handler stores the returned list in a field, and
 * the adapter reads that field for both the row count and the row contents before being told to
 * redraw. The request is tied to the activity's destroy event, so its callbacks stop once the
 * screen goes away.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WithDrawHistoryResp;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.List;

/**
 * 提现记录
 */
public class MoneyWithdrawListActivity extends BaseActivity {
    @BindView(R.id.money_withdraw_recyclerview)
    public RecyclerView mRecyclerView;

    /**
     * Shared by the response handler and the adapter. It stays null until the first status-200
     * response, and getItemCount treats null as zero rows.
     */
    private List<WithDrawHistoryResp.WithDrawHistory> withDrawHistories;
    private WithDrawHistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_withdraw_list);
        // Must come after setContentView so the bound views exist; mRecyclerView is filled here
        // and used on the next line.
        ButterKnife.bind(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WithDrawHistoryAdapter();
        mRecyclerView.setAdapter(adapter);
        loadWithdrawHistory();
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    private void loadWithdrawHistory() {
        YingyuApi yingyuApi = ApiClient.getInstance(this).getService(YingyuApi.class);
        // bindUntilEvent(DESTROY) disposes the subscription when the activity is destroyed, so
        // neither consumer runs against a dead activity.
        yingyuApi.getWithdrawHistory().compose(RxSchedulers.applySchedulers())
                .compose(this.<WithDrawHistoryResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WithDrawHistoryResp>() {
                    @Override
                    public void accept(WithDrawHistoryResp resp) throws Exception {
                        // Only status 200 replaces the list. A 200 with a null or empty list shows
                        // the empty-history toast and leaves zero rows; any other status keeps
                        // whatever list was there.
                        if (resp.getStatus() == 200) {
                            withDrawHistories = resp.getData().getHistorys();
                            if (withDrawHistories == null || withDrawHistories.isEmpty()) {
                                ToastUtils.showShortToastResId(MoneyWithdrawListActivity.this, R.string.jibei_coin_withdraw_history_empty);
                            }
                        }
                        // Runs for every response, whatever its status, so the list always redraws
                        // from the current field value.
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Any error leaves the list untouched and shows only the network message.
                        ToastUtils.showShortToastResId(MoneyWithdrawListActivity.this, R.string.network_disabled);
                    }
                });
    }

    /**
     * Untyped adapter that forwards to typed helpers. The cast in onBindViewHolder holds because
     * onCreateViewHolder only ever returns WithDrawHistoryViewHolder.
     */
    private class WithDrawHistoryAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindWithdrawViewHolder((WithDrawHistoryViewHolder) holder, position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createWithdrawViewHolder(parent, viewType);
        }

        @NonNull
        public WithDrawHistoryViewHolder createWithdrawViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false so the RecyclerView can add the row itself.
            View view = getLayoutInflater().inflate(R.layout.item_money_withdraw_list, parent, false);
            return new WithDrawHistoryViewHolder(view);
        }

        public void bindWithdrawViewHolder(@NonNull WithDrawHistoryViewHolder viewHolder, final int position) {
            WithDrawHistoryResp.WithDrawHistory history = withDrawHistories.get(position);
            String userName = history.getNickname();
            // A null or empty nickname falls back to the first 16 characters of the openid.
            userName = TextUtils.isEmpty(userName) ? history.getOpenid().substring(0, 16) : userName;
            // The resource string receives the yuan amount as its first argument and the user name
            // as its second.
            viewHolder.amountText.setText(String.format(getResources().getString(R.string.jibei_coin_withdraw_list_text), String.valueOf(history.getYuan()), userName));
            viewHolder.timeText.setText(history.getDate());
            viewHolder.statusText.setText(history.getStatus());
        }

        @Override
        public int getItemCount() {
            return withDrawHistories == null ? 0 : withDrawHistories.size();
        }

    }

    /**
     * Looks up the three text views once per row view, so binding a recycled row does not search
     * the view tree again.
     */
    private class WithDrawHistoryViewHolder extends RecyclerView.ViewHolder {
        private TextView amountText;
        private TextView timeText;
        private TextView statusText;

        public WithDrawHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            amountText = (TextView) itemView.findViewById(R.id.with_draw_text);
            timeText = (TextView) itemView.findViewById(R.id.with_draw_time);
            statusText = (TextView) itemView.findViewById(R.id.with_draw_status);
        }
    }
}
