/*
 * Shows that the login cookie and user info set on one UserManager are stored outside the
 * instance. A manager built later on the same context reads them back, and after logout a further
 * instance finds no login and an empty cookie.
 */
package com.rentalia.yingyuword.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    @Test
    public void loginOutlivesTheManagerAndLogoutForgetsIt() {
        Context app = RuntimeEnvironment.getApplication();
        UserManager manager = UserManager.getInstance(app);
        manager.setCurrentCookie("kkauth=t1");
        // Gson fills UserInfo by field name, so this holds only while its fields are named kkid
        // and nickname.
        manager.setCurrentLoginUserInfo(new Gson().fromJson("{\"kkid\":7,\"nickname\":\"amy\"}", UserInfo.class));

        // A new instance rather than getInstance, so the values must come from storage and not
        // from the shared manager.
        UserManager restarted = new UserManager(app);
        assertTrue(restarted.isLogined());
        assertEquals("kkauth=t1", restarted.getCurrentCookie());
        assertEquals(7, restarted.getCurrentLoginUserInfo().getKkid());
        assertEquals("amy", restarted.getCurrentLoginUserInfo().getNickname());

        restarted.logout();
        UserManager afterLogout = new UserManager(app);
        assertFalse(afterLogout.isLogined());
        // TextUtils.isEmpty accepts both null and an empty string, so logout may clear the cookie
        // either way.
        assertTrue(TextUtils.isEmpty(afterLogout.getCurrentCookie()));
    }
}
