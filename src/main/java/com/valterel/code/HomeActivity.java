/*
 * Home dashboard for a TV-style app. On first creation it forwards one-shot launch extras to
 * PlayerActivity. It wires the nav rail and category cards to start PlayerActivity with mode and
 * category extras, and fills the Continue Watching tiles from Global.watchHistory. Today's matches
 * and the weather are fetched on background threads and applied through runOnUiThread. Three
 * main-thread handlers drive the clock, the hero match rotation and the delayed reload: onPause
 * stops rotation, onResume restarts it, and onDestroy clears all three. Settings and pickers go
 * through showCustomListDialog, whose callback receives the chosen row index; some choices restart
 * the activity or return to login.
 */
package com.valterel.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.WatchEntry;
import com.valterel.netutil.CatalogCache;
import com.valterel.netutil.CodeLogin;
import com.valterel.netutil.SportsApi;
import com.valterel.netutil.V6Api;
import com.valterel.netutil.WeatherApi;
import com.valterel.remote.RemoteServer;
import com.valterel.util.LocaleHelper;
import com.valterel.util.WatchNext;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HomeActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context before attachment makes every resource lookup in this activity
        // go through the context LocaleHelper.wrapDashboard returns. The language and font pickers
        // below finish and restart the activity, so a new instance runs this wrapping again.
        super.attachBaseContext(LocaleHelper.wrapDashboard(base));
    }
    /**
     * Each streaming card is bound to one category id and one mode, and openCategory passes them
     * as INITIAL_CAT_ID and INITIAL_MODE. All nine pairs use MODE_SERIE, so retargeting a card
     * means editing its pair here, not the wiring in onCreate.
     */
    private static final int NETFLIX_CAT = 78,   NETFLIX_MODE = Global.MODE_SERIE;
    private static final int SHAHID_CAT  = 123,  SHAHID_MODE  = Global.MODE_SERIE;
    private static final int ARABIC_CAT  = 12332, ARABIC_MODE = Global.MODE_SERIE;
    private static final int HBO_CAT     = 121,   HBO_MODE    = Global.MODE_SERIE;
    private static final int APPLE_CAT   = 124,   APPLE_MODE  = Global.MODE_SERIE;
    private static final int AMAZON_CAT  = 9342,  AMAZON_MODE = Global.MODE_SERIE;
    private static final int TOD_CAT     = 12001, TOD_MODE    = Global.MODE_SERIE;
    private static final int TURKDUB_CAT = 12365, TURKDUB_MODE = Global.MODE_SERIE;
    private static final int TURKSUB_CAT = 12378, TURKSUB_MODE = Global.MODE_SERIE;

    /**
     * Kept as a field because doReload spins this view while the reload is pending.
     */
    private View btnReload;
    /**
     * Holds the delayed reload runnable posted by doReload; onDestroy clears it so a reload cannot
     * start after the activity is gone.
     */
    private final Handler  reloadHandler = new Handler(Looper.getMainLooper());
    private TextView tvClock, tvDate;
    /**
     * clockTick reposts itself on this handler every 30 seconds for as long as the activity lives;
     * onDestroy removes it.
     */
    private final Handler  clockHandler  = new Handler(Looper.getMainLooper());

    // Continue Watching — 5 poster tiles are built in XML (poster1..poster5);
    // they are populated from Global.watchHistory in setupContinueWatching().
    private final int[] posterIds = {
            R.id.poster1, R.id.poster2, R.id.poster3, R.id.poster4, R.id.poster5};
    /**
     * These id arrays are parallel to posterIds: index i in each names the image, title, subtitle
     * or progress bar inside tile i. All must keep the same length and order, or
     * setupContinueWatching fills the wrong views.
     */
    private final int[] posterImg = {
            R.id.poster1_img, R.id.poster2_img, R.id.poster3_img, R.id.poster4_img, R.id.poster5_img};
    private final int[] posterTtl = {
            R.id.poster1_title, R.id.poster2_title, R.id.poster3_title,
            R.id.poster4_title, R.id.poster5_title};
    private final int[] posterSub = {
            R.id.poster1_sub, R.id.poster2_sub, R.id.poster3_sub, R.id.poster4_sub, R.id.poster5_sub};
    private final int[] posterBar = {
            R.id.poster1_bar, R.id.poster2_bar, R.id.poster3_bar, R.id.poster4_bar, R.id.poster5_bar};

    // Live sports (Today's matches) — rotating hero
    private static final long MATCH_ROTATE_MS = 7000;
    /**
     * Caps both the rotation cycle and the dot count, even when more matches load; the schedule
     * dialog still lists every match.
     */
    private static final int  MAX_HERO_MATCHES = 6;
    private final Handler matchHandler = new Handler(Looper.getMainLooper());
    /**
     * Replaced as a whole on the UI thread, and only when a fetch returns a non-empty list, so an
     * empty result keeps the previous matches.
     */
    private java.util.List<SportsApi.Match> matches = new java.util.ArrayList<>();
    /**
     * Index of the match currently shown in the hero; showMatch sets it and the rotation steps
     * from it.
     */
    private int matchIdx = 0;
    private final Runnable matchRotate = new Runnable() {
        @Override public void run() {
            // With fewer than two matches there is nothing to rotate, so the runnable returns
            // without reposting and the loop stops.
            if (matches.size() < 2) return;
            // With 8 matches the cycle is capped at 6, so from index 5 it goes to (5+1)%6 = 0. If
            // a schedule pick set index 7, the next step is (7+1)%6 = 2, and the cycle continues
            // inside 0..5.
            showMatch((matchIdx + 1) % Math.min(matches.size(), MAX_HERO_MATCHES));
            // Reposting itself keeps one post running until removeCallbacks; callers always remove
            // before posting so two loops never overlap.
            matchHandler.postDelayed(this, MATCH_ROTATE_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteServer.attach(this);
        // Window features must be requested before setContentView, or the platform throws when
        // content already exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home);

        // One-shot launch hints: forward them to the player on the first creation only. A recreated
        // activity (saved state) gets the launch intent back with its extras, so it skips them.
        if (savedInstanceState == null && getIntent().getBooleanExtra("INITIAL_HISTORY", false) &&
                getIntent().getIntExtra("INITIAL_HISTORY_CHN_ID", -1) > 0) {
            Intent p = new Intent(this, PlayerActivity.class);
            // The requested mode is copied as-is, defaulting to 0 when absent, so PlayerActivity
            // sees the same mode the launcher asked for.
            p.putExtra("INITIAL_MODE", getIntent().getIntExtra("INITIAL_MODE", 0));
            p.putExtra("INITIAL_HISTORY", true);
            p.putExtra("INITIAL_HISTORY_CHN_ID", getIntent().getIntExtra("INITIAL_HISTORY_CHN_ID", -1));
            startActivity(p);
            // The history hint is checked first and wins over INITIAL_VOD_ID.
        } else if (savedInstanceState == null && getIntent().getIntExtra("INITIAL_VOD_ID", -1) > 0) {
            Intent p = new Intent(this, PlayerActivity.class);
            p.putExtra("INITIAL_MODE", Global.MODE_MOVIE);
            p.putExtra("INITIAL_VOD_ID", getIntent().getIntExtra("INITIAL_VOD_ID", -1));
            startActivity(p);
        }

        // Written on every creation so a resized or rotated screen updates the width
        // setupContinueWatching uses to size poster loads.
        Global.scrWidth  = getResources().getDisplayMetrics().widthPixels;
        Global.scrHeight = getResources().getDisplayMetrics().heightPixels;

        tvClock = findViewById(R.id.tv_clock);
        tvDate  = findViewById(R.id.tv_date);
        // The first tick runs synchronously, so the clock shows a time at once instead of after
        // the first 30-second delay.
        startClock();

        // Nav rail
        wireNav(R.id.nav_channels,   () -> openPlayer(Global.MODE_LIVE));
        wireNav(R.id.nav_movies,     () -> openPlayer(Global.MODE_MOVIE));
        wireNav(R.id.nav_series,     () -> openPlayer(Global.MODE_SERIE));
        wireNav(R.id.nav_favorites,  () -> startActivity(new Intent(this, QuranActivity.class)));
        // Opens movie-mode category 119 directly in the player; the kids home reached through
        // KidsMode in onResume is a separate screen.
        wireNav(R.id.nav_kids,       () -> openCategory(Global.MODE_MOVIE, 119));
        wireNav(R.id.nav_multiview,  this::confirmSwitchTheme);   // "Modern Dashboard" → V2

        // Streaming rows
        wireNav(R.id.card_netflix,  () -> openCategory(NETFLIX_MODE,  NETFLIX_CAT));
        wireNav(R.id.card_shahid,   () -> openCategory(SHAHID_MODE,   SHAHID_CAT));
        wireNav(R.id.card_arabic,   () -> openCategory(ARABIC_MODE,   ARABIC_CAT));
        wireNav(R.id.card_hbo,      () -> openCategory(HBO_MODE,      HBO_CAT));
        wireNav(R.id.card_apple,    () -> openCategory(APPLE_MODE,    APPLE_CAT));
        wireNav(R.id.card_amazon,   () -> openCategory(AMAZON_MODE,   AMAZON_CAT));
        wireNav(R.id.card_tod,      () -> openCategory(TOD_MODE,      TOD_CAT));
        wireNav(R.id.card_turkdub,  () -> openCategory(TURKDUB_MODE,  TURKDUB_CAT));
        wireNav(R.id.card_turksub,  () -> openCategory(TURKSUB_MODE,  TURKSUB_CAT));

        // Continue Watching — dynamic rows; empty state shown when no history.
        setupContinueWatching();

        // The fetch starts once per creation and is not repeated on resume; returning to the
        // activity only restarts rotation of the matches already loaded.
        loadTodayMatches();

        btnReload = findViewById(R.id.btn_reload);
        View btnSettings = findViewById(R.id.btn_settings);
        View btnDl       = findViewById(R.id.btn_download);
        View btnTheme    = findViewById(R.id.btn_theme);
        if (btnReload != null) btnReload.setOnClickListener(v -> doReload());
        if (btnSettings != null) btnSettings.setOnClickListener(v -> openSettings());
        // The download button only shows a short toast.
        if (btnDl       != null) btnDl.setOnClickListener(v -> Toast.makeText(this,
                getString(R.string.downloads_soon), Toast.LENGTH_SHORT).show());
        // Theme switcher (reachable from the header)
        if (btnTheme != null) btnTheme.setOnClickListener(v -> confirmSwitchTheme());

        // Default focus
        View first = findViewById(R.id.nav_channels);
        if (first != null) {
            // Marks the channels entry selected and requests focus in a post, so the request runs
            // after layout, when the view can take focus.
            first.setSelected(true);
            first.post(first::requestFocus);
        }

        // Freshly fetched catalog: save it to the cache on a background thread
        // shortly after start.
        if (Global.catalogFetchedFresh) {
            // The flag is cleared before scheduling, so a later creation in the same process does
            // not save the catalog a second time.
            Global.catalogFetchedFresh = false;
            // The application context is captured so the background save does not hold this
            // activity.
            final Context app = getApplicationContext();
            // The save runs 1500 ms later on a new thread, through its own handler and not one
            // cleared in onDestroy, so it still runs if the activity finishes within the delay.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> new Thread(() -> CatalogCache.save(app, true)).start(), 1500);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Kids Mode is ON → go straight to the simple kids home.
        if (KidsMode.isOn()) {
            startActivity(new Intent(this, KidsHomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        // Returning from player — refresh Continue Watching with fresh history
        setupContinueWatching();
        // Starts a new weather fetch thread on every resume.
        loadWeather();
        // Rotation restarts only when more than one match is loaded. Removing first guarantees
        // that a single loop runs, even if a callback was still queued.
        if (matches.size() > 1) {
            matchHandler.removeCallbacks(matchRotate);
            matchHandler.postDelayed(matchRotate, MATCH_ROTATE_MS);
        }
        // Keep the Android TV Watch Next row fresh
        WatchNext.syncAsync(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops rotation while the activity is not in front; onResume restarts it.
        matchHandler.removeCallbacks(matchRotate);
    }

    private void wireNav(int id, Runnable action) {
        View v = findViewById(id);
        // The view's click listener wraps the action, so the action itself never sees which view
        // was clicked.
        if (v != null) v.setOnClickListener(x -> action.run());
    }

    // ── Continue Watching ─────────────────────────────────────────────────
    // Populates the 5 poster tiles from Global.watchHistory (most recent,
    // sorted desc by timestamp). When history is empty, show a clean
    // "no items" placeholder row. Each tile reopens its entry in the player,
    // with a progress bar for in-progress items.
    private void setupContinueWatching() {
        // Reloads history from storage when preferences are available; otherwise the in-memory map
        // is used as it stands.
        if (Global.spGlobal != null) Global.loadHistory();

        // Build a sorted list (most recent first) from Global.watchHistory.
        // Live entries are always kept; others only while partly watched.
        java.util.List<WatchEntry> entries = new java.util.ArrayList<>();
        for (WatchEntry e : Global.watchHistory.values()) {
            if (e == null) continue;
            // Live entries are always kept. Other entries need more than 5000 ms of resume time
            // and must not be finished; for example, a movie resumed at 4000 ms is dropped.
            if (e.mode != Global.MODE_LIVE && (e.resumeTime <= 5000L || e.isFinished())) continue;
            entries.add(e);
        }
        // Sorts newest first. Long.compare avoids the overflow that subtracting two timestamps
        // could cause.
        java.util.Collections.sort(entries, new java.util.Comparator<WatchEntry>() {
            @Override public int compare(WatchEntry a, WatchEntry b) {
                return Long.compare(b.timestamp, a.timestamp); // desc
            }
        });

        View row   = findViewById(R.id.cw_row);
        View empty = findViewById(R.id.cw_empty);

        // With no entries the row is hidden and the placeholder shown. The early return leaves the
        // tiles untouched, since the row holding them is gone.
        if (entries.isEmpty()) {
            if (row   != null) row.setVisibility(View.GONE);
            if (empty != null) empty.setVisibility(View.VISIBLE);
            return;
        }
        if (row   != null) row.setVisibility(View.VISIBLE);
        if (empty != null) empty.setVisibility(View.GONE);

        // Only the first five entries after sorting get tiles; any further entries are not shown.
        for (int i = 0; i < posterIds.length; i++) {
            View tile = findViewById(posterIds[i]);
            if (tile == null) continue;
            // Unused tiles become INVISIBLE, not GONE, so the row keeps its spacing, and
            // unfocusable so the D-pad skips them.
            if (i >= entries.size()) {
                tile.setVisibility(View.INVISIBLE);
                tile.setFocusable(false);
                continue;
            }
            final WatchEntry entry = entries.get(i);
            tile.setVisibility(View.VISIBLE);
            tile.setFocusable(true);

            // Clip the tile content to its rounded card background
            tile.setClipToOutline(true);

            TextView tTitle = findViewById(posterTtl[i]);
            TextView tSub   = findViewById(posterSub[i]);
            ImageView img   = findViewById(posterImg[i]);

            // Entries with a null or empty title fall back to the short label of their mode.
            if (tTitle != null) tTitle.setText(entry.title != null && !entry.title.isEmpty()
                    ? entry.title : modeLabel(entry.mode));
            if (tSub != null) {
                // For movies/series: "Resume from 12:08:36" — shows exact timestamp.
                // For live: "LIVE · just now" style subtitle.
                if (entry.mode != Global.MODE_LIVE && entry.resumeTime > 5000L)
                    tSub.setText(getString(R.string.resume_from, formatPos(entry.resumeTime)));
                else
                    tSub.setText(modeLabel(entry.mode) + " · " + relativeTime(entry.timestamp));
            }
            ProgressBar bar = findViewById(posterBar[i]);
            if (bar != null) {
                // The bar is shown only for a positive percentage; zero or negative values hide
                // it.
                int pct = entry.progressPercent();
                if (pct > 0) {
                    bar.setProgress(pct);
                    bar.setVisibility(View.VISIBLE);
                } else {
                    bar.setVisibility(View.GONE);
                }
            }
            if (img != null) {
                String logoUrl;
                // The URL depends on the entry: live entries use the channel logo path with chnId
                // and .png. Others use the category logo path with posterId when it is positive,
                // or else the VOD logo path with chnId and .jpg.
                if (entry.mode == Global.MODE_LIVE)
                    logoUrl = Global.SERVER_URL + "/logo/chn/" + entry.chnId + ".png";
                else if (entry.posterId > 0)
                    logoUrl = Global.SERVER_URL + "/logo/cat/" + entry.posterId;
                else
                    logoUrl = Global.SERVER_URL + "/logo/vod/" + entry.chnId + ".jpg";
                // Decode width is a sixth of the screen width, at least 160 px, or 240 px when the
                // width is unknown. On a 1920 px screen that gives 320 px wide and (int)(320*0.62)
                // = 198 px high.
                int wPx = Math.max(160, (Global.scrWidth > 0 ? Global.scrWidth / 6 : 240));
                int hPx = (int) (wPx * 0.62f);
                // override bounds the decoded bitmap to the tile size, and the same placeholder
                // covers both loading and failure.
                Glide.with(this).load(logoUrl)
                        .override(wPx, hPx)
                        .centerCrop()
                        .placeholder(R.drawable.poster_placeholder)
                        .error(R.drawable.poster_placeholder)
                        .into(img);
            }

            // Click → reopen this history entry in the player.
            tile.setOnClickListener(v -> resumeHistory(entry));
        }
    }

    // ── Today's Matches (live sports, auto-rotating) ───────────────────────
    private void loadTodayMatches() {
        // Without the hero block in the layout, neither the schedule button nor the fetch is set
        // up.
        if (findViewById(R.id.match_block) == null) return;  // layout without hero (safety)

        // Schedule button → full list of today's matches (works any time)
        View btnSched = findViewById(R.id.btn_schedule);
        // Wired before data arrives; showMatchSchedule returns at once while the list is empty.
        if (btnSched != null) btnSched.setOnClickListener(v -> showMatchSchedule());

        new Thread(() -> {
            // Network work stays on the background thread; only the result is handed to the UI
            // thread.
            java.util.List<SportsApi.Match> got = SportsApi.getTodayMatches();
            runOnUiThread(() -> {
                // The activity may have finished while the fetch ran, so views are touched only
                // while it is alive. An empty list keeps the logo hero.
                if (isFinishing() || isDestroyed() || got.isEmpty()) return;
                matches = got;
                // swap hero from the big logo+title to the match display
                View logo = findViewById(R.id.hero_title_block);
                View blk  = findViewById(R.id.match_block);
                logo.setVisibility(View.GONE);
                blk.setVisibility(View.VISIBLE);
                findViewById(R.id.match_teams).setVisibility(View.VISIBLE);
                // The order matters: dots are built before showMatch because showMatch only tints
                // dots that already exist, and rotation starts last.
                sizeMatchBadges();
                buildMatchDots();
                showMatch(0);
                matchHandler.removeCallbacks(matchRotate);
                matchHandler.postDelayed(matchRotate, MATCH_ROTATE_MS);
            });
        }).start();
    }

    /** Size team badges proportionally to the hero height (fits any screen). */
    private void sizeMatchBadges() {
        final View hero = findViewById(R.id.hero);
        // The height is read in a post because it is zero before layout; if it is still zero, the
        // badges keep their layout size.
        hero.post(() -> {
            int hh = hero.getHeight();
            if (hh <= 0) return;
            float d = getResources().getDisplayMetrics().density;
            // Badge side is 42% of the hero height, clamped to between 30 and 84 dp. At density 2
            // with a 300 px hero: 126 px, inside [60, 168], so 126 px.
            int size = (int) Math.max(30 * d, Math.min(84 * d, hh * 0.42f));
            int[] ids = {R.id.match_home_badge, R.id.match_away_badge};
            for (int id : ids) {
                ImageView b = findViewById(id);
                android.view.ViewGroup.LayoutParams lp = b.getLayoutParams();
                lp.width = size; lp.height = size;
                b.setLayoutParams(lp);
            }
        });
    }

    /** Dots = one per rotating match. */
    private void buildMatchDots() {
        android.widget.LinearLayout dots = findViewById(R.id.match_dots);
        // Old dots are removed first, so a later load with one match does not leave stale dots.
        dots.removeAllViews();
        // One dot per match in the rotation cycle, never more than MAX_HERO_MATCHES.
        int n = Math.min(matches.size(), MAX_HERO_MATCHES);
        if (n < 2) return;      // single match → no rotation dots
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < n; i++) {
            View dot = new View(this);
            // Each dot is 6 dp square with 3 dp margins on both sides; its color is set by
            // showMatch, not here.
            int sz = (int)(6 * d);
            android.widget.LinearLayout.LayoutParams lp =
                    new android.widget.LinearLayout.LayoutParams(sz, sz);
            lp.setMarginStart((int)(3 * d)); lp.setMarginEnd((int)(3 * d));
            dot.setLayoutParams(lp);
            dots.addView(dot);
        }
    }

    /** Render match i and fade it in. */
    private void showMatch(int i) {
        // An index past the list end is ignored, and the hero keeps its current match.
        if (i >= matches.size()) return;
        matchIdx = i;
        SportsApi.Match m = matches.get(i);

        ((TextView) findViewById(R.id.match_badge)).setText(
                m.live ? getString(R.string.live_now) : getString(R.string.home_today_badge));
        ((TextView) findViewById(R.id.match_home_name)).setText(shortTeam(m.homeTeam));
        ((TextView) findViewById(R.id.match_away_name)).setText(shortTeam(m.awayTeam));
        TextView tvTime = findViewById(R.id.match_time);
        // Live matches and matches with no time label show no time view at all, rather than an
        // empty one.
        tvTime.setText(m.live ? "" : (m.timeLabel != null ? m.timeLabel : ""));
        tvTime.setVisibility(m.live || m.timeLabel == null || m.timeLabel.isEmpty()
                ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.match_league)).setText(m.league != null ? m.league : "");

        // Both badges are reloaded on every render, so an absent URL clears the previous match's
        // image.
        loadBadge(findViewById(R.id.match_home_badge), m.homeBadge);
        loadBadge(findViewById(R.id.match_away_badge), m.awayBadge);

        // tint the active dot
        android.widget.LinearLayout dots = findViewById(R.id.match_dots);
        float d = getResources().getDisplayMetrics().density;
        // Every dot gets a new oval drawable, and only the dot at index i gets the active color. A
        // schedule pick past the sixth match highlights no dot, since there are at most six.
        for (int k = 0; k < dots.getChildCount(); k++) {
            android.graphics.drawable.GradientDrawable gd =
                    new android.graphics.drawable.GradientDrawable();
            gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            gd.setColor(k == i ? 0xFFE53935 : 0x55FFFFFF);
            dots.getChildAt(k).setBackground(gd);
        }

        // gentle fade so the rotation feels premium
        View teams = findViewById(R.id.match_teams);
        // The team block restarts from fully transparent on each render and fades in over 350 ms.
        teams.setAlpha(0f);
        teams.animate().alpha(1f).setDuration(350).start();
    }

    /** Full match list (time · home vs away · league) → pick one to show it. */
    private void showMatchSchedule() {
        if (matches.isEmpty()) return;
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (SportsApi.Match m : matches) {
            // Live matches show the live label, and matches without a time show "--:--".
            String t = m.live ? getString(R.string.live_now)
                    : (m.timeLabel != null && !m.timeLabel.isEmpty() ? m.timeLabel : "--:--");
            rows.add(shortTeam(m.homeTeam) + "  vs  " + shortTeam(m.awayTeam)
                    + "\n" + t + (m.league != null && !m.league.isEmpty() ? "  ·  " + m.league : ""));
        }
        final CharSequence[] items = rows.toArray(new CharSequence[0]);
        new AlertDialog.Builder(this,
                android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(R.string.home_schedule_title)
                .setItems(items, (d, which) -> {
                    // The index is clamped to the list and rotation is restarted with double the
                    // delay (14 s), so the chosen match stays up longer before the cycle moves on
                    // from it.
                    showMatch(Math.min(which, matches.size() - 1));
                    matchHandler.removeCallbacks(matchRotate);
                    matchHandler.postDelayed(matchRotate, MATCH_ROTATE_MS * 2);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Weather chip in the header; shown only once data has arrived. */
    private void loadWeather() {
        final View block = findViewById(R.id.weather_block);
        // Layouts without the weather block skip the fetch entirely.
        if (block == null) return;
        // The application context goes to WeatherApi, so the thread does not hold the activity.
        final Context app = getApplicationContext();
        new Thread(() -> {
            WeatherApi.Weather w = WeatherApi.get(app);
            runOnUiThread(() -> {
                // A null result, or an activity that is already closing, leaves the chip as it
                // was.
                if (isFinishing() || isDestroyed() || w == null) return;
                ((TextView) findViewById(R.id.tv_weather_icon)).setText(w.icon());
                ((TextView) findViewById(R.id.tv_weather_temp)).setText(w.tempC + "°C");
                ((TextView) findViewById(R.id.tv_weather_city)).setText(w.city == null ? "" : w.city);
                block.setVisibility(View.VISIBLE);
            });
        }).start();
    }

    /** Names longer than two words are cut to their first two words. */
    private String shortTeam(String name) {
        if (name == null) return "";
        // Splits on single spaces, so "Alpha Beta Gamma" becomes "Alpha Beta". Repeated spaces
        // produce empty words that count toward the limit of two.
        String[] w = name.split(" ");
        if (w.length > 2) return w[0] + " " + w[1];
        return name;
    }

    private void loadBadge(ImageView iv, String url) {
        if (url != null && !url.isEmpty())
            Glide.with(this).load(url + "/preview")
                    .placeholder(android.R.color.transparent)
                    .error(android.R.color.transparent)
                    .into(iv);
        else
            iv.setImageDrawable(null);
    }

    private String formatPos(long ms) {
        // Negative input is clamped to zero. Under an hour the result is mm:ss, so 125000 ms gives
        // "02:05"; from an hour up it is h:mm:ss.
        long s = Math.max(0, ms / 1000);
        if (s >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60);
        }
        return String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private String modeLabel(int mode) {
        if (mode == Global.MODE_LIVE)   return getString(R.string.mode_live_short);
        if (mode == Global.MODE_MOVIE)  return getString(R.string.mode_movies_short);
        // Any mode other than live or movie is labelled as series.
        return getString(R.string.mode_series_short);
    }

    private String relativeTime(long ts) {
        // Ages under 1 hour read "just now", under 24 hours "today" and under 48 hours
        // "yesterday". Older ones give whole days, so 75 hours gives 3. A future timestamp gives a
        // negative age and reads "just now".
        long d = System.currentTimeMillis() - ts;
        if (d < 60 * 60 * 1000) return getString(R.string.time_just_now);
        if (d < 24 * 60 * 60 * 1000) return getString(R.string.time_today);
        if (d < 48 * 60 * 60 * 1000) return getString(R.string.time_yesterday);
        long days = d / (24 * 60 * 60 * 1000);
        return getString(R.string.time_days_ago, days);
    }

    private void resumeHistory(WatchEntry e) {
        Intent i = new Intent(this, PlayerActivity.class);
        // Uses the same extras as the launch-history path in onCreate, so PlayerActivity treats a
        // tile click like a launcher resume.
        i.putExtra("INITIAL_MODE",            e.mode);
        i.putExtra("INITIAL_HISTORY",         true);
        i.putExtra("INITIAL_HISTORY_CHN_ID",  e.chnId);
        startActivity(i);
    }

    private void startClock() {
        // Runs the first tick directly; each tick then schedules the next.
        clockTick.run();
    }

    private final Runnable clockTick = new Runnable() {
        @Override
        public void run() {
            Date now = new Date();
            if (tvClock != null)
                tvClock.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(now));
            if (tvDate != null)
                tvDate.setText(new SimpleDateFormat("dd MMM yyyy",
                        getResources().getConfiguration().locale).format(now));
            // Rescheduling unconditionally keeps the clock running until onDestroy clears the
            // handler.
            clockHandler.postDelayed(this, 30_000);
        }
    };

    private void openPlayer(int mode) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE", mode);
        // Opens the player in the given mode with no category or history extras.
        startActivity(i);
    }

    private void openCategory(int mode, int catId) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE",   mode);
        i.putExtra("INITIAL_CAT_ID", catId);
        startActivity(i);
    }

    private void doReload() {
        // The spin turns about the view's center for 600 ms, and one repeat makes it play twice,
        // 1200 ms in all.
        RotateAnimation rot = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rot.setDuration(600);
        rot.setRepeatCount(1);
        if (btnReload != null) btnReload.startAnimation(rot);

        Toast.makeText(this, getString(R.string.reloading), Toast.LENGTH_SHORT).show();

        // The reload itself fires 700 ms later, during the spin. It empties the three in-memory
        // lists and the V6Api cache, then hands off to LoginActivity with AUTO_LOGIN and finishes
        // this activity.
        reloadHandler.postDelayed(() -> {
            Global.liveList.clear();
            Global.movieList.clear();
            Global.serieList.clear();
            V6Api.clearCache();
            Intent i = new Intent(HomeActivity.this, LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("AUTO_LOGIN", true);
            startActivity(i);
            finish();
        }, 700);
    }

    /**
     * Counts favorite keys that start with the mode number and a colon; the colon keeps mode 1
     * from counting keys of a mode 12.
     */
    private int favCount(int mode) {
        int n = 0;
        for (String k : Global.favSet)
            if (k.startsWith(mode + ":")) n++;
        return n;
    }

    private void openFavorites() {
        if (Global.spGlobal != null) Global.loadFavs();
        int nLive = favCount(Global.MODE_LIVE);
        int nMov  = favCount(Global.MODE_MOVIE);
        int nSer  = favCount(Global.MODE_SERIE);
        int total = nLive + nMov + nSer;
        // With no favorites at all, a plain message dialog is shown instead of the section picker.
        if (total == 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.fav_title))
                    .setMessage(getString(R.string.fav_empty))
                    .setPositiveButton(getString(R.string.ok), null)
                    .show();
            return;
        }
        // Labels and modes are filled together, and sections with no favorites are left out, so
        // the dialog index maps to a mode only through this second list.
        java.util.List<String> labs = new java.util.ArrayList<>();
        java.util.List<Integer> modes = new java.util.ArrayList<>();
        if (nLive > 0) { labs.add(getString(R.string.fav_section_live, nLive)); modes.add(Global.MODE_LIVE); }
        if (nMov  > 0) { labs.add(getString(R.string.fav_section_movies, nMov)); modes.add(Global.MODE_MOVIE); }
        if (nSer  > 0) { labs.add(getString(R.string.fav_section_series, nSer)); modes.add(Global.MODE_SERIE); }
        CharSequence[] items = labs.toArray(new CharSequence[0]);
        showCustomListDialog(getString(R.string.fav_title), items, idx -> {
            Intent i = new Intent(HomeActivity.this, PlayerActivity.class);
            i.putExtra("INITIAL_MODE", modes.get(idx));
            i.putExtra("INITIAL_FAVORITES", true);
            startActivity(i);
        });
    }

    /** Weak-network mode: auto / on / off. */
    private void pickWeakNet() {
        // Falls back to "auto" when preferences are missing or hold no value.
        final String cur = Global.spGlobal != null
                ? Global.spGlobal.getString("net_mode", "auto") : "auto";
        final String[] vals = {"auto", "on", "off"};
        final String[] labs = { getString(R.string.weaknet_auto),
                getString(R.string.weaknet_on),
                getString(R.string.weaknet_off) };
        CharSequence[] items = new CharSequence[labs.length];
        for (int i = 0; i < labs.length; i++)
            items[i] = (vals[i].equals(cur) ? "✓  " : "     ") + labs[i];
        showCustomListDialog(getString(R.string.weaknet_title), items, idx -> {
            if (Global.spGlobal == null) return;
            // Every pick stores net_mode and also resets net_weak_auto to false.
            Global.spGlobal.edit().putString("net_mode", vals[idx])
                    .putBoolean("net_weak_auto", false).apply();
            Toast.makeText(this, labs[idx],
                    Toast.LENGTH_SHORT).show();
        });
    }

    /** Font size — small / normal / large / XL. App recreates to apply. */
    private void pickFontSize() {
        // The current index marks the checked row and lets a repeat pick of the same size do
        // nothing.
        final int cur = LocaleHelper.fontIndex(this);
        String[] labs = { getString(R.string.font_small), getString(R.string.font_normal),
                getString(R.string.font_large), getString(R.string.font_xlarge) };
        CharSequence[] items = new CharSequence[labs.length];
        for (int i = 0; i < labs.length; i++)
            items[i] = (i == cur ? "✓  " : "     ") + labs[i];
        showCustomListDialog(getString(R.string.font_title), items, idx -> {
            if (idx == cur) return;
            // FONT_SCALES is indexed with the dialog index, so its order must match the four
            // labels above.
            LocaleHelper.setFontScale(this, LocaleHelper.FONT_SCALES[idx]);
            // Finishing and restarting with no transition animation gives a new instance whose
            // context picks up the stored scale.
            finish();
            overridePendingTransition(0, 0);
            startActivity(new Intent(this, getClass()));
            overridePendingTransition(0, 0);
        });
    }

    private void pickLanguage() {
        // Tags & names come from LocaleHelper; entry 0 is the device language.
        String[] names = LocaleHelper.NAMES.clone();
        names[0] = getString(R.string.lang_device);
        int cur = LocaleHelper.currentIndex(this);
        CharSequence[] items = new CharSequence[names.length];
        for (int i = 0; i < names.length; i++) items[i] = (i == cur ? "✓  " : "     ") + names[i];
        // Recreate the activity without transition so the new locale applies.
        showCustomListDialog(getString(R.string.lang_title), items, idx -> {
            if (idx == cur) return;
            // TAGS is indexed like NAMES, so both arrays must keep the same order.
            LocaleHelper.set(this, LocaleHelper.TAGS[idx]);
            finish();
            overridePendingTransition(0, 0);
            startActivity(new Intent(this, getClass()));
            overridePendingTransition(0, 0);
        });
    }

    // ── Custom TV-friendly dialog ───────────────────────────────────────────
    // Renders a vertical D-pad-friendly list inside an AlertDialog.
    // Each item is a focusable TextView.
    private interface ItemClick { void onClick(int index); }
    /**
     * Builds a title plus one focusable row per item inside a scroll view. Selecting a row
     * dismisses the dialog and then calls click with the row's index; the close row only
     * dismisses. Focus starts on the first row.
     */
    private void showCustomListDialog(String title, CharSequence[] items, ItemClick click) {
        float d = getResources().getDisplayMetrics().density;
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = (int) (22 * d); root.setPadding(p, (int)(18*d), p, (int)(10*d));

        TextView tTitle = new TextView(this);
        tTitle.setText(title);
        tTitle.setTextColor(0xFFFFFFFF);
        tTitle.setTextSize(17);
        tTitle.setTypeface(tTitle.getTypeface(), android.graphics.Typeface.BOLD);
        tTitle.setPadding(0, 0, 0, (int)(12*d));
        root.addView(tTitle);

        // The dialog is created only after the rows exist, so listeners reach it through this
        // one-element holder.
        final AlertDialog[] holder = new AlertDialog[1];
        final TextView[] firstRef = new TextView[1];

        for (int i = 0; i < items.length; i++) {
            TextView tv = new TextView(this);
            tv.setText(items[i]);
            // RTL: force the item text to right-to-left direction.
            if (LocaleHelper.isRtl(this))
                tv.setTextDirection(View.TEXT_DIRECTION_RTL);
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(15);
            int pad = (int)(14*d); tv.setPadding(pad, (int)(12*d), pad, (int)(12*d));
            tv.setBackground(remoteFriendlyButtonBg());
            tv.setFocusable(true); tv.setFocusableInTouchMode(true); tv.setClickable(true);
            final int idx = i;
            tv.setOnClickListener(vv -> {
                // Dismissing before the callback lets a callback that opens another dialog show it
                // over a closed one.
                holder[0].dismiss();
                click.onClick(idx);
            });
            // Touch: respond on finger-up
            tv.setOnTouchListener((vv, ev) -> {
                if (ev.getAction() == android.view.MotionEvent.ACTION_UP) {
                    vv.performClick();
                }
                return true;
            });
            root.addView(tv);
            if (i == 0) firstRef[0] = tv;
        }

        TextView btnClose = new TextView(this);
        btnClose.setText(getString(R.string.close));
        btnClose.setTextColor(0xFFCCCCCC);
        btnClose.setTextSize(14);
        btnClose.setGravity(android.view.Gravity.END);
        int cp = (int)(14*d); btnClose.setPadding(cp, cp, cp, 0);
        btnClose.setFocusable(true); btnClose.setFocusableInTouchMode(true); btnClose.setClickable(true);
        btnClose.setBackground(remoteFriendlyButtonBg());
        btnClose.setOnClickListener(vv -> holder[0].dismiss());
        btnClose.setOnTouchListener((vv, ev) -> {
            if (ev.getAction() == android.view.MotionEvent.ACTION_UP) vv.performClick();
            return false;
        });
        root.addView(btnClose);

        // The scroll view keeps long lists, such as the fifteen settings entries, reachable on
        // short screens.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        sv.addView(root);

        holder[0] = new AlertDialog.Builder(this).setView(sv).create();
        holder[0].show();
        // Focus is requested in a post after show, so the first row is focused once the dialog is
        // laid out.
        if (firstRef[0] != null) firstRef[0].post(firstRef[0]::requestFocus);
    }

    private String appVersion() {
        try {
            // Falls back to "1.0.0" when the package lookup throws.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) { return "1.0.0"; }
    }

    private void openSettings() {
        // The order of these items must match the case numbers in the switch below; an index with
        // no case does nothing.
        CharSequence[] items = {
                getString(R.string.settings_sub_info),
                getString(R.string.settings_reload),
                getString(R.string.settings_order),
                getString(R.string.settings_theme),
                getString(R.string.settings_clear_history),
                getString(R.string.settings_clear_fav),
                getString(R.string.settings_change_code),
                getString(R.string.settings_about),
                getString(R.string.settings_diag),
                getString(R.string.settings_my_list),     // index 9
                getString(R.string.settings_language),    // index 10
                getString(R.string.settings_weaknet),     // index 11
                getString(R.string.settings_kids),        // index 12 — kids mode (PIN)
                getString(R.string.settings_remote),      // index 13 — phone remote
                getString(R.string.settings_font)         // index 14 — font size
        };
        showCustomListDialog(getString(R.string.settings_title), items, idx -> {
            switch (idx) {
                case 0: showSubscriptionInfo(); break;
                case 1: doReload(); break;
                case 2: openCategoryOrderPicker(); break;
                case 3: confirmSwitchTheme(); break;
                case 4: confirmClearHistory(); break;
                case 5: confirmClearFavorites(); break;
                case 6: confirmChangeCode(); break;
                case 7: openHelp(); break;
                case 8: runDiagnostics(); break;
                case 9: openFavorites(); break;
                case 10: pickLanguage(); break;
                case 11: pickWeakNet(); break;
                case 12: KidsUi.openParentMenu(this); break;   // kids mode, behind its PIN
                case 13: RemoteUi.show(this); break;           // phone remote
                case 14: pickFontSize(); break;                // font size
            }
        });
    }

    /** Confirm switching to the "Modern" dashboard. */
    private void confirmSwitchTheme() {
        // Builds its own dialog rather than using showCustomListDialog, because it needs two
        // side-by-side buttons instead of a list.
        float d = getResources().getDisplayMetrics().density;
        android.widget.LinearLayout root = new android.widget.LinearLayout(this);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int p = (int)(22*d); root.setPadding(p, (int)(18*d), p, (int)(10*d));

        TextView tTitle = new TextView(this);
        tTitle.setText(getString(R.string.theme_title));
        tTitle.setTextColor(0xFFFFFFFF); tTitle.setTextSize(17);
        tTitle.setTypeface(tTitle.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(tTitle);

        TextView tMsg = new TextView(this);
        tMsg.setText(getString(R.string.theme_try_msg));
        tMsg.setTextColor(0xFFCCCCCC); tMsg.setTextSize(14);
        tMsg.setPadding(0, (int)(10*d), 0, (int)(18*d));
        root.addView(tMsg);

        // Buttons row
        android.widget.LinearLayout btnRow = new android.widget.LinearLayout(this);
        btnRow.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        btnRow.setGravity(android.view.Gravity.END);
        root.addView(btnRow);

        final AlertDialog[] holder = new AlertDialog[1];

        android.widget.Button btnCancel = new android.widget.Button(this);
        btnCancel.setText(getString(R.string.cancel));
        btnCancel.setTextColor(0xFFFFFFFF);
        btnCancel.setBackground(remoteFriendlyButtonBg());
        android.widget.LinearLayout.LayoutParams lpC = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lpC.setMarginEnd((int)(10*d));
        btnCancel.setLayoutParams(lpC);
        btnCancel.setOnClickListener(x -> holder[0].dismiss());
        btnRow.addView(btnCancel);

        android.widget.Button btnTry = new android.widget.Button(this);
        btnTry.setText(getString(R.string.theme_try_btn));
        btnTry.setTextColor(0xFFFFFFFF);
        btnTry.setBackground(remoteFriendlyButtonBg());
        // Confirming stores the modern theme, starts HomeActivityV2 and finishes this activity;
        // cancelling only dismisses.
        btnTry.setOnClickListener(x -> {
            holder[0].dismiss();
            Global.setHomeTheme(Global.THEME_MODERN);
            startActivity(new Intent(this, HomeActivityV2.class));
            finish();
        });
        btnRow.addView(btnTry);

        holder[0] = new AlertDialog.Builder(this).setView(root).create();
        holder[0].show();
        // Focus goes to the confirm button, so a single D-pad press accepts.
        btnTry.post(btnTry::requestFocus);
    }

    /** TV-friendly: white border + brighter fill on focus. Use for all
     *  custom-styled buttons in dialogs / headers so D-pad focus is
     *  unmistakable from across the room. */
    private android.graphics.drawable.Drawable remoteFriendlyButtonBg() {
        // A StateListDrawable uses the first state set that matches, so focused and pressed come
        // before the empty default set, which matches everything.
        float d = getResources().getDisplayMetrics().density;
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setColor(0xFF2A3540);
        normal.setCornerRadius(6 * d);

        android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
        focused.setColor(0xFF2979FF);
        focused.setStroke((int)(d * 2), 0xFFFFFFFF);
        focused.setCornerRadius(6 * d);

        android.graphics.drawable.StateListDrawable sl = new android.graphics.drawable.StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, focused);
        sl.addState(new int[]{android.R.attr.state_pressed}, focused);
        sl.addState(new int[]{},                              normal);
        return sl;
    }

    /** Pick a content type to reorder. */
    private void openCategoryOrderPicker() {
        // Items and modes are parallel arrays, and the picked index selects the MODE extra for
        // CategoryOrderActivity.
        CharSequence[] items = {
                getString(R.string.order_pick_live),
                getString(R.string.order_pick_movies),
                getString(R.string.order_pick_series)
        };
        final int[] modes = {
                Global.MODE_LIVE, Global.MODE_MOVIE, Global.MODE_SERIE
        };
        showCustomListDialog(getString(R.string.order_pick_title), items, idx -> {
            Intent i = new Intent(HomeActivity.this, CategoryOrderActivity.class);
            i.putExtra("MODE", modes[idx]);
            startActivity(i);
        });
    }

    private void showSubscriptionInfo() {
        // Missing or empty values show as "-"; Global.code is only checked for emptiness.
        String model = (Global.model == null || Global.model.isEmpty()) ? "-" : Global.model;
        String mac   = (Global.mac   == null || Global.mac.isEmpty())   ? "-" : Global.mac;
        String exp   = (Global.expire == null || Global.expire.isEmpty()) ? "-" : Global.expire;
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sub_title))
                .setMessage(getString(R.string.sub_info,
                        Global.code.isEmpty() ? "-" : Global.code,
                        exp, mac, model, appVersion()))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_history_title))
                .setMessage(getString(R.string.clear_history_msg))
                .setPositiveButton(getString(R.string.clear), (d, w) -> {
                    // Clears memory, persists the empty history, rebuilds the row into its empty
                    // state and syncs Watch Next, in that order.
                    Global.watchHistory.clear();
                    Global.saveHistory();
                    setupContinueWatching();   // rebuild rows
                    WatchNext.syncAsync(this); // sync the Android TV Watch Next row
                    Toast.makeText(this, getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void confirmClearFavorites() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_fav_title))
                .setMessage(getString(R.string.clear_fav_msg))
                .setPositiveButton(getString(R.string.clear), (d, w) -> {
                    // Both favorite collections are emptied before saving.
                    Global.favSet.clear();
                    Global.favData.clear();
                    Global.saveFavs();
                    Toast.makeText(this, getString(R.string.fav_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void confirmChangeCode() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.change_code_title))
                .setMessage(getString(R.string.change_code_msg))
                .setPositiveButton(getString(R.string.change_code_btn), (d, w) -> signOut())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    private void signOut() {
        // Drop the per-account cached catalog + API cache so the next account
        // never inherits this one's channels/movies.
        CatalogCache.clear(getApplicationContext());
        V6Api.clearCache();
        Global.spGlobal.edit()
                .remove("active_code")
                .remove("xt_user")
                .remove("xt_pass")
                .remove("login_mode")
                .commit();   // synchronous write before navigation
        // In-memory credentials and catalogs are reset as well as the stored keys, so nothing from
        // the old account stays in this process.
        Global.code = "";  Global.hash = "";
        Global.username = "";  Global.password = "";  Global.loginMode = Global.LOGIN_CODE;
        Global.liveList.clear(); Global.movieList.clear(); Global.serieList.clear();

        Intent i = new Intent(this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK starts login in a fresh task, so back cannot return to this
        // dashboard.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    private void openHelp() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.about_title))
                .setMessage(getString(R.string.about_msg, appVersion()))
                .setPositiveButton(getString(R.string.ok), null)
                .show();
    }

    /**
     * Health check: probes the server endpoints for the current login mode
     * and reports what actually loaded. Runs the probes on a background thread.
     */
    private void runDiagnostics() {
        // The dialog shows a running message at once, and the thread later replaces that message
        // with the report.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.diag_title))
                .setMessage(getString(R.string.diag_running))
                .setNegativeButton(getString(R.string.close), null)
                .create();
        dlg.show();

        new Thread(() -> {
            StringBuilder r = new StringBuilder();
            r.append(getString(R.string.diag_mode_label))
                    .append(getString(Global.isUserMode() ? R.string.mode_user : R.string.mode_code))
                    .append("\n\n");
            // User mode probes six V6Api endpoints in sequence on this thread; code mode makes a
            // single probe against the login URL.
            if (Global.isUserMode()) {
                check(r, getString(R.string.diag_login), V6Api.call("login"));
                check(r, getString(R.string.diag_packages), V6Api.call("packages"));
                check(r, getString(R.string.diag_channels), V6Api.call("channels"));
                check(r, getString(R.string.diag_movie_cats), V6Api.call("movies_cat"));
                check(r, getString(R.string.diag_series_cats), V6Api.call("series_cat"));
                check(r, getString(R.string.diag_series_list), V6Api.call("series_list"));
            } else {
                check(r, getString(R.string.diag_login),
                        CodeLogin.probe(Global.loginUrl(), getFilesDir()));
            }
            // Ends with the sizes of the three loaded lists, whatever the probes returned.
            r.append(getString(R.string.diag_loaded_header))
                    .append(getString(R.string.diag_loaded_live, Global.liveList.size())).append("\n")
                    .append(getString(R.string.diag_loaded_movies, Global.movieList.size())).append("\n")
                    .append(getString(R.string.diag_loaded_series, Global.serieList.size()));

            runOnUiThread(() -> {
                // An exception from the dialog while setting the message is caught, so it does not
                // escape the UI callback.
                try { dlg.setMessage(r.toString()); } catch (Exception ignored) {}
            });
        }).start();
    }

    private void check(StringBuilder sb, String label, String resp) {
        sb.append(label).append(": ");
        // A null or empty reply is reported as no reply, and text starting with neither a bracket
        // nor a brace as invalid.
        if (resp == null || resp.isEmpty()) {
            sb.append(getString(R.string.diag_no_reply));
        } else if (!(resp.trim().startsWith("[") || resp.trim().startsWith("{"))) {
            sb.append(getString(R.string.diag_invalid));
        } else {
            int n = 0;
            try { if (resp.trim().startsWith("["))
                    n = new org.json.JSONArray(resp).length(); } catch (Exception ignored) {}
            // A reply containing "status":10 but not "status":101 is reported as rejected with its
            // first 80 characters. "status":100 also matches, while a reply with "status":101 gets
            // a check mark.
            if (resp.contains("\"status\":10") && !resp.contains("\"status\":101")) {
                sb.append(getString(R.string.diag_rejected))
                        .append(resp.length() > 80 ? resp.substring(0, 80) : resp);
            } else {
                sb.append("✓").append(n > 0 ? " " + getString(R.string.diag_items, n) : "");
            }
        }
        sb.append("\n");
    }

    private void exitApp() {
        try {
            if (Global.spGlobal != null) {
                // An empty edit is committed synchronously before the process ends.
                Global.spGlobal.edit().commit();
            }
        } catch (Exception ignored) {}
        // finishAffinity closes the task's activities, then System.exit ends the process.
        finishAffinity();
        System.exit(0);
    }

    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_title))
                .setMessage(getString(R.string.exit_msg))
                .setPositiveButton(getString(R.string.exit_title), (d, w) -> exitApp())
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape both ask before exiting instead of finishing; Menu opens settings. All
        // three are consumed, and other keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            openSettings();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_ESCAPE) {
            showExitDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears every pending clock tick, reload and rotation, so no runnable touches this
        // activity's views after destruction.
        clockHandler.removeCallbacksAndMessages(null);
        reloadHandler.removeCallbacksAndMessages(null);
        matchHandler.removeCallbacksAndMessages(null);
    }
}
