/*
 * Shows and refreshes one ongoing notification with a custom layout for the word being played: the
 * word, its phonetic with an 英/美 prefix, the meaning, a play/pause button or a loading spinner,
 * and a close button. Each show method sets the word fields and the playing, loading and
 * dismissable flags, then calls updateNotification. updateNotification posts under the fixed
 * NOTIFICATION_ID, so each call replaces the previous notification. Button taps are sent as
 * broadcasts, and tapping the body opens VocabularyPlayActivity with the word id; cancel removes
 * the notification.
 */
package com.rentalia.yingyuword.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.rentalia.yingyuword.R;
import com.rentalia.yingyuword.activity.VocabularyPlayActivity;

public class PlayNotification {

    /**
     * notify and cancel both use this fixed id, so at most one such notification exists.
     */
    public static final int NOTIFICATION_ID = 1500;

    private Context context;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private Notification notification;

    /**
     * Text fields start as empty strings, so updateNotification has text to show before
     * showLoading or showWord sets them.
     */
    private String word = "";
    private String phonetic = "";
    private String meaning = "";
    private boolean playing;
    /**
     * When true, the notification is posted as not ongoing, so the user can swipe it away.
     */
    private boolean dismissable;
    private boolean loading;
    private boolean british;
    private int wordId;

    public PlayNotification(Context context) {
        this.context = context.getApplicationContext();
        initBuilder();
    }

    private void initBuilder() {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 a notification must name a channel or it is not shown, so the channel is
        // created before the builder that refers to it.
        if (Build.VERSION.SDK_INT >= 26) {
            // Low importance with vibration, lights and sound turned off keeps updates silent.
            // Creating the same channel id again on each construction does not reset settings the
            // user has changed.
            NotificationChannel channel = new NotificationChannel("vocplay", "单词后台播放", NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.enableLights(false);
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, "vocplay");
            // Only the first post under this id can alert; later updates stay quiet.
            builder.setOnlyAlertOnce(true);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The timestamp is taken once, when the object is built, and is not refreshed by later
        // updates.
        builder.setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher);
    }

    /**
     * Sets loading, which hides the play button and shows the spinner until showWord, showPlaying
     * or showPaused clears it.
     */
    public void showLoading(int wordId, String word, String phonetic, boolean british, String meaning) {
        this.wordId = wordId;
        this.word = word;
        this.phonetic = phonetic;
        this.british = british;
        this.meaning = meaning;
        playing = false;
        dismissable = false;
        loading = true;
        updateNotification();
    }

    public void showWord(int wordId, String word, String phonetic, boolean british, String meaning) {
        this.wordId = wordId;
        this.word = word;
        this.phonetic = phonetic;
        this.british = british;
        // An empty or null meaning keeps the previous one. For example, showLoading(5, "apple",
        // ..., "fruit") followed by showWord(5, "apple", ..., "") still shows "fruit".
        if (!TextUtils.isEmpty(meaning)) {
            this.meaning = meaning;
        }
        playing = false;
        dismissable = false;
        loading = false;
        updateNotification();
    }

    /**
     * Changes only the state flags and keeps the current word, phonetic and meaning.
     */
    public void showPlaying() {
        playing = true;
        dismissable = false;
        loading = false;
        updateNotification();
    }

    /**
     * Like showPlaying, only the flags change; the word data stays as it was.
     */
    public void showPaused() {
        playing = false;
        dismissable = false;
        loading = false;
        updateNotification();
    }

    /**
     * The only public method that sets dismissable, which lets the user swipe the notification
     * away.
     */
    public void showFinished() {
        playing = false;
        loading = false;
        dismissable = true;
        updateNotification();
    }

    private void setFinishedState() {
        playing = false;
        loading = false;
        dismissable = true;
    }

    public void cancel() {
        // manager is assigned in the constructor, so this check only matters if the system service
        // lookup returned null.
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Builds a new RemoteViews on every call so nothing from an earlier state is left over, then
     * rebuilds the notification and posts it.
     */
    public void updateNotification() {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.voc_play_notify_layout);
        remoteViews.setTextViewText(R.id.play_notify_word_name, word);
        // A phonetic "ˈæpl" with british true gives "英 [ˈæpl]", and with british false gives "美
        // [ˈæpl]". A null or empty phonetic clears the line.
        if (!TextUtils.isEmpty(phonetic)) {
            StringBuilder strBuilder = new StringBuilder();
            if (british) {
                strBuilder.append("英 ");
            } else {
                strBuilder.append("美 ");
            }
            remoteViews.setTextViewText(R.id.play_notify_word_audio, strBuilder.append("[").append(phonetic).append("]").toString());
        } else {
            remoteViews.setTextViewText(R.id.play_notify_word_audio, "");
        }

        // While loading, the button is INVISIBLE, so it keeps its space in the layout while the
        // spinner shows; otherwise the spinner is GONE.
        if (loading) {
            remoteViews.setViewVisibility(R.id.play_notify_play_btn, View.INVISIBLE);
            remoteViews.setViewVisibility(R.id.play_notify_loading_progressbar, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.play_notify_play_btn, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.play_notify_loading_progressbar, View.GONE);
        }
        if (playing) {
            remoteViews.setImageViewResource(R.id.play_notify_play_btn, R.drawable.ic_notify_play);
        } else {
            remoteViews.setImageViewResource(R.id.play_notify_play_btn, R.drawable.ic_notify_pause);
        }

        remoteViews.setTextViewText(R.id.play_notify_word_cn, meaning);

        Intent pauseIntent = new Intent("com.kk.poem.action.broadcast_pause_play_notify");
        // The pause and close PendingIntents both use request code 1, but their actions differ, so
        // the system keeps them as two separate intents.
        PendingIntent btnPendingIntent1 = PendingIntent.getBroadcast(context, 1, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_notify_play_btn, btnPendingIntent1);

        Intent closeIntent = new Intent("com.kk.poem.action.broadcast_close_play_notify");
        PendingIntent btnPendingIntent2 = PendingIntent.getBroadcast(context, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.play_notify_close_btn, btnPendingIntent2);

        if (dismissable) {
            builder.setOngoing(false);//可以左右滑动删除
        } else {
            builder.setOngoing(true);//不能左右滑动删除
        }
        Intent intent = new Intent(context, VocabularyPlayActivity.class);
        // CLEAR_TOP brings an existing instance of the activity forward and removes the activities
        // above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("word_id", wordId);
        // FLAG_UPDATE_CURRENT replaces the word_id extra on the existing PendingIntent, so tapping
        // the body opens the current word.
        PendingIntent mainIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(mainIntent);

        builder.setContent(remoteViews);
        notification = builder.build();
        notification.contentView = remoteViews;
        // Posting with the same id replaces the earlier notification instead of adding a new one.
        manager.notify(NOTIFICATION_ID, notification);
    }
}
