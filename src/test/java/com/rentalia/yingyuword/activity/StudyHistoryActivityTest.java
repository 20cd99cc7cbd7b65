/*
 * Robolectric tests of the study history screen's three tabs, each filled from marks held by the
 * shared local server. Each test logs in or out, writes marks through the app's own API with mark,
 * builds the activity, switches the pager with openTab, and polls with Ui.waitFor until the page
 * matches the server. In these tests type 3 marks feed tab 0, type 1 marks feed tab 1 and type 4
 * marks feed tab 2; tabText reads the count shown in each tab label.
 */
package com.rentalia.yingyuword.activity;

import static com.rentalia.yingyuword.activity.StudyCategoryActivityTest.clickFooter;
import static com.rentalia.yingyuword.activity.StudyCategoryActivityTest.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StudyHistoryActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once before the class's tests, so LocalServer.get() has been called before any
     * LocalServer.login.
     */
    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    /** Marks the words through the app's API, as the practice screens do. */
    static YingyuApi mark(Context context, int type, int... wordIds) {
        // Each addMark call blocks until its first emission, so every mark is on the server before
        // a screen is built. With no ids nothing is sent and only the service is returned.
        YingyuApi api = ApiClient.getInstance(context).getService(YingyuApi.class);
        for (int id : wordIds) {
            api.addMark(id, type).blockingFirst();
        }
        return api;
    }

    /** Starts the history screen on the given tab and returns that tab's page. */
    private static View openTab(StudyHistoryActivity activity, int tab) {
        ViewPager pager = activity.findViewById(R.id.study_history_viewpager);
        pager.setCurrentItem(tab);
        // The always-true wait gives Ui.waitFor one pass so the page switch settles before the
        // fragment is looked up. The tag follows the "android:switcher:<pager id>:<position>" form
        // used by the support FragmentPagerAdapter. A tab whose fragment was never created gives
        // null here, and the chained getView call throws.
        Ui.waitFor(() -> true);
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.study_history_viewpager + ":" + tab).getView();
    }

    private static String tabText(StudyHistoryActivity activity, int tab) {
        // String.valueOf turns a missing tab text into "null" instead of throwing, so a wrong
        // label fails as an assertion mismatch.
        return String.valueOf(((TabLayout) activity.findViewById(R.id.study_history_tab_layout)).getTabAt(tab).getText());
    }

    @Test
    public void studiedTabShowsTodaysWordsUnderTodaysDate() {
        LocalServer.login(app);
        mark(app, 3, 1, 2);
        StudyHistoryActivity activity = Robolectric.buildActivity(StudyHistoryActivity.class).setup().get();
        ExpandableListView list = openTab(activity, 0).findViewById(R.id.study_history_listview_id);
        // Both type 3 marks were made today, so they fall into a single date group.
        Ui.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("我看过的 (2)", tabText(activity, 0));
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Ui.waitFor(() -> findText(list, today) != null);
        // Children are laid out only after their group is expanded, so the two words are searched
        // for after expandGroup.
        list.expandGroup(0);
        Ui.waitFor(() -> findText(list, "school") != null && findText(list, "teacher") != null);
    }

    @Test
    public void favouritesPageDeleteInEditModeAndPageAgain() {
        LocalServer.login(app);
        YingyuApi api = mark(app, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        StudyHistoryActivity activity = Robolectric.buildActivity(StudyHistoryActivity.class).setup().get();
        View page = openTab(activity, 1);
        RecyclerView list = page.findViewById(R.id.word_study_recyclerview);
        // The item counts include one row beyond the words. The 11 here is the first page before
        // paging, and after the footer click 13 is all twelve favourites plus that row.
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("收藏 (12)", tabText(activity, 1));
        clickFooter(list);
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 13);

        // Edit mode shows a checkbox on each row. Position 0 holds the newest favourite, which
        // this data expects to be "often".
        page.findViewById(R.id.word_study_edit).performClick();
        list.scrollToPosition(0);
        Ui.waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        assertNotNull(findText(newest, "often"));
        newest.findViewById(R.id.word_study_checkbox_id).performClick();
        page.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Ui.waitFor(() -> "收藏 (11)".equals(tabText(activity, 1)));
        // The server total is read directly to prove the delete reached the server and not only
        // the local list.
        assertEquals(11, api.getMark(1, 1, 20).blockingFirst().getData().getTotal());
        assertNull(findText(list, "often"));
        // the reloaded first page is full again, so the rest can still be paged in
        clickFooter(list);
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 12);

        // Re-practise starts StudyWordDetailActivity with the eleven loaded words in its
        // local-data extra, read back from the next started intent.
        page.findViewById(R.id.btn_repractise).performClick();
        Intent practice = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyWordDetailActivity.class.getName(), practice.getComponent().getClassName());
        assertEquals(11, practice.getParcelableArrayListExtra("param_practise_local_data").size());
    }

    @Test
    public void loggedOutMarkTabAsksForLoginAndLoadsAfterIt() {
        // Logging out first makes tab 2 show its login view instead of a list.
        UserManager.getInstance(app).logout();
        StudyHistoryActivity activity = Robolectric.buildActivity(StudyHistoryActivity.class).setup().get();
        View page = openTab(activity, 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_login).getVisibility());
        page.findViewById(R.id.btn_login_text).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        LocalServer.login(app);
        mark(app, 4, 5);
        // Sending the login-success broadcast by hand makes the page reload without going through
        // LoginActivity. Two items afterwards are the single type 4 mark plus the extra row.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.rentalia.yingyuword.action_param_login_success_getuserinfo"));
        RecyclerView list = page.findViewById(R.id.word_study_recyclerview);
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(View.GONE, page.findViewById(R.id.view_login).getVisibility());
        assertEquals("错题本 (1)", tabText(activity, 2));
    }
}
