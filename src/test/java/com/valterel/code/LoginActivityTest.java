/*
 * Tests LoginActivity against the StandInServers accounts. It covers the screen's views, a code
 * sign-in that loads and merges the catalog before opening HomeActivity, a refused code, and reuse
 * of a stored catalog cache. submit builds a fresh login screen and presses the button with a
 * code. left and taken both wait until the screen has started its next activity: left leaves it
 * for AppTest.next, and taken takes its Intent. Other test classes reuse submit, left and CODE to
 * sign in.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.EpisodeStore;
import com.valterel.model.Global;
import com.valterel.model.QualityGroups;
import com.valterel.netutil.CatalogCache;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /** An account of stubs/data/portal-accounts.json that has not expired. */
    static final String CODE = "24681357";

    @Before
    public void startServers() throws Exception {
        StandInServers.start();
    }

    /** Types the code on a new login screen and presses the button. */
    static LoginActivity submit(String code) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.loginCode)).setText(code);
        a.findViewById(R.id.loginButton).performClick();
        return a;
    }

    /** Waits until the activity has started its next one (left for AppTest.next to take). */
    static boolean left(Activity a) {
        // peek leaves the started Intent queued, so AppTest.next can still take it afterwards.
        return AppTest.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    /** Waits until the activity has started its next one, and takes it. */
    private static Intent taken(Activity a) {
        // The wait's result is ignored here. If nothing was started, the Intent returned is null,
        // which callers check with assertNotNull.
        left(a);
        return shadowOf(a).getNextStartedActivity();
    }

    private static Category byId(java.util.List<Category> cats, int id) {
        // Linear search by id; returns null when no category matches.
        for (Category c : cats) if (c.id == id) return c;
        return null;
    }

    @Test
    public void loginScreenInflatesWithMacLine() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] ids = {R.id.loginMessage, R.id.loginCode, R.id.loginButton, R.id.loginLoad,
                R.id.tvMacAddress, R.id.loginUser, R.id.loginPass, R.id.tab_code, R.id.tab_xtream,
                R.id.pane_code, R.id.pane_xtream};
        // The resource entry name is the failure message, so a missing view is named.
        for (int id : ids) assertNotNull(a.getResources().getResourceEntryName(id), a.findViewById(id));

        TextView mac = a.findViewById(R.id.tvMacAddress);
        assertEquals(View.VISIBLE, mac.getVisibility());
        // Six upper-case hex pairs joined by colons, such as 02:00:00:00:00:07.
        assertTrue(Global.mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(mac.getText().toString().startsWith(Global.mac));
        assertTrue(a.findViewById(R.id.pane_code).isShown());
    }

    @Test
    public void codeSignInLoadsCatalogAndOpensHome() {
        LoginActivity a = submit(CODE);
        assertTrue(left(a));

        // Sports HD and Sports FHD become one category; News HD/FHD/SD one channel, best first.
        assertEquals(Arrays.asList("News", "Sports", "Kids"),
                Arrays.asList(Global.liveList.get(0).title, Global.liveList.get(1).title, Global.liveList.get(2).title));
        Channel news = Global.liveList.get(0).pChannels.get(0);
        assertEquals("Valterel News", news.title);
        assertEquals(Arrays.asList("FHD", "HD", "SD"), QualityGroups.labels(news));
        assertEquals("Kids Movies", byId(Global.movieList, 119).title);
        // Three movies spread over categories 110 and 112.
        assertEquals(3, byId(Global.movieList, 110).pChannels.size() + byId(Global.movieList, 112).pChannels.size());
        // Show 78 has seasons, 123 a plain episode list; both read their episodes from the store.
        Category season2 = byId(Global.serieList, 78).pCategories.get(1);
        // pChannels is read only after EpisodeStore.ensure has run for the category.
        EpisodeStore.ensure(season2);
        assertEquals("Return Signal", season2.pChannels.get(0).title);
        assertEquals(78, season2.pChannels.get(0).posterId);
        Category desert = byId(Global.serieList, 123);
        EpisodeStore.ensure(desert);
        assertEquals(3, desert.pChannels.size());
        // The third episode's id maps back to show 123.
        assertEquals(123, EpisodeStore.showIdOf(desert.pChannels.get(2).id));
        assertEquals("2099-12-31", Global.expire);

        assertTrue(AppTest.next(a) instanceof HomeActivity);
    }

    @Test
    public void refusedCodeShowsServerMessageAndUnlocksForm() {
        // A code the servers refuse; the text shown afterwards is their message.
        LoginActivity a = submit("00000000");
        View button = a.findViewById(R.id.loginButton);
        EditText code = a.findViewById(R.id.loginCode);
        TextView message = a.findViewById(R.id.loginMessage);
        // The button is disabled as soon as the code is sent, before the reply arrives.
        assertFalse(button.isEnabled());
        assertTrue(AppTest.waitFor(button::isEnabled));
        assertEquals("Invalid activation code", message.getText().toString());
        assertTrue(code.isEnabled());
        assertEquals(View.GONE, a.findViewById(R.id.loginLoad).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());

        // A single space counts as empty and gets the local message, which is checked without
        // waiting.
        code.setText(" ");
        button.performClick();
        assertEquals(a.getString(R.string.activate_code_empty), message.getText().toString());
    }

    @Test
    public void storedCodeReusesCacheYoungerThan12HoursUnlessAutoLogin() {
        Context app = RuntimeEnvironment.getApplication();
        LoginActivity first = submit(CODE);
        assertTrue(left(first));
        // The home screen saves the fresh catalog 1.5 s after it opens.
        AppTest.next(first);
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // ageMs gives Long.MAX_VALUE when no cache is saved, as the reload check below also shows.
        assertTrue(AppTest.waitFor(() -> CatalogCache.ageMs(app) < Long.MAX_VALUE));

        // Cleared so that three categories afterwards proves they came back from the cache.
        Global.liveList.clear();
        // No extra: a plain start with the stored code.
        LoginActivity cached = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(taken(cached));
        // false means the cached catalog was used without a new fetch.
        assertFalse(Global.catalogFetchedFresh);
        assertEquals(3, Global.liveList.size());
        assertTrue(CatalogCache.ageMs(app) < Long.MAX_VALUE);

        // AUTO_LOGIN (the home screen's reload) fetches again, and the fresh login drops the cache.
        Intent reload = new Intent(app, LoginActivity.class).putExtra("AUTO_LOGIN", true);
        LoginActivity forced = Robolectric.buildActivity(LoginActivity.class, reload).setup().get();
        assertNotNull(taken(forced));
        assertTrue(Global.catalogFetchedFresh);
        // The forced reload left no cache behind.
        assertEquals(Long.MAX_VALUE, CatalogCache.ageMs(app));

        // So does a cache 13 hours old.
        CatalogCache.save(app, true, System.currentTimeMillis() - 13 * 3600_000L);
        // Reset so that a true result can only come from this login's fetch.
        Global.catalogFetchedFresh = false;
        LoginActivity stale = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(taken(stale));
        assertTrue(Global.catalogFetchedFresh);
    }
}
