package com.elretor.bfbzapp.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.elretor.bfbzapp.AppTestBase;
import com.elretor.bfbzapp.share.ConfigPrefs;

import org.junit.Test;

import java.time.Duration;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void signedOutStartReachesLoginAfterTheDelay() {
        ConfigPrefs.putBoolean2("isFirst", false);
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertNull(nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(LoginActivity.class.getName(), nextStartedClass(splash));
    }

    @Test
    public void firstStartShowsTheGuideWhoseButtonGoesToLogin() {
        SplashActivity splash = start(SplashActivity.class, new Intent());
        assertEquals(UserGuideActivity.class.getName(), nextStartedClass(splash));

        UserGuideActivity guide = start(UserGuideActivity.class, new Intent());
        View button = guide.findViewById(com.elretor.bfbzapp.R.id.btn_guide_start);
        button.performClick();
        assertEquals(LoginActivity.class.getName(), nextStartedClass(guide));
        assertEquals(false, ConfigPrefs.getBoolean("isFirst", true));
    }
}
