/*
 * Replays a script of JSON lines against a running XAMain, printing each line, each JS reply and
 * each new toast. A line with func goes to dybCall. An answer line completes the last screen
 * started for result, with the given result code and string extras. A broadcast line sends an
 * intent with that action, and destroy tears the activity down. After each line the loopers are
 * settled and the screens started since are drained, keeping only the last request code.
 */
package com.prireza.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part. Android launches XAMain, and the game's JS sends each line of the
 * file named by -Dcalls (README.md). Not run by `mvn test`; run it with -Dtest=XAMainStart.
 */
@RunWith(RobolectricTestRunner.class)
public class XAMainStart {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Harness.bindStore(app);
        ActivityController<XAMain> controller = Robolectric.buildActivity(XAMain.class).setup();
        Activity main = controller.get();
        XAMain.setJSListener(json -> System.out.println("JS <= " + json));
        // The value stays -1 until a screen is started, so an answer line before that reaches
        // onActivityResult with request code -1.
        int lastRequest = -1;
        Toast lastToast = null;
        // Without -Dcalls, getProperty gives null and Paths.get throws NullPointerException.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("=> " + line);
            JSONObject call = new JSONObject(line);
            // The keys are checked in this order, so a line with both func and answer is sent only
            // as a call. A line with none of these keys is only settled.
            if (call.has("func")) {
                XAMain.dybCall(line);
            } else if (call.has("answer")) {
                Intent data = new Intent();
                JSONObject extras = call.optJSONObject("extras");
                if (extras != null) {
                    // Every extra is put as a string through optString, so a number arrives as its
                    // text.
                    extras.keys().forEachRemaining(key -> data.putExtra(key, extras.optString(key)));
                }
                shadowOf(main).callOnActivityResult(lastRequest, call.getInt("answer"), data);
            } else if (call.has("broadcast")) {
                app.sendBroadcast(new Intent(call.getString("broadcast")));
            } else if (call.optBoolean("destroy")) {
                controller.pause().stop().destroy();
            }
            Harness.settle();
            // Draining the queue keeps only the most recent request code; earlier screens started
            // by the same line are dropped.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
                lastRequest = started.requestCode;
            }
            // Toasts are compared by identity, so a new toast is printed even when its text
            // repeats the last one.
            if (ShadowToast.getLatestToast() != lastToast) {
                lastToast = ShadowToast.getLatestToast();
                System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }
}
