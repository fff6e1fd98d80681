/*
 * Holds the app's static data: the reciter tables, surah metadata, Quran, Warsh and translation
 * text, playlists, local mp3 paths and ayah timings. init must run before anything that reads AR,
 * EN or AY, such as name, parseTm and curAyah, because those arrays are filled only from
 * surahs.txt. Text assets are parsed on first use into per-surah arrays split on "#" lines and
 * kept in static caches. For timings, ensureTimings fetches JSON on a background thread and saves
 * it once parseTm accepts it; timings then loads that file into tmCache, and curAyah reads it or
 * falls back to an estimate from text length.
 */
package com.tormenix.islam;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class Data {
    /**
     * Reciter indexes 8 through 12 inclusive count as Warsh; for example warsh(12) is true and
     * warsh(13) is false.
     */
    public static boolean warsh(int r) { return r >= 8 && r <= 12; }
    /**
     * Only reciter 12 has a restricted surah set, so every other reciter reports every surah; for
     * example avail(12, 2) is false and avail(12, 1) is true.
     */
    public static boolean avail(int r, int s) {
        if (r != 12) return true;
        for (int k : KARAANI) if (k == s) return true;
        return false;
    }
    // surahs available for the Karaani recording (reciter 12)
    static final int[] KARAANI = {1, 11, 12, 13, 14, 15, 17, 18, 19, 21, 22, 23, 24, 25, 30, 31, 34, 36, 39, 44, 75, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 99, 100, 101, 102, 103, 104, 109, 112, 113, 114};
    // per-reciter slug: local folder name and default CDN path (cdn.mp3quran.net/audio/<slug>/r1/NNN.mp3)
    public static final String[] RP = {"mishary-alafasy", "abdulrahman-sudais", "saud-shuraim", "mahmoud-husary", "muhammad-minshawi", "maher-muaiqly", "saad-ghamdi", "ali-hudhaifi", "omar-kazabri", "laayoun-kouchi", "m-gharbi", "rachid-belalia", "abdelaziz-garaani", "ali-jaber"};
    // explicit base URL per reciter; null = default CDN path from RP
    public static final String[] RB = {null, null, null, null, null, null, null, null, "https://cdn.mp3quran.net/audio/omar-kazabri/r1/", "https://cdn.mp3quran.net/audio/laayoun-kouchi/r1/", "https://server15.mp3quran.net/m-gharbi/Rewayat-Warsh-A-n-Nafi/", "https://cdn.mp3quran.net/audio/rachid-belalia/r1/", "https://archive.org/download/Abdelaziz_Garaani/", null};
    /**
     * Space-separated alternative spellings for each reciter, in the same index order as RP and
     * RN.
     */
    public static final String[] RA = {"afasi mishari mashari alafasy", "sudays soudais sudais", "shuraym churaim shuraim", "hussary houssary husary", "menshawi minshawi", "mueaqly maaiqly muaiqly muaiqli meaqli", "ghamidi ghamdi", "huthaifi hodhaifi hudhaifi", "kazabri qazabri qezabri", "kochi koushi kouchi layoun laayoun", "gherbi gharbi", "belalia belalya bellalia", "garaani karaani qaraani karani kraani", "jaber jabir djaber ali"};
    // Arabic reciter names; indexes 8-12 are the Warsh reciters
    public static final String[] RN = {"مشاري العفاسي", "عبد الرحمن السديس", "سعود الشريم", "محمود خليل الحصري", "محمد صديق المنشاوي",
        "ماهر المعيقلي", "سعد الغامدي", "علي الحذيفي",
        "عمر القزابري (ورش، المغرب)", "العيون الكوشي (ورش، المغرب)", "مصطفى غربي (ورش، المغرب)",
        "رشيد بلعالية (ورش، المغرب)", "عبد العزيز الكرعاني (ورش، المغرب)", "علي جابر"};
    // English reciter names (for non-Arabic UI)
    public static final String[] RL = {"Mishary Alafasy", "Abdurrahman As-Sudais", "Saud Ash-Shuraim", "Mahmoud Khalil Al-Husary",
        "Mohamed Siddiq Al-Minshawi", "Maher Al-Muaiqly", "Saad Al-Ghamdi", "Ali Al-Hudhaify",
        "Omar Al-Qazabri (Warsh, Morocco)", "Laayoun Al-Kouchi (Warsh, Morocco)",
        "Mustapha Gharbi (Warsh, Morocco)", "Rachid Belalya (Warsh, Morocco)",
        "Abdelaziz Al-Karaani (Warsh, Morocco)", "Ali Jaber"};
    // rn(): Arabic names for UI language index 0 or 5, English names otherwise
    public static String rn(android.content.Context c, int r) {
        return (Tr.idx(c) == 0 || Tr.idx(c) == 5) ? RN[r] : RL[r];
    }
    // mp3quran.net "read" ids for the ayah-timing API, same order as RN; -1 = no timings
    public static final int[] READ = {123, 54, 31, 118, 112, -1, 30, 74, -1, -1, -1, -1, -1, 76};
    /**
     * Every access locks on the map itself because it is read on the caller's thread and filled by
     * timings; callers share the cached arrays.
     */
    static final java.util.HashMap<String, int[][]> tmCache = new java.util.HashMap<>(); // key "reader_surah" -> [start[],end[]]
    /**
     * Keys whose fetch is in flight; ensureTimings treats a false result from add as a duplicate
     * request and returns.
     */
    static final java.util.HashSet<String> tmBusy = new java.util.HashSet<>();
    /**
     * Read and filled inside the synchronized trans method, which holds the Data.class lock.
     */
    static HashMap<String, ArrayList<String[]>> trCache = new HashMap<>(); // language -> per-surah translation lines
    /**
     * Indexed by surah number 1 to 114, so slot 0 stays null.
     */
    public static String[] AR = new String[115], EN = new String[115];
    public static int[] AY = new int[115];
    /**
     * Set only after a full parse, so if surahs.txt fails to parse, the next call tries again and
     * throws again.
     */
    static boolean inited = false;
    static ArrayList<String[]> quran;
    /**
     * Same layout as quran: element surah-1 holds that surah's lines.
     */
    static ArrayList<String[]> warshQ;
    static Typeface warshTf;
    /**
     * Non-TV devices get the same context back; on TV a new context is returned whose fontScale of
     * 1.35 replaces the user's setting.
     */
    public static Context tvScale(Context c) { // scale fonts up on TV
        if (!isTv(c)) return c;
        android.content.res.Configuration cfg = new android.content.res.Configuration(c.getResources().getConfiguration());
        cfg.fontScale = 1.35f;
        return c.createConfigurationContext(cfg);
    }
    public static Typeface warshFont(Context c) { // bundled Warsh font (null if it can't be loaded)
        // A failed load leaves warshTf null, so every later call tries the asset again.
        if (warshTf == null) try { warshTf = Typeface.createFromAsset(c.getAssets(), "warsh.ttf"); } catch (Exception e) {}
        return warshTf;
    }
    /**
     * Static synchronized, so it shares the Data.class lock with ayahs, trans and init.
     */
    public static synchronized String[] warshAyahs(Context c, int surah) { // Warsh text from assets/warsh.txt
        try {
            if (warshQ == null) {
                warshQ = new ArrayList<>();
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getAssets().open("warsh.txt"), "UTF-8"));
                ArrayList<String> cur = new ArrayList<>();
                String l; while ((l = br.readLine()) != null) {
                    // Each "#" line closes one surah; lines after the last "#" are dropped, so the
                    // final surah is kept only if the file ends with "#".
                    if (l.equals("#")) { warshQ.add(cur.toArray(new String[0])); cur = new ArrayList<>(); }
                    else cur.add(l);
                }
                br.close();
            }
            // A surah of 0 or past the parsed count throws, and the catch below returns the
            // standard text instead.
            return warshQ.get(surah - 1);
        } catch (Exception e) { return ayahs(c, surah); } // on failure fall back to the standard text
    }
    /**
     * Returns null when the asset is missing or the surah is out of range, so callers must handle
     * null. The list is cached only after the whole file has been read.
     */
    public static synchronized String[] trans(Context c, String lang, int surah) { // line-aligned per-ayah translation (assets/tr_<lang>.txt)
        try {
            java.util.ArrayList<String[]> all = trCache.get(lang);
            if (all == null) {
                all = new java.util.ArrayList<>();
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getAssets().open("tr_" + lang + ".txt"), "UTF-8"));
                ArrayList<String> cur = new ArrayList<>(); String l;
                while ((l = br.readLine()) != null) { if (l.equals("#")) { all.add(cur.toArray(new String[0])); cur = new ArrayList<>(); } else cur.add(l); }
                br.close(); trCache.put(lang, all);
            }
            return all.get(surah - 1);
        } catch (Exception e) { return null; }
    }
    /**
     * Each line of surahs.txt is "number|Arabic name|English name|ayah count". A line with n set
     * to 7 fills AR[7], EN[7] and AY[7]. Any read or parse failure is rethrown as a
     * RuntimeException.
     */
    public static synchronized void init(Context c) {
        if (inited) return;
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(c.getAssets().open("surahs.txt"), "UTF-8"));
            String l; while ((l = br.readLine()) != null) {
                // split takes a regex, so the pipe must be escaped to match literally.
                String[] p = l.split("\\|");
                int n = Integer.parseInt(p[0]);
                AR[n] = p[1]; EN[n] = p[2]; AY[n] = Integer.parseInt(p[3]);
            }
            br.close();
        } catch (Exception e) { throw new RuntimeException(e); }
        inited = true;
    }
    public static boolean isTv(Context c) { // TV UI mode, or a package name ending in "tv"
        // Any failure while querying the system service counts as not TV.
        try { return ((android.app.UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION
                || c.getPackageName().endsWith("tv"); } catch (Exception e) { return false; }
    }
    public static ArrayList<String> plNames(Context c) { // stored playlist names
        ArrayList<String> r = new ArrayList<>();
        // Blank entries, such as the one after the trailing newline written by plSet, are skipped.
        String s = prefs(c).getString("pl_list", ""); // newline-joined
        for (String n : s.split("\n")) if (!n.trim().isEmpty()) r.add(n);
        return r;
    }
    public static int[] plGet(Context c, String name) { // comma-separated surah numbers
        String v = prefs(c).getString("pl:" + name, "");
        // An empty stored value gives an empty array; a non-numeric entry would throw
        // NumberFormatException.
        if (v.isEmpty()) return new int[0];
        String[] p = v.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i]);
        return r;
    }
    /**
     * Stores ids in order as "pl:<name>" and appends the name to pl_list only if it is new; both
     * keys go out in one apply. Saving an existing name replaces its ids and leaves its list
     * position unchanged.
     */
    public static void plSet(Context c, String name, int[] ids) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < ids.length; i++) { if (i > 0) b.append(','); b.append(ids[i]); }
        ArrayList<String> names = plNames(c);
        if (!names.contains(name)) names.add(name);
        StringBuilder nb = new StringBuilder();
        for (String n : names) nb.append(n).append('\n');
        prefs(c).edit().putString("pl:" + name, b.toString()).putString("pl_list", nb.toString()).apply();
    }
    public static void plDelete(Context c, String name) {
        // ArrayList.remove(Object) drops the first match, and names are unique because plSet adds
        // each name at most once.
        ArrayList<String> names = plNames(c); names.remove(name);
        StringBuilder nb = new StringBuilder();
        for (String n : names) nb.append(n).append('\n');
        prefs(c).edit().remove("pl:" + name).putString("pl_list", nb.toString()).apply();
    }
    public static File file(Context c, int r, int a) { // local mp3 for reciter r, surah a
        // Zero-padded to three digits, so surah 7 becomes 007.mp3; Locale.US keeps the digits
        // ASCII.
        return new File(dir(c, r), String.format(java.util.Locale.US, "%03d.mp3", a));
    }
    public static boolean has(Context c, int r, int a) { // treat a partial download (< ~10KB) as missing so it re-downloads
        File f = file(c, r, a);
        return f.exists() && f.length() > 10000;
    }
    public static String url(int r, int a) {
        // An entry in RB wins; otherwise the path is built from the RP slug.
        String base = RB[r] != null ? RB[r] : "https://cdn.mp3quran.net/audio/" + RP[r] + "/r1/";
        return base + String.format(java.util.Locale.US, "%03d.mp3", a);
    }
    public static int curAyah(Context c, int r, int surah, int posMs, int durMs, String[] aya) { // which ayah is playing (1-based; 0 = unknown)
        if (warsh(r)) return 0; // no ayah tracking for Warsh reciters
        int[][] t = timings(c, r, surah);
        if (t != null) {
            int n = AY[surah];
            // Intervals are half-open: with ayah 1 at start 0 and end 5000, position 4999 gives 1,
            // and 5000 moves on to the next ayah.
            for (int a = 1; a <= n; a++) if (posMs >= t[0][a] && posMs < t[1][a]) return a;
            // A position past the last ayah's end gives the last ayah; a position in a gap between
            // ayahs gives 0.
            return posMs >= t[1][n] ? n : 0;
        }
        if (durMs <= 0 || aya == null) return 0;
        // Each ayah is weighted by its length plus 12. Two ayahs of lengths 8 and 28 weigh 20 and
        // 40, total 60. At posMs 3000 of durMs 9000, the scaled position is 3000*60/9000 = 20,
        // which is not below 20 but is below 60, so the result is ayah 2. The long total keeps the
        // product from overflowing int.
        long total = 0; for (String s : aya) total += s.length() + 12; // estimate from text length, +12 per ayah
        long cum = 0;
        for (int i = 0; i < aya.length; i++) { cum += aya[i].length() + 12; if (posMs * total / durMs < cum) return i + 1; }
        // Reached only when the scaled position is at or past the total, that is, when posMs is at
        // or past durMs.
        return aya.length;
    }
    public static void ensureTimings(Context c, int r, int surah) { // background-fetch ayah timings (one fetch per key at a time)
        // Nothing to do when the reciter has no timing id or the timings are already cached or on
        // disk.
        if (READ[r] < 0 || timings(c, r, surah) != null) return;
        final String key = READ[r] + "_" + surah;
        synchronized (tmBusy) { if (!tmBusy.add(key)) return; }
        new Thread(new Runnable() { public void run() {
            java.net.HttpURLConnection cn = null;
            try {
                // The captured parameters r and surah are effectively final, which the anonymous
                // class requires.
                cn = (java.net.HttpURLConnection) new java.net.URL("https://www.mp3quran.net/api/v3/ayat_timing?surah=" + surah + "&read=" + READ[r]).openConnection();
                cn.setConnectTimeout(10000); cn.setReadTimeout(10000);
                if (cn.getResponseCode() == 200) {
                    java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(); InputStream is = cn.getInputStream(); byte[] b = new byte[8192]; int n;
                    while ((n = is.read(b)) > 0) bo.write(b, 0, n);
                    String txt = bo.toString("UTF-8");
                    // The raw JSON is written only when parseTm accepts it as complete, so a
                    // partial response is never saved.
                    if (parseTm(txt, surah) != null) { FileOutputStream o = new FileOutputStream(new File(c.getFilesDir(), "tm_" + key + ".json")); o.write(txt.getBytes("UTF-8")); o.close(); }
                }
            } catch (Exception ignored) {}
            // Runs after any failure as well, because all exceptions are caught above: the
            // connection and its stream are closed, and the key can be fetched again later.
            if (cn != null) cn.disconnect();
            synchronized (tmBusy) { tmBusy.remove(key); }
        } }).start();
    }
    public static int[][] timings(Context c, int r, int surah) { // -> {startMs[],endMs[]} indexed 1..N, or null when unavailable
        if (READ[r] < 0) return null;
        final String key = READ[r] + "_" + surah;
        // A null result is never cached, so a miss checks the disk again on every call until
        // ensureTimings has saved the file.
        synchronized (tmCache) { if (tmCache.containsKey(key)) return tmCache.get(key); }
        File f = new File(c.getFilesDir(), "tm_" + key + ".json");
        try {
            if (f.exists()) {
                int[][] t = parseTm(readAll(f), surah);
                if (t != null) { synchronized (tmCache) { tmCache.put(key, t); } return t; }
            }
        } catch (Exception ignored) {}
        return null;
    }
    static String readAll(File f) throws IOException {
        java.io.FileInputStream is = new java.io.FileInputStream(f);
        java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
        while ((n = is.read(b)) > 0) bo.write(b, 0, n);
        is.close(); return bo.toString("UTF-8");
    }
    /**
     * Builds arrays of size AY[surah]+1 indexed by ayah number, so init must already have run.
     */
    static int[][] parseTm(String txt, int surah) throws Exception {
        org.json.JSONArray arr = new org.json.JSONArray(txt);
        int n = AY[surah];
        int[] st = new int[n+1], en = new int[n+1]; int got = 0;
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.getJSONObject(i);
            // Ayah numbers outside 0..n are skipped; ayah 0 is stored but not counted toward
            // completeness.
            int a = o.getInt("ayah"); if (a < 0 || a > n) continue;
            st[a] = o.getInt("start_time"); en[a] = o.getInt("end_time");
            if (a > 0) got++;
        }
        return got >= n ? new int[][]{st, en} : null; // accept only complete data
    }
    public static String arDigits(int n) {
        String s = String.valueOf(n); StringBuilder b = new StringBuilder();
        // Maps each ASCII digit to the Arabic-Indic digit at U+0660 plus its value, so 12 becomes
        // ١٢.
        for (char ch : s.toCharArray()) b.append((char)('\u0660' + (ch - '0')));
        return b.toString();
    }
    public static File dir(Context c, int r) {
        File ext = c.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, so internal storage
        // is used instead.
        File base = ext != null ? ext : c.getFilesDir();
        File d = new File(base, "quran/" + RP[r]);
        // The result of mkdirs is ignored, so the directory is created on each call if it is
        // missing.
        d.mkdirs(); return d;
    }
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("islam", Context.MODE_PRIVATE); }
    public static int reciter(Context c) {
        int r = prefs(c).getInt("reciter", 0);
        // A stored index above the last reciter is clamped to the last one.
        return Math.min(RN.length - 1, r);
    }
    public static void setReciter(Context c, int r) { prefs(c).edit().putInt("reciter", r).apply(); }
    public static boolean reciterPicked(Context c) { return prefs(c).getBoolean("rec_picked", false); }
    /**
     * Saves the reciter and the picked flag in one apply, so reciterPicked turns true only
     * together with the saved choice.
     */
    public static void setReciterPicked(Context c, int r) { prefs(c).edit().putInt("reciter", r).putBoolean("rec_picked", true).apply(); }
    /**
     * Shows only the Arabic name, or "English (Arabic)" otherwise; both come from the arrays
     * filled by init.
     */
    public static String name(Context c, int s) { int i = Tr.idx(c); return (i==0||i==5) ? AR[s] : EN[s] + " (" + AR[s] + ")"; }
    public static synchronized String[] ayahs(Context c, int surah) {
        try {
            if (quran == null) {
                quran = new ArrayList<String[]>();
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getAssets().open("quran.txt"), "UTF-8"));
                ArrayList<String> cur = new ArrayList<String>();
                String l;
                while ((l = br.readLine()) != null) {
                    if (l.equals("#")) { quran.add(cur.toArray(new String[0])); cur = new ArrayList<String>(); }
                    else cur.add(l);
                }
                br.close();
            }
            return quran.get(surah - 1);
        } catch (Exception e) { return new String[] { "خطأ" }; }
    }
}
