/*
 * Exercises the classic HomeActivity against StandInServers. Each test seeds Global (watch
 * history, live list) before building the activity. It then clicks views and reads back the
 * screens started (through AppTest.started), the dialogs, the toasts or the text views. Timed
 * behaviour, meaning the hero rotation and the reload delay, is driven by advancing the main
 * looper's clock with ShadowLooper.
 */
package com.valterel.code;

import static com.valterel.AppTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Global;
import com.valterel.model.WatchEntry;
import com.valterel.netutil.SportsApi;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The classic home screen's own jobs: nav rail, cards, Continue Watching, hero, header, Back. */
@RunWith(RobolectricTestRunner.class)
public class HomeDashboardTest {

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        AppTest.loginPreferences();
        // History lives in static Global state, so each test starts with none.
        Global.watchHistory.clear();
    }

    private static String text(HomeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Watched {@code ago} ms ago, as the player records it. */
    private static void watched(int mode, int id, String title, long resume, long duration, long ago) {
        WatchEntry e = new WatchEntry();
        e.mode = mode; e.chnId = id; e.title = title; e.resumeTime = resume; e.duration = duration;
        // The timestamp is set back by ago, so entries sort by how recently they were watched.
        e.timestamp = System.currentTimeMillis() - ago;
        Global.addToHistory(e);
    }

    @Test
    public void navRailAndCardsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] nav = {R.id.nav_channels, R.id.nav_movies, R.id.nav_series, R.id.nav_favorites, R.id.nav_kids};
        String[] opens = {"PlayerActivity INITIAL_MODE=0", "PlayerActivity INITIAL_MODE=1", "PlayerActivity INITIAL_MODE=2",
                "QuranActivity", "PlayerActivity INITIAL_CAT_ID=119 INITIAL_MODE=1"};
        for (int i = 0; i < nav.length; i++) {
            home.findViewById(nav[i]).performClick();
            assertEquals(opens[i], started(home));
        }
        int[] cards = {R.id.card_netflix, R.id.card_shahid, R.id.card_arabic, R.id.card_hbo, R.id.card_apple,
                R.id.card_amazon, R.id.card_tod, R.id.card_turkdub, R.id.card_turksub};
        int[] shows = {78, 123, 12332, 121, 124, 9342, 12001, 12365, 12378};
        for (int i = 0; i < cards.length; i++) {
            home.findViewById(cards[i]).performClick();
            assertEquals("PlayerActivity INITIAL_CAT_ID=" + shows[i] + " INITIAL_MODE=2", started(home));
        }
        home.findViewById(R.id.btn_download).performClick();
        // The download button only shows a toast.
        assertEquals(home.getString(R.string.downloads_soon), ShadowToast.getTextOfLatestToast());

        home.findViewById(R.id.nav_multiview).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppTest.clickInDialog(home.getString(R.string.cancel));                 // tried in HomeSettingsTest
    }

    @Test
    public void continueWatchingResumesEntriesUntilHistoryIsCleared() {
        // Only three of the five entries reach the row: Quiet Shore stands at 7,000,000 of
        // 7,260,000 ms, about 96 % through, and Night Convoy's 5 s resume counts as not started.
        watched(0, 101, "Valterel News", 0, 0, 73 * 3600_000L);
        watched(1, 5001, "Iron Harbor", 4_116_000L, 6_720_000L, 60_000L);
        watched(1, 5201, "Quiet Shore", 7_000_000L, 7_260_000L, 1000L);        // finished
        watched(1, 5002, "Night Convoy", 5000L, 5_880_000L, 1000L);            // 5 s: not started
        watched(2, 780101, "The First Call", 125_000L, 0, 2 * 3600_000L);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        // The shown entries sort by recency: Iron Harbor a minute ago, The First Call two hours
        // ago, Valterel News 73 hours ago.
        assertEquals("Iron Harbor", text(home, R.id.poster1_title));
        // 4,116,000 ms is 4,116 s, which is 1 h 8 min 36 s, written 1:08:36.
        assertEquals(home.getString(R.string.resume_from, "1:08:36"), text(home, R.id.poster1_sub));
        // 4,116,000 / 6,720,000 is 0.6125, so the bar reads 61.
        assertEquals(61, ((ProgressBar) home.findViewById(R.id.poster1_bar)).getProgress());
        assertEquals("The First Call", text(home, R.id.poster2_title));
        // 125,000 ms is 2 min 5 s; under an hour the time is written 02:05, with two-digit
        // minutes.
        assertEquals(home.getString(R.string.resume_from, "02:05"), text(home, R.id.poster2_sub));
        assertFalse(home.findViewById(R.id.poster2_bar).isShown());              // length unknown
        assertEquals("Valterel News", text(home, R.id.poster3_title));
        // Live entries show the mode and the age instead of a resume time; 73 hours is 3 whole
        // days.
        assertEquals(home.getString(R.string.mode_live_short) + " · " + home.getString(R.string.time_days_ago, 3),
                text(home, R.id.poster3_sub));
        // Only three entries qualify, so the fourth poster stays INVISIBLE and keeps its space.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.poster4).getVisibility());
        home.findViewById(R.id.poster2).performClick();
        // Clicking a poster resumes from history, passing the entry's mode and id as extras.
        assertEquals("PlayerActivity INITIAL_HISTORY=true INITIAL_HISTORY_CHN_ID=780101 INITIAL_MODE=2", started(home));

        home.findViewById(R.id.btn_settings).performClick();
        AppTest.clickInDialog(home.getString(R.string.settings_clear_history));
        AppTest.clickInDialog(home.getString(R.string.clear));
        assertFalse(home.findViewById(R.id.cw_row).isShown());
        assertTrue(home.findViewById(R.id.cw_empty).isShown());
        // Clearing writes an empty string under the history key rather than removing the key.
        assertEquals("", Global.spGlobal.getString("watch_history_v1", null));
    }

    @Test
    public void heroRotatesTodaysMatchesAndShowsTheOnePickedInTheSchedule() {
        List<SportsApi.Match> today = SportsApi.getTodayMatches();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The hero appears only after the sports feed has been fetched, so the test waits on real
        // background work.
        assertTrue(AppTest.waitFor(() -> home.findViewById(R.id.match_block).isShown()));
        ViewGroup dots = home.findViewById(R.id.match_dots);
        // The dots are capped at six, while the schedule dialog lists every match.
        assertEquals(Math.min(today.size(), 6), dots.getChildCount());

        // Seven seconds on the clock move the hero from match 0 to match 1, so the test needs at
        // least two matches that day.
        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);
        assertEquals(today.get(1).homeTeam, text(home, R.id.match_home_name));
        // The dot of the shown match gets 0xFFE53935, and the other dots get 0x55FFFFFF.
        assertEquals(0xFFE53935, ((GradientDrawable) dots.getChildAt(1).getBackground()).getColor().getDefaultColor());
        assertEquals(0x55FFFFFF, ((GradientDrawable) dots.getChildAt(0).getBackground()).getColor().getDefaultColor());

        home.findViewById(R.id.btn_schedule).performClick();
        AlertDialog schedule = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(today.size(), schedule.getListView().getCount());
        // Picking match 0 in the schedule puts it in the hero.
        shadowOf(schedule).clickOnItem(0);                                     // near midnight there are only two
        assertEquals(today.get(0).awayTeam, text(home, R.id.match_away_name));
        ShadowLooper.idleMainLooper(7000, TimeUnit.MILLISECONDS);              // the pick stays a while
        assertEquals(today.get(0).awayTeam, text(home, R.id.match_away_name));

        // The clock uses a 12-hour hh:mm AM/PM form, and the date uses dd MMM yyyy in the default
        // locale.
        assertTrue(text(home, R.id.tv_clock).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date()), text(home, R.id.tv_date));
    }

    @Test
    public void backAsksBeforeExitAndReloadSignsInAgain() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Unlike HomeActivityV2Test, this sends only the key-down event.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(home.getString(R.string.exit_msg), AppTest.dialogMessage());
        AppTest.clickInDialog(home.getString(R.string.cancel));
        assertFalse(home.isFinishing());

        // An empty category makes it visible that the reload clears the live list.
        Global.liveList.add(new Category());
        home.findViewById(R.id.btn_reload).performClick();
        assertEquals(home.getString(R.string.reloading), ShadowToast.getTextOfLatestToast());
        // The login screen starts only after the clock moves 700 ms past the click.
        ShadowLooper.idleMainLooper(700, TimeUnit.MILLISECONDS);
        Intent login = shadowOf(home).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("AUTO_LOGIN", false));                 // LoginActivityTest: it fetches again
        assertTrue(Global.liveList.isEmpty());
        assertTrue(home.isFinishing());
    }
}
