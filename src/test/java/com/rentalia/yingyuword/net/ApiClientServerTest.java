/*
 * Exercises the real API client against the local server: with no session a mark query gets 401. A
 * third-party login then makes the client store the session cookie that UserManager returns. With
 * that cookie, user info carries a positive kkid, and a marked word is read back both in the mark
 * list and as a mark status.
 */
package com.rentalia.yingyuword.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.entity.StudyWordMarkInfo;
import com.rentalia.yingyuword.net.bean.PhoneLoginToken;
import com.rentalia.yingyuword.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientServerTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Test
    public void loginKeepsTheSessionCookieAndAMarkedWordReadsBack() {
        Context context = RuntimeEnvironment.getApplication();
        YingyuApi api = ApiClient.getInstance(context).getService(YingyuApi.class);
        // Logging out first keeps a cookie left by another test from authorising the first
        // request.
        UserManager.getInstance(context).logout();
        assertEquals(401, api.getMark(1, 1, 20).blockingFirst().getStatus());

        Map<String, String> form = new HashMap<>();
        form.put("thirdType", "qq");
        // nanoTime makes a new third-party user on each run, so the account starts with no marks
        // and the total below can be exactly 1.
        form.put("thirdUserId", "qq-" + System.nanoTime());
        form.put("accessToken", "qq-token");
        form.put("app", "yingyuword");
        PhoneLoginToken login = api.loginByThird(form).blockingFirst();
        assertEquals(200, login.getStatus());
        // The stored cookie must carry the token from the login response, which shows the client
        // saved the response cookie.
        assertTrue(UserManager.getInstance(context).getCurrentCookie().contains("kkauth=" + login.getData().token));
        assertTrue(api.getUserInfo().blockingFirst().getData().getKkid() > 0);

        // Word id 8 in list 1; the list read back then holds just that word, "water".
        assertEquals(200, api.addMark(8, 1).blockingFirst().getStatus());
        StudyWordMarkInfo marks = api.getMark(1, 1, 20).blockingFirst();
        assertEquals(1, marks.getData().getTotal());
        assertEquals("water", marks.getData().getWords().get(0).getWord());
        assertEquals(1, api.getMarkStatus(8, 1).blockingFirst().getData().getStatus());
    }
}
