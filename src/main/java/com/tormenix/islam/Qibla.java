/*
 * The direction and distance from a point to the Kaaba, on a sphere: the initial great-circle
 * bearing in degrees from true north, and the haversine distance.
 */
package com.tormenix.islam;

public class Qibla {
    static final double KAABA_LAT = 21.4225, KAABA_LON = 39.8262, EARTH_KM = 6371;

    public static double bearing(double lat, double lon) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(KAABA_LAT), dl = Math.toRadians(KAABA_LON - lon);
        return Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(p2),
                Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl)));
    }
    /** The bearing as 0 ≤ deg < 360. */
    public static double deg(double b) {
        double d = b % 360;
        return d < 0 ? d + 360 : d;
    }
    public static double distanceKm(double lat, double lon) {
        double p1 = Math.toRadians(lat), p2 = Math.toRadians(KAABA_LAT);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(KAABA_LON - lon) / 2), 2);
        return 2 * EARTH_KM * Math.asin(Math.sqrt(h));
    }
}
