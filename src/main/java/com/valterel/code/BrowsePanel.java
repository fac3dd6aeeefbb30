/*
 * Builds a details panel entirely in code and updates it as the browse list selection moves. The
 * owner calls show with the selected Channel and its list position. show fills the title, quality
 * and artwork, then either the live EPG block or the year/rating/genre line and plot, and
 * schedules at most one delayed request on a main-thread handler. For a live channel without
 * current programme times it asks the Host for EPG, and the Host's later onEpg call refills the
 * block; for other items it loads metadata through MetaRepository, and onMeta merges the result.
 * cur and curPos hold the selection shared by the buttons, the key listener and the async
 * callbacks, which ignore results for an item that is no longer current.
 */
package com.valterel.code;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valterel.iptv.R;
import com.valterel.metadata.Meta;
import com.valterel.metadata.MetaRepository;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.util.LocaleHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Details panel shown beside the list in browse mode.
 *   Artwork (logo/poster/backdrop), title, quality and a sub line.
 *   Live channels: EPG (what's on now with progress, and what's next).
 *   VOD: year/rating/genre and plot, enriched with loaded metadata.
 *   Watch/Details and Favorite buttons.
 *
 * EPG and metadata requests are posted with a delay and dropped if the selection changes.
 *
 * States:
 *   active       — visible and used in browse mode.
 *   inactive     — hidden (GONE).
 *   video hole   — panel and art backgrounds are removed and the art is hidden so a video preview can show through.
 */
final class BrowsePanel {
    /**
     * The delays keep fast list scrolling from firing a request per item. show() of another item
     * cancels a request that is still waiting.
     */
    private static final long EPG_DELAY_MS = 500L;
    /**
     * Example: scrolling through five VOD rows 100 ms apart cancels four waiting requests, and
     * only the last row loads metadata, 450 ms after it is shown.
     */
    private static final long META_DELAY_MS = 450L;

    // The visual presence of the panel
    private final Activity act;
    /**
     * Receives every user action and EPG request, always with the curPos value that was passed to
     * show.
     */
    private final Host host;
    /**
     * Bound to the main looper, so the delayed EPG and metadata runnables run on the UI thread and
     * can touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout root;
    private final GradientDrawable rootBg;
    private final FrameLayout box;
    private final GradientDrawable artBg;
    private final ImageView art;
    private final TextView badge, title, quality, sub, plot, note;
    private final TextView nowTitle, nowTime, nextLabel, nextRow;
    private final ProgressBar nowBar;
    private final TextView btnPlay, btnFav;
    private final float dp;
    /**
     * Locale.US keeps the digits ASCII in the 24-hour programme times on every device locale.
     */
    private final SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Read once at construction, so the Favorite button stays hidden for this panel's lifetime
     * whenever kids mode was on at that moment.
     */
    private final boolean kids;
    /**
     * The single waiting delayed request, if any; show cancels it when the selection moves to a
     * different object.
     */
    private Runnable pending;
    private boolean active = true, videoHole = false;
    /**
     * Compared by identity (==) in show, onEpg, onMeta and the delayed EPG runnable to drop late
     * work for an item that is no longer selected.
     */
    private Channel cur;
    private int curPos = -1;

