/*
 * Feeds custom push messages straight to the message handler and the notification-click handler
 * that the app registered with PushAgent, then inspects what was posted and started. The setup
 * idles the main looper before each test so those handlers exist. The push helper clears
 * notifications before each delivery, so a posted title is always from the current message and
 * null means nothing was posted. The tests cover posting and tapping, non-JSON input, duplicate
 * message ids, and channel and version filters.
 */
package com.rentalia.yingyuword.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.activity.MainActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private Application app;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    /** The app registers its push handlers a second after it starts. */
    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    /** Delivers a custom push as the push service would; returns the title it posted, or null. */
    private String push(String json) {
        // Without cancelling, a notification left under id 1000 by an earlier push would look like
        // a new one.
        manager.cancelAll();
        UMessage message = new UMessage();
        message.custom = json;
        PushAgent.getInstance(app).getMessageHandler().dealWithCustomMessage(app, message);
        // The handler is expected to post under id 1000; anything under another id is not seen
        // here.
        Notification posted = notifications.getNotification(1000);
        return posted == null ? null : shadowOf(posted).getContentTitle().toString();
    }

    /**
     * The Title is set to the id, so the title returned by push shows which message was posted;
     * more must begin with a comma, as it is appended after Content.
     */
    private String message(String id, String more) {
        return "{\"MessageId\":\"" + id + "\",\"Activity\":\"" + MainActivity.class.getName()
                + "\",\"Title\":\"" + id + "\",\"Content\":\"New words today\"" + more + "}";
    }

    @Test
    public void customPushPostsNotificationAndTapOpensActivityWithExtras() throws Exception {
        assertEquals("tap1", push(message("tap1", ",\"word\":\"apple\"")));
        Notification posted = notifications.getNotification(1000);
        assertEquals("New words today", shadowOf(posted).getContentText().toString());

        // Fires the notification's PendingIntent; idling then runs any posted work before the
        // started activity is read.
        posted.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The extra "word" from the JSON reaches the started activity as a string extra.
        assertEquals("apple", started.getStringExtra("word"));

        // A notification the push service shows itself opens the same way through the click handler.
        UMessage clicked = new UMessage();
        clicked.custom = message("tap2", ",\"word\":\"pear\"");
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, clicked);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("pear", started.getStringExtra("word"));
    }

    @Test
    public void aPlainTextPushOrATapWithoutAnActivityOpensNothing() {
        // Text that is not JSON posts nothing.
        assertNull(push("New words today"));
        UMessage clicked = new UMessage();
        // This JSON has no Activity field, so a tap opens nothing.
        clicked.custom = "{\"word\":\"pear\"}";
        PushAgent.getInstance(app).getNotificationClickHandler().dealWithCustomAction(app, clicked);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void repeatedMessageIdPostsOnceAndRecentIdsAreRemembered() {
        assertEquals("d1", push(message("d1", "")));
        // The same MessageId a second time posts nothing.
        assertNull(push(message("d1", "")));
        for (int i = 2; i <= 6; i++) {
            assertEquals("d" + i, push(message("d" + i, "")));
        }
        // After d1 to d6, d5 is still rejected, so at least the five most recent ids are kept.
        assertNull(push(message("d5", "")));
    }

    @Test
    public void pushForAnotherChannelOrVersionPostsNothing() {
        // Each of c1 to c4 sets one filter that the app fails, and each is dropped.
        assertNull(push(message("c1", ",\"Channel\":\"store1,store2\"")));
        assertNull(push(message("c2", ",\"VEqual\":\"1303,1305\"")));
        assertNull(push(message("c3", ",\"VMore\":\"1303\"")));
        assertNull(push(message("c4", ",\"VLess\":\"1305\"")));
        // Every version filter pinned at 1304 passes, while VMore 1303 and VLess 1305 each block
        // the push. The leading space before "official" does not stop the channel match.
        assertEquals("c5", push(message("c5", ",\"Channel\":\"store1, official\",\"VEqual\":\"1304\",\"VMore\":\"1304\",\"VLess\":\"1304\"")));
    }
}
