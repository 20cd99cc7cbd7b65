/*
 * Robolectric tests for the coin account screens: balance, withdrawal, income and expense history,
 * and WeChat binding. Before each test the user signs in through the API as the seed-coins
 * account, and its user info is stored in UserManager. The tests then compare what the screens
 * show with values read from the server by blocking API calls. Screens are chained as the app
 * chains them: a tap records the started intent, and that intent builds the next activity. tap()
 * clicks and idles the main looper once, while Ui.waitFor polls for text that background loads
 * fill in.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.TransactionItemResp;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.webview.MasterWebActivity;
import com.rentalia.yingyuword.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MineAccountActivityTest {

    /**
     * Both are set again before each test; api is fetched from ApiClient for this test's
     * application.
     */
    private Application app;
    private YingyuApi api;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    /** Signs in as the seed's account, which has a coin history and a bound WeChat account. */
    @Before
    public void signInWithCoins() {
        app = RuntimeEnvironment.getApplication();
        api = ApiClient.getInstance(app).getService(YingyuApi.class);
        // A third-party login with a fixed thirdUserId opens the same server account in each test,
        // so the balance and histories come from that account's seed data.
        Map<String, String> form = new HashMap<>();
        form.put("thirdType", "qq");
        form.put("thirdUserId", "seed-coins");
        form.put("accessToken", "qq-token");
        form.put("app", "yingyuword");
        api.loginByThird(form).blockingFirst();
        // The server's user info is copied into UserManager, so the app-side login matches the
        // server session opened just above.
        UserManager.getInstance(app).setCurrentLoginUserInfo(api.getUserInfo().blockingFirst().getData());
    }

    private static void tap(View view) {
        view.performClick();
        // Idling once runs what the click posted, such as an activity start or a dialog, before
        // the caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private float serverBalance() {
        // Read on the test thread; each call asks the server again, so it reflects withdrawals
        // made through the screens.
        return api.getBalance().blockingFirst().getData().getBlance();
    }

    @Test
    public void theAccountScreenFromTheMineTabShowsTheServersBalance() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main.findViewById(R.id.main_mine_button));
        tap(main.findViewById(R.id.mine_account));
        Intent next = shadowOf(main).getNextStartedActivity();
        MineAccountActivity account = Robolectric.buildActivity(MineAccountActivity.class, next).setup().get();
        float balance = serverBalance();
        // The balance text is String.valueOf of the float, for example 250.0 for 250, so the wait
        // compares exactly that form.
        Ui.waitFor(() -> text(account, R.id.balance_text).equals(String.valueOf(balance)));
        // The money line is formatMoney(balance, 10) wrapped in 约 and 元.
        assertEquals("约" + MineAccountActivity.formatMoney(balance, 10) + "元", text(account, R.id.balance_money_layout));
        // The bound account's nickname is fetched from the server inside the poll, so each check
        // reads it again.
        Ui.waitFor(() -> text(account, R.id.bind_account_text).equals(api.getWeixinOpenid().blockingFirst().getData().getNickname()));

        // The coin-use help opens a web page whose title must be the user_jibei_coin_use string.
        tap(account.findViewById(R.id.btn_jibei_coin_use));
        MasterWebActivity help = Robolectric.buildActivity(MasterWebActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        assertEquals(app.getString(R.string.user_jibei_coin_use), text(help, R.id.master_web_title));
    }

    @Test
    public void aWithdrawalWithinTheBalanceLowersItAndShowsInTheHistory() {
        ActivityController<MineAccountActivity> accountScreen = Robolectric.buildActivity(MineAccountActivity.class).setup();
        MineAccountActivity account = accountScreen.get();
        float before = serverBalance();
        // The withdrawal below takes 100, so the seed balance must be at least that.
        assertTrue(before >= 100);
        Ui.waitFor(() -> text(account, R.id.balance_text).equals(String.valueOf(before)));
        // The withdraw screen is reached as a user would reach it: account, then trade history,
        // then get money, each intent building the next activity.
        tap(account.findViewById(R.id.btn_trade_history));
        MoneyRecordListActivity records = Robolectric.buildActivity(MoneyRecordListActivity.class,
                shadowOf(account).getNextStartedActivity()).setup().get();
        tap(records.findViewById(R.id.btn_get_money));
        MoneyWithdrawActivity withdraw = Robolectric.buildActivity(MoneyWithdrawActivity.class,
                shadowOf(records).getNextStartedActivity()).setup().get();

        // The ten option takes 100 from the balance, as the asserts below show: with 250 before,
        // both the server and the screen read 150.0 afterwards.
        tap(withdraw.findViewById(R.id.amount_ten_layout));
        tap(withdraw.findViewById(R.id.btn_start_withdraw));
        Ui.waitFor(() -> app.getString(R.string.jibei_coin_withdraw_ok).equals(ShadowToast.getTextOfLatestToast()));
        // A delta of 0 demands exactly 100 less on the server.
        assertEquals(before - 100, serverBalance(), 0);
        assertEquals(String.valueOf(before - 100), text(withdraw, R.id.balance_text));
        // The account screen loaded its balance before the withdrawal; pausing and resuming it
        // prompts it to show the new value.
        accountScreen.pause().resume();
        Ui.waitFor(() -> text(account, R.id.balance_text).equals(String.valueOf(before - 100)));

        tap(withdraw.findViewById(R.id.btn_get_money_history));
        MoneyWithdrawListActivity history = Robolectric.buildActivity(MoneyWithdrawListActivity.class,
                shadowOf(withdraw).getNextStartedActivity()).setup().get();
        RecyclerView list = history.findViewById(R.id.money_withdraw_recyclerview);
        // Two rows are expected, and the first must read 提现10.0元到 followed by the bound WeChat
        // nickname.
        Ui.waitFor(() -> list.getChildCount() == 2);
        String nickname = api.getWeixinOpenid().blockingFirst().getData().getNickname();
        assertEquals("提现10.0元到" + nickname,
                ((TextView) list.getChildAt(0).findViewById(R.id.with_draw_text)).getText().toString());
    }

    @Test
    public void aWithdrawalPastTheBalanceIsRefused() {
        // Built without an intent; the screen loads the balance on its own.
        MoneyWithdrawActivity withdraw = Robolectric.buildActivity(MoneyWithdrawActivity.class).setup().get();
        float balance = serverBalance();
        Ui.waitFor(() -> text(withdraw, R.id.balance_text).equals(String.valueOf(balance)));
        // Since ten costs 100 above, the hundred option costs 1000, so a balance under 1000 cannot
        // cover it.
        assertTrue(balance < 1000);
        tap(withdraw.findViewById(R.id.amount_hundred_layout));
        tap(withdraw.findViewById(R.id.btn_start_withdraw));
        // The refusal comes after one looper turn with no server wait, and the server balance
        // stays as it was.
        assertEquals(app.getString(R.string.jibei_coin_withdraw_not_enough), ShadowToast.getTextOfLatestToast());
        assertEquals(balance, serverBalance(), 0);
    }

    private static RecyclerView page(MoneyRecordListActivity records, int tab) {
        TabLayout tabs = records.findViewById(R.id.record_tab_layout);
        // Selecting the tab and idling lets that page's fragment attach; reading it by index
        // relies on getFragments() listing the pages in tab order.
        tabs.getTabAt(tab).select();
        shadowOf(Looper.getMainLooper()).idle();
        View page = records.getSupportFragmentManager().getFragments().get(tab).getView();
        return page.findViewById(R.id.money_list_recyclerview);
    }

    /** Content rows, without the load-more footer. */
    private static int rows(RecyclerView list) {
        // With only the footer present this gives 0.
        return list.getAdapter().getItemCount() - 1;
    }

    @Test
    public void incomeAndExpenseTabsListTheServersTransactionsAndStopAfterTheLastPage() {
        // The full lists are fetched from the server first, so the screens can be compared with
        // them.
        List<TransactionItemResp.TransactionItem> income = api.getTransaction(1, 1, 100).blockingFirst().getData().getTransactions();
        List<TransactionItemResp.TransactionItem> expense = api.getTransaction(2, 1, 100).blockingFirst().getData().getTransactions();
        // More than ten income records, so the first page of ten cannot hold them all and the next
        // page must load.
        assertTrue(income.size() > 10);
        ActivityController<MoneyRecordListActivity> controller = Robolectric.buildActivity(MoneyRecordListActivity.class).setup();
        RecyclerView incomeList = page(controller.get(), 0);
        // The first page shows ten rows.
        Ui.waitFor(() -> rows(incomeList) == 10);
        TextView firstValue = incomeList.getChildAt(0).findViewById(R.id.record_value);
        assertEquals(income.get(0).getRemark(), ((TextView) incomeList.getChildAt(0).findViewById(R.id.record_title)).getText().toString());
        // Income is shown with a + sign in green, and expense below with a - sign in red.
        assertEquals("+" + income.get(0).getAmount(), firstValue.getText().toString());
        assertEquals(app.getResources().getColor(R.color.green_83c633), firstValue.getCurrentTextColor());

        // Scrolling to the end loads the next, last page; then the footer stops loading.
        incomeList.smoothScrollToPosition(10);
        // idleFor moves the looper clock on 500 ms, so the smooth scroll runs to its end and
        // reaches the footer that triggers the next page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Ui.waitFor(() -> rows(incomeList) == income.size());
        incomeList.scrollToPosition(income.size());
        shadowOf(Looper.getMainLooper()).idle();
        // Position income.size() is the footer, one past the last row; its progress view is hidden
        // once no further page exists.
        View footer = incomeList.getLayoutManager().findViewByPosition(income.size());
        assertEquals(View.GONE, footer.findViewById(R.id.footer_progress).getVisibility());

        RecyclerView expenseList = page(controller.get(), 1);
        Ui.waitFor(() -> rows(expenseList) == expense.size());
        TextView expenseValue = expenseList.getChildAt(0).findViewById(R.id.record_value);
        assertEquals("-" + expense.get(0).getAmount(), expenseValue.getText().toString());
        assertEquals(app.getResources().getColor(R.color.red_f63232), expenseValue.getCurrentTextColor());

        // Recreated (as on rotation), the restored pages still know which records they list.
        Bundle state = new Bundle();
        // The saved state goes to a new controller's setup, as Android does after a rotation; the
        // restored first page must again show ten rows with the same first remark.
        controller.saveInstanceState(state).pause().stop().destroy();
        MoneyRecordListActivity restored = Robolectric.buildActivity(MoneyRecordListActivity.class).setup(state).get();
        RecyclerView restoredIncome = page(restored, 0);
        Ui.waitFor(() -> rows(restoredIncome) == 10);
        assertEquals(income.get(0).getRemark(), ((TextView) restoredIncome.getChildAt(0).findViewById(R.id.record_title)).getText().toString());
    }

    @Test
    public void bindingWeChatThroughWXEntryActivityShowsTheBoundNickname() {
        // Logs in through LocalServer before the account screen is built for the binding.
        LocalServer.login(app);
        MineAccountActivity account = Robolectric.buildActivity(MineAccountActivity.class).setup().get();
        tap(account.findViewById(R.id.btn_bind_account));
        // The bind dialog is confirmed with its ok button.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
        // No WeChat app here: the app says so, and WeChat's answer comes as it would deliver it.
        assertEquals(app.getString(R.string.pls_install_wx), ShadowToast.getTextOfLatestToast());
        // The auth response carries a new code and is delivered by starting WXEntryActivity
        // directly with the intent weChatIntent builds.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-" + System.nanoTime();
        resp.state = "wechat_sdk_login_info";
        Robolectric.buildActivity(WXEntryActivity.class, weChatIntent(resp)).setup();

        // wx_text becoming visible on the still-running account screen marks the binding as done.
        Ui.waitFor(() -> account.findViewById(R.id.wx_text).getVisibility() == View.VISIBLE);
        String bound = api.getWeixinOpenid().blockingFirst().getData().getNickname();
        assertEquals(bound, text(account, R.id.bind_account_text));
        // The nickname must not be empty, so the equality above cannot pass on two empty texts.
        assertFalse(bound.isEmpty());
    }

    /** The intent WeChat sends to the app's WXEntryActivity, with the served SDK's checksum. */
    private Intent weChatIntent(SendAuth.Resp resp) {
        // The extras carry the token key, the message content, the SDK version and WeChat's
        // package; the last extra is computed from the same content, version and package, so all
        // three must stay in step with it.
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        String content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        int sdkVersion = 638058496;
        return new Intent(app, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
    }
}
