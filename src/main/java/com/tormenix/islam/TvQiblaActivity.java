/*
 * Shows a TV screen where a city is picked from a list with the remote, and the qibla angle from
 * north and the distance for that city are displayed. onCreate restores the saved city index,
 * build creates the two-pane layout, and show fills the labels and the Rose needle from the
 * coordinates in Prayer.LL. Moving focus in the list and clicking a row both call show, which also
 * saves the index so the next launch reopens the same city. The Rose view draws a fixed dial with
 * north at the top and reads no sensor.
 */
package com.tormenix.islam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

/**
 * تلفاز: القبلة بزاوية مطلقة من الشمال، بلا بوصلة ولا GPS — اختيار المدينة بالريموت.
 */
public class TvQiblaActivity extends Activity {

    /**
     * Colours are ARGB ints shared by the activity and by the static Rose view, which cannot reach
     * instance fields.
     */
    static final int BG = 0xFF0A1310, CARD = 0xFF13201A, CARD2 = 0xFF1B2B23,
            LINE = 0xFF2A3D34, TXT = 0xFFF2F7F4, SUB = 0xFF98AFA2,
            ACC = 0xFF3DDC97, HL = 0xFF1F4A36, ONACC = 0xFF06251A;

    ListView list;
    TextView tvCity, tvDeg, tvDist, tvCap, tvNote;
    Rose rose;
    /**
     * Index into Prayer.LL, Prayer.CITY and Prayer.CITY_FR; show keeps it in step with the saved
     * preference.
     */
    int city = 0;

    /**
     * Converts dp to pixels, rounding to nearest: at density 1.5, dp(28) is 28*1.5+0.5 = 42.5,
     * which truncates to 42.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density + 0.5f); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try { Data.init(this); } catch (Exception e) {}
        // A saved index outside the current city table falls back to the first city, so show and
        // the adapter never index past the arrays.
        city = Prayer.savedCity(this);
        // build must run before show, because show writes into rose and into the labels that build
        // creates.
        build();
        show(city);
        // Selecting the row makes the list report onItemSelected, which calls show again for the
        // same index; requesting focus lets the remote's arrow keys move through the cities
        // straight away.
        list.setSelection(city);
        list.requestFocus();
    }

    void build() {
        boolean rtl = Tr.rtl(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setBackgroundColor(BG);
        // With a horizontal root, the direction from Tr.rtl puts the city pane on the right in RTL
        // and on the left otherwise.
        root.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        root.setPadding(dp(28), dp(24), dp(28), dp(24));

        // === يمين (RTL): لوحة المدن ===
        LinearLayout left = new LinearLayout(this);
        left.setOrientation(LinearLayout.VERTICAL);
        left.setBackground(round(CARD, 20));
        left.setPadding(dp(16), dp(16), dp(16), dp(16));
        left.addView(label(TvStr.t(this, "qibla"), 28, ACC, true),
                new LinearLayout.LayoutParams(-1, -2));
        TextView cap = label(TvStr.t(this, "city"), 15, SUB, false);
        LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-1, -2);
        cl.topMargin = dp(4);
        left.addView(cap, cl);
        list = new ListView(this);
        list.setDivider(null);
        list.setSelector(selector());
        list.setDrawSelectorOnTop(false);
        list.setCacheColorHint(Color.TRANSPARENT);
        list.setVerticalScrollBarEnabled(false);
        list.setAdapter(new CityAdapter());
        // Height 0 with weight 1 lets the list take all the vertical space left under the two
        // captions.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, 0, 1);
        llp.topMargin = dp(10);
        left.addView(list, llp);
        // Zero width with weights 0.34 and 0.66 splits the row into about one third for cities and
        // two thirds for details; -1 and -2 in these params are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 0.34f);
        root.addView(left, lp);
        list.setOnItemClickListener((p, v, pos, id) -> show(pos));
        // On a TV, moving the highlight with the remote fires onItemSelected, so the details
        // update without pressing the centre key; the click listener covers touch and confirm.
        // Negative positions are ignored.
        list.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> a, View v, int pos, long id) { if (pos >= 0) show(pos); }
            @Override public void onNothingSelected(AdapterView<?> a) {}
        });

        // === يسار: البوصلة والزاوية والمسافة ===
        LinearLayout detail = new LinearLayout(this);
        detail.setOrientation(LinearLayout.VERTICAL);
        detail.setPadding(dp(28), 0, 0, 0);
        tvCity = label("", 34, TXT, true);
        // FIRST_STRONG takes the direction from the first strong character, so Arabic and French
        // city names each align the right way.
        tvCity.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        detail.addView(tvCity, new LinearLayout.LayoutParams(-1, -2));
        rose = new Rose(this);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, 0, 1);
        rp.topMargin = dp(10);
        detail.addView(rose, rp);
        tvCap = label(TvStr.t(this, "qiblaDeg"), 16, SUB, false);
        tvCap.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        tvDeg = label("", 46, ACC, true);
        tvDist = label("", 20, TXT, false);
        tvNote = label(TvStr.t(this, "qiblaNote"), 17, SUB, false);
        tvNote.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        detail.addView(tvCap);
        detail.addView(tvDeg);
        detail.addView(tvDist);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, -2);
        np.topMargin = dp(14);
        detail.addView(tvNote, np);
        root.addView(detail, new LinearLayout.LayoutParams(0, -1, 0.66f));

        setContentView(root);
    }

    /**
     * Ignores indices outside the table, then stores the index with apply, which writes
     * asynchronously, and recomputes every value from the latitude and longitude pair.
     */
    void show(int pos) {
        if (pos < 0 || pos >= Prayer.LL.length) return;
        city = pos;
        Data.prefs(this).edit().putInt("tvcity", pos).apply();
        double lat = Prayer.LL[pos][0], lon = Prayer.LL[pos][1];
        double bearing = Qibla.bearing(lat, lon);
        rose.setBearing((float) bearing);   // السهم من الشمال
        tvCity.setText(Tr.idx(this) == 0 ? Prayer.CITY[pos] : Prayer.CITY_FR[pos]);
        // Locale.US keeps Western digits whatever the device locale; Math.round returns a long,
        // which %d accepts.
        tvDeg.setText(String.format(Locale.US, "%d°", Math.round(Qibla.deg(bearing))));
        // %,.0f rounds to whole kilometres with comma grouping, so 5234.6 becomes 5,235.
        tvDist.setText(TvStr.t(this, "qiblaDist") + " : " + String.format(Locale.US, "%,.0f",
                Qibla.distanceKm(lat, lon)) + " " + TvStr.t(this, "km"));
    }

