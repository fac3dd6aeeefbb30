/*
 * Tests the phone remote, an HTTP server on port 8765 that the settings dialog turns on and shows
 * with its URL and pairing code. A phone POSTs pair with the code to get a token, then key with
 * that token. Each key moves focus on the home screen or, when a dialog is open, inside the
 * dialog. setUp gives the emulated network a loopback address and builds a TV-sized HomeActivity
 * that already has focus. The server's state lives in static RemoteServer calls, so every test
 * turns it off afterwards. Helpers find dialog text by prefix and make the POSTs, returning the
 * status and body.
 */
package com.valterel.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.code.HomeActivity;
import com.valterel.code.QuranActivity;
import com.valterel.iptv.R;
import com.valterel.model.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The qualifiers give a landscape television configuration, so the TV layout with its sidebar is
 * used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class RemoteServerTest {

    /** The TV's address: this machine's loopback address that the stand-ins are given too. */
    private static final String IP = System.getProperty("stubs.ip", "127.0.0.1");

    /**
     * The controller is kept so a test can pause and resume the home screen around another
     * activity.
     */
    private ActivityController<HomeActivity> homeScreen;
    private HomeActivity home;

    @Before
    public void tvOnLoopbackNetwork() throws Exception {
        // The server's URL is built from this address, so it is set before the home screen starts.
        network(IP);
        // This test's own preferences: another test's, kids mode on in them, would send home away.
        Global.spGlobal = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        // A screen reading the preferences set just above, so another test's kids mode cannot send
        // it away.
        homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        home = homeScreen.get();
        // The focus tests start from the sidebar item focused here, so the test waits for any
        // focus at all.
        AppTest.waitFor(() -> home.getWindow().getCurrentFocus() != null);
    }

    @After
    public void serverOff() {
        // RemoteServer is reached through static calls, so it is turned off after every test to
        // keep the next one from finding it running or paired.
        RemoteServer.setEnabled(false);
    }

    /**
     * A null ip leaves the link properties without any address, which is the no-network case.
     * Otherwise the address is given a /24 prefix on the active network.
     */
    private static void network(String ip) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        if (ip != null) lp.addLinkAddress(new LinkAddress(InetAddress.getByName(ip), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
    }

    /** Settings → phone remote, as the user opens it. */
    private Dialog openRemote() {
        home.findViewById(R.id.btn_settings).performClick();
        view(ShadowDialog.getLatestDialog(), home.getString(R.string.settings_remote)).performClick();
        // The condition is already true, so this call matters only for what waitFor does before it
        // checks; the latest dialog is read after it.
        AppTest.waitFor(() -> true);
        return ShadowDialog.getLatestDialog();
    }

    /** The dialog's text view whose text starts with {@code prefix}. */
    private static TextView view(Dialog d, String prefix) {
        return find(d.getWindow().getDecorView(), prefix);
    }

    /**
     * A depth-first search in child order that returns the first text view whose text starts with
     * prefix, or null when none does.
     */
    private static TextView find(View v, String prefix) {
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix)) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), prefix);
            if (t != null) return t;
        }
        return null;
    }

    /** POSTs to the phone-side address; returns the status and, after it, the body. */
    private static String[] post(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        int status = c.getResponseCode();
        // HttpURLConnection's input stream throws for error statuses, so from 400 on the body is
        // read from the error stream. The status and the UTF-8 body are returned as strings.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String[]{String.valueOf(status), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    /**
     * A refused or failed connection to port 8765 counts as closed; a connection that opens means
     * the server still answers.
     */
    private static boolean portClosed() {
        try (Socket s = new Socket(IP, 8765)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the URL and the code as the dialog shows them, finding the code's view by its text. It
     * asserts a 200 and returns the body, which the tests then send as the t token.
     */
    private String pair(Dialog d) throws IOException {
        String url = view(d, "http://").getText().toString();
        String code = view(d, RemoteServer.code()).getText().toString();
        String[] r = post(url + "pair?c=" + code);
        assertEquals("200", r[0]);
        return r[1];
    }

    @Test
    public void phonePairsFromTheDialogAndMovesFocusOnHome() throws Exception {
        Dialog d = openRemote();
        String url = view(d, "http://").getText().toString();
        // The URL is the network address set up above, plus port 8765.
        assertEquals("http://" + IP + ":8765/", url);
        // Posting the right code to the root returns the phone's key page, which carries a right
        // key among its buttons.
        assertTrue(post(url + "?c=" + RemoteServer.code())[1].contains("data-k=\"right\""));

        String token = pair(d);
        // The paired count in the dialog becomes 1 once the pair request has been handled.
        assertTrue(AppTest.waitFor(() -> view(d, home.getString(R.string.remote_paired_n, "1")) != null));
        assertEquals(home.getString(R.string.remote_paired_toast), ShadowToast.getTextOfLatestToast());
        d.dismiss();

        View channels = home.findViewById(R.id.nav_channels);
        assertTrue(channels.isFocused());
        // One down moves focus from channels to the movies item below it.
        assertEquals("200", post(url + "key?k=down&t=" + token)[0]);
        assertTrue(AppTest.waitFor(() -> home.findViewById(R.id.nav_movies).isFocused()));
        assertEquals("200", post(url + "key?k=right&t=" + token)[0]);
        View sidebar = home.findViewById(R.id.sidebar);
        // Right takes focus out of the sidebar into the content.
        assertTrue(AppTest.waitFor(() -> home.getWindow().getCurrentFocus().getParent() != sidebar));
    }

    @Test
    public void afterBackFromQuranThePhoneMovesFocusOnHome() throws Exception {
        Dialog d = openRemote();
        String key = view(d, "http://").getText() + "key?t=" + pair(d) + "&k=";
        d.dismiss();
        // Three downs from channels lead to favorites, as the next assertion checks.
        for (int i = 0; i < 3; i++) post(key + "down");
        assertTrue(AppTest.waitFor(() -> home.findViewById(R.id.nav_favorites).isFocused()));
        post(key + "ok");
        assertTrue(AppTest.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null));
        // Home is paused before the new activity is taken over, and resumed after back finishes
        // it, in the order a real return would follow.
        homeScreen.pause();
        QuranActivity quran = AppTest.next(home);
        post(key + "back");
        assertTrue(AppTest.waitFor(quran::isFinishing));
        homeScreen.resume();
        post(key + "down");
        // After the return, one more down goes on from favorites to kids, so the remote still
        // drives the home screen.
        assertTrue(AppTest.waitFor(() -> home.findViewById(R.id.nav_kids).isFocused()));
    }

    @Test
    public void withADialogOpenThePhoneMovesFocusInTheDialog() throws Exception {
        Dialog d = openRemote();
        String token = pair(d);
        View forget = view(d, home.getString(R.string.remote_forget));
        View off = view(d, home.getString(R.string.remote_off));
        // In the open dialog, forget has focus first, and right moves it to the off button next to
        // it.
        assertTrue(forget.isFocused());
        post(view(d, "http://").getText() + "key?k=right&t=" + token);
        assertTrue(AppTest.waitFor(off::isFocused));
        // The home screen's focus stays where it was while the dialog takes the keys.
        assertTrue(home.findViewById(R.id.nav_channels).isFocused());
    }

    @Test
    public void wrongCodeUnpairedPhoneAndUnknownKeyAreRefused() throws Exception {
        Dialog d = openRemote();
        String url = view(d, "http://").getText().toString();
        // Picks a code that cannot match: 0001 when the real code is 0000, otherwise 0000.
        String wrong = RemoteServer.code().equals("0000") ? "0001" : "0000";
        assertEquals("403", post(url + "pair?c=" + wrong)[0]);
        // A refused pair adds no phone.
        assertEquals(0, RemoteServer.pairedCount());

        // An unknown token is refused with 403 before the key is looked at.
        assertEquals("403", post(url + "key?k=down&t=stranger")[0]);
        // A valid token with a key the server does not know gets 400.
        assertEquals("400", post(url + "key?k=home&t=" + pair(d))[0]);
        AppTest.waitFor(() -> true);
        // Neither refused request may move focus off channels.
        assertTrue(home.findViewById(R.id.nav_channels).isFocused());
    }

    @Test
    public void forgetThenTurnOffStopsTheServer() throws Exception {
        Dialog d = openRemote();
        String url = view(d, "http://").getText().toString();
        String token = pair(d);
        assertEquals(1, RemoteServer.pairedCount());

        view(d, home.getString(R.string.remote_forget)).performClick();
        // Forget clears the paired phones, so the dialog shows 0 and the old token is refused.
        assertNotNull(view(d, home.getString(R.string.remote_paired_n, "0")));
        assertEquals("403", post(url + "key?k=down&t=" + token)[0]);

        view(d, home.getString(R.string.remote_off)).performClick();
        assertFalse(d.isShowing());
        assertEquals(home.getString(R.string.remote_off_done), ShadowToast.getTextOfLatestToast());
        assertNull(RemoteServer.url());
        assertTrue("server still answers", AppTest.waitFor(RemoteServerTest::portClosed)); // the close takes a moment
        // Off lasts: a new screen does not start it again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertFalse(RemoteServer.isEnabled());
        assertNull(RemoteServer.url());
    }

    @Test
    public void noNetworkAddressShowsNoUrl() throws Exception {
        // With no address on the network, the server is still on but has no URL to show.
        network(null);
        Dialog d = openRemote();
        assertTrue(RemoteServer.isEnabled());
        assertNull(RemoteServer.url());
        assertNotNull(view(d, home.getString(R.string.remote_no_network)));
    }
}
