/*
 * Gives every screen test one BackendServer, started once by the static initializer on an empty
 * seed, with its URLs put in system properties before any test runs. Tests swap its data through
 * seed, the @Before method clears two static singletons by reflection, and start, waitFor and the
 * lookup helpers drive activities on Robolectric's main looper.
 */
package com.elretor.bfbzapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Shared set-up for the screen tests: one stand-in server for the whole run (ApiClient reads its
 * address once), reseeded by each test, and the app's static caches cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer server;

    static {
        try {
            server = BackendServer.start(writeSeed("{}"), 0);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions; a failure here surfaces as
            // ExceptionInInitializerError and no subclass can load.
            throw new IllegalStateException(e);
        }
        System.setProperty("api.base.url", server.baseUrl());
        System.setProperty("api.login.url", server.loginUrl());
    }

    /** Writes a seed beside copies of the sample pictures. */
    protected static File writeSeed(String json) throws Exception {
        // A fresh directory for each call, so the picture copies never meet existing files, which
        // Files.copy would refuse.
        File dir = Files.createTempDirectory("seed").toFile();
        for (String png : new String[] {"head.png", "product.png"}) {
            Files.copy(new File("stubs/backend/" + png).toPath(), new File(dir, png).toPath());
        }
        File seed = new File(dir, "seed.json");
        Files.write(seed.toPath(), json.getBytes(StandardCharsets.UTF_8));
        return seed;
    }

    protected static void seed(String json) throws Exception {
        server.reseed(writeSeed(json));
    }

    @Before
    public void clearStaticCaches() throws Exception {
        // Nulling these keeps the preferences and the activity stack of one test out of the next.
        setStatic(com.elretor.bfbzapp.share.ConfigPrefs.class, "prefs", null);
        setStatic(ActivityStack.class, "instance", null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of a 10 ms sleep give the 5 s in the message; the condition is checked after
        // each idle, so one that already holds returns at once.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached in 5 s");
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume before the idle runs the work
        // it posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The next activity the given one started, or null. */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call yields the one
        // after it or null; peekNextStartedActivity leaves it in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static String nextStartedClass(Activity activity) {
        Intent next = nextStarted(activity);
        return next == null ? null : next.getComponent().getClassName();
    }

    /** True when some visible TextView under the view shows exactly this text. */
    protected static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // contentEquals matches the exact characters, so a partial or longer text does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
