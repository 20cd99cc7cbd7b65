/*
 * Loads the whole grade, book and unit tree and the user's current choice in parallel, and merges
 * them before any page exists, so the current item is already flagged selected in the shared model
 * when the pages draw it. One StudyCategoryFragment page is built per grade. Row taps come back
 * through StudyCategoryListener into onSelectionChanged, which tracks two ids: the one to save and
 * the one whose check mark is on screen. Every attached page is asked to uncheck the old id when a
 * different one is checked. Saving posts the id; only a 200 status opens the word list for it and
 * closes this screen.
 */
package com.rentalia.yingyuword.activity;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.entity.StudyCategoryInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.CommResp;
import com.rentalia.yingyuword.net.bean.MineStudyCategoryResp;
import com.rentalia.yingyuword.utils.RxSchedulers;
import com.rentalia.yingyuword.utils.ToastUtils;
import com.trello.rxlifecycle2.android.ActivityEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择学习类目
 * A tab per grade with its books and units; the user's current study category (getMyCatelog) is
 * checked and named in the title. Saving stores the checked book or unit with selectCatelog and
 * opens its word list.
 */
public class StudyCategoryActivity extends BaseActivity implements StudyCategoryFragment.StudyCategoryListener {
    private TextView mCategoryText;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * Shown while either request runs; both the success and the error callback of each request
     * hide it again.
     */
    private View mLoadingView;

