/*
 * Drives the spelling screen's share button through to the Weibo share activity and back. It
 * checks that the share result reaches the page as a success toast, with the user signed in on the
 * shared local server.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.utils.AppGlobals;
import com.sina.weibo.sdk.share.WbShareActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The spelling page's share button: a Weibo share's result comes back to the page that shared. */
@RunWith(RobolectricTestRunner.class)
public class StudyWordDetailShareTest {

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Test
    public void weiboShareOfTheWordPosterReportsItsResult() {
        // The cache path is cleared and read again, and that directory is then created on disk, so
        // the sharing code finds it already there.
        AppGlobals.setCacheDirPath(null);
        new File(AppGlobals.getCacheDirPath()).mkdirs(); // as SplashActivity does
        LocalServer.login(AppGlobals.application);
        StudyWordDetailActivity page = Robolectric.buildActivity(StudyWordDetailActivity.class).setup().get();
        Ui.waitFor(() -> page.findViewById(R.id.btn_word_share) != null);
        page.findViewById(R.id.btn_word_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.relative_sina_weibo).performClick();

        // The share starts asynchronously, so the test polls until an activity-for-result request
        // appears. It then checks that the request targets the Weibo share activity.
        Ui.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult weibo = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(WbShareActivity.class.getName(), weibo.intent.getComponent().getClassName());
        WbShareActivity client = Robolectric.buildActivity(WbShareActivity.class, weibo.intent).setup().get();
        // The share activity is run for real with that intent. Its result code and data are fed
        // back to the page the way the platform returns them for startActivityForResult.
        shadowOf(page).receiveResult(weibo.intent, shadowOf(client).getResultCode(), shadowOf(client).getResultIntent());
        String success = page.getString(R.string.share_success);
        Ui.waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
    }
}
