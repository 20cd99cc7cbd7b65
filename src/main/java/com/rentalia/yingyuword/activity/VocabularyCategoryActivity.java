/*
 * Lets the user pick one vocabulary study category, either a book or a unit, from tabbed grade
 * pages and save it as the default on the server. Loading zips the catalog request with the
 * current-default request, marks the matching book or unit as selected, and then builds one
 * StudyCategoryFragment page per grade. The fragments report checks through the
 * StudyCategoryListener callbacks, which track selectedCategoryId and make every attached fragment
 * clear the previous mark. Saving posts selectedCategoryId and then, depending on the "from"
 * extra, returns the id as a result or broadcasts the change and opens VocabularyPlayActivity.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.entity.StudyCategoryInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryLoopResp;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class VocabularyCategoryActivity extends BaseActivity implements StudyCategoryFragment.StudyCategoryListener {
    @BindView(R.id.btn_save)
    public View mBtnSave;
    @BindView(R.id.category_text)
    public TextView mCategoryText;
    @BindView(R.id.category_tab_layout)
    public TabLayout mTabLayout;
    @BindView(R.id.category_viewpager)
    public ViewPager mViewPager;
    @BindView(R.id.requesting_image)
    public View mLoadingView;

    private List<StudyCategoryInfo.StudyGrade> gradeList = new ArrayList<>();
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Filled by onAttachFragment, not by the adapter, so it also holds page fragments that the
     * system restored rather than creating them through getItem.
     */
    private ArrayList<StudyCategoryFragment> fragmentList = new ArrayList<>();
    /**
     * The id whose mark the fragments currently show. It changes on every check, not only on save,
     * and notifyFragmentsCategoryChanged clears this id.
     */
    private int savedCategoryId; //保存的当前选中类别
    /**
     * 0 means nothing is chosen; onClickSave refuses to save 0.
     */
    private int selectedCategoryId; //本次选中类别
    /**
     * Any value other than 1 or 2 simply finishes the screen after a successful save.
     */
    private int entryPoint; //入口 1: 返回结果 2: 保存后打开词汇循环界面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_choose_category);
        ButterKnife.bind(this);
        mCategoryText.setText(R.string.set_study_category_voc);
        // When the extra is absent, the default of 2 makes a save open the play screen.
        entryPoint = getIntent().getIntExtra("from", 2);
        loadCategories();
    }

    private void setupPager() { //设置翻页器
        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(pagerAdapter);
        // A limit equal to the number of grades keeps every page instantiated, so each fragment
        // attaches, lands in fragmentList, and can have its stale mark cleared.
        mViewPager.setOffscreenPageLimit(gradeList.size());
        mTabLayout.setupWithViewPager(mViewPager);
    }

    private void loadCategories() {
        mLoadingView.setVisibility(View.VISIBLE);
        // zip emits once, after both requests have produced an item. The default-category source
        // never errors, so only a catalog failure reaches the error consumer.
        Observable.zip(buildCategoryInfoSource(), buildLoopRespSource(), new BiFunction<StudyCategoryInfo, MineStudyCategoryLoopResp, StudyCategoryInfo>() {
            @Override
            public StudyCategoryInfo apply(StudyCategoryInfo categoryInfo, MineStudyCategoryLoopResp loopResp) throws Exception {
                // Each early return leaves the catalog unmarked and selectedCategoryId at 0, so
                // Save asks the user to choose. The catalog status is checked again in the
                // subscriber.
                if (loopResp.getStatus() != 200)
                    return categoryInfo;
                if (categoryInfo.getStatus() != 200)
                    return categoryInfo;
                if (loopResp.getData() == null || loopResp.getData().getCatelogId() == 0)
                    return categoryInfo; //无data 或 getCatelogId == 0
                int catelogId = loopResp.getData().getCatelogId();
                // Both ids start equal to the server default, so checking that same item again
                // triggers no clearing pass.
                selectedCategoryId = catelogId; //此处为 当前选中类别
                savedCategoryId = selectedCategoryId;
                // Book ids and unit ids are compared against the same catelogId, so whichever
                // matches gets marked. For example, with catelogId 12 and a unit whose id is 12,
                // only that unit is set selected.
                for (StudyCategoryInfo.StudyGrade studyGrade : categoryInfo.getData()) {
                    for (StudyCategoryInfo.StudyBook studyBook : studyGrade.getStudyBooks()) {
                        if (catelogId == studyBook.getId()) {
                            studyBook.setSelected(true);
                        }
                        // A book with a null or empty unit list is still checked above; only its
                        // unit loop is skipped.
                        if (studyBook.getStudyUnits() == null || studyBook.getStudyUnits().isEmpty())
                            continue;
                        for (StudyCategoryInfo.StudyUnit studyUnit : studyBook.getStudyUnits()) {
                            if (catelogId == studyUnit.getId()) {
                                studyUnit.setSelected(true);
                            }
                        }
                    }
                }
                return categoryInfo;
            }
        }).compose(RxSchedulers.getSingleTransformer())
                .compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyCategoryInfo>() {
                    @Override
                    public void accept(StudyCategoryInfo studyCategoryInfo) throws Exception {
                        // The loading view is hidden on both the success path and the error path.
                        mLoadingView.setVisibility(View.GONE);
                        if (studyCategoryInfo.getStatus() == 200) {
                            // gradeList must be filled before setupPager, because the adapter's
                            // count, pages and titles all read from it.
                            gradeList.addAll(studyCategoryInfo.getData());
                            setupPager();
                        } else {
                            ToastUtils.showShortToast(VocabularyCategoryActivity.this, studyCategoryInfo.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(VocabularyCategoryActivity.this, R.string.common_network_error);
                    }
                });
    }


    private Observable<StudyCategoryInfo> buildCategoryInfoSource() {
        return ApiClient.getInstance(this).getService(YingyuApi.class).getCatelog();
    }

    /**
     * A failed default lookup is replaced by an empty response, so the zip still succeeds and the
     * catalog appears with nothing preselected.
     */
    private Observable<MineStudyCategoryLoopResp> buildLoopRespSource() {
        return ApiClient.getInstance(this).getService(YingyuApi.class).getDefaultCatelog()
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends MineStudyCategoryLoopResp>>() {
                    @Override
                    public ObservableSource<? extends MineStudyCategoryLoopResp> apply(Throwable throwable) throws Exception {  //出错时返回空结果
                        return Observable.just(new MineStudyCategoryLoopResp());
                    }
                });
    }

    private void saveCategory(final int categoryId) {
        // The loading view stays visible until one of the two consumers below hides it.
        mLoadingView.setVisibility(View.VISIBLE);
        ApiClient.getInstance(this).
                getService(YingyuApi.class).
                setDefaultCatelog(categoryId).
                compose(RxSchedulers.getSingleTransformer()).
                compose(bindUntilEvent(com.trello.rxlifecycle2.android.ActivityEvent.DESTROY)).
                subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        if (commResp.getStatus() == 200) {
                            ToastUtils.showShortToastResId(VocabularyCategoryActivity.this, R.string.set_study_category_ok);
                            // From the return entry, playback is stopped first, and then the saved
                            // id goes back to the caller as "category_id" with RESULT_OK.
                            if (entryPoint == 1) {
                                stopPlayService();
                                setResult(Activity.RESULT_OK, new Intent().putExtra("category_id", categoryId));
                                finish();
                            } else if (entryPoint == 2) {
                                // The play screen is told about the change by a local broadcast.
                                // It is then started, and this screen finished, 200 ms later on
                                // this thread's Handler.
                                Intent intent = new Intent("com.rentalia.yingyuword.action.broadcast_voc_play_category_id_changed");
                                LocalBroadcastManager.getInstance(VocabularyCategoryActivity.this).sendBroadcast(intent);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        startActivity(new Intent(VocabularyCategoryActivity.this, VocabularyPlayActivity.class));
                                        finish();
                                    }
                                }, 200);
                            } else finish();
                        } else {
                            ToastUtils.showShortToast(VocabularyCategoryActivity.this, commResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(VocabularyCategoryActivity.this, R.string.common_network_error);
                    }
                });
    }


    private void stopPlayService() {
        // Sent through LocalBroadcastManager, so only receivers registered with it in this process
        // get the message.
        Intent intent = new Intent("com.kk.poem.action.broadcast_stop_play_service");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onAttachFragment(Fragment fragment) { //记录 所有 本界面 订阅的 Fragment, 用于清空 其他 Fragment 选中标记
        super.onAttachFragment(fragment);
        if (!fragmentList.contains(fragment))
            fragmentList.add((StudyCategoryFragment) fragment);
    }

    @OnClick(R.id.setting_close_button_id)
    public void onClickClose() {
        finish();
    }

    @OnClick(R.id.btn_save)
    public void onClickSave() {
        // 0 covers both "never chosen" and "unchecked again".
        if (selectedCategoryId == 0) { //如果未选择
            ToastUtils.showShortToastResId(this, R.string.set_study_category_empty);
            return;
        }
        saveCategory(selectedCategoryId);
    }

    /**
     * Must run before savedCategoryId is overwritten, because it clears the old id.
     */
    private void notifyFragmentsCategoryChanged() { //清除所有 Fragment 之前类别 的选中标记
        for (StudyCategoryFragment studyCategoryFragment : fragmentList) {
            studyCategoryFragment.clearSelectionById(savedCategoryId);
        }
    }

    @Override
    public void onBookSelectionChanged(StudyCategoryInfo.StudyBook studyBook, boolean isChecked) {
        // Example: saved id 12, and the user checks book 30. selectedCategoryId becomes 30, every
        // fragment clears 12, and savedCategoryId becomes 30. Unchecking sets only
        // selectedCategoryId to 0, so checking 30 again clears nothing.
        if (isChecked) {
            selectedCategoryId = studyBook.getId(); //要判断是否与当前选中相同,其他只管记录
            if (selectedCategoryId != savedCategoryId) {
                notifyFragmentsCategoryChanged();
                savedCategoryId = studyBook.getId();
            }
        } else selectedCategoryId = 0; //取消选择
    }

    @Override
    public void onUnitSelectionChanged(int unitId, boolean isChecked) {
        if (isChecked) {
            selectedCategoryId = unitId;
            if (selectedCategoryId != savedCategoryId) {
                notifyFragmentsCategoryChanged();
                savedCategoryId = unitId;
            }
        } else selectedCategoryId = 0; //取消选择
    }

    /**
     * One page per entry in gradeList, titled with that grade's name.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            StudyCategoryFragment studyCategoryFragment = new StudyCategoryFragment();
            studyCategoryFragment.setBooks(gradeList.get(position).getStudyBooks());
            // The category screen hides the fragment's checkboxes; instantiateItem repeats this
            // for reused pages.
            studyCategoryFragment.setCheckBoxVisible(false);
            return studyCategoryFragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the system restored with the screen is reused without getItem, so it is set
            // up here as well.
            StudyCategoryFragment studyCategoryFragment = (StudyCategoryFragment) super.instantiateItem(container, position);
            studyCategoryFragment.setCheckBoxVisible(false);
            studyCategoryFragment.setBooks(gradeList.get(position).getStudyBooks());
            return studyCategoryFragment;
        }

        @Override
        public int getCount() {
            return gradeList == null ? 0 : gradeList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return gradeList.get(position).getGradeName();
        }
    }
}
