/*
 * Exercises the modern dashboard, HomeActivityV2, against StandInServers with an empty catalog.
 * One test checks that each sidebar entry and hub card starts the right screen with the right
 * extras, and that Back shows the exit dialog. Another feeds movie categories into Global while
 * moving the main looper's clock, to watch the new-movies row refresh and then stop. The last
 * compares the sports rows with the matches SportsApi returns.
 */
package com.valterel.code;

import static com.valterel.AppTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.netutil.SportsApi;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The modern dashboard's own jobs: sidebar, hubs, new movies, sports, Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityV2Test {

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        AppTest.loginPreferences();
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        // While this flag is false the new-movies row keeps refreshing; the second test sets it to
        // true to end the refreshes.
        Global.moviesPreloadDone = false;
    }

    /**
     * Builds a movie category whose channels carry the given ids and the titles "Movie <id>"; the
     * category's own title stays unset.
     */
    private static Category movies(int id, int... movieIds) {
        Category c = new Category();
        c.id = id;
        for (int m : movieIds) {
            Channel ch = new Channel();
            ch.id = m;
            ch.title = "Movie " + m;
            c.pChannels.add(ch);
        }
        return c;
    }

    @Test
    public void sidebarAndHubsOpenTheirScreensAndBackAsksBeforeExit() {
        HomeActivityV2 home = Robolectric.buildActivity(HomeActivityV2.class).setup().get();
        int[] nav = {R.id.nav_v2_live, R.id.nav_v2_movies, R.id.nav_v2_series, R.id.nav_v2_mylist, R.id.nav_v2_favorites};
        // Each expected string is in AppTest.started's form: the class name, then the extras
        // sorted by key.
        String[] opens = {"PlayerActivity INITIAL_MODE=0", "PlayerActivity INITIAL_MODE=1", "PlayerActivity INITIAL_MODE=2",
                "QuranActivity", "PlayerActivity INITIAL_FAVORITES=true INITIAL_MODE=1"};
        for (int i = 0; i < nav.length; i++) {
            home.findViewById(nav[i]).performClick();
            assertEquals(opens[i], started(home));
        }
        ViewGroup hubs = home.findViewById(R.id.v2_hubs_row);
        // The hub cards in layout order, with the series category id each one opens; the classic
        // home screen's cards open the same nine ids.
        int[] shows = {78, 123, 12332, 121, 124, 9342, 12001, 12365, 12378};
        assertEquals(shows.length, hubs.getChildCount());
        for (int i = 0; i < shows.length; i++) {
            hubs.getChildAt(i).performClick();
            assertEquals("PlayerActivity INITIAL_CAT_ID=" + shows[i] + " INITIAL_MODE=2", started(home));
        }

        // A full press, down then up, is sent before the exit dialog is read.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.exit_msg), AppTest.dialogMessage());
        AppTest.clickInDialog(home.getString(R.string.cancel));
        assertFalse(home.isFinishing());
    }

    @Test
    public void newMoviesRowGrowsWhileTheCatalogLoads() {
        HomeActivityV2 home = Robolectric.buildActivity(HomeActivityV2.class).setup().get();
        View section = home.findViewById(R.id.v2_movies_section);
        ViewGroup row = home.findViewById(R.id.v2_movies_row);
        // With movieList empty, the section is not shown.
        assertFalse(section.isShown());

        Global.movieList.add(movies(110, 5, 9));
        // Unlike AppTest.waitFor, this moves the clock two seconds forward, so the delayed
        // refreshes the screen posts get to run.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(section.isShown());
        assertEquals(2, row.getChildCount());
        Global.movieList.add(movies(112, 7, 9));                                  // 9 again: once
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // The ids 5, 9, 7 and 9 give three rows, because the repeated 9 is shown once.
        assertEquals(3, row.getChildCount());
        row.getChildAt(0).performClick();                                          // newest first
        // Row 0 is movie 9, the highest id added so far.
        assertEquals("PlayerActivity INITIAL_MODE=1 INITIAL_VOD_ID=9", started(home));

        Global.moviesPreloadDone = true;                                           // one last pass, then none
        Global.movieList.add(movies(119, 3));
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        // After the flag is set, one more refresh still runs and adds movie 3, making four rows;
        // four more seconds after that add nothing for movie 1.
        assertEquals(4, row.getChildCount());
        Global.movieList.add(movies(120, 1));
        ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS);
        assertEquals(4, row.getChildCount());
    }

    @Test
    public void liveSportsAndTodaysMatchesFromTheSportsFeed() {
        // The test fetches today's matches itself and splits them by the live flag, so the
        // expected counts follow whatever the feed returns.
        List<SportsApi.Match> today = SportsApi.getTodayMatches();
        List<String> live = new ArrayList<>(), later = new ArrayList<>();
        for (SportsApi.Match m : today) (m.live ? live : later).add(m.homeTeam + " vs " + m.awayTeam);
        HomeActivityV2 home = Robolectric.buildActivity(HomeActivityV2.class).setup().get();
        assertTrue(AppTest.waitFor(() -> home.findViewById(R.id.v2_today_section).isShown()));
        ViewGroup liveRow = home.findViewById(R.id.v2_live_row);
        assertEquals(live.size(), liveRow.getChildCount());
        assertEquals(!live.isEmpty(), home.findViewById(R.id.v2_live_section).isShown());
        ViewGroup list = home.findViewById(R.id.v2_today_list);
        // Today's list shows at most six of the matches that are not live.
        assertEquals(Math.min(6, later.size()), list.getChildCount());
        ViewGroup first = (ViewGroup) list.getChildAt(0);
        // Child 2 of a row holds "home vs away" with one space of padding on each side.
        assertEquals(" " + later.get(0) + " ", ((TextView) first.getChildAt(2)).getText().toString());
    }
}
