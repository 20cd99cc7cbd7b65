/*
 * Checks the mine tab's recommended-apps entry against the server flag that AppListConfig fetches
 * when the app starts. Because that fetch is asynchronous, each test waits for the flag before
 * building MainActivity. With the flag on, the entry opens RecommendAppActivity, whose list loads
 * the server's apps and sends a view intent for the tapped one. With the flag off, the entry is
 * hidden; the test changes the server value, fetches again, and puts the value back in finally, so
 * later tests still find it on.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.utils.AppListConfig;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The mine tab's recommended-apps entry, shown by the server's app-list flag, and its list. */
@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {

    /**
     * Server config key read by AppListConfig; setConfig with 1 shows the entry and with 0 hides
     * it.
     */
    private static final String FLAG = "yingyuword/open_app_list";

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    private static View mineTabEntry(MainActivity home) {
        home.findViewById(R.id.main_mine_button).performClick();
        // The mine tab's views exist only after the click, so findViewById returns null until they
        // are created.
        Ui.waitFor(() -> home.findViewById(R.id.mine_recommend) != null);
        return home.findViewById(R.id.mine_recommend);
    }

    @Test
    public void entryOpensTheServersAppsAndATapViewsItsUrl() {
        final Context app = RuntimeEnvironment.getApplication();
        Ui.waitFor(() -> AppListConfig.isAppListEnabled(app)); // fetched at the app's start
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        View entry = mineTabEntry(home);
        assertEquals(View.VISIBLE, entry.getVisibility());
        entry.performClick();

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(RecommendAppActivity.class.getName(), next.getComponent().getClassName());
        RecommendAppActivity screen = Robolectric.buildActivity(RecommendAppActivity.class, next).setup().get();
        ListView list = screen.findViewById(R.id.list_app);
        // The adapter is filled asynchronously from the server, so the test waits until it holds
        // the three apps the server returns.
        Ui.waitFor(() -> list.getAdapter().getCount() == 3);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("古诗文", ((TextView) row.findViewById(R.id.text_app_name)).getText().toString());
        assertEquals("每天一首古诗", ((TextView) row.findViewById(R.id.text_app_explanation)).getText().toString());

        // Clicks the same row, position 1, whose name and explanation were just checked.
        list.performItemClick(row, 1, 1);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("market://details?id=com.example.poem", view.getDataString());
    }

    @Test
    public void flagOffHidesTheEntry() {
        final Context app = RuntimeEnvironment.getApplication();
        Ui.waitFor(() -> AppListConfig.isAppListEnabled(app));
        LocalServer.get().setConfig(FLAG, 0);
        try {
            AppListConfig.fetchAppConfig(app); // as the next start of the app does
            Ui.waitFor(() -> !AppListConfig.isAppListEnabled(app));
        } finally {
            // Restored in finally so that a failed wait still leaves the flag on for later tests.
            LocalServer.get().setConfig(FLAG, 1);
        }
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, mineTabEntry(home).getVisibility());
    }
}
