/*
 * Binds Channel items to rows of three layouts: live channels, posters, and episode rows. Once
 * setRows(true) is set, episode rows also take every non-live item. getView picks the layout
 * through getItemViewType and reuses a ViewHolder cached in the view tag. It then fills the
 * number, the title and favourite marker, a subtitle with a progress bar, and a cover image. Live
 * rows take progress from the current EPG slot's start and end times, other rows from Global watch
 * history. Covers load through Glide at tile sizes computed once and cached in fields, and each
 * load is skipped when the Activity context is already destroyed.
 */
package com.valterel.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valterel.iptv.R;
import com.valterel.metadata.MetaRepository;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.model.WatchEntry;

import java.util.List;
import java.util.Locale;

public class ChannelAdapter extends BaseAdapter {

    private final Context context;
    private final List<Channel> channels;
    /**
     * Read in getItemViewType, so changing it changes which layout non-live items get; existing
     * rows only change when the list is rebound.
     */
    private boolean rows = false;
    // Grid/rows cell size in px — computed lazily on first use.
    // Used as the Glide override size.
    private int cachedCellW = 0;
    /**
     * Zero means not yet computed; the first call fills the field, and later changes to
     * Global.scrWidth or density are not picked up.
     */
    private int cachedCellH = 0;

    private static final int VIEW_LIVE    = 0;
    private static final int VIEW_POSTER  = 1;
    private static final int VIEW_EPISODE = 2;

    public ChannelAdapter(Context context, List<Channel> channels) {
        this.context  = context;
        this.channels = channels;
    }

    public void setRows(boolean rows) { this.rows = rows; }

    /**
     * Matches the three VIEW_ constants; ListView hands back a convertView only of the same type,
     * which is what lets getView cast the tag to a holder built for the right layout.
     */
    @Override public int getViewTypeCount() { return 3; }
    @Override
    public int getItemViewType(int position) {
        int type = channels.get(position).type;
        if (type == Channel.TYPE_LIVE) return VIEW_LIVE;
        // Episodes always use the episode layout; in rows mode movies and series use it too,
        // otherwise they fall through to the poster layout.
        if (type == Channel.TYPE_EPISODE || rows) return VIEW_EPISODE;
        return VIEW_POSTER;
    }

