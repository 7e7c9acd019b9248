/*
 * run() drives one scripted session from the steps system property and prints the screen after
 * each step; the static helpers are also what AppTest uses to bind the service, advance the clock,
 * drain background checks and read views and toasts.
 */
package com.belvarex.auto.update;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvarex.auto.update.update.UpdateService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric, which stands in for the device, and the steps
 * "tap N" (row N, from 1) and "wait S" (seconds); see README. Does the device's part, for the tests too.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        // Sends the app's log lines to standard output alongside each printed screen.
        ShadowLog.stream = System.out;
        startService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.app_list);
        show(activity, "start");
        // An unset property yields a single empty step, which neither taps nor waits but still
        // prints; e.g. "tap 2, wait 30" clicks list position 1, then passes 30 seconds.
        for (String step : System.getProperty("steps", "").split(",")) {
            String[] words = step.trim().split(" +");
            if (words[0].equals("tap")) {
                // Steps count rows from 1, the list from 0.
                shadowOf(list).performItemClick(Integer.parseInt(words[1]) - 1);
            } else if (words[0].equals("wait")) {
                pass(Integer.parseInt(words[1]));
            }
            show(activity, step.trim());
        }
    }

    private static void show(MainActivity activity, String step) {
        String screen = "== after " + step + "\ninfo: " + text(activity.getWindow().getDecorView(), R.id.info_text_view);
        // Covers only the row views currently laid out.
        for (int i = 0; i < ((ListView) activity.findViewById(R.id.app_list)).getChildCount(); i++) {
            screen += "\nrow " + (i + 1) + ": " + row(activity, i);
        }
        String started = "";
        // Drains the queue, so each started activity is printed once, oldest first after the
        // prepending below.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            // Robolectric hands the newest first
            started = "\nstarted: " + intent.getAction() + " " + intent.getData() + " " + intent.getType() + " " + intent.getPackage() + started;
        }
        System.out.println(screen + "\ntoast: " + toast() + started + "\nfinished: " + activity.isFinishing());
    }

    /** Creates UpdateService as BIND_AUTO_CREATE would and hands its binder to bindService. */
    static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, UpdateService.class);
        UpdateService service = Robolectric.buildService(UpdateService.class, intent).create().get();
        // The app's bindService for this component is then handed this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UpdateService.class), service.onBind(intent));
    }

    /** Moves the clock on, a second at a time, settling after each. */
    static void pass(int seconds) throws Exception {
        // Stepping one second at a time lets each check started within the interval complete
        // before later timers fire.
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            settle();
        }
    }

    /** Lets the app's background checks finish, then runs what they posted to the main thread. */
    static void settle() throws Exception {
        FutureTask<Void> drained = new FutureTask<>(() -> null);
        // The serial executor runs tasks in order, so this empty task completes only after every
        // AsyncTask queued before it; the 30 s limit fails a hung check instead of blocking.
        AsyncTask.SERIAL_EXECUTOR.execute(drained);
        drained.get(30, TimeUnit.SECONDS);
        // Then runs the onPostExecute callbacks those tasks posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The newest toast's text; utilcode's toasts show it in a custom view. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Falls back to the plain text when there is no toast or no custom view.
        return toast == null || toast.getView() == null ? ShadowToast.getTextOfLatestToast() : text(toast.getView(), android.R.id.message);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Row i of the list: name, package and version, '|'-joined. */
    static String row(MainActivity activity, int i) {
        View row = ((ListView) activity.findViewById(R.id.app_list)).getChildAt(i);
        return text(row, R.id.item_text) + "|" + text(row, R.id.item_sub_text) + "|" + text(row, R.id.item_right_text);
    }
}
