/*
 * TV screen of the day's prayer times for the saved city ("tvcity", shared with TvQiblaActivity)
 * and of the adhan's settings, built in code and worked with the remote. The left card shows the
 * date, the city and the six times with the next prayer outlined; the right column holds the
 * buttons: the city list, adhan on or off, the sound list, a test of the sound and the import of
 * an audio file through the system's picker. Every change is saved in Data.prefs, and a change of
 * city or of the on/off switch reschedules TvAdhanService's alarm.
 */
package com.tormenix.islam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * تلفاز: أوقات الصلاة والأذان.
 */
public class TvPrayerActivity extends Activity {
    /**
     * The colours come from TvQiblaActivity, so this screen and the qibla screen share one
     * palette.
     */
    static final int BG = TvQiblaActivity.BG, CARD = TvQiblaActivity.CARD, CARD2 = TvQiblaActivity.CARD2,
            LINE = TvQiblaActivity.LINE, TXT = TvQiblaActivity.TXT, SUB = TvQiblaActivity.SUB,
            ACC = TvQiblaActivity.ACC, HL = TvQiblaActivity.HL, ONACC = TvQiblaActivity.ONACC;
    /**
     * The request code for the audio picker; onActivityResult ignores any result that carries
     * another code.
     */
    static final int PICK_AUDIO = 1;

    /**
     * build() creates these views once, and show() later fills their texts.
     */
    TextView tvDate, tvCity, bCity, bAdhan, bSound, bTest, bImport;
    /**
     * rows, times and lines are indexed like Prayer.NAMES and Prayer.times(), so index i is the
     * same prayer in all three.
     */
    TextView[] rows = new TextView[Prayer.NAMES.length], times = new TextView[Prayer.NAMES.length];
    LinearLayout[] lines = new LinearLayout[Prayer.NAMES.length];
    /**
     * An index into Prayer.LL, CITY and CITY_FR; savedCity() turns a stored value that is out of
     * range into 0.
     */
    int city = 0;

