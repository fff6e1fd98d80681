/*
 * Media ids of PlayerService's browse tree. Each kind has its own prefix, so no id of one kind
 * parses as another: "s:<reciter>:<surah>" a surah, "r:<reciter>" a reciter and
 * "r:<reciter>:<group>" one of its groups, "pl:<name>" a playlist and "pi:<position>:<name>" a
 * playlist's entry; a name may hold any character, ":" included, since it comes last.
 */
package com.tormenix.islam;

public class MediaIds {
    public static String surah(int r, int s) { return "s:" + r + ":" + s; }
    /** {reciter, surah}, or null when the id is not a surah's. */
    public static int[] surahOf(String id) {
        int[] v = ints(id, "s:");
        return v != null && v.length == 2 ? v : null;
    }
    public static String reciter(int r) { return "r:" + r; }
    public static String group(int r, int g) { return reciter(r) + ":" + g; }
    /** The reciter of a reciter or group id, else -1. */
    public static int reciterOf(String id) {
        int[] v = ints(id, "r:");
        return v != null && v.length <= 2 ? v[0] : -1;
    }
    /** The group of a group id; -1 for a bare reciter id or another kind. */
    public static int groupOf(String id) {
        int[] v = ints(id, "r:");
        return v != null && v.length == 2 ? v[1] : -1;
    }
    public static String playlist(String name) { return "pl:" + name; }
    public static String playlistItem(String name, int p) { return "pi:" + p + ":" + name; }
    /** The playlist of an entry's id, else null. */
    public static String playlistOf(String id) {
        int colon = id.startsWith("pi:") ? id.indexOf(':', 3) : -1;
        return colon < 0 || playlistIndexOf(id) < 0 ? null : id.substring(colon + 1);
    }
    /** The position of an entry's id, else -1. */
    public static int playlistIndexOf(String id) {
        if (!id.startsWith("pi:") || id.indexOf(':', 3) < 0) return -1;
        try { return Integer.parseInt(id.substring(3, id.indexOf(':', 3))); } catch (NumberFormatException e) { return -1; }
    }
    /** The numbers after prefix, split on ":", or null when the id has another form. */
    static int[] ints(String id, String prefix) {
        if (id == null || !id.startsWith(prefix)) return null;
        String[] p = id.substring(prefix.length()).split(":", -1);
        int[] v = new int[p.length];
        try { for (int i = 0; i < p.length; i++) v[i] = Integer.parseInt(p[i]); } catch (NumberFormatException e) { return null; }
        return v;
    }
}
