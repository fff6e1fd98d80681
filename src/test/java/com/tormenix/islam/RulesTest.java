/*
 * Checks the rules with no screen: that media ids round-trip and that each parser rejects ids of
 * the other kinds, qibla bearing and distance on a sphere, the order and angles of prayer times
 * against the adhan library's own calculation, and how the UI language is chosen. Robolectric is
 * there only to give Tr and Data a Context and its preferences.
 */
package com.tormenix.islam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Calendar;

/** The rules that the player and the screens rest on: media ids, the qibla, prayer times and the UI language. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void mediaIdsParseBackAndNeverAsAnotherKind() {
        assertEquals(3, MediaIds.surahOf(MediaIds.surah(3, 114))[0]);
        assertEquals(114, MediaIds.surahOf(MediaIds.surah(3, 114))[1]);
        assertEquals(12, MediaIds.reciterOf(MediaIds.reciter(12)));
        assertEquals(-1, MediaIds.groupOf(MediaIds.reciter(12)));
        assertEquals(12, MediaIds.reciterOf(MediaIds.group(12, 2)));
        assertEquals(2, MediaIds.groupOf(MediaIds.group(12, 2)));
        // A playlist name with colons and a space still parses back whole, together with its index
        // 4.
        String item = MediaIds.playlistItem("s:1:2 r:3", 4);
        assertEquals("s:1:2 r:3", MediaIds.playlistOf(item));
        assertEquals(4, MediaIds.playlistIndexOf(item));
        assertEquals("pl:a:b", MediaIds.playlist("a:b"));
        // Each parser gives null or -1 for ids of every other kind. This includes a playlist whose
        // name looks like the wanted kind, such as pl:r:1 for reciterOf, and a non-numeric r:x.
        for (String id : new String[]{MediaIds.reciter(1), MediaIds.group(1, 2), MediaIds.playlist("1:2"), item})
            assertNull(id, MediaIds.surahOf(id));
        for (String id : new String[]{MediaIds.surah(1, 2), MediaIds.playlist("r:1"), item, "recent", "r:x"})
            assertEquals(id, -1, MediaIds.reciterOf(id));
        for (String id : new String[]{MediaIds.surah(1, 2), MediaIds.playlist("pi:1:x"), MediaIds.group(1, 2)})
            assertNull(id, MediaIds.playlistOf(id));
    }

    @Test public void qiblaBearingAndDistanceOnTheSphere() {
        assertEquals(0, Qibla.bearing(0, Qibla.KAABA_LON), 1e-9);        // due south of the Kaaba
        assertEquals(180, Math.abs(Qibla.bearing(60, Qibla.KAABA_LON)), 1e-9);
        assertEquals(2382.0, Qibla.distanceKm(0, Qibla.KAABA_LON), 0.5); // 21.4225° of 6371 km
        assertEquals(0, Qibla.distanceKm(Qibla.KAABA_LAT, Qibla.KAABA_LON), 1e-6);
        assertEquals(93.7, Qibla.bearing(33.5731, -7.5898), 0.5);        // Casablanca: east, a little south
        // deg brings any angle into the range 0 to below 360: -90 gives 270, 725 gives 5 and 360
        // gives 0.
        assertEquals(270, Qibla.deg(-90), 0);
        assertEquals(5, Qibla.deg(725), 1e-9);
        assertEquals(0, Qibla.deg(360), 0);
    }

    @Test public void prayerTimesKeepTheirOrderFollowTheSunAndTheHabousAngles() {
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.JUNE, 21);
        long[] casa = Prayer.times(0, day), oujda = Prayer.times(7, day);
        for (int i = 1; i < 6; i++) assertTrue(Prayer.NAMES[i], casa[i - 1] < casa[i]);
        // Oujda lies 5.7° further east: its noon comes about 23 minutes earlier.
        assertEquals(23, (casa[2] - oujda[2]) / 60000.0, 1.5);
        // The adhan library is run with 18° for Fajr and 15° for Isha. On that day Prayer's Fajr
        // must be more than five minutes earlier and its Isha more than five minutes later, so
        // Prayer does not use those angles.
        PrayerTimes at18 = new PrayerTimes(new Coordinates(Prayer.LL[0][0], Prayer.LL[0][1]), new DateComponents(2026, 6, 21), new CalculationParameters(18, 15));
        assertTrue(casa[0] < at18.fajr.getTime() - 5 * 60000);
        assertTrue(casa[5] > at18.isha.getTime() + 5 * 60000);
        // One second after Dhuhr the next prayer is index 3. One second after Isha it wraps to
        // index 0 of the next day, about 86400000 ms after today's Fajr, within five minutes
        // because the times shift from day to day.
        long now = casa[2] + 1000;
        assertEquals(3, Prayer.next(0, now)[0]);                           // after Dhuhr: Asr
        long[] afterIsha = Prayer.next(0, casa[5] + 1000);
        assertEquals(0, afterIsha[0]);                                     // then tomorrow's Fajr
        assertEquals(casa[0] + 86400000, afterIsha[1], 5 * 60000);
    }

    @Test @Config(qualifiers = "fr")
    public void languageIsTheSavedOneThenTheDevicesThenArabic() {
        // With the device in French and nothing saved, the code is fr at index 1. A saved ar
        // overrides the device and gives right-to-left, and a missing key comes back as the key
        // itself. With en saved, the code stays fr while the device is French and becomes ar once
        // it is German.
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("fr", Tr.code(c));
        assertEquals(1, Tr.idx(c));
        Data.prefs(c).edit().putString("lang", "ar").apply();
        assertEquals(0, Tr.idx(c));
        assertTrue(Tr.rtl(c));
        assertEquals("القارئ", Tr.t(c, "tvReciter"));
        assertEquals("noSuchKey", Tr.t(c, "noSuchKey"));
        Data.prefs(c).edit().putString("lang", "en").apply();
        assertEquals("fr", Tr.code(c));
        RuntimeEnvironment.setQualifiers("de");
        assertEquals("ar", Tr.code(c));
    }
}
