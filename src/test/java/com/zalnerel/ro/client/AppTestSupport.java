package com.zalnerel.ro.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * Runs the stand-in servers around each test class, and drives the main looper (100 ms of its clock a
 * step) while the app's own threads work in real time.
 */
public abstract class AppTestSupport {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    static void runUntil(String what, BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 500; step++) {
            if (done.getAsBoolean()) {
                return;
            }
            step(1);
        }
        fail("timed out waiting for " + what);
    }

    static void step(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs until the app starts an activity of the given class; the intent that started it. */
    static Intent started(Class<?> activity) throws InterruptedException {
        final Intent[] found = new Intent[1];
        runUntil(activity.getSimpleName() + " to start", () -> {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static SharedPreferences constants() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("Constants", Context.MODE_MULTI_PROCESS);
    }
}
