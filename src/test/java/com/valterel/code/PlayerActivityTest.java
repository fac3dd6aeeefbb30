/*
 * Drives PlayerActivity through a signed-in session. It covers browsing live categories, playing
 * and zapping channels, favourites, programme info, stream quality, failure recovery, history,
 * loading retries, picture-in-picture and audio focus. signIn logs in through the login screen and
 * returns the HomeActivity it opens, and open clicks a home button and returns the started player.
 * pick, key, clickText and passMs drive lists, keys, dialogs and the main looper's clock. The
 * ExoPlayer is read from a private field by reflection so tests can wait on its state.
 * KidsModeTest reuses several of these static helpers.
 */
package com.valterel.code;

import static com.valterel.AppTest.find;
import static com.valterel.AppTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Started before each test, since every test below signs in first.
     */
    @Before
    public void servers() throws Exception {
        StandInServers.start();
    }

    /**
     * Submits the account code, waits until the login screen starts its next activity, and returns
     * that activity as the home screen.
     */
    static HomeActivity signIn() {
        LoginActivity login = LoginActivityTest.submit(LoginActivityTest.CODE);
        assertTrue(LoginActivityTest.left(login));
        return AppTest.next(login);
    }

    /**
     * Clicks the button and returns the activity it started, typed as PlayerActivity.
     */
    static PlayerActivity open(Activity from, int button) {
        from.findViewById(button).performClick();
        return AppTest.next(from);
    }

    static ListView list(Activity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Rows hold either a Category or a Channel; anything else throws ClassCastException.
     */
    static String title(Activity a, int list, int pos) {
        Object o = list(a, list).getItemAtPosition(pos);
        return o instanceof Category ? ((Category) o).title : ((Channel) o).title;
    }

    static void pick(Activity a, int list, int pos) {
        // Passes no view and uses the position as the row id.
        list(a, list).performItemClick(null, pos, pos);
    }

    static void key(Activity a, int code) {
        // Down then up, as a remote sends it.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the shown text in the latest dialog, or else in the activity: a list row through its
     * list, else the text or the clickable view holding it, and lets what the click posts run.
     */
    static void clickText(Activity a, String text) {
        // Runs pending main-looper work first, so that a dialog opened just before is showing.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // A dialog that exists but is no longer showing is skipped in favour of the activity
        // window.
        View root = d != null && d.isShowing() ? d.getWindow().getDecorView() : a.getWindow().getDecorView();
        View v = find(root, text);
        assertNotNull(text, v);
        // Walks up from the found text. The first ancestor whose parent is an AdapterView is the
        // row, and it is clicked through its list at its own position.
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                list.performItemClick(row, list.getPositionForView(row), 0);
                return;
            }
        }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // Outside a list, the loop above has climbed to the nearest clickable ancestor; if none is
        // clickable, the topmost view reached is clicked.
        v.performClick();
        // A dialog's buttons act through a message.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ExoPlayer player(PlayerActivity a) {
        try {
            // player is private, so it is read by reflection; a missing field surfaces as an
            // AssertionError.
            java.lang.reflect.Field f = PlayerActivity.class.getDeclaredField("player");
            f.setAccessible(true);
            return (ExoPlayer) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void passMs(long ms) {
        // Advances the main looper's clock by ms, running whatever comes due.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Plays the first live category's first item: Valterel News, merged from its HD, FHD and SD copies. */
    private static PlayerActivity playNews() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        pick(a, R.id.chn_list, 0);
        return a;
    }

    @Test
    public void liveTvListsCategoriesAndPlaysAChannelUntilBack() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        // Rows 0 and 1 are the favourites and history lists; the catalog's categories start at row
        // 2.
        assertEquals(a.getString(R.string.fav_title), title(a, R.id.cat_list, 0));
        assertEquals(a.getString(R.string.history_title), title(a, R.id.cat_list, 1));
        assertEquals("News", title(a, R.id.cat_list, 2));
        assertEquals("Valterel News", title(a, R.id.chn_list, 0));

        pick(a, R.id.chn_list, 0);
        // Playing hides the browse content.
        assertFalse(a.findViewById(R.id.main_content).isShown());
        assertTrue(waitFor(() -> player(a).isPlaying()));
        // The name and quality label are joined by two spaces, a middle dot and two spaces; FHD is
        // picked first.
        assertEquals("Valterel News  ·  FHD", text(a, R.id.channel_name));
        // Playing records a history entry for channel 102 in mode 0, resuming at 0.
        assertEquals(0, Global.getHistory(0, 102).resumeTime);
        // After 5 s the controls hide, and the centre key brings them back.
        passMs(5000);
        assertFalse(a.findViewById(R.id.rlPlayerContorls).isShown());
        key(a, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(a.findViewById(R.id.rlPlayerContorls).isShown());

        // The first BACK stops playback and returns to browsing; the second finishes the activity.
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.findViewById(R.id.main_content).isShown());
        assertEquals(Player.STATE_IDLE, player(a).getPlaybackState());
        key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void zappingRunsThroughTheCategoryBothWays() {
        PlayerActivity a = playNews();
        // A channel without its own stream URL plays the portal's stream for its id.
        Global.liveList.get(0).pChannels.get(1).streamUrl = "";
        // A key press switches the channel at once: the name is checked before playback is
        // awaited.
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("World Report", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        key(a, KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(text(a, R.id.channel_name).startsWith("Valterel News"));
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("World Report", text(a, R.id.channel_name));
        // Channel 104 enters the history after being reached by zapping.
        assertNotNull(Global.getHistory(0, 104));
    }

    @Test
    public void favouriteChannelIsListedUnderMyListEvenOnceTheCatalogDropsIt() {
        HomeActivity home = signIn();
        PlayerActivity a = open(home, R.id.nav_channels);
        // Adds the selected channel, Valterel News with id 102, to favourites through the panel's
        // button.
        clickText(a, a.getString(R.string.browse_fav_add));
        assertEquals(a.getString(R.string.fav_added), ShadowToast.getTextOfLatestToast());
        assertTrue(Global.isFav(0, 102));
        // The favourites row's counter reads 1.
        assertEquals("1", ((TextView) list(a, R.id.cat_list).getAdapter()
                .getView(0, null, list(a, R.id.cat_list)).findViewById(R.id.tv_category_info)).getText().toString());
        pick(a, R.id.cat_list, 0);
        assertEquals("Valterel News", title(a, R.id.chn_list, 0));

        // Removes News from the catalog; the favourites list still shows it after the player is
        // reopened.
        Global.liveList.get(0).pChannels.remove(0);
        key(a, KeyEvent.KEYCODE_BACK);
        a = open(home, R.id.nav_channels);
        pick(a, R.id.cat_list, 0);
        assertEquals(1, list(a, R.id.chn_list).getCount());
        assertEquals("Valterel News", title(a, R.id.chn_list, 0));
        // The button now reads as on, and clicking it removes the favourite.
        clickText(a, a.getString(R.string.browse_fav_on));
        assertEquals(a.getString(R.string.fav_removed), ShadowToast.getTextOfLatestToast());
        assertFalse(Global.isFav(0, 102));
    }

    @Test
    public void epgShowsInTheRowsAndThePanel() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        Channel report = Global.liveList.get(0).pChannels.get(1);
        ListView rows = list(a, R.id.chn_list);
        // Waits until the channel's current programme is loaded and the row at position 1 shows
        // it.
        assertTrue(waitFor(() -> report.current != null && report.current.equals(((TextView) rows.getAdapter()
                .getView(1, null, rows).findViewById(R.id.tv_channel_info)).getText().toString())));
        // The panel asks for its channel's programme itself, half a second after showing it.
        passMs(600);
        assertTrue(waitFor(() -> find(a.getWindow().getDecorView(), a.getString(R.string.browse_next)) != null));
    }

    @Test
    public void mergedCategoryRowsShowTheProgrammesOfEveryCategoryTheyCameFrom() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        pick(a, R.id.cat_list, 3);
        ListView rows = list(a, R.id.chn_list);
        // Row 3 is the merged Sports category; its first channel must show its programme once that
        // programme is loaded.
        Channel arena = (Channel) rows.getItemAtPosition(0);
        assertEquals("Arena Sport 1", arena.title);
        assertTrue(waitFor(() -> arena.current != null && arena.current.equals(((TextView) rows.getAdapter()
                .getView(0, null, rows).findViewById(R.id.tv_channel_info)).getText().toString())));
    }

    @Test
    public void browsingLiveTvPreviewsTheSelectedChannelInThePanelUntilAMovieRow() {
        HomeActivity home = signIn();
        // A movie is appended to the first live category so that a movie row can be reached in it.
        Global.liveList.get(0).pChannels.add(Global.movieList.get(0).pChannels.get(0));
        PlayerActivity a = open(home, R.id.nav_channels);
        View video = a.findViewById(R.id.sfVideoPlayer);
        // The preview box is the first child of the third child of main_content.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.main_content)).getChildAt(2)).getChildAt(0);
        int[] at = new int[2], boxAt = new int[2];
        // Waits until the preview plays sized to the box, then checks that it sits exactly over
        // the box.
        assertTrue(waitFor(() -> player(a).isPlaying() && video.getWidth() == box.getWidth()));
        video.getLocationInWindow(at);
        box.getLocationInWindow(boxAt);
        assertArrayEquals(boxAt, at);
        assertEquals(box.getHeight(), video.getHeight());
        // The box's first child stays hidden while the video shows.
        assertEquals(View.INVISIBLE, box.getChildAt(0).getVisibility());

        // Two DOWN presses move the selection toward the appended movie row. Once it is selected,
        // the box's child shows, playback stops and the video returns to the full width of
        // main_content.
        pick(a, R.id.cat_list, 2);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(waitFor(() -> box.getChildAt(0).getVisibility() == View.VISIBLE));
        assertEquals(Player.STATE_IDLE, player(a).getPlaybackState());
        assertTrue(waitFor(() -> video.getWidth() == a.findViewById(R.id.main_content).getWidth()));
    }

    @Test
    public void qualityIsPickedFromTheMenuAndWeakNetworkStartsOnTheLowest() {
        PlayerActivity a = playNews();
        key(a, KeyEvent.KEYCODE_MENU);
        // The first menu item shows the current quality, FHD; picking it opens the quality list,
        // where SD is chosen.
        clickText(a, a.getString(R.string.quality_now, "FHD"));
        key(a, KeyEvent.KEYCODE_MENU);
        clickText(a, "SD");
        assertEquals(a.getString(R.string.quality_switched, "SD"), ShadowToast.getTextOfLatestToast());
        assertTrue(waitFor(() -> player(a).isPlaying()));
        assertEquals("Valterel News  ·  SD", text(a, R.id.channel_name));

        // With the weak network mode on, replaying the channel starts at the lowest quality, SD.
        Global.spGlobal.edit().putString("net_mode", "on").apply();
        key(a, KeyEvent.KEYCODE_BACK);
        pick(a, R.id.chn_list, 0);
        assertEquals("Valterel News  ·  SD", text(a, R.id.channel_name));
    }

    @Test
    public void failingStreamStepsDownInAutoModeThenRetriesAndGivesUp() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        Channel news = Global.liveList.get(0).pChannels.get(0);
        // With the first variant pointed at stream 999, the play fails. Auto mode then turns the
        // weak network on, saves net_weak_auto and falls back to HD.
        news.variants.get(0).streamUrl = Global.streamUrl(999);
        pick(a, R.id.chn_list, 0);
        assertTrue(waitFor(() -> a.getString(R.string.weaknet_enabled).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(Global.spGlobal.getBoolean("net_weak_auto", false));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        assertEquals("Valterel News  ·  HD", text(a, R.id.channel_name));

        // World Report gets the same failing URL. Zapping to it fails three times, 2 s apart,
        // before the player gives up and shows the browse content.
        Global.liveList.get(0).pChannels.get(1).streamUrl = Global.streamUrl(999);
        key(a, KeyEvent.KEYCODE_DPAD_UP);
        for (int i = 0; i < 3; i++) {
            assertTrue(waitFor(() -> ShadowToast.shownToastCount() > 0
                    && a.getString(R.string.play_failed).equals(ShadowToast.getTextOfLatestToast())));
            // Reset so that each pass waits for a new failure toast.
            ShadowToast.reset();
            passMs(2000);
        }
        assertTrue(waitFor(() -> a.getString(R.string.reconnect_gave_up).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(a.findViewById(R.id.main_content).isShown());
    }

    @Test
    public void homeOpensACategoryAndTheFavourites() throws Exception {
        // As on a TV, out of touch mode: the items list selects its first row, which shows that
        // movie in the panel a second time; its details must still arrive.
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
        HomeActivity home = signIn();
        PlayerActivity kids = open(home, R.id.nav_kids);
        // The kids button opens the player on the Kids Movies category.
        assertEquals("Kids Movies", kids.browseCategoryTitle());
        assertEquals("The Paper Dragon", title(kids, R.id.chn_list, 0));
        // Half a second lets the panel ask for the details, and the test then waits for the
        // movie's description.
        passMs(500);
        assertTrue(waitFor(() -> find(kids.getWindow().getDecorView(),
                "A folded dragon comes to life and helps a girl find her way home.") != null));
        clickText(kids, kids.getString(R.string.browse_fav_add));
        key(kids, KeyEvent.KEYCODE_BACK);

        // From the home menu, My list's movie section, counted 1, reopens the player on the
        // favourites.
        key(home, KeyEvent.KEYCODE_MENU);
        clickText(home, home.getString(R.string.settings_my_list));
        clickText(home, home.getString(R.string.fav_section_movies, 1));
        PlayerActivity a = AppTest.next(home);
        assertEquals(a.getString(R.string.fav_title), a.browseCategoryTitle());
        assertEquals("The Paper Dragon", title(a, R.id.chn_list, 0));
    }

    @Test
    public void continueWatchingReplaysTheChannelAndHistoryListsIt() {
        HomeActivity home = signIn();
        PlayerActivity first = open(home, R.id.nav_channels);
        pick(first, R.id.chn_list, 1);
        key(first, KeyEvent.KEYCODE_BACK);
        key(first, KeyEvent.KEYCODE_BACK);
        // A new home screen is built so that its first poster shows the channel just watched.
        PlayerActivity a = open(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.poster1);
        assertEquals("World Report", text(a, R.id.channel_name));
        assertTrue(waitFor(() -> player(a).isPlaying()));
        key(a, KeyEvent.KEYCODE_BACK);
        // Row 1, the history, lists World Report first, and picking it plays it again.
        pick(a, R.id.cat_list, 1);
        assertEquals("World Report", title(a, R.id.chn_list, 0));
        pick(a, R.id.chn_list, 0);
        assertFalse(a.findViewById(R.id.main_content).isShown());
    }

    @Test
    public void missingCategoriesAndItemsAreLoadedWithRetryAndFailureMessages() {
        HomeActivity home = signIn();
        // The real hash is kept aside. With "expired" in its place and the catalog emptied, the
        // player's category load fails and a dialog offers a retry.
        String hash = Global.hash;
        Global.liveList.clear();
        Global.hash = "expired";
        PlayerActivity a = open(home, R.id.nav_channels);
        assertEquals(a.getString(R.string.cats_loading), text(a, R.id.textlog));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), a.getString(R.string.cat_load_failed)));
        // The real hash is restored before the retry, so the retry loads the categories and News'
        // two channels.
        Global.hash = hash;
        clickText(a, a.getString(R.string.cats_retry));
        assertTrue(waitFor(() -> list(a, R.id.chn_list).getCount() == 2));
        assertEquals("Valterel News", title(a, R.id.chn_list, 0));

        // Set to expired again, so opening category row 3 fails and the failure text shows in
        // textlog.
        Global.hash = "expired";
        pick(a, R.id.cat_list, 3);
        assertTrue(waitFor(() -> a.findViewById(R.id.textlog).isShown()));
        assertEquals(a.getString(R.string.content_load_failed), text(a, R.id.textlog));
    }

    @Test
    public void leavingDuringPlaybackEntersPictureInPictureWithAPlayPauseAction() {
        PlayerActivity a = playNews();
        assertTrue(waitFor(() -> player(a).isPlaying()));
        // Without the picture-in-picture feature, a toast reports it as unsupported; with the
        // feature, the same call enters the mode.
        a.onUserLeaveHint();
        assertEquals(a.getString(R.string.pip_unsupported), ShadowToast.getTextOfLatestToast());
        shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        a.onUserLeaveHint();
        assertTrue(a.isInPictureInPictureMode());

        // Each ACTION_PIP broadcast toggles playWhenReady: the first pauses, the second plays.
        a.sendBroadcast(new Intent(PlayerActivity.ACTION_PIP).setPackage(a.getPackageName()));
        assertTrue(waitFor(() -> !player(a).getPlayWhenReady()));
        a.sendBroadcast(new Intent(PlayerActivity.ACTION_PIP).setPackage(a.getPackageName()));
        assertTrue(waitFor(() -> player(a).getPlayWhenReady()));

        AudioManager am = (AudioManager) a.getSystemService(Activity.AUDIO_SERVICE);
        // A full audio focus loss, sent through the listener the player registered, pauses
        // playback.
        shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(waitFor(() -> !player(a).getPlayWhenReady()));
    }

    @Test
    public void playbackPausedByATransientAudioFocusLossResumesWithTheFocus() {
        PlayerActivity a = playNews();
        assertTrue(waitFor(() -> player(a).isPlaying()));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) a.getSystemService(Activity.AUDIO_SERVICE))
                .getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener();
        // A transient loss pauses at once, and regaining focus resumes playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player(a).getPlayWhenReady());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(waitFor(() -> player(a).isPlaying()));
    }
}
