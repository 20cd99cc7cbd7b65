/*
 * Shows a paged ranking list for one word-bet activity and offers a button that starts the exam.
 * onCreate takes the activity id from AppGlobals.minItems when it is positive; otherwise
 * loadActivityInfo asks the server and keeps going only when the activity's flag is 1. Page 1 is
 * then loaded and replaces the list, and each later page asked for by the adapter's load-more
 * callback is appended to it. The outer rankings list and hasMore are shared with RankAdapter,
 * which reads them directly, so every change to them is followed by a notify call or a setHasMore
 * call.
 */
package com.rentalia.yingyuword.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WordBetActivityInfo;
import com.rentalia.yingyuword.net.bean.WordBetRankingResp;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.ImageLoader;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.LoadMoreAdapter;
import com.rentalia.yingyuword.view.LoadingDialog;
import com.trello.rxlifecycle2.android.ActivityEvent;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class WordBetExamRankActivity extends BaseActivity {

    @BindView(R.id.btn_start_exam)
    public TextView mBtnStartExam;
    @BindView(R.id.ranking_recyclerview)
    public RecyclerView mRankingRecyclerView;
    @BindView(R.id.empty_view)
    public TextView mEmptyView;
    /**
     * Backing list for RankAdapter. Page 1 replaces it and later pages are appended, so index i is
     * shown as rank i + 1.
     */
    private ArrayList<WordBetRankingResp.WordBetRanking> rankings = new ArrayList<>();
    private final int startPage = 1;
    private RankAdapter rankAdapter;
    /**
     * Starts true, so canLoadMore() reports more until set otherwise; it is only ever set to false
     * here, when a page comes back shorter than pageSize.
     */
    private boolean hasMore = true;
    /**
     * Number of the last page asked for: set to 1 before the first load, raised by each load-more,
     * and lowered again when that load fails.
     */
    private int currentPage;
    /**
     * Sent with every request and also decides the end of paging. With 10, a page of 7 rows ends
     * paging, while a page of exactly 10 keeps it open.
     */
    private final int pageSize = 10;
    private LoadingDialog loadingDialog;
    /**
     * Must be set before loadRanking runs, either from AppGlobals.minItems or from the
     * activity-info response.
     */
    private int activityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_bet_exam_rank);
        ButterKnife.bind(this);
        mRankingRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        rankAdapter = new RankAdapter();
        // The adapter keeps its own has-more flag beside hasMore, and loadRanking clears both at
        // the same time.
        rankAdapter.setHasMore(true);
        rankAdapter.setLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // currentPage is bumped before the request and rolled back if the request fails,
                // so a failed page is asked for again on the next load.
                currentPage++;
                loadRanking(currentPage, true);
            }
        });
        mRankingRecyclerView.setAdapter(rankAdapter);
        // The dialog opened here is closed by the first ranking or activity-info callback that
        // calls hideLoading, on success and on error alike.
        showLoading();
        // Zero or a negative stored value falls through to the activity-info request.
        if (AppGlobals.minItems > 0) { // 本地保存了activityId
            activityId = AppGlobals.minItems;
            currentPage = 1;
            loadRanking(currentPage, false);
        } else {
            loadActivityInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    /**
     * When AppGlobals.enabled is set, this screen closes after opening StudyWordDetailActivity.
     * Otherwise a toast is shown and WordBetJoinActivity opens on top, with this screen left
     * behind it.
     */
    @OnClick(R.id.btn_start_exam)
    public void onClickStartExam() {
        //跳转进入答题
        if (AppGlobals.enabled) {
            startActivity(new Intent(this, StudyWordDetailActivity.class));
            finish();
        } else {
            ToastUtils.showShortToastResId(this, R.string.user_join_word_bet_not_join);
            startActivity(new Intent(this, WordBetJoinActivity.class));
        }
    }

    /**
     * Fetches one page for activityId. With append false it replaces the list (the first load),
     * and with append true it adds to it (load more). The request is bound to the DESTROY event,
     * so no callback touches the views once the activity is destroyed. Any status other than 200
     * counts as a failure: an appending load rolls back currentPage, and the server message is
     * toasted, or a generic network-error string when that message is empty.
     */
    private void loadRanking(int page, final boolean append) {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getActivityRanking(activityId, page, pageSize)
                .compose(com.rentalia.yingyuword.utils.RxSchedulers.<WordBetRankingResp>getSingleTransformer())
                .compose(this.<WordBetRankingResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetRankingResp>() {
                    @Override
                    public void accept(WordBetRankingResp wordBetRankingResp) throws Exception {
                        hideLoading();
                        if (wordBetRankingResp.getStatus() == 200) {
                            // A missing or empty page leaves the current rows and hasMore as they
                            // are; only a first load shows the empty view in that case.
                            if (wordBetRankingResp.getData() != null && wordBetRankingResp.getData().getRankings() != null && !wordBetRankingResp.getData().getRankings().isEmpty()) {
                                // Example: a page of 4 rows clears both has-more flags. A full
                                // page of 10 leaves them set, so the next load may come back
                                // empty.
                                if (wordBetRankingResp.getData().getRankings().size() < pageSize) {
                                    hasMore = false;
                                    rankAdapter.setHasMore(false);
                                }
                                if (!append) {
                                    rankings.clear();
                                }
                                rankings.addAll(wordBetRankingResp.getData().getRankings());
                                rankAdapter.notifyDataSetChanged();
                                mEmptyView.setVisibility(View.GONE);
                            } else {
                                if (!append)
                                    mEmptyView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (append)
                                currentPage--;
                            if (!append)
                                mEmptyView.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(wordBetRankingResp.getMessage())) {
                                ToastUtils.showShortToast(WordBetExamRankActivity.this, wordBetRankingResp.getMessage());
                            } else {
                                ToastUtils.showShortToastResId(WordBetExamRankActivity.this, R.string.common_network_error);
                            }
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On a network error the empty view is left as it is and only the page
                        // counter is reset.
                        hideLoading();
                        if (append)
                            currentPage--;
                        ToastUtils.showShortToastResId(WordBetExamRankActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Loads the ranking only when the status is 200, the data is present and its flag is 1. It
     * then takes activityId from the response and loads page 1 with replacement. In every other
     * case it only closes the loading dialog, leaving the list and the empty view untouched.
     */
    private void loadActivityInfo() {
        ApiClient.getInstance(this)
                .getService(YingyuApi.class)
                .getActivity()
                .compose(com.rentalia.yingyuword.utils.RxSchedulers.<WordBetActivityInfo>getSingleTransformer())
                .compose(this.<WordBetActivityInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<WordBetActivityInfo>() {
                    @Override
                    public void accept(WordBetActivityInfo wordBetActivityInfo) throws Exception {
                        if (wordBetActivityInfo.getStatus() == 200) {
                            WordBetActivityInfo.WordActivity wordActivity = wordBetActivityInfo.getData();
                            if (wordActivity != null && wordActivity.getFlag() == 1) { // 进入排行，开始获取排行榜信息
                                activityId = wordBetActivityInfo.getData().getActivityId();
                                currentPage = 1;
                                loadRanking(currentPage, false);
                            } else {
                                hideLoading();
                            }
                        } else {
                            hideLoading();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        hideLoading();
                        ToastUtils.showShortToastResId(WordBetExamRankActivity.this, R.string.common_network_error);
                    }
                });
    }


    /**
     * Dismisses any dialog still showing before it makes a new one, so repeated calls leave a
     * single dialog. Because it is cancelable, back can close it while a request is still running.
     */
    private void showLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = new LoadingDialog(this, false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already closed, so several callbacks can call it
     * in turn.
     */
    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Holds no data of its own. It counts and binds the outer rankings list and answers
     * LoadMoreAdapter's canLoadMore from hasMore.
     */
    private class RankAdapter extends LoadMoreAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int contentViewType) {
            View view = getLayoutInflater().inflate(R.layout.item_exam_rank, parent, false);
            return new RankViewHolder(view);
        }

        @Override
        public int getContentCount() {
            return rankings.size();
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            RankViewHolder rankViewHolder = (RankViewHolder) holder;
            WordBetRankingResp.WordBetRanking ranking = rankings.get(position);
            // The first three positions show a medal icon and hide the number, and later rows show
            // position + 1, so position 3 shows 4. Each branch sets the visibility of both views
            // because rows are recycled.
            if (position == 0) {
                rankViewHolder.rankIcon.setVisibility(View.VISIBLE);
                rankViewHolder.rankIcon.setImageResource(R.drawable.ic_rank_one);
                rankViewHolder.rankText.setVisibility(View.GONE);
            } else if (position == 1) {
                rankViewHolder.rankIcon.setVisibility(View.VISIBLE);
                rankViewHolder.rankIcon.setImageResource(R.drawable.ic_rank_two);
                rankViewHolder.rankText.setVisibility(View.GONE);
            } else if (position == 2) {
                rankViewHolder.rankIcon.setVisibility(View.VISIBLE);
                rankViewHolder.rankIcon.setImageResource(R.drawable.ic_rank_three);
                rankViewHolder.rankText.setVisibility(View.GONE);
            } else {
                // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
                rankViewHolder.rankIcon.setVisibility(View.INVISIBLE);
                rankViewHolder.rankText.setVisibility(View.VISIBLE);
                rankViewHolder.rankText.setText(String.valueOf(position + 1));
            }
            rankViewHolder.nicknameText.setText(ranking.getNickname());
            rankViewHolder.cityText.setText(ranking.getCity());
            rankViewHolder.amountText.setText(String.valueOf(ranking.getAmount()));
            ImageLoader.loadPortrait(WordBetExamRankActivity.this, ranking.getAvatar(), rankViewHolder.avatarImage);
        }

        @Override
        protected boolean canLoadMore() {
            return hasMore;
        }

        @Override
        protected boolean shouldHideFooterOnScroll() {
            return true;
        }
    }

    /**
     * Looks up the six row views of item_exam_rank once per holder, so binding a row needs no
     * lookups.
     */
    private class RankViewHolder extends RecyclerView.ViewHolder {

        public ImageView rankIcon;
        public TextView rankText;
        public ImageView avatarImage;
        public TextView nicknameText;
        public TextView cityText;
        public TextView amountText;

        public RankViewHolder(@NonNull View itemView) {
            super(itemView);
            rankIcon = itemView.findViewById(R.id.img_rank);
            rankText = itemView.findViewById(R.id.text_rank);
            avatarImage = itemView.findViewById(R.id.img_avatar);
            nicknameText = itemView.findViewById(R.id.text_nickname);
            cityText = itemView.findViewById(R.id.text_city);
            amountText = itemView.findViewById(R.id.text_amount);
        }
    }

}
