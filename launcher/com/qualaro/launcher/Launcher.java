/*
 * Runs one app start as a JUnit test so that Robolectric's runner supplies the Android
 * environment, then reports the screen reached. Start points the app's server URLs at a local
 * StubServer, lets AppRunner launch and follow the app, prints the top screen's texts and any
 * showing dialog's texts, and saves a PNG, stopping the server whatever happens.
 */
package com.qualaro.launcher;

import android.app.Activity;

import com.qualaro.model.AppConstants;
import com.qualaro.stub.StubServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README's second command): starts the stand-in app server, launches the app's launcher activity
 * under Robolectric from the MAIN/LAUNCHER intent, follows the activities it starts, then prints the screen it
 * lands on, with the words of a dialog over it, and writes a PNG of the screen to target/start.png.
 */
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore runs Start under its @RunWith runner, which provides the Android runtime.
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit status is 0 on success and 1 on any failure, after the traces have gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode lets snapshot draw real pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Start {
        @Test
        public void start() throws Exception {
            StubServer server = StubServer.start();
            try {
                // Set before the launch so the app's first requests already reach the StubServer.
                AppConstants.apiBaseUrl = server.baseUrl();
                AppConstants.paymentServerUrl = server.baseUrl() + "/pushorder";
                AppConstants.paymentSiteUrl = server.baseUrl();
                Activity screen = new AppRunner().start(AppRunner.launcherIntent(), 20000);
                System.out.println("Screen: " + screen.getClass().getName());
                System.out.println("Title: " + screen.getTitle());
                for (String text : AppRunner.visibleTexts(screen.getWindow().getDecorView()))
                    System.out.println("  " + text);
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing())
                    for (String text : AppRunner.visibleTexts(dialog.getWindow().getDecorView()))
                        System.out.println("  Dialog: " + text);
                System.out.println("Picture: " + AppRunner.snapshot(screen, "target/start.png"));
            } finally {
                server.stop();
            }
        }
    }
}
