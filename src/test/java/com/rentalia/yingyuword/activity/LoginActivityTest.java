/*
 * Robolectric tests that drive the login screen against the shared local server. Each test starts
 * logged out and opens LoginActivity through open(), which answers the privacy dialog, then clicks
 * a login entry and polls the main looper with Ui.waitFor until UserManager reports a login or the
 * expected toast appears. A successful login is confirmed by reading the nickname straight from
 * the server with a blocking API call and comparing it with the one UserManager stored. No WeChat
 * app is present here, so its replies are built as SDK bundles and sent through MMessageActV2. The
 * intent that results then starts WXEntryActivity, which completes or rejects the login.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.user.UserManager;
import com.rentalia.yingyuword.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @BeforeClass
    public static void startServer() {
        // Runs once before any test in the class; the returned instance is not kept, so the call
        // is made only for the setup it performs.
        LocalServer.get();
    }

    /** The settings database outlives one test's application: start each test logged out. */
    @Before
    public void logOut() {
        // The consent test and the failing WeChat replies assert isLogined() is false, which holds
        // only because every test begins after this logout.
        UserManager.getInstance(RuntimeEnvironment.getApplication()).logout();
    }

    /** Opens the login screen and answers the privacy dialog it shows on first use. */
    private static LoginActivity open(boolean agree) {
        // setup() takes the activity through create, start and resume, so the screen is showing
        // before the dialog is looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // findFragmentByTag returns null until the dialog's fragment transaction has run on the
        // main looper, so this waits for it rather than reading at once; the cast on the next line
        // would otherwise get null.
        Ui.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("privacy_dialog") != null);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("privacy_dialog");
        // true clicks the consent button, false clicks refuse; the tests use this choice to decide
        // whether the login buttons act or only toast.
        dialog.getView().findViewById(agree ? R.id.btn_agree : R.id.btn_refuse).performClick();
        // A condition that is already true makes waitFor idle the main looper exactly once,
        // flushing what the click posted before the activity is handed back.
        Ui.waitFor(() -> true);
        return activity;
    }

    /**
     * The nickname comes from the server, not from the app, so a pass shows the app stored the
     * server's user rather than only setting a login flag.
     */
    private static void assertLoggedInAsServerUser(Application app) {
        UserManager users = UserManager.getInstance(app);
        assertTrue(users.isLogined());
        // blockingFirst waits on the test thread for the first emission, so no looper pumping is
        // needed for this read.
        String serverName = ApiClient.getInstance(app).getService(YingyuApi.class).getUserInfo()
                .blockingFirst().getData().getNickname();
        assertEquals(serverName, users.getCurrentLoginUserInfo().getNickname());
    }

    @Test
    public void qqLoginEndsLoggedInWithTheServersUserName() {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = open(true);
        // The wait below ends only once UserManager reports a login; if that takes longer than
        // Ui.waitFor's 30 s, the test fails there.
        activity.findViewById(R.id.login_qq).performClick();
        Ui.waitFor(() -> UserManager.getInstance(app).isLogined());
        assertLoggedInAsServerUser(app);
        // MainActivity can be started after the login flag is set, so the start is waited for with
        // peek, which leaves the intent queued, and is then consumed by getNextStartedActivity.
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutConsentTheLoginButtonsAskForItAndTheLinksOpenTheAgreements() {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = open(false);
        // All four login entries are tried; resetting the toasts on each pass keeps a toast from
        // an earlier button from satisfying the check.
        for (int id : new int[]{R.id.login_qq, R.id.login_weixin, R.id.login_sina_weibo, R.id.login_phone}) {
            ShadowToast.reset();
            activity.findViewById(id).performClick();
            // One looper turn so a toast posted by the click handler is shown before it is read.
            Ui.waitFor(() -> true);
            assertEquals(app.getString(R.string.login_auth_user_protocol), ShadowToast.getTextOfLatestToast());
        }
        // No entry started an activity or logged in, so refusing consent blocks login altogether.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(UserManager.getInstance(app).isLogined());

        // The agreement link still works without consent; its intent builds a UserProtocolActivity
        // whose title must be the privacy protocol string.
        activity.findViewById(R.id.text_user_privacy_protocol).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserProtocolActivity.class.getName(), privacy.getComponent().getClassName());
        UserProtocolActivity page = Robolectric.buildActivity(UserProtocolActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.user_privacy_protocol),
                ((TextView) page.findViewById(R.id.setting_about_title)).getText().toString());
    }

    /** WeChat answers the auth request through the SDK's own channel to .wxapi.WXEntryActivity. */
    private static void answerFromWeChat(Application app, int errCode) {
        // Builds the reply WeChat would send: the auth response written into a bundle by toBundle,
        // plus the SDK's token key marking it as a message, addressed to this app's package.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        // nanoTime gives each reply its own code, so the three replies in one test differ.
        resp.code = "wx-code-" + System.nanoTime();
        resp.state = "wechat_sdk_login_info";
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // Robolectric records the activity MMessageActV2.send starts on the application; asserting
        // its class shows the SDK routes the reply to WXEntryActivity.
        Intent delivered = shadowOf(app).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), delivered.getComponent().getClassName());
        // Starting WXEntryActivity with the delivered intent hands the response to the app, whose
        // outcome then shows as a toast or a login.
        Robolectric.buildActivity(WXEntryActivity.class, delivered).setup();
    }

    @Test
    public void weChatLoginShowsNotInstalledThenCancelOrRefusalThenCompletesFromWeChatsResponse() {
        Application app = RuntimeEnvironment.getApplication();
        LoginActivity activity = open(true);
        activity.findViewById(R.id.login_weixin).performClick();
        // With no WeChat app in the test environment the click ends in the install toast; the test
        // goes on because the replies are sent from the test itself.
        assertEquals(app.getString(R.string.pls_install_wx), ShadowToast.getTextOfLatestToast());

        // A user cancel must end in the cancel toast and leave the user logged out.
        answerFromWeChat(app, BaseResp.ErrCode.ERR_USER_CANCEL);
        Ui.waitFor(() -> app.getString(R.string.login_weixin_cancle).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.getInstance(app).isLogined());

        // Each attempt clicks the button again before answering, so every reply follows a new
        // request.
        activity.findViewById(R.id.login_weixin).performClick();
        answerFromWeChat(app, BaseResp.ErrCode.ERR_AUTH_DENIED);
        Ui.waitFor(() -> app.getString(R.string.login_weixin_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(UserManager.getInstance(app).isLogined());

        activity.findViewById(R.id.login_weixin).performClick();
        // ERR_OK is the reply that logs in here, and the stored user must match the server's.
        answerFromWeChat(app, BaseResp.ErrCode.ERR_OK);
        Ui.waitFor(() -> UserManager.getInstance(app).isLogined());
        assertLoggedInAsServerUser(app);
    }
}
