/*
 * Tests the launcher path with no signIn: StartupActivity opens the welcome intro, and tapping
 * "Skip" there leads to LoginActivity.
 */
package com.w38s;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LaunchTest extends StubTest {

    @Test
    public void launcherWithoutSessionShowsIntroThenLogin() {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity startup = launch(StartupActivity.class, start);
        // No session was set, so StartupActivity must send the user to the welcome screen rather
        // than home.
        Intent welcome = nextStarted(startup, WelcomeActivity.class);
        Activity intro = launch(WelcomeActivity.class, welcome);
        click(intro.getWindow().getDecorView(), "Skip");
        nextStarted(intro, LoginActivity.class);
    }
}
