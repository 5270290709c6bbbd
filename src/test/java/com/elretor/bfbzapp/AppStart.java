/*
 * Walks the app from its launcher screen and prints what each screen shows. run starts
 * SplashActivity, then loops: print the screen, act on the guide or login screen, and let next
 * find the activity that screen started. next advances the main looper until the watched activity
 * has started something, then builds and settles that activity, or returns null when nothing
 * opens.
 */
package com.elretor.bfbzapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elretor.bfbzapp.ui.activity.LoginActivity;
import com.elretor.bfbzapp.ui.activity.SplashActivity;
import com.elretor.bfbzapp.ui.activity.UserGuideActivity;
import com.elretor.bfbzapp.ui.activity.WebActivity;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

/**
 * The README's start command (not part of the test run): starts the launcher activity in
 * Robolectric against the stand-in server with its sample data, follows the screens it opens
 * (pressing the guide's button, and signing in when -Daccount and -Dpassword are given) and prints
 * each screen with the texts it shows; with -DpushUrl it then sends a notification click that opens
 * that page, and follows it too.
 */
public class AppStart extends AppTestBase {

    @Test
    public void run() throws Exception {
        server.reseed(new File("stubs/backend/sample-seed.json"));
        // An empty property means its step is skipped: no sign-in, no notification click.
        String account = System.getProperty("account", "");
        String password = System.getProperty("password", "");
        String pushUrl = System.getProperty("pushUrl", "");
        Activity screen = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN));
        // At most eight screens are followed, so screens that keep opening one another cannot loop
        // forever.
        for (int step = 0; screen != null && step < 8; step++) {
            print(screen);
            if (screen instanceof UserGuideActivity) {
                screen.findViewById(R.id.btn_guide_start).performClick();
            } else if (screen instanceof LoginActivity && !account.isEmpty()) {
                ((EditText) screen.findViewById(R.id.et_account)).setText(account);
                ((EditText) screen.findViewById(R.id.et_pwd)).setText(password);
                screen.findViewById(R.id.btn_login).performClick();
            }
            // Kept because next may set screen to null, while the notification click needs this
            // activity's context and the following next must watch it again.
            Activity shown = screen;
            screen = next(shown);
            if (screen == null && !pushUrl.isEmpty()) {
                // a notification click through the push stand-in, naming the web page screen
                UMessage click = new UMessage();
                click.activity = WebActivity.class.getName();
                click.extra.put("pushUrl", pushUrl);
                PushAgent.getInstance(shown).handleNotificationClick(shown.getApplicationContext(), click);
                // Cleared so the click is sent only once; a second dead end then ends the loop.
                pushUrl = "";
                screen = next(shown);
            }
        }
    }

    private static Activity next(Activity screen) throws InterruptedException {
        // A one-slot array lets the lambda hand the found intent out, since it can only capture
        // effectively final locals.
        Intent[] next = new Intent[1];
        try {
            waitFor(() -> {
                // Each round moves the looper clock on by 100 ms so timed posts can fire;
                // waitFor's 500 rounds give up to 50 s of looper time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next[0] = shadowOf(screen).getNextStartedActivity();
                return next[0] != null;
            });
        } catch (AssertionError nothingOpened) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    next[0].getComponent().getClassName());
            Activity opened = start(type, next[0]);
            // Idle, sleep half a second for replies arriving on server threads, then idle again so
            // their callbacks run before the screen is printed.
            waitFor(() -> true);
            Thread.sleep(500);
            waitFor(() -> true);
            return opened;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void print(Activity screen) {
        StringBuilder texts = new StringBuilder();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
    }

    private static void collect(View view, StringBuilder texts) {
        // INVISIBLE views as well as GONE ones hide their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
