/*
 * Downloads surah audio for TvActivity, one job at a time on a worker thread. A job is
 * reciter*1000+surah; start queues it in pending, the worker moves it to current and streams
 * Data.url into a temporary file in the reciter's folder, renamed to Data.file only once complete,
 * so Data.has never sees part of a file. A failure deletes the temporary file, shows dlFail and
 * goes on with the next job. With the queue empty the service stops itself.
 */
package com.tormenix.islam;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

public class DownloadService extends Service {
    /** Queued jobs in order; read by the UI thread, so every change holds its lock. */
    static final Set<Integer> pending = Collections.synchronizedSet(new LinkedHashSet<>());
    /** The job being downloaded, -1 when there is none, and its progress from 0 to 100. */
    static volatile int current = -1, curPct = 0;
    /** The running worker, or null; guarded by pending's lock. */
    static Thread worker;
    volatile int lastStart;
    final Handler handler = new Handler(Looper.getMainLooper());

    public static void start(Context c, int r, int s) {
        int job = r * 1000 + s;
        synchronized (pending) { if (current == job || !pending.add(job)) return; }
        c.startService(new Intent(c, DownloadService.class));
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        synchronized (pending) {
            if (worker == null) { worker = new Thread(this::work); worker.start(); }
        }
        return START_NOT_STICKY;
    }

    void work() {
        while (true) {
            int job;
            synchronized (pending) {
                Iterator<Integer> it = pending.iterator();
                if (!it.hasNext()) { current = -1; worker = null; break; }
                job = it.next(); curPct = 0; current = job; it.remove();
            }
            download(job / 1000, job % 1000);
        }
        // Stops only if no start came after the last one seen, which a new worker then serves.
        stopSelfResult(lastStart);
    }

    void download(int r, int s) {
        File tmp = new File(Data.dir(this, r), String.format(Locale.US, "%03d.part", s));
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(Data.url(r, s)).openConnection();
            cn.setConnectTimeout(15000); cn.setReadTimeout(30000);
            if (cn.getResponseCode() != 200) throw new IOException("HTTP " + cn.getResponseCode());
            long len = cn.getContentLengthLong(), got = 0;
            try (InputStream in = cn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] b = new byte[65536]; int n;
                while ((n = in.read(b)) > 0) {
                    out.write(b, 0, n); got += n;
                    if (len > 0) curPct = (int) (got * 100 / len);
                }
            }
            if (len > 0 && got != len) throw new IOException("incomplete");
            if (!tmp.renameTo(Data.file(this, r, s))) throw new IOException("rename");
        } catch (Exception e) {
            tmp.delete();
            handler.post(() -> Toast.makeText(this, TvStr.t(this, "dlFail"), Toast.LENGTH_LONG).show());
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
