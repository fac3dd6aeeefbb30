/*
 * Robolectric tests of SplashActivity: the intro GIF plays and then LoginActivity opens, a key
 * press skips straight there, and a crash report left on disk is shown and holds the splash until
 * dismissed. ShadowLooper advances main-looper time so timed steps can be checked both before and
 * after they fire. shadowOf(a).getNextStartedActivity shows whether, and which, activity the
 * splash has started.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.valterel.AppTest;
import com.valterel.iptv.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent nextStarted(SplashActivity a) {
        // Returns null if the splash has started nothing yet.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void introPlaysOnceThenOpensLogin() throws Exception {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView logo = a.findViewById(R.id.splash_logo);
        assertTrue(logo.isShown());
        // Glide decodes the intro off the main thread.
        assertTrue(AppTest.waitFor(() -> logo.getDrawable() instanceof GifDrawable));

        // The placeholder GIF lasts two seconds; the splash leaves 300 ms after it ends.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // At 1500 ms the GIF's 2000 ms plus 300 ms have not passed.
        assertNull(nextStarted(a));
        // 1500 + 1000 = 2500 ms passes 2300 ms, so login must now be started.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = nextStarted(a);
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void keyPressSkipsToLogin() {
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Both the down and the up event are sent, as a remote's key press would send them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        Intent next = nextStarted(a);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void earlierCrashIsShownUntilClosedThenDeleted() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File crash = new File(ctx.getFilesDir(), "last_crash.txt");
        // Written before the splash is built so that it is found during setup.
        try (FileOutputStream out = new FileOutputStream(crash)) {
            out.write("thread: main\njava.lang.IllegalStateException: boom".getBytes("UTF-8"));
        }
        SplashActivity a = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("IllegalStateException: boom"));
        assertEquals(ctx.getString(R.string.crash_report_title), shadowOf(dialog).getTitle().toString());
        // The intro ends and its 10 s safety net passes: the splash waits for the report.
        ImageView logo = a.findViewById(R.id.splash_logo);
        assertTrue(AppTest.waitFor(() -> logo.getDrawable() instanceof GifDrawable));
        // 11 s passes the intro and the 10 s safety net, yet the splash must not move on while the
        // report is open.
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertTrue(dialog.isShowing());
        assertNull(nextStarted(a));
        // The file is kept until the report is closed.
        assertTrue(crash.exists());

        // Closing the report deletes the file and only then opens login.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(crash.exists());
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
        // A second splash must show no dialog, since the report file is gone.
        ShadowDialog.reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
