/*
 * Exercises the qibla and prayer screens by clicking TvActivity's buttons and reading the activity
 * the host reports as current. It also follows the adhan path from the alarm the prayer screen
 * schedules, through TvAdhanService, and back to PlayerService. The alarm manager shadow is shared
 * by the tests that schedule, fire and cancel the next prayer's alarm. Expected values are
 * recomputed from Qibla and Prayer with the real clock and calendar, so the tests hold on any day
 * instead of on fixed times.
 */
package com.tormenix.islam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.tormenix.islamtv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The qibla and prayer screens, opened from TvActivity, and the adhan at its alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QiblaPrayerTest {
    final Host host = new Host(21000);
    /**
     * Taken from the application's AlarmManager, so the tests can peek at, fire and check the
     * absence of scheduled alarms.
     */
    final ShadowAlarmManager alarms = shadowOf(host.app.getSystemService(AlarmManager.class));

    /**
     * The 700 ms run covers the main screen's delayed start of playback, so PlayerService is
     * already playing when the prayer and adhan steps begin.
     */
    TvActivity main() {
        TvActivity a = host.start(TvActivity.class);
        host.run(700);
        return a;
    }

    /**
     * Opens the prayer screen from the main screen's button; host.activity() then returns the
     * newly started activity.
     */
    TvPrayerActivity prayer() {
        main().bPrayer.performClick();
        host.run(100);
        return (TvPrayerActivity) host.activity();
    }

    @Test public void qiblaShowsTheCityUnderTheRemoteAndRemembersIt() {
        main().bQibla.performClick();
        host.run(100);
        TvQiblaActivity q = (TvQiblaActivity) host.activity();
        // The list has one row per city in Prayer.LL, and before any choice the default city is
        // shown.
        assertEquals(Prayer.LL.length, q.list.getCount());
        assertEquals("الدار البيضاء", q.tvCity.getText().toString());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN); // wakes the list's selection on the saved city
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("فاس", q.tvCity.getText().toString());
        // After one row down, the selected city's coordinates are 34.0181, -5.0078. The rose, the
        // degree label and the distance text are all derived from them, so each is checked against
        // Qibla computed directly.
        double b = Qibla.bearing(34.0181, -5.0078);
        assertEquals(b, q.rose.bearing, 1e-4);
        assertEquals(Math.round(Qibla.deg(b)) + "°", q.tvDeg.getText().toString());
        // The distance is formatted with US grouping and no decimals, so 1234.6 km would read
        // 1,235.
        assertEquals(String.format(Locale.US, "المسافة إلى مكة : %,.0f كم", Qibla.distanceKm(34.0181, -5.0078)), q.tvDist.getText().toString());
        // A fresh qibla screen opens on the city chosen last, so the choice is stored and not only
        // held by the activity.
        assertEquals("فاس", host.start(TvQiblaActivity.class).tvCity.getText().toString());
    }

    @Test public void prayerScreenShowsTodaysTimesForTheChosenCity() {
        TvPrayerActivity p = prayer();
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        // Today's times from Calendar.getInstance for city 0 and city 7, indexed 0 to 5 in the
        // order of Prayer.NAMES.
        long[] casa = Prayer.times(0, Calendar.getInstance()), oujda = Prayer.times(7, Calendar.getInstance());
        int marked = 0;
        for (int i = 0; i < 6; i++) {
            assertEquals(TvStr.t(p, Prayer.NAMES[i]), p.rows[i].getText().toString());
            assertEquals(hm.format(casa[i]), p.times[i].getText().toString());
            // Exactly one row has a background: the one whose index Prayer.next gives as the next
            // prayer for city 0 right now.
            if (p.lines[i].getBackground() != null) { marked++; assertEquals(Prayer.next(0, System.currentTimeMillis())[0], i); }
        }
        assertEquals(1, marked);
        p.bCity.performClick();
        // Picking index 7 in the city dialog switches the times to that city, so its Dhuhr, index
        // 2, must differ from city 0's.
        host.pick(7);
        assertEquals("وجدة", p.tvCity.getText().toString());
        assertEquals(hm.format(oujda[2]), p.times[2].getText().toString());
        assertNotEquals(hm.format(casa[2]), p.times[2].getText().toString());
        // The city picked on the prayer screen is the one the qibla screen then opens on, so both
        // screens read one saved city.
        assertEquals("وجدة", host.start(TvQiblaActivity.class).tvCity.getText().toString());
    }

    @Test public void adhanSwitchSchedulesTheNextPrayerAndCancelsIt() {
        TvPrayerActivity p = prayer();
        p.bAdhan.performClick();
        assertEquals(TvStr.t(p, "adhanOn"), p.bAdhan.getText().toString());
        // Turning the switch on schedules one RTC_WAKEUP alarm at the next prayer's time for city
        // 0; turning it off leaves none.
        ShadowAlarmManager.ScheduledAlarm al = alarms.peekNextScheduledAlarm();
        assertEquals(Prayer.next(0, System.currentTimeMillis())[1], al.triggerAtTime, 1000); // the library keeps the clock's ms
        assertEquals(AlarmManager.RTC_WAKEUP, al.type);
        p.bAdhan.performClick();
        assertEquals(TvStr.t(p, "adhanOff"), p.bAdhan.getText().toString());
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void adhanAtItsAlarmPausesTheRecitationThenResumesIt() {
        prayer().bAdhan.performClick();
        assertTrue(PlayerService.playing);
        // Firing the alarm starts TvAdhanService, which pauses the recitation while it plays the
        // first built-in sound from res/raw and posts notification 2.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        host.run(300);
        assertTrue(TvAdhanService.ringing);
        assertFalse(PlayerService.playing);
        TvAdhanService adhan = host.service(TvAdhanService.class);
        assertEquals(DataSource.toDataSource(host.app, Uri.parse("android.resource://com.tormenix.islamtv/" + R.raw.adhan1)), shadowOf(adhan.player).getDataSource());
        assertTrue(adhan.player.isPlaying());
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2);
        assertEquals(TvStr.t(host.app, "adhanPlay"), n.extras.getString(Notification.EXTRA_TITLE));
        // Counting PLAY intents before and after opening the main screen shows that its delayed
        // auto-play sends nothing while the adhan rings.
        int plays = (int) host.started.stream().filter(i -> "PLAY".equals(i.getAction())).count();
        host.start(TvActivity.class);
        host.run(700);
        assertEquals(plays, host.started.stream().filter(i -> "PLAY".equals(i.getAction())).count());
        // After 21000 ms more the adhan has ended, the recitation plays again and an alarm is
        // again scheduled.
        host.run(21000);
        assertFalse(TvAdhanService.ringing);
        assertTrue(PlayerService.playing);
        assertNotNull(alarms.peekNextScheduledAlarm());
    }

    @Test public void chosenOrImportedSoundIsTheOneThatPlays() throws Exception {
        TvPrayerActivity p = prayer();
        p.bSound.performClick();
        // Index 7 in the sound list is the imported file; with none imported the pick shows the
        // noAdhan toast and the sound stays 1.
        host.pick(7);
        assertEquals(TvStr.t(p, "noAdhan"), ShadowToast.getTextOfLatestToast());
        assertEquals(1, TvAdhanService.sound(p));
        p.bSound.performClick();
        // Index 2 picks the third built-in sound, shown on the button as number 3 and played from
        // res/raw by the test button.
        host.pick(2);
        assertEquals("الصوت : صوت الأذان 3", p.bSound.getText().toString());
        p.bTest.performClick();
        host.run(300);
        assertEquals(DataSource.toDataSource(host.app, Uri.parse("android.resource://com.tormenix.islamtv/" + R.raw.adhan3)),
                shadowOf(host.service(TvAdhanService.class).player).getDataSource());
        host.run(21000);
        assertFalse(TvAdhanService.ringing);

        // Import opens a GET_CONTENT picker for audio. The test answers it with a content URI
        // backed by three bytes, and the app copies them into the file TvAdhanService.imported
        // returns, which index 7 then plays.
        p.bImport.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("audio/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/audio/1");
        shadowOf(p.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[]{1, 2, 3}));
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(TvStr.t(p, "adhanOk"), ShadowToast.getTextOfLatestToast());
        assertEquals(3, Files.size(TvAdhanService.imported(p).toPath()));
        p.bSound.performClick();
        host.pick(7);
        p.bTest.performClick();
        host.run(300);
        assertEquals(DataSource.toDataSource(TvAdhanService.imported(p).getPath()), shadowOf(host.service(TvAdhanService.class).player).getDataSource());
    }
}
