/*
 * The app's start under Robolectric, left out of the plain test run:
 *   mvn -B -q test -Dtest=Launch [-Dscreen=TvActivity] [-Dkeys=DPAD_DOWN,DPAD_CENTER] [-Dweb=DIR]
 * It serves DIR through the stand-in of stubs/, starts the screen on a TV-sized landscape screen,
 * sends the remote keys with a second of clock after each, lets a few seconds more pass, prints the
 * texts that show and writes target/<screen>.png.
 */
package com.tormenix.islam;

import android.app.Activity;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.QuranServers;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        String screen = System.getProperty("screen", "TvActivity"), keys = System.getProperty("keys", ""), web = System.getProperty("web");
        if (web != null && !web.isEmpty()) QuranServers.start(new File(web));
        Host host = new Host(180000);
        host.start(Class.forName("com.tormenix.islam." + screen).asSubclass(Activity.class));
        host.run(1000);
        for (String k : keys.split(",")) if (!k.trim().isEmpty()) host.key(KeyEvent.keyCodeFromString("KEYCODE_" + k.trim()));
        host.run(3000);
        for (String t : host.texts()) System.out.println(t);
        File png = new File("target", screen + ".png");
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }
}