    @Override public int getCount() { return channels.size(); }
    @Override public Channel getItem(int pos) { return channels.get(pos); }
    @Override public long getItemId(int pos) { return pos; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        ViewHolder holder;

        if (convertView == null) {
            int layoutId;
            if (viewType == VIEW_LIVE)         layoutId = R.layout.list_item_channel_live;
            else if (viewType == VIEW_EPISODE) layoutId = R.layout.list_item_channel_episode;
            else                               layoutId = R.layout.list_item_channel;
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder();
            // Views missing from a layout come back null; image, index, name, info and progress
            // are used later without null checks, so each layout needs them, while year, quality
            // and fav are checked.
            holder.image    = convertView.findViewById(R.id.tv_channel_image);
            holder.index    = convertView.findViewById(R.id.tv_channel_index);
            holder.name     = convertView.findViewById(R.id.tv_channel_name);
            holder.info     = convertView.findViewById(R.id.tv_channel_info);
            holder.year     = convertView.findViewById(R.id.tv_channel_year);
            holder.progress = convertView.findViewById(R.id.tv_channel_progress);
            holder.quality  = convertView.findViewById(R.id.tv_channel_quality);
            holder.fav      = convertView.findViewById(R.id.tv_channel_fav);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Channel channel = channels.get(position);

        // ── Channel number ────────────────────────────────────
        if (channel.type == Channel.TYPE_LIVE) {
            // Live numbers are zero-padded to two digits, e.g. position 4 shows 05; others print
            // plainly as 5; from position 99 on, both show 100 and up.
            holder.index.setText(String.format(Locale.US, "%02d", position + 1));
        } else {
            holder.index.setText(String.valueOf(position + 1));
        }

        // ── Title ─────────────────────────────────────────────
        String title = channel.title != null ? channel.title : "";
        // The separate heart view is used only for live rows whose layout has a fav view;
        // otherwise a favourite is marked by a heart prefix and a pink title.
        if (channel.type == Channel.TYPE_LIVE && holder.fav != null) {
            holder.name.setText(title);
            holder.name.setTextColor(Color.WHITE);
            boolean f = channel.isFav;
            holder.fav.setText(f ? "\u2665" : "\u2661");
            holder.fav.setTextColor(f ? 0xFFE53935 : 0x80FFFFFF);
            if (holder.quality != null) {
                String q = channel.quality != null ? channel.quality.trim() : "";
                holder.quality.setText(q);
                // Quality is trimmed first, so a blank value hides the badge instead of showing
                // empty space.
                holder.quality.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
            }
        } else {
            holder.name.setText(channel.isFav ? "\u2764 " + title : title);
            holder.name.setTextColor(channel.isFav ? 0xFFFF6B9D : Color.WHITE);
        }

        // ── Info subtitle ─────────────────────────────────────
        if (channel.type == Channel.TYPE_LIVE) {
            // Live — show current EPG show name
            if (channel.current != null && !channel.current.isEmpty()) {
                holder.info.setText(channel.current);
                holder.info.setVisibility(View.VISIBLE);
            } else {
                holder.info.setVisibility(View.GONE);
            }
            // Times are compared in seconds. Example: start 1000, end 4600 and now 2800 gives
            // 1800*100/3600 = 50 percent. A time before the start clamps to 0 and one after the
            // end to 100, and an end not after the start gives 0 without dividing.
            if (channel.start_current > 0 && channel.end_current > 0) {
                long nowSec   = System.currentTimeMillis() / 1000;
                long totalSec = channel.end_current - channel.start_current;
                int pct = totalSec > 0
                        ? (int) Math.min(100, Math.max(0, (nowSec - channel.start_current) * 100 / totalSec))
                        : 0;
                holder.progress.setProgress(pct);
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
        } else {
            holder.info.setVisibility(View.GONE);
            // Rating badge preferred; fall back to year if rating missing.
            String ratingTxt = null;
            // A non-empty rating wins over the year, and either one is shown after a star; if both
            // are empty, the badge is hidden.
            if (channel.rating != null && !channel.rating.isEmpty()) ratingTxt = channel.rating;
            else if (channel.year != null && !channel.year.isEmpty()) ratingTxt = channel.year;
            if (holder.year != null) {
                if (ratingTxt != null && !ratingTxt.isEmpty()) {
                    holder.year.setText("\u2605 " + ratingTxt);
                    holder.year.setVisibility(View.VISIBLE);
                } else {
                    holder.year.setVisibility(View.GONE);
                }
            }
            // Resume progress bar from the local watch history.
            WatchEntry e = Global.getHistory(
                    channel.type == Channel.TYPE_VOD ? Global.MODE_MOVIE : Global.MODE_SERIE, channel.id);
            // TYPE_VOD looks up movie history and every other non-live type, episodes included,
            // looks up series history. Only a resumeTime above 5000 shows a bar, and a finished
            // entry shows 100 whatever its percent.
            if (e != null && e.resumeTime > 5000) {
                holder.progress.setProgress(e.isFinished() ? 100 : e.progressPercent());
                holder.progress.setVisibility(View.VISIBLE);
            } else {
                holder.progress.setVisibility(View.GONE);
            }
        }

        // ── Cover ─────────────────────────────────────────────
        String imgUrl;
        // Live logos fall back to a URL built from the channel id. Non-live covers fall back to
        // one built from posterId when it is positive, else from the channel id. In both cases the
        // drawable serves as placeholder and error image.
        if (channel.type == Channel.TYPE_LIVE) {
            // Live TV logo; without an iconUrl fall back to the logo
            // server keyed by channel id.
            if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
                imgUrl = channel.iconUrl;
            } else {
                imgUrl = "http://media.example/logo/chn/" + channel.id + ".png";
            }
            loadLogoSmall(holder.image, imgUrl, R.drawable.live);
        } else {
            // VOD poster — iconUrl first, then the poster keyed by posterId,
            // then the one keyed by channel id.
            if (channel.iconUrl != null && !channel.iconUrl.isEmpty()) {
                imgUrl = channel.iconUrl;
            } else if (channel.posterId > 0) {
                imgUrl = "http://media.example/logo/cat/" + channel.posterId;
            } else {
                imgUrl = "http://media.example/logo/vod/" + channel.id + ".jpg";
            }
            loadPoster(holder.image, imgUrl, R.drawable.movie);
        }

        return convertView;
    }

    // Grid tile width: 12.5% of the screen width, at least 120 px.
    private int cellWidthPx() {
        // Cached after the first call, so each adapter computes the size once.
        if (cachedCellW > 0) return cachedCellW;
        int sw = Global.scrWidth > 0 ? Global.scrWidth : 1280;
        // Example: a 1280 px screen gives 1280*0.75/6 = 160 px; an unknown width assumes 1280, and
        // a 720 px screen would give 90, raised to the 120 floor.
        cachedCellW = Math.max(120, (int) (sw * 0.75f / 6f));
        return cachedCellW;
    }
    private int cellHeightPx() {
        if (cachedCellH > 0) return cachedCellH;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: density 1.5 gives 195 px, while density 1.0 gives 130, raised to the 140 floor.
        cachedCellH = Math.max(140, (int) (130 * density));
        return cachedCellH;
    }
    private boolean deadContext() {
        // Glide refuses to start a load for a destroyed Activity, so the loaders return early in
        // that case; any other Context always passes.
        return context instanceof Activity
                && ((Activity) context).isDestroyed();
    }

    // Plain load at tile size with separate placeholder and error images.
    private void loadImage(ImageView img, String url, int placeholder, int error) {
        if (deadContext()) return;
        Glide.with(context).load(url)
                .override(cellWidthPx(), cellHeightPx())
                .placeholder(placeholder).error(error).into(img);
    }

    // Logo at tile size — FIT_CENTER so the whole logo is always visible.
    private void loadLogo(ImageView img, String url, int placeholder) {
        if (deadContext()) return;
        // The scale type is set on each load because the ImageView keeps whatever the last load
        // set.
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(url)
                .override(cellWidthPx(), cellHeightPx())
                .fitCenter()
                .placeholder(placeholder).error(placeholder).into(img);
    }

    // Small channel logo used on the live-TV list: 52 dp × 40 dp,
    // converted to px for the current density.
    private void loadLogoSmall(ImageView img, String url, int placeholder) {
        if (deadContext()) return;
        float density = context.getResources().getDisplayMetrics().density;
        // Example: density 2.0 gives a 104 by 80 px request, independent of the cached tile size.
        int w = (int) (52 * density);
        int h = (int) (40 * density);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Glide.with(context).load(url)
                .override(w, h)
                .fitCenter()
                .placeholder(placeholder).error(placeholder).into(img);
    }

    // Poster-fill (movies/series) — URL sized via MetaRepository for the
    // screen width, center-cropped into the tile.
    private void loadPoster(ImageView img, String url, int placeholder) {
        if (deadContext()) return;
        // The URL is rewritten through MetaRepository.sized for the screen width, while the
        // decoded bitmap is still capped at the tile size by override.
        String render = MetaRepository.sized(url, false, Global.scrWidth);
        img.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(render)
                .override(cellWidthPx(), cellHeightPx())
                .centerCrop()
                .placeholder(placeholder).error(placeholder).into(img);
    }

    /**
     * A field stays null where the inflated layout lacks that view.
     */
    static class ViewHolder {
        ImageView image;
        TextView index, name, info, year, quality;
        TextView fav;
        ProgressBar progress;
    }
}
