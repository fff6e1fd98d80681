/*
 * The host's part under Robolectric, for the launcher and the tests: it starts a screen, hands
 * every service start that the app asks for to that service (Robolectric only records them),
 * lets ShadowMediaPlayer play every data source, moves the clock, sends remote keys with the
 * focus moves that the window would make, reads the texts that show and takes a screenshot.
 */
package com.tormenix.islam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    final List<Intent> started = new ArrayList<>();
    /** The screens opened, the one that shows on top. */
    final ArrayDeque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    int startId = 1;

    /** Every data source plays for durationMs, ready 100 ms after prepareAsync. */
    Host(int durationMs) {
        // The app's statics outlive a test in Robolectric's sandbox: each run starts as a new process.
        PlayerService.inst = null; PlayerService.playing = false; PlayerService.curSurah = 0; PlayerService.queue = null;
        DownloadService.pending.clear(); DownloadService.current = -1; DownloadService.curPct = 0;
        TvAdhanService.ringing = false;
        Data.tmCache.clear(); Data.tmBusy.clear();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        ShadowStatFs.registerStats("/", 1 << 22, 1 << 21, 1 << 21); // a device with room to download
        // A TV's windows are never in touch mode; views not yet attached still take it from the
        // framework's default, so a list's first arrow press wakes the selection that it was given.
        ReflectionHelpers.callStaticMethod(ShadowWindowManagerGlobal.class, "setInTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, false));
    }

    <T extends Activity> T start(Class<T> cls) {
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        screens.push(c);
        run(0);
        return c.get();
    }

    /**
     * Opens the app's screens that were asked for and closes finished ones; hands the recorded
     * service starts to their services, creating each service once.
     */
    @SuppressWarnings("unchecked")
    void serve() {
        Intent i;
        while (!screens.isEmpty() && (i = shadowOf(activity()).getNextStartedActivity()) != null) {
            if (i.getComponent() == null) continue;
            try { screens.push(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup()); }
            catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        if (screens.size() > 1 && activity().isFinishing()) screens.pop();
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            started.add(i);
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                ServiceController<? extends Service> c = services.get(cls);
                if (c == null) services.put(cls, c = Robolectric.buildService(cls).create());
                c.withIntent(i).startCommand(0, startId++);
            } catch (ClassNotFoundException e) { throw new IllegalStateException(e); }
        }
        services.values().removeIf(c -> {
            if (!shadowOf(c.get()).isStoppedBySelf()) return false;
            c.destroy();
            return true;
        });
    }

    /** The screen that shows: after a recreate, its new instance. */
    Activity activity() { return screens.peek().get(); }

    <T extends Service> T service(Class<T> cls) { return cls.cast(services.get(cls).get()); }

    /** Lets the clock run ms, in steps that leave the app's own threads real time too. */
    void run(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
        serve();
    }

    /** A remote key on the dialog that shows, else on the screen; unused arrows move the focus. */
    void key(int code) {
        Dialog d = ShadowDialog.getLatestDialog();
        boolean dialog = d != null && d.isShowing();
        View root = dialog ? d.getWindow().getDecorView() : activity().getWindow().getDecorView();
        boolean used = dialog ? d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code))
                : activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        if (dialog) d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        else activity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        int dir = code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View f = root.findFocus();
        View next = used || dir == 0 || f == null ? null : f.focusSearch(dir);
        if (next != null) next.requestFocus(dir);
        run(1000);
    }

    /** The last service start with this action. */
    Intent last(String action) {
        for (int i = started.size() - 1; i >= 0; i--) if (action.equals(started.get(i).getAction())) return started.get(i);
        return null;
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Clicks row pos of the list on the dialog that is up. */
    void pick(int pos) {
        ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
        lv.performItemClick(null, pos, pos);
        run(100);
    }

    static <V extends View> V find(View v, Class<V> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), cls);
            if (f != null) return f;
        }
        return null;
    }

    static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    /** The texts that show, on the screen and then on a dialog that is up. */
    List<String> texts() {
        List<String> out = new ArrayList<>();
        collect(activity().getWindow().getDecorView(), out);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /** The screen, with a dialog that is up drawn in its middle, as a PNG. */
    void screenshot(File png) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            View dv = d.getWindow().getDecorView();
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
}
