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
 * that text on the dialog on top, as the player does. The system's part: a line "grant" or "deny" answers the
 * permission dialog; "return FILE" has the app the SDK started for a result (picker, camera, cropper) hand back the
 * picture FILE. A line may also ask the backend
 * stand-in, as the player reads his SMS or mail ("PassportEndpoints.lastSmsCode 1 5551234"); "$last" in a later line
 * stands for the last value printed.
 * Run: mvn -q test -Dtest=UnityHost -Dunity.script=FILE (left out of the default test run).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void run() throws Exception {
        // Robolectric's log lines print among the script's own output.
        ShadowLog.stream = System.out;
        UnityGame game = new UnityGame().launch();
        Object last = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // Before any value has been printed, "$last" becomes "null".
            line = line.replace("$last", String.valueOf(last));
            System.out.println("> " + line);
            int before = game.answers.size();
            Object result = null;
            if (line.startsWith("tap ")) {
                game.tap(line.substring(4).trim());
            } else if (line.equals("grant") || line.equals("deny")) {
                game.answerPermissions(line.equals("grant"));
            } else if (line.startsWith("return ")) {
                System.out.println("  (answers " + game.returnPicture(new java.io.File(line.substring(7).trim())) + ")");
            } else {
                result = game.call(line);
            }
            // Only non-null results become "$last", so void calls and tap, grant, deny or return
            // lines keep the earlier value.
            if (result != null) {
                System.out.println("< " + result);
                last = result;
            }
            // A line that sets a delegate or returns a value waits only 300 ms for an answer; any
            // other line waits up to 8 s.
            boolean answered = game.await(() -> game.answers.size() > before, line.contains("setDelegate") || result != null ? 300 : 8000);
            if (answered) {
                // After the first answer, half a second more so answers that follow it are printed
                // under the same line.
                game.run(500);
            }
        }
    }
}
