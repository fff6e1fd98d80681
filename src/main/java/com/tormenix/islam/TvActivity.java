/*
 * Builds a remote-driven TV screen with a surah list on the left and a reading pane with transport
 * controls on the right, all assembled in code by build(). Playback and downloads are not handled
 * here: play(), svc() and downloadAction() send intents to PlayerService or start DownloadService.
 * The tick runnable polls their static fields every 500 ms to update the play button, progress
 * bar, status line, list badges and the highlighted verse. The fields shown, rec, curAyahs and
 * blocks are shared by the list listeners, loadText() and follow(). onCreate must run build()
 * before loadText(), since loadText writes into views that build() creates.
 */
package com.tormenix.islam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/** Grand écran Android TV : liste des sourates (gauche) + lecture (droite).
 *  Interface volumineuse, pilotée à la télécommande. */
public class TvActivity extends Activity {
    // ── palette ──
    static final int BG = 0xFF0A1310, CARD = 0xFF13201A, CARD2 = 0xFF1B2B23;
    static final int LINE = 0xFF2A3D34, ACC = 0xFF3DDC97, ONACC = 0xFF06251A;
    static final int TXT = 0xFFF2F7F4, SUB = 0xFF98AFA2, HL = 0xFF1F4A36;
    /**
     * Reciter index used when the user has never picked one; onCreate checks Data.reciterPicked to
     * choose between it and the saved reciter.
     */
    static final int DEFAULT_REC = 6;

    ListView list;
    SurahAdapter adapter;
    ScrollView scroll;
    LinearLayout verse;
    TextView tvTitle, tvMeta, tvTr, tvStatus, tvNow, tvHelp, bRec, bLang, bQibla, bPrayer;
    TextView bPrev, bPlay, bNext, bGet, bFilter;
    ProgressBar bar;

    String[] curAyahs;          // versets de la sourate affichée
    /**
     * One TextView per verse, parallel to curAyahs; follow() highlights the 1-based verse number
     * cur through index cur - 1.
     */
    TextView[] blocks;
    /**
     * Last verse number highlighted by follow(); -1 means none, and loadText resets it so the next
     * tick repaints the highlight on the new blocks.
     */
    int lastAyah = -1;

    /**
     * Bound to the main looper so tick and autoPlay touch views on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Verse arrays keyed by surah number; the text source depends on whether rec is a Warsh
     * reciter, which is why pickReciter clears it.
     */
    final HashMap<Integer, String[]> cache = new HashMap<>();
    /**
     * rec is the reciter index used for badges, downloads and new playback; shown is the 1-based
     * surah whose text is displayed.
     */
    int rec = 0, shown = 1, lastPlayed = -1;    // lastPlayed : dernière sourate lue par le service (suivi live)
    boolean onlyDl = false;      // filtre « téléchargées uniquement »
    boolean dlBusy = false;      // a download was started or running at the last tick

    // ── helpers de mise en page ──
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * A stroke colour of 0 means no border; when present, the border is always 2 dp wide.
     */
    GradientDrawable box(int fill, int stroke, int radiusDp) {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(fill); bg.setCornerRadius(dp(radiusDp));
        if (stroke != 0) bg.setStroke(dp(2), stroke);
        return bg;
    }

