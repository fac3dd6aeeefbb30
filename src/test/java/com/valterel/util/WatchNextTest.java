package com.valterel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.media.tv.TvContract.WatchNextPrograms;
import android.view.KeyEvent;

import com.valterel.AppTest;
import com.valterel.code.HomeActivity;
import com.valterel.code.LoginActivity;
import com.valterel.code.SplashActivity;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.WatchEntry;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The Android TV Watch Next row, kept by the home screen in the TV provider. */
@RunWith(RobolectricTestRunner.class)
public class WatchNextTest {

    private TvProviderStandIn tv;

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        Context app = RuntimeEnvironment.getApplication();
        AppTest.loginPreferences();
        // History is static, so entries from earlier tests are cleared first.
        Global.watchHistory.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        ProviderInfo info = new ProviderInfo();
        info.authority = android.media.tv.TvContract.AUTHORITY;
        // Registered with the TV provider's authority, so the app's content calls for Watch Next
        // reach this instance.
        tv = Robolectric.buildContentProvider(TvProviderStandIn.class).create(info).get();
    }

    /**
     * ago is subtracted from the current time, so a smaller ago means more recently watched.
     */
    private static void watched(int mode, int id, int poster, String title, long resume, long duration, long ago) {
        WatchEntry e = new WatchEntry();
        e.mode = mode; e.chnId = id; e.posterId = poster; e.title = title;
        e.resumeTime = resume; e.duration = duration; e.timestamp = System.currentTimeMillis() - ago;
        Global.addToHistory(e);
    }

    /** The cards' "title position" lines, most recent first. */
    private List<String> cards() {
        List<String> out = new ArrayList<>();
        // Locks the provider, whose data methods are synchronized on the same instance, so a sync
        // cannot change the list mid-read.
        synchronized (tv) {
            for (ContentValues v : tv.programs) {
                out.add(v.getAsString(WatchNextPrograms.COLUMN_TITLE) + " "
                        + v.getAsInteger(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
            }
        }
        return out;
    }

    @Test
    public void resumableMoviesAndEpisodesBecomeCardsUntilKidsMode() throws Exception {
        watched(1, 5001, 0, "Iron Harbor", 600_000L, 6_720_000L, 60_000L);
        watched(2, 780101, 78, "The First Call", 125_000L, 2_880_000L, 1000L);
        // 7,000,000 ms of 7,260,000 is counted as finished and gets no card. The live entry gets
        // none either, which leaves two cards.
        watched(1, 5201, 0, "Quiet Shore", 7_000_000L, 7_260_000L, 1000L);      // finished
        watched(0, 101, 0, "Valterel News", 0, 0, 1000L);                        // live
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(AppTest.waitFor(() -> cards().size() == 2));
        // The episode, watched 1 s ago, comes before the movie from 60 s ago.
        assertEquals("[The First Call 125000, Iron Harbor 600000]", cards().toString());

        // A copy of the row, kept for its values after later syncs change the list.
        ContentValues episode = new ContentValues(tv.programs.get(0));
        assertEquals(WatchNextPrograms.TYPE_TV_EPISODE, (int) episode.getAsInteger(WatchNextPrograms.COLUMN_TYPE));
        assertEquals(WatchNextPrograms.TYPE_MOVIE, (int) tv.programs.get(1).getAsInteger(WatchNextPrograms.COLUMN_TYPE));
        assertEquals(2_880_000, (int) episode.getAsInteger(WatchNextPrograms.COLUMN_DURATION_MILLIS));
        // The episode's poster is the logo of its category, 78, taken from the history entry's
        // posterId.
        assertEquals(Global.SERVER_URL + "/logo/cat/78", episode.getAsString(WatchNextPrograms.COLUMN_POSTER_ART_URI));

        // Back on the home screen after more of the movie: its card moves on, no second card.
        watched(1, 5001, 0, "Iron Harbor", 900_000L, 6_720_000L, 0);
        // Pausing and resuming makes home sync again; the same chnId updates the movie's card to
        // 900000 instead of adding one.
        home.pause().resume();
        assertTrue(AppTest.waitFor(() -> cards().toString().equals("[The First Call 125000, Iron Harbor 900000]")));

        KidsMode.setPin("1234");
        KidsMode.setOn(true);
        // Kids mode with a PIN removes every card.
        WatchNext.syncAsync(home.get());                                  // as turning kids mode on does
        assertTrue(AppTest.waitFor(() -> cards().isEmpty()));

        KidsMode.setOn(false);
        // A card opens the app at the splash; signed in with the stored code, home passes the
        // entry on to the player.
        Intent open = Intent.parseUri(episode.getAsString(WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        // A stored code lets the login sign in without typing.
        Global.spGlobal.edit().putString("active_code", "24681357").commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, open).setup().get();
        // A center press moves the splash on to the login screen.
        splash.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        LoginActivity login = AppTest.next(splash);
        assertTrue(AppTest.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        HomeActivity signedIn = AppTest.next(login);
        // Home passes the card's history entry on: chnId 780101 in mode 2, the episode.
        assertEquals("PlayerActivity INITIAL_HISTORY=true INITIAL_HISTORY_CHN_ID=780101 INITIAL_MODE=2",
                AppTest.started(signedIn));
    }
}
