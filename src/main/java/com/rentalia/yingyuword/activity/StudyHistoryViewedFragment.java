/*
 * Shows the user's word-practice history as collapsible day sections, with check-in badges,
 * pronunciation playback and an edit mode for deleting several words at once. loadHistoryPage
 * fetches pages of 20 into the words buffer. StudyHistoryHandler chains each next request through
 * the main-thread handler until a short page arrives. Then refreshGroups turns the buffer into day
 * groups, hands them to ExpandableAdapter and requests the check-in dates. Selection is kept in
 * two places, as wordIds in selectedWordIds and as select flags on the word and group objects, so
 * both must be cleared together, as onClickEditFinish does.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.audio.AudioCache;
import com.rentalia.yingyuword.audio.AudioPlayer;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.entity.WordStudyHistoryGroupInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.WordBetCheckInListResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.DeviceUtils;
import com.rentalia.yingyuword.utils.NetworkUtils;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.rentalia.yingyuword.view.DictAlertDialog;
import com.rentalia.yingyuword.view.FontSizeListener;
import com.rentalia.yingyuword.view.LoadingView;
import com.trello.rxlifecycle2.android.FragmentEvent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 客户端本地练习-历史记录
 */
public class StudyHistoryViewedFragment extends BaseBindingFragment {
    // 开始页为1
    private final int initialPage = 1;
    // 每页20条
    private final int pageSize = 20;
    /**
     * msgLoadPage carries the page just loaded in arg1 and makes the handler request arg1 + 1.
     * msgFinish makes it build the day groups from the buffered words.
     */
    private final static int msgLoadPage = 1;
    private final static int msgFinish = 2;
    /**
     * Pattern used only by isSameDay. It gives a day key in the device's default time zone, for
     * example 2 as the key "yyyy-MM-dd" shape with zero-padded month and day.
     */
    private static String datePattern = "yyyy-MM-dd";

    private ExpandableAdapter adapter;
    private LayoutInflater inflater;

    @BindView(R.id.study_history_listview_id)
    public ExpandableListView mExpandableListView;

    @BindView(R.id.word_study_edit)
    public View mEditView;

    @BindView(R.id.word_study_edit_finish)
    public View mEditFinishView;

    @BindView(R.id.btn_delete)
    public TextView mDeleteView;

    @BindView(R.id.btn_repractise)
    public TextView mRepractiseView;

    @BindView(R.id.requesting_image)
    public LoadingView mLoadingView;

    /**
     * Created in onViewCreated and set to null in onDestroyView. The load callbacks post through
     * it, so it must exist before the first loadHistoryPage call.
     */
    private StudyHistoryHandler messageHandler;

