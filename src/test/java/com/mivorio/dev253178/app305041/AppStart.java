package com.mivorio.dev253178.app305041;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import radio.RadioServer;

/**
 * The app's start in its host, like a tap on the app icon, or `am start -n` with -Dactivity=NAME:
 * prints the text the screen shows. Run by the README's start command, not by `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MivorioDashboardActivity");
        // The stations' radio server, unless one already runs.
        RadioServer.start(RadioServer.DEFAULT_PORT, new File("stubs/radio/files"));
        Activity activity = new AppHost().start(name);
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.print(AppHost.screenText(activity));
    }
}
