/*
 * Builds a full-screen TV home dashboard entirely in code on top of a fixed layout: a sidebar, a
 * row of streaming-service hub chips, a static hero, a poster row of new movies, live-sport cards
 * and a short list of today's matches. onCreate first forwards any resume or deep-link extras to
 * PlayerActivity, then fills each section. The movie row reads the shared Global.movieList and is
 * re-rendered on a 2-second timer while a background loader keeps filling it. Sports data comes
 * from a worker thread and is handed back to the UI thread. The settings dialog routes to helpers
 * that edit shared Global state, preferences and caches, or that restart LoginActivity or this
 * activity.
 */
package com.valterel.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.netutil.CatalogCache;
import com.valterel.netutil.SportsApi;
import com.valterel.netutil.V6Api;
import com.valterel.remote.RemoteServer;
import com.valterel.util.LocaleHelper;
import com.valterel.util.WatchNext;

import java.util.ArrayList;
import java.util.List;

/**
 * Home screen V2: streaming hubs, hero, NEW MOVIES + LIVE SPORTS + TODAY MATCHES + sidebar nav.
 * Data: Global.movieList / liveList / SportsApi.
 */
public class HomeActivityV2 extends Activity {

    /**
     * Comma-joined ids of the covers last drawn in the new-movies row, such as "9,7,5,".
     * setupNewMovies compares against it and skips the rebuild when nothing changed. It starts
     * empty, so the first non-empty render always builds tiles.
     */
    private String newMoviesShown = "";

    // Streaming-service hub shortcuts (mode, category-id).
    private static final int NETFLIX_CAT = 78, NETFLIX_MODE = Global.MODE_SERIE;
    /**
     * Each hub pairs a player mode with a category id; buildHubsRow passes both straight to
     * openCategory. Every hub uses mode 2, the same mode the series sidebar entry opens.
     */
    private static final int SHAHID_CAT  = 123, SHAHID_MODE  = Global.MODE_SERIE;
    private static final int APPLE_CAT   = 124, APPLE_MODE   = Global.MODE_SERIE;   // Apple TV+
    private static final int HBO_CAT     = 121, HBO_MODE     = Global.MODE_SERIE;
    private static final int AMAZON_CAT  = 9342, AMAZON_MODE = Global.MODE_SERIE;
    private static final int TOD_CAT     = 12001, TOD_MODE   = Global.MODE_SERIE;
    private static final int TURKDUB_CAT = 12365, TURKDUB_MODE = Global.MODE_SERIE; // Turkish Dubbed
    private static final int TURKSUB_CAT = 12378, TURKSUB_MODE = Global.MODE_SERIE; // Turkish Subtitled
    private static final int ARABIC_CAT  = 12332, ARABIC_MODE  = Global.MODE_SERIE;

    /**
     * Every resource this activity resolves, including all getString calls, comes from the context
     * LocaleHelper.wrapDashboard returns. pickLanguage and pickFontSize rely on this: they only
     * take effect because they relaunch the activity and pass through here again.
     */
    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(LocaleHelper.wrapDashboard(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteServer.attach(this);
        // Android only honours requestWindowFeature before content is set, so this call and the
        // fullscreen flags must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_home_v2);

        // Resume last channel / open from watch history
        if (getIntent().getBooleanExtra("INITIAL_HISTORY", false)
                && getIntent().getIntExtra("INITIAL_HISTORY_CHN_ID", -1) > 0) {
            // History resume takes priority over a VOD id when both extras are present. It needs
            // INITIAL_HISTORY to be true and a channel id above 0; the default of -1 fails that
            // test. The incoming mode is passed through, defaulting to 0.
            Intent pi = new Intent(this, PlayerActivity.class);
            pi.putExtra("INITIAL_MODE", getIntent().getIntExtra("INITIAL_MODE", 0));
            pi.putExtra("INITIAL_HISTORY", true);
            pi.putExtra("INITIAL_HISTORY_CHN_ID", getIntent().getIntExtra("INITIAL_HISTORY_CHN_ID", -1));
            startActivity(pi);
            // Replaces this activity's intent with a copy that has no extras, so any later
            // getIntent() read in this instance does not forward to the player a second time.
            setIntent(new Intent(getIntent()).replaceExtras((Bundle) null));
        } else if (getIntent().getIntExtra("INITIAL_VOD_ID", -1) > 0) {
            // A VOD deep link always opens mode 1 (movies) and needs an id above 0.
            Intent pi = new Intent(this, PlayerActivity.class);
            pi.putExtra("INITIAL_MODE", Global.MODE_MOVIE);
            pi.putExtra("INITIAL_VOD_ID", getIntent().getIntExtra("INITIAL_VOD_ID", -1));
            startActivity(pi);
            setIntent(new Intent(getIntent()).replaceExtras((Bundle) null));
        }

        // The sections are independent, so their order only affects what appears first. The movie
        // row renders once here, and the poll below repeats it as the catalogue grows.
        wireSidebar();
        buildHubsRow();
        setupHero();
        setupNewMovies();
        pollNewMoviesUntilLoaded(0); // categories finish loading in background → re-render new movies
        loadMatches();              // SportsApi background fetch, isolated, never blocks data

        // Theme toggle: confirm → back to the classic dashboard (remember choice)
        findViewById(R.id.v2_theme_toggle).setOnClickListener(v -> confirmSwitchTheme());
    }

    /**
     * Checked on every return to the screen, not just at creation. When Kids Mode is on, the kids
     * home replaces this one in a cleared task, so Back cannot reach the full dashboard.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (KidsMode.isOn()) {
            startActivity(new Intent(this, KidsHomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        WatchNext.syncAsync(this); // re-sync Watch Next on return
    }

    /**
     * Home has a no-op listener so it stays clickable and focusable as the current screen. Live,
     * movies and series map to player modes 0, 1 and 2. The my-list entry opens QuranActivity, and
     * favourites opens the player in movie mode with a favourites flag.
     */
    private void wireSidebar() {
        findViewById(R.id.nav_v2_home).setOnClickListener(v -> {});
        findViewById(R.id.nav_v2_live).setOnClickListener(v -> openPlayer(Global.MODE_LIVE));
        findViewById(R.id.nav_v2_movies).setOnClickListener(v -> openPlayer(Global.MODE_MOVIE));
        findViewById(R.id.nav_v2_series).setOnClickListener(v -> openPlayer(Global.MODE_SERIE));
        findViewById(R.id.nav_v2_mylist).setOnClickListener(v ->
                startActivity(new Intent(this, QuranActivity.class)));
        findViewById(R.id.nav_v2_favorites).setOnClickListener(v -> openFavorites());
        findViewById(R.id.nav_v2_settings).setOnClickListener(v -> openSettings());
    }

    /**
     * Every navigation helper below launches PlayerActivity with INITIAL_MODE plus at most one
     * extra that picks the starting view: a category, a movie, or favourites.
     */
    private void openPlayer(int mode) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE", mode);
        startActivity(i);
    }