    BrowsePanel(Activity activity, Host host) {
        act = activity;
        this.host = host;
        // Density scale used by px(); for example, 2.0 on an xhdpi screen.
        dp = act.getResources().getDisplayMetrics().density;
        kids = KidsMode.isOn();

        root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(px(12), px(12), px(12), px(12));
        // Kept in a field so setVideoHole can restore it after clearing it.
        rootBg = round(0xFF14171D, 14, 0x1AFFFFFF);
        root.setBackground(rootBg);

        // we need 16:9 frame
        box = new FrameLayout(act) {
            @Override protected void onMeasure(int wSpec, int hSpec) {
                // Height is forced to width × 9 / 16 using integer math; for example, a 640 px
                // width gives an exact 360 px height, whatever the parent asked for.
                super.onMeasure(wSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(wSpec) * 9 / 16,
                        View.MeasureSpec.EXACTLY));
            }
        };
        artBg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{0xFF262C37, 0xFF0E1116});
        artBg.setCornerRadius(px(10));
        box.setBackground(artBg);
        // Clips the artwork to the rounded outline of artBg, so images get the 10dp corners.
        box.setClipToOutline(true);

        art = new ImageView(act);
        box.addView(art, new FrameLayout.LayoutParams(-1, -1));

        badge = text(11, 0xFFFFFFFF, true);
        badge.setText(R.string.browse_live_badge);
        badge.setBackground(round(0xFFE53935, 4, 0));
        badge.setPadding(px(7), px(1), px(7), px(1));
        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        bl.setMargins(px(8), px(8), px(8), px(8));
        box.addView(badge, bl);

        root.addView(box, new LinearLayout.LayoutParams(-1, -2));

        // Text area in a scroll view, for small screens
        ScrollView scroll = new ScrollView(act);
        scroll.setVerticalScrollBarEnabled(false);
        // Not focusable, so D-pad focus lands only on the two buttons and never on the scroll
        // container.
        scroll.setFocusable(false);
        LinearLayout textArea = new LinearLayout(act);
        textArea.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(textArea, new ViewGroup.LayoutParams(-1, -2));
        // Height 0 with weight 1 lets the text area take whatever vertical space the art box and
        // button row leave, and scroll inside it.
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollLp.topMargin = px(10);
        root.addView(scroll, scrollLp);

        // Title + Quality
        LinearLayout titleRow = new LinearLayout(act);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        title = text(17, 0xFFFFFFFF, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        quality = text(10, 0xD9FFFFFF, true);
        quality.setBackground(round(0, 4, 0x99FFFFFF));
        quality.setPadding(px(5), 0, px(5), 0);
        LinearLayout.LayoutParams ql = new LinearLayout.LayoutParams(-2, -2);
        ql.setMarginStart(px(8));
        titleRow.addView(quality, ql);
        textArea.addView(titleRow);

        sub = text(12, 0x99FFFFFF, false);
        sub.setMaxLines(2);

        textArea.addView(sub, top(3));

        // Live: now broadcasting + progress
        nowTitle = text(13, 0xFFFFFFFF, true);
        nowTitle.setMaxLines(2);
        textArea.addView(nowTitle, top(10));
        nowTime = text(11, 0x99FFFFFF, false);
        textArea.addView(nowTime, top(2));
        nowBar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        nowBar.setProgressDrawable(act.getResources().getDrawable(R.drawable.home2_progress, act.getTheme()));
        // Progress is a 0–100 percentage, computed in fillEpg.
        nowBar.setMax(100);
        LinearLayout.LayoutParams bar = new LinearLayout.LayoutParams(-1, px(3));
        bar.topMargin = px(5);
        textArea.addView(nowBar, bar);
        nextLabel = text(10, 0x80FFFFFF, true);
        nextLabel.setText(R.string.browse_next);
        nextLabel.setLetterSpacing(0.08f);
        textArea.addView(nextLabel, top(10));
        nextRow = text(12, 0xCCFFFFFF, false);
        nextRow.setMaxLines(2);
        textArea.addView(nextRow, top(2));

        // VOD: plot
        plot = text(12, 0xCCFFFFFF, false);
        plot.setLineSpacing(0, 1.15f);
        plot.setMaxLines(6);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        textArea.addView(plot, top(8));

        // Shown when there is no EPG
        note = text(11, 0x66FFFFFF, false);
        textArea.addView(note, top(10));

        LinearLayout buttons = new LinearLayout(act);
        // Forced to LTR here and excluded from applyDirection below, so that call does not
        // overwrite it.
        buttons.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        btnPlay = button(true);
        btnFav = button(false);
        // Weights 1.15 and 1 make Play slightly wider; for example, 320 px of free width gives
        // about 171 px and 149 px, before the 8dp margin is taken into account.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, px(40), 1.15f);
        LinearLayout.LayoutParams bf = new LinearLayout.LayoutParams(0, px(40), 1f);
        bf.setMarginStart(px(8));

        buttons.addView(btnPlay, bp);
        buttons.addView(btnFav, bf);

        LinearLayout.LayoutParams br = new LinearLayout.LayoutParams(-1, -2);
        br.topMargin = px(8);
        root.addView(buttons, br);

        if (kids) btnFav.setVisibility(View.GONE);

        // The button row keeps LTR order regardless of locale
        applyDirection(root, LocaleHelper.isRtl(act) ? View.LAYOUT_DIRECTION_RTL :
                View.LAYOUT_DIRECTION_LTR, buttons);

        // Ignored while nothing is shown; otherwise it forwards the stored list position rather
        // than the Channel.
        btnPlay.setOnClickListener(v -> {
            if (cur == null) {
                return;
            }
            host.browsePlay(curPos);
        });
        // The label is re-read from cur.isFav after the host call, so it reflects whatever the
        // host changed.
        btnFav.setOnClickListener(v -> {
            if (cur == null) {
                return;
            }
            host.browseToggleFav(curPos);
            refreshFav();
        });

        // D-pad: RIGHT at Play — go to Fav; LEFT at Fav — go back to Play; LEFT at Play or BACK — back to the list.
        View.OnKeyListener keys = (v, code, e) -> {
            // LEFT and RIGHT act on key down, and BACK acts on key up.
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            switch (code) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (down && v == btnPlay && btnFav.getVisibility() == View.VISIBLE) {
                        btnFav.requestFocus();
                    }
                    // RIGHT is consumed even at Fav or when Fav is gone, so focus never leaves the
                    // button row to the right.
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (down) {
                        if (v == btnFav) {
                            btnPlay.requestFocus();
                        } else {
                            host.browseBackToList();
                        }
                    }
                    return true;
                // UP and DOWN are swallowed so focus cannot escape the buttons vertically.
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    if (!down) {
                        host.browseBackToList();
                    }
                    return true;
                default:
                    return false;
            }
        };
        btnPlay.setOnKeyListener(keys);
        btnFav.setOnKeyListener(keys);

        // Starts in the empty state: labels cleared, buttons invisible, and the panel INVISIBLE
        // while active.
        show(null, -1);
    }

    View view() {
        return root;
    }

    /**
     * The 16:9 art frame; setVideoHole clears its background so a preview placed over it can show
     * through.
     */
    View artBox() {
        return box;
    }

    /**
     * Shows or hides the panel; when active it is visible only if an item is set.
     */
    void setActive(boolean a) {
        active = a;
        if (!a) {
            root.setVisibility(View.GONE);
            return;
        }
        // INVISIBLE rather than GONE keeps the panel's space in the layout while no item is
        // selected.
        root.setVisibility(cur == null ? View.INVISIBLE : View.VISIBLE);
    }

    boolean isActive() {
        return active;
    }

    /**
     * When the video preview is on, the panel and art backgrounds are removed and the art is hidden.
     */
    void setVideoHole(boolean on) {
        // Reversible: passing false restores the saved rootBg and artBg drawables and makes the
        // art visible again.
        videoHole = on;
        root.setBackground(on ? null : rootBg);
        box.setBackground(on ? null : artBg);
        art.setVisibility(on ? View.INVISIBLE : View.VISIBLE);
    }

    /** Moves focus to Watch/Details. */
    boolean focusPrimary() {
        // Returns false without moving focus when the panel is inactive, empty or not visible, so
        // the caller can handle focus itself.
        if (!active || cur == null || root.getVisibility() != View.VISIBLE) return false;
        return btnPlay.requestFocus();
    }

    /** Shows a channel/item. */
    void show(Channel ch, int pos) {
        // Showing the same object again leaves a waiting request in place, so a repeated show does
        // not cancel a request that is still needed.
        if (pending != null && ch != cur) {
            handler.removeCallbacks(pending);
            pending = null;
        }
        // Identity check. Showing the same object again skips reloading the art and re-requesting
        // EPG or metadata, and keeps the year line and plot already shown for a VOD item.
        boolean same = ch != null && ch == cur;
        cur = ch;
        curPos = pos;
        // Inactive wins over everything (GONE); otherwise a null channel makes the panel
        // INVISIBLE.
        root.setVisibility(!active ? View.GONE : ch == null ? View.INVISIBLE : View.VISIBLE);
        if (ch == null) {
            art.setImageDrawable(null);
            title.setText("");
            hide(badge, quality, sub, nowTitle, nowTime, nowBar, nextLabel, nextRow, plot, note);
            btnPlay.setVisibility(View.INVISIBLE);
            btnFav.setVisibility(View.INVISIBLE);
            return;
        }
        btnPlay.setVisibility(View.VISIBLE);
        btnFav.setVisibility(kids ? View.GONE : View.VISIBLE);
        title.setText(ch.title != null ? ch.title : "");
        // Quality is trimmed, and the label disappears when the result is empty.
        String q = ch.quality != null ? ch.quality.trim() : "";
        quality.setText(q);
        quality.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
        refreshFav();
        boolean live = ch.type == Channel.TYPE_LIVE;
        badge.setVisibility(live ? View.VISIBLE : View.GONE);
        // Episodes are not listed here, so they keep the Watch label.
        boolean opensDetails = ch.type == Channel.TYPE_VOD || ch.type == Channel.TYPE_SHOW;
        // Movies and shows open details instead of playing.
        btnPlay.setText(opensDetails ? R.string.browse_details : R.string.browse_watch);

        if (live) {
            // For live channels the sub line shows the host's category title instead of year or
            // rating.
            setOrHide(sub, host.browseCategoryTitle());
            plot.setVisibility(View.GONE);
            // Runs on every show, including a repeat of the same channel, so the progress bar
            // moves on when the item is shown again.
            fillEpg();
            // If it's the same channel — do not reload the logo and do not re-ask EPG.
            if (!same) {
                loadArt(logoUrl(ch), true);
                long now = System.currentTimeMillis() / 1000;
                // EPG counts as present only if the current programme has a positive start and has
                // not ended; for example, end_current 100 seconds before now triggers a new
                // request.
                boolean have = ch.start_current != null && ch.start_current > 0
                        && ch.end_current >= now;
                if (!have) {
                    // The runnable re-checks the selection when it fires, because cur can change
                    // without a show call that cancels it.
                    pending = () -> {
                        if (ch == cur) host.browseNeedEpg(ch);
                    };
                    handler.postDelayed(pending, EPG_DELAY_MS);
                }
            }
            return;
        }
        // Only the artwork, text and metadata steps below are skipped for a repeat, so the
        // live-only views are hidden on every call.
        hide(nowTitle, nowTime, nowBar, nextLabel, nextRow, note);
        if (same) return;
        setOrHide(sub, vodLine(ch.year, ch.rating, ch.genre));
        setOrHide(plot, ch.plot);
        loadArt(posterUrl(ch), false);
        // Metadata enrichment.
        String type = ch.type == Channel.TYPE_VOD ? Meta.MOVIE : Meta.SERIE;
        // Episodes use posterId, and other items use their own id; an id of 0 or less makes no
        // request.
        int id = ch.type == Channel.TYPE_EPISODE ? ch.posterId : ch.id;
        if (id > 0) {
            // The callback captures ch, so onMeta can tell whether the result still belongs to the
            // selected item.
            pending = () -> MetaRepository.load(act, type, id, m -> onMeta(ch, m));
            handler.postDelayed(pending, META_DELAY_MS);
        }
    }

    /** Called when EPG for a channel arrives; refreshes the panel if it is the current live channel. */
    void onEpg(Channel ch) {
        // Late or unrelated EPG deliveries are ignored, which also guarantees that fillEpg sees a
        // non-null live cur.
        if (ch == null || ch != cur || ch.type != Channel.TYPE_LIVE) return;
        fillEpg();
    }

    /** Refresh the Favorites button for the current channel (when toggled externally, etc.). */
    void refreshFav() {
        if (cur == null) return;
        btnFav.setText(cur.isFav ? R.string.browse_fav_on : R.string.browse_fav_add);
    }

    /**
     * Requires a non-null cur; both callers check this first.
     */
    private void fillEpg() {
        Channel ch = cur;
        long now = System.currentTimeMillis() / 1000;
        // Needs a start, an end and a non-empty title, but unlike show it does not test whether
        // the programme has ended.
        boolean has = ch.start_current != null && ch.start_current > 0 &&
                ch.end_current > 0 && ch.current != null && !ch.current.isEmpty();

        if (has) {
            setOrHide(nowTitle, ch.current);
            // EPG times are in seconds and are multiplied by 1000 for Date.
            setOrHide(nowTime, hhmm.format(new Date(ch.start_current * 1000)) + " — " + hhmm.format(new Date(ch.end_current * 1000)));
            long dur = ch.end_current - ch.start_current;
            // Percentage elapsed, clamped to 0–100. Example: start 1000, end 4600 and now 2800
            // give (1800 × 100) / 3600 = 50. A zero or negative duration shows 0.
            nowBar.setProgress(dur > 0 ? (int) Math.max(0, Math.min(100, (now - ch.start_current) * 100 / dur)) : 0);
            nowBar.setVisibility(View.VISIBLE);
            note.setVisibility(View.GONE);
        } else {
            hide(nowTitle, nowTime, nowBar);
            note.setText(R.string.browse_no_epg);
            note.setVisibility(View.VISIBLE);
        }
        // The next row shows the next programme's start time followed by its title, separated by
        // spaces.
        boolean next = ch.start_next != null && ch.start_next > 0 && ch.next != null && !ch.next.isEmpty();
        nextLabel.setVisibility(next ? View.VISIBLE : View.GONE);
        if (next) setOrHide(nextRow, hhmm.format(new Date(ch.start_next * 1000)) + "   " + ch.next);
        else nextRow.setVisibility(View.GONE);
    }

    /** Applies loaded metadata (for movies/series): genre/year/rating/plot/backdrop. */
    private void onMeta(Channel ch, Meta m) {
        // Drops stale results, failed loads and callbacks that arrive after the activity is
        // destroyed.
        if (ch != cur || m == null || !m.loaded || act.isDestroyed()) return;
        // Each field prefers the metadata value and falls back to the channel's own value when the
        // metadata value is blank.
        setOrHide(sub, vodLine(nz(m.year, ch.year), nz(m.rating, ch.rating), nz(m.genre, ch.genre)));
        // A blank metadata plot leaves the channel's own plot on screen.
        if (m.plot != null && !m.plot.isEmpty()) setOrHide(plot, m.plot);
        String backUrl = m.backdrop != null && !m.backdrop.isEmpty() ? m.backdrop : null;
        if (backUrl != null) {
            // A backdrop replaces the poster or logo, so the logo padding is removed and the image
            // is cropped to fill the 16:9 frame.
            art.setScaleType(ImageView.ScaleType.CENTER_CROP);
            art.setPadding(0, 0, 0, 0);
            Glide.with(act).load(MetaRepository.sized(backUrl, true, Global.scrWidth)).centerCrop().into(art);
        }
    }

    private void loadArt(String url, boolean logo) {
        if (act.isDestroyed()) {
            return;
        }
        // Logos get a 22dp inset so they do not touch the frame edges; posters fill it.
        int p = logo ? px(22) : 0;
        art.setPadding(p, p, p, p);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(act).load(url).fitCenter().into(art);
    }

    /**
     * Recurses depth-first and skips the excluded view together with all of its children.
     */
    private static void applyDirection(View v, int dir, View exclude) {
        if (v == exclude) return;
        v.setLayoutDirection(dir);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) applyDirection(g.getChildAt(i), dir, exclude);
        }
    }

    private static String logoUrl(Channel ch) {
        // Falls back to a URL built from the channel id when no icon URL is set.
        return ch.iconUrl != null && !ch.iconUrl.isEmpty() ? ch.iconUrl : "http://media.example/logo/chn/" + ch.id + ".png";
    }

    private static String posterUrl(Channel ch) {
        // Without an icon URL, a positive posterId takes priority over the item's own id.
        return ch.iconUrl != null && !ch.iconUrl.isEmpty() ? ch.iconUrl :
                ch.posterId > 0 ? "http://media.example/logo/cat/" + ch.posterId : "http://media.example/logo/vod/" + ch.id + ".jpg";
    }

    /**
     * Joins the present parts with "  •  ". Example: year "2019", rating "7.5" and genre "Drama"
     * give "2019  •  ★ 7.5  •  Drama"; with year "0" the result is "★ 7.5  •  Drama".
     */
    private static String vodLine(String year, String rating, String genre) {
        StringBuilder b = new StringBuilder();
        // "0" is treated as missing for both year and rating, but not for genre.
        if (year != null && !year.trim().isEmpty() && !"0".equals(year.trim()))
            b.append(year.trim());
        if (rating != null && !rating.trim().isEmpty() && !"0".equals(rating.trim())) {
            if (b.length() > 0) b.append("  •  ");
            b.append("★ ").append(rating.trim());
        }
        if (genre != null && !genre.trim().isEmpty()) {
            if (b.length() > 0) b.append("  •  ");
            b.append(genre.trim());
        }
        return b.toString();
    }

    /**
     * Example: nz("  ", "2018") returns "2018", and nz(null, null) returns null.
     */
    private static String nz(String a, String b) {
        // Whitespace-only counts as missing. The chosen value is returned untrimmed, and setOrHide
        // trims it later.
        return a != null && !a.trim().isEmpty() ? a : b;
    }

    /**
     * A null or blank string hides the view and clears its text.
     */
    private static void setOrHide(TextView t, String s) {
        boolean ok = s != null && !s.trim().isEmpty();
        t.setText(ok ? s.trim() : "");
        t.setVisibility(ok ? View.VISIBLE : View.GONE);
    }

    private static void hide(View... views) {
        for (View v : views) v.setVisibility(View.GONE);
    }

    private TextView text(float sp, int color, boolean bold) {
        TextView t = new TextView(act);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        // Plain labels never take focus; button() turns focus back on for the two buttons.
        t.setFocusable(false);
        return t;
    }

    private TextView button(boolean primary) {
        TextView b = text(13, 0xFFFFFFFF, true);
        b.setGravity(Gravity.CENTER);
        b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        b.setMaxLines(1);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setPadding(px(6), 0, px(6), 0);
        b.setFocusable(true);
        b.setClickable(true);
        // A StateListDrawable uses the first state that matches, so focused is listed before
        // pressed and the empty default state comes last.
        StateListDrawable sld = new StateListDrawable();
        if (primary) {
            sld.addState(new int[]{android.R.attr.state_focused}, round(0xFFE53935, 10, 0xFFFFFFFF));
            sld.addState(new int[]{android.R.attr.state_pressed}, round(0xFFE53935, 10, 0));
            sld.addState(new int[]{}, round(0xFFC62828, 10, 0));
        } else {
            sld.addState(new int[]{android.R.attr.state_focused}, round(0x33FFFFFF, 10, 0xFFFFFFFF));
            sld.addState(new int[]{android.R.attr.state_pressed}, round(0x33FFFFFF, 10, 0x99FFFFFF));
            sld.addState(new int[]{}, round(0x14FFFFFF, 10, 0x66FFFFFF));
        }
        b.setBackground(sld);
        return b;
    }

    // Rounded rectangle; a stroke of -1 (opaque white) is drawn 2dp wide, others 1dp.
    private GradientDrawable round(int color, int r, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(px(r));
        // A stroke of 0 means no outline; Math.max keeps any stroke at least one pixel wide on
        // low-density screens.
        if (stroke != 0) g.setStroke(Math.max(1, px(stroke == -1 ? 2 : 1)), stroke);
        return g;
    }

    private LinearLayout.LayoutParams top(int dpTop) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = px(dpTop);
        return lp;
    }

    /**
     * Rounds to the nearest pixel; for example, 12dp at density 1.5 is 18.5, which becomes 18.
     */
    private int px(float d) {
        return (int) (d * dp + 0.5f);
    }

    /**
     * Implemented by the owner of the panel; position arguments are the curPos value from the last
     * show call.
     */
    interface Host {
        void browseBackToList();

        String browseCategoryTitle();

        void browseNeedEpg(Channel channel);

        void browsePlay(int pos);

        void browseToggleFav(int pos);
    }
}