    /**
     * The adapter reads this for page count, titles and each page's books, and findCategoryName
     * searches it, so it must hold the loaded tree before either runs.
     */
    private List<StudyCategoryInfo.StudyGrade> gradeList = new ArrayList<>();
    /**
     * Filled by onAttachFragment and never emptied, so every grade page attached once can be told
     * to clear a check mark.
     */
    private ArrayList<StudyCategoryFragment> fragmentList = new ArrayList<>();
    /**
     * Starts as the server's current choice; onSelectionChanged unchecks this id in every page
     * when a different item is checked, then moves it to that item.
     */
    private int savedCategoryId; //当前显示选中的类别
    /**
     * Starts equal to the server's current choice, so pressing save without any tap resaves it; it
     * also stays 0 when the current-choice response fails or carries no id.
     */
    private int selectedCategoryId; //本次选中类别, 0 为未选择
    /**
     * Space-joined names from the current-choice response; while it is null the title keeps the
     * default text set in onCreate.
     */
    private String currentNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_choose_category);
        mCategoryText = (TextView) findViewById(R.id.category_text);
        mTabLayout = (TabLayout) findViewById(R.id.category_tab_layout);
        mViewPager = (ViewPager) findViewById(R.id.category_viewpager);
        mLoadingView = findViewById(R.id.requesting_image);
        mCategoryText.setText(R.string.set_study_category);
        findViewById(R.id.setting_close_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zero means nothing is checked, either from the start or after the last checked
                // row was unchecked.
                if (selectedCategoryId == 0) {
                    ToastUtils.showShortToastResId(StudyCategoryActivity.this, R.string.set_study_category_empty);
                    return;
                }
                saveCategory(selectedCategoryId);
            }
        });
        loadCategories();
    }

    private void loadCategories() {
        mLoadingView.setVisibility(View.VISIBLE);
        YingyuApi api = ApiClient.getInstance(this).getService(YingyuApi.class);
        // A failed current-choice request becomes an empty response, so zip still emits and the
        // categories still show, only with nothing pre-checked.
        Observable<MineStudyCategoryResp> mine = api.getMyCatelog()
                .onErrorResumeNext(new Function<Throwable, ObservableSource<? extends MineStudyCategoryResp>>() {
                    @Override
                    public ObservableSource<? extends MineStudyCategoryResp> apply(Throwable throwable) throws Exception {
                        return Observable.just(new MineStudyCategoryResp()); //出错时不标记当前类别
                    }
                });
        // zip pairs the single result of each request; the combiner only sets fields and model
        // flags, and all view work is left to the subscriber.
        Observable.zip(api.getCatelog(), mine, new BiFunction<StudyCategoryInfo, MineStudyCategoryResp, StudyCategoryInfo>() {
            @Override
            public StudyCategoryInfo apply(StudyCategoryInfo categoryInfo, MineStudyCategoryResp mineResp) throws Exception {
                // All checks must pass (both statuses 200, data present, id non-zero) or nothing
                // is pre-selected. Example: catelogId 11 sets both ids to 11 and flags book 11
                // selected in the tree the pages will draw.
                if (categoryInfo.getStatus() == 200 && mineResp.status == 200 && mineResp.data != null
                        && mineResp.data.catelogId != 0) {
                    selectedCategoryId = savedCategoryId = mineResp.data.catelogId;
                    // Stored here because findCategoryName scans gradeList; it is called only to
                    // set the flag, and its returned name is not used.
                    gradeList = categoryInfo.getData();
                    findCategoryName(savedCategoryId, true);
                    if (mineResp.data.categoryNames != null) {
                        currentNames = TextUtils.join(" ", mineResp.data.categoryNames);
                    }
                }
                return categoryInfo;
            }
        }).compose(RxSchedulers.<StudyCategoryInfo>getSingleTransformer())
                .compose(this.<StudyCategoryInfo>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<StudyCategoryInfo>() {
                    @Override
                    public void accept(StudyCategoryInfo studyCategoryInfo) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        // A non-200 status or missing data shows the server's message and builds
                        // no pages.
                        if (studyCategoryInfo.getStatus() == 200 && studyCategoryInfo.getData() != null) {
                            gradeList = studyCategoryInfo.getData();
                            if (currentNames != null) {
                                mCategoryText.setText(getString(R.string.study_category_current, currentNames));
                            }
                            // The adapter is created only now, after the tree carries its
                            // selection flag, since getItem and instantiateItem hand each page its
                            // grade's books.
                            mViewPager.setAdapter(new CategoryPagerAdapter(getSupportFragmentManager()));
                            // A limit equal to the grade count keeps every page created, so each
                            // stays attached and reachable when an old check mark must be cleared;
                            // with 3 grades the limit is 3.
                            mViewPager.setOffscreenPageLimit(gradeList.size());
                            // Tabs take their titles from getPageTitle, one per grade.
                            mTabLayout.setupWithViewPager(mViewPager);
                        } else {
                            ToastUtils.showShortToast(StudyCategoryActivity.this, studyCategoryInfo.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(StudyCategoryActivity.this, R.string.common_network_error);
                    }
                });
    }

    /**
     * Finds the book or unit with this id (a unit is named after its book too), and marks it
     * selected when select is true. Null when no item has the id.
     */
    private String findCategoryName(int id, boolean select) {
        String name = null;
        // The whole tree is scanned without stopping, so with select true every item with the id
        // is flagged, and when several match, the last one found names the result. A unit's name
        // is its book's name, a space, then the unit's own name.
        for (StudyCategoryInfo.StudyGrade grade : gradeList) {
            for (StudyCategoryInfo.StudyBook book : grade.getStudyBooks()) {
                if (book.getId() == id) {
                    if (select) book.setSelected(true);
                    name = book.getName();
                }
                // A book may have a null unit list; it is then matched only by its own id.
                if (book.getStudyUnits() == null) {
                    continue;
                }
                for (StudyCategoryInfo.StudyUnit unit : book.getStudyUnits()) {
                    if (unit.getId() == id) {
                        if (select) unit.setSelected(true);
                        name = book.getName() + " " + unit.getName();
                    }
                }
            }
        }
        return name;
    }

    /**
     * Final because the success callback reuses the id for the intent extras.
     */
    private void saveCategory(final int categoryId) {
        mLoadingView.setVisibility(View.VISIBLE);
        Map<String, String> args = new HashMap<>();
        // The id is sent as a decimal string under the form key catelogId.
        args.put("catelogId", String.valueOf(categoryId));
        ApiClient.getInstance(this).getService(YingyuApi.class).selectCatelog(args)
                .compose(RxSchedulers.<CommResp>getSingleTransformer())
                .compose(this.<CommResp>bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(new Consumer<CommResp>() {
                    @Override
                    public void accept(CommResp commResp) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        // Only status 200 counts as saved; any other status shows the server's
                        // message and keeps the screen open.
                        if (commResp.getStatus() == 200) {
                            ToastUtils.showShortToastResId(StudyCategoryActivity.this, R.string.set_study_category_ok);
                            Intent intent = new Intent(StudyCategoryActivity.this, CategoryWordListActivity.class);
                            intent.putExtra("category_id", categoryId);
                            // select false looks up the name without touching any check mark.
                            intent.putExtra("category_name", findCategoryName(categoryId, false));
                            startActivity(intent);
                            finish();
                        } else {
                            ToastUtils.showShortToast(StudyCategoryActivity.this, commResp.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        mLoadingView.setVisibility(View.GONE);
                        ToastUtils.showShortToastResId(StudyCategoryActivity.this, R.string.common_network_error);
                    }
                });
    }

    @Override
    public void onAttachFragment(Fragment fragment) { //记录各年级的 Fragment, 用于清除之前的选中标记
        super.onAttachFragment(fragment);
        // Keeps the same fragment instance from being listed twice if it is attached again.
        if (fragment instanceof StudyCategoryFragment && !fragmentList.contains(fragment)) {
            fragmentList.add((StudyCategoryFragment) fragment);
        }
    }

    /**
     * Books and units go through the same path, by id alone. Example: saved 11, the user checks
     * unit 112: selected becomes 112, every page unchecks 11, saved becomes 112. Unchecking 112
     * then sets selected to 0 but leaves saved at 112.
     */
    private void onSelectionChanged(int id, boolean isChecked) {
        if (!isChecked) {
            selectedCategoryId = 0; //取消选择
            return;
        }
        selectedCategoryId = id;
        // Checking the item that already carries the mark skips the clearing, which would
        // otherwise uncheck the row just checked.
        if (id != savedCategoryId) {
            for (StudyCategoryFragment fragment : fragmentList) {
                // Every page is told, because the old item may sit in another grade's tab; each
                // page ignores ids it does not hold.
                fragment.clearSelectionById(savedCategoryId);
            }
            savedCategoryId = id;
        }
    }

    @Override
    public void onBookSelectionChanged(StudyCategoryInfo.StudyBook studyBook, boolean isChecked) {
        onSelectionChanged(studyBook.getId(), isChecked);
    }

    @Override
    public void onUnitSelectionChanged(int unitId, boolean isChecked) {
        onSelectionChanged(unitId, isChecked);
    }

    /**
     * One page per grade of gradeList; FragmentPagerAdapter keeps each created fragment in the
     * FragmentManager and finds it again by position.
     */
    private class CategoryPagerAdapter extends FragmentPagerAdapter {

        public CategoryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called only for a position the FragmentManager holds no fragment for yet.
            StudyCategoryFragment fragment = new StudyCategoryFragment();
            fragment.setBooks(gradeList.get(position).getStudyBooks());
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page the system restored with the screen is reused without getItem, so its books
            // are handed on here.
            StudyCategoryFragment fragment = (StudyCategoryFragment) super.instantiateItem(container, position);
            fragment.setBooks(gradeList.get(position).getStudyBooks());
            return fragment;
        }

        @Override
        public int getCount() {
            // An empty grade list gives a pager with no pages and no tabs.
            return gradeList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return gradeList.get(position).getGradeName();
        }
    }
}
