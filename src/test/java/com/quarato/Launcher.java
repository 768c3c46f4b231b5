/*
 * Runs the app's launch under Robolectric and records its first screen. main runs the single test
 * through JUnit and turns the outcome into the process exit code. start launches the activity and
 * lets the main looper run. It then prints the visible view tree and draws the window into a PNG
 * file.
 */
package com.quarato;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (`mvn -q test-compile exec:exec@run`): the backend stand-in with its seed, the
 * base URL setting pointed at it, and the app started from its launcher activity under Robolectric. Prints
 * the screen that shows (view tree with texts) and saves it to target/screenshots/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTest {

    /**
     * Runs the test class in-process. Each failure's stack trace goes to stderr, and the process
     * exits with 1 unless every test passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("backend stand-in: " + backend.url());
        Activity screen = launch();
        // Lets posted main-thread work, such as layout, run for 100 ms of looper time before the
        // screen is read or drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getName());
        print(root, "  ");
        // The bitmap takes the size of the window's top-level view, so the whole window ends up in
        // the image.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/start.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // compress returns false when the PNG cannot be written, and that fails the test.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first and adds two spaces of indent per level. A view that is not
     * VISIBLE (INVISIBLE or GONE) is skipped along with all of its children. TextViews also show
     * their text in quotes.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
