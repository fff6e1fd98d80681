/*
 * Drives PlayerService the way the app and the system do: through started intents that carry an
 * action and the r and s extras, through its notification's pending intents, through the media
 * session callback reached by reflection, and through a MediaBrowser bound to its browse tree.
 * After each command the host runs its clock briefly so the service can act. The assertions then
 * read the service's static fields curReciter, curSurah, playing, streaming and inst, so no test
 * needs a handle to the service object.
 */
package com.tormenix.islam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.browse.MediaBrowser;
import android.media.session.MediaSession;
import android.os.Looper;
import android.service.media.MediaBrowserService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** PlayerService's commands, notification and media session, and its browse tree for Android Auto. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    final Host host = new Host(600000);

    /**
     * Sends one command as a started intent, with the reciter index in r and the surah number in
     * s, then runs 300 ms so the service has handled it before any assertion. The tests pass 0, 0
     * where the action's outcome does not take them: a PREV after PLAY 12, 11 still keeps reciter
     * 12.
     */
    void cmd(String action, int r, int s) {
        host.app.startService(new Intent(host.app, PlayerService.class).setAction(action).putExtra("r", r).putExtra("s", s));
        host.run(300);
    }

    /**
     * Checks the reciter, the surah and the playing flag together, so one call proves both the
     * track and that it runs.
     */
    void playing(int r, int s) {
        assertEquals(r, PlayerService.curReciter);
        assertEquals(s, PlayerService.curSurah);
        assertTrue(PlayerService.playing);
    }

    @Test public void commandsNotificationAndSleep() throws Exception {
        cmd("PLAY", 0, 2);
        playing(0, 2);
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("البقرة", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("مشاري العفاسي", n.extras.getString(Notification.EXTRA_TEXT));
        List<String> actions = new ArrayList<>();
        for (Notification.Action a : n.actions) actions.add(a.title.toString());
        assertEquals(List.of("prev", "toggle", "next", "quit"), actions);
        // Index 1 is the toggle action, by the title order checked just above, so sending its
        // pending intent pauses.
        n.actions[1].actionIntent.send();
        host.run(300);
        assertFalse(PlayerService.playing);
        cmd("TOGGLE", 0, 0);
        playing(0, 2);
        cmd("NEXT", 0, 0);
        playing(0, 3);
        cmd("PREV", 0, 0);
        playing(0, 2);
        cmd("PLAY", 12, 11);
        cmd("PREV", 0, 0);          // reciter 12 lacks surahs 2 to 10
        playing(12, 1);
        cmd("NEXT", 0, 0);
        playing(12, 11);
        shadowOf(PlayerService.inst.mediaPlayer).invokeErrorListener(1, 0);   // the stream fails
        assertFalse(PlayerService.playing);
        cmd("TOGGLE", 0, 0);
        playing(12, 11);           // prepared again, with the same reciter
        // setSpeed is a static call; it stores the rate in the shared preferences under speed,
        // read back here with 1 as the default.
        PlayerService.setSpeed(host.app, 1.5f);
        assertEquals(1.5f, Data.prefs(host.app).getFloat("speed", 1f), 0);
        // SLEEP with min=1 sets a one-minute timer: at 59 s playback still runs, and after 60.5 s
        // in all the service has cleared curSurah to 0 and stopped itself.
        host.app.startService(new Intent(host.app, PlayerService.class).setAction("SLEEP").putExtra("min", 1));
        host.run(59000);
        assertTrue(PlayerService.playing);
        host.run(1500);
        assertEquals(0, PlayerService.curSurah);
        assertNull(PlayerService.inst);       // stopped itself
        // QUIT right after a fresh PLAY ends the same way as the sleep timer: surah 0, not
        // playing, no instance.
        cmd("PLAY", 0, 5);
        cmd("QUIT", 0, 0);
        assertEquals(0, PlayerService.curSurah);
        assertFalse(PlayerService.playing);
        assertNull(PlayerService.inst);
    }

    @Test public void playlistSkipsWhatTheReciterLacksAndStopsAtItsEnd() {
        // Playlist fav holds surahs 1, 2 and 11 and is played with reciter 12. Playback starts on
        // 1, NEXT skips 2 and lands on 11, a NEXT past the last item stops instead of wrapping,
        // and PREV from there returns to 1, so the playlist position outlives the stop.
        Data.plSet(host.app, "fav", new int[]{1, 2, 11});
        host.app.startService(new Intent(host.app, PlayerService.class).setAction("PLAYLIST").putExtra("r", 12).putExtra("name", "fav"));
        host.run(300);
        playing(12, 1);
        cmd("NEXT", 0, 0);
        playing(12, 11);
        cmd("NEXT", 0, 0);
        assertFalse(PlayerService.playing);
        cmd("PREV", 0, 0);
        playing(12, 1);
    }

    @Test public void mediaSessionCallbacksAndPlayFromSearch() {
        cmd("PLAY", 0, 1);
        MediaSession.Callback tc = callback();
        tc.onPause(); host.run(300);
        assertFalse(PlayerService.playing);
        tc.onPlay(); host.run(300);
        playing(0, 1);
        tc.onSkipToNext(); host.run(300);
        playing(0, 2);
        tc.onSkipToPrevious(); host.run(300);
        playing(0, 1);
        // Playing a surah id also saves its reciter, 3 here, which the later searches that name no
        // reciter reuse.
        tc.onPlayFromMediaId(MediaIds.surah(3, 5), null); host.run(300);
        playing(3, 5);
        assertEquals(3, Data.reciter(host.app));
        // A query that holds both a surah name and a reciter name sets both, giving reciter 6 and
        // surah 2.
        tc.onPlayFromSearch("سورة البقرة بصوت سعد الغامدي", null); host.run(300);
        playing(6, 2);
        tc.onPlayFromSearch("Al-Kahf", null); host.run(300);
        playing(3, 18);            // with the saved reciter
        tc.onPlayFromSearch("الإخلاص", null); host.run(300);
        playing(3, 112);           // not ص (38), whose name stands inside it
        tc.onPlayFromSearch("Al-Masad", null); host.run(300);
        playing(3, 111);
        // A query naming only a reciter switches to reciter 1 and keeps surah 111 from the step
        // before.
        tc.onPlayFromSearch("بصوت السديس", null); host.run(300);
        playing(1, 111);           // not ص in بصوت nor يس in السديس
        tc.onStop(); host.run(300);
        assertEquals(0, PlayerService.curSurah);
    }

    @Test public void androidAutoBrowsesThePlaysAndPlaysAnItem() throws Exception {
        // Seeds last_s with 2, which the recent node is expected to list first, as
        // MediaIds.surah(0, 2).
        Data.prefs(host.app).edit().putInt("last_s", 2).apply();
        // A playlist name with a colon checks that ids built from it still parse back to the same
        // playlist.
        Data.plSet(host.app, "a:b", new int[]{36, 67});
        // A 20000-byte file for reciter 3, surah 5 is the only download, so the dl node lists
        // exactly that surah.
        TvActivityTest.write(Data.file(host.app, 3, 5), 20000);
        // The service is built by hand and registered with the host and with the shadow
        // application, so MediaBrowser's bind reaches its onBind binder for the browser interface.
        ServiceController<PlayerService> sc = Robolectric.buildService(PlayerService.class).create();
        host.services.put(PlayerService.class, sc);
        ComponentName cn = new ComponentName(host.app, PlayerService.class);
        shadowOf(host.app).setComponentNameAndServiceForBindService(cn, sc.get().onBind(new Intent(MediaBrowserService.SERVICE_INTERFACE)));
        MediaBrowser b = new MediaBrowser(host.app, cn, new MediaBrowser.ConnectionCallback() {}, null);
        b.connect();
        // Idling the main looper delivers the connection and the root before getRoot is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("root", b.getRoot());
        List<String> root = ids(b, "root");
        // The root holds recent, dl and pls, then one node per reciter in Data.RN, so its size is
        // 3 plus that count.
        assertEquals(List.of("recent", "dl", "pls", MediaIds.reciter(0)), root.subList(0, 4));
        assertEquals(3 + Data.RN.length, root.size());
        assertEquals(MediaIds.surah(0, 2), ids(b, "recent").get(0));
        assertEquals(List.of(MediaIds.surah(3, 5)), ids(b, "dl"));
        assertEquals(List.of(MediaIds.playlist("a:b")), ids(b, "pls"));
        assertEquals(List.of(MediaIds.playlistItem("a:b", 0), MediaIds.playlistItem("a:b", 1)), ids(b, MediaIds.playlist("a:b")));
        // Every reciter's node splits into three groups of up to 40 surahs, as reciter 0 shows:
        // 40, then 40, then 34, which together make 114.
        assertEquals(List.of(MediaIds.group(12, 0), MediaIds.group(12, 1), MediaIds.group(12, 2)), ids(b, MediaIds.reciter(12)));
        assertEquals(19, ids(b, MediaIds.group(12, 0)).size());   // Karaani's surahs up to 40
        assertEquals(40, ids(b, MediaIds.group(0, 1)).size());
        assertEquals(34, ids(b, MediaIds.group(0, 2)).size());

        MediaSession.Callback tc = callback();
        tc.onPlayFromMediaId(MediaIds.surah(3, 5), null); host.run(300);
        playing(3, 5);
        // streaming is false, so the downloaded file plays and not a stream.
        assertFalse(PlayerService.streaming);
        // Item 1 of a:b is surah 67; skipping back moves within the playlist to item 0, surah 36,
        // not to surah 66.
        tc.onPlayFromMediaId(MediaIds.playlistItem("a:b", 1), null); host.run(300);
        playing(3, 67);
        tc.onSkipToPrevious(); host.run(300);
        playing(3, 36);
    }

    /** The callback that the system's media session service calls in the app. */
    static MediaSession.Callback callback() {
        // Two reflective reads go through the session's private callback holder to the callback
        // the app registered, so calling it skips the system's session service. PlayerService.inst
        // must exist, so a command has to start the service first.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(PlayerService.inst.session, "mCallback"), "mCallback");
    }

    /**
     * Subscribes, idles the main looper so onChildrenLoaded fills the list at once, then
     * unsubscribes so a later call for the same parent starts afresh. A parent with no children,
     * or one whose load never arrives, gives an empty list.
     */
    List<String> ids(MediaBrowser b, String parent) {
        List<String> out = new ArrayList<>();
        b.subscribe(parent, new MediaBrowser.SubscriptionCallback() {
            @Override public void onChildrenLoaded(String p, List<MediaBrowser.MediaItem> items) {
                for (MediaBrowser.MediaItem i : items) out.add(i.getMediaId());
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        b.unsubscribe(parent);
        return out;
    }
}