    /** Fond qui réagit au focus TV et à l'appui. */
    StateListDrawable focusBox(int normal, int stroke, int focused, int focusedStroke, int radiusDp) {
        // StateListDrawable uses the first matching state set, so the empty catch-all set must be
        // added last or it would hide the focused and pressed looks.
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{android.R.attr.state_focused}, box(focused, focusedStroke, radiusDp));
        s.addState(new int[]{android.R.attr.state_pressed}, box(focused, focusedStroke, radiusDp));
        s.addState(new int[]{}, box(normal, stroke, radiusDp));
        return s;
    }

    /**
     * Same ordering rule as focusBox: the empty state set is the fallback and comes last.
     */
    ColorStateList focusText(int normal, int focused) {
        return new ColorStateList(
            new int[][]{{android.R.attr.state_focused}, {android.R.attr.state_pressed}, {}},
            new int[]{ focused, focused, normal });
    }

    TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setIncludeFontPadding(false);
        return t;
    }

    /** Bouton focalisable à la télécommande (s'éclaire quand le focus l'atteint). */
    TextView button(String s, float sp) {
        TextView b = label(s, sp, TXT, true);
        b.setGravity(Gravity.CENTER);
        // Focusable by D-pad but not in touch mode, so the remote can land on it while touch taps
        // do not leave it focused.
        b.setFocusable(true); b.setFocusableInTouchMode(false);
        b.setBackground(focusBox(CARD2, LINE, ACC, ACC, 14));
        b.setTextColor(focusText(TXT, ONACC));
        b.setPadding(dp(18), dp(14), dp(18), dp(14));
        // A generated id is needed because the focus links at the end of build() refer to views by
        // id.
        b.setId(View.generateViewId());
        return b;
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registers this activity as the service's UI class before any play intent is sent from
        // this screen.
        PlayerService.uiClass = TvActivity.class;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try { Data.init(this); } catch (Exception ignored) {}
        // Télé : arabe par défaut si aucune langue n'est enregistrée.
        if (Data.prefs(this).getString("lang", null) == null)
            Data.prefs(this).edit().putString("lang", "ar").apply();
        // A reciter saved by the user wins; otherwise DEFAULT_REC is used.
        rec = Data.reciterPicked(this) ? Data.reciter(this) : DEFAULT_REC;
        build();
        int last = Data.prefs(this).getInt("last_s", 1);
        // A stored value outside 1..114 falls back to surah 1.
        if (last < 1 || last > 114) last = 1;
        shown = last;
        loadText(last);
        // List positions are zero-based, so surah last sits at last - 1; focusing the list lets
        // the remote move through it at once.
        list.setSelection(last - 1); list.requestFocus();
        // Starts the 500 ms polling loop; onDestroy removes it.
        handler.post(tick);
        autoPlay(last);
    }

    /**
     * Removing the callback stops tick from reposting itself after the activity is gone.
     */
    @Override protected void onDestroy() { handler.removeCallbacks(tick); super.onDestroy(); }

    /** Lance la récitation de la sourate peu après l'ouverture de l'écran. */
    void autoPlay(final int last) {
        // Runs once after 600 ms; each check returns early so a ringing adhan, running playback or
        // a paused copy of the same surah is not replaced by a fresh PLAY.
        handler.postDelayed(new Runnable() { public void run() {
            try {
                if (isFinishing()) return;
                if (TvAdhanService.ringing) return;                       // l'azan a la priorité
                if (PlayerService.playing) return;                        // déjà en lecture
                // Déjà cette sourate chargée mais en pause : reprendre.
                if (PlayerService.curSurah == last && PlayerService.position() > 0) { svc("TOGGLE"); return; }
                // Otherwise sends a new PLAY for the remembered surah, still subject to Data.avail
                // inside play().
                play(last);
            } catch (Exception ignored) {}
        }}, 600);
    }

    void build() {
        // Direction follows the current language and is set on the root; the verse TextViews force
        // RTL on their own whatever this is.
        boolean rtl = Tr.rtl(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(28), dp(24), dp(28), dp(24));

        // ── GAUCHE : liste des sourates ──
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(box(CARD, 0, 20));
        left.setPadding(dp(16), dp(16), dp(16), dp(16));

        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView hT = label(Tr.t(this, "tabQuran"), 26, ACC, true);
        // Width 0 with weight 1 lets the title take all the space the language button leaves; -1
        // and -2 are MATCH_PARENT and WRAP_CONTENT throughout.
        head.addView(hT, new LinearLayout.LayoutParams(0, -2, 1));
        // Shows the current language code in upper case; pressing it calls toggleLang(), which
        // recreates the activity.
        bLang = button(Tr.code(this).toUpperCase(Locale.US), 16);
        bLang.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggleLang(); } });
        head.addView(bLang, new LinearLayout.LayoutParams(-2, -2));
        left.addView(head, new LinearLayout.LayoutParams(-1, -2));

        bRec = button("", 17);
        // Text alignment follows reading direction so the reciter name starts on the leading side.
        bRec.setGravity(rtl ? Gravity.RIGHT | Gravity.CENTER_VERTICAL : Gravity.LEFT | Gravity.CENTER_VERTICAL);
        bRec.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { pickReciter(); } });

        bQibla = button(TvStr.t(this, "qibla"), 15);
        bPrayer = button(TvStr.t(this, "prayer"), 15);
        bQibla.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(TvActivity.this, TvQiblaActivity.class)); }});
        bPrayer.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            startActivity(new Intent(TvActivity.this, TvPrayerActivity.class)); }});
        LinearLayout toolRow = new LinearLayout(this);
        toolRow.setOrientation(LinearLayout.HORIZONTAL);
        toolRow.addView(bRec, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lqb = new LinearLayout.LayoutParams(-2, -2); lqb.setMargins(dp(10), 0, 0, 0);
        toolRow.addView(bQibla, lqb);
        LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(-2, -2); lpb.setMargins(dp(10), 0, 0, 0);
        toolRow.addView(bPrayer, lpb);
        LinearLayout.LayoutParams lrr = new LinearLayout.LayoutParams(-1, -2);
        lrr.topMargin = dp(14);
        left.addView(toolRow, lrr);

        list = new ListView(this);
        list.setId(View.generateViewId());
        list.setDivider(null);
        // Focus is shown by the list selector, drawn behind the rows (its fill is opaque), as a filled and outlined
        // box; rows themselves paint no focus state.
        list.setSelector(focusBox(Color.TRANSPARENT, 0, HL, ACC, 12));
        list.setDrawSelectorOnTop(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(false);
        adapter = new SurahAdapter();
        list.setAdapter(adapter);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, 0, 1);
        lp.topMargin = dp(12);
        left.addView(list, lp);

        tvHelp = label("", 13, SUB, false);
        tvHelp.setPadding(0, dp(10), 0, 0);
        left.addView(tvHelp, new LinearLayout.LayoutParams(-1, -2));

        // The left panel takes 38 % of the width and the reading pane the remaining 62 % (added at
        // the end of build).
        root.addView(left, new LinearLayout.LayoutParams(0, -1, 0.38f));

        // ── DROITE : lecture ──
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(26), dp(4), 0, 0);

        tvTitle = label("", 40, TXT, true);
        tvTitle.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        right.addView(tvTitle, new LinearLayout.LayoutParams(-1, -2));

        tvMeta = label("", 17, SUB, false);
        tvMeta.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(-1, -2);
        lm.topMargin = dp(6);
        right.addView(tvMeta, lm);

        scroll = new ScrollView(this);
        scroll.setId(View.generateViewId());
        // Focusable so the remote can move up from the play button into the text and scroll it.
        scroll.setFocusable(true);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        verse = new LinearLayout(this);
        verse.setOrientation(LinearLayout.VERTICAL);
        tvTr = label("", 19, SUB, false);
        tvTr.setLineSpacing(dp(6), 1.0f);
        content.addView(verse);
        LinearLayout.LayoutParams ltr = new LinearLayout.LayoutParams(-1, -2);
        ltr.topMargin = dp(16);
        content.addView(tvTr, ltr);
        scroll.addView(content, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lsc = new LinearLayout.LayoutParams(-1, 0, 1);
        lsc.topMargin = dp(14);
        right.addView(scroll, lsc);

        // ── barre de transport (grosse, à la télécommande) ──
        LinearLayout ctl = new LinearLayout(this);
        ctl.setOrientation(LinearLayout.HORIZONTAL);
        ctl.setGravity(Gravity.CENTER_VERTICAL);
        // Transport buttons are fixed 64 dp squares sharing the row with the download, filter and
        // progress bar.
        bPrev = button("⏮", 26);
        bPlay = button("▶", 26);
        bNext = button("⏭", 26);
        int bs = dp(64);
        ctl.addView(bPrev, new LinearLayout.LayoutParams(bs, bs));
        LinearLayout.LayoutParams mid = new LinearLayout.LayoutParams(bs, bs); mid.setMargins(dp(12), 0, dp(12), 0);
        ctl.addView(bPlay, mid);
        ctl.addView(bNext, new LinearLayout.LayoutParams(bs, bs));
        bGet = button("⤓", 24);
        bFilter = button("≡", 22);
        LinearLayout.LayoutParams lg = new LinearLayout.LayoutParams(bs, bs); lg.setMargins(dp(12), 0, 0, 0);
        ctl.addView(bGet, lg);
        LinearLayout.LayoutParams lg2 = new LinearLayout.LayoutParams(bs, bs); lg2.setMargins(dp(12), 0, 0, 0);
        ctl.addView(bFilter, lg2);
        bGet.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { downloadAction(); } });
        bFilter.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Switches between all 114 surahs and only those downloaded for rec; refreshFilter
            // updates the label and redraws the list.
            onlyDl = !onlyDl; refreshFilter(); }});

        tvNow = label("", 17, ACC, true);
        tvStatus = label("", 16, SUB, false);
        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept on a 0..600 scale and scaled from milliseconds in tick.
        bar.setMax(600);
        bar.setProgressTintList(ColorStateList.valueOf(ACC));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(LINE));
        LinearLayout st = new LinearLayout(this);
        st.setOrientation(LinearLayout.HORIZONTAL);
        st.setGravity(Gravity.CENTER_VERTICAL);
        st.addView(tvNow, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(-2, -2); lt.setMargins(dp(16), 0, 0, 0);
        st.addView(tvStatus, lt);
        LinearLayout.LayoutParams lst = new LinearLayout.LayoutParams(-1, -2);
        lst.topMargin = dp(10);
        right.addView(st, lst);
        LinearLayout.LayoutParams lbar = new LinearLayout.LayoutParams(0, dp(10), 1);
        lbar.setMargins(dp(24), 0, 0, 0);
        // The bar sits in the transport row and takes the width left after the buttons.
        ctl.addView(bar, lbar);
        LinearLayout.LayoutParams lctl = new LinearLayout.LayoutParams(-1, -2);
        lctl.topMargin = dp(10);
        right.addView(ctl, lctl);

        root.addView(right, new LinearLayout.LayoutParams(0, -1, 0.62f));
        setContentView(root);

        // Previous and next go straight to the service; the play button goes through toggle() so
        // it can start playback when nothing is loaded.
        bPrev.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { svc("PREV"); } });
        bPlay.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { toggle(); } });
        bNext.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { svc("NEXT"); } });

        // sélection d'une sourate : on affiche son texte
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                // Moving focus only shows text, and only reloads when the surah changes, so
                // repeated selection events do not rebuild the verse views.
                if (pos >= 0) { int s = surahAt(pos); if (s != shown) { shown = s; loadText(shown); } } }
            public void onNothingSelected(AdapterView<?> p) {}
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // A click both shows the row's surah and starts playing it.
                shown = surahAt(pos); loadText(shown); play(shown); }
        });

        // Liaisons de focus : droite-liste → transport ; gauche-transport → liste ; réciteur en haut.
        list.setNextFocusRightId(bPlay.getId());
        bPlay.setNextFocusLeftId(list.getId());
        bPrev.setNextFocusLeftId(list.getId());
        bNext.setNextFocusLeftId(list.getId());
        bGet.setNextFocusLeftId(list.getId());
        bFilter.setNextFocusLeftId(list.getId());
        bPlay.setNextFocusUpId(scroll.getId());
        scroll.setNextFocusDownId(bPlay.getId());
        bRec.setNextFocusDownId(list.getId());
        bLang.setNextFocusDownId(bRec.getId());
        if (rtl) { // the list stands on the right: the same links, mirrored
            list.setNextFocusLeftId(bPlay.getId()); list.setNextFocusRightId(View.NO_ID);
            for (View v : new View[]{bPlay, bPrev, bNext, bGet, bFilter}) { v.setNextFocusRightId(list.getId()); v.setNextFocusLeftId(View.NO_ID); }
        }

        // Fills the reciter button and help text, which depend on rec and the language.
        refreshLabels();
    }

    void refreshLabels() {
        // Format is the localized word, a colon, then the name of reciter rec.
        bRec.setText(Tr.t(this, "tvReciter") + " : " + Data.rn(this, rec));
        tvHelp.setText(Tr.t(this, "tvHelp"));
    }

    // téléchargement
    boolean downloading(int r, int s) {
        // Download jobs are encoded as reciter*1000+surah, e.g. reciter 3, surah 12 gives 3012; a
        // match in the pending set or the current job counts.
        Set<Integer> pending = DownloadService.pending;
        return pending.contains(r * 1000 + s) || DownloadService.current == r * 1000 + s;
    }
    /**
     * Priority: playing mark first, then the downloaded tick, then the download percentage (0 while
     * queued behind the running one), else the verse count.
     */
    String sideText(int surah, boolean playing) {
        if (playing) return "▶";
        if (Data.has(this, rec, surah)) return "✓";
        if (downloading(rec, surah)) return (DownloadService.current == rec * 1000 + surah ? DownloadService.curPct : 0) + " %";
        return Data.AY[surah] + " " + Tr.t(this, "ayahs");
    }
    ArrayList<Integer> dlList() {
        ArrayList<Integer> l = new ArrayList<>();
        // Scans all 114 surahs on each call; getCount and surahAt call it repeatedly while the
        // filter is on.
        for (int s = 1; s <= 114; s++) if (Data.has(this, rec, s)) l.add(s);
        return l;
    }
    /**
     * Unfiltered, position i is surah i+1; filtered, i indexes the downloaded list clamped to its
     * ends, and an empty list yields surah 1. E.g. downloads [2, 18, 36]: i=1 gives 18, i=5 gives
     * 36.
     */
    int surahAt(int i) { if (!onlyDl) return i + 1; ArrayList<Integer> l = dlList();
        if (l.isEmpty()) return 1; return l.get(Math.max(0, Math.min(l.size() - 1, i))); }
    void refreshFilter() { bFilter.setText(TvStr.t(this, onlyDl ? "dlOnly" : "all")); adapter.notifyDataSetChanged(); }

    void downloadAction() {
        // A shown value below 1 is treated as surah 1.
        int s = shown < 1 ? 1 : shown;
        // A surah already on disk is offered for deletion after confirmation instead of being
        // downloaded again.
        if (Data.has(this, rec, s)) {
            final int surah = s;
            new AlertDialog.Builder(this).setMessage(TvStr.t(this, "dlConfirm"))
                .setPositiveButton(TvStr.t(this, "yes"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { try { Data.file(TvActivity.this, rec, surah).delete(); } catch (Exception ignored) {}
                        // After deletion the list redraws; in filtered mode refreshFilter also
                        // shrinks it because getCount rereads the downloads.
                        adapter.notifyDataSetChanged(); if (onlyDl) refreshFilter(); }})
                .setNegativeButton(TvStr.t(this, "no"), null).show();
            return;
        }
        // Unavailable recitations show a message in tvNow and nothing is started.
        if (!Data.avail(rec, s)) { tvNow.setText(Tr.t(this, "unavail")); return; }
        // Requires at least 25 MiB (26,214,400 bytes) free in the reciter's folder. If StatFs
        // throws, the check is skipped and the download still starts.
        try { if (new StatFs(Data.dir(this, rec).getPath()).getAvailableBytes() < 25 * 1024 * 1024) {
            tvNow.setText(TvStr.t(this, "dlNoSpace")); return; } } catch (Exception ignored) {}
        // Redraws so the row switches to showing the download percentage.
        DownloadService.start(this, rec, s); dlBusy = true; adapter.notifyDataSetChanged();
    }

    /** Adaptateur : numéro + nom arabe de la sourate, compte de versets. */
    class SurahAdapter extends BaseAdapter {
        /**
         * Row count follows the filter: 114 rows, or the number of downloaded surahs.
         */
        public int getCount() { return onlyDl ? dlList().size() : 114; }
        public Object getItem(int i) { return surahAt(i); }
        /**
         * Both item and id are the surah number, not the position.
         */
        public long getItemId(int i) { return surahAt(i); }
        public View getView(int i, View cv, ViewGroup p) {
            // A new row is built on each call; cv is not reused.
            LinearLayout r = new LinearLayout(TvActivity.this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(dp(16), dp(12), dp(16), dp(12));
            boolean rtl = Tr.rtl(TvActivity.this);
            r.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
            int s = surahAt(i);
            // The row whose surah equals PlayerService.curSurah gets accent colours and the play
            // mark from sideText.
            boolean playing = PlayerService.curSurah == s;
            TextView num = label(Data.arDigits(s), 20, playing ? ACC : SUB, true);
            num.setGravity(Gravity.CENTER);
            r.addView(num, new LinearLayout.LayoutParams(dp(58), -2));
            TextView ar = label(Data.AR[s], 24, TXT, false);
            ar.setTextDirection(View.TEXT_DIRECTION_RTL);
            r.addView(ar, new LinearLayout.LayoutParams(0, -2, 1));
            TextView side = label(sideText(s, playing), 14, playing ? ACC : SUB, false);
            // The badge aligns to the trailing edge for the current direction.
            side.setGravity(rtl ? Gravity.LEFT : Gravity.RIGHT);
            r.addView(side, new LinearLayout.LayoutParams(-2, -2));
            return r;
        }
    }

    // ── texte de la sourate sélectionnée ──
    void loadText(int s) {
        // Out-of-range surahs are ignored, leaving the previous text on screen.
        if (s < 1 || s > 114) return;
        try {
            String[] a = cache.get(s);
            if (a == null) {
                // Warsh reciters get Warsh text, others the default text; the result stays cached
                // per surah until pickReciter clears the cache.
                a = Data.warsh(rec) ? Data.warshAyahs(this, s) : Data.ayahs(this, s);
                cache.put(s, a);
            }
            curAyahs = a; lastAyah = -1;
            verse.removeAllViews();
            // A null array gives zero blocks, so the verse area is left empty.
            blocks = new TextView[a == null ? 0 : a.length];
            boolean wm = Data.warsh(rec);
            // police Warsh pour la lecture Warsh ; sinon la police système.
            Typeface mushaf = wm ? Data.warshFont(this) : null;
            for (int i = 0; i < blocks.length; i++) {
                // Each verse is followed by its 1-based number in Arabic digits in parentheses.
                TextView t = label(a[i] + "  (" + Data.arDigits(i + 1) + ")", 30,
                    TXT, false);
                t.setTextDirection(View.TEXT_DIRECTION_RTL);   // texte arabe : de droite à gauche
                t.setLineSpacing(dp(12), 1.0f);
                t.setPadding(dp(14), dp(8), dp(14), dp(8));
                if (mushaf != null) t.setTypeface(mushaf);
                LinearLayout.LayoutParams lv = new LinearLayout.LayoutParams(-1, -2);
                lv.bottomMargin = dp(10);
                verse.addView(t, lv);
                blocks[i] = t;
            }
            tvTitle.setText(Data.AR[s]);
            String meta = Data.AY[s] + " " + Tr.t(this, "ayahs") + "  ·  " + Data.rn(this, rec);
            // An index of 0 omits the name from Data.EN; any other index prefixes it when one
            // exists.
            if (Tr.idx(this) != 0 && Data.EN[s] != null)
                meta = Data.EN[s] + "  ·  " + meta;
            // The note differs for Warsh, whose following in follow() is estimated from playback
            // progress rather than per verse.
            meta += "  ·  " + TvStr.t(this, wm ? "followEst" : "followNote");
            tvMeta.setText(meta);
            tvTr.setVisibility(View.GONE);
            // Each newly loaded surah starts at the top.
            scroll.scrollTo(0, 0);
        } catch (Exception ignored) {}
    }

    // ── suivi : boîte du verset en cours + défilement ──
    void follow() {
        int cs = PlayerService.curSurah;
        // Only the surah both loaded in the service and displayed here is followed; a curSurah of
        // 0 means nothing is loaded.
        if (cs == 0 || cs != shown || blocks == null || curAyahs == null) return;
        final int pos = PlayerService.position(), dur = PlayerService.duration();
        // Without a known duration neither the fraction nor the verse lookup can be computed.
        if (dur <= 0) return;
        // The reciter of the running track chooses the mode, which can differ from rec after a new
        // pick.
        int rReciter = PlayerService.curReciter;

        // Lecture Warsh : défilement proportionnel à l'avancement de la récitation.
        if (Data.warsh(rReciter)) {
            int max = verse.getHeight() - scroll.getHeight();   // descente réelle du défilement
            if (max <= 0) return;                                // layout pas encore prêt (réessai au prochain tick)
            float frac = Math.min(1f, (float) pos / dur);        // 0→1 selon l'avancement de la récitation
            // E.g. content 3000 px tall in an 800 px viewport gives max 2200; at pos/dur 0.25 the
            // target is 550 px.
            int target = (int)(max * frac);
            // Scrolls only when off by more than 12 dp, so small per-tick changes do not move the
            // text.
            if (Math.abs(target - scroll.getScrollY()) > dp(12)) scroll.scrollTo(0, target);
            return;
        }

        // Data.curAyah maps playback time to a 1-based verse number; a value outside
        // 1..blocks.length clears every highlight and skips the scroll.
        int cur = Data.curAyah(this, rReciter, cs, pos, dur, curAyahs);
        if (cur == lastAyah) return;               // inchangé → pas de relayout
        lastAyah = cur;
        // At most one block gets the outlined highlight; all others lose their background.
        for (int i = 0; i < blocks.length; i++)
            blocks[i].setBackground(i == cur - 1 ? box(HL, ACC, 12) : null);
        if (cur >= 1 && cur <= blocks.length) {
            final TextView cb = blocks[cur - 1];
            // Posted so the scroll reads the block's laid-out top; 10 dp is kept above it and the
            // offset never goes below 0.
            scroll.post(new Runnable() { public void run() {
                scroll.scrollTo(0, Math.max(0, cb.getTop() - dp(10))); }});
        }
    }

    // progression régulière : suivi de la sourate lue + barre + statut + détection de changement de piste
    final Runnable tick = new Runnable() { public void run() {
        try {
            int s = PlayerService.curSurah;
            // A surah different from lastPlayed means the service changed track; the display jumps
            // to it once, not on every tick, so the user can still browse other surahs; the list selects
            // its row when it holds one (the downloaded filter may not).
            if (s != 0 && s != lastPlayed) {
                lastPlayed = s;
                if (s != shown) { shown = s; int p = onlyDl ? dlList().indexOf(s) : s - 1; if (p >= 0) list.setSelection(p); loadText(shown); }
                adapter.notifyDataSetChanged();
            }
            // While any download is current or queued the list redraws every tick, refreshing the
            // percentage badges, and once more after the last one ends, for its ✓.
            boolean dl = DownloadService.current >= 0 || !DownloadService.pending.isEmpty();
            if (dl || dlBusy) adapter.notifyDataSetChanged();
            dlBusy = dl;
            bPlay.setText(PlayerService.playing ? "⏸" : "▶");
            int dur = PlayerService.duration(), pos = PlayerService.position();
            String st = fmt(pos) + "  /  " + fmt(dur);
            // The verse counter is added only when the shown surah is the one loaded and a verse
            // is highlighted, e.g. "1:05  /  3:40" followed by the verse number and total.
            if (s != 0 && s == shown && lastAyah > 0 && blocks != null)
                st += "  ·  " + Data.arDigits(lastAyah) + " / " + Data.arDigits(blocks.length);
            tvStatus.setText(st);
            follow();
            // Scales position to 0..600 in long arithmetic: pos 30000 ms with dur 120000 ms gives
            // 150. In int, 600*pos would overflow once pos passed 3,579,139 ms.
            bar.setProgress(dur > 0 ? (int) Math.min(600, (long) bar.getMax() * pos / dur) : 0);
            if (s == 0) tvNow.setText(Tr.t(TvActivity.this, "tvIdle"));
            else tvNow.setText(Data.AR[s] + "  ·  " + Data.rn(TvActivity.this, PlayerService.curReciter));
        } catch (Exception ignored) {}
        // Reposts outside the try, so an exception in one pass does not stop the loop.
        handler.postDelayed(this, 500);
    }};

    /**
     * Sends an action-only intent to PlayerService, using startForegroundService from API 26 and
     * startService before; failures are ignored.
     */
    void svc(String a) {
        try {
            Intent it = new Intent(this, PlayerService.class).setAction(a);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it); else startService(it);
        } catch (Exception ignored) {}
    }

    void play(int s) {
        // Same availability check as downloadAction, reported in tvNow.
        if (!Data.avail(rec, s)) { tvNow.setText(Tr.t(this, "unavail")); return; }
        try {
            // PLAY carries the reciter under "r" and the surah under "s".
            Intent it = new Intent(this, PlayerService.class).setAction("PLAY")
                .putExtra("r", rec).putExtra("s", s);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(it); else startService(it);
        } catch (Exception ignored) {}
    }

    void toggle() {
        // With no surah loaded, play/pause starts the shown surah instead of toggling.
        if (PlayerService.curSurah == 0) play(shown < 1 ? 1 : shown);
        else svc("TOGGLE");
    }

    void pickReciter() {
        final ListView lv = new ListView(this);
        // One entry per reciter in Data.RN, so the clicked position equals the reciter index.
        String[] names = new String[Data.RN.length];
        for (int i = 0; i < names.length; i++) names[i] = Data.rn(this, i);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setBackgroundColor(CARD);
        final AlertDialog dlg = new AlertDialog.Builder(this)
            .setTitle(Tr.t(this, "tvReciter")).setView(lv).create();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // The position becomes rec and is saved; the cache is cleared because loadText
                // chooses Warsh or default text by rec.
                rec = pos;
                Data.setReciterPicked(TvActivity.this, rec);
                cache.clear();
                refreshLabels();
                adapter.notifyDataSetChanged();
                loadText(shown);
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    void toggleLang() {
        String c = Tr.code(this);
        // Flips only between ar and fr; any other code becomes ar.
        Data.prefs(this).edit().putString("lang", c.equals("ar") ? "fr" : "ar").apply();
        recreate(); // la langue des chaînes (commandes, aide) bascule ; les versets restent en arabe
    }

    @Override public boolean onKeyDown(int code, KeyEvent e) {
        // Media keys act whichever view has focus, and return true so they go no further; the
        // headset hook counts as play/pause.
        if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || code == KeyEvent.KEYCODE_HEADSETHOOK) { toggle(); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_NEXT) { svc("NEXT"); return true; }
        if (code == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { svc("PREV"); return true; }
        // The remote's menu key opens the reciter picker.
        if (code == KeyEvent.KEYCODE_MENU) { pickReciter(); return true; }
        return super.onKeyDown(code, e);
    }

    /**
     * Formats milliseconds as minutes:seconds, e.g. 125000 ms gives 125 s and "2:05"; minutes are
     * never wrapped into hours.
     */
    static String fmt(int ms) { int s = ms / 1000; return String.format(Locale.US, "%d:%02d", s / 60, s % 60); }
}
