/*
 * Checks the bet ranking screen against the server's ranking. It adds paid players until the last
 * page will be short, then scrolls the list page by page and compares each row's nickname with the
 * server's order. Finally it checks that the item count stays put after more players join.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WordBetRankingResp;
import com.rentalia.yingyuword.utils.AppGlobals;

import java.time.Duration;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WordBetExamRankActivityTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    private static List<WordBetRankingResp.WordBetRanking> ranking(YingyuApi api) {
        return api.getActivityRanking(1, 1, 1000).blockingFirst().getData().getRankings();
    }

    /** A new user joins the bet and pays. */
    private static YingyuApi newPlayer(Context app) {
        LocalServer.login(app);
        YingyuApi api = ApiClient.getInstance(app).getService(YingyuApi.class);
        // regActivity returns the amount to pay, and the order uses that amount. Mode 2 is the
        // mode the join tests use for the exam.
        int amount = api.regActivity(1, 2).blockingFirst().getData();
        api.payActivity(1, amount, "weixin").blockingFirst();
        LocalServer.get().markPaymentMade();
        return api;
    }

    /** Scrolls to the bottom as a user flings, and lets the list settle. */
    private static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(0);
        // Idling after the jump to the top lets the list lay out before the smooth scroll starts
        // from a known place.
        shadowOf(Looper.getMainLooper()).idle();
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // Fifty 100 ms steps give the smooth scroll, and any load it triggers, five seconds of
        // main-looper time.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void theRankingListsTheServersRowsAndStopsAtTheEnd() {
        Context app = RuntimeEnvironment.getApplication();
        YingyuApi api = newPlayer(app);
        // Adds players until there are at least 15 rows and the count ends in 5, for example 25.
        // Pages of ten split that as 10, 10 and 5, so the last page is short.
        while (ranking(api).size() < 15 || ranking(api).size() % 10 != 5) {
            api = newPlayer(app);
        }
        List<WordBetRankingResp.WordBetRanking> rows = ranking(api);
        AppGlobals.minItems = 0;

        WordBetExamRankActivity activity = Robolectric.buildActivity(WordBetExamRankActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.ranking_recyclerview);
        // The first load shows 11 items: ten rows plus one extra row. The final check of rows plus
        // one expects the same extra row.
        Ui.waitFor(() -> list.getAdapter().getItemCount() == 11);
        ImageView medal = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_rank);
        assertEquals(R.drawable.ic_rank_one, shadowOf(medal.getDrawable()).getCreatedFromResId());

        // Each pass scrolls to the end and waits for more items, until every server row plus the
        // extra row is shown.
        while (list.getAdapter().getItemCount() < rows.size() + 1) {
            int before = list.getAdapter().getItemCount();
            scrollToEnd(list);
            Ui.waitFor(() -> list.getAdapter().getItemCount() > before);
        }
        for (int i = 0; i < rows.size(); i++) {
            list.scrollToPosition(i);
            Ui.waitFor(() -> true);
            assertEquals(rows.get(i).getNickname(), ((android.widget.TextView) list.findViewHolderForAdapterPosition(i)
                    .itemView.findViewById(R.id.text_nickname)).getText().toString());
        }

        // The last page was short: no further pages are asked for, even once more players join.
        for (int i = 0; i < 10; i++) {
            newPlayer(app);
        }
        scrollToEnd(list);
        Ui.waitFor(() -> true);
        assertEquals(rows.size() + 1, list.getAdapter().getItemCount());
    }
}
