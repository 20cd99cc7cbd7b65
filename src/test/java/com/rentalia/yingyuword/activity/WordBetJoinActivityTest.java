/*
 * Robolectric tests of joining the word bet, from the join screen through payment to the study,
 * exam and result screens, against the shared local server. The @Before method signs in and reads
 * the server's current activity into info. joinAndPay registers and pays for a mode through the
 * API so a test starts already joined, while aPaidOrderReportedByWeChatEndsJoined goes through the
 * app's WeChat pay entry screen instead. next follows each screen's started intent into the
 * following screen, and the spelling helpers come from StudyWordDetailActivityTest.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.net.bean.WordBetActivityInfo;
import com.rentalia.yingyuword.net.bean.WordBetRankingResp;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WordBetJoinActivityTest {

    private Context app;
    private YingyuApi api;
    /**
     * The activity the server reports at the start of each test. Its id is used for registering,
     * paying and reading the ranking.
     */
    private WordBetActivityInfo.WordActivity info;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        api = ApiClient.getInstance(app).getService(YingyuApi.class);
        info = api.getActivity().blockingFirst().getData();
        // Speech off keeps the keyboard available for typing. Marking the guide as shown keeps its
        // overlay off the study screens these tests open.
        SettingStore.setStudySpeech(app, false);
        GuideStateUtils.setGuideShown(app);
    }

    @After
    public void leaveTheBet() {
        // The AppGlobals values are put back after each test, so the next test starts from the
        // same settings.
        AppGlobals.enabled = false;
        AppGlobals.minItems = 0;
    }

    /** Registers and orders as the join button does on a phone with WeChat; the test's own call pays. */
    void joinAndPay(int mode) {
        int amount = api.regActivity(info.getActivityId(), mode).blockingFirst().getData();
        api.payActivity(info.getActivityId(), amount, "weixin").blockingFirst();
        assertTrue(LocalServer.get().markPaymentMade());
    }

    static WordBetJoinActivity openJoin() {
        WordBetJoinActivity activity = Robolectric.buildActivity(WordBetJoinActivity.class).setup().get();
        ViewGroup menu = activity.findViewById(R.id.bottom_menu);
        // Waiting for the bottom menu to gain children lets the screen finish loading before a
        // test reads or clicks it.
        Ui.waitFor(() -> menu.getChildCount() > 0);
        return activity;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Starts the screen the given one asked for. */
    static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Takes, and so consumes, the next started intent. Asserting its target class catches a
        // wrong screen before one is built from that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void theJoinScreenShowsTheServersActivityAndItsModes() {
        WordBetJoinActivity activity = openJoin();
        assertTrue(shadowOf((android.webkit.WebView) activity.findViewById(R.id.web_content)).getLastLoadedUrl()
                .endsWith("?id=" + info.getActivityId()));
        ViewGroup menu = activity.findViewById(R.id.bottom_menu);
        List<WordBetActivityInfo.Note> notes = info.getNotes();
        for (int i = 0; i < notes.size(); i++) {
            // Note rows sit at every second child of the menu, so note i is at child 2i; for
            // example, the third note is child 4.
            View row = menu.getChildAt(i * 2);
            assertEquals(notes.get(i).getTitle(), text(row, R.id.word_bet_activity_name));
            assertEquals(notes.get(i).getDetail(), text(row, R.id.word_bet_activity_detail));
        }
    }

    @Test
    public void joiningWithoutWeChatSaysSo() {
        WordBetJoinActivity activity = openJoin();
        activity.findViewById(R.id.btn_join).performClick();
        // With no WeChat app installed on the test device, the join button shows the not-installed
        // toast.
        assertEquals(app.getString(R.string.wx_no_install_to_pay), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPaidOrderReportedByWeChatEndsJoined() {
        WordBetJoinActivity activity = openJoin();
        int amount = api.regActivity(info.getActivityId(), 1).blockingFirst().getData();
        // The order is placed directly so its prepay id is known and can be put into WeChat's
        // response.
        String prepayId = api.payActivity(info.getActivityId(), amount, "weixin").blockingFirst().getData().getPrepayId();

        // WeChat hands its response to the app's entry screen, in the form its SDK reads.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.prepayId = prepayId;
        Bundle extras = new Bundle();
        // toBundle writes the response fields as extras. The other extras form the message
        // envelope the SDK reads, and the checksum comes from the SDK's own helper over the same
        // content, version and package.
        resp.toBundle(extras);
        String content = "weixin://pay";
        int sdkVersion = 638058496;
        Intent fromWeChat = new Intent(app, WXPayEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        Robolectric.buildActivity(WXPayEntryActivity.class, fromWeChat).setup();
        // WeChat Pay's notice reaches the server a moment later; the screen keeps asking.
        LocalServer.get().markPaymentMade();
        ViewGroup menu = activity.findViewById(R.id.bottom_menu);
        Ui.waitFor(() -> {
            // Each poll advances the main looper three seconds, so the screen's repeated status
            // checks keep running until the start button appears.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return menu.findViewById(R.id.btn_start) != null;
        });
        assertEquals(app.getString(R.string.user_join_word_bet_success), ShadowToast.getTextOfLatestToast());
        // Registration used mode 1, whose join label ends with the check-in mode text.
        assertTrue(text(menu, R.id.word_bet_join).endsWith(app.getString(R.string.user_join_word_bet_mode_checkin)));
    }

    @Test
    public void aCheckInUserSpellingWordsIsCreditedAndSeesTheGain() {
        joinAndPay(1);
        WordBetJoinActivity join = openJoin();
        join.findViewById(R.id.btn_start).performClick();
        StudyWordDetailActivity study = next(join, StudyWordDetailActivity.class);
        android.support.v4.view.ViewPager pager = study.findViewById(R.id.content_viewpager);
        // At least five words are needed for the five spellings below.
        Ui.waitFor(() -> pager.getAdapter().getCount() >= 5);
        for (int i = 0; i < 5; i++) {
            View page = StudyWordDetailActivityTest.page(study, i);
            StudyWordDetailActivityTest.type(page, StudyWordDetailActivityTest.word(page));
            Ui.waitFor(() -> true);
        }
        Ui.waitFor(() -> api.getBalance().blockingFirst().getData().getBlance() > 0);
        // The balance is cut to its whole part for the toast check; for example, 2.5 gives "2",
        // which must appear in the latest toast.
        String gain = "" + (int) api.getBalance().blockingFirst().getData().getBlance();
        Ui.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(gain));
    }

    @Test
    public void anExamOfFiveAnswersUploadsAndShowsTheServersRateAndRank() {
        joinAndPay(2);
        WordBetJoinActivity join = openJoin();
        join.findViewById(R.id.btn_start).performClick();
        // In exam mode the start button leads to the ranking screen, and that screen's exam button
        // opens the spelling screen.
        WordBetExamRankActivity rank = next(join, WordBetExamRankActivity.class);
        rank.findViewById(R.id.btn_start_exam).performClick();
        StudyWordDetailActivity exam = next(rank, StudyWordDetailActivity.class);
        android.support.v4.view.ViewPager pager = exam.findViewById(R.id.content_viewpager);
        Ui.waitFor(() -> pager.getAdapter().getCount() >= 5);
        for (int i = 0; i < 5; i++) {
            View page = StudyWordDetailActivityTest.page(exam, i);
            String word = StudyWordDetailActivityTest.word(page);
            // Only the first word is spelled wrong, so four of five answers are right and the
            // result screen should show 80%.
            StudyWordDetailActivityTest.type(page, i == 0 ? word.replaceAll("[a-z]", "q") : word);
        }
        // Backing out asks for confirmation. After OK, the exam screen finishes and starts the
        // result screen.
        exam.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        Ui.waitFor(() -> exam.isFinishing());
        WordBetExamResultActivity result = next(exam, WordBetExamResultActivity.class);

        List<WordBetRankingResp.WordBetRanking> rows = api.getActivityRanking(info.getActivityId(), 1, 100)
                .blockingFirst().getData().getRankings();
        String me = UserManager.getInstance(app).getCurrentLoginUserInfo().getNickname();
        int place = 0;
        // Finds this user's zero-based place in the server's ranking; for example, index 2 shows
        // as place 3. A nickname missing from the rows runs past the end, and the loop throws.
        while (!rows.get(place).getNickname().equals(me)) {
            place++;
        }
        assertEquals("80%", text(result.getWindow().getDecorView(), R.id.text_answer_right_percent));
        assertEquals("第" + (place + 1) + "名", text(result.getWindow().getDecorView(), R.id.text_answer_rank));
    }
}
