/*
 * The cities of Morocco, largest first, with their coordinates, and the day's prayer times for
 * one of them by the Moroccan Habous parameters (Fajr at 19° and Isha at 17° below the horizon,
 * Asr at a shadow of one), computed by the adhan library. Times are instants, shown in the
 * device's time zone.
 */
package com.tormenix.islam;

import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;

import java.util.Calendar;

public class Prayer {
    /** Latitude and longitude, in the order of CITY and CITY_FR. */
    public static final double[][] LL = {
        {33.5731, -7.5898}, {34.0181, -5.0078}, {35.7595, -5.8340}, {31.6295, -7.9811},
        {34.0531, -6.7985}, {33.8935, -5.5473}, {34.0209, -6.8416}, {34.6814, -1.9086},
        {34.2610, -6.5802}, {30.4278, -9.5981}, {35.5889, -5.3626}, {33.9287, -6.9063},
        {32.2994, -9.2372}, {33.6866, -7.3830}, {32.8811, -6.9063}, {33.2316, -8.5007},
        {32.3373, -6.3498}, {35.1681, -2.9335}, {34.2100, -4.0100}, {33.0010, -7.6166},
        {27.1253, -13.1625}, {31.9314, -4.4247}, {30.9189, -6.8934}, {23.6848, -15.9580}};
    public static final String[] CITY = {"الدار البيضاء", "فاس", "طنجة", "مراكش", "سلا", "مكناس",
        "الرباط", "وجدة", "القنيطرة", "أكادير", "تطوان", "تمارة", "آسفي", "المحمدية", "خريبكة",
        "الجديدة", "بني ملال", "الناظور", "تازة", "سطات", "العيون", "الرشيدية", "ورزازات", "الداخلة"};
    public static final String[] CITY_FR = {"Casablanca", "Fès", "Tanger", "Marrakech", "Salé", "Meknès",
        "Rabat", "Oujda", "Kénitra", "Agadir", "Tétouan", "Témara", "Safi", "Mohammédia", "Khouribga",
        "El Jadida", "Béni Mellal", "Nador", "Taza", "Settat", "Laâyoune", "Errachidia", "Ouarzazate", "Dakhla"};

    static final double FAJR_ANGLE = 19, ISHA_ANGLE = 17;
    /** TvStr keys of the six times, in the order of times(). */
    static final String[] NAMES = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    /** Indexes of the five prayers that get the adhan (not sunrise). */
    static final int[] ADHAN = {0, 2, 3, 4, 5};

    /** The city saved by the qibla and prayer screens ("tvcity"), the first one when out of range. */
    static int savedCity(android.content.Context c) {
        int city = Data.prefs(c).getInt("tvcity", 0);
        return city < 0 || city >= LL.length ? 0 : city;
    }

    /** Fajr, sunrise, Dhuhr, Asr, Maghrib and Isha in ms, for the calendar day of day. */
    public static long[] times(int city, Calendar day) {
        PrayerTimes t = new PrayerTimes(new Coordinates(LL[city][0], LL[city][1]),
                new DateComponents(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)),
                new CalculationParameters(FAJR_ANGLE, ISHA_ANGLE));
        return new long[]{t.fajr.getTime(), t.sunrise.getTime(), t.dhuhr.getTime(), t.asr.getTime(), t.maghrib.getTime(), t.isha.getTime()};
    }

    /** The first of the five prayers after now, today or tomorrow: {index in times(), time in ms}. */
    public static long[] next(int city, long now) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(now);
        while (true) {
            long[] t = times(city, day);
            for (int i : ADHAN) if (t[i] > now) return new long[]{i, t[i]};
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }
}