    // ===== المدن =====================================================
    class CityAdapter extends BaseAdapter {
        /**
         * One row per coordinate pair; getItem and getItemId simply return the position.
         */
        public int getCount() { return Prayer.LL.length; }
        public Object getItem(int p) { return p; }
        public long getItemId(int p) { return p; }
        /**
         * conv is never reused, so each call builds a fresh TextView in the current language.
         */
        public View getView(int pos, View conv, ViewGroup par) {
            TextView t = label(Tr.idx(TvQiblaActivity.this) == 0
                    ? Prayer.CITY[pos] : Prayer.CITY_FR[pos], 22, TXT, false);
            t.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
            t.setPadding(dp(16), dp(11), dp(16), dp(11));
            return t;
        }
    }

    // ===== بوصلة مطلقة (لا تدور مع الجهاز) ==============================
    static class Rose extends View {
        /**
         * p draws the rings, ticks and needle and has its style and colour reset before each use;
         * tx draws the four letters.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG), tx = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path np = new Path();
        float bearing = 0f;
        Rose(Context c) {
            super(c);
            tx.setColor(SUB);
            tx.setTextAlign(Paint.Align.CENTER);
            tx.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        /**
         * invalidate schedules onDraw, so the needle moves only after show passes a new angle.
         */
        void setBearing(float b) { bearing = b; invalidate(); }
        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            // The radius leaves a 26 px margin inside the smaller side so the ring and the letters
            // are not clipped.
            float R = Math.min(w, h) / 2f - 26;
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3);
            p.setColor(LINE); c.drawCircle(cx, cy, R, p);
            p.setStrokeWidth(2); c.drawCircle(cx, cy, R * 0.72f, p);
            // Draws 24 ticks, one every 15°. Subtracting 90° puts 0° at the top, so angles run
            // clockwise from north. Multiples of 90 get the longest and thickest tick (20 px,
            // width 4), other multiples of 45 get 12 px and the rest 6 px. The 90 test comes first
            // because every multiple of 90 is also a multiple of 45.
            for (int i = 0; i < 360; i += 15) {
                double a = Math.toRadians(i - 90);
                float x1 = (float) (cx + Math.cos(a) * R), y1 = (float) (cy + Math.sin(a) * R);
                boolean card = (i % 90 == 0), inter = (i % 45 == 0);
                float len = card ? 20 : inter ? 12 : 6;
                float x2 = (float) (cx + Math.cos(a) * (R - len)), y2 = (float) (cy + Math.sin(a) * (R - len));
                p.setColor(card ? TXT : SUB); p.setStrokeWidth(card ? 4 : 2);
                c.drawLine(x1, y1, x2, y2, p);
            }
            // Text size and offsets scale with R, so the letters stay inside the ring at any view
            // size.
            tx.setTextSize(R * 0.13f);
            tx.setColor(TXT);
            c.drawText("N", cx, cy - R + R * 0.16f, tx);     // شمال
            tx.setColor(SUB);
            c.drawText("E", cx + R - R * 0.12f, cy + R * 0.05f, tx);
            c.drawText("S", cx, cy + R - R * 0.02f, tx);
            c.drawText("O", cx - R + R * 0.12f, cy + R * 0.05f, tx);

