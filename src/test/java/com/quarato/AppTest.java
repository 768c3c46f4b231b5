package com.quarato;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import com.quarato.backend.Backend;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: one backend stand-in per JVM, reloaded from its seed for each test, with the
 * base URL setting pointed at it; each test starts as a fresh install of the app (its static state reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SEED = "stubs/seed.json";
    static Backend backend;

    @Before
    public void freshInstall() throws Exception {
        if (backend == null) {
            backend = Backend.start(0, SEED);
            System.setProperty("quarato.backend", backend.url());
        } else {
            backend.reset(SEED);
        }
        setStatic(SharedPref.class, "mSharedPreferences", null);
        setStatic(Constants.class, "dialog", null);
        setStatic(ActivityStringInfo.class, "globalDialog", null);
        setStatic(ActivityStringInfo.class, "isDialogShown", false);
        Constants.SERVICE_NAME = "";
        Constants.TEAM = "";
        Constants.initialLocationPingFlag = false;
        SharedPref.init(RuntimeEnvironment.getApplication());
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, moving the clock, until the condition holds (network answers come from other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
