/*
 * Drives the settings dialog of both home screens, HomeActivity and HomeActivityV2, item by item.
 * The private settings helper opens the dialog from the screen's own control and picks an item by
 * its label. Each test then checks one of these outcomes: the dialog message, the toast, the
 * activity started (through AppTest.started or AppTest.next), whether the screen finishes, or the
 * keys left in Global.spGlobal. Global fields and preferences are set before a screen is built and
 * cleared between loop passes, because both passes share them.
 */
package com.valterel.code;

import static com.valterel.AppTest.dialogMessage;
import static com.valterel.AppTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.stubs.StandInServers;
import com.valterel.util.LocaleHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** The settings dialog's items, on both home screens (kids mode and the phone remote have their own tests). */
@RunWith(RobolectricTestRunner.class)
public class HomeSettingsTest {

    /**
     * Classic screen first, modern second; the loops run the same steps on each, and the last one
     * built is the modern screen.
     */
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(HomeActivity.class, HomeActivityV2.class);

    @Before
    public void setUp() throws Exception {
        StandInServers.start();
        AppTest.loginPreferences();
    }

    /** Opens the settings dialog (classic: header button, modern: sidebar) and picks the item. */
    private static void settings(Activity home, int item) {
        // Only a HomeActivity uses the header button; any other screen is clicked through
        // nav_v2_settings.
        home.findViewById(home instanceof HomeActivity ? R.id.btn_settings : R.id.nav_v2_settings).performClick();
        AppTest.clickInDialog(home.getString(item));
    }

    @Test
    public void infoMyListFavouritesAndWeakNetwork() {
        // Known account values for the info message; the empty model is expected to show as "-" in
        // sub_info.
        Global.code = "24681357";
        Global.expire = "2099-12-31";
        Global.mac = "02:00:00:00:00:07";
        Global.model = "";
        // Kept after the loop, so the order and reload steps below run on HomeActivityV2, the last
        // screen built.
        Activity home = null;
        for (Class<? extends Activity> screen : SCREENS) {
            home = Robolectric.buildActivity(screen).setup().get();
            settings(home, R.string.settings_sub_info);
            assertEquals(home.getString(R.string.sub_info, "24681357", "2099-12-31", "02:00:00:00:00:07", "-", "1.0"),
                    dialogMessage());
            settings(home, R.string.settings_about);
            assertEquals(home.getString(R.string.about_msg, "1.0"), dialogMessage());

            // Two favourites are saved. The classic screen then offers a section labelled with the
            // count 2, while the modern one starts the player at once.
            Global.favSet.add("1:5001");
            Global.favSet.add("1:5201");
            Global.saveFavs();
            settings(home, R.string.settings_my_list);
            if (home instanceof HomeActivity) AppTest.clickInDialog(home.getString(R.string.fav_section_movies, 2));
            assertEquals("PlayerActivity INITIAL_FAVORITES=true INITIAL_MODE=1", started(home));
            settings(home, R.string.settings_clear_fav);
            AppTest.clickInDialog(home.getString(R.string.clear));
            assertEquals(home.getString(R.string.fav_cleared), ShadowToast.getTextOfLatestToast());
            // Reloading from storage proves the clear was saved, not only dropped from the
            // in-memory set.
            Global.loadFavs();
            assertTrue(Global.favSet.isEmpty());

            settings(home, R.string.settings_weaknet);
            // Option labels in this dialog carry five leading spaces, so the text must match them
            // exactly.
            AppTest.clickInDialog("     " + home.getString(R.string.weaknet_on));
            assertEquals("on", Global.spGlobal.getString("net_mode", null));
            // With the default true, this passes only if the choice stored false.
            assertFalse(Global.spGlobal.getBoolean("net_weak_auto", true));
            // Removed so the next screen's pass starts with neither key set.
            Global.spGlobal.edit().remove("net_mode").remove("net_weak_auto").commit();
        }
        // The classic screen's order and reload are in CategoryOrderActivityTest and HomeDashboardTest.
        settings(home, R.string.settings_order);
        AppTest.clickInDialog(home.getString(R.string.order_pick_series));
        assertEquals("CategoryOrderActivity MODE=2", started(home));
        settings(home, R.string.settings_reload);
        assertEquals("LoginActivity AUTO_LOGIN=true", started(home));
        assertTrue(home.isFinishing());
    }

