package com.caltanix.sdk.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Unity's stand-in host: runs a script of wrapper calls, one a line ("CGSdkWrapper.install Sandbox"), and prints
 * each call, its return value and every answer that reaches the callbacks. A line "tap TEXT" presses the view with
 * that text on the dialog on top, as the player does.
 * Run: mvn -q test -Dtest=UnityHost -Dunity.script=FILE (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        UnityGame game = new UnityGame().launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            int before = game.answers.size();
            Object result = null;
            if (line.startsWith("tap ")) {
                game.tap(line.substring(4).trim());
            } else {
                result = game.call(line);
            }
            if (result != null) {
                System.out.println("< " + result);
            }
            boolean answered = game.await(() -> game.answers.size() > before, line.contains("setDelegate") || result != null ? 300 : 8000);
            if (answered) {
                game.run(500);
            }
        }
    }
}
