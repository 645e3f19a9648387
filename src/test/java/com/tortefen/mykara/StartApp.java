/*
 * Launches the app under Robolectric with native drawing, lets it run, then prints the class and
 * view tree of the activity it reached and saves a PNG of it.
 */
package com.tortefen.mykara;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The start command (README): runs the launcher, prints the screen it reaches and saves a PNG. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Long.getLong falls back to 8000 ms when the start.millis property is unset or not a
        // number.
        Activity shown = AppRun.follow(AppRun.launch(), Long.getLong("start.millis", 8000));
        System.out.println("Screen: " + shown.getClass().getName());
        System.out.print(AppRun.describe(shown.getWindow().getDecorView(), "  "));
        // The output path can be set with the start.png property and defaults to target/start.png.
        File png = new File(System.getProperty("start.png", "target/start.png"));
        AppRun.savePng(shown, png);
        System.out.println("Saved " + png.getAbsolutePath());
    }
}
