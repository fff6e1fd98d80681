/*
 * The UI language: "ar" or "fr", the two that TvActivity toggles between. The saved "lang"
 * preference wins, then the device's language when it is one of the two, else Arabic. Texts come
 * from TvStr's table.
 */
package com.tormenix.islam;

import android.content.Context;

public class Tr {
    public static String code(Context c) {
        String l = Data.prefs(c).getString("lang", null);
        if ("ar".equals(l) || "fr".equals(l)) return l;
        String dev = c.getResources().getConfiguration().getLocales().get(0).getLanguage();
        return "fr".equals(dev) ? "fr" : "ar";
    }
    /** 0 for Arabic, 1 for French: the side of TvStr's pairs. */
    public static int idx(Context c) { return code(c).equals("ar") ? 0 : 1; }
    public static boolean rtl(Context c) { return idx(c) == 0; }
    public static String t(Context c, String key) { return TvStr.t(c, key); }
}
