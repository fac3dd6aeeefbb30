package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Signing in with a user name and password (the login screen's second tab, V6Api). */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

    @Before
    public void startServers() throws Exception {
        // Runs before every test, since each test sends its sign-in to these servers.
        StandInServers.start();
    }

    /** Opens the user tab of a new login screen, types user and password and presses the button. */
    private static LoginActivity signIn(String user, String pass) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The tab is clicked before the fields are filled. The button is pressed last so the login
        // reads what was typed.
        a.findViewById(R.id.tab_xtream).performClick();
        ((EditText) a.findViewById(R.id.loginUser)).setText(user);
        ((EditText) a.findViewById(R.id.loginPass)).setText(pass);
        a.findViewById(R.id.loginButton).performClick();
        return a;
    }

    /** Signs in as a user of stubs/data/v6-users.json and waits for the three background loads. */
    static LoginActivity signedIn() {
        LoginActivity login = signIn("viewer", "viewer123");
        // A started activity is the sign-in's success, and waitFor's false result fails the
        // assertion instead of hanging.
        assertTrue(AppTest.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // All three flags must be set before the catalog asserts run; otherwise they would race
        // the background loads.
        assertTrue(AppTest.waitFor(() -> Global.liveBulkLoaded && Global.serieBulkLoaded && Global.moviesPreloadDone));
        return login;
    }

    /**
     * A linear search that returns null when no category has the id, so a missing category makes
     * the caller throw and the test fail.
     */
    private static Category byId(List<Category> cats, int id) {
        for (Category c : cats) if (c.id == id) return c;
        return null;
    }

    private static TextView message(LoginActivity a) {
        return a.findViewById(R.id.loginMessage);
    }

    @Test
    public void signInLoadsCatalogAndNewMoviesRow() {
        // commit() writes synchronously, so the theme is stored before the login reads it. With
        // it, the next screen is HomeActivityV2, which the cast on the next line expects.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE)
                .edit().putString("home_theme", Global.THEME_MODERN).commit();
        HomeActivityV2 home = AppTest.next(signedIn());

        // Live: "Sports HD" and "Sports FHD" merged, the news channel's three copies one item.
        assertEquals(3, Global.liveList.size());
        // Category 1 holds two channels, and its first holds three variants: the news channel's
        // copies merged into one item.
        List<Channel> news = byId(Global.liveList, 1).pChannels;
        assertEquals(2, news.size());
        assertEquals("Valterel News", news.get(0).title);
        assertEquals(3, news.get(0).variants.size());
        // The first channel of category 2 is the merged sports pair, hence two variants.
        assertEquals(2, byId(Global.liveList, 2).pChannels.get(0).variants.size());
        // Series: shows under their categories; movies: every category filled.
        assertEquals(9, byId(Global.serieList, 130).pCategories.size());
        // The category list keeps the catalog's order, so category 78 comes first of the nine.
        assertEquals(78, byId(Global.serieList, 130).pCategories.get(0).id);
        assertEquals(2, byId(Global.movieList, 119).pChannels.size());
        // Five movie cards in the new movies row, and the section around it must be shown too.
        assertEquals(5, ((LinearLayout) home.findViewById(R.id.v2_movies_row)).getChildCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.v2_movies_section).getVisibility());
    }

    @Test
    public void emptyPasswordAsksForBoth() {
        // The empty field is caught before any request, so the message can be read at once with no
        // waitFor.
        LoginActivity a = signIn("viewer", "");
        assertEquals(a.getString(R.string.login_need_user_pass), message(a).getText().toString());
        // The button stays enabled so the user can correct the input and press it again.
        assertTrue(a.findViewById(R.id.loginButton).isEnabled());
    }

    @Test
    public void refusedLoginShowsTheTextForItsStatus() {
        // Each case holds the user, the password and the name of the string resource expected for
        // the refusal status that user gets.
        String[][] cases = {
                {"viewer", "wrong", "login_err_102"}, {"lapsed", "lapsed123", "login_err_103"},
                {"closed", "closed123", "login_err_104"}, {"shared", "shared123", "login_err_105"},
                {"family", "family123", "login_err_106"}, {"hotel", "hotel123", "login_err_107"},
                {"backup", "backup123", "login_err_108"}};
        for (String[] c : cases) {
            LoginActivity a = signIn(c[0], c[1]);
            // Looks the resource up by name at run time, so the table can hold plain names rather
            // than R ids.
            String want = a.getString(a.getResources().getIdentifier(c[2], "string", a.getPackageName()));
            // The user name is the assertion message, so a failure tells which case broke.
            assertTrue(c[0], AppTest.waitFor(() -> want.contentEquals(message(a).getText())));
            // After a refusal the button must be usable again for a retry.
            assertTrue(a.findViewById(R.id.loginButton).isEnabled());
        }
    }

    @Test
    public void diagnosticsProbeEveryUserAction() {
        // Without the modern theme preference the next screen is the plain HomeActivity.
        HomeActivity home = AppTest.next(signedIn());
        home.findViewById(R.id.btn_settings).performClick();
        // Opens diagnostics from the settings dialog, picking the entry by its text.
        AppTest.clickInDialog(home.getString(R.string.settings_diag));
        TextView report = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.message);
        String running = home.getString(R.string.diag_running);
        // The report first shows the running text, so the test waits until the probes have
        // replaced it.
        assertTrue(AppTest.waitFor(() -> !running.contentEquals(report.getText())));
        // The exact report: user mode, login OK, then item counts from each probe (4, 9, 3, 2,
        // 10). The loaded totals follow: 3 live categories, which matches liveList's size in the
        // first test, plus 3 movie and 2 series categories.
        assertEquals(home.getString(R.string.diag_mode_label) + home.getString(R.string.mode_user) + "\n\n"
                        + home.getString(R.string.diag_login) + ": ✓\n"
                        + home.getString(R.string.diag_packages) + ": ✓ " + home.getString(R.string.diag_items, 4) + "\n"
                        + home.getString(R.string.diag_channels) + ": ✓ " + home.getString(R.string.diag_items, 9) + "\n"
                        + home.getString(R.string.diag_movie_cats) + ": ✓ " + home.getString(R.string.diag_items, 3) + "\n"
                        + home.getString(R.string.diag_series_cats) + ": ✓ " + home.getString(R.string.diag_items, 2) + "\n"
                        + home.getString(R.string.diag_series_list) + ": ✓ " + home.getString(R.string.diag_items, 10) + "\n"
                        + home.getString(R.string.diag_loaded_header)
                        + home.getString(R.string.diag_loaded_live, 3) + "\n"
                        + home.getString(R.string.diag_loaded_movies, 3) + "\n"
                        + home.getString(R.string.diag_loaded_series, 2),
                report.getText().toString());
    }
}