    private void openCategory(int mode, int catId) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE", mode);
        i.putExtra("INITIAL_CAT_ID", catId);
        startActivity(i);
    }

    /** Open the player directly into a movie's detail. */
    private void openMovie(int vodId) {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE", Global.MODE_MOVIE);
        i.putExtra("INITIAL_VOD_ID", vodId);
        startActivity(i);
    }

    private void openFavorites() {
        Intent i = new Intent(this, PlayerActivity.class);
        i.putExtra("INITIAL_MODE", Global.MODE_MOVIE);
        i.putExtra("INITIAL_FAVORITES", true);
        startActivity(i);
    }

    // ── Streaming-service hubs: Netflix / Shahid / Arabic / HBO / Apple TV+ / Prime / TOD / Turkish ──
    private void buildHubsRow() {
        // Returns quietly when the layout has no hub row. removeAllViews keeps the row from
        // doubling if this is ever called again.
        LinearLayout row = findViewById(R.id.v2_hubs_row);
        if (row == null) return;
        row.removeAllViews();
        float d = getResources().getDisplayMetrics().density;
        // { label, color, logoDrawable, mode, categoryId }
        Object[][] hubs = {
                {"NETFLIX",             0xFFFF5A63, R.drawable.hub_netflix, NETFLIX_MODE, NETFLIX_CAT},
                {getString(R.string.hub_shahid),  0xFF5CF2DE, R.drawable.hub_shahid, SHAHID_MODE, SHAHID_CAT},
                {getString(R.string.hub_arabic_now),  0xFFC9BEFF, R.drawable.hub_arabic,  ARABIC_MODE,  ARABIC_CAT},
                {"HBO",                 0xFFE0C6FF, R.drawable.hub_hbo, HBO_MODE, HBO_CAT},
                {"Apple TV+",           0xFFF2F2F7, R.drawable.hub_apple,   APPLE_MODE,   APPLE_CAT},
                {"prime video",         0xFF7FD8FF, R.drawable.hub_amazon,  AMAZON_MODE,  AMAZON_CAT},
                {"TOD",                 0xFFFF7BA6, R.drawable.hub_tod,     TOD_MODE,     TOD_CAT},
                {getString(R.string.hub_turk_dub), 0xFFFFCF6B, R.drawable.hub_turkdub, TURKDUB_MODE, TURKDUB_CAT},
                {getString(R.string.hub_turk_sub), 0xFF7BE8AF, R.drawable.hub_turksub, TURKSUB_MODE, TURKSUB_CAT}
        };
        // Each table row is read by position, in the order label, colour, logo drawable, mode,
        // category id. Colours are auto-boxed ints, which is why they are cast back from Integer.
        // Changing the column order breaks these casts at runtime.
        for (Object[] h : hubs) {
            TextView chip = new TextView(this);
            chip.setText((String) h[0]);
            chip.setTextColor((Integer) h[1]);
            chip.setTextSize(11f);
            chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
            chip.setGravity(Gravity.CENTER);
            chip.setMaxLines(2);
            chip.setLineSpacing(0, 0.9f);
            chip.setPadding((int) (8 * d), 0, (int) (8 * d), 0);
            // Equal-width columns (weight=1), so labels of any length stay inside their slot.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (38 * d), 1f);
            lp.setMarginEnd((int) (10 * d));
            chip.setLayoutParams(lp);
            chip.setBackgroundResource((Integer) h[2]);
            chip.setFocusable(true);
            final int mode = (Integer) h[3];
            final int cat = (Integer) h[4];
            chip.setOnClickListener(v -> openCategory(mode, cat));
            // A focused chip grows by 8% and is lifted by 8 dp of elevation, so the chip under the
            // remote's D-pad focus stands out. Losing focus restores scale 1 and elevation 0.
            chip.setOnFocusChangeListener((v, f) -> {
                v.setScaleX(f ? 1.08f : 1f);
                v.setScaleY(f ? 1.08f : 1f);
                v.setElevation(f ? 8 * d : 0);
            });
            row.addView(chip);
        }
    }

    // ── Hero: static brand title and tagline ──
    private void setupHero() {
        // All four views are dereferenced without a null check, so the layout must contain every
        // one of these ids.
        final TextView title = findViewById(R.id.v2_hero_title);
        final TextView sub = findViewById(R.id.v2_hero_sub);
        final TextView play = findViewById(R.id.v2_hero_play);
        final ImageView img = findViewById(R.id.v2_hero_img);
        // Static brand hero (no rotation), no backdrop image. Play button hidden — no single channel to play.
        title.setText("ONEX");
        sub.setText(getString(R.string.tagline));
        play.setVisibility(View.GONE);
        img.setImageDrawable(null);
    }

    // ── NEW MOVIES row: covers scrolling horizontally ──
    private void setupNewMovies() {
        // Rebuilds the row only when the top twelve ids change. It is called once from onCreate
        // and then repeatedly from pollNewMoviesUntilLoaded.
        final LinearLayout section = findViewById(R.id.v2_movies_section);
        final LinearLayout row = findViewById(R.id.v2_movies_row);
        if (section == null || row == null) return;

        // Collect movies from every movie category (deduped by id). While the
        // background loader is still filling categories this shows a few;
        // pollNewMoviesUntilLoaded() re-calls us later and the row keeps growing
        // until all categories are in (signature change → rebuild).
        List<Channel> list = new ArrayList<Channel>();
        java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
        try {
            // The category list and each channel list are copied before iterating because another
            // thread may still be appending to them. If the copy itself throws, this render is
            // dropped and the previous tiles stay until the next poll.
            for (Category cat : new ArrayList<Category>(Global.movieList)) {
                if (cat == null || cat.pChannels == null) continue;
                for (Channel c : new ArrayList<Channel>(cat.pChannels)) {
                    if (c != null && seen.add(c.id)) list.add(c);
                }
            }
        } catch (RuntimeException ignore) { return; /* concurrent mutation mid-load — re-polled */ }
        // With no movies yet the whole section is hidden. A later poll makes it visible again once
        // tiles are built.
        if (list.isEmpty()) { section.setVisibility(View.GONE); return; }

        // Movies with a non-empty iconUrl sort before those without, and within each group by
        // descending id. For example, ids 5 (no icon), 9 (icon) and 7 (icon) sort to 9, 7, 5.
        java.util.Collections.sort(list, (x, y) -> {                     // posters first, then newest id
            boolean xi = x.iconUrl != null && !x.iconUrl.isEmpty();
            boolean yi = y.iconUrl != null && !y.iconUrl.isEmpty();
            if (xi != yi) return xi ? -1 : 1;
            return Integer.compare(y.id, x.id);
        });
        // subList is a view of the sorted list and is only read here. With 30 movies it holds the
        // first 12; with 4, all 4.
        List<Channel> sub = list.subList(0, Math.min(12, list.size()));   // show 12 movies
        StringBuilder sig = new StringBuilder();
        for (Channel c : sub) sig.append(c.id).append(',');
        // An unchanged signature skips the rebuild only if tiles actually exist. An empty row is
        // rebuilt even when the ids match.
        if (sig.toString().equals(newMoviesShown) && row.getChildCount() > 0) return;
        newMoviesShown = sig.toString();
        row.removeAllViews();

        final float d = getResources().getDisplayMetrics().density;
        // At density 2 a cover is 220×320 px with a 6 px border, so each tile is 232×332 px with a
        // 16 px gap after it.
        final int w = (int) (110 * d), h = (int) (160 * d), m = (int) (8 * d), border = (int) (3 * d);
        for (Channel c : sub) {
            final android.widget.FrameLayout tile = new android.widget.FrameLayout(this);
            // Uniform border on all sides so the focus ring wraps the whole cover evenly.
            tile.setPadding(border, border, border, border);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w + 2 * border, h + 2 * border);
            lp.setMarginEnd(m);
            tile.setLayoutParams(lp);
            tile.setFocusable(true);
            tile.setClickable(true);
            final int vodId = c.id;
            tile.setOnClickListener(v -> openMovie(vodId));
            // A new background is built on each focus change. Unfocused, it has no stroke and no
            // fill, so the 3 dp padding shows nothing. Focused, it draws a 2 dp rounded stroke
            // inside that padding around the cover.
            tile.setOnFocusChangeListener((v, f) -> {                    // border ring wrapping the cover
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(6 * d);
                if (f) bg.setStroke((int) (2 * d), 0xFF2DD9CE);
                v.setBackground(bg);
            });

            final ImageView iv = new ImageView(this);
            iv.setLayoutParams(new android.widget.FrameLayout.LayoutParams(w, h));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Fallback shown only when the cover fails to load — so no blank tiles.
            final TextView noArt = new TextView(this);
            noArt.setLayoutParams(new android.widget.FrameLayout.LayoutParams(w, h));
            noArt.setGravity(Gravity.CENTER);
            noArt.setPadding((int) (8 * d), 0, (int) (8 * d), 0);
            noArt.setText(c.title != null ? c.title : "");
            noArt.setTextColor(0xFFFFFFFF);
            noArt.setTextSize(13f);
            noArt.setTypeface(noArt.getTypeface(), android.graphics.Typeface.BOLD);
            noArt.setMaxLines(4);
            noArt.setEllipsize(android.text.TextUtils.TruncateAt.END);
            GradientDrawable nbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0xFF2A2350, 0xFF14111F});
            nbg.setCornerRadius(6 * d);
            noArt.setBackground(nbg);
            // Starts hidden; only the Glide failure callback below reveals it.
            noArt.setVisibility(View.GONE);

            String imgUrl;
            // Cover source precedence: a non-empty iconUrl, then the category logo when posterId
            // is above 0, then a per-id vod logo on Global.SERVER_URL. The chosen URL then goes
            // through MetaRepository.sized with the screen width.
            if (c.iconUrl != null && !c.iconUrl.isEmpty())
                imgUrl = c.iconUrl;
            else if (c.posterId > 0)
                imgUrl = Global.SERVER_URL + "/logo/cat/" + c.posterId;
            else
                imgUrl = Global.SERVER_URL + "/logo/vod/" + c.id + ".jpg";
            String url = com.valterel.metadata.MetaRepository.sized(imgUrl, false, Global.scrWidth);
            // override(w, h) decodes the image at the tile's pixel size. The placeholder drawable
            // fills the slot until loading finishes or fails.
            com.bumptech.glide.Glide.with(this).load(url).override(w, h).centerCrop()
                    .placeholder(R.drawable.poster_placeholder)
                    .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e,
                                                              Object model,
                                                              com.bumptech.glide.request.target.Target<Drawable> tgt,
                                                              boolean first) {
                            iv.setVisibility(View.GONE);    // cover dead → show title fallback
                            noArt.setVisibility(View.VISIBLE);
                            // Returning true tells Glide the failure is handled, so it does not
                            // apply its own error handling to the target. The cover stays hidden
                            // and the title card shows instead.
                            return true;
                        }
                        @Override public boolean onResourceReady(Drawable res,
                                                                 Object model,
                                                                 com.bumptech.glide.request.target.Target<Drawable> tgt,
                                                                 com.bumptech.glide.load.DataSource ds,
                                                                 boolean first) { return false; }
                    })
                    .into(iv);

            // The title card is added first so the cover, added second, draws over it. Whenever
            // the cover is visible the fallback is hidden beneath it anyway.
            tile.addView(noArt);
            tile.addView(iv);
            row.addView(tile);
        }
        section.setVisibility(View.VISIBLE);
    }

    /**
     * Categories load in the background after login (movieList empty
     * at first). Re-render the new-movies row a few times until the preload
     * reports done (or a time cap) so it populates with the real covers.
     */
    private void pollNewMoviesUntilLoaded(int attempt) {
        // Stops re-posting once the activity is going away, so pending callbacks do nothing after
        // finish.
        if (isFinishing() || isDestroyed()) return;
        setupNewMovies();
        // Attempts run from 0 to 46. That is 47 renders with 46 waits of 2000 ms, about 92 s in
        // total, unless Global.moviesPreloadDone turns true first.
        if (Global.moviesPreloadDone || attempt > 45) return;   // done, or ~90 s cap
        // Posting on the content view ties the delay to the UI thread's message queue, so each
        // re-render runs on the main thread.
        View root = findViewById(android.R.id.content);
        root.postDelayed(() -> pollNewMoviesUntilLoaded(attempt + 1), 2000);
    }

    // ── Sports: always load; show LIVE SPORTS row + TODAY MATCHES ──
    private void loadMatches() {
        // The network fetch runs off the main thread. The result is split and drawn inside
        // runOnUiThread, after a check that the activity is still alive, because views may not be
        // touched from the worker.
        new Thread(() -> {
            final List<SportsApi.Match> all = SportsApi.getTodayMatches();
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                List<SportsApi.Match> live = new ArrayList<SportsApi.Match>();
                List<SportsApi.Match> upcoming = new ArrayList<SportsApi.Match>();
                // Each match goes to exactly one list: live ones to the featured row, all others
                // to the today list.
                for (SportsApi.Match m : all) {
                    if (m.live) live.add(m); else upcoming.add(m);
                }
                fillLiveRow(live);     // LIVE SPORTS row
                fillTodayList(upcoming);
            });
        }).start();
    }

    private void fillLiveRow(List<SportsApi.Match> live) {         // featured LIVE SPORTS row
        LinearLayout section = findViewById(R.id.v2_live_section);
        LinearLayout row = findViewById(R.id.v2_live_row);
        if (section == null || row == null) return;
        // Old cards are removed before the empty check, so a stale row never stays visible under a
        // hidden section.
        row.removeAllViews();
        if (live.isEmpty()) { section.setVisibility(View.GONE); return; }
        float d = getResources().getDisplayMetrics().density;
        for (SportsApi.Match m : live) {
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);                              // fixed design, not directional
            card.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd((int) (10 * d));
            card.setLayoutParams(lp);
            GradientDrawable gd = new GradientDrawable();
            // The stroke width is a raw 1 px, not scaled by density, so the red outline stays
            // hairline-thin on every screen.
            gd.setColor(0x33141B22); gd.setCornerRadius(10 * d); gd.setStroke(1, 0x55FF5252);
            card.setBackground(gd);
            TextView lb = new TextView(this); lb.setText("\u25CF LIVE");
            lb.setTextColor(0xFFFF5252); lb.setTextSize(9f);
            lb.setPadding(0, 0, 0, (int) (4 * d)); card.addView(lb);
            TextView lg = new TextView(this); lg.setText(m.league);
            lg.setTextColor(0xFF99AABB); lg.setTextSize(9f); lg.setMaxLines(1);
            lg.setEllipsize(android.text.TextUtils.TruncateAt.END); card.addView(lg);
            LinearLayout vs = new LinearLayout(this);
            vs.setOrientation(LinearLayout.HORIZONTAL);
            vs.setGravity(Gravity.CENTER_VERTICAL);
            vs.setPadding(0, (int) (6 * d), 0, (int) (4 * d));
            int bs = (int) (28 * d);
            ImageView homeLogo = new ImageView(this);
            homeLogo.setLayoutParams(new LinearLayout.LayoutParams(bs, bs));
            loadBadge(homeLogo, m.homeBadge); vs.addView(homeLogo);
            TextView sep = new TextView(this); sep.setText(" - ");
            sep.setTextColor(0xFF667788); vs.addView(sep);
            ImageView awayLogo = new ImageView(this);
            awayLogo.setLayoutParams(new LinearLayout.LayoutParams(bs, bs));
            loadBadge(awayLogo, m.awayBadge); vs.addView(awayLogo);
            card.addView(vs);
            TextView tm = new TextView(this);
            // Team names are cut to at most two words and joined with a multiplication sign, then
            // ellipsized to one line.
            tm.setText(shortenTeam(m.homeTeam) + " \u00D7 " + shortenTeam(m.awayTeam));
            tm.setTextColor(0xFFFFFFFF); tm.setTextSize(10f);
            tm.setMaxLines(1); tm.setEllipsize(android.text.TextUtils.TruncateAt.END);
            card.addView(tm);
            row.addView(card);
        }
        section.setVisibility(View.VISIBLE);
    }

    private void fillTodayList(List<SportsApi.Match> rows) {
        LinearLayout section = findViewById(R.id.v2_today_section);
        LinearLayout list = findViewById(R.id.v2_today_list);
        if (section == null || list == null) return;
        list.removeAllViews();
        // Clearing before the empty check means an empty result hides the section and leaves no
        // rows behind.
        if (rows.isEmpty()) { section.setVisibility(View.GONE); return; }

        float d = getResources().getDisplayMetrics().density;
        // Caps the list at six rows; with 10 upcoming matches only the first 6 in the received
        // order are shown.
        int shown = Math.min(6, rows.size());                              // show at most 6
        for (SportsApi.Match m : rows.subList(0, shown)) {
            LinearLayout r = new LinearLayout(this);
            r.setOrientation(LinearLayout.HORIZONTAL);
            r.setGravity(Gravity.CENTER_VERTICAL);
            r.setPadding(0, (int) (6f * d), 0, (int) (6f * d));

            TextView time = new TextView(this);
            time.setText(m.timeLabel);
            time.setTextColor(0xFF99AABB);
            time.setTextSize(11f);
            // The time column is a fixed 44 dp, so the weighted name column lines up from row to
            // row. The name column takes all remaining width between the two 20 dp badges.
            time.setLayoutParams(new LinearLayout.LayoutParams((int) (44 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
            r.addView(time);

            int bs = (int) (20 * d);
            ImageView homeLogo = new ImageView(this);
            homeLogo.setLayoutParams(new LinearLayout.LayoutParams(bs, bs));
            loadBadge(homeLogo, m.homeBadge);
            r.addView(homeLogo);

            TextView vs = new TextView(this);
            vs.setText(" " + shortenTeam(m.homeTeam) + " vs " + shortenTeam(m.awayTeam) + " ");
            vs.setTextColor(0xFFFFFFFF);
            vs.setTextSize(11f);
            vs.setMaxLines(1);
            vs.setEllipsize(android.text.TextUtils.TruncateAt.END);
            vs.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            r.addView(vs);

            ImageView awayLogo = new ImageView(this);
            awayLogo.setLayoutParams(new LinearLayout.LayoutParams(bs, bs));
            loadBadge(awayLogo, m.awayBadge);
            r.addView(awayLogo);

            list.addView(r);
        }
        section.setVisibility(View.VISIBLE);
    }

    /**
     * Names of three or more space-separated words keep only the first two. For example, "A B C"
     * becomes "A B", while "A B" and "A" come back unchanged; null gives "".
     */
    private String shortenTeam(String n) {       // "Manchester United FC" -> "Manchester United"
        if (n == null) return "";
        String[] p = n.split(" ");
        return p.length > 2 ? p[0] + " " + p[1] : n;
    }

    private void loadBadge(ImageView iv, String url) {
        // A missing URL leaves the slot empty instead of starting a Glide request.
        if (url == null || url.isEmpty()) { iv.setImageDrawable(null); return; }
        // Load the badge's "/preview" variant.
        com.bumptech.glide.Glide.with(this).load(url + "/preview")
                .placeholder(android.R.color.transparent)
                .error(android.R.color.transparent)   // dead badge = empty slot, not a stray icon
                .into(iv);
    }

    // ── Settings / Help / Exit ──
    private void openSettings() {
        // The array position of each label is the case number in the switch below. Inserting or
        // reordering an item means renumbering the cases to match.
        CharSequence[] items = {
                getString(R.string.settings_sub_info),
                getString(R.string.settings_reload),
                getString(R.string.settings_order),
                getString(R.string.settings_theme),      // back to the classic layout
                getString(R.string.settings_clear_history),
                getString(R.string.settings_clear_fav),
                getString(R.string.settings_change_code),
                getString(R.string.settings_about),
                getString(R.string.settings_diag),
                getString(R.string.settings_my_list),    // opens the favorites view
                getString(R.string.settings_language),
                getString(R.string.settings_weaknet),
                getString(R.string.settings_kids),      // Kids Mode - open from here
                getString(R.string.settings_remote),    // Remote Control
                getString(R.string.settings_font)       // font size
        };
        showCustomListDialog(getString(R.string.settings_title), items, which -> {
            switch (which) {
                case 0: showSubscriptionInfo(); break;
                case 1: doReload(); break;
                case 2: openCategoryOrderPicker(); break;
                case 3: confirmSwitchTheme(); break;
                case 4: confirmClearHistory(); break;
                case 5: confirmClearFavorites(); break;
                case 6: confirmChangeCode(); break;
                case 7: openHelp(); break;
                case 8: runDiagnostics(); break;
                case 9: openFavorites(); break;            // opens the favorites view
                case 10: pickLanguage(); break;
                case 11: pickWeakNet(); break;
                case 12: KidsUi.openParentMenu(this); break;
                case 13: RemoteUi.show(this);
                          break;
                case 14: pickFontSize(); break;
            }
        });
    }

    private void pickWeakNet() {
        // The checkmark reflects the stored net_mode, with "auto" as the default when the key or
        // the preferences object is absent. vals and labs are parallel arrays, read by the same
        // index.
        String cur = (Global.spGlobal != null) ? Global.spGlobal.getString("net_mode", "auto") : "auto";
        String[] vals = {"auto", "on", "off"};
        String[] labs = {getString(R.string.weaknet_auto), getString(R.string.weaknet_on), getString(R.string.weaknet_off)};
        CharSequence[] items = new CharSequence[labs.length];
        // Unselected entries are padded with five spaces so their labels line up with the
        // checkmark and two spaces.
        for (int i = 0; i < labs.length; i++) items[i] = (vals[i].equals(cur) ? "\u2713  " : "     ") + labs[i];
        showCustomListDialog(getString(R.string.weaknet_title), items, which -> {
            if (Global.spGlobal == null) return;
            // Saving an explicit choice also writes net_weak_auto as false. If preferences are
            // unavailable, the choice is dropped with no toast.
            Global.spGlobal.edit().putString("net_mode", vals[which]).putBoolean("net_weak_auto", false).apply();
            Toast.makeText(this, labs[which], Toast.LENGTH_SHORT).show();
        });
    }

    private void pickFontSize() {
        // The returned index is assumed to match both labelRes and LocaleHelper.FONT_SCALES, since
        // the chosen position indexes FONT_SCALES directly.
        int idx = LocaleHelper.fontIndex(this);
        int[] labelRes = {R.string.font_small, R.string.font_normal, R.string.font_large, R.string.font_xlarge};
        CharSequence[] items = new CharSequence[labelRes.length];
        for (int i = 0; i < labelRes.length; i++)
            items[i] = (i == idx ? "\u2713  " : "     ") + getString(labelRes[i]);
        showCustomListDialog(getString(R.string.font_title), items, which -> {
            // Picking the current size does nothing. Otherwise the scale is stored and the
            // activity is replaced by a fresh copy, with both transitions turned off so no
            // animation plays.
            if (which == idx) return;
            LocaleHelper.setFontScale(this, LocaleHelper.FONT_SCALES[which]);
            finish();
            overridePendingTransition(0, 0);
            startActivity(new Intent(this, getClass()));
            overridePendingTransition(0, 0);
        });
    }

    private void pickLanguage() {
        // The array is cloned before slot 0 is relabelled as the device language, so the shared
        // LocaleHelper.NAMES is never modified. NAMES and TAGS are parallel, indexed by the same
        // position.
        String[] names = LocaleHelper.NAMES.clone();
        names[0] = getString(R.string.lang_device);
        int idx = LocaleHelper.currentIndex(this);
        CharSequence[] items = new CharSequence[names.length];
        for (int i = 0; i < names.length; i++)
            items[i] = (i == idx ? "\u2713  " : "     ") + names[i];
        showCustomListDialog(getString(R.string.lang_title), items, which -> {
            if (which == idx) return;
            LocaleHelper.set(this, LocaleHelper.TAGS[which]);
            // re-skin: relaunch same activity with animation folded, no mid-switch flash
            finish();
            overridePendingTransition(0, 0);
            startActivity(new Intent(this, getClass()));
            overridePendingTransition(0, 0);
        });
    }

    /**
     * Builds a focusable, scrollable list dialog for remote-control navigation. The callback
     * receives the tapped item's index and runs only after the dialog is dismissed.
     */
    private interface ItemClick { void onClick(int which); }
    private void showCustomListDialog(String title, CharSequence[] items, ItemClick click) {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22*d), (int) (18*d), (int) (22*d), (int) (10*d));
        TextView head = new TextView(this);
        head.setText(title);
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(17f);
        head.setTypeface(head.getTypeface(), android.graphics.Typeface.BOLD);
        head.setPadding(0, 0, 0, (int) (12*d));
        root.addView(head);
        // One-element holders let the click lambdas reach the dialog and the first row, which only
        // exist after the loop, because lambdas can only capture effectively final locals.
        final AlertDialog[] dlg = new AlertDialog[1];
        final TextView[] first = new TextView[1];
        for (int i = 0; i < items.length; i++) {
            final int which = i;
            TextView t = new TextView(this);
            t.setText(items[i]);
            if (LocaleHelper.isRtl(this)) t.setTextDirection(View.TEXT_DIRECTION_RTL);
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(15f);
            t.setPadding((int) (14*d), (int) (12*d), (int) (14*d), (int) (12*d));
            t.setBackground(remoteFriendlyButtonBg());
            t.setFocusable(true);
            t.setFocusableInTouchMode(true);
            t.setClickable(true);
            t.setOnClickListener(v -> { dlg[0].dismiss(); click.onClick(which); });
            // Every touch is consumed here, and the click fires when the finger lifts. This makes
            // a single tap act immediately even though the rows are focusable in touch mode, where
            // a first tap would otherwise only take focus.
            t.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_UP) v.performClick(); return true; });
            root.addView(t);
            if (i == 0) first[0] = t;
        }
        TextView close = new TextView(this);
        close.setText(getString(R.string.close));
        close.setTextColor(0xFFCCCCCC);
        close.setTextSize(14f);
        close.setGravity(Gravity.END);
        close.setPadding((int) (14*d), (int) (14*d), (int) (14*d), 0);
        close.setFocusable(true); close.setFocusableInTouchMode(true); close.setClickable(true);
        close.setBackground(remoteFriendlyButtonBg());
        close.setOnClickListener(v -> dlg[0].dismiss());
        close.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_UP) v.performClick(); return true; });
        root.addView(close);
        ScrollView sv = new ScrollView(this);
        sv.addView(root);
        // The ScrollView wraps the content so long lists such as the settings menu, which has
        // fifteen items, stay reachable on short screens.
        dlg[0] = new AlertDialog.Builder(this).setView(sv).create();
        dlg[0].show();
        TextView f = first[0];
        // Focus is requested in a post so it runs after the dialog window is laid out. The D-pad
        // then starts on the first item; with zero items nothing is focused.
        if (f != null) f.post(() -> f.requestFocus());
    }

    // Confirm dialog before leaving the new layout for the classic home;
    // the switch button gets focus by default.
    private void confirmSwitchTheme() {
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding((int) (22 * d), (int) (18 * d), (int) (22 * d), (int) (10 * d));

        TextView head = new TextView(this);
        head.setText(getString(R.string.theme_title));
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(17f);
        head.setTypeface(head.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(head);

        TextView body = new TextView(this);
        body.setText(getString(R.string.theme_back_msg));
        body.setTextColor(0xFFCCCCCC);
        body.setTextSize(14f);
        body.setPadding(0, (int) (10 * d), 0, (int) (18 * d));
        root.addView(body);

        LinearLayout btns = new LinearLayout(this);
        btns.setOrientation(LinearLayout.HORIZONTAL);
        btns.setGravity(Gravity.END);
        root.addView(btns);

        final AlertDialog[] dlg = new AlertDialog[1];
        Button cancel = new Button(this);
        cancel.setText(getString(R.string.cancel));
        cancel.setTextColor(0xFFFFFFFF);
        cancel.setBackground(remoteFriendlyButtonBg());
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.setMarginEnd((int) (10 * d));
        cancel.setLayoutParams(clp);
        // The dialog holder is filled further down, after both buttons are built; the listeners
        // only read it when clicked.
        cancel.setOnClickListener(v -> dlg[0].dismiss());
        btns.addView(cancel);

        Button go = new Button(this);
        go.setText(getString(R.string.theme_back_btn));
        go.setTextColor(0xFFFFFFFF);
        go.setBackground(remoteFriendlyButtonBg());
        // The classic choice is saved before the switch, so later launches use that home. This
        // activity then finishes, leaving HomeActivity in its place.
        go.setOnClickListener(v -> {
            dlg[0].dismiss();
            Global.setHomeTheme(Global.THEME_CLASSIC);
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        });
        btns.addView(go);

        dlg[0] = new AlertDialog.Builder(this).setView(root).create();
        dlg[0].show();
        // Posted so focus lands on the confirm button once the dialog is shown, rather than on
        // cancel.
        go.post(() -> go.requestFocus());
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches everything,
     * so it must stay last, or the focused and pressed looks never appear. Each call returns new
     * drawables, so no two views share one background.
     */
    private Drawable remoteFriendlyButtonBg() {
        float d = getResources().getDisplayMetrics().density;
        float r = 6 * d;
        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0xFF2A3540);
        normal.setCornerRadius(r);
        GradientDrawable focused = new GradientDrawable();
        focused.setColor(0xFF2979FF);
        focused.setStroke((int) (2 * d), 0xFFFFFFFF);
        focused.setCornerRadius(r);
        StateListDrawable sl = new StateListDrawable();
        sl.addState(new int[]{android.R.attr.state_focused}, focused);
        sl.addState(new int[]{android.R.attr.state_pressed}, focused);
        sl.addState(new int[]{}, normal);
        return sl;
    }

    private String appVersion() {
        // Falls back to "1.0.0" when the package lookup throws.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1.0.0"; }
    }

    private void showSubscriptionInfo() {
        // Empty or missing fields show "-". Global.code is read without a null check, so it must
        // never be null here. The five arguments fill sub_info's placeholders in this order: code,
        // expiry, MAC, model, version.
        String mac = (Global.mac != null && !Global.mac.isEmpty()) ? Global.mac : "-";
        String devModel = (Global.model != null && !Global.model.isEmpty()) ? Global.model : "-";
        String msg = getString(R.string.sub_info,
                Global.code.isEmpty() ? "-" : Global.code,
                (Global.expire != null && !Global.expire.isEmpty()) ? Global.expire : "-",
                mac, devModel, appVersion());
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.sub_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null).show();
    }

    private void doReload() {
        Toast.makeText(this, getString(R.string.reloading), Toast.LENGTH_SHORT).show();
        // Emptying the in-memory lists and the V6Api cache makes the auto-login in LoginActivity
        // fetch the catalogue again, not reuse it.
        Global.liveList.clear(); Global.movieList.clear(); Global.serieList.clear();
        V6Api.clearCache();        // bypass the catalog cache
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("AUTO_LOGIN", true); startActivity(i); finish();
    }

    private void openCategoryOrderPicker() {
        CharSequence[] items = {
                getString(R.string.order_pick_live),
                getString(R.string.order_pick_movies),
                getString(R.string.order_pick_series)};
        // Parallel to items: position 0, 1 or 2 passes mode 0, 1 or 2, the same numbering the
        // sidebar uses for live, movies and series.
        final int[] modes = {Global.MODE_LIVE, Global.MODE_MOVIE, Global.MODE_SERIE};
        showCustomListDialog(getString(R.string.order_pick_title), items, which -> {
            Intent i = new Intent(this, CategoryOrderActivity.class);
            i.putExtra("MODE", modes[which]);
            startActivity(i);
        });
    }

    private void confirmClearHistory() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_history_title))
                .setMessage(getString(R.string.clear_history_msg))
                .setPositiveButton(getString(R.string.clear), (d, w) -> {
                    // The in-memory history is emptied and then persisted. Watch Next is re-synced
                    // afterwards so the system-level list drops the cleared entries.
                    Global.watchHistory.clear();
                    Global.saveHistory();
                    setupHero();
                    WatchNext.syncAsync(this);                    // drop Android recommendations too
                    Toast.makeText(this, getString(R.string.history_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void confirmClearFavorites() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.clear_fav_title))
                .setMessage(getString(R.string.clear_fav_msg))
                .setPositiveButton(getString(R.string.clear), (d, w) -> {
                    // Both favourite collections are emptied before saving, so the saved state
                    // cannot keep ids without data or data without ids.
                    Global.favSet.clear(); Global.favData.clear(); Global.saveFavs();
                    Toast.makeText(this, getString(R.string.fav_cleared), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void confirmChangeCode() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.change_code_title))
                .setMessage(getString(R.string.change_code_msg))
                .setPositiveButton(getString(R.string.change_code_btn), (d, w) -> signOut())
                .setNegativeButton(getString(R.string.cancel), null).show();
    }

    private void signOut() {
        // The disk catalogue cache and the API cache are both cleared, so the next login cannot
        // show the previous account's catalogue.
        CatalogCache.clear(getApplicationContext());
        V6Api.clearCache();                     // bypass the cache - start the next login clean
        // commit() writes synchronously, so the stored code and credential keys are already gone
        // when LoginActivity starts. Global.spGlobal is used without a null check here.
        Global.spGlobal.edit().remove("active_code").remove("xt_user")
                .remove("xt_pass").remove("login_mode").commit();
        Global.code = ""; Global.hash = ""; Global.username = ""; Global.password = ""; Global.loginMode = Global.LOGIN_CODE;
        Global.liveList.clear(); Global.movieList.clear(); Global.serieList.clear();
        Intent i = new Intent(this, LoginActivity.class);
        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back from the
        // login screen cannot return to a signed-out dashboard.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i); finish();
    }

    private void openHelp() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.about_title))
                .setMessage(getString(R.string.about_msg, appVersion()))
                .setPositiveButton(getString(R.string.ok), null).show();
    }

    private void runDiagnostics() {
        // The dialog is shown first with a running message, and the probes run on a worker thread.
        // The finished report replaces the message on the UI thread.
        final AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.diag_title))
                .setMessage(getString(R.string.diag_running))
                .setNegativeButton(getString(R.string.close), null).create();
        dlg.show();
        new Thread(() -> {
            StringBuilder r = new StringBuilder();
            r.append(getString(R.string.diag_mode_label))
                    .append(getString(Global.isUserMode() ? R.string.mode_user : R.string.mode_code))
                    .append("\n\n");
            // User mode probes six V6Api endpoints in a fixed order. The other mode makes a single
            // login probe against Global.loginUrl. Both end with the counts of categories
            // currently loaded in memory.
            if (Global.isUserMode()) {
                check(r, getString(R.string.diag_login),   V6Api.call("login"));
                check(r, getString(R.string.diag_packages), V6Api.call("packages"));
                check(r, getString(R.string.diag_channels), V6Api.call("channels"));
                check(r, getString(R.string.diag_movie_cats), V6Api.call("movies_cat"));
                check(r, getString(R.string.diag_series_cats), V6Api.call("series_cat"));
                check(r, getString(R.string.diag_series_list), V6Api.call("series_list"));
            } else {
                check(r, getString(R.string.diag_login), com.valterel.netutil.CodeLogin.probe(Global.loginUrl(), getFilesDir()));
            }
            r.append(getString(R.string.diag_loaded_header))
                    .append(getString(R.string.diag_loaded_live, Global.liveList.size())).append("\n")
                    .append(getString(R.string.diag_loaded_movies, Global.movieList.size())).append("\n")
                    .append(getString(R.string.diag_loaded_series, Global.serieList.size()));
            final String report = r.toString();
            // Any exception from updating the dialog, for example after it has been closed, is
            // ignored so the worker thread ends quietly.
            runOnUiThread(() -> { try { dlg.setMessage(report); } catch (Exception ignored) {} });
        }).start();
    }

    /**
     * Appends one "label: result" line. A null or empty reply is reported as no reply, and text
     * not starting with "[" or "{" as invalid. Otherwise the response is checked for rejection; if
     * not rejected, a checkmark is added, plus an item count for arrays. For example, "[1,2,3]"
     * yields a checkmark and a count of 3.
     */
    private void check(StringBuilder r, String label, String resp) {
        r.append(label).append(": ");
        if (resp == null || resp.isEmpty()) { r.append(getString(R.string.diag_no_reply)); }
        else if (!resp.trim().startsWith("[") && !resp.trim().startsWith("{")) { r.append(getString(R.string.diag_invalid)); }
        else {
            int count = 0;
            // Only arrays are counted, so an object reply or a parse failure leaves count at 0 and
            // prints the checkmark alone.
            try { if (resp.trim().startsWith("[")) count = new org.json.JSONArray(resp).length(); } catch (Exception ignored) {}
            // A plain text search on the raw reply. The "status":101 exclusion is needed because
            // that text also contains "status":10. A rejected reply shows at most its first 80
            // characters.
            if (resp.contains("\"status\":10") && !resp.contains("\"status\":101")) {
                r.append(getString(R.string.diag_rejected)).append(resp.length() > 80 ? resp.substring(0, 80) : resp);
            } else { r.append("\u2713").append(count > 0 ? " " + getString(R.string.diag_items, count) : ""); }
        }
        r.append("\n");
    }

    @Override
    public void onBackPressed() {
        // Back never just closes this screen. It asks first, and on confirmation finishes every
        // activity in the task with finishAffinity and then ends the process.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_title))
                .setMessage(getString(R.string.exit_msg))
                .setPositiveButton(getString(R.string.exit_title), (d, w) -> { finishAffinity(); System.exit(0); })
                .setNegativeButton(getString(R.string.cancel), null).show();
    }
}