            // إبرة القبلة ثابتة من الشمال
            double a = Math.toRadians(bearing - 90);
            float ex = (float) (cx + Math.cos(a) * R * 0.74f), ey = (float) (cy + Math.sin(a) * R * 0.74f);
            // FILL is meant for the arrowhead path; the stroke width still applies to drawLine,
            // giving a 6 px shaft out to 0.74R.
            p.setStyle(Paint.Style.FILL); p.setColor(ACC); p.setStrokeWidth(6);
            c.drawLine(cx, cy, ex, ey, p);
            np.reset();
            float dx = (float) Math.cos(a), dy = (float) Math.sin(a);
            // The arrowhead triangle has its tip at 0.80R along the direction and its base at
            // 0.58R, with corners 16 px either side along the perpendiculars (-dy, dx) and (dy,
            // -dx).
            np.moveTo(cx + dx * R * 0.80f, cy + dy * R * 0.80f);
            np.lineTo(cx + dx * R * 0.58f - dy * 16, cy + dy * R * 0.58f + dx * 16);
            np.lineTo(cx + dx * R * 0.58f + dy * 16, cy + dy * R * 0.58f - dx * 16);
            np.close();
            c.drawPath(np, p);
            // A small dark hub covers the inner end of the shaft.
            p.setColor(ONACC);
            c.drawCircle(cx, cy, 8, p);
        }
    }

    // ===== مساعدات واجهة =============================================
    Drawable round(int color, int radPx) {
        GradientDrawable g = new GradientDrawable(); g.setColor(color);
        g.setCornerRadius(dp(radPx)); return g;
    }
    Drawable selector() {
        StateListDrawable s = new StateListDrawable();
        GradientDrawable f = new GradientDrawable(); f.setColor(HL); f.setCornerRadius(dp(12));
        f.setStroke(dp(2), ACC);
        // StateListDrawable uses the first state set that matches, so the empty set, which matches
        // everything, must be added last; focus and press share the highlighted rounded shape.
        s.addState(new int[]{android.R.attr.state_focused}, f);
        s.addState(new int[]{android.R.attr.state_pressed}, f);
        GradientDrawable n = new GradientDrawable(); n.setColor(Color.TRANSPARENT);
        s.addState(new int[]{}, n);
        return s;
    }
    /**
     * setTextSize(float) takes sp as scaled pixels, and bold switches to the medium sans-serif
     * face rather than a bold style. Font padding is removed so stacked labels sit close together.
     */
    TextView label(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setIncludeFontPadding(false); return t;
    }
}
