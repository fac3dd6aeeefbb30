package com.valterel.code;

import static com.valterel.AppTest.find;
import static com.valterel.AppTest.waitFor;
import static com.valterel.code.PlayerActivityTest.clickText;
import static com.valterel.code.PlayerActivityTest.key;
import static com.valterel.code.PlayerActivityTest.open;
import static com.valterel.code.PlayerActivityTest.passMs;
import static com.valterel.code.PlayerActivityTest.pick;
import static com.valterel.code.PlayerActivityTest.player;
import static com.valterel.code.PlayerActivityTest.signIn;
import static com.valterel.code.PlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.model.WatchEntry;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** PlayerActivity, part 2: movie and show details, their playback, resuming and the next episode. */
@RunWith(RobolectricTestRunner.class)
public class PlayerDetailsTest {

    @Before
    public void servers() throws Exception {
        StandInServers.start();
    }

    /**
     * Polls through waitFor for any view under the activity's decor view whose text matches, and
     * returns waitFor's result, so false means the text never turned up before waitFor gave up.
     */
    private static boolean shows(Activity a, String text) {
        return waitFor(() -> find(a.getWindow().getDecorView(), text) != null);
    }

    /**
     * The null check comes first because no dialog may have been shown yet when polling starts;
     * only the most recently shown dialog is searched.
     */
    private static boolean dialogShows(String text) {
        return waitFor(() -> ShadowDialog.getLatestDialog() != null
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
    }

    /**
     * The label the tests expect on a season chip: a fixed prefix, the season name and a fixed
     * suffix, with the spacing kept exactly.
     */
    private static String chip(String season) {
        return "\uD83C\uDF9E  " + season + "   \u203A";
    }

    @Test
    public void movieWatchedAndLeftResumesFromContinueWatchingAndItsDetails() {
        PlayerActivity a = open(signIn(), R.id.nav_movies);
        pick(a, R.id.chn_list, 0);
        clickText(a, "\u25B6   " + a.getString(R.string.details_watch_plain));
        assertEquals("Iron Harbor", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        // The running time is read from the duration label, here 1 h 52 min.
        assertEquals("1:52:00", text(a, R.id.tvVideoDuration));
        // One RIGHT press seeks forward, which with the 60 s below gives the 70 s lower bound.
        key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        passMs(60_000);
        long pos = player(a).getCurrentPosition();                 // 10 s sought, 60 s played
        // The window allows 1.5 s above the expected 70 000 ms.
        assertTrue(String.valueOf(pos), pos >= 70_000 && pos < 71_500);
        String shown = text(a, R.id.tvVideoCurrent);                // as of the last one-second tick
        // For example, pos 70 400 gives 70 s, so "01:10" passes, and so does "01:09" if the tick
        // has not yet come.
        assertTrue(shown, shown.equals(DateUtils.formatElapsedTime(pos / 1000))
                || shown.equals(DateUtils.formatElapsedTime(pos / 1000 - 1)));

        // BACK leaves playback for the details, which must now offer to continue from the resume
        // time saved in the first movie history record, formatted in whole seconds.
        key(a, KeyEvent.KEYCODE_BACK);
        String at = DateUtils.formatElapsedTime(Global.getHistoryForMode(Global.MODE_MOVIE).get(0).resumeTime / 1000);
        assertTrue(shows(a, "\u25B6   " + a.getString(R.string.details_continue_plain, at)));
        // Two more BACK presses close the details and then the activity itself.
        key(a, KeyEvent.KEYCODE_BACK);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
        // A new HomeActivity must read the same history, putting the movie and its resume time on
        // the first poster.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Iron Harbor", text(home, R.id.poster1_title));
        assertEquals(home.getString(R.string.resume_from, at), text(home, R.id.poster1_sub));
    }

    @Test
    public void detailsKeepTheRemoteFocusAndTheirMyListShowsInThePanelAfter() {
        PlayerActivity a = open(signIn(), R.id.nav_movies);
        pick(a, R.id.chn_list, 0);
        String watch = "\u25B6   " + a.getString(R.string.details_watch_plain);
        assertTrue(shows(a, watch));
        // LEFT as the system moves focus reaches the details' back arrow, not the hidden lists beneath.
        View button = find(a.getWindow().getDecorView(), watch);
        // Asks the framework's own focus search, as a remote's LEFT press would.
        View next = button.focusSearch(View.FOCUS_LEFT);
        assertTrue(String.valueOf(next), next instanceof TextView && "\u2039".contentEquals(((TextView) next).getText()));

        // After adding to My List and going back, the panel must show the "on" favourite label.
        clickText(a, a.getString(R.string.details_mylist_add));
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(shows(a, a.getString(R.string.browse_fav_on)));
    }

    /** Signs in, opens the first show's details from Series and plays that season's episode. */
    private static PlayerActivity playEpisode(String season, String episode) {
        PlayerActivity a = open(signIn(), R.id.nav_series);
        pick(a, R.id.chn_list, 0);
        // Waits for the chip to appear before clicking it.
        assertTrue(shows(a, chip(season)));
        clickText(a, chip(season));
        clickText(a, episode);
        // Returns only once the player reports playing, so callers can count playback time from
        // here.
        assertTrue(waitFor(() -> player(a).isPlaying()));
        return a;
    }

    @Test
    public void episodeLeftBeforeFiveSecondsIsOfferedAgain() {
        PlayerActivity a = playEpisode("Season 1", "The First Call");
        // 3 s of playback stays under the five seconds in the test name, so the details still
        // offer to play S1 E1 rather than to continue.
        passMs(3_000);
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(shows(a, "\u25B6   " + a.getString(R.string.details_play_ep_plain, "S1 E1")));
    }

    @Test
    public void episodePlayedToItsEndOffersTheNextOneAcrossSeasons() {
        PlayerActivity a = open(signIn(), R.id.nav_series);
        // The first Series category is checked so that the first show picked below is known.
        assertEquals("Stranger Signals", a.browseCategoryTitle());
        pick(a, R.id.chn_list, 0);
        assertTrue(shows(a, chip("Season 1")));
        clickText(a, chip("Season 1"));
        clickText(a, "Relay");
        assertEquals("Relay", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));

        // 51 minutes runs the episode past its end.
        passMs(51 * 60_000);
        // The history record at these keys must be marked finished before the dialog is checked.
        assertTrue(Global.getHistory(2, 780103).isFinished());
        // The offered episode is the one played from Season 2 elsewhere, while Relay was picked
        // from Season 1.
        assertTrue(dialogShows(a.getString(R.string.next_ep_label, "Return Signal")));
        clickText(a, a.getString(R.string.next_ep_play));
        assertEquals("Return Signal", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
    }

    @Test
    public void homeHubOpensAShowWithItsLazilyStoredSeasons() {
        // The home card opens the show's details directly, without a pick from a list.
        PlayerActivity a = open(signIn(), R.id.card_netflix);
        assertTrue(shows(a, chip("Season 2")));
        clickText(a, chip("Season 2"));
        assertTrue(shows(a, "Frequency"));
    }

    @Test
    public void userLoginShowGetsItsSeasonsFromV6Api() {
        // Signs in through the user login flow instead of signIn, then goes to Series.
        PlayerActivity a = open(AppTest.next(UserLoginTest.signedIn()), R.id.nav_series);
        pick(a, R.id.chn_list, 0);
        assertTrue(shows(a, chip("Season 2")));
        clickText(a, chip("Season 2"));
        clickText(a, "Frequency");
        assertEquals("Frequency", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
    }

    @Test
    public void continueWatchingTileAsksWhereToResumeAnEpisodeSavedWithoutItsShow() {
        signIn();
        // A record of an older version: no posterId, so the episode store's index names the show.
        Global.addToHistory(WatchEntry.fromStr("2,780201,0,0,1,0,125000," + System.currentTimeMillis()
                + ",3000000,Return Signal"));
        // The expected "02:05" is 125 s, the 125000 in the record read as milliseconds.
        continuesFromTheFirstTile("Return Signal", "02:05");
    }

    /** Home's first Continue Watching tile asks where to resume, and Continue plays the episode from there. */
    private static void continuesFromTheFirstTile(String title, String at) {
        // Built fresh so that Home reads the history as it stands now.
        PlayerActivity a = open(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.poster1);
        assertTrue(dialogShows(a.getString(R.string.resume_msg, at)));
        clickText(a, a.getString(R.string.resume_continue));
        assertEquals(title, text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        // The current-time label must read exactly the resume time, so playback must start at that
        // point.
        assertEquals(at, text(a, R.id.tvVideoCurrent));
    }

    @Test
    public void episodeWatchedHalfAMinuteAsksFromItsTileAndContinuesThere() {
        PlayerActivity a = playEpisode("Season 2", "Return Signal");
        // After 30 s, BACK saves a resume point that Home shows as "00:30".
        passMs(30_000);
        key(a, KeyEvent.KEYCODE_BACK);
        continuesFromTheFirstTile("Return Signal", "00:30");
    }

    @Test
    public void historyPanelKeepsTheDetailsOfAMovieItShowedBeforeItsPlayback() {
        PlayerActivity a = open(signIn(), R.id.nav_movies);
        // Lets the browse screen load before the plot is looked for.
        passMs(500);
        String plot = "A dock worker uncovers a smuggling ring on the night of a storm.";
        assertTrue(shows(a, plot));
        pick(a, R.id.chn_list, 0);
        clickText(a, "\u25B6   " + a.getString(R.string.details_watch_plain));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        key(a, KeyEvent.KEYCODE_BACK);
        // Two BACK presses leave playback and then the details, returning to the lists.
        key(a, KeyEvent.KEYCODE_BACK);
        pick(a, R.id.cat_list, 1);
        // The year, rating and genre line of the movie must still show after its playback.
        assertTrue(shows(a, "2021  \u2022  \u2605 6.9  \u2022  Action"));
        assertTrue(shows(a, plot));
    }
}
