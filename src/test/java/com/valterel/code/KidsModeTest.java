/*
 * Tests kids mode from two sides: setting it up from the home screen's settings, and the
 * PlayerActivity that the kids home opens. Sign-in, key presses, list picks and dialog clicks come
 * from the PlayerActivityTest and KidsHomeActivityTest helpers. kidsPlayer turns kids mode on and
 * opens one section of the kids home. The player tests first build watch history, favourites or
 * kids-list entries as a normal user, then check what the kids player lists.
 */
package com.valterel.code;

import static com.valterel.code.KidsHomeActivityTest.enterPin;
import static com.valterel.code.PlayerActivityTest.clickText;
import static com.valterel.code.PlayerActivityTest.key;
import static com.valterel.code.PlayerActivityTest.list;
import static com.valterel.code.PlayerActivityTest.open;
import static com.valterel.code.PlayerActivityTest.pick;
import static com.valterel.code.PlayerActivityTest.signIn;
import static com.valterel.code.PlayerActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.WatchEntry;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The parent menu from the settings, and the player as kids mode shows it. */
@RunWith(RobolectricTestRunner.class)
public class KidsModeTest {

    @Before
    public void servers() throws Exception {
        StandInServers.start();
    }

    /** Turns kids mode on with PIN 1234 and opens the kids home's section with that label. */
    private static PlayerActivity kidsPlayer(int section) {
        // Sets the PIN and switches kids mode on before the kids home is built.
        KidsMode.setPin("1234");
        KidsMode.setOn(true);
        KidsHomeActivity kids = Robolectric.buildActivity(KidsHomeActivity.class).setup().get();
        AppTest.find(kids, kids.getString(section)).performClick();
        // AppTest.next returns the activity that the click started, which is the kids player.
        return AppTest.next(kids);
    }

    @Test
    public void settingsCreateThePinAndTurnKidsModeOn() {
        HomeActivity home = signIn();
        key(home, KeyEvent.KEYCODE_MENU);
        clickText(home, home.getString(R.string.settings_kids));
        // Too short, so it is refused with the four-digit toast.
        enterPin("12");
        assertEquals(home.getString(R.string.kids_pin_four), ShadowToast.getTextOfLatestToast());
        // A first entry, then a different confirmation, which is refused as a mismatch.
        enterPin("1234");
        enterPin("4321");
        assertEquals(home.getString(R.string.kids_pin_mismatch), ShadowToast.getTextOfLatestToast());
        // Entered and confirmed alike, which sets the PIN but leaves kids mode off until the
        // enable item is clicked.
        enterPin("1234");
        enterPin("1234");
        assertFalse(KidsMode.isOn());
        clickText(home, home.getString(R.string.kids_enable));
        assertTrue(KidsMode.isOn());
        assertTrue(home.isFinishing());
        assertTrue(AppTest.<Activity>next(home) instanceof KidsHomeActivity);
    }

    @Test
    public void kidsPlayerListsOnlyAllowedCategoriesTheAllowedHistoryAndNoFavourites() {
        PlayerActivity a = open(signIn(), R.id.nav_channels);
        // A News channel is played, and after BACK the Kids category's Toon Time is played too, so
        // both enter the history.
        pick(a, R.id.chn_list, 0);                        // Valterel News
        key(a, KeyEvent.KEYCODE_BACK);
        pick(a, R.id.cat_list, 4);                        // Kids
        pick(a, R.id.chn_list, 0);                        // Toon Time
        // News, id 102 in mode 0, is made a favourite.
        Global.toggleFav(0, 102);

        PlayerActivity k = kidsPlayer(R.string.kids_live);
        // Three rows: the kids list first and the Kids category third.
        assertEquals(3, list(k, R.id.cat_list).getCount());
        assertEquals(k.getString(R.string.kids_list_title), title(k, R.id.cat_list, 0));
        assertEquals("Kids", title(k, R.id.cat_list, 2));
        pick(k, R.id.cat_list, 0);                        // the kids list, not the favourite News
        assertEquals(0, list(k, R.id.chn_list).getCount());
        // Row 1 holds only Toon Time, even though News was watched before it and is a favourite.
        pick(k, R.id.cat_list, 1);
        assertEquals(1, list(k, R.id.chn_list).getCount());
        assertEquals("Toon Time", title(k, R.id.chn_list, 0));
    }

    @Test
    public void aTitleAddedToTheKidsListIsListedUnderIt() {
        signIn();
        // An action movie, added as the details' kids-list button does.
        KidsMode.toggleItem(Global.MODE_MOVIE, Global.movieList.get(0).pChannels.get(0));
        PlayerActivity k = kidsPlayer(R.string.kids_movies);
        pick(k, R.id.cat_list, 0);
        assertEquals(1, list(k, R.id.chn_list).getCount());
        assertEquals("Iron Harbor", title(k, R.id.chn_list, 0));
    }

    @Test
    public void codeLoginKidsShowsEpisodeIsInTheKidsHistoryBeforeItsEpisodesAreLoaded() {
        signIn();
        WatchEntry e = new WatchEntry();
        e.mode = Global.MODE_SERIE;
        e.chnId = 800101;                                 // Toon Pals' first episode
        e.posterId = 8001;
        Global.addToHistory(e);
        // The series entry counts as allowed history for the series mode.
        assertEquals(1, KidsMode.allowedHistoryCount(Global.MODE_SERIE));
    }
}
