package com.dalribex.dragbsl;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start. The app is hosted by Robolectric here, and this does Android's part: it binds paho's
 * MqttService as Android does for a declared service, builds MainActivity as Android would, runs
 * the main looper in step with the clock and prints the main slip each time it changes, until the
 * given number of seconds (default 120) has passed.
 *
 *   java com.dalribex.dragbsl.Start [SECONDS]
 */
public class Start {
    static int seconds = 120;

    public static void main(String[] args) {
        if (args.length > 0) {
            seconds = Integer.parseInt(args[0]);
        }
        Result result = JUnitCore.runClasses(Run.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Run {
        @Test
        public void run() throws InterruptedException {
            bindMqttService(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String shown = "";
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (System.currentTimeMillis() < end) {
                pump(100);
                String slip = slipText(activity);
                if (!slip.equals(shown)) {
                    System.out.println("---- main slip ----\n" + slip);
                    shown = slip;
                }
            }
        }
    }

    /** Binds paho's MqttService, as Android does when the activity connects. */
    static MqttService bindMqttService(Application app) {
        MqttService service = Robolectric.setupService(MqttService.class);
        IBinder binder = service.onBind(new Intent(app, MqttService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), binder);
        return service;
    }

    /** Runs the main looper over the next ms milliseconds, in real time. */
    static void pump(long ms) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Thread.sleep(ms);
    }

    /** The slip's text, one line a row. */
    static String slipText(Activity activity) {
        StringBuilder text = new StringBuilder();
        appendText(activity.findViewById(R.id.timesheet), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(String.format("%-12s", ((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean vertical = group instanceof LinearLayout && ((LinearLayout) group).getOrientation() == LinearLayout.VERTICAL;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendText(group.getChildAt(i), text);
                if (vertical) {
                    text.append('\n');
                }
            }
        }
    }
}
