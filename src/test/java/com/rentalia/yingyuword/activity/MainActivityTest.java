/*
 * Robolectric tests for the main screen's study and mine tabs, its privacy gate and its back-key
 * exit. Before each test the user is logged out and privacy consent is stored as given, so
 * MainActivity opens without the dialog unless a test clears the flag. Tests that need a user call
 * LocalServer.login, then build a new MainActivity so it loads with that state. text() reads a
 * TextView's current string, and Ui.waitFor polls it while pumping the main looper until the
 * asynchronous loads fill it.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.utils.GuideStateUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Context app;

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    @Before
    public void loggedOutAndAgreed() {
        app = RuntimeEnvironment.getApplication();
        UserManager.getInstance(app).logout();
        // Marking consent as given keeps the privacy dialog out of the tests that are not about
        // it.
        GuideStateUtils.setPrivacyAgreed(app, true);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void studyTabShowsAssetWordThenServerWordAndStudiedTotal() {
        MainActivity loggedOut = start();
        // Logged out, the word shown is expected to be tiger, and its meaning text must contain
        // 老虎.
        Ui.waitFor(() -> "tiger".equals(text(loggedOut, R.id.daily_word_text)));
        assertTrue(text(loggedOut, R.id.text_shiyi).contains("老虎"));

        LocalServer.login(app);
        YingyuApi api = ApiClient.getInstance(app).getService(YingyuApi.class);
        // Two marks are added through the API on the test thread before the screen starts; the
        // wait below expects the studied total as 00002, the count written with five digits and
        // leading zeros.
        api.addMark(3, 3).blockingFirst();
        api.addMark(4, 3).blockingFirst();
        // The expected word is fetched from the server first, so the check does not depend on
        // which word the server picks.
        String daily = api.getDailyWord().blockingFirst().getData().getWord();
        // A new MainActivity is built because the logged-out one loaded its data before the login.
        MainActivity main = start();
        // Both fields must match in the same poll, since they may finish loading in either order.
        Ui.waitFor(() -> daily.equals(text(main, R.id.daily_word_text))
                && "00002".equals(text(main, R.id.study_word_total_count_text)));
    }

    @Test
    public void mineTabShowsLoginPromptThenUserNameAndLogoutClearsIt() {
        MainActivity loggedOut = start();
        loggedOut.findViewById(R.id.main_mine_button).performClick();
        Ui.waitFor(() -> app.getString(R.string.click_login).equals(text(loggedOut, R.id.mine_header_user_name)));
        // Logged out, the logout button is hidden.
        assertEquals(View.GONE, loggedOut.findViewById(R.id.btn_logout).getVisibility());

        // LocalServer.login returns the UserManager, which is kept to check isLogined after the
        // logout.
        UserManager users = LocalServer.login(app);
        String name = users.getCurrentLoginUserInfo().getNickname();
        MainActivity main = start();
        main.findViewById(R.id.main_mine_button).performClick();
        Ui.waitFor(() -> name.equals(text(main, R.id.mine_header_user_name)));

        main.findViewById(R.id.btn_logout).performClick();
        // Logout updates the header and hides the button at once, with no wait, and clears the
        // stored login.
        assertEquals(app.getString(R.string.click_login), text(main, R.id.mine_header_user_name));
        assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
        assertFalse(users.isLogined());
    }

    @Test
    public void refusingPrivacyFinishesMainAgreeingKeepsIt() {
        // Clearing consent makes the next MainActivity show the privacy dialog.
        GuideStateUtils.setPrivacyAgreed(app, false);
        MainActivity refused = start();
        privacyDialog(refused).getDialog().findViewById(R.id.btn_refuse).performClick();
        // Refusing finishes the screen and leaves consent unset.
        assertTrue(refused.isFinishing());
        assertFalse(GuideStateUtils.isPrivacyAgreed(app));

        MainActivity agreed = start();
        privacyDialog(agreed).getDialog().findViewById(R.id.btn_agree).performClick();
        assertFalse(agreed.isFinishing());
        // A third MainActivity shows no dialog, so the consent was stored and not only held by the
        // instance that agreed.
        assertNull(privacyDialog(start()));
    }

    private static DialogFragment privacyDialog(MainActivity main) {
        // Idling first lets the dialog's pending fragment transaction run, so the tag lookup can
        // find it; null means no dialog was shown.
        ShadowLooper.idleMainLooper();
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("privacy_dialog");
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = start();
        // The first back press only shows the hint toast; the second, made at once, finishes the
        // activity.
        main.onBackPressed();
        assertEquals(app.getString(R.string.main_back_key_up_hint_text), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
