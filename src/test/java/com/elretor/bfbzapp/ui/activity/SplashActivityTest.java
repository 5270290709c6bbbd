/*
 * Drives SplashActivity through its three start-up routes under Robolectric: the first-run guide,
 * the delayed hand-off to login when no session is kept, and auto-login with a stored account and
 * password. Each test writes ConfigPrefs flags before starting the activity and then inspects the
 * next started intent. autoLogin seeds the fake server with LoginActivityTest's users and polls
 * until an intent appears, because the login answer arrives asynchronously.
 */
package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.share.ConfigPrefs;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void signedOutStartReachesLoginAfterTheDelay() {
        ConfigPrefs.putBoolean("isFirst", false);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        // Nothing is started at once, because the hop to login waits on the main looper; idling it
        // for two seconds releases that delayed task.
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), nextStartedClass(splash));
    }

    @Test
    public void firstStartShowsTheGuideWhoseButtonGoesToLogin() {
        // isFirst is never written in this test, and with it unset the splash routes to the guide
        // rather than to login.
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(UserGuideActivity.class.getName(), nextStartedClass(splash));

        // The guide is started from a fresh intent, not from the splash's recorded one. Its button
        // must open login and also store isFirst as false.
        UserGuideActivity guide = start(UserGuideActivity.class, new Intent());
        View button = guide.findViewById(com.elretor.bfbzapp.R.id.btn_guide_start);
        button.performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedClass(guide));
        assertEquals(false, ConfigPrefs.getBoolean("isFirst", true));
    }

    private Intent autoLogin(String password) throws Exception {
        seed(LoginActivityTest.USERS);
        ConfigPrefs.putBoolean("isFirst", false);
        ConfigPrefs.putBoolean("isLogined", true);
        ConfigPrefs.putString("account_bak", "acme");
        ConfigPrefs.putString("password_bak", password);
        SplashActivity splash = start(SplashActivity.class, new Intent().putExtra("jump", "message"));
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda keep the intent it polled for, so the method can
        // return it once waitFor sees a start.
        waitFor(() -> (next[0] = nextStarted(splash)) != null);
        return next[0];
    }

    @Test
    public void autoLoginWithTheKeptAccountOpensMain() throws Exception {
        Intent next = autoLogin("pw1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("message", next.getStringExtra("jump"));
        // A successful answer stores the seeded user's id, which is 7.
        assertEquals("7", ConfigPrefs.getString("user_id", ""));
    }

    @Test
    public void failedAutoLoginUnbindsTheAliasAndOpensLogin() throws Exception {
        PushAgent push = PushAgent.getInstance(RuntimeEnvironment.getApplication());
        // The alias is bound first so its removal can be observed. The password "changed" does not
        // match the seeded one, so this login fails.
        push.addAlias("acme", "account");
        Intent next = autoLogin("changed");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(ConfigPrefs.getBoolean("isLogined", true));
        // The alias is removed off the calling path, so the test polls until it is gone.
        waitFor(() -> !push.getAliases().contains("acme"));
    }
}
