/*
 * Shows one type of marked words from the server as a paged list for a logged-in user, with
 * pronunciation playback, a tap-through to a word detail screen, a re-practise launch and a
 * multi-select delete mode. setType must run before the view is built, because initViews and every
 * request read type. After that, onViewCreated or a login broadcast starts loadFirstPage, and the
 * adapter's load-more callback pulls later pages through loadPage into the shared words list. The
 * adapter, the click handlers and the edit-mode buttons all work on words, selectedIds and
 * editMode. After each successful page, the server's total is passed to the host activity through
 * FontSizeListener.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.analytics.AnalyticsHelper;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.FontSizeListener;
import com.rentalia.yingyuword.view.ItemClickListener;
import com.rentalia.yingyuword.view.LoadMoreAdapter;
import com.rentalia.yingyuword.view.LoadingView;
import com.trello.rxlifecycle2.android.FragmentEvent;

import java.util.ArrayList;
import java.util.HashSet;

public class StudyHistoryMarkFragment extends BaseBindingFragment {

    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;
    @BindView(R.id.btn_delete)
    public TextView mDeleteView;
    @BindView(R.id.word_study_all_check_text)
    public View mAllCheckText;
    @BindView(R.id.word_study_all_checkbox_id)
    public CheckBox mAllCheckbox;
    @BindView(R.id.word_study_edit_finish)
    public View mEditFinishView;
    @BindView(R.id.word_study_edit)
    public View mEditView;
    @BindView(R.id.view_login)
    public View mViewLogin;
    @BindView(R.id.word_study_recyclerview)
    public RecyclerView mRecyclerView;
    @BindView(R.id.btn_repractise)
    public TextView mRepractiseView;
    @BindView(R.id.top_line_edit)
    public RelativeLayout mAllCheckTopLineView;

    /**
     * Mark category sent to getMark and delMark; 1 and 4 also enable the re-practise button. It
     * stays 0 unless setType is called before the view is created.
     */
    private int type;
    private WordAdapter adapter;
    private AudioPlayer audioPlayer;
    private LoginReceiver loginReceiver;
    /**
     * Backing list for the adapter, filled in server order; it is replaced on a first-page load
     * and extended on load-more.
     */
    private ArrayList<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    /**
     * Word ids chosen for deletion, kept alongside each word's select flag so that the delete
     * label count and the delete request agree.
     */
    private HashSet<Integer> selectedIds = new HashSet<>();
    private final int firstPage = 1;
    private final int pageSize = 10;
    /**
     * Page most recently requested; loadPage lowers it again when an appended page fails, so it
     * always names the last page that loaded.
     */
    private int currentPage = 1;
    /**
     * Cleared when a page comes back shorter than pageSize; the adapter's canLoadMore reads it to
     * stop further requests.
     */
    private boolean hasMore = true;
    /**
     * Set from the last onScrolled delta, so it tells whether the most recent movement was toward
     * the end of the list.
     */
    private boolean scrolledDown;
    private boolean editMode;
    /**
     * Drives the all-checkbox toggle: true means the next tap deselects everything.
     */
    private boolean allChecked;
    private FontSizeListener typeListener;

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FontSizeListener) {
            typeListener = (FontSizeListener) activity;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_study_history_mark;
    }

    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        // Sets up the list, its scroll-driven re-practise button and paging; the adapter must
        // exist before onViewCreated, because loadFirstPage calls adapter.setHasMore.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, the notifyItemChanged calls on checkbox taps redraw the row in
        // place without a change animation.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                switch (newState) {
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        //手指没抬起、在滑动、滑动惯性
                        if (!editMode && (type == 1 || type == 4)
                                && !words.isEmpty() && scrolledDown) {
                            mRepractiseView.setVisibility(View.GONE);
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_IDLE:
                        //停
                        if (!editMode && (type == 1 || type == 4)
                                && !words.isEmpty() && !scrolledDown) {
                            mRepractiseView.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // For example, a frame with dy = 12 sets this to true, while dy = -5 or 0 sets it
                // to false.
                scrolledDown = dy > 0;
            }
        });
        adapter = new WordAdapter(itemListener);
        // Starts with paging enabled so the footer can fire load-more before the first response
        // arrives.
        adapter.setHasMore(true);
        adapter.setLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page counter moves forward before the request and is rolled back on failure.
                // A failed page is therefore retried on the next load-more.
                currentPage++;
                loadPage(currentPage, true);
            }
        });
        mRecyclerView.setAdapter(adapter);
        // The initial button state depends only on type; loadPage hides it later if the list turns
        // out empty.
        if (this.type == 1 || this.type == 4) {
            mRepractiseView.setVisibility(View.VISIBLE);
        } else {
            mRepractiseView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The receiver is registered whether or not the user is logged in, so a later login can
        // trigger the first load; onDestroyView unregisters it.
        registerLoginReceiver();
        if (isLoggedIn()) {
            mViewLogin.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
            // The loading spinner is shown here and hidden by both result callbacks of loadPage.
            loadFirstPage();
        } else {
            mViewLogin.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (loginReceiver != null) {
            // Undoes registerLoginReceiver so the broadcast cannot reach this fragment after its
            // views are gone.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(loginReceiver);
        }
        // Stops and releases any player created by playAudio.
        releaseAudio();
    }

    private void registerLoginReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rentalia.yingyuword.action_param_login_success_getuserinfo");
        loginReceiver = new LoginReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Reacts to the login-success action by hiding the login prompt and loading page one, but only
     * if UserManager confirms the login.
     */
    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.rentalia.yingyuword.action_param_login_success_getuserinfo")) {
                if (isLoggedIn()) {
                    mViewLogin.setVisibility(View.GONE);
                    mLoadingView.setVisibility(View.VISIBLE);
                    loadFirstPage();
                }
            }
        }
    }

    /**
     * Resets paging state and loads page 1 in replace mode. Used for the first load, after login
     * and after a successful delete.
     */
    private void loadFirstPage() {
        currentPage = firstPage;
        hasMore = true;
        adapter.setHasMore(true);
        loadPage(currentPage, false);
    }

    /**
     * Fetches one page of marks of this fragment's type; with append false the list is replaced,
     * otherwise the page is added at the end.
     */
    private void loadPage(int page, final boolean append) {
        ApiClient.getInstance(getContext()).getService(YingyuApi.class).getMark(type, page, pageSize)
                .compose(RxSchedulers.<StudyWordMarkInfo>getSingleTransformer())
                .compose(this.<StudyWordMarkInfo>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
                    @Override
                    public void accept(StudyWordMarkInfo info) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (info.getStatus() == 200
                                && info.getData() != null
                                && info.getData().getWords() != null) {
                            // A short page ends paging. With pageSize 10, a reply of 7 words stops
                            // further loads. If the last page holds exactly 10, one more request
                            // runs and returns fewer, which then stops it.
                            if (info.getData().getWords().size() < pageSize) {
                                hasMore = false;
                                adapter.setHasMore(false);
                            }
                            if (!append) {
                                words.clear();
                            }
                            words.addAll(info.getData().getWords());
                            adapter.notifyDataSetChanged();
                            // An empty result only hides the edit and re-practise controls; this
                            // method never shows them again.
                            if (words.isEmpty()) {
                                mEditView.setVisibility(View.GONE);
                                mRepractiseView.setVisibility(View.GONE);
                            }
                            if (typeListener != null) {
                                // Types 1, 4 and 2 each report the total to a different host
                                // callback; other types report nothing.
                                if (type == 1) {
                                    typeListener.onMediumSelected(info.getData().getTotal());
                                } else if (type == 4) {
                                    typeListener.onLargeSelected(info.getData().getTotal());
                                } else if (type == 2) {
                                    typeListener.onExtraLargeSelected(info.getData().getTotal());
                                }
                            }
                        } else {
                            // A bad status or missing data keeps the current list. For an append,
                            // the page counter steps back so the same page is requested next time;
                            // for example, currentPage goes 3 → 2 and the next load-more asks for
                            // 3 again.
                            if (append) {
                                currentPage--;
                            }
                            ToastUtils.showShortToast(getContext(), info.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A network failure is handled like a bad status: the spinner is hidden,
                        // an appended page is rolled back, and a generic error message is shown.
                        mLoadingView.setVisibility(View.GONE);
                        if (append) {
                            currentPage--;
                        }
                        ToastUtils.showShortToastResId(getContext(), R.string.common_network_error);
                    }
                });
    }

    /**
     * Sends the selected ids, already serialized as a JSON array, to delMark for this type. On
     * success the list reloads from page 1 and edit mode ends.
     */
    private void deleteWords(final String wordIds) {
        mLoadingView.setVisibility(View.VISIBLE);
        ApiClient.getInstance(getContext()).getService(YingyuApi.class).delMark(wordIds, type)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp mediumResp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (mediumResp.getStatus() == 200) {
                            // reload the list and leave edit mode
                            loadFirstPage();
                            selectedIds.clear();
                            // onClickEditFinish also clears every word's select flag and resets
                            // the delete label, so the UI leaves edit mode even before the reload
                            // returns.
                            onClickEditFinish();
                        } else {
                            ToastUtils.showShortToast(getContext(), mediumResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(getContext(), R.string.common_network_error);
                    }
                });
    }

    /**
     * Opens the detail screen for a tapped word outside edit mode, passing the whole loaded list
     * and the tapped index so the screen can page through the same words.
     */
    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View rootView, int position) {
            // In edit mode, row taps do nothing; only the row's checkbox changes the selection.
            if (editMode) {
                return;
            }
            Intent intent = new Intent(getContext(), StudyWordDetailActivity.class);
            intent.putExtra("param_is_practise_local", true);
            intent.putExtra("param_is_repractise", false);
            intent.putParcelableArrayListExtra("param_practise_local_data", words);
            intent.putExtra("param_practise_local_data_index", position);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View itemView, int position) {

        }
    };

    /**
     * Builds a row's summary from each translation ("pos.", the localized label for that pos, a
     * space, then the Chinese text and a newline), followed by each example sentence and its
     * translation on separate lines. For example, pos "n" and cn "book" give "n." plus the label
     * for key "n." plus " book\n". Empty parts are skipped, and a missing pos or cn skips only
     * that piece.
     */
    private String buildMeaningText(PractiseWordInfo.PractiseWord word) {
        StringBuilder builder = new StringBuilder();
        for (PractiseWordInfo.WordTrans wordTrans : word.getTrans()) {
            if (!TextUtils.isEmpty(wordTrans.getPos())) {
                builder.append(wordTrans.getPos());
                builder.append(".");
                // The label comes from the string resource that DeviceUtils resolves for the key
                // formed by pos plus a dot.
                builder.append(getResources().getString(DeviceUtils.getStringResId(getContext(), wordTrans.getPos() + ".")));
                builder.append(" ");
            }
            if (!TextUtils.isEmpty(wordTrans.getCn())) {
                builder.append(wordTrans.getCn());
                builder.append("\n");
            }
        }
        for (PractiseWordInfo.WordSentences wordSentences : word.getSentences()) {
            if (!TextUtils.isEmpty(wordSentences.getContent())) {
                builder.append(wordSentences.getContent());
                builder.append("\n");
            }
            if (!TextUtils.isEmpty(wordSentences.getCn())) {
                builder.append(wordSentences.getCn());
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Feeds words into LoadMoreAdapter's content slots and ties its load-more footer to hasMore.
     */
    private class WordAdapter extends LoadMoreAdapter {

        private ItemClickListener itemListener;

        public WordAdapter(ItemClickListener itemClickListener) {
            this.itemListener = itemClickListener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.item_word_study_history, parent, false);
            return new WordViewHolder(view);
        }

        @Override
        public int getContentCount() {
            return words.size();
        }

        @Override
        public void onBindContentViewHolder(RecyclerView.ViewHolder holder, int position) {
            final WordViewHolder wordHolder = (WordViewHolder) holder;
            final PractiseWordInfo.PractiseWord word = words.get(position);
            wordHolder.wordText.setText(word.getWord());
            // A server value of the literal text "null", in any case, is treated the same as an
            // empty phonetic, and the view is hidden while keeping its space.
            if (TextUtils.isEmpty(word.getEvo()) || "null".equalsIgnoreCase(word.getEvo())) {
                wordHolder.enVoiceText.setVisibility(View.INVISIBLE);
            } else {
                String enVoice = String.format(getString(R.string.voice_english), word.getEvo());
                wordHolder.enVoiceText.setText(enVoice);
                // Without an audio URL, the phonetic still shows, but without the speaker icon or
                // padding, and the view is not clickable.
                if (TextUtils.isEmpty(word.getEvoAudio())) {
                    wordHolder.enVoiceText.setCompoundDrawablePadding(0);
                    wordHolder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    wordHolder.enVoiceText.setClickable(false);
                } else {
                    wordHolder.enVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5.0F));
                    wordHolder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    wordHolder.enVoiceText.setClickable(true);
                }
                wordHolder.enVoiceText.setVisibility(View.VISIBLE);
            }
            if (TextUtils.isEmpty(word.getAvo()) || "null".equalsIgnoreCase(word.getAvo())) {
                wordHolder.usVoiceText.setVisibility(View.INVISIBLE);
            } else {
                String usVoice = String.format(getString(R.string.voice_usa), word.getAvo());
                wordHolder.usVoiceText.setText(usVoice);
                if (TextUtils.isEmpty(word.getAvoAudio())) {
                    wordHolder.usVoiceText.setCompoundDrawablePadding(0);
                    wordHolder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    wordHolder.usVoiceText.setClickable(false);
                } else {
                    wordHolder.usVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(getContext(), 5.0F));
                    wordHolder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    wordHolder.usVoiceText.setClickable(true);
                }
                wordHolder.usVoiceText.setVisibility(View.VISIBLE);
            }

            // The checkbox shows the word's own select flag, which the select handlers and the
            // edit-finish reset keep in step with selectedIds.
            wordHolder.checkBox.setChecked(word.isSelect());
            // The listener captures the bind-time position; it stays current because each
            // selection change calls notifyItemChanged, which rebinds the row.
            wordHolder.checkBox.setOnClickListener(new ItemCheckListener(position));
            wordHolder.summaryText.setText(buildMeaningText(word));
            if (editMode) {
                wordHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                wordHolder.checkBox.setVisibility(View.GONE);
            }

            // Tapping a phonetic plays its audio, unless mobile data playback is not yet allowed
            // on a mobile network, in which case it asks first.
            if (!TextUtils.isEmpty(word.getEvoAudio())) {
                wordHolder.enVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isMobileDataBlocked()) {
                            showMobileDataDialog(word.getEvoAudio());
                            return;
                        }
                        playAudio(word.getEvoAudio());
                    }
                });
            }
            if (!TextUtils.isEmpty(word.getAvoAudio())) {
                wordHolder.usVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isMobileDataBlocked()) {
                            showMobileDataDialog(word.getAvoAudio());
                            return;
                        }
                        playAudio(word.getAvoAudio());
                    }
                });
            }
            wordHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is read at click time, so the index passed on matches the
                    // row's current place in words.
                    itemListener.onItemClick(view, wordHolder.getAdapterPosition());
                }
            });
        }

        /**
         * The base adapter checks this before requesting another page, so it returns false after
         * the first short page.
         */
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
     * Looks up the row's child views once when the holder is created, so binding does not search
     * the layout again.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder {
        private TextView wordText;
        private TextView enVoiceText;
        private TextView usVoiceText;
        private TextView summaryText;
        private CheckBox checkBox;

        public WordViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.word_study_checkbox_id);
            wordText = (TextView) itemView.findViewById(R.id.word_text);
            enVoiceText = (TextView) itemView.findViewById(R.id.word_en_voice_text);
            usVoiceText = (TextView) itemView.findViewById(R.id.word_us_voice_text);
            summaryText = (TextView) itemView.findViewById(R.id.word_summary_text);
        }
    }

    /**
     * Toggles one word's selection, keeping selectedIds, the word's flag, the row's checkbox and
     * the delete label in step.
     */
    private class ItemCheckListener implements View.OnClickListener {
        private int position;

        public ItemCheckListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            PractiseWordInfo.PractiseWord word = words.get(position);
            boolean selected = word.isSelect();
            if (selected) {
                // selectedIds stores boxed ints, so a word id present in the set is removed here.
                selectedIds.remove(word.getWordId());
            } else {
                selectedIds.add(word.getWordId());
            }
            word.setSelect(!selected);
            adapter.notifyItemChanged(position);
            refreshDeleteLabel();
        }
    }

    /**
     * With an empty selection the button shows the plain delete text; otherwise it shows the
     * count, for example 3 selected ids formatted into delete_howmany.
     */
    private void refreshDeleteLabel() {
        if (selectedIds.isEmpty()) {
            mDeleteView.setText(R.string.delete);
        } else {
            String delete = String.format(getString(R.string.delete_howmany), selectedIds.size());
            mDeleteView.setText(delete);
        }
    }

    /**
     * Enters edit mode: the top bar gets a background, the delete button appears, re-practise
     * hides, and every row rebinds to show its checkbox.
     */
    @OnClick(R.id.word_study_edit)
    public void onClickEdit() {
        editMode = true;
        mAllCheckTopLineView.setBackgroundColor(getResources().getColor(R.color.app_main_bg_color));
        mEditView.setVisibility(View.GONE);
        mEditFinishView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
        mRepractiseView.setVisibility(View.GONE);
        // The select-all controls appear only when there is at least one word to select.
        if (words.size() > 0) {
            mAllCheckbox.setVisibility(View.VISIBLE);
            mAllCheckText.setVisibility(View.VISIBLE);
        } else {
            mAllCheckbox.setVisibility(View.GONE);
            mAllCheckText.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.word_study_edit_finish)
    public void onClickEditFinish() {
        editMode = false;
        mAllCheckTopLineView.setBackgroundColor(getResources().getColor(R.color.transparent));
        mEditView.setVisibility(View.VISIBLE);
        mEditFinishView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);
        mAllCheckbox.setVisibility(View.GONE);
        mAllCheckText.setVisibility(View.GONE);
        if (this.type == 1 || this.type == 4) {
            if (words.isEmpty()) {
                mRepractiseView.setVisibility(View.GONE);
            } else {
                mRepractiseView.setVisibility(View.VISIBLE);
            }
        } else {
            mRepractiseView.setVisibility(View.GONE);
        }

        selectedIds.clear();
        refreshDeleteLabel();
        // The per-word flags must be cleared together with selectedIds; otherwise the rebound
        // checkboxes would still show ticks.
        for (PractiseWordInfo.PractiseWord w : words) {
            w.setSelect(false);
        }
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.word_study_all_checkbox_id)
    public void onClickAllCheckBox() {
        if (words.isEmpty()) {
            return;
        }
        if (allChecked) {
            allChecked = false;
            selectedIds.clear();
            for (PractiseWordInfo.PractiseWord w : words) {
                w.setSelect(false);
            }
            adapter.notifyDataSetChanged();
        } else {
            allChecked = true;
            // The set is rebuilt from scratch, so ids picked one by one earlier are not counted
            // twice.
            selectedIds.clear();
            for (PractiseWordInfo.PractiseWord w : words) {
                w.setSelect(true);
                selectedIds.add(w.getWordId());
            }
            adapter.notifyDataSetChanged();
        }
        refreshDeleteLabel();
    }

    @OnClick(R.id.btn_delete)
    public void onClickDelete() {
        if (selectedIds.isEmpty()) {
            return;
        }

        final DictAlertDialog dialog = new DictAlertDialog(getContext());
        // Types 1, 2 and 4 each get their own confirmation text; any other type uses the generic
        // one. Each text is formatted with the selection count.
        int res = R.string.select_all_delete_confirm_count;
        if (type == 1) {
            res = R.string.select_all_favorite_delete_confirm_count;
        } else if (type == 2) {
            res = R.string.select_all_mark_delete_confirm_count;
        } else if (type == 4) {
            res = R.string.select_all_wrong_mark_delete_confirm_count;
        }
        String title = getResources().getString(res);
        dialog.setTitle(String.format(title, selectedIds.size()));
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gson writes the HashSet<Integer> as a JSON array, for example [12,40]; element
                // order follows the set's iteration order.
                deleteWords(new Gson().toJson(selectedIds));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @OnClick(R.id.btn_repractise)
    public void onClickRePractise() {
        if (words.isEmpty()) {
            return;
        }
        Intent intent = new Intent(getContext(), StudyWordDetailActivity.class);
        intent.putExtra("param_is_practise_local", true);
        intent.putExtra("param_is_repractise", true);
        intent.putExtra("param_practise_local_data", words);
        intent.putExtra("param_practise_local_data_index", 0);
        startActivity(intent);
    }

    @OnClick({R.id.tv_portrait, R.id.tv_login})
    public void onClickHeaderPortrait() {
        startActivity(new Intent(getActivity(), LoginActivity.class));
        AnalyticsHelper.logEvent(getActivity(), "mine_mine_info_click");
    }

    /**
     * Asks whether to play over mobile data. Confirming saves the permission before playing, so
     * later taps skip the dialog.
     */
    private void showMobileDataDialog(final String url) {
        final DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingStore.setMobileAllow(getContext(), true);
                playAudio(url);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private boolean isMobileDataBlocked() {
        // Blocked only when both hold: the saved setting does not allow mobile playback, and the
        // current network is mobile.
        return !SettingStore.isMobileAllow(getContext()) && NetworkUtils.isMobile(getContext());
    }

    /**
     * Creates the player on first use; later calls stop the current clip first, so only one clip
     * plays at a time.
     */
    private void playAudio(final String rawUrl) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getContext());
        } else {
            stopAudio();
        }
        String url = rawUrl;
        // The cache proxy URL is used only when stream caching is enabled in settings and the
        // cache has finished initializing; otherwise the raw URL is played.
        if (SettingStore.isAudioStreamCache(getContext())
                && AudioCache.getInstance(getContext()).isInitialized()) {
            url = AudioCache.getInstance(getContext()).getProxyUrl(rawUrl);
        }
        audioPlayer.play(url);
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Called from onDestroyView; both stop and release run only if playAudio ever created the
     * player.
     */
    private void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    private boolean isLoggedIn() {
        return UserManager.getInstance(getContext()).isLogined();
    }

}
