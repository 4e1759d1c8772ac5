/*
 * Keeps one MediaPlayer streaming STREAM_URL inside a foreground service whose ongoing
 * notification opens MainActivity. A start intent with no action puts the service in the
 * foreground, then creates and asynchronously prepares a player only if none exists, so repeated
 * starts neither restart nor duplicate playback. The prepared listener is what begins playback. An
 * ACTION_STOP intent releases the player, removes the notification and stops the service, and
 * onDestroy releases again through the same null-guarded helper. The static isRunning flag is the
 * lifecycle marker that callers read.
 */
package com.welvinex.welvinex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the station's stream in a foreground service, so playback outlives the screen.
 * MainActivity starts it with no action, and stops it with the STOP action.
 */
public class RadioService extends Service {

    public static final String ACTION_STOP = "com.welvinex.welvinex.STOP";
    public static final String STREAM_URL = "https://cast4.asurahosting.com/proxy/station/stream";
    private static final String CHANNEL_ID = "radio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Read by MainActivity to show playing or stopped, and to run the now-playing loop. It is set
     * from creation, before the first start intent.
     */
    public static boolean isRunning = false;

    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent takes the start path, like an intent with no action; only an exact
        // ACTION_STOP match takes the stop path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            releasePlayer();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            isRunning = false;
            return START_NOT_STICKY;
        }
        // The service enters the foreground on every start, before any player exists, so the
        // notification is posted even if setting the data source throws; reusing NOTIFICATION_ID
        // keeps it to a single notification.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            // Playback starts from the prepared callback because prepareAsync returns at once, and
            // MediaPlayer may not start before preparation completes.
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
            try {
                mediaPlayer.setDataSource(STREAM_URL);
                mediaPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing its
        // process until something starts it again.
        return START_NOT_STICKY;
    }

    private android.app.Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from API 26; creating a channel whose id is already registered
            // keeps the existing one, so this can run on every build, and low importance means no
            // sound.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Radio 31 Plus", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31.
        PendingIntent openApp = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Radio 31 Plus")
                .setContentText("Radio je uključen")
                .setContentIntent(openApp)
                .setOngoing(true)
                .build();
    }

    /**
     * The null check plus clearing the field let the stop action and onDestroy both call this, in
     * either order, without touching a released player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only: binding callers get no binder.
        return null;
    }
}
