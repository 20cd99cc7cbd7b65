/*
 * Robolectric tests that drive the category screens against a local server. Each test signs in,
 * builds a screen, waits for its three grade tabs, recreates the activity as a rotation would,
 * taps a row by its text and presses save. The first test follows the saved book into
 * CategoryWordListActivity and pages its words to the end. The second uses
 * VocabularyCategoryActivity and reads the stored default loop category back from the server.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StudyCategoryActivityTest {

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    /** Taps the row of the shown grade page whose name is the given text. */
    static void tapRow(View root, String name) {
        // Clicks the name TextView's parent, which must be the row holding the click listener.
        View row = findText(root, name);
        ((View) row.getParent()).performClick();
    }

    static TextView findText(View view, String text) {
        // Depth-first, returning the first TextView whose characters equal the text; null when
        // none matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The screen once its grades are in, then turned: the system restores the grade pages. */
    private static <T extends Activity> ActivityController<T> turned(ActivityController<T> screen) {
        // Waiting for the tabs first means the recreation restores real grade pages, so the books
        // must reach them through instantiateItem, not getItem.
        Ui.waitFor(() -> ((TabLayout) screen.get().findViewById(R.id.category_tab_layout)).getTabCount() == 3);
        return screen.recreate();
    }

    @Test
    public void choosingABookSavesItAndPagesItsWordsToTheEnd() {
        LocalServer.login(RuntimeEnvironment.getApplication());
        // The activity used from here on is the recreated one.
        StudyCategoryActivity activity = turned(Robolectric.buildActivity(StudyCategoryActivity.class).setup()).get();
        TabLayout tabs = activity.findViewById(R.id.category_tab_layout);
        Ui.waitFor(() -> tabs.getTabCount() == 3);
        assertEquals("七年级", tabs.getTabAt(0).getText());
        assertEquals("九年级", tabs.getTabAt(2).getText());
        View page = activity.findViewById(R.id.category_viewpager);
        // A unit row is already on the shown page, so units are drawn under their book.
        assertTrue(findText(page, "Unit 2 家庭") != null);

        tapRow(page, "七年级上册");
        activity.findViewById(R.id.btn_save).performClick();
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CategoryWordListActivity.class.getName(), next.getComponent().getClassName());
        // The book's id, 11, is what save sends and what the word list receives.
        assertEquals(11, next.getIntExtra("category_id", 0));
        YingyuApi api = ApiClient.getInstance(activity).getService(YingyuApi.class);
        // The server now reports 11 as the current choice.
        assertEquals(11, api.getMyCatelog().blockingFirst().data.catelogId);
        // practice now draws its words from the chosen book
        List<Integer> book = new ArrayList<>();
        // Word ids from the book's first page of 30; every practice word must be one of them.
        for (PractiseWordInfo.PractiseWord word : api.getCatelogWords(11, 1, 30).blockingFirst().getData()) {
            book.add(word.getWordId());
        }
        for (PractiseWordInfo.PractiseWord word : api.getPracticeWord().blockingFirst().getData()) {
            assertTrue(book.contains(word.getWordId()));
        }

        CategoryWordListActivity list = Robolectric.buildActivity(CategoryWordListActivity.class, next).setup().get();
        assertEquals("七年级上册", ((TextView) list.findViewById(R.id.category_text)).getText().toString());
        RecyclerView words = list.findViewById(R.id.word_list_recyclerview);
        // 20 words plus the footer row give 21 items; the last page adds one word, for 22.
        Ui.waitFor(() -> words.getAdapter().getItemCount() == 21);
        assertTrue(findText(words, "school") != null);
        // the footer row after the first 20 words loads the last page, which ends the paging
        clickFooter(words);
        Ui.waitFor(() -> words.getAdapter().getItemCount() == 22);
        clickFooter(words);
        Ui.waitFor(() -> true);
        // The second footer click must add nothing: the count stays 22 and the footer's progress
        // view is gone.
        assertEquals(22, words.getAdapter().getItemCount());
        assertEquals(View.GONE, ((View) footer(words).getParent()).findViewById(R.id.footer_progress).getVisibility());
    }

    private static TextView footer(RecyclerView list) {
        // Scrolls to the last item so its holder is bound before it is looked up.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Ui.waitFor(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        return list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView.findViewById(R.id.footer_tip);
    }

    static void clickFooter(RecyclerView list) {
        footer(list).performClick();
    }

    @Test
    public void choosingALoopCategoryStoresItAndOpensThePlayer() {
        LocalServer.login(RuntimeEnvironment.getApplication());
        VocabularyCategoryActivity activity = turned(Robolectric.buildActivity(VocabularyCategoryActivity.class).setup()).get();
        TabLayout tabs = activity.findViewById(R.id.category_tab_layout);
        Ui.waitFor(() -> tabs.getTabCount() == 3);
        ViewPager pager = activity.findViewById(R.id.category_viewpager);
        // A unit row; the stored default loop category must then read 112.
        tapRow(pager, "Unit 2 家庭");
        activity.findViewById(R.id.btn_save).performClick();
        Ui.waitFor(() -> "类目设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // A 200 ms idle lets work posted after the toast run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VocabularyPlayActivity.class.getName(), next.getComponent().getClassName());
        YingyuApi api = ApiClient.getInstance(activity).getService(YingyuApi.class);
        assertEquals(112, api.getDefaultCatelog().blockingFirst().getData().getCatelogId());
    }
}
