/*
 * Drives the phone sign-up and password-reset screens end to end under Robolectric, against a
 * local server that is started once for the class and that exposes the SMS code it last sent. Each
 * test starts logged out, fills fields by view id, clicks, and follows each started intent into
 * the next screen through next, which waits for the intent and builds the target activity from it.
 * The reset test creates its account directly through PhoneAuthApi and then goes through the
 * screens only for the reset. A fresh random phone number per test keeps accounts from tests that
 * share the server apart.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.PhoneAuthApi;
import com.rentalia.yingyuword.user.UserManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class PhoneAccountTest {

    /**
     * Set before every test by logOut and used to reach the UserManager and ApiClient singletons.
     */
    private Application app;

    @BeforeClass
    public static void startServer() {
        // Called only for its effect, so the shared server is in place before any test in the
        // class runs; later calls to get() reach the same server.
        LocalServer.get();
    }

    /** The settings database outlives one test's application: start each test logged out. */
    @Before
    public void logOut() {
        app = RuntimeEnvironment.getApplication();
        UserManager.getInstance(app).logout();
    }

    private static String newPhone() {
        // Builds an 11-digit number from the fixed prefix and eight zero-padded digits, for
        // example nextInt 4521 gives "13800004521"; the padding keeps the length fixed, so
        // substring(7) in the nickname check always takes the last four digits.
        return "138" + String.format("%08d", new Random().nextInt(100000000));
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for the screen to start the next one, and starts it as the system would. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // peekNextStartedActivity leaves the intent queued while waiting; getNextStartedActivity
        // then removes it, so the next call sees the intent that follows.
        Ui.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume with the same intent, so it
        // receives any extras the previous screen put in it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static PhoneLoginActivity login(String phone, String password) {
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        type(login, R.id.login_name_edittext, phone);
        type(login, R.id.login_password_edittext, password);
        login.findViewById(R.id.login_button).performClick();
        // The login request has finished, with success or failure, once the requesting image is no
        // longer visible; callers then check the toast or the login state.
        Ui.waitFor(() -> login.findViewById(R.id.requesting_image).getVisibility() != View.VISIBLE);
        return login;
    }

    @Test
    public void registrationWithTheSmsCodeEndsLoggedInAndAWrongCodeIsRefused() {
        String phone = newPhone();
        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        login.findViewById(R.id.login_register_button).performClick();
        RegisterActivity register = next(login, RegisterActivity.class);
        type(register, R.id.et_phone_number, phone);
        register.findViewById(R.id.btn_start).performClick();
        ValidatePhoneActivity validate = next(register, ValidatePhoneActivity.class);
        String code = LocalServer.get().lastSmsCode();

        // Picks a code that always differs from the real one: if the server sent "00000", "11111"
        // is typed instead.
        String wrong = code.equals("00000") ? "11111" : "00000";
        type(validate, R.id.et_code, wrong);
        validate.findViewById(R.id.btn_next).performClick();
        Ui.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        // A refused code clears the input, so the retry below types into an empty field.
        assertEquals("", ((EditText) validate.findViewById(R.id.et_code)).getText().toString());

        type(validate, R.id.et_code, code);
        validate.findViewById(R.id.btn_next).performClick();
        SetPasswordActivity setPassword = next(validate, SetPasswordActivity.class);
        type(setPassword, R.id.et_password, "secret1");
        type(setPassword, R.id.et_second_password, "secret1");
        setPassword.findViewById(R.id.btn_login).performClick();
        Ui.waitFor(() -> UserManager.getInstance(app).isLogined());
        // The nickname hides the middle four digits, for example "13800004521" becomes
        // "138****4521".
        assertEquals(phone.substring(0, 3) + "****" + phone.substring(7),
                UserManager.getInstance(app).getCurrentLoginUserInfo().getNickname());
        Ui.waitFor(setPassword::isFinishing);
        // Finishing the password screen must also close every earlier screen of the flow, from
        // login to validation.
        assertTrue(login.isFinishing() && register.isFinishing() && validate.isFinishing());
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() {
        String phone = newPhone();
        // Registers the account straight through the API: an SMS request with type "0", then
        // regPhone with the same map plus the received code and the old password.
        PhoneAuthApi api = ApiClient.getInstance(app).getService(PhoneAuthApi.class);
        Map<String, String> form = new HashMap<>();
        form.put("phone", phone);
        form.put("type", "0");
        // blockingFirst waits for the SMS request to finish, so lastSmsCode afterwards is the code
        // for this phone.
        api.auth(form).blockingFirst();
        form.put("auth", LocalServer.get().lastSmsCode());
        form.put("passwd", "oldpass1");
        assertEquals(200, api.regPhone(form).blockingFirst().getStatus());

        PhoneLoginActivity login = Robolectric.buildActivity(PhoneLoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget_password).performClick();
        ResetPasswordActivity reset = next(login, ResetPasswordActivity.class);
        type(reset, R.id.et_phone_number, phone);
        reset.findViewById(R.id.btn_next).performClick();
        ValidatePhoneActivity validate = next(reset, ValidatePhoneActivity.class);
        type(validate, R.id.et_code, LocalServer.get().lastSmsCode());
        validate.findViewById(R.id.btn_next).performClick();
        SetPasswordActivity setPassword = next(validate, SetPasswordActivity.class);
        // The same password screen serves both flows; in the reset flow its title must be the
        // reset string.
        assertEquals(app.getString(R.string.reset_pwd),
                ((TextView) setPassword.findViewById(R.id.setpwd_title_text)).getText().toString());
        type(setPassword, R.id.et_password, "newpass1");
        type(setPassword, R.id.et_second_password, "newpass1");
        setPassword.findViewById(R.id.btn_login).performClick();
        Ui.waitFor(() -> UserManager.getInstance(app).isLogined());
        // Logs out so that both logins below start from a logged-out state.
        UserManager.getInstance(app).logout();

        // Clears earlier toasts, so the assertion below can only see the toast from this login.
        ShadowToast.reset();
        login(phone, "oldpass1");
        assertEquals("密码错误 code:-401", ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance(app).isLogined());

        PhoneLoginActivity again = login(phone, "newpass1");
        assertTrue(UserManager.getInstance(app).isLogined());
        // A successful login starts the main screen.
        assertEquals(MainActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