    @Test
    public void themeChoiceOpensTheNextStartOnThatScreen() {
        // Signs in through the login screen with the account code, so the classic home is reached
        // as at a normal start.
        LoginActivity login = LoginActivityTest.submit(LoginActivityTest.CODE);
        assertTrue(LoginActivityTest.left(login));
        HomeActivity classic = AppTest.next(login);
        settings(classic, R.string.settings_theme);
        AppTest.clickInDialog(classic.getString(R.string.theme_try_btn));
        assertEquals("modern", Global.spGlobal.getString("home_theme", null));
        assertTrue(classic.isFinishing());

        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();  // with the stored code
        assertTrue(LoginActivityTest.left(next));
        HomeActivityV2 modern = AppTest.next(next);
        settings(modern, R.string.settings_theme);
        AppTest.clickInDialog(modern.getString(R.string.theme_back_btn));
        assertEquals("HomeActivity", started(modern));
        assertEquals("classic", Global.spGlobal.getString("home_theme", null));
        assertTrue(modern.isFinishing());
    }

    @Test
    public void signOutLeavesAnEmptyLogin() {
        for (Class<? extends Activity> screen : SCREENS) {
            // A stored code and login mode give sign-out something to remove. The assertions below
            // check that the key is gone and that Global.code is empty.
            Global.spGlobal.edit().putString("active_code", "24681357").putInt("login_mode", 0).commit();
            Global.code = "24681357";
            Activity home = Robolectric.buildActivity(screen).setup().get();
            settings(home, R.string.settings_change_code);
            AppTest.clickInDialog(home.getString(R.string.change_code_btn));
            assertTrue(home.isFinishing());
            assertEquals("", Global.code);
            assertFalse(Global.spGlobal.contains("active_code"));
            LoginActivity login = AppTest.next(home);
            assertEquals("", ((EditText) login.findViewById(R.id.loginCode)).getText().toString());
            assertTrue(login.findViewById(R.id.loginButton).isEnabled());
        }
    }

    @Test
    public void languageAndTextSizeRelaunchTheScreen() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity home = Robolectric.buildActivity(screen).setup().get();
            settings(home, R.string.settings_language);
            // The Arabic option, picked by its label with the same five-space prefix.
            AppTest.clickInDialog("     العربية");
            assertTrue(home.isFinishing());
            Activity arabic = AppTest.next(home);
            // The relaunched activity is the same screen class, now with an Arabic locale and a
            // right-to-left layout.
            assertEquals(screen, arabic.getClass());
            assertEquals("ar", arabic.getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.findViewById(android.R.id.content).getLayoutDirection());

            settings(arabic, R.string.settings_font);
            AppTest.clickInDialog("     " + arabic.getString(R.string.font_xlarge));
            Activity larger = AppTest.next(arabic);
            assertEquals(screen, larger.getClass());
            assertEquals(1.15f, larger.getResources().getConfiguration().fontScale, 0.001f);   // capped at Large

            settings(larger, R.string.settings_language);
            // Back to the device language, which is asserted to come out as English here.
            AppTest.clickInDialog("     " + larger.getString(R.string.lang_device));
            assertEquals("en", AppTest.next(larger).getResources().getConfiguration().getLocales().get(0).getLanguage());
            assertEquals("00:04", DateUtils.formatElapsedTime(4));   // the player's times, in the device's digits
            // Resets the stored font scale to 1 so that the next pass and later tests start at
            // normal size.
            LocaleHelper.setFontScale(larger, 1f);
        }
    }
}
