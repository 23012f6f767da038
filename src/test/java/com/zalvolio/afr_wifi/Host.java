/*
 * Runs the app interactively from the command line. main hands this class to JUnit so the
 * Robolectric runner builds the Android environment, and the single test opens the launcher screen
 * and loops until told to stop. A daemon thread feeds standard-input lines into a queue. The loop
 * polls that queue between idling the main looper and printing a one-line summary of the screen
 * whenever it differs from the last one printed.
 */
package com.zalvolio.afr_wifi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: Robolectric hosts the launcher activity and runs its main looper. Each change of
 * the screen is printed; each line typed taps the AFR text; "q" or end of input leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Host {

    public static void main(String[] args) {
        // Running through JUnitCore is what gives run its Robolectric runner; calling run directly
        // would leave it with no Android environment.
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The app's timer thread never ends by itself.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                System.err.println(e);
            }
            // End of input or a read error still queues q, so the loop always ends.
            lines.add("q");
        });
        // As a daemon, a reader still blocked on input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        ActivityController<AFR_WIFI> controller = Robolectric.buildActivity(AFR_WIFI.class).setup();
        AFR_WIFI activity = controller.get();
        TextView afr = activity.findViewById(R.id.textAFR);
        TextView text = activity.findViewById(R.id.text);
        View ring = activity.findViewById(R.id.circular_progress_bar);
        View oval = activity.findViewById(R.id.oval);
        System.out.println("AFR WiFi started: type Enter to tap the AFR text, q to leave");
        String shown = "";
        while (true) {
            // Each pass runs 50 ms of looper time, then waits up to 50 ms for input, so the screen
            // is checked about every 100 ms of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            int ovalId = shadowOf(oval.getBackground()).getCreatedFromResId();
            String screen = "AFR " + afr.getText() + "  " + text.getText() + "  ring "
                    + ring.getRotation() + "°  "
                    + activity.getResources().getResourceEntryName(ovalId);
            if (!screen.equals(shown)) {
                // Printing only on change keeps the output to one line per new screen state.
                System.out.println(shown = screen);
            }
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if ("q".equals(line)) {
                break;
            }
            // Any other line, even an empty one, taps the AFR text.
            if (line != null) {
                System.out.println("tap");
                afr.performClick();
            }
        }
        controller.destroy();
    }
}
