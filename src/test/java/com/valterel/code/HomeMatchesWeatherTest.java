/*
 * Checks two parts of HomeActivity's header under Robolectric: the weather chip and the block that
 * presents today's matches. Each test builds the activity through setup(), waits through
 * AppTest.waitFor until the block under test is shown, and then compares its TextViews with
 * expected values. The matches test reads SportsApi.getTodayMatches() first and holds the hero to
 * the first match of that list.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.netutil.SportsApi;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** HomeActivity's header weather chip and its hero of today's matches. */
@RunWith(RobolectricTestRunner.class)
public class HomeMatchesWeatherTest {

    /**
     * Runs before each test: StandInServers starts and AppTest stores the login preferences, so
     * every test builds its activity on the same starting state.
     */
    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        AppTest.loginPreferences();
    }

    /**
     * Reads a view's text as a String; the cast fails if the id does not name a TextView.
     */
    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void weatherChipShowsCurrentWeather() {
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View chip = a.findViewById(R.id.weather_block);
        // The assertion on waitFor's result makes a chip that never shows fail here, before any of
        // its text is read.
        assertTrue(AppTest.waitFor(chip::isShown));
        // stubs/data/wttr.json: 24 °C, partly cloudy (116), Cairo.
        assertEquals("24°C", text(a, R.id.tv_weather_temp));
        assertEquals("Cairo", text(a, R.id.tv_weather_city));
        assertEquals("\u26C5", text(a, R.id.tv_weather_icon));
    }

    @Test
    public void heroShowsTodaysMatchesLiveFirst() {
        // Read before the activity is built; get(0) below throws if the list is empty, so the test
        // needs at least one match today.
        List<SportsApi.Match> today = SportsApi.getTodayMatches();
        HomeActivity a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(AppTest.waitFor(() -> a.findViewById(R.id.match_block).isShown()));
        // While the match block shows, the plain title block must be hidden.
        assertFalse(a.findViewById(R.id.hero_title_block).isShown());
        // The fixtures put one match 25 minutes into play: first unless it began before midnight (UTC).
        SportsApi.Match first = today.get(0);
        assertEquals(first.homeTeam, text(a, R.id.match_home_name));
        assertEquals(first.awayTeam, text(a, R.id.match_away_name));
        // The expected badge follows the first match's live flag: live_now while it is in play,
        // home_today_badge otherwise.
        assertEquals(a.getString(first.live ? R.string.live_now : R.string.home_today_badge), text(a, R.id.match_badge));
        assertEquals(first.league, text(a, R.id.match_league));
        ImageView badge = a.findViewById(R.id.match_home_badge);
        // The badge loads from the stand-in over its transparent placeholder.
        assertTrue(AppTest.waitFor(() -> badge.getDrawable() instanceof BitmapDrawable));
    }
}
