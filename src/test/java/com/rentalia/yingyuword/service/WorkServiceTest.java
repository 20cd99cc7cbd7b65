/*
 * Checks the first start of the day. The test gives the package a known signing certificate and
 * sets the study schedule to 7:15, then idles the main looper so the app starts WorkService.
 * Creating the service must schedule an alarm for StudyRemindReceiver at the next 7:15, start
 * SystemSettingActivity and log the channel event and the certificate's MD5 hex. A second create
 * on the same day must start no activity and log no channel event.
 */
package com.rentalia.yingyuword.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;

import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.activity.SystemSettingActivity;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.utils.SignatureUtil;
import com.rentalia.yingyuword.view.StudyRemindReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class WorkServiceTest {

    @BeforeClass
    public static void server() {
        LocalServer.get();
    }

    @Test
    public void firstStartOfTheDayReportsAndSetsReminderAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        byte[] cert = {1, 2, 3, 4};
        // The package manager returns these bytes as the app's signature, so the logged hash can
        // be computed in the test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(cert)};
        // The user turned the study schedule on for 7:15, as the schedule dialog stores it.
        SettingStore.setVocScheduleOpen(app, true);
        SettingStore.setVocScheduleHour(app, 7);
        SettingStore.setVocScheduleMinute(app, 15);

        // The app starts the service after a delay, so the looper runs a second before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(WorkService.class.getName(), start.getComponent().getClassName());
        // The service is created and destroyed, so its daily work must finish within onCreate.
        Robolectric.buildService(WorkService.class, start).create().destroy();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));
        // Strictly after now and at most a day ahead, so if 7:15 has already passed today the
        // alarm must be set for tomorrow.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + 86400000L);
        assertEquals(StudyRemindReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        assertEquals(SystemSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        String log = logText();
        assertTrue(log, log.contains("event package_channel {package_channel_key=official}"));
        // The certificate's MD5 hex appears in brackets followed by a colon and space.
        assertTrue(log, log.contains("[" + SignatureUtil.md5Hex(cert) + ": "));

        // Started again the same day, it leaves the daily work alone.
        ShadowLog.clear();
        Robolectric.buildService(WorkService.class, start).create();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(logText().contains("package_channel"));
    }

    /**
     * Joins only the messages, one per line; tags and levels are dropped.
     */
    private static String logText() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }
}
