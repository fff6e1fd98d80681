/*
 * Drives the main TV screen end to end with the real PlayerService and DownloadService. open()
 * seeds the reciter and the last surah in preferences before it starts the activity. The host's
 * clock then lets the delayed play, the position updates and the downloads happen, and the
 * assertions read the activity's views and the services' static state. A temporary folder is the
 * web root QuranServers serves, holding audio and timing files. write() makes files of a given
 * size both there and where Data expects downloads, so a surah can show as downloaded without any
 * transfer.
 */
package com.tormenix.islam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import standin.QuranServers;

/** The main screen, from TvActivity through PlayerService and DownloadService. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TvActivityTest {
    /**
     * JUnit makes a fresh folder for each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder web = new TemporaryFolder();
    /**
     * The assertions below assume a track length of 21000 ms, as in the 0:21 status and the
     * estimate computed over 21000 ms.
     */
    final Host host = new Host(21000);

    /**
     * A negative reciter leaves the pick unset, so the screen starts on TvActivity.DEFAULT_REC,
     * whose downloads land under reciter 6 in these tests. The preferences are written before
     * start so the new screen reads them.
     */
    TvActivity open(int reciter, int lastSurah) {
        if (reciter >= 0) Data.setReciterPicked(host.app, reciter);
        Data.prefs(host.app).edit().putInt("last_s", lastSurah).apply();
        return host.start(TvActivity.class);
    }

    /**
     * Creates the parent folders, then writes a zero-filled file of the given size, replacing any
     * file already there.
     */
    static void write(File f, int bytes) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[bytes]); }
    }

    @Test public void opensOnTheLastSurahHeardAndPlaysIt600msLater() {
        // With last surah 3 and no pick, the list holds all 114 surahs, and row 113 is surah 114
        // with its number in Arabic-Indic digits. The text panel has one block per verse, 200
        // here.
        TvActivity a = open(-1, 3);
        assertEquals(114, a.adapter.getCount());
        assertEquals(List.of("١١٤", "الناس", "6 آية"), Host.texts(a.adapter.getView(113, null, a.list)));
        assertEquals("آل عمران", a.tvTitle.getText().toString());
        assertEquals(200, a.blocks.length);
        assertTrue(a.tvMeta.getText().toString().startsWith("200 آية  ·  سعد الغامدي"));
        // Nothing plays at start; the play command is sent only after the screen's delay, within
        // the 700 ms run.
        assertNull(host.last("PLAY"));
        host.run(700);
        Intent play = host.last("PLAY");
        assertEquals(3, play.getIntExtra("s", 0));
        assertEquals(TvActivity.DEFAULT_REC, play.getIntExtra("r", -1));
        assertTrue(PlayerService.playing);
        assertEquals(3, PlayerService.curSurah);
    }

    @Test public void movingShowsEachSurahAndClickingPlaysIt() {
        TvActivity a = open(-1, 1);
        host.run(700);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN); // wakes the list's selection on surah 1
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving the selection only shows the surah's text; playback stays on surah 1 until the
        // center key plays the selected surah.
        assertEquals(2, a.shown);
        assertEquals("البقرة", a.tvTitle.getText().toString());
        assertEquals(286, a.blocks.length);
        assertEquals(1, PlayerService.curSurah);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, host.last("PLAY").getIntExtra("s", 0));
        assertEquals(2, PlayerService.curSurah);
        // Child 1 is surah 2's row, since the list still sits at the top, and it carries the play
        // mark.
        assertTrue(Host.texts(a.list.getChildAt(1)).contains("▶"));
        assertEquals("البقرة  ·  سعد الغامدي", a.tvNow.getText().toString());
        // The elapsed part may be anything from 0:00 to 0:09, since the clock has run a little
        // against the 21 s length.
        assertTrue(a.tvStatus.getText().toString(), a.tvStatus.getText().toString().matches("0:0\\d  /  0:21.*"));
        assertTrue(a.bar.getProgress() > 0);
    }

    @Test public void transportButtonsMediaKeysAndReciterChoice() {
        TvActivity a = open(-1, 5);
        host.run(700);
        a.bPlay.performClick(); host.run(600);
        assertFalse(PlayerService.playing);
        assertEquals("▶", a.bPlay.getText().toString());
        a.bPlay.performClick(); host.run(600);
        assertTrue(PlayerService.playing);
        assertEquals("⏸", a.bPlay.getText().toString());
        a.bNext.performClick(); host.run(300);
        assertEquals(6, PlayerService.curSurah);
        a.bPrev.performClick(); host.run(300);
        assertEquals(5, PlayerService.curSurah);
        host.key(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(6, PlayerService.curSurah);
        assertEquals(6, a.shown); // the screen follows the service's track
        host.key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(5, PlayerService.curSurah);
        host.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(PlayerService.playing);

        // MENU opens the reciter dialog with one row per entry of Data.RN. Picking row 8 saves
        // that reciter, marks it as picked and closes the dialog.
        host.key(KeyEvent.KEYCODE_MENU);
        assertEquals(Data.RN.length, Host.find(host.dialog().getWindow().getDecorView(), ListView.class).getCount());
        host.pick(8);
        assertNull(host.dialog());
        assertEquals(8, Data.reciter(host.app));
        assertTrue(Data.reciterPicked(host.app));
        assertEquals("القارئ : عمر القزابري (ورش، المغرب)", a.bRec.getText().toString());
        assertTrue(a.tvMeta.getText().toString().endsWith(TvStr.t(host.app, "followEst")));
        a.bRec.performClick();
        assertNotNull(host.dialog());
    }

    @Test public void followsTheRecitedVerseByItsTimings() throws Exception {
        // The timing file for timing id 30, surah 1 holds an entry for ayah 0 with zero times,
        // then verses 1 to 7 of 3000 ms each.
        Files.writeString(new File(web.getRoot(), "timing_30_1.json").toPath(), "[{\"ayah\":0,\"start_time\":0,\"end_time\":0},"
                + "{\"ayah\":1,\"start_time\":0,\"end_time\":3000},{\"ayah\":2,\"start_time\":3000,\"end_time\":6000},"
                + "{\"ayah\":3,\"start_time\":6000,\"end_time\":9000},{\"ayah\":4,\"start_time\":9000,\"end_time\":12000},"
                + "{\"ayah\":5,\"start_time\":12000,\"end_time\":15000},{\"ayah\":6,\"start_time\":15000,\"end_time\":18000},"
                + "{\"ayah\":7,\"start_time\":18000,\"end_time\":21000}]");
        QuranServers.start(web.getRoot());
        TvActivity a = open(6, 1);
        File saved = new File(host.app.getFilesDir(), "tm_30_1.json");
        // Waits up to 5 s of clock, in 100 ms steps, until the timings are saved as tm_30_1.json
        // and the duration is known.
        for (int i = 0; i < 50 && (!saved.exists() || PlayerService.duration() == 0); i++) host.run(100);
        assertTrue(saved.exists());
        // At 16000 ms the position falls in verse 6's span of 15000 to 18000, so only block index
        // 5 is lit and the status ends with 6 of 7 in Arabic-Indic digits.
        PlayerService.seek(16000);
        host.run(1100);
        for (int i = 0; i < 7; i++) assertEquals(i == 5, a.blocks[i].getBackground() != null);
        assertTrue(a.tvStatus.getText().toString(), a.tvStatus.getText().toString().endsWith("٦ / ٧"));
    }

    @Test public void withoutTimingsTheVerseIsEstimatedFromTextLength() {
        TvActivity a = open(5, 2); // Maher Al-Muaiqly: no timing id
        host.run(700);
        a.bPlay.performClick();
        host.run(100);
        // 10500 ms is half of the 21000 ms track. With no timings, the verse comes from
        // Data.curAyah's estimate, which must light exactly one block, the one before the verse it
        // returns, somewhere past block 100 of surah 2's 286.
        PlayerService.seek(10500);
        host.run(600);
        int lit = -1;
        for (int i = 0; i < a.blocks.length; i++) if (a.blocks[i].getBackground() != null) { assertEquals(-1, lit); lit = i; }
        assertEquals(Data.curAyah(host.app, 5, 2, 10500, 21000, a.curAyahs), lit + 1);
        assertTrue(lit > 100 && lit < 200);
    }

    @Test public void warshTextScrollsInProportion() {
        TvActivity a = open(8, 2);
        host.run(700);
        assertEquals(0, a.scroll.getScrollY());
        PlayerService.seek(10500);
        host.run(600);
        // For reciter 8 no verse block is lit. At half the track, the scroll instead sits at half
        // its range, within 5 %.
        int max = a.verse.getHeight() - a.scroll.getHeight();
        assertEquals(max / 2.0, a.scroll.getScrollY(), max * 0.05);
        for (View b : a.blocks) assertNull(b.getBackground());
    }

    @Test public void languageButtonSwitchesEveryLabel() {
        TvActivity a = open(-1, 1);
        // The button saves fr and brings up a new screen, so host.activity() is a new instance
        // whose labels, help and layout direction all follow French.
        a.bLang.performClick();
        host.run(100);
        assertEquals("fr", Data.prefs(host.app).getString("lang", null));
        TvActivity fr = (TvActivity) host.activity();
        assertTrue(fr != a);
        assertEquals("FR", fr.bLang.getText().toString());
        assertEquals("Récitateur : Saad Al-Ghamdi", fr.bRec.getText().toString());
        assertTrue(fr.tvHelp.getText().toString().contains("MENU"));
        assertEquals(View.LAYOUT_DIRECTION_LTR, fr.getWindow().getDecorView().findViewById(android.R.id.content).getLayoutDirection());
    }

    @Test public void downloadedFilterActsOnTheRowsSurah() throws Exception {
        // Only surahs 5 and 9 are downloaded for reciter 6, so the filter leaves two rows: row 0
        // is surah 5 and row 1 is surah 9.
        write(Data.file(host.app, 6, 5), 20000);
        write(Data.file(host.app, 6, 9), 20000);
        TvActivity a = open(-1, 1);
        a.bFilter.performClick();
        host.run(700);
        assertEquals(2, a.adapter.getCount());
        assertEquals("المحمّلة", a.bFilter.getText().toString());
        a.list.setSelection(1);
        host.run(100);
        assertEquals(9, a.shown);
        // The id passed to performItemClick is the surah number, so row 0 with id 5 plays surah 5.
        a.list.performItemClick(null, 0, 5);
        host.run(300);
        assertEquals(5, host.last("PLAY").getIntExtra("s", 0));
        assertEquals(5, PlayerService.curSurah);
        a.bNext.performClick(); host.run(600);
        assertEquals(6, a.shown); // not listed: the text follows, the list's selection stays
        assertEquals("الأنعام", a.tvTitle.getText().toString());
        assertEquals(1, a.list.getSelectedItemPosition());
    }

    @Test public void downloadsTheShownSurahThenPlaysTheLocalFile() throws Exception {
        // QuranServers serves this 40000-byte file as surah 4's audio for the default reciter.
        write(new File(web.getRoot(), "audio/saad-ghamdi/r1/004.mp3"), 40000);
        QuranServers.start(web.getRoot());
        TvActivity a = open(-1, 1);
        // The screen runs 1500 ms before the selection moves to row 3, which is surah 4.
        host.run(1500);
        a.list.setSelection(3);
        host.run(100);
        assertEquals(4, a.shown);
        a.bGet.performClick();
        assertEquals("0 %", a.sideText(4, false)); // the row shows the progress while it is queued or runs
        host.serve(); // a quick download, over before the screen's next tick
        // The test sleeps in real time, up to 5 s, until no download is current or queued, then
        // runs the clock so the screen refreshes.
        for (int i = 0; i < 100 && (DownloadService.current >= 0 || !DownloadService.pending.isEmpty()); i++) Thread.sleep(50);
        host.run(600);
        assertEquals(40000, Data.file(host.app, 6, 4).length());
        assertEquals(List.of("٤", "النساء", "✓"), Host.texts(a.list.getChildAt(3 - a.list.getFirstVisiblePosition())));
        // The file lands as 004.mp3 in the reciter's folder, inside a folder named quran.
        assertEquals(List.of("quran", "004.mp3"), List.of(Data.dir(host.app, 6).getParentFile().getName(), Data.dir(host.app, 6).list()[0]));
        a.bFilter.performClick();
        assertEquals(1, a.adapter.getCount());
        // With the filter on, the one row is surah 4, and playing it uses the local file and not a
        // stream.
        a.list.performItemClick(null, 0, 4);
        host.run(300);
        assertFalse(PlayerService.streaming);
        assertEquals(DataSource.toDataSource(Data.file(host.app, 6, 4).getPath()), shadowOf(PlayerService.inst.mediaPlayer).getDataSource());
    }

    @Test public void deletesADownloadedSurahOnConfirmation() throws Exception {
        write(Data.file(host.app, 6, 4), 20000);
        TvActivity a = open(-1, 4);
        // For a surah already downloaded, the download button asks to delete it. Confirming
        // removes the file, and the row's side text goes back to the verse count.
        a.bGet.performClick();
        AlertDialog d = (AlertDialog) host.dialog();
        assertTrue(Host.texts(d.getWindow().getDecorView()).contains(TvStr.t(host.app, "dlConfirm")));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(Data.file(host.app, 6, 4).exists());
        assertEquals("176 آية", a.sideText(4, false));
    }

    @Test public void aFailedDownloadLeavesNoFileAndTheQueueGoesOn() throws Exception {
        write(new File(web.getRoot(), "audio/saad-ghamdi/r1/004.mp3"), 40000);
        QuranServers.start(web.getRoot());
        TvActivity a = open(-1, 7);
        a.bGet.performClick();           // 404 at the stand-in
        // Surah 7 is not on the server, so its download fails; the test then shows surah 4 by hand
        // and queues it as well.
        a.loadText(4); a.shown = 4;
        a.bGet.performClick();
        // Runs the clock until the queue drains. The failure shows dlFail and leaves no file for
        // surah 7, while the queue still fetches surah 4.
        for (int i = 0; i < 50 && (DownloadService.current >= 0 || !DownloadService.pending.isEmpty()); i++) host.run(100);
        host.run(100);
        assertEquals(TvStr.t(host.app, "dlFail"), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("004.mp3"), List.of(Data.dir(host.app, 6).list()));
        assertTrue(Data.has(host.app, 6, 4));
    }

    @Test public void aSurahTheReciterLacksIsNotDownloaded() {
        // Reciter 12 lacks surah 2, so the button shows unavail and queues nothing, and the
        // reciter's folder stays empty.
        TvActivity a = open(12, 2);
        a.bGet.performClick();
        assertEquals(TvStr.t(host.app, "unavail"), a.tvNow.getText().toString());
        host.run(100);
        assertTrue(DownloadService.pending.isEmpty());
        assertEquals(0, Data.dir(host.app, 12).list().length);
    }
}
