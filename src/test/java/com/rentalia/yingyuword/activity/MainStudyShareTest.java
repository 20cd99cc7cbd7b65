/*
 * Robolectric tests for the home tab's share button: each test opens the share dialog, clicks a
 * channel and waits for the toast that reports the outcome. QQ is checked through the poster file
 * left in the cache's shareqqdir folder, and Qzone through the upload the local server records.
 * Weibo is checked through the WbShareActivity request the app starts for a result, and WeChat
 * through its not-installed toast. Before each test the cache directory is created and emptied of
 * old posters, so the file count in the QQ test reflects only that test's share.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.server.YingyuServer;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.sina.weibo.sdk.share.WbShareActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/** The home tab's share button: the poster goes out through the channel picked in the share dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainStudyShareTest {

    /**
     * Built fresh before each test; the share helpers click through this instance.
     */
    private MainActivity home;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Before
    public void openHome() {
        AppGlobals.setCacheDirPath(null);
        new File(AppGlobals.getCacheDirPath()).mkdirs(); // as SplashActivity does
        // listFiles returns null when shareqqdir does not exist yet, which the loop's null check
        // covers.
        File[] old = new File(AppGlobals.getCacheDirPath(), "shareqqdir").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete(); // as the last home screen's onDestroy does
        }
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void shareTo(int channel) {
        home.findViewById(R.id.btn_share).performClick();
        // The share dialog is the latest dialog shown, so the channel's view is found on it by id.
        ShadowDialog.getLatestDialog().findViewById(channel).performClick();
    }

    private void waitForToast(int text) {
        String expected = home.getString(text);
        // The toast can follow background work, so it is polled rather than read once.
        Ui.waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void qqSharesTheRenderedPosterThenWeiboGoesThroughItsOwnSharer() {
        shareTo(R.id.relative_qq);
        waitForToast(R.string.share_success);
        File[] posters = new File(AppGlobals.getCacheDirPath(), "shareqqdir").listFiles();
        // Exactly one file, because setup emptied the folder; the poster must be 720 by 1280
        // pixels.
        assertEquals(1, posters.length);
        Bitmap poster = BitmapFactory.decodeFile(posters[0].getPath());
        assertEquals(720, poster.getWidth());
        assertEquals(1280, poster.getHeight());

        // Resetting the toasts lets the count below show that the Weibo path shows no toast of its
        // own before its result comes back.
        ShadowToast.reset();
        shareTo(R.id.relative_sina_weibo);
        // WbShareActivity is started for a result after background work, so the request is waited
        // for with peek and then taken.
        Ui.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult weibo = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(WbShareActivity.class.getName(), weibo.intent.getComponent().getClassName());
        assertEquals(0, ShadowToast.shownToastCount()); // the QQ sharer did not share again
        WbShareActivity client = Robolectric.buildActivity(WbShareActivity.class, weibo.intent).setup().get();
        // The client's result code and data are handed back to the home screen, and this is what
        // leads to the success toast.
        shadowOf(home).receiveResult(weibo.intent, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        waitForToast(R.string.share_success);
    }

    @Test
    public void qzoneUploadsThePosterAndSharesItsUrl() throws Exception {
        // The Qzone path uploads to the server, so the test logs in first.
        LocalServer.login(home);
        YingyuServer server = LocalServer.get();
        // The last upload from before the share is kept, so a URL left by an earlier test cannot
        // pass the check.
        String before = server.lastUpload();
        shareTo(R.id.relative_qzone);
        waitForToast(R.string.share_success);
        String url = server.lastUpload();
        // The new URL must be on the server's base address; it is then opened to check that the
        // uploaded image is 1280 pixels high, the same poster height as in the QQ test.
        assertTrue(url != null && !url.equals(before) && url.startsWith(server.baseUrl()));
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(1280, BitmapFactory.decodeStream(in).getHeight());
        }
    }

    @Test
    public void wechatAndMomentsTellThatWechatIsNotInstalled() {
        shareTo(R.id.relative_weixin);
        waitForToast(R.string.wx_no_install);
        // Resetting between the two channels makes the second wait need a toast of its own.
        ShadowToast.reset();
        shareTo(R.id.relative_weixin_circle);
        waitForToast(R.string.wx_no_install);
    }
}
