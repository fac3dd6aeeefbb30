/*
 * Signs in with a code against StandInServers, opens the home screen and checks the diagnostics
 * report from its settings dialog. The report first shows a running message and is filled in
 * later. The test therefore waits for that text to change before it compares the whole report.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Before
    public void startServers() throws Exception {
        StandInServers.start();
    }

    /** Clicks the first view under root that shows this text. */
    private static boolean click(View root, String text) {
        // A match returns whatever performClick returns. A matching view without a click listener
        // returns false, and the search then goes on with its siblings. Unlike AppTest.find, this
        // also searches views that are not shown.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void diagnosticsReportCodeLoginAndLoadedCatalog() {
        LoginActivity login = LoginActivityTest.submit(LoginActivityTest.CODE);
        assertTrue(LoginActivityTest.left(login));
        HomeActivity home = AppTest.next(login);

        home.findViewById(R.id.btn_settings).performClick();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.settings_diag)));
        TextView report = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        String running = home.getString(R.string.diag_running);
        // waitFor runs the main looper without moving the clock, so this waits on real background
        // work for up to ten seconds.
        assertTrue(AppTest.waitFor(() -> !running.contentEquals(report.getText())));
        // The expected report passes 3, 3 and 10 as the format arguments of the live, movie and
        // series lines, after the code mode and a ticked login line.
        assertEquals(home.getString(R.string.diag_mode_label) + home.getString(R.string.mode_code) + "\n\n"
                        + home.getString(R.string.diag_login) + ": ✓\n"
                        + home.getString(R.string.diag_loaded_header)
                        + home.getString(R.string.diag_loaded_live, 3) + "\n"
                        + home.getString(R.string.diag_loaded_movies, 3) + "\n"
                        + home.getString(R.string.diag_loaded_series, 10),
                report.getText().toString());
    }
}
