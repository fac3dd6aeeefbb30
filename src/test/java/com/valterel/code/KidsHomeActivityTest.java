/*
 * Tests KidsHomeActivity with kids mode switched on in setUp, using PIN 1234 and a single allowed
 * movie category. One test checks which sections the kids home offers and where the movies section
 * leads. The others drive the PIN prompt that guards leaving, through the back key or the exit
 * item, covering wrong tries, the remote's enter key and the lock after five failures.
 * KidsModeTest reuses the enterPin helper.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class KidsHomeActivityTest {

    /**
     * Empties all three catalog lists and adds one movie category, id 119, whose id is the only
     * one allowed; live and series stay empty.
     */
    @Before
    public void setUp() {
        AppTest.loginPreferences();
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        Category cartoons = new Category();
        cartoons.id = 119;
        cartoons.title = "Cartoons";
        Global.movieList.add(cartoons);
        KidsMode.setPin("1234");
        KidsMode.setAllowedCats(Global.MODE_MOVIE, Collections.singleton("119"));
        KidsMode.setOn(true);
    }

    /**
     * Types into the latest dialog's focused view, which must be the PIN field, and then presses
     * its OK button by label.
     */
    static void enterPin(String pin) {
        ((EditText) ShadowDialog.getLatestDialog().getCurrentFocus()).setText(pin);
        AppTest.clickInDialog(RuntimeEnvironment.getApplication().getString(R.string.ok));
    }

    @Test
    public void showsOnlySectionsWithKidsContentAndOpensThePlayer() {
        KidsHomeActivity kids = Robolectric.buildActivity(KidsHomeActivity.class).setup().get();
        String movies = kids.getString(R.string.kids_movies);
        // Live and series have no kids content here, so their sections are not listed at all.
        assertNull(AppTest.find(kids, kids.getString(R.string.kids_live)));
        assertNull(AppTest.find(kids, kids.getString(R.string.kids_series)));

        AppTest.find(kids, movies).performClick();
        Intent player = shadowOf(kids).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // -1 is the fallback, so a missing extra fails against MODE_MOVIE.
        assertEquals(Global.MODE_MOVIE, player.getIntExtra("INITIAL_MODE", -1));
    }

    @Test
    public void leavingNeedsTheRightPin() {
        KidsHomeActivity kids = Robolectric.buildActivity(KidsHomeActivity.class).setup().get();
        // Back asks for the PIN instead of leaving.
        kids.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        enterPin("0000");
        assertEquals(kids.getString(R.string.kids_pin_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse(kids.isFinishing());
        enterPin("1234");                                 // a wrong try prompts again
        assertFalse(KidsMode.isOn());
        assertTrue(kids.isFinishing());
        // Leaving with the right PIN turns kids mode off and starts the classic HomeActivity.
        assertEquals(HomeActivity.class.getName(), shadowOf(kids).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theRemoteEnterKeySubmitsThePinOnce() {
        KidsHomeActivity kids = Robolectric.buildActivity(KidsHomeActivity.class).setup().get();
        AppTest.find(kids, kids.getString(R.string.kids_exit)).performClick();
        // Counts the dialogs shown so far, before the enter key, so that exactly one new prompt
        // can be checked.
        int shown = ShadowDialog.getShownDialogs().size();
        EditText pin = (EditText) ShadowDialog.getLatestDialog().getCurrentFocus();
        pin.setText("0000");
        // The editor action comes on the key's down and again on its up.
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        // Advances the main looper by 300 ms so that work posted by the key events runs before the
        // checks.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(kids.getString(R.string.kids_pin_wrong), ShadowToast.getTextOfLatestToast());
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());   // one new prompt, one try counted
        enterPin("1234");                                  // and the try count starts again
        assertTrue(kids.isFinishing());
    }

    @Test
    public void fiveWrongTriesLockEntryForAMinute() throws Exception {
        KidsHomeActivity kids = Robolectric.buildActivity(KidsHomeActivity.class).setup().get();
        AppTest.find(kids, kids.getString(R.string.kids_exit)).performClick();
        // Each wrong PIN brings up a new prompt, which enterPin finds as the latest dialog.
        for (int i = 0; i < 5; i++) enterPin("9999");
        assertEquals(kids.getString(R.string.kids_pin_locked, 60), ShadowToast.getTextOfLatestToast());
        // Forgets earlier dialogs, so a null latest dialog proves that the exit click opened none.
        ShadowDialog.reset();
        AppTest.find(kids, kids.getString(R.string.kids_exit)).performClick();
        assertNull(ShadowDialog.getLatestDialog());      // locked: not even a prompt
        assertTrue(KidsMode.isOn());
        // The lock runs on the wall clock and lives in KidsMode's statics: lift it for the other tests.
        Field until = KidsMode.class.getDeclaredField("sLockUntil");
        // sLockUntil is static, so it is written with a null target.
        until.setAccessible(true);
        until.setLong(null, 0L);
    }
}
