/*
 * Gives each test the app's backends on this machine. One mosquitto broker serves a whole test
 * class, started in a temporary directory before the first test and stopped after the last. A
 * fresh TrackServer, built from the sample file on the fixed port, serves each single test, so a
 * test may edit server.data without touching the next one. A test calls startMain or
 * startMainShowingRace, and stopAll tears the activity and MQTT service down only when startMain
 * ran. pumpUntil drives the app until a condition holds, failing after 20 seconds of wall-clock
 * time.
 */
package com.dalribex.dragbsl;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import trackserver.TrackServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app against the track server replacement with the sample data, and the broker.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackTestBase {
    /**
     * Relative to the working directory the tests run in.
     */
    static final String SAMPLE = "stubs/trackserver/sample-track.json";
    /**
     * Static, so all tests of one class share the broker; brokerLog reads its log from brokerDir.
     */
    private static Process broker;
    private static File brokerDir;
    TrackServer server;
    ActivityController<MainActivity> main;
    /**
     * Set together with main, so whenever main is non-null this is too.
     */
    private MqttService mqttService;

    @BeforeClass
    public static void startBroker() throws Exception {
        brokerDir = Files.createTempDirectory("broker").toFile();
        // startBroker returns only once the broker takes connections, and throws otherwise.
        broker = TrackServer.startBroker(TrackServer.load(SAMPLE), brokerDir);
    }

    @AfterClass
    public static void stopBroker() throws InterruptedException {
        broker.destroy();
        // Waits for the process to end, so the next class's broker, on the same port from the same
        // sample, can bind it.
        broker.waitFor();
    }

    @Before
    public void startServer() throws Exception {
        // Same fixed port every test, which works only because stopAll stops the previous server.
        server = new TrackServer(TrackServer.load(SAMPLE), TrackServer.PORT);
        server.start();
    }

    @After
    public void stopAll() {
        if (main != null) {
            // Lifecycle steps in reverse of setup's create, start and resume.
            main.pause().stop().destroy();
            mqttService.onDestroy();
        }
        server.stop();
    }

    /** MainActivity as the start builds it, in a fresh install: no client id kept from an earlier test. */
    MainActivity startMain() {
        // Must come before buildActivity, whose setup() runs create, start and resume at once.
        ReflectionHelpers.setStaticField(MainActivity.class, "uniqueID", null);
        // The service is kept so stopAll can destroy it after the activity.
        mqttService = Start.bindMqttService(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    MainActivity startMainShowingRace() throws InterruptedException {
        final MainActivity activity = startMain();
        // Text in the left entry is taken as the sign that a race is on screen.
        pumpUntil(() -> text(activity, R.id.entry_left).length() > 0);
        return activity;
    }

    static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 20 seconds from the call. A condition already true
        // returns at once, without pumping.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round pumps 20 and then checks the condition again.
            Start.pump(20);
        }
    }

    static String brokerLog() {
        try {
            // The file named in startBroker's output redirect, read whole as UTF-8.
            return new String(Files.readAllBytes(new File(brokerDir, "mosquitto.log").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Wrapped unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The activity that from started last, built as Android builds it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the intent off the queue of started activities; if nothing was started it is null
        // and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds it from the very intent, so the activity sees the extras the caller put in.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A quick vertical fling over view. */
    static void swipe(View view, float fromY, float toY) {
        long start = SystemClock.uptimeMillis();
        // All three events share the down time start and x = 100. They are stamped at +0, +30 and
        // +60 ms, with the move halfway: for fromY 800 and toY 200 it is at 500, so 600 px pass in
        // 60 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, 100, toY, 0));
    }
}
