/*
 * Plays one audio URL at a time with the platform MediaPlayer. play stores the URL, and prepare
 * frees any earlier player before it builds and asynchronously prepares a new one. The prepared
 * callback then starts playback. Setup exceptions are only printed, and playback errors are
 * absorbed by the error listener, so callers get no failure signal.
 */
package com.rentalia.yingyuword.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

public class AudioPlayer {

    private Context context;
    private MediaPlayer player;
    private String url;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /**
     * Runs when prepareAsync completes, so playback starts without the caller waiting for
     * preparation.
     */
    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            start();
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            return true;
        }
    };

    public void play(String url) {
        this.url = url;
        prepare();
    }

    private void prepare() {
        if (url == null) {
            return;
        }
        // Frees the previous player first so two never play at the same time.
        release();
        try {
            player = new MediaPlayer();
            player.setOnPreparedListener(preparedListener);
            player.setOnErrorListener(errorListener);
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            player.setDataSource(url);
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; start is called later from preparedListener.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        // Does nothing if nothing has been prepared or the player was released.
        if (player != null) {
            player.start();
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    public void release() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            // Release and nulling happen even if stop failed, so a player in a bad state is still
            // freed.
            player.release();
            player = null;
        }
    }
}