    /**
     * Converts dp to pixels, rounded to the nearest one: at density 1.5, dp(13) gives 13*1.5+0.5 =
     * 20.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        city = Prayer.savedCity(this);
        // build() must come before show(), because show() writes into the views that build()
        // creates.
        build();
        show();
        // Gives the remote a starting focus on the first button of the right column.
        bCity.requestFocus();
    }

    void build() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);
        // In Arabic the layout is mirrored, so the times card sits on the right and the buttons on
        // the left.
        root.setLayoutDirection(Tr.rtl(this) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(28), dp(24), dp(28), dp(24));

        // === الأوقات ===
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(round(CARD, 0, 20));
        left.setPadding(dp(20), dp(16), dp(20), dp(16));
        left.addView(label(TvStr.t(this, "prayer"), 28, ACC, true));
        tvDate = label("", 16, SUB, false);
        left.addView(tvDate);
        tvCity = label("", 26, TXT, true);
        tvCity.setPadding(0, dp(8), 0, dp(8));
        left.addView(tvCity);
        for (int i = 0; i < Prayer.NAMES.length; i++) {
            lines[i] = new LinearLayout(this);
            lines[i].setPadding(dp(14), dp(8), dp(14), dp(8));
            rows[i] = label(TvStr.t(this, Prayer.NAMES[i]), 22, TXT, false);
            times[i] = label("", 22, TXT, true);
            // Width 0 with weight 1 lets the name take all the space left over, which pushes the
            // time to the row's far edge.
            lines[i].addView(rows[i], new LinearLayout.LayoutParams(0, -2, 1));
            lines[i].addView(times[i]);
            left.addView(lines[i], new LinearLayout.LayoutParams(-1, -2));
        }
        TextView note = label(TvStr.t(this, "prayerNote"), 15, SUB, false);
        note.setPadding(0, dp(12), 0, 0);
        left.addView(note);
        // The card gets 45% of the width and the button column 55%, since the two weights add up
        // to 1.
        root.addView(left, new LinearLayout.LayoutParams(0, -1, 0.45f));

        // === الأذان ===
        LinearLayout right = new LinearLayout(this);
        right.setOrientation(LinearLayout.VERTICAL);
        right.setPadding(dp(28), 0, 0, 0);
        // The list is built from the same array as cityNames(), so the clicked position is the
        // city's index.
        bCity = button(v -> pick(TvStr.t(this, "city"), cityNames(), this::setCity));
        bAdhan = button(v -> {
            // apply() updates the in-memory preferences at once, so schedule() and show() already
            // read the new switch state.
            Data.prefs(this).edit().putBoolean("adhan_on", !TvAdhanService.on(this)).apply();
            TvAdhanService.schedule(this);
            show();
        });
        bSound = button(v -> pick(TvStr.t(this, "adhanPick"), soundNames(), this::setSound));
        // TvAdhanService plays a TEST request whether or not the adhan is switched on.
        bTest = button(v -> startService(new Intent(this, TvAdhanService.class).setAction("TEST")));
        bImport = button(v -> {
            try {
                // Without an app that can handle GET_CONTENT, startActivityForResult throws, and
                // the adhanBad toast is shown instead.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("audio/*")
                        .addCategory(Intent.CATEGORY_OPENABLE), PICK_AUDIO);
            } catch (ActivityNotFoundException e) { toast("adhanBad"); }
        });
        // Down and up arrows move the focus between the buttons in the order they are added here.
        for (TextView t : new TextView[]{bCity, bAdhan, bSound, bTest, bImport}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = dp(12);
            right.addView(t, lp);
        }
        // These two labels never change, so they are set once here rather than in show().
        bTest.setText(TvStr.t(this, "test"));
        bImport.setText(TvStr.t(this, "import"));
        right.addView(label(TvStr.t(this, "resumeNote"), 15, SUB, false));
        TextView src = label(TvStr.t(this, "adhanSrcTv"), 15, SUB, false);
        src.setPadding(0, dp(10), 0, 0);
        right.addView(src);
        root.addView(right, new LinearLayout.LayoutParams(0, -1, 0.55f));
        setContentView(root);
    }

    /** Fills every text from the saved settings and today's times; the next prayer is outlined. */
    void show() {
        // Tr.code gives "ar" or "fr", so the full date is written in the UI language.
        Locale loc = new Locale(Tr.code(this));
        Calendar today = Calendar.getInstance();
        tvDate.setText(TvStr.t(this, "today") + " · " + DateFormat.getDateInstance(DateFormat.FULL, loc).format(today.getTime()));
        tvCity.setText(cityNames()[city]);
        long[] t = Prayer.times(city, today);
        // After Isha, next() returns tomorrow's Fajr with index 0, so today's Fajr row is outlined
        // even though it shows today's time.
        int next = (int) Prayer.next(city, System.currentTimeMillis())[0];
        // Locale.US keeps the 24-hour times in Latin digits whatever the UI language is.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        for (int i = 0; i < Prayer.NAMES.length; i++) {
            times[i].setText(hm.format(t[i]));
            lines[i].setBackground(i == next ? round(HL, ACC, 12) : null);
            rows[i].setTextColor(i == next ? ACC : TXT);
        }
        bCity.setText(TvStr.t(this, "city") + " : " + cityNames()[city]);
        bAdhan.setText(TvStr.t(this, TvAdhanService.on(this) ? "adhanOn" : "adhanOff"));
        // Sound numbers run from 1 to 8 and list positions from 0 to 7, which is why one is
        // subtracted.
        bSound.setText(TvStr.t(this, "adhanNow") + " : " + soundNames()[TvAdhanService.sound(this) - 1]);
    }

    String[] cityNames() { return Tr.idx(this) == 0 ? Prayer.CITY : Prayer.CITY_FR; }

    String[] soundNames() {
        // The array has IMPORTED (8) entries: seven numbered raw sounds, then the imported file in
        // the last slot.
        String[] n = new String[TvAdhanService.IMPORTED];
        for (int i = 0; i < TvAdhanService.SOUNDS.length; i++) n[i] = TvStr.t(this, "adhanSound") + " " + (i + 1);
        n[TvAdhanService.IMPORTED - 1] = TvStr.t(this, "adhanImported");
        return n;
    }

    void setCity(int pos) {
        city = pos;
        Data.prefs(this).edit().putInt("tvcity", pos).apply();
        TvAdhanService.schedule(this);
        show();
    }

    void setSound(int pos) {
        // List position 0 is sound 1, and position 7 is IMPORTED.
        int snd = pos + 1;
        // The imported entry cannot be chosen until a file has been imported; in that case the
        // saved sound stays as it was.
        if (snd == TvAdhanService.IMPORTED && !TvAdhanService.imported(this).exists()) { toast("noAdhan"); return; }
        // Nothing is rescheduled here, because play() reads adhan_snd only when the sound starts.
        Data.prefs(this).edit().putInt("adhan_snd", snd).apply();
        show();
    }

    /** A list in a dialog, as TvActivity.pickReciter shows the reciters. */
    void pick(String title, String[] names, java.util.function.IntConsumer chosen) {
        ListView lv = new ListView(this);
        lv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        lv.setBackgroundColor(CARD);
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(title).setView(lv).create();
        // The listener closes over dlg, so the dialog has to be created before the listener is
        // attached.
        lv.setOnItemClickListener((p, v, pos, id) -> { chosen.accept(pos); dlg.dismiss(); });
        dlg.show();
    }

    /** Copies the picked audio file into the app's files, where TvAdhanService plays it. */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // A cancelled picker, another request code or a result with no URI leaves the current
        // imported file untouched.
        if (req != PICK_AUDIO || res != RESULT_OK || data == null || data.getData() == null) return;
        File f = TvAdhanService.imported(this);
        // Each import overwrites the previous file; if the copy fails, the partial file is deleted
        // so that no broken sound is left behind.
        try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(f)) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) out.write(b, 0, n);
            toast("adhanOk");
        } catch (Exception e) { f.delete(); toast("adhanBad"); }
    }

    void toast(String key) { Toast.makeText(this, TvStr.t(this, key), Toast.LENGTH_LONG).show(); }

    // ===== مساعدات واجهة =============================================
    GradientDrawable round(int color, int stroke, int radDp) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color);
        g.setCornerRadius(dp(radDp));
        // A stroke of 0 means no border at all, so the colour value 0 can never be used as a
        // border colour.
        if (stroke != 0) g.setStroke(dp(2), stroke);
        return g;
    }
    TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // FIRST_STRONG lays each text out by its first strong character, so French text reads left
        // to right inside the mirrored Arabic layout.
        t.setIncludeFontPadding(false); t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); return t;
    }
    /** A remote-focusable button that lights up in the accent colour when focused. */
    TextView button(View.OnClickListener click) {
        TextView b = label("", 19, TXT, true);
        b.setGravity(Gravity.CENTER);
        b.setFocusable(true);
        StateListDrawable s = new StateListDrawable();
        // A StateListDrawable uses the first state that matches, so the focused state has to come
        // before the empty set, which matches everything.
        s.addState(new int[]{android.R.attr.state_focused}, round(ACC, ACC, 14));
        s.addState(new int[]{}, round(CARD2, LINE, 14));
        b.setBackground(s);
        // The text colours follow the same order: ONACC on the accent background when focused, TXT
        // otherwise.
        b.setTextColor(new android.content.res.ColorStateList(new int[][]{{android.R.attr.state_focused}, {}}, new int[]{ONACC, TXT}));
        b.setPadding(dp(18), dp(14), dp(18), dp(14));
        b.setOnClickListener(click);
        return b;
    }
}
