/*
 * Plays the adhan. Its alarm goes off at each of the five prayer times of the saved city while
 * the adhan is on ("adhan_on"), and TvPrayerActivity's test asks for it too. While the sound
 * plays, ringing is true, the service runs in the foreground under an adhanPlay notification and
 * PlayerService's recitation, if it was playing, is paused; at the end it resumes and the next
 * prayer is scheduled. The sound is R.raw.adhan1 to adhan7, or the imported file ("adhan_snd" 8).
 */
package com.tormenix.islam;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import com.tormenix.islamtv.R;

import java.io.File;

public class TvAdhanService extends Service {
    static volatile boolean ringing = false;
    /** The sound number of the imported file; 1 to 7 are the raw sounds. */
    static final int IMPORTED = 8;
    static final int[] SOUNDS = {R.raw.adhan1, R.raw.adhan2, R.raw.adhan3, R.raw.adhan4, R.raw.adhan5, R.raw.adhan6, R.raw.adhan7};

    MediaPlayer player;
    /** Whether the recitation was playing when the adhan began, so its end resumes it. */
    boolean resumeAfter;

    static File imported(Context c) { return new File(c.getFilesDir(), "adhan_import"); }
    static int sound(Context c) { return Data.prefs(c).getInt("adhan_snd", 1); }
    static boolean on(Context c) { return Data.prefs(c).getBoolean("adhan_on", false); }

    static PendingIntent alarmIntent(Context c) {
        Intent it = new Intent(c, TvAdhanService.class).setAction("ALARM");
        int fl = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        return Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(c, 0, it, fl) : PendingIntent.getService(c, 0, it, fl);
    }

    /** Sets the alarm at the next prayer of the saved city while the adhan is on, else cancels it. */
    static void schedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(ALARM_SERVICE);
        PendingIntent pi = alarmIntent(c);
        if (!on(c)) { am.cancel(pi); return; }
        long at = Prayer.next(Prayer.savedCity(c), System.currentTimeMillis())[1];
        if (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        startFg();
        String act = intent == null ? null : intent.getAction();
        boolean alarm = "ALARM".equals(act);
        if (player == null && ("TEST".equals(act) || alarm && on(this))) play();
        else if (player == null) finish(alarm);
        return START_NOT_STICKY;
    }

    void play() {
        int snd = sound(this);
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
            if (snd == IMPORTED) player.setDataSource(imported(this).getPath());
            else player.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + SOUNDS[Math.max(1, Math.min(SOUNDS.length, snd)) - 1]));
            player.setOnPreparedListener(MediaPlayer::start);
            player.setOnCompletionListener(mp -> finish(true));
            player.setOnErrorListener((mp, w, e) -> { finish(true); return true; });
            ringing = true;
            resumeAfter = PlayerService.playing && PlayerService.inst != null;
            if (resumeAfter) PlayerService.inst.pause();
            player.prepareAsync();
        } catch (Exception e) { finish(true); }
    }

    /** Ends the adhan: the recitation resumes if it was paused for it, and the next one is scheduled. */
    void finish(boolean reschedule) {
        if (player != null) { player.release(); player = null; }
        ringing = false;
        if (resumeAfter && PlayerService.inst != null) PlayerService.inst.resume();
        resumeAfter = false;
        if (reschedule) schedule(this);
        stopForeground(true);
        stopSelf();
    }

    void startFg() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel("adhan", TvStr.t(this, "adhanPlay"), NotificationManager.IMPORTANCE_HIGH));
            b = new Notification.Builder(this, "adhan");
        } else b = new Notification.Builder(this);
        Notification n = b.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle(TvStr.t(this, "adhanPlay")).build();
        if (Build.VERSION.SDK_INT >= 29) startForeground(2, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(2, n);
    }

    @Override public void onDestroy() { if (player != null) finish(false); super.onDestroy(); }

    @Override public IBinder onBind(Intent intent) { return null; }
}
