/*
 * Shows one type of money transaction as a paged list. onViewCreated loads page 1 and replaces the
 * list, and each load-more callback from the adapter advances page and appends the next page. A
 * reply with fewer than pageSize rows sets hasMore to false, and the adapter reads hasMore through
 * canLoadMore. Each request is registered through addDisposable and bound to DESTROY_VIEW, so
 * callbacks stop once the view is destroyed.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.TransactionItemResp;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.LoadMoreAdapter;
import com.trello.rxlifecycle2.android.FragmentEvent;

import java.util.ArrayList;

public class MoneyRecordListFragment extends BaseBindingFragment {
    /**
     * Pages are numbered from 1.
     */
    private final int firstPage = 1;
    /**
     * Rows asked for per request; a shorter reply marks the last page.
     */
    private final int pageSize = 10;
    /**
     * 1 or 2 as set through setType; it is sent with each request and picks the row colour and
     * text format.
     */
    private int type;
    /**
     * Last page requested; advanced before each append request.
     */
    private int page;
    /**
     * Read by canLoadMore; once it is false the adapter stops asking for more.
     */
    private boolean hasMore;

    @BindView(R.id.money_list_recyclerview)
    public RecyclerView mRecyclerView;

    private TransactionAdapter adapter;
    private ArrayList<TransactionItemResp.TransactionItem> transactions = new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.fragment_money_record_list;
    }

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        // Without arguments, type keeps its current value, which is 0 for a fragment that was
        // never given one.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
        }
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // With no item animator, notifyDataSetChanged redraws the rows without animation.
        mRecyclerView.setItemAnimator(null);
        adapter = new TransactionAdapter();
        // The adapter starts with load-more on, and the first short page turns it off.
        adapter.setHasMore(true);
        adapter.setLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page number is advanced before the request and rolled back on failure,
                // so a failed page is asked for again.
                page += 1;
                loadTransactions(page, true);
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setup the first page
        hasMore = true;
        page = firstPage;
        // Not an append, so the reply replaces any rows already in transactions.
        loadTransactions(firstPage, false);
    }

    public void setType(int type) {
        this.type = type;
        // Kept in the arguments too, so a fragment the pager restores after recreation has it.
        Bundle args = new Bundle();
        args.putInt("type", type);
        setArguments(args);
    }

    /**
     * The parameter page hides the field of the same name, so the callbacks reach the field
     * through MoneyRecordListFragment.this.page.
     */
    private void loadTransactions(int page, final boolean append) {
        addDisposable(ApiClient.getInstance(getActivity())
                .getService(YingyuApi.class)
                .getTransaction(type, page, pageSize)
                .compose(RxSchedulers.<TransactionItemResp>getSingleTransformer())
                .compose(this.<TransactionItemResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<TransactionItemResp>() {
                    @Override
                    public void accept(TransactionItemResp resp) throws Exception {
                        if (resp.getStatus() == 200) {
                            if (resp.getData() != null && resp.getData().getTransactions() != null) {
                                // With pageSize 10, replies of 10 and then 4 rows stop paging at
                                // 14 rows; if the last page holds exactly 10, one more request
                                // returns 0 rows and stops it.
                                if (resp.getData().getTransactions().size() < pageSize) {
                                    hasMore = false;
                                    adapter.setHasMore(false);
                                }
                                // The first page replaces the list and later pages add to its end.
                                if (!append) {
                                    transactions.clear();
                                }
                                transactions.addAll(resp.getData().getTransactions());
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // A non-200 reply on an append undoes the page advance made by
                            // onLoadMore.
                            if (append) {
                                MoneyRecordListFragment.this.page -= 1;
                            }
                            ToastUtils.showShortToast(getActivity(), resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        if (append) {
                            MoneyRecordListFragment.this.page -= 1;
                        }
                        ToastUtils.showShortToastResId(getActivity(), R.string.common_network_error);
                    }
                }));
    }


    private class TransactionViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView timeView;
        private TextView valueView;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.record_title);
            timeView = itemView.findViewById(R.id.record_time);
            valueView = itemView.findViewById(R.id.record_value);
        }
    }

    /**
     * Content rows come from transactions; the footer and the load-more trigger are handled by
     * LoadMoreAdapter, which calls canLoadMore.
     */
    private class TransactionAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_money_record_list, parent, false);
            return new TransactionViewHolder(view);
        }

        @Override
        public int getContentCount() {
            return transactions.size();
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            TransactionViewHolder viewHolder = (TransactionViewHolder)holder;

            TransactionItemResp.TransactionItem item = transactions.get(position);

            viewHolder.titleView.setText(item.getRemark());

            // A created time of zero or less shows an empty time.
            if (item.getCreatedTime() > 0) {
                viewHolder.timeView.setText(DeviceUtils.formatTime(item.getCreatedTime()));
            } else {
                viewHolder.timeView.setText("");
            }

            // Type 1 shows the amount in green with the up format; any other type shows it in red
            // with the down format, and the amount fills the format string.
            if (type == 1) {
                viewHolder.valueView.setTextColor(getResources().getColor(R.color.green_83c633));
                viewHolder.valueView.setText(String.format(getString(R.string.num_jibei_coin_up), item.getAmount()));
            } else {
                viewHolder.valueView.setTextColor(getResources().getColor(R.color.red_f63232));
                viewHolder.valueView.setText(String.format(getString(R.string.num_jibei_coin_down), item.getAmount()));
            }
        }

        @Override
        protected boolean canLoadMore() {
            return hasMore;
        }

        /**
         * Returns true, so the footer may be hidden during scrolling.
         */
        @Override
        protected boolean shouldHideFooterOnScroll() {
            return true;
        }
    }
}
