/*
 * Shows the words of one category as a paged list. onCreate reads the category id and name from
 * the intent, and loadWords fetches page 1. Each load-more from the adapter fetches the next page
 * of 20 into the shared words list, which WordListAdapter renders with the word, its evo and avo
 * pronunciation lines and a summary from buildWordSummary. Tapping a pronunciation plays its audio
 * through one lazily created AudioPlayer, after a mobile-data prompt when needed. Tapping a row
 * opens the detail screen with the whole loaded list and the tapped index, and onDestroy releases
 * the player.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.ItemClickListener;
import com.rentalia.yingyuword.view.LoadMoreAdapter;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;

/**
 * 类目单词列表
 *
 */

public class CategoryWordListActivity extends BaseActivity {

    @BindView(R.id.word_list_recyclerview)
    public RecyclerView mRecyclerView;

    @BindView(R.id.requesting_image)
    public View mLoadingView;

    @BindView(R.id.category_text)
    public TextView mCategoryText;

    private WordListAdapter adapter;
    /**
     * Backing list for the adapter and the data passed to the detail screen; a non-append load
     * replaces it and each successful appended page extends it.
     */
    private ArrayList<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    private int categoryId;
    private String categoryName;
    /**
     * Last requested page number: set to startPage for the first load, incremented before each
     * load-more request and decremented again when that request fails.
     */
    private int page;
    private final int startPage = 1;
    private final int pageSize =20;
    /**
     * Set to false once a page comes back shorter than pageSize and never set back to true, so
     * canLoadMore stops triggering further requests for this screen.
     */
    private boolean hasMore = true;
    private boolean pendingFlag;
    /**
     * Created on the first playback and reused afterwards, so only one clip plays at a time.
     */
    private AudioPlayer audioPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_word_list);
        ButterKnife.bind(this);
        // A missing or non-positive id closes the screen at once; the return skips the list setup
        // and the network request.
        categoryId = getIntent().getIntExtra("category_id", 0);
        if (categoryId <= 0) {
            finish();
            return;
        }
        categoryName = getIntent().getStringExtra("category_name");
        if (!TextUtils.isEmpty(categoryName)) {
            mCategoryText.setSelected(true);
            mCategoryText.setText(categoryName);
        }
        setupRecyclerView();
        mLoadingView.setVisibility(View.VISIBLE);
        // The field is assigned here so later load-more increments count up from 1; append is
        // false, so the list starts empty and is filled rather than extended.
        loadWords(page = startPage, false);
    }

    private void setupRecyclerView() {
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With no item animator, the full-list refreshes from notifyDataSetChanged redraw without
        // animation.
        mRecyclerView.setItemAnimator(null);
        adapter = new WordListAdapter(itemListener);
        // Starts in the has-more state, matching the initial value of hasMore, until a short page
        // arrives.
        adapter.setHasMore(true);
        adapter.setLoadMoreListener(new LoadMoreAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page counter is bumped before the request and rolled back on failure,
                // so a failed page is retried on the next load-more.
                loadWords(++page, true);
            }
        });
        mRecyclerView.setAdapter(adapter);
    }

    /**
     * Requests one page of pageSize words for categoryId and ignores the result once the activity
     * reaches DESTROY. A successful page replaces the list when append is false and is added to
     * its end otherwise. A page shorter than pageSize ends paging: pages of 20, 20 and then 7
     * items leave 47 words and no further load-more. A non-200 status, null data or a thrown error
     * shows a toast, and an appended request also rolls page back by one.
     */
    private void loadWords(int page, final boolean append) {
        ApiClient.getInstance(this).getService(YingyuApi.class)
                .getCatelogWords(categoryId, page, pageSize)
                .compose(RxSchedulers.<PractiseWordInfo>getSingleTransformer())
                .compose(this.<PractiseWordInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<PractiseWordInfo>() {
                    @Override
                    public void accept(PractiseWordInfo wordCategory) throws Exception {
                        // The loading indicator is hidden on every outcome, including a failed
                        // first page, so it never stays up after a response.
                        mLoadingView.setVisibility(View.GONE);
                        if (wordCategory.getStatus() == 200 && wordCategory.getData() != null) {
                            // Any short page, even an empty one, is treated as the last page.
                            if (wordCategory.getData().size() < pageSize) {
                                hasMore = false;
                                adapter.setHasMore(false);
                            }
                            if (!append) {
                                words.clear();
                            }
                            words.addAll(wordCategory.getData());
                            adapter.notifyDataSetChanged();
                        } else {
                            if (append) {
                                // The parameter named page shadows the field, so the field must be
                                // qualified here to undo the increment made in onLoadMore.
                                CategoryWordListActivity.this.page--;
                            }
                            ToastUtils.showShortToast(CategoryWordListActivity.this,
                                    wordCategory.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (append) {
                            CategoryWordListActivity.this.page--;
                        }
                        ToastUtils.showShortToastResId(CategoryWordListActivity.this,
                                R.string.common_network_error);
                    }
                });
    }

    /**
     * Opens the detail screen in local-practise mode, passing every word loaded so far and the
     * index of the tapped row.
     */
    private ItemClickListener itemListener = new ItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            Intent intent = new Intent(CategoryWordListActivity.this, StudyWordDetailActivity.class);
            intent.putExtra("param_is_practise_local", true);
            intent.putExtra("param_is_repractise", false);
            // The extra requires the list's PractiseWord items to be Parcelable.
            intent.putParcelableArrayListExtra("param_practise_local_data", words);
            intent.putExtra("param_practise_local_data_index", position);
            startActivity(intent);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /**
     * Adapts the activity's words list to LoadMoreAdapter: the content count and rows come from
     * words, and canLoadMore reads the activity's hasMore flag.
     */
    private class WordListAdapter extends LoadMoreAdapter {
        private ItemClickListener listener;

        public WordListAdapter(ItemClickListener listener) {
            this.listener = listener;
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
            final WordViewHolder viewHolder = (WordViewHolder) holder;
            final PractiseWordInfo.PractiseWord word = words.get(position);
            viewHolder.wordText.setText(word.getWord());
            // A pronunciation line shows only when its text is non-empty and not the literal
            // string "null"; otherwise the view is INVISIBLE, so it keeps its space in the row
            // layout.
            if (!TextUtils.isEmpty(word.getEvo()) && !"null".equalsIgnoreCase(word.getEvo())) {
                String evoText = String.format(getString(R.string.voice_english), word.getEvo());
                viewHolder.enVoiceText.setText(evoText);
                // Without an audio URL the speaker icon and its padding are removed and the text
                // is not clickable; with one, the word_voice icon is shown with 5 dp of padding.
                if (TextUtils.isEmpty(word.getEvoAudio())) {
                    viewHolder.enVoiceText.setCompoundDrawablePadding(0);
                    viewHolder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.enVoiceText.setClickable(false);
                } else {
                    viewHolder.enVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(CategoryWordListActivity.this, 5f));
                    viewHolder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    viewHolder.enVoiceText.setClickable(true);
                }
                viewHolder.enVoiceText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.enVoiceText.setVisibility(View.INVISIBLE);
            }
            if (!TextUtils.isEmpty(word.getAvo()) && !"null".equalsIgnoreCase(word.getAvo())) {
                String avoText = String.format(getString(R.string.voice_usa), word.getAvo());
                viewHolder.usVoiceText.setText(avoText);
                if (TextUtils.isEmpty(word.getAvoAudio())) {
                    viewHolder.usVoiceText.setCompoundDrawablePadding(0);
                    viewHolder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.usVoiceText.setClickable(false);
                } else {
                    viewHolder.usVoiceText.setCompoundDrawablePadding((int) DeviceUtils.dpToPx(CategoryWordListActivity.this, 5f));
                    viewHolder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    viewHolder.usVoiceText.setClickable(true);
                }
                viewHolder.usVoiceText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.usVoiceText.setVisibility(View.INVISIBLE);
            }
            // This list never shows the history layout's checkbox.
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.summaryText.setText(buildWordSummary(word));

            // The listener is attached only when there is audio; the click either asks for
            // mobile-data consent first or plays the clip directly.
            if (!TextUtils.isEmpty(word.getEvoAudio())) {
                viewHolder.enVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldWarnMobileData()) {
                            showMobileDataDialog(word.getEvoAudio());
                            return;
                        }
                        playAudio(word.getEvoAudio());
                    }
                });
            }

            if (!TextUtils.isEmpty(word.getAvoAudio())) {
                viewHolder.usVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldWarnMobileData()) {
                            showMobileDataDialog(word.getAvoAudio());
                            return;
                        }
                        playAudio(word.getAvoAudio());
                    }
                });
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it matches the row's current place in
                    // the adapter rather than the position it was bound at.
                    listener.onItemClick(v, viewHolder.getAdapterPosition());
                }
            });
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
     * Looks up the row's child views once per inflated item so binding does not repeat the
     * findViewById calls.
     */
    private class WordViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkBox;
        private TextView wordText;
        private TextView enVoiceText;
        private TextView usVoiceText;
        private TextView summaryText;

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
     * Joins each translation as pos, a dot, the string resource DeviceUtils.getStringResId finds
     * for "pos.", a space, then cn and a line break; each sentence then adds its content and its
     * cn on separate lines. Empty parts are skipped, so a translation with pos "n" and no cn adds
     * no line break and the next translation continues on the same line. A translation with no pos
     * contributes only its cn line.
     */
    private String buildWordSummary(PractiseWordInfo.PractiseWord word) {
        StringBuilder builder = new StringBuilder();
        for (PractiseWordInfo.WordTrans trans : word.getTrans()) {
            if (!TextUtils.isEmpty(trans.getPos())) {
                builder.append(trans.getPos());
                builder.append(".");
                builder.append(getResources().getString(DeviceUtils.getStringResId(CategoryWordListActivity.this,
                        trans.getPos() + ".")));
                builder.append(" ");
            }
            if (!TextUtils.isEmpty(trans.getCn())) {
                builder.append(trans.getCn());
                builder.append("\n");
            }
        }
        for (PractiseWordInfo.WordSentences sentences : word.getSentences()) {
            if (!TextUtils.isEmpty(sentences.getContent())) {
                builder.append(sentences.getContent());
                builder.append("\n");
            }
            if (!TextUtils.isEmpty(sentences.getCn())) {
                builder.append(sentences.getCn());
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Asks before playing over mobile data. Choosing yes stores the permission in SettingStore, so
     * shouldWarnMobileData returns false for later clicks, then plays the clip and dismisses the
     * dialog; the no button has no listener here, so nothing plays.
     */
    private void showMobileDataDialog(final String url) {
        final DictAlertDialog dialog = new DictAlertDialog(CategoryWordListActivity.this);
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);
        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingStore.setMobileAllow(CategoryWordListActivity.this, true);
                playAudio(url);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * True only when mobile playback has not been allowed and NetworkUtils reports a mobile
     * connection; either condition failing skips the prompt.
     */
    private boolean shouldWarnMobileData() {
        return !SettingStore.isMobileAllow(this)
                && NetworkUtils.isMobile(this);
    }

    /**
     * Stops any clip already playing before starting the new one on the shared player. When stream
     * caching is enabled and AudioCache is initialized, the URL is replaced by the cache's proxy
     * URL; otherwise the remote URL is played as given.
     */
    private void playAudio(String audioUrl) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(this);
        } else {
            stopAudio();
        }
        String audioSource;
        if (SettingStore.isAudioStreamCache(this)
                && AudioCache.getInstance(this).isInitialized()) {
            audioSource = AudioCache.getInstance(this).getProxyUrl(audioUrl);
        } else {
            audioSource = audioUrl;
        }
        audioPlayer.play(audioSource);
    }

    private void stopAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * The player is stopped before it is released.
     */
    private void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickBack() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player when the screen is destroyed so audio does not keep playing after it
        // closes.
        releaseAudio();
    }
}
