/*
 * Robolectric tests of the vocabulary player against a local server, with speech and media
 * shadowed. Each data source the media shadow is asked about is recorded, and each TextToSpeech
 * created is kept so its spoken text can be read. A test stores a loop category, opens
 * VocabularyPlayActivity, builds the VocabularyPlayService the activity asked to start, then moves
 * the main looper's clock forward. It checks recordings, spoken meanings, the player notification,
 * stored settings and server state. The settings store and engine list are reset before each test,
 * and the service is destroyed after it.
 */
package com.rentalia.yingyuword.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.rentalia.yingyuword.LocalServer;
import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.Ui;
import com.rentalia.yingyuword.audio.VocabularyPlayer;
import com.rentalia.yingyuword.entity.PractiseWordInfo;
import com.rentalia.yingyuword.entity.VocabularyPlayConfig;
import com.rentalia.yingyuword.net.ApiClient;
import com.rentalia.yingyuword.net.YingyuApi;
import com.rentalia.yingyuword.provider.SettingStore;
import com.rentalia.yingyuword.service.VocabularyPlayService;
import com.rentalia.yingyuword.service.WorkService;
import com.rentalia.yingyuword.utils.GuideStateUtils;
import com.rentalia.yingyuword.view.StudyRemindReceiver;
import com.rentalia.yingyuword.view.WheelView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VocabularyPlayActivityTest.InstalledTextToSpeech.class)
public class VocabularyPlayActivityTest {

    /** A phone with a speech engine: it comes up, English included, just after it is created. */
    @Implements(TextToSpeech.class)
    public static class InstalledTextToSpeech extends ShadowTextToSpeech {
        /**
         * Static so spoken() sees every engine made during a test; signIn clears it.
         */
        static final List<InstalledTextToSpeech> engines = new ArrayList<>();

