package com.quarato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarato.api.ServiceGenerator;
import com.quarato.backend.Backend;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Base of the app's tests: one backend stand-in per JVM, reloaded from its seed for each test, with the
 * base URL setting pointed at it; each test starts as a fresh install of the app (its static state reset).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String SEED = "stubs/seed.json";
    static final String[] CLIENTS = {"httpClient", "newHttpClient"};
    static Backend backend;

    @Before
    public void freshInstall() throws Exception {
        // Frames come with the clock, as on a device: the loading screens' endlessly restarting
        // animations would otherwise keep an idle main looper busy forever.
        ShadowChoreographer.setPaused(true);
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
        Constants.enableSignOut = true;
        for (String client : CLIENTS) {
            client(client).interceptors().clear();
        }
        setStatic(ServiceGenerator.class, "interceptor", null);
        // FileProvider keeps its roots in a static map, but each test's app has a data dir of its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        SharedPref.init(RuntimeEnvironment.getApplication());
    }

    /** Lets the calls a test started answer within it: a late answer would run in the next test's app. */
    @After
    public void letTheCallsAnswer() throws Exception {
        List<Dispatcher> dispatchers = new ArrayList<>();
        for (String client : CLIENTS) {
            dispatchers.add(client(client).build().dispatcher());
        }
        BooleanSupplier calling = () -> dispatchers.stream().anyMatch(d -> d.runningCallsCount() > 0);
        do {
            waitFor(() -> !calling.getAsBoolean());
            shadowOf(Looper.getMainLooper()).idle();
        } while (calling.getAsBoolean());
    }

    /** ServiceGenerator's shared client builders (static: one JVM, many "installs"). */
    static OkHttpClient.Builder client(String name) throws Exception {
        Field field = ServiceGenerator.class.getDeclaredField(name);
        field.setAccessible(true);
        return (OkHttpClient.Builder) field.get(null);
    }

    /** Starts the app from its launcher activity as Android does: the manifest's providers, the splash, then the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (ProviderInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
        TempActivity splash = Robolectric.buildActivity(TempActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        return next(splash);
    }

    /** Starts the activity that the given one asked for, as Android would. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Reloads the backend stand-in from its seed as changed by the given edit. */
    static void seed(Consumer<JsonObject> edit) throws Exception {
        JsonObject db = JsonParser.parseString(Files.readString(Paths.get(SEED))).getAsJsonObject();
        edit.accept(db);
        Path copy = Files.createTempFile("seed", ".json");
        copy.toFile().deleteOnExit();
        Files.writeString(copy, db.toString());
        backend.reset(copy.toString());
    }

    /** The colour of a pixel that went through the camera's JPEG: each channel within a few steps of the expected. */
    static void assertColour(int expected, int pixel) {
        for (int shift = 0; shift <= 24; shift += 8) {
            assertTrue(Integer.toHexString(pixel), Math.abs((expected >>> shift & 0xFF) - (pixel >>> shift & 0xFF)) <= 4);
        }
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