    /**
     * Day groups shown by the adapter. Each finished load replaces the entries; deletes remove
     * them.
     */
    private ArrayList<WordStudyHistoryGroupInfo> groups = new ArrayList<>();
    /**
     * Buffer that collects every fetched page until the last page arrives. refreshGroups empties
     * it after grouping, so it holds data only during a load.
     */
    private ArrayList<PractiseWordInfo.PractiseWord> words = new ArrayList<>();
    /**
     * Check-in days as formatted by DeviceUtils.formatDate, matched against each group's formatted
     * day.
     */
    private ArrayList<String> checkinDates = new ArrayList<>();
    /**
     * Selection is keyed by wordId, not by list position. A word id that appears in several groups
     * therefore counts once, and any select or deselect of that id affects every copy.
     */
    private HashSet<Integer> selectedWordIds = new HashSet<>();
    /**
     * While true, rows show checkboxes, child taps do not open the detail screen, and the scroll
     * handling leaves the repractise button alone.
     */
    private boolean isEditMode;
    /**
     * Set only when the host activity implements FontSizeListener. When it is null, all word-count
     * reports are skipped.
     */
    private FontSizeListener countCallback;
    // audio player
    private AudioPlayer audioPlayer;
    /**
     * Minimum move, in pixels, for a single ACTION_MOVE step to change scrollingUp.
     */
    private int touchSlop;
    /**
     * Last detected finger direction, written by the touch listener and read by the scroll
     * listener to hide or show the repractise button.
     */
    private boolean scrollingUp;
    /**
     * SimpleDateFormat keeps mutable state; it is used only from isSameDay on the thread that runs
     * refreshGroups.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern);

    /**
     * Captures the optional count callback. onSmallSelected receives the server total after a
     * load, and the locally counted total after a delete.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof FontSizeListener) {
            countCallback = (FontSizeListener) activity;
        }
    }

    /**
     * Wires the adapter plus three listeners. Touch and scroll listeners together auto-hide the
     * repractise button, and the child-click listener opens word details.
     */
    @Override
    public void initViews(@Nullable Bundle savedInstanceState) {
        inflater = (LayoutInflater) getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        adapter = new ExpandableAdapter();
        mExpandableListView.setAdapter(adapter);

        // 使手机滑动阈值大于该值则认为滑动
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // The direction is measured per move event, because lastTouchY is reset on every
        // ACTION_MOVE. For example, with touchSlop 8, a drag of 30px delivered as six 5px steps
        // never changes scrollingUp; one 12px step upward sets it true.
        mExpandableListView.setOnTouchListener(new View.OnTouchListener() {
            float lastTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN: {
                        lastTouchY = event.getY();
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {

                        // 获取手指滑动位置改变值
                        final float dy = event.getY() - lastTouchY;
                        // 超过滑动阈值则进行<向上，向下>滑动
                        if (Math.abs(dy) > touchSlop) {
                            // 确定滑动方向
                            if (dy < 0) {
                                scrollingUp = true;
                            } else {
                                scrollingUp = false;
                            }
                        }
                        // Updated even when the step stayed under touchSlop, so only a single
                        // large step can flip the direction.
                        lastTouchY = event.getY();
                        break;
                    }
                }
                // 返回false才能给ListView捕获，如果要捕获ListView的滑动事件
                return false;
            }

        });
        // Hides the repractise button when a scroll starts with the finger moving up. It shows the
        // button again only when scrolling stops after a downward move, so after an upward scroll
        // ends the button stays hidden.
        mExpandableListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case SCROLL_STATE_TOUCH_SCROLL: {
                        // A negative dy means the finger moved up the screen. This condition only
                        // applies outside edit mode and when there are groups, because edit mode
                        // manages the button itself.
                        if (!isEditMode && !groups.isEmpty() && scrollingUp) {
                            mRepractiseView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE: {
                        // Restores the button only when the last detected direction was downward.
                        if (!isEditMode && !groups.isEmpty() && !scrollingUp) {
                            mRepractiseView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        mExpandableListView.setOnChildClickListener(new ChildClickListener());
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_study_viewed_history;
    }

    /**
     * The handler is created before the first request because that request's success callback
     * posts to it.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        messageHandler = new StudyHistoryHandler(this);
        mLoadingView.setVisibility(View.VISIBLE);

        loadHistoryPage(initialPage, false);
    }

    /**
     * Pending messages are removed so the handler cannot call loadHistoryPage or refreshGroups
     * against views that no longer exist. The Rx requests are bound until DESTROY_VIEW.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        messageHandler.removeMessages(msgLoadPage);
        messageHandler.removeMessages(msgFinish);
        messageHandler = null;

        // Stops and releases any player created by playAudio.
        releaseAudio();
    }

    /**
     * Fetches one page of history. When append is false, it first discards previously buffered
     * words. A full page (exactly pageSize) schedules the next page. A short, empty or null page
     * ends the chain with msgFinish. For example, 45 records load as 20, 20 and 5, while 40
     * records need a third request that comes back empty before finishing.
     */
    private void loadHistoryPage(int page, boolean append) {
        // Passes the value 3 as the first argument, the same value deleteWords passes as the
        // second argument of delMark.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .getMark(3, page, pageSize)
                .compose(RxSchedulers.<StudyWordMarkInfo>getSingleTransformer())
                .compose(this.<StudyWordMarkInfo>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<StudyWordMarkInfo>() {
                    @Override
                    public void accept(StudyWordMarkInfo resp) throws Exception {
                        // Any status other than 200, or a missing data object, only shows the
                        // server message. The chain stops there and no msgFinish is sent.
                        if (resp.getStatus() == 200 && resp.getData() != null) {
                            if (!append) {
                                words.clear();
                            }
                            if (resp.getData().getWords() != null) {
                                words.addAll(resp.getData().getWords());
                                // 是否还有下一页
                                if (resp.getData().getWords().size() == pageSize) {
                                    // Posting instead of calling loadHistoryPage directly lets the
                                    // current callback return before the next request starts. The
                                    // handler adds 1 to arg1.
                                    Message msg = messageHandler.obtainMessage(msgLoadPage, page, -1);
                                    messageHandler.sendMessage(msg);
                                } else {
                                    // The count reported here is the server's total, not the
                                    // number of buffered words.
                                    mLoadingView.setVisibility(View.GONE);
                                    messageHandler.sendEmptyMessage(msgFinish);
                                    if (countCallback != null) {
                                        countCallback.onSmallSelected(resp.getData().getTotal());
                                    }
                                }
                            } else {
                                // A null word list is treated like a short page, so whatever
                                // earlier pages buffered is still grouped.
                                mLoadingView.setVisibility(View.GONE);
                                messageHandler.sendEmptyMessage(msgFinish);
                                if (countCallback != null) {
                                    countCallback.onSmallSelected(resp.getData().getTotal());
                                }
                            }
                        } else {
                            ToastUtils.showShortToast(getContext(), resp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Network or parse failure hides the spinner but sends no msgFinish, so
                        // words from earlier pages stay in the buffer ungrouped.
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(getContext(), R.string.common_network_error);
                    }
                });
    }

    // 按天归类
    private void refreshGroups() {
        // Runs once per finished load chain. With no buffered words, it only hides the edit and
        // repractise buttons, and the existing groups stay as they are.
        if (!words.isEmpty()) {
            // Grouping happens before the buffer is cleared, because groupWordsByDay reads from
            // the list passed in.
            List<WordStudyHistoryGroupInfo> newGroup = groupWordsByDay(words);
            words.clear();

            mEditView.setVisibility(View.VISIBLE);
            mRepractiseView.setVisibility(View.VISIBLE);

            // Groups are replaced in place rather than reassigned, because the adapter and
            // listeners read this same list object.
            groups.clear();
            groups.addAll(newGroup);
            adapter.notifyDataSetChanged();

            // Old check-in days are dropped before the new request, so badges disappear until
            // loadCheckinDates delivers its result.
            checkinDates.clear();
            loadCheckinDates();
        } else {
            mEditView.setVisibility(View.GONE);
            mRepractiseView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds groups from runs of consecutive words. Each word is compared with the first word of
     * the current group (lastTime changes only when a group starts), so the input order decides
     * the grouping. For example, times on days A, A, B, A give three groups: [A, A], [B], [A].
     */
    private List<WordStudyHistoryGroupInfo> groupWordsByDay(List<PractiseWordInfo.PractiseWord> words) {
        ArrayList<WordStudyHistoryGroupInfo> list = new ArrayList<>();
        int size = words.size();

        long lastTime = 0;
        WordStudyHistoryGroupInfo groupInfo = null;
        for (int next = 0; next < size; next++) {
            PractiseWordInfo.PractiseWord word = words.get(next);
            // The first word always opens a group. The group's label comes from
            // DeviceUtils.formatDate, the same formatter used for check-in dates, so getGroupView
            // can match the two strings.
            if (next == 0) {
                groupInfo = new WordStudyHistoryGroupInfo();

                lastTime = word.getTime();
                groupInfo.setStudyTime(word.getTime());
                groupInfo.setStudyTimeFormatDay(DeviceUtils.formatDate(word.getTime()));

                groupInfo.getChildren().add(word);

                list.add(groupInfo);

            } else {
                // When the day differs, a new group is started and becomes the comparison base for
                // the following words.
                boolean sameDay = isSameDay(lastTime, word.getTime());
                if (sameDay) {
                    groupInfo.getChildren().add(word);
                } else {
                    groupInfo = new WordStudyHistoryGroupInfo();

                    lastTime = word.getTime();
                    groupInfo.setStudyTime(word.getTime());
                    groupInfo.setStudyTimeFormatDay(DeviceUtils.formatDate(word.getTime()));

                    groupInfo.getChildren().add(word);

                    list.add(groupInfo);
                }
            }
        }
        return list;
    }

    /**
     * Cheap checks come first, and formatting is the final test. Identical non-negative times
     * match at once. A non-positive first time never matches a positive second one. Times 24h or
     * more apart never match. Otherwise the yyyy-MM-dd keys decide, so 23:00 and 01:00 the next
     * day (2h apart) still differ.
     */
    private boolean isSameDay(long d1, long d2) {
        if (d1 >= 0 && d1 == d2) {
            return true;
        }
        if (d1 <= 0 && d2 > 0) {
            return false;
        }
        // The limit is 86,400,000 ms, which assumes the times are epoch milliseconds.
        if (Math.abs(d1 - d2) >= (24 * 3600 * 1000)) {
            return false;
        }
        // Passing a long to format autoboxes it to Long, which DateFormat accepts as a millisecond
        // Number.
        String v1 = dateFormat.format(d1);
        String v2 = dateFormat.format(d2);
        return v1.equals(v2);

    }

    // 获取签到日期
    private void loadCheckinDates() {
        // Fetches the check-in list with AppGlobals.minItems and AppGlobals.pageIndex. The map
        // step reduces it to formatted day strings before results reach the main thread, where
        // they are appended to checkinDates and the list is redrawn.
        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .getCheckinList(AppGlobals.minItems, AppGlobals.pageIndex)
                .map(new Function<WordBetCheckInListResp, ArrayList<String>>() {
                    @Override
                    public ArrayList<String> apply(WordBetCheckInListResp resp) throws Exception {
                        ArrayList<String> list = new ArrayList<>();
                        // Records that are not status 200, lack data, or have no check-ins map to
                        // an empty list rather than an error. Entries with a non-positive
                        // createdTime are skipped.
                        if (resp.getStatus() == 200 && resp.getData() != null) {
                            if (resp.getData().getCheckins() != null && !resp.getData().getCheckins().isEmpty()) {
                                for (WordBetCheckInListResp.WordBetCheckInTime checkInTime : resp.getData().getCheckins()) {
                                    if (checkInTime.getCreatedTime() > 0) {
                                        String time = DeviceUtils.formatDate(checkInTime.getCreatedTime());
                                        list.add(time);
                                    }
                                }
                            }
                        }
                        return list;
                    }
                })
                .compose(RxSchedulers.<ArrayList<String>>getSingleTransformer())
                .compose(this.<ArrayList<String>>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<ArrayList<String>>() {
                    @Override
                    public void accept(ArrayList<String> result) throws Exception {
                        // The adapter is notified even for an empty result, and getGroupView reads
                        // checkinDates to show or hide each group's badge.
                        if (!result.isEmpty()) {
                            checkinDates.addAll(result);
                        }
                        adapter.notifyDataSetChanged();
                    }
                }, new Consumer<Throwable>() {
                    // Failures are ignored. The groups simply show no check-in badges.
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /**
     * Sends the JSON id array to delMark. After a 200 response, the local state is changed to
     * match, without reloading from the server.
     */
    private void deleteWords(String jsonWordIds) {
        mLoadingView.setVisibility(View.VISIBLE);

        ApiClient.getInstance(getContext())
                .getService(YingyuApi.class)
                .delMark(jsonWordIds, 3)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(FragmentEvent.DESTROY_VIEW))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp resp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        // Order matters. removeDeletedWords uses selectedWordIds before
                        // onClickEditFinish clears it. onClickEditFinish also calls
                        // notifyDataSetChanged, which the removal itself does not.
                        // notifyCountChanged then counts the groups that remain.
                        if (resp.getStatus() == 200) {
                            removeDeletedWords();
                            onClickEditFinish();

                            notifyCountChanged();
                        } else {
                            ToastUtils.showShortToast(getContext(), resp.getMessage());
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
     * Removes from every group each child whose wordId was selected, including copies in groups
     * the user did not touch. Groups left empty are then dropped. Iterator.remove is used because
     * the lists are changed during iteration.
     */
    private void removeDeletedWords() {
        for (WordStudyHistoryGroupInfo group : groups) {
            Iterator<PractiseWordInfo.PractiseWord> iterator = group.getChildren().iterator();
            while (iterator.hasNext()) {
                PractiseWordInfo.PractiseWord child = iterator.next();
                if (selectedWordIds.contains(child.getWordId())) {
                    iterator.remove();
                }
            }
        }

        // A second pass is needed because a group becomes empty only after its children are
        // removed above.
        Iterator<WordStudyHistoryGroupInfo> iterator = groups.iterator();
        while (iterator.hasNext()) {
            WordStudyHistoryGroupInfo group = iterator.next();
            if (group.getChildren().isEmpty()) {
                iterator.remove();
            }
        }
        selectedWordIds.clear();
        updateDeleteButton();
    }

    /**
     * Marks every child and the group itself, and adds each child's id to the selection set.
     */
    private void selectGroup(WordStudyHistoryGroupInfo group) {
        for (PractiseWordInfo.PractiseWord word : group.getChildren()) {
            selectedWordIds.add(word.getWordId());
            word.setSelect(true);
        }
        group.setSelect(true);
    }

    /**
     * Clears the flags and removes the ids. If the same id was also selected in another group, it
     * leaves the set too, while that other copy's flag stays true.
     */
    private void deselectGroup(WordStudyHistoryGroupInfo group) {
        for (PractiseWordInfo.PractiseWord word : group.getChildren()) {
            selectedWordIds.remove(word.getWordId());
            word.setSelect(false);
        }
        group.setSelect(false);
    }

    /**
     * Click handler for a group checkbox. It holds the group's position from the time the view was
     * bound; getGroupView makes a new one on each bind, so the position follows the current data.
     */
    private class GroupCheckListener implements View.OnClickListener {
        private int groupIndex;

        public GroupCheckListener(int groupIndex) {
            this.groupIndex = groupIndex;
        }

        @Override
        public void onClick(View v) {
            WordStudyHistoryGroupInfo group = adapter.getGroupItem(groupIndex);
            // The toggle follows the group's own flag. Unchecking children one by one leaves that
            // flag true, so the next group click deselects the whole group instead of selecting
            // it.
            if (group.isSelect()) {
                deselectGroup(group);
            } else {
                selectGroup(group);
            }

            adapter.notifyDataSetChanged();
            updateDeleteButton();
        }
    }

    /**
     * Click handler for one word's checkbox. It toggles that word's flag and id, then redraws and
     * updates the delete label. The group flag is not changed.
     */
    private class ChildCheckListener implements View.OnClickListener {
        private int groupIndex;

        private int childIndex;

        public ChildCheckListener(int groupIndex, int childIndex) {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }

        @Override
        public void onClick(View v) {
            PractiseWordInfo.PractiseWord word = adapter.getChildItem(groupIndex, childIndex);
            // The stored flag, not the checkbox state, decides the toggle direction.
            boolean selected = word.isSelect();
            if (selected) {
                selectedWordIds.remove(word.getWordId());
            } else {
                selectedWordIds.add(word.getWordId());
            }
            word.setSelect(!selected);

            adapter.notifyDataSetChanged();

            updateDeleteButton();
        }
    }

    /**
     * Static, with a weak reference, so queued messages do not keep a removed fragment alive.
     * Messages arriving after the fragment is collected are dropped.
     */
    private static class StudyHistoryHandler extends Handler {
        private WeakReference<StudyHistoryViewedFragment> fragmentRef;

        public StudyHistoryHandler(StudyHistoryViewedFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StudyHistoryViewedFragment fragment = fragmentRef.get();
            if (fragment != null) {
                switch (msg.what) {
                    case msgLoadPage:
                        // Requests the page after the one recorded in arg1 and appends it to the
                        // buffer.
                        fragment.loadHistoryPage(msg.arg1 + 1, true);
                        break;
                    case msgFinish:
                        fragment.refreshGroups();
                        break;
                }
            }
        }
    }

    /**
     * Opens the detail screen outside edit mode. In edit mode it returns false, so the list does
     * not treat the tap as handled.
     */
    private class ChildClickListener implements ExpandableListView.OnChildClickListener {
        @Override
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (isEditMode) {
                return false;
            }

            // The detail screen gets every word across all groups in display order, plus the
            // tapped word's position in that flat list.
            ArrayList<PractiseWordInfo.PractiseWord> data = new ArrayList<>();
            for (WordStudyHistoryGroupInfo group : groups) {
                data.addAll(group.getChildren());
            }
            PractiseWordInfo.PractiseWord word = adapter.getChildItem(groupPosition, childPosition);
            // indexOf returns the first element equal to the tapped word, so the index is looked
            // up rather than computed from group and child positions.
            int index = data.indexOf(word);

            Intent intent = new Intent(getContext(), StudyWordDetailActivity.class);
            intent.putExtra("param_is_practise_local", true);
            intent.putExtra("param_is_repractise", false);
            // The ArrayList is passed as a Serializable extra, so each PractiseWord must be
            // serializable at runtime.
            intent.putExtra("param_practise_local_data", data);
            intent.putExtra("param_practise_local_data_index", index);
            startActivity(intent);
            return true;
        }
    }

    /**
     * Builds the summary text. Each translation becomes "pos." plus a localized label and a space,
     * then its Chinese meaning and a newline. Each example sentence adds its text and its
     * translation on separate lines. Empty parts are skipped. For example, pos "n" with meaning
     * "苹果" gives "n.<label> 苹果\n".
     */
    private String buildWordSummary(PractiseWordInfo.PractiseWord word) {
        StringBuilder builder = new StringBuilder();

        for (PractiseWordInfo.WordTrans trans : word.getTrans()) {
            if (!TextUtils.isEmpty(trans.getPos())) {
                // 词性替换
                builder.append(trans.getPos());
                builder.append(".");
                // The label resource is looked up by the name pos + ".". For "n",
                // DeviceUtils.getStringResId is asked for "n.".
                builder.append(getResources().getString(DeviceUtils.getStringResId(getContext(), trans.getPos() + ".")));
                builder.append(" ");
            }
            if (!TextUtils.isEmpty(trans.getCn())) {
                builder.append(trans.getCn());
                builder.append("\n");
            }
        }

        // Sentences come after all translations, so meanings stay together at the top of the
        // summary.
        for (PractiseWordInfo.WordSentences sentence : word.getSentences()) {
            if (!TextUtils.isEmpty(sentence.getContent())) {
                builder.append(sentence.getContent());
                builder.append("\n");
            }
            if (!TextUtils.isEmpty(sentence.getCn())) {
                builder.append(sentence.getCn());
                builder.append("\n");
            }
        }

        return builder.toString();
    }

    /**
     * Shows the plain delete label when nothing is selected, otherwise the count form. The count
     * is the number of distinct selected ids.
     */
    private void updateDeleteButton() {
        if (selectedWordIds.isEmpty()) {
            mDeleteView.setText(R.string.delete);
        } else {
            String deleteText = String.format(getString(R.string.delete_howmany), selectedWordIds.size());
            mDeleteView.setText(deleteText);
        }
    }

    /**
     * Counts the words still shown after a local delete, since the server total from loading is
     * now out of date.
     */
    private void notifyCountChanged() {
        if (countCallback != null) {
            int count = 0;
            for (WordStudyHistoryGroupInfo group : groups) {
                count += group.getChildren().size();
            }
            countCallback.onSmallSelected(count);
        }
    }

    /**
     * Backs the list directly with the fragment's groups and reads it on every call. Callers must
     * call notifyDataSetChanged after changing groups, children or select flags.
     */
    private class ExpandableAdapter extends BaseExpandableListAdapter {

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Ids are positions. That is consistent with hasStableIds only while items do not
            // move, and deletions shift positions.
            return childPosition;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupItem(groupPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return groups.get(groupPosition).getChildren().size();
        }

        public WordStudyHistoryGroupInfo getGroupItem(int groupPosition) {
            return groups.get(groupPosition);
        }

        public PractiseWordInfo.PractiseWord getChildItem(int groupPosition, int childPosition) {
            return groups.get(groupPosition).getChildren().get(childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Recycles views through GroupViewHolder. It sets the arrow state, date, check-in badge,
         * checkbox, word count and the select row.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View groupView = null;
            GroupViewHolder holder = null;
            // A new view is inflated only when none is given for reuse. Otherwise the holder
            // stored in its tag is reused, so every field below must be set on each call.
            if (convertView == null) {
                holder = new GroupViewHolder();
                groupView = inflater.inflate(R.layout.item_study_history_local_group, parent, false);
                holder.timeText = (TextView) groupView.findViewById(R.id.group_time_text);
                holder.arrowView = (ImageView) groupView.findViewById(R.id.listview_arrow_img);
                holder.selectLayout = groupView.findViewById(R.id.select_layout);
                holder.checkBox = (CheckBox) groupView.findViewById(R.id.group_checkbox_id);
                holder.wordCountText = (TextView) groupView.findViewById(R.id.group_word_count_text);
                holder.checkinView = (TextView) groupView.findViewById(R.id.listview_checkin);
                groupView.setTag(holder);
            } else {
                groupView = convertView;
                holder = (GroupViewHolder) groupView.getTag();
            }
            // The arrow is marked selected when collapsed, so the drawable's selected state stands
            // for "collapsed".
            if (isExpanded) {
                holder.arrowView.setSelected(false);
            } else {
                holder.arrowView.setSelected(true);
            }

            WordStudyHistoryGroupInfo group = getGroupItem(groupPosition);
            String checkinTime = group.getStudyTimeFormatDay();
            holder.timeText.setText(checkinTime);

            // Both strings come from DeviceUtils.formatDate, so an exact string match means the
            // same day.
            if (checkinDates.contains(checkinTime)) {
                holder.checkinView.setVisibility(View.VISIBLE);
            } else {
                holder.checkinView.setVisibility(View.GONE);
            }

            holder.checkBox.setChecked(group.isSelect());
            // A fresh listener per bind keeps the position correct when the view is recycled for
            // another group.
            holder.checkBox.setOnClickListener(new GroupCheckListener(groupPosition));
            holder.wordCountText.setText(String.format(getResources().getString(
                    R.string.study_word_group_count), group.getChildren().size()));

            // The group's select-all row appears only in edit mode and only while expanded.
            if (isEditMode && isExpanded) {
                holder.selectLayout.setVisibility(View.VISIBLE);
            } else {
                holder.selectLayout.setVisibility(View.GONE);
            }
            return groupView;
        }

        /**
         * Binds one word row: the word, the British and American phonetics with optional play
         * icons, the checkbox and the summary.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = null;
            ChildViewHolder holder = null;
            if (convertView == null) {
                view = inflater.inflate(R.layout.item_word_study_history, parent, false);
                holder = new ChildViewHolder();
                holder.checkBox = (CheckBox) view.findViewById(R.id.word_study_checkbox_id);
                holder.wordText = (TextView) view.findViewById(R.id.word_text);
                holder.enVoiceText = (TextView) view.findViewById(R.id.word_en_voice_text);
                holder.usVoiceText = (TextView) view.findViewById(R.id.word_us_voice_text);
                holder.summaryText = (TextView) view.findViewById(R.id.word_summary_text);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ChildViewHolder) view.getTag();
            }

            // A phonetic that is empty or the literal string "null" (any case) hides its label
            // with INVISIBLE, which keeps the row layout. A phonetic without an audio URL is shown
            // without the icon and cannot be clicked.
            final PractiseWordInfo.PractiseWord word = getChildItem(groupPosition, childPosition);
            holder.wordText.setText(word.getWord());

            // 英式
            if (!TextUtils.isEmpty(word.getEvo()) && !"null".equalsIgnoreCase(word.getEvo())) {
                String voice = String.format(getString(R.string.voice_english),word.getEvo());
                holder.enVoiceText.setText(voice);
                if (TextUtils.isEmpty(word.getEvoAudio())) {
                    holder.enVoiceText.setCompoundDrawablePadding(0);
                    holder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.enVoiceText.setClickable(false);
                } else {
                    int padding = (int) DeviceUtils.dpToPx(getContext(), 5);
                    holder.enVoiceText.setCompoundDrawablePadding(padding);
                    holder.enVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    holder.enVoiceText.setClickable(true);
                }
                holder.enVoiceText.setVisibility(View.VISIBLE);
            } else {
                holder.enVoiceText.setVisibility(View.INVISIBLE);
            }

            // 美式
            if (!TextUtils.isEmpty(word.getAvo()) && !"null".equalsIgnoreCase(word.getAvo())) {
                String voice = String.format(getString(R.string.voice_usa), word.getAvo());
                holder.usVoiceText.setText(voice);
                if (TextUtils.isEmpty(word.getAvoAudio())) {
                    holder.usVoiceText.setCompoundDrawablePadding(0);
                    holder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.usVoiceText.setClickable(false);
                } else {
                    int padding = (int) DeviceUtils.dpToPx(getContext(), 5);
                    holder.usVoiceText.setCompoundDrawablePadding(padding);
                    holder.usVoiceText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.word_voice, 0, 0, 0);
                    holder.usVoiceText.setClickable(true);
                }
                holder.usVoiceText.setVisibility(View.VISIBLE);
            } else {
                holder.usVoiceText.setVisibility(View.INVISIBLE);
            }

            // A play listener is set only when that accent has an audio URL. Playback then either
            // asks about mobile data or plays at once.
            if (!TextUtils.isEmpty(word.getEvoAudio())) {
                holder.enVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldWarnMobileData()) {
                            showMobileDataPrompt(word.getEvoAudio());
                        } else {
                            playAudio(word.getEvoAudio());
                        }
                    }
                });
            }

            if (!TextUtils.isEmpty(word.getAvoAudio())) {
                holder.usVoiceText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (shouldWarnMobileData()) {
                            showMobileDataPrompt(word.getAvoAudio());
                        } else {
                            playAudio(word.getAvoAudio());
                        }
                    }
                });
            }

            // The checkbox shows the word's own flag. The listener is rebuilt with the current
            // positions on each bind.
            holder.checkBox.setChecked(word.isSelect());
            holder.checkBox.setOnClickListener(new ChildCheckListener(groupPosition, childPosition));
            holder.summaryText.setText(buildWordSummary(word));

            // Checkboxes exist in every row but show only in edit mode, which is why edit mode
            // changes call notifyDataSetChanged.
            if (isEditMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Enters edit mode. It swaps the edit button for finish and delete, hides repractise, and
     * redraws so the checkboxes appear.
     */
    @OnClick(R.id.word_study_edit)
    public void onClickEdit() {
        isEditMode = true;

        mEditView.setVisibility(View.GONE);
        mEditFinishView.setVisibility(View.VISIBLE);
        mDeleteView.setVisibility(View.VISIBLE);
        mRepractiseView.setVisibility(View.GONE);

        adapter.notifyDataSetChanged();
    }

    /**
     * Leaves edit mode and resets all selection state. deleteWords also calls it after a
     * successful delete, to reset buttons and redraw.
     */
    @OnClick(R.id.word_study_edit_finish)
    public void onClickEditFinish() {
        isEditMode = false;

        mEditView.setVisibility(View.VISIBLE);
        mEditFinishView.setVisibility(View.GONE);
        mDeleteView.setVisibility(View.GONE);

        // The id set is cleared first, and deselectGroup then also clears every word and group
        // flag. Both are needed because the views read the flags.
        selectedWordIds.clear();
        updateDeleteButton();
        // Repractise comes back only when words remain, for example after a delete that left some
        // groups.
        if(!groups.isEmpty()){
            mRepractiseView.setVisibility(View.VISIBLE);
        }else{
            mRepractiseView.setVisibility(View.GONE);
        }
        for (WordStudyHistoryGroupInfo group : groups) {
            deselectGroup(group);
        }

        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.btn_delete)
    public void onClickDelete() {
        // Nothing is selected, so no dialog is shown.
        if (selectedWordIds.isEmpty()) {
            return;
        }

        final DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(String.format(getResources().getString(R.string.select_all_delete_confirm_count), selectedWordIds.size()));
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);

        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Serializes the selected ids as a JSON array, for example ids 12 and 40 become
                // "[12,40]" in HashSet iteration order. deleteWords then uses the set again on
                // success.
                com.google.gson.Gson gson = new com.google.gson.Gson();
                String jsonWordIds = gson.toJson(selectedWordIds);

                deleteWords(jsonWordIds);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Starts a repractise of every shown word from the first one. It does nothing when there are
     * no groups.
     */
    @OnClick(R.id.btn_repractise)
    public void onClickRePractise() {
        if (groups.isEmpty()) {
            return;
        }

        ArrayList<PractiseWordInfo.PractiseWord> allWords = new ArrayList<>();
        for (WordStudyHistoryGroupInfo group : groups) {
            allWords.addAll(group.getChildren());
        }

        Intent intent = new Intent(getContext(), StudyWordDetailActivity.class);
        intent.putExtra("param_is_practise_local", true);
        intent.putExtra("param_is_repractise", true);
        intent.putExtra("param_practise_local_data", allWords);
        // Index 0 starts the detail screen at the first word of the flat list.
        intent.putExtra("param_practise_local_data_index", 0);
        startActivity(intent);
    }

    /**
     * Asks before playing over mobile data. Confirming saves the allow setting, so later taps play
     * without asking.
     */
    private void showMobileDataPrompt(final String audioUrl) {
        final DictAlertDialog dialog = new DictAlertDialog(getContext());
        dialog.setTitle(R.string.mobiledata_play);
        dialog.setCancelButtonText(R.string.no);
        dialog.setOkButtonText(R.string.yes);

        dialog.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingStore.setMobileAllow(getContext(), true);
                playAudio(audioUrl);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Warns only on a mobile connection when the user has not yet allowed mobile playback.
     */
    private boolean shouldWarnMobileData() {
        return NetworkUtils.isMobile(getContext())
                && !SettingStore.isMobileAllow(getContext());
    }

    /**
     * Creates the player on first use. After that, it stops the current sound before playing the
     * new one.
     */
    private void playAudio(String url) {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer(getContext());
        } else {
            pauseAudio();
        }

        // 判断是否有缓存
        String newUrl = url;
        // The cache proxy URL is used only when stream caching is enabled and the cache is
        // initialized. Otherwise the original URL is played.
        if (SettingStore.isAudioStreamCache(getContext())) {
            if (AudioCache.getInstance(getContext()).isInitialized()) {
                newUrl = AudioCache.getInstance(getContext()).getProxyUrl(url);
            }
        }
        audioPlayer.play(newUrl);
    }

    private void pauseAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

    /**
     * Does nothing if playAudio was never called, since the player is created lazily.
     */
    private void releaseAudio() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer.release();
        }
    }

    /**
     * Holds a group row's views in the row's tag so that recycled rows skip findViewById.
     */
    private class GroupViewHolder {
        TextView timeText;
        ImageView arrowView;
        View selectLayout;
        CheckBox checkBox;
        TextView wordCountText;
        TextView checkinView;
    }

    /**
     * Holds a word row's views in the row's tag for reuse by getChildView.
     */
    private class ChildViewHolder {
        private CheckBox checkBox;
        private TextView wordText;
        private TextView enVoiceText;
        private TextView usVoiceText;
        private TextView summaryText;
    }
}
