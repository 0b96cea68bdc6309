/*
 * Runs one Robolectric test that starts a RecognitionServer, then drives ExampleActivity once for
 * each of two picture paths and prints what each SDK call returned. For each path it passes the
 * server URL and the path as intent extras, waits for the title to fill, clicks the scan button
 * and prints the activity Robolectric recorded as started. main runs the test through JUnitCore,
 * prints any failure traces and exits with 0 only on success.
 */
package tech.cytetro.kit.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import recognition.RecognitionServer;
import tech.cytetro.kit.App;

/**
 * Robolectric as the example's host: starts the recognition stand-in on a free port, launches
 * ExampleActivity with a catalogue picture and with one the catalogue lacks, presses Scan, and
 * prints what each call returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // Port 0 lets the system choose a free port, and server.url() then carries that real port
        // into each intent.
        RecognitionServer server = RecognitionServer.start(0);
        System.out.println("recognition stand-in: " + server.url());
        try {
            for (String picture : new String[] {"stubs/recognition/red-circle.png", "example/no-match.png"}) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                        .putExtra(ExampleActivity.EXTRA_API_URL, server.url())
                        .putExtra(ExampleActivity.EXTRA_PICTURE, picture);
                ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
                System.out.println("AIQKit.init -> service " + App.getInstance().getConfig().getApiUrl());
                // Polls up to 600 times at 50 ms, about 30 seconds, and idles the main looper each
                // round so the observeOn(mainThread) callback that sets the title can run; if no
                // text ever arrives, the empty title is printed.
                for (int i = 0; i < 600 && activity.titleView.getText().length() == 0; i++) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                System.out.println("AIQKit.matchImage(" + picture + ") -> " + activity.titleView.getText());

                activity.scanButton.performClick();
                // Robolectric records started activities rather than launching them; null means
                // the click started nothing.
                Intent started = shadowOf(activity).getNextStartedActivity();
                System.out.println("AIQKit.startScanner -> started " + (started == null ? null : started.getComponent().getClassName()));
            }
        } finally {
            // Stopping in finally frees the port even when a picture throws.
            server.stop();
        }
    }
}