        @Implementation
        @Override
        protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            engines.add(this);
            // English is declared available on each creation, and onInit is posted, not called, so
            // it arrives after the constructor has returned.
            ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
        }
    }

    private Application app;
    private YingyuApi api;
    /**
     * In the order the shadow is asked; each source is reported as 300 ms long, ready 50 ms after
     * preparing.
     */
    private final List<DataSource> recordings = new ArrayList<>();
    private ServiceController<VocabularyPlayService> service;
    /**
     * Kept so a test can recreate the same activity.
     */
    private ActivityController<VocabularyPlayActivity> player;

    @BeforeClass
    public static void startServer() {
        LocalServer.get();
    }

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        LocalServer.login(app);
        api = ApiClient.getInstance(app).getService(YingyuApi.class);
        InstalledTextToSpeech.engines.clear();
        // the settings database outlives the test's application: the player's defaults again
        SettingStore.setVbPlayConfig(app, "");
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            recordings.add(source);
            return new ShadowMediaPlayer.MediaInfo(300, 50);
        });
    }

    @After
    public void stopService() {
        // Set only once startPlayer has run.
        if (service != null) {
            service.destroy();
        }
    }

    private static void advance(long ms) {
        // Runs main-looper tasks falling due within ms, moving the simulated clock forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** A tap, then the frame that re-enables the screen's debounced buttons. */
    private static void click(View view) {
        view.performClick();
        advance(10);
    }

    private DataSource recording(int wordId, String accent) {
        // Example: word 1 with accent uk gives the base URL followed by files/audio/1-uk.wav.
        return DataSource.toDataSource(LocalServer.get().baseUrl() + "files/audio/" + wordId + "-" + accent + ".wav");
    }

    private List<String> spoken() {
        List<String> texts = new ArrayList<>();
        for (InstalledTextToSpeech engine : InstalledTextToSpeech.engines) {
            texts.addAll(engine.getSpokenTextList());
        }
        return texts;
    }

    /** Opens the player for the loop category, waits for its words and lets the system start its service. */
    private VocabularyPlayActivity startPlayer(int category) {
        // blockingFirst waits until the server stores the category, before the activity loads its
        // words.
        api.setDefaultCatelog(category).blockingFirst();
        player = Robolectric.buildActivity(VocabularyPlayActivity.class).setup();
        VocabularyPlayActivity activity = player.get();
        RecyclerView list = activity.findViewById(R.id.vac_loop_recyclerview);
        // Each check moves the clock 100 ms so the network result can reach the list.
        Ui.waitFor(() -> {
            advance(100);
            return list.getAdapter() != null;
        });
        Intent started;
        // Robolectric records start intents without running the service, so other started services
        // are skipped until the player's own, which is built here from that intent with flags 0
        // and start id 1.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(VocabularyPlayService.class.getName()));
        service = Robolectric.buildService(VocabularyPlayService.class, started).create().startCommand(0, 1);
        return activity;
    }

    private static int wordCount(VocabularyPlayActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.vac_loop_recyclerview)).getAdapter().getItemCount();
    }

    private static int imageOf(View root, int id) {
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private View playNotification() {
        // Notification id 1500 is the player's; its RemoteViews are inflated into a throwaway
        // frame so their views can be read.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1500);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    /** The system lists the player's service as running, as it does while it plays. */
    private void playServiceRunning() {
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, VocabularyPlayService.class);
        // Replaces the whole running-service list with this single entry.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
    }

    /** Opens the player again as a tap on its notification does, its service running. */
    private VocabularyPlayActivity reopenFromNotification() {
        // The intent saved inside the notification's content PendingIntent, as a tap would send
        // it.
        Intent open = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1500).contentIntent).getSavedIntent();
        playServiceRunning();
        VocabularyPlayActivity activity = Robolectric.buildActivity(VocabularyPlayActivity.class, open).setup().get();
        advance(500);
        return activity;
    }

    private static View openConfig(VocabularyPlayActivity activity) {
        click(activity.findViewById(R.id.btn_config));
        // Found by its fragment tag; its root view gives access to the settings controls.
        DialogFragment config = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("config_dialog");
        return config.getDialog().findViewById(R.id.root_view);
    }

    private static void drag(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Calls the callbacks in the order a real drag does, with fromUser true, because
        // setProgress alone reports fromUser false.
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
    }

    private static View openSchedule(View config) {
        click(config.findViewById(R.id.btn_more_config));
        // The schedule dialog is the newest dialog, reached through one of its own views.
        return ShadowDialog.getLatestDialog().findViewById(R.id.study_count_seekbar).getRootView();
    }

    @Test
    public void startingThePlayerPlaysTheFirstWordThroughTheService() {
        VocabularyPlayActivity activity = startPlayer(11);
        // The grade name and the book name, joined with no space.
        assertEquals("七年级七年级上册", ((TextView) activity.findViewById(R.id.category_text)).getText().toString());
        // The book's first page of 20 words.
        assertEquals(20, wordCount(activity));

        // With 300 ms recordings, 4 s of clock covers three plays of the first word and its spoken
        // meaning; 3 s more reaches word 2.
        advance(4000);
        // school: its British recording three times, then its meaning spoken, in the service's notification
        assertEquals(Collections.nCopies(3, recording(1, "uk")), recordings.subList(0, 3));
        assertEquals("学校", spoken().get(0));
        assertEquals("school", ((TextView) playNotification().findViewById(R.id.play_notify_word_name)).getText().toString());
        advance(3000);
        assertEquals(recording(2, "uk"), recordings.get(3));
    }

    @Test
    public void pauseAndResumeToggleTheButtonAndTheNotificationAndBackQuitsTheService() {
        VocabularyPlayActivity activity = startPlayer(11);
        advance(1000);
        View play = activity.findViewById(R.id.btn_play);
        // The pause icon shows while playing.
        assertEquals(R.drawable.ic_voc_play_pause, imageOf(activity.getWindow().getDecorView(), R.id.btn_play));

        click(play);
        assertEquals(R.drawable.ic_voc_play_normal, imageOf(activity.getWindow().getDecorView(), R.id.btn_play));
        assertEquals(R.drawable.ic_notify_play, imageOf(playNotification(), R.id.play_notify_play_btn));
        // No recording opens during 5 s of pause.
        int played = recordings.size();
        advance(5000);
        assertEquals(played, recordings.size());

        // the notification's own button resumes
        app.sendBroadcast(new Intent("com.kk.poem.action.broadcast_pause_play_notify"));
        advance(1000);
        assertEquals(R.drawable.ic_voc_play_pause, imageOf(activity.getWindow().getDecorView(), R.id.btn_play));
        assertEquals(R.drawable.ic_notify_pause, imageOf(playNotification(), R.id.play_notify_play_btn));
        assertTrue(recordings.size() > played);

        activity.onBackPressed();
        // Back opens a confirmation dialog; its cancel button here finishes the activity and stops
        // the service.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel));
        advance(10);
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void deleteInThePlayerReopenedFromTheNotificationRemovesOneWordAndMarksItMastered() {
        startPlayer(11);
        advance(1000);
        VocabularyPlayActivity activity = reopenFromNotification();
        assertEquals(20, wordCount(activity));
        click(activity.findViewById(R.id.btn_delete));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
        // One word fewer, both on screen and in the player's shared word list.
        Ui.waitFor(() -> wordCount(activity) == 19);
        advance(500);

        assertEquals(19, wordCount(activity));
        assertEquals(19, VocabularyPlayer.getInstance(app).getWords().size());
        // The server's mark query with these arguments now returns just the deleted first word.
        List<PractiseWordInfo.PractiseWord> mastered = api.getMark(2, 1, 20).blockingFirst().getData().getWords();
        assertEquals(1, mastered.size());
        assertEquals("school", mastered.get(0).getWord());
    }

    @Test
    public void aConfigChangeIsSavedAndPlaysTheChosenAccentTheChosenNumberOfTimes() {
        startPlayer(11);
        advance(700);
        openConfig(player.get());
        // turned with the settings open: the settings close, to be opened again on the new screen
        playServiceRunning();
        VocabularyPlayActivity activity = player.recreate().get();
        advance(500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("config_dialog"));
        View config = openConfig(activity);
        // Progress 50 is saved as itemPlayCount 3.
        drag((SeekBar) config.findViewById(R.id.repeat_count_seekbar), 50);
        click(config.findViewById(R.id.btn_us_voice));
        click(config.findViewById(R.id.bottom_view));
        // wordVoiceAccent 1 follows the US voice button; the save is awaited in the store.
        Ui.waitFor(() -> SettingStore.getVbPlayConfig(app).contains("\"wordVoiceAccent\":1"));
        VocabularyPlayConfig saved = new Gson().fromJson(SettingStore.getVbPlayConfig(app), VocabularyPlayConfig.class);
        assertEquals(3, saved.itemPlayCount);

        int from = recordings.size();
        click(activity.findViewById(R.id.btn_play));
        advance(15000);
        // school again from its start, American now: three rounds of three plays and its meaning
        assertEquals(Collections.nCopies(9, recording(1, "us")), recordings.subList(from, from + 9));
        assertEquals(recording(2, "us"), recordings.get(from + 9));
        assertEquals(3, Collections.frequency(spoken(), "学校"));
    }

    @Test
    public void withAutoPlayOffEachWordWaitsForPlayAndPlayGoesOnToTheNextWord() {
        VocabularyPlayActivity activity = startPlayer(11);
        advance(700);
        View config = openConfig(activity);
        // Turning auto play off is stored as playMode 1.
        click(config.findViewById(R.id.toggle_config_auto));
        click(config.findViewById(R.id.bottom_view));
        Ui.waitFor(() -> SettingStore.getVbPlayConfig(app).contains("\"playMode\":1"));

        click(activity.findViewById(R.id.btn_play));
        advance(10000);
        // school played to its end, then the player waits
        int played = recordings.size();
        // The last recording is still word 1, so play did not move on.
        assertEquals(recording(1, "uk"), recordings.get(played - 1));
        assertTrue(VocabularyPlayer.getInstance(app).isPaused());
        click(activity.findViewById(R.id.btn_play));
        advance(3000);
        assertEquals(recording(2, "uk"), recordings.get(played));
    }

    @Test
    public void theDailyCountSetInTheScheduleDialogBoundsTheNextBatch() {
        // no loop category: the whole list, the default 20 a day
        VocabularyPlayActivity activity = startPlayer(0);
        assertEquals(20, wordCount(activity));
        View config = openConfig(activity);
        View schedule = openSchedule(config);
        // Progress 12 shows a daily count of 10.
        drag((SeekBar) schedule.findViewById(R.id.study_count_seekbar), 12);
        assertEquals("10", ((TextView) schedule.findViewById(R.id.category_study_count_text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();
        click(config.findViewById(R.id.bottom_view));
        click(activity.findViewById(R.id.btn_play));

        // Two minutes of clock plays the whole batch; the dialog then shown loads the next batch
        // of 10 on OK.
        advance(120000);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
        Ui.waitFor(() -> wordCount(activity) == 10);
        // The word shown after OK must be holiday.
        assertEquals("holiday", ((TextView) activity.findViewById(R.id.word_text)).getText().toString());
    }

    @Test
    public void theReminderSetInTheScheduleDialogFiresANotificationThatOpensThePlayer() {
        VocabularyPlayActivity activity = startPlayer(11);
        View schedule = openSchedule(openConfig(activity));
        click(schedule.findViewById(R.id.schedule_time_view));
        Dialog picker = ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.study_setting_time_hour_whell_view)).setCurrentItem(7);
        ((WheelView) picker.findViewById(R.id.study_setting_time_minute_whell_view)).setCurrentItem(5);
        // Hour item 7 and minute item 5 read back as 07:05.
        click(picker.findViewById(R.id.study_setting_time_button_ok));
        assertEquals("07:05", ((TextView) schedule.findViewById(R.id.schedule_time_text)).getText().toString());

        click(schedule.findViewById(R.id.schedule_time_togglebutton));
        assertTrue(SettingStore.isVocScheduleOpen(app));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm's trigger time must fall at 07:05 local time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        // a restart clears the alarm; the work service, started with the app, arms it again
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        // Creating WorkService alone must schedule the same trigger time again.
        Robolectric.buildService(WorkService.class).create();
        assertEquals(alarm.getTriggerAtMs(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // The alarm targets StudyRemindReceiver; firing it posts notification 100, which opens the
        // player.
        assertEquals(StudyRemindReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        advance(10);
        Notification remind = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(100);
        assertEquals(VocabularyPlayActivity.class.getName(),
                shadowOf(remind.contentIntent).getSavedIntent().getComponent().getClassName());

        // while the player plays the reminder stays quiet, and still arms the next day's
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        playServiceRunning();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        advance(10);
        // No reminder is posted while the service runs, yet an alarm is still scheduled.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100));
        assertNotNull(alarms.peekNextScheduledAlarm());

        click(schedule.findViewById(R.id.schedule_time_togglebutton));
        assertFalse(SettingStore.isVocScheduleOpen(app));
        // Turning the schedule off leaves no alarm.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void reopenedFromTheNotificationContinueLoadsThePageAfterThePlayedBatch() {
        // Ten words a day makes each batch 10, so page 2 of size 10 is the batch that follows.
        GuideStateUtils.setDayWordCount(app, 10);
        startPlayer(11);
        advance(1000);
        VocabularyPlayActivity activity = reopenFromNotification();
        assertEquals(10, wordCount(activity));

        advance(120000);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button_ok));
        // First word id of page 2 with page size 10, read straight from the server.
        int secondPage = api.getCatelogWords(2, 10).blockingFirst().getData().get(0).getWordId();
        // Stops once the player holds a different count or starts with that word, moving the clock
        // 100 ms per check; the asserts then tell which one happened.
        Ui.waitFor(() -> {
            advance(100);
            return VocabularyPlayer.getInstance(app).getWords().size() != 10
                    || VocabularyPlayer.getInstance(app).getWords().get(0).getWordId() == secondPage;
        });
        assertEquals(secondPage, VocabularyPlayer.getInstance(app).getWords().get(0).getWordId());
        assertEquals(10, wordCount(activity));
    }
}
