/*
 * Builds and runs a full-screen details page for a movie or a series, laid over the activity's
 * content view and made entirely in code. openMovie or openSeries sets the item, builds the view
 * tree with build, fills the buttons and episode lists from watch history, and starts an
 * asynchronous metadata load whose result arrives in onMeta. onMeta fills in the plot, rating,
 * images and cast and then redraws the meta line and the shown season. Playback, back navigation,
 * closing and list membership are passed to the Host, which calls refreshProgress or
 * refreshEpisodes afterwards to redraw from the current history and catalog.
 */
package com.valterel.code;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.FocusFinder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.valterel.iptv.R;
import com.valterel.metadata.Meta;
import com.valterel.metadata.MetaRepository;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.WatchEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DetailsOverlay
{
	/**
	 * Callbacks into the owning screen. Episode calls use zero-based season and episode indexes
	 * into the lists that seasonLists returns, and a resume position in milliseconds, where 0
	 * means start from the beginning. Both toggle methods return the new state, which becomes the
	 * button label.
	 */
	interface Host
	{
		void detailsPlayMovie(long resumeMs);
		void detailsPlayEpisode(int season, int episode, long resumeMs);
		void detailsBack();
		void detailsClosed(boolean series);
		boolean detailsIsFav();
		boolean detailsToggleFav();
		boolean detailsIsKids();
		boolean detailsToggleKids();
	}

	private static final int BG = 0xFF0B0E13;
	private static final int CARD = 0xCC141A22;
	private static final int CARD_BORDER = 0xFF2C3846;
	private static final int RED = 0xFFE53935;
	private static final int RED_DARK = 0xFFB71C1C;
	private static final int GOLD = 0xFFFFC107;
	private static final int TEXT = 0xFFFFFFFF;
	private static final int TEXT_2 = 0xFFC9D1DA;
	private static final int TEXT_3 = 0xFF8C98A6;
	private static final int ACCENT = 0xFF8FB4FF;

	/**
	 * Screen size, density and the TV flag are read once at construction, so the layout does not
	 * follow later changes to the display.
	 */
	private final Activity act;
	private final Host host;
	private final float dp;
	private final int screenW, screenH;
	/**
	 * True on devices with the leanback feature; it selects larger sizes and adds the remote-key
	 * hint bar.
	 */
	private final boolean tv;

	/**
	 * Non-null only between build and dismiss; isShowing also requires it to be attached to a
	 * parent.
	 */
	private FrameLayout root;
	private ImageView backdrop, poster;
	private TextView title, metaLine, ratingValue, ratingMax, plotHeader, plot, director, note;
	private LinearLayout ratingRow;
	private TextView hdBadge;
	private LinearLayout buttons, seasonRow, episodeList, castRow;
	private TextView castHeader, favBtn, kidsBtn;
	private ProgressBar loading;
	/**
	 * The view that had focus when the overlay was built; close gives focus back to it if it is
	 * still attached.
	 */
	private View focusBefore;

	private Category show;
	private boolean series;
	private int itemId;
	private Meta meta;
	/**
	 * Index of the season whose episodes are listed, or -1 while none has been shown since the
	 * last build.
	 */
	private int shownSeason = -1;

	DetailsOverlay(Activity act, Host host)
	{
		this.act = act;
		this.host = host;
		dp = act.getResources().getDisplayMetrics().density;
		screenW = act.getResources().getDisplayMetrics().widthPixels;
		screenH = act.getResources().getDisplayMetrics().heightPixels;
		tv = act.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
	}

	boolean isShowing() { return root != null && root.getParent() != null; }
	boolean isSeries() { return series; }
	Category show() { return show; }

	/**
	 * build must run before the buttons and the metadata request, because it creates the views
	 * they fill and resets meta.
	 */
	void openMovie(Channel m)
	{
		series = false;
		show = null;
		itemId = m.id;
		build(m.title, posterFor(m));
		refreshMovieButtons();
		MetaRepository.load(act, Meta.MOVIE, m.id, this::onMeta);
	}

	/**
	 * The poster comes from the show's icon, else from the seed episode's icon, else from a server
	 * logo path built from the show id.
	 */
	void openSeries(Category s, Channel seed)
	{
		series = true;
		show = s;
		itemId = s.id;
		String poster = s.iconUrl != null && !s.iconUrl.isEmpty() ? s.iconUrl
			: seed != null && seed.iconUrl != null && !seed.iconUrl.isEmpty() ? seed.iconUrl
			: Global.SERVER_URL + "/logo/cat/" + s.id;
		build(s.title, poster);
		refreshEpisodes();
		MetaRepository.load(act, Meta.SERIE, s.id, this::onMeta);
	}

	/**
	 * Unlike dismiss, this also restores the earlier focus and tells the host which kind of item
	 * was closed.
	 */
	void close()
	{
		if (!isShowing()) return;
		dismiss();
		if (focusBefore != null && focusBefore.isAttachedToWindow())
			focusBefore.requestFocus();
		host.detailsClosed(series);
	}

	void dismiss()
	{
		if (!isShowing()) return;
		((ViewGroup) root.getParent()).removeView(root);
		root = null;
	}

	/**
	 * The season row exists only for a series, so the guard also keeps it from being used for a
	 * movie.
	 */
	void refreshEpisodes()
	{
		if (!isShowing() || !series) return;
		buildSeasons();
		refreshSeriesButtons();
		updateMetaLine();
	}

	/**
	 * Rebuilding the shown season redraws the progress bars and states; showSeason keeps focus on
	 * the same row index when the season does not change.
	 */
	void refreshProgress()
	{
		if (!isShowing()) return;
		if (series)
		{
			showSeason(shownSeason < 0 ? 0 : shownSeason, false);
			refreshSeriesButtons();
		}
		else refreshMovieButtons();
	}

	/**
	 * series and show must already be set, since the breadcrumb text and the seasons and episodes
	 * section depend on them. An open overlay is removed first, so opening again replaces it
	 * rather than stacking a second one.
	 */
	private void build(String name, String posterUrl)
	{
		if (isShowing()) ((ViewGroup) root.getParent()).removeView(root);
		focusBefore = act.getCurrentFocus();
		meta = null;
		shownSeason = -1;

		root = new FrameLayout(act)
		{
			// D-pad focus is searched inside the overlay only: the views beneath it are hidden.
			@Override
			public View focusSearch(View focused, int direction)
			{
				return FocusFinder.getInstance().findNextFocus(this, focused, direction);
			}
		};
		root.setBackgroundColor(BG);
		// Being clickable lets the root take the taps that would otherwise reach the views
		// beneath.
		root.setClickable(true);

		backdrop = new ImageView(act);
		backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
		backdrop.setAlpha(0.5f);
		root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));

		View scrim = new View(act);
		scrim.setBackground(new GradientDrawable(
			isRtl() ? GradientDrawable.Orientation.RIGHT_LEFT : GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{0xF20B0E13, 0xD90B0E13, 0x800B0E13, 0x330B0E13}));
		root.addView(scrim, new FrameLayout.LayoutParams(-1, -1));
		View shade = new View(act);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0x000B0E13, 0xE60B0E13}));
		// The bottom shade covers half the screen height, darkening towards the bottom edge.
		root.addView(shade, new FrameLayout.LayoutParams(-1, screenH / 2, Gravity.BOTTOM));

		LinearLayout col = new LinearLayout(act);
		col.setOrientation(LinearLayout.VERTICAL);
		root.addView(col, new FrameLayout.LayoutParams(-1, -1));

		int padH = px(tv ? 48 : 28);

		// ── top nav bar ───────────────────────────────────────────────
		LinearLayout nav = new LinearLayout(act);
		nav.setOrientation(LinearLayout.HORIZONTAL);
		nav.setGravity(Gravity.CENTER_VERTICAL);
		nav.setPadding(padH, px(18), padH, px(6));
		col.addView(nav);

		// In RTL the "back" chevron points right.
		TextView back = text(24, TEXT, true);
		back.setText(isRtl() ? "\u203a" : "\u2039");
		back.setGravity(Gravity.CENTER);
		back.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		back.setFocusable(true);
		back.setClickable(true);
		back.setBackground(stateBg(0xCC1C232D, CARD_BORDER, 12, false));
		back.setOnClickListener(v -> host.detailsBack());
		// Registered after the click listener, because tapClicks answers touches by calling
		// performClick.
		tapClicks(back);
		nav.addView(back, new LinearLayout.LayoutParams(px(46), px(46)));

		View divider = new View(act);
		divider.setBackgroundColor(0x553A4656);
		LinearLayout.LayoutParams dividerLp = new LinearLayout.LayoutParams(px(1), px(28));
		dividerLp.setMarginStart(px(16));
		dividerLp.setMarginEnd(px(16));
		nav.addView(divider, dividerLp);

		TextView crumb = text(18, TEXT, false);
		crumb.setText(act.getString(series ? R.string.details_back_series : R.string.details_back_movies));
		nav.addView(crumb, new LinearLayout.LayoutParams(0, -2, 1));

		ImageView logo = new ImageView(act);
		logo.setImageResource(R.drawable.logo_clear);
		logo.setScaleType(ImageView.ScaleType.FIT_END);
		logo.setAdjustViewBounds(true);
		nav.addView(logo, new LinearLayout.LayoutParams(px(130), px(58)));

		ScrollView scroll = new ScrollView(act);
		scroll.setFillViewport(true);
		scroll.setVerticalScrollBarEnabled(false);
		col.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		LinearLayout row = new LinearLayout(act);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setPadding(padH, px(10), padH, px(20));
		scroll.addView(row);

		// ── poster (2:3) ──────────────────────────────────────────────
		int posterH = Math.min(px(tv ? 380 : 300), (int) (screenH * (tv ? 0.62f : 0.68f)));
		int posterW = posterH * 2 / 3;
		poster = new ImageView(act);
		poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
		GradientDrawable pb = new GradientDrawable();
		pb.setColor(0xFF1A1F27);
		pb.setCornerRadius(px(14));
		pb.setStroke(px(1), 0x40FFFFFF);
		poster.setBackground(pb);
		poster.setClipToOutline(true);
		poster.setElevation(px(10));
		LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(posterW, posterH);
		pl.setMarginEnd(px(tv ? 40 : 26));
		row.addView(poster, pl);

		// ── info column ───────────────────────────────────────────────
		LinearLayout info = new LinearLayout(act);
		info.setOrientation(LinearLayout.VERTICAL);
		row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));

		title = text(tv ? 42 : 34, TEXT, true);
		title.setMaxLines(2);
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setText(name != null ? name : "");
		title.setShadowLayer(px(6), 0, px(2), 0x99000000);
		info.addView(title);

		LinearLayout fact = new LinearLayout(act);
		fact.setOrientation(LinearLayout.HORIZONTAL);
		fact.setGravity(Gravity.CENTER_VERTICAL);
		fact.setPadding(0, px(4), 0, 0);
		info.addView(fact);

		metaLine = text(16, ACCENT, false);
		fact.addView(metaLine);

		hdBadge = text(12, TEXT, true);
		hdBadge.setText("HD");
		hdBadge.setPadding(px(7), px(1), px(7), px(1));
		GradientDrawable hdBg = new GradientDrawable();
		hdBg.setCornerRadius(px(6));
		hdBg.setStroke(px(1.5f), 0xCCFFFFFF);
		hdBadge.setBackground(hdBg);
		LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
		hp.setMarginStart(px(12));
		fact.addView(hdBadge, hp);

		ratingRow = new LinearLayout(act);
		ratingRow.setOrientation(LinearLayout.HORIZONTAL);
		ratingRow.setGravity(Gravity.CENTER_VERTICAL);
		ratingRow.setPadding(0, px(10), 0, 0);
		// Hidden until onMeta gets a non-empty rating.
		ratingRow.setVisibility(View.GONE);
		info.addView(ratingRow);
		TextView star = text(26, GOLD, false);
		star.setText("\u2605");
		ratingRow.addView(star);
		ratingValue = text(28, TEXT, true);
		ratingValue.setPadding(px(8), 0, 0, 0);
		ratingRow.addView(ratingValue);
		ratingMax = text(16, TEXT_2, false);
		ratingMax.setText(" / 10");
		ratingRow.addView(ratingMax);

		View rDiv = new View(act);
		rDiv.setBackgroundColor(0x553A4656);
		LinearLayout.LayoutParams rdp = new LinearLayout.LayoutParams(px(1), px(22));
		rdp.setMarginStart(px(14));
		rdp.setMarginEnd(px(14));
		ratingRow.addView(rDiv, rdp);
		TextView tmdb = text(14, ACCENT, false);
		tmdb.setText(act.getString(R.string.details_rating_label));
		ratingRow.addView(tmdb);

		// The spinner stays visible until the first metadata result reaches onMeta.
		loading = new ProgressBar(act);
		loading.setIndeterminateTintList(ColorStateList.valueOf(RED));
		LinearLayout.LayoutParams loadingLp = new LinearLayout.LayoutParams(px(26), px(26));
		loadingLp.topMargin = px(14);
		info.addView(loading, loadingLp);

		plotHeader = text(19, TEXT, true);
		plotHeader.setText(act.getString(R.string.details_plot));
		plotHeader.setPadding(0, px(14), 0, px(2));
		plotHeader.setVisibility(View.GONE);
		info.addView(plotHeader);

		plot = text(15.5f, TEXT_2, false);
		plot.setLineSpacing(0, 1.18f);
		plot.setMaxWidth(px(760));
		plot.setVisibility(View.GONE);
		info.addView(plot);

		director = text(14, ACCENT, false);
		director.setPadding(0, px(6), 0, 0);
		director.setVisibility(View.GONE);
		info.addView(director);

		note = text(13, TEXT_3, false);
		note.setPadding(0, px(12), 0, 0);
		note.setVisibility(View.GONE);
		info.addView(note);

		buttons = new LinearLayout(act);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.CENTER_VERTICAL);
		buttons.setPadding(0, px(18), 0, px(4));
		info.addView(buttons);

		// seasonRow and episodeList are only created for a series; for a movie they keep whatever
		// they held before.
		if (series)
		{
			info.addView(header(act.getString(R.string.details_seasons)));
			HorizontalScrollView sc = new HorizontalScrollView(act);
			sc.setHorizontalScrollBarEnabled(false);
			sc.setClipToPadding(false);
			seasonRow = new LinearLayout(act);
			seasonRow.setOrientation(LinearLayout.HORIZONTAL);
			seasonRow.setPadding(0, px(4), 0, px(4));
			sc.addView(seasonRow);
			info.addView(sc);

			info.addView(header(act.getString(R.string.details_episodes)));
			episodeList = new LinearLayout(act);
			episodeList.setOrientation(LinearLayout.VERTICAL);
			info.addView(episodeList);
		}

		castHeader = header(act.getString(R.string.details_cast_title));
		castHeader.setVisibility(View.GONE);
		info.addView(castHeader);
		castRow = new LinearLayout(act);
		castRow.setOrientation(LinearLayout.VERTICAL);
		info.addView(castRow);

		if (tv)
		{
			View hd = new View(act);
			hd.setBackgroundColor(0x401E2630);
			col.addView(hd, new LinearLayout.LayoutParams(-1, px(1)));
			LinearLayout hint = new LinearLayout(act);
			hint.setOrientation(LinearLayout.HORIZONTAL);
			hint.setGravity(Gravity.CENTER);
			hint.setPadding(0, px(8), 0, px(10));
			col.addView(hint, new LinearLayout.LayoutParams(-1, -2));
			hint.addView(hintKey("OK"));
			hint.addView(hintText(act.getString(R.string.details_hint_ok)));
			View hs = new View(act);
			hs.setBackgroundColor(0x553A4656);
			LinearLayout.LayoutParams hsp = new LinearLayout.LayoutParams(px(1), px(26));
			hsp.setMarginStart(px(26));
			hsp.setMarginEnd(px(26));
			hint.addView(hs, hsp);
			TextView bk = text(20, TEXT_2, false);
			bk.setText("\u21A9");
			hint.addView(bk);
			hint.addView(hintText(act.getString(R.string.details_hint_back)));
		}

		// Images are requested after the root is attached. The backdrop starts from the poster URL
		// and is replaced by a wide image if the metadata provides one.
		ViewGroup content = act.findViewById(android.R.id.content);
		content.addView(root, new FrameLayout.LayoutParams(-1, -1));
		loadImage(poster, posterUrl, false, posterW, posterH);
		loadImage(backdrop, posterUrl, true, 0, 0);
		updateMetaLine();
	}

	/**
	 * Results for an item other than the current itemId are dropped, so a late answer for an
	 * earlier item cannot fill a newer page. A result that fails the check leaves meta null and
	 * the spinner showing.
	 */
	private void onMeta(Meta m)
	{
		if (!isShowing() || m.id != itemId) return;
		meta = m;
		loading.setVisibility(View.GONE);

		if (m.loaded && !m.title.isEmpty()) // fill in the title when the catalog had none
			if ( title.getText() == null || title.getText().length() == 0 ) title.setText(m.title);

		// The backdrop prefers the backdrop image and falls back to the large cover.
		String hires = !m.backdrop.isEmpty() ? m.backdrop : m.coverBig;
		if (hires != null && !hires.isEmpty())
			loadImage(backdrop, hires, true, 0, 0);
		if (!m.poster.isEmpty())
			loadImage(poster, m.poster, false, poster.getLayoutParams().width, poster.getLayoutParams().height);

		if (!m.rating.isEmpty())
		{
			ratingValue.setText(m.rating);
			ratingRow.setVisibility(View.VISIBLE);
		}
		plot.setText(m.plot);
		plot.setVisibility(m.plot.isEmpty() ? View.GONE : View.VISIBLE);
		plotHeader.setVisibility(m.plot.isEmpty() ? View.GONE : View.VISIBLE);
		if (!m.director.isEmpty())
		{
			director.setText(act.getString(R.string.details_director, m.director));
			director.setVisibility(View.VISIBLE);
		}
		buildCast(m.cast);
		// The note is shown when the load failed or returned no details; the fields above it have
		// already been filled from whatever the result held.
		if (!m.loaded || !m.hasDetails())
		{
			note.setText(act.getString(R.string.details_unavailable));
			note.setVisibility(View.VISIBLE);
		}

		updateMetaLine();
		// The season is redrawn so episode rows pick up the episode numbers and plots now held in
		// meta.
		if (series) showSeason(shownSeason < 0 ? 0 : shownSeason, false);
	}

	/**
	 * Joins genres, year, age, runtime and season and episode counts with a bullet separator,
	 * skipping empty parts, and hides the line when nothing is left. For example, genre "Drama,
	 * Crime / Thriller | War" with year "2019" and age "16" gives "Drama  •  Crime  •  Thriller  •
	 * 2019  •  +16".
	 */
	private void updateMetaLine()
	{
		List<String> parts = new ArrayList<>();
		if (meta != null)
		{
			if (!meta.genre.isEmpty())
			{
				// at most the first three genre entries
				String[] genres = meta.genre.split("\\s*[,/|]\\s*");
				for (int i = 0; i < genres.length && i < 3; ++i)
					if (!genres[i].isEmpty())
						parts.add(genres[i]);
			}
			if (!meta.year.isEmpty()) parts.add(meta.year);
			if (!meta.age.isEmpty()) parts.add("+" + meta.age);
		}
		if (!series)
		{
			// The runtime comes from the watch history, so it appears only after the movie has
			// been played and more than one minute of duration was recorded.
			WatchEntry we = Global.getHistory(Global.MODE_MOVIE, itemId);
			if (we != null && we.duration > 60000) parts.add(runtime(we.duration));
		}
		if (series && show != null)
		{
			// Episodes are summed over the sub-categories when there are any, else taken from the
			// show's own channel list. The season count is shown only when there are two or more.
			int seasons = show.pCategories.size();
			int episodes = 0;
			if (seasons > 0)
			{
				for (Category c : show.pCategories) episodes += c.pChannels.size();
			}
			else episodes = show.pChannels.size();
			if (seasons > 1) parts.add(act.getString(R.string.details_seasons_n, seasons));
			if (episodes > 0) parts.add(act.getString(R.string.details_episodes_n, episodes));
		}
		StringBuilder sb = new StringBuilder();
		String sep = "  •  ";
		for (String p : parts)
		{
			if (p == null || p.isEmpty()) continue;
			if (sb.length() > 0) sb.append(sep);
			sb.append(p);
		}
		metaLine.setText(sb);
		metaLine.setVisibility(sb.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Rebuilds the button row from the watch history. A resumable entry gives Continue at its
	 * position plus Restart from 0; anything else gives a single Watch button. The primary button
	 * always takes focus.
	 */
	private void refreshMovieButtons()
	{
		buttons.removeAllViews();
		WatchEntry we = Global.getHistory(Global.MODE_MOVIE, itemId);
		TextView primary;
		if (we != null && we.isResumable())
		{
			final long at = we.resumeTime;
			primary = primaryButton(act.getString(R.string.details_continue_plain, fmt(at)),
				() -> host.detailsPlayMovie(at));
			buttons.addView(primary);
			buttons.addView(outlineButton(act.getString(R.string.details_restart),
				() -> host.detailsPlayMovie(0)));
		}
		else
		{
			primary = primaryButton(act.getString(R.string.details_watch_plain),
				() -> host.detailsPlayMovie(0));
			buttons.addView(primary);
		}
		addListButtons();
		primary.requestFocus();
	}

	/**
	 * The most recent history entry across all episodes, by timestamp, picks the primary button.
	 * If that episode is unfinished and past 5 seconds, the button continues it at the saved
	 * position.
	 */
	private void refreshSeriesButtons()
	{
		buttons.removeAllViews();
		List<List<Channel>> eps = seasonLists();

		TextView primary = null;
		// most recently watched episode, {season, index}
		int[] best = null;
		WatchEntry latest = null;
		for (int s = 0; s < eps.size(); ++s)
			for (int e = 0; e < eps.get(s).size(); ++e)
			{
				WatchEntry we = Global.getHistory(Global.MODE_SERIE, eps.get(s).get(e).id);
				if (we != null && (latest == null || we.timestamp > latest.timestamp))
				{
					best = new int[]{s, e};
					latest = we;
				}
			}
		// latest is non-null whenever best is, because both are set together.
		if (best != null && !latest.isFinished() && latest.resumeTime > 5000)
		{
			// an in-progress episode is most recent: continue it
			final int s = best[0], e = best[1];
			final long at = latest.resumeTime;
			primary = primaryButton(act.getString(R.string.details_continue_ep_plain,
				epLabel(s, e), fmt(at)), () -> host.detailsPlayEpisode(s, e, at));
		}
		else
		{
			int s = 0, e = 0;
			if (best != null)
			{
				// otherwise offer the episode after the last one watched, or the one not started
				s = best[0]; e = best[1] + (latest.isFinished() ? 1 : 0);
				if (e >= eps.get(s).size()) { s++; e = 0; }
				if (s >= eps.size()) { s = best[0]; e = best[1]; }
			}
			// With no watched episode the button plays the first episode of the first season; an
			// empty season yields no primary button.
			if (!eps.isEmpty() && !eps.get(s).isEmpty())
			{
				final int fs = s, fe = e;
				primary = primaryButton(act.getString(R.string.details_play_ep_plain, epLabel(s, e)),
					() -> host.detailsPlayEpisode(fs, fe, 0));
			}
		}
		if (primary != null) buttons.addView(primary);
		addListButtons();
		// With no primary button focus goes to My List, which is null in kids mode, and then
		// nothing is focused.
		if (primary != null) primary.requestFocus();
		else if (favBtn != null) favBtn.requestFocus();
	}

	/**
	 * Both fields are cleared first so callers see null when kids mode skips the buttons. Each
	 * click lambda reads its field when clicked and relabels the button from the toggle's return
	 * value.
	 */
	private void addListButtons()
	{
		favBtn = null;
		kidsBtn = null;
		if (KidsMode.isOn()) return; // no editing while kids mode is on
		favBtn = outlineButton(favText(host.detailsIsFav()),
			() -> favBtn.setText(favText(host.detailsToggleFav())));
		buttons.addView(favBtn);
		// The kids-list button only appears when a kids PIN exists.
		if (KidsMode.hasPin())
		{
			kidsBtn = outlineButton(kidsText(host.detailsIsKids()),
				() -> kidsBtn.setText(kidsText(host.detailsToggleKids())));
			buttons.addView(kidsBtn);
		}
	}

	private String favText(boolean in) { return act.getString(in ? R.string.details_mylist_on : R.string.details_mylist_add); }
	private String kidsText(boolean in) { return act.getString(in ? R.string.kids_in_list : R.string.kids_add_item); }

	/**
	 * Returns one episode list per sub-category. A show with no sub-categories is treated as a
	 * single season made of its own channels, and a null show gives an empty list. The inner lists
	 * are the category's own lists, not copies.
	 */
	private List<List<Channel>> seasonLists()
	{
		List<List<Channel>> out = new ArrayList<>();
		if (show == null) return out;
		if (!show.pCategories.isEmpty())
		{
			for (Category sub : show.pCategories) out.add(sub.pChannels);
		}
		else if (!show.pChannels.isEmpty())
			out.add(show.pChannels);
		return out;
	}

	private void buildSeasons()
	{
		seasonRow.removeAllViews();
		List<List<Channel>> eps = seasonLists();
		// At least one chip is made, so a show without sub-categories still gets one chip named
		// from the numbered season string.
		int n = Math.max(1, show.pCategories.size());
		for (int i = 0; i < n; ++i)
		{
			final int idx = i;
			String name = !show.pCategories.isEmpty() && show.pCategories.get(i).title != null
				? show.pCategories.get(i).title : act.getString(R.string.season_n_plain, i + 1);
			TextView chip = seasonChip(name, () ->
			{
				showSeason(idx, false);
				if (episodeList.getChildCount() > 0)
					episodeList.getChildAt(0).requestFocus();
			});
			// Focusing a chip previews its season, and keeps the focus scale set by finishButton.
			// The guard avoids rebuilding the season already shown, which would drop the focused row.
			final View.OnFocusChangeListener scale = chip.getOnFocusChangeListener();
			chip.setOnFocusChangeListener((v, f) ->
			{
				scale.onFocusChange(v, f);
				if (f && shownSeason != idx) showSeason(idx, false);
			});
			seasonRow.addView(chip);
		}
		// open the season of the most recently watched episode
		int open = 0;
		long latest = -1;
		for (int s = 0; s < eps.size(); ++s)
			for (Channel c : eps.get(s))
			{
				WatchEntry we = Global.getHistory(Global.MODE_SERIE, c.id);
				if (we != null && we.timestamp > latest)
				{
					latest = we.timestamp;
					open = s;
				}
			}
		showSeason(open, false);
	}

	/**
	 * An out-of-range season clears the episode list and leaves shownSeason and the chip selection
	 * unchanged.
	 */
	private void showSeason(int season, boolean focusFirst)
	{
		List<List<Channel>> eps = seasonLists();
		if (episodeList == null || season < 0 || season >= eps.size())
		{
			if (episodeList != null) episodeList.removeAllViews();
			return;
		}

		View cur = act.getCurrentFocus();
		int curIdx = -1;

		// The focused row index is only remembered when the same season is being rebuilt and focus
		// is on one of its rows, since removing the rows would otherwise drop focus.
		if (shownSeason == season && cur != null && cur.getParent() == episodeList)
		{
			curIdx = episodeList.indexOfChild(cur); 
		}

		shownSeason = season;

		// The selected state marks the chip of the shown season; stateBg gives selectable chips a
		// red look for it.
		for (int i = 0; i < seasonRow.getChildCount(); ++i)
			seasonRow.getChildAt(i).setSelected(i == season);

		episodeList.removeAllViews();
		List<Channel> list = eps.get(season);
		for (int i = 0; i < list.size(); ++i)
			episodeList.addView(episodeRow(season, i, list.get(i)));

		// Keep focus on the same row index when the shown season is rebuilt.
		if (curIdx >= 0 && curIdx < episodeList.getChildCount()) episodeList.getChildAt(curIdx).requestFocus();
		else if (focusFirst && episodeList.getChildCount() > 0) episodeList.getChildAt(0).requestFocus();
	}

	/**
	 * Builds one focusable episode row: a two-digit number, the title, an optional plot, a
	 * progress bar, a state mark and a play arrow. The number comes from metadata when it is
	 * positive, else from the title, else from the position; index 6 with no match shows "07".
	 */
	private View episodeRow(int season, int idx, Channel ch)
	{
		Meta.Episode em = meta != null ? meta.episodes.get(ch.id) : null;
		int enr = em != null && em.episode > 0 ? em.episode : epNumberFromTitle(ch.title, idx + 1);
		WatchEntry we = Global.getHistory(Global.MODE_SERIE, ch.id);

		LinearLayout r = new LinearLayout(act);
		r.setOrientation(LinearLayout.HORIZONTAL);
		r.setGravity(Gravity.CENTER_VERTICAL);
		r.setPadding(px(16), px(12), px(16), px(12));
		r.setFocusable(true);
		r.setClickable(true);
		r.setBackground(stateBg(CARD, Color.TRANSPARENT, 12, true));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		lp.topMargin = px(6);
		r.setLayoutParams(lp);

		TextView num = text(22, ACCENT, true);
		num.setText(String.format(Locale.US, "%02d", enr));
		num.setMinWidth(px(52));
		r.addView(num);

		LinearLayout body = new LinearLayout(act);
		body.setOrientation(LinearLayout.VERTICAL);
		r.addView(body, new LinearLayout.LayoutParams(0, -2, 1));

		TextView name = text(17, TEXT, true);
		name.setSingleLine(true);
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setText(ch.title != null ? ch.title : "");
		body.addView(name);

		if (em != null && !em.plot.isEmpty())
		{
			TextView desc = text(14, TEXT_3, false);
			desc.setMaxLines(2);
			desc.setEllipsize(TextUtils.TruncateAt.END);
			desc.setText(em.plot);
			body.addView(desc);
		}

		// progress bar + state + play arrow
		if (we != null && we.duration > 0)
		{
			ProgressBar pb = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
			pb.setMax(100);
			pb.setProgress(we.isFinished() ? 100 : we.progressPercent());
			pb.setProgressTintList(ColorStateList.valueOf(we.isFinished() ? 0xFF4CAF50 : RED));
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(px(220), px(3));
			bp.topMargin = px(6);
			body.addView(pb, bp);
		}
		TextView state = text(14, we != null && we.isFinished() ? 0xFF4CAF50 : TEXT_2, false);
		if (we != null && we.isFinished()) state.setText("\u2713");
		else if (we != null && we.resumeTime > 5000) state.setText(fmt(we.resumeTime));
		state.setPadding(px(12), 0, px(4), 0);
		r.addView(state);
		TextView play = text(18, TEXT_2, false);
		play.setText("\u25B6");
		r.addView(play);

		// Positions of 5 seconds or less, and finished episodes, start from 0; this matches the
		// threshold used for the state text and the series Continue button.
		final long resume = we != null && !we.isFinished() && we.resumeTime > 5000 ? we.resumeTime : 0;
		r.setOnClickListener(v -> host.detailsPlayEpisode(season, idx, resume));
		return r;
	}

	/**
	 * Splits the cast on commas, slashes and bars with their surrounding spaces, drops empty
	 * names, and joins at most ten names into one text block. The header is visible only when at
	 * least one name was kept.
	 */
	private void buildCast(String cast)
	{
		castRow.removeAllViews();
		if (cast == null || cast.trim().isEmpty())
		{
			castHeader.setVisibility(View.GONE);
			return;
		}
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (String piece : cast.split("\\s*[,،/|]\\s*"))
		{
			String nm = piece.trim();
			if (nm.isEmpty()) continue;
			if (sb.length() > 0) sb.append("   •   ");
			sb.append(nm);
			if (++n >= 10) break;
		}
		TextView t = text(16, TEXT_2, false);
		t.setLineSpacing(0, 1.25f);
		t.setMaxWidth(px(860));
		t.setText(sb);
		castRow.addView(t);
		castHeader.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Builds a label such as "S2 E5". The season and episode come from metadata when they are
	 * positive, else from the position and the title. For a title "Show S02E05" with no metadata,
	 * the season is parsed as 2 and the episode as 5.
	 */
	private String epLabel(int s, int i)
	{
		List<List<Channel>> eps = seasonLists();
		if (s >= eps.size() || i >= eps.get(s).size()) return "";
		Channel ch = eps.get(s).get(i);
		Meta.Episode em = meta != null ? meta.episodes.get(ch.id) : null;
		int snr = em != null && em.season > 0 ? em.season : s + 1;
		int enr = em != null && em.episode > 0 ? em.episode : epNumberFromTitle(ch.title, i + 1);
		if (em == null && ch.title != null) // season from an "S02E05"-style title
		{
			Matcher mm = SEASON_EP.matcher(ch.title);
			if (mm.find()) snr = Integer.parseInt(mm.group(1));
		}
		return "S" + snr + " E" + enr;
	}

	/**
	 * Matches an S, one to three season digits, optional spaces, E or X, and one to four episode
	 * digits, ignoring case, so "s1x03" and "S02 E05" both match.
	 */
	private static final Pattern SEASON_EP = Pattern.compile("(?i)s(\\d{1,3})\\s*[ex](\\d{1,4})");

	/**
	 * The last match in the title wins, so "S01E01 S01E02" gives 2. A result of 0 or no match
	 * returns the fallback.
	 */
	private static int epNumberFromTitle(String t, int fallback)
	{
		if (t != null)
		{
			Matcher m = SEASON_EP.matcher(t);
			int found = -1;
			while (m.find()) found = Integer.parseInt(m.group(2));
			if (found > 0) return found;
		}
		return fallback;
	}

	/**
	 * Whole minutes, truncated: 5,400,000 ms is 90 minutes and uses the hours-and-minutes string
	 * with 1 and 30; under an hour it uses the minutes-only string.
	 */
	private String runtime(long ms)
	{
		long m = ms / 60000;
		return m >= 60 ? act.getString(R.string.details_runtime_hm, m / 60, m % 60) : act.getString(R.string.details_runtime_m, m);
	}

	private String posterFor(Channel ch)
	{
		return ch.iconUrl != null && !ch.iconUrl.isEmpty() ? ch.iconUrl
			: Global.SERVER_URL + "/logo/vod/" + ch.id + ".jpg";
	}

	/**
	 * Wide images are sized from the screen width, capped at 1280 px, at 16:9, so a 1920 px screen
	 * requests 1280 by 720. The size is clamped to at least 1 px, and any exception is swallowed,
	 * leaving the target's current image in place.
	 */
	private void loadImage(final ImageView target, final String url, final boolean wide, int w, int h)
	{
		if (url == null || url.isEmpty()) return;
		try
		{
			if (wide)
			{
				w = Math.min(screenW, 1280);
				h = (int) (w * 9f / 16f);
			}
			Glide.with(act).load(MetaRepository.sized(url, wide, screenW))
				.override(Math.max(1, w), Math.max(1, h)).centerCrop().into(target);
		}
		catch (Exception ignored) {}
	}

	private TextView text(float sp, int color, boolean bold)
	{
		TextView t = new TextView(act);
		t.setTextSize(sp);
		t.setTextColor(color);
		if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		return t;
	}

	private TextView header(String label)
	{
		TextView t = text(19, TEXT, true);
		t.setText(label);
		t.setPadding(0, px(18), 0, px(6));
		return t;
	}

	/**
	 * Focused and pressed both use the brighter gradient with a white border. Because a
	 * StateListDrawable uses the first state that matches, the empty state must stay last.
	 */
	private TextView primaryButton(String label, Runnable action)
	{
		TextView b = text(18, TEXT, true);
		b.setText("\u25B6   " + label);
		b.setGravity(Gravity.CENTER);
		b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		b.setSingleLine(true);
		b.setPadding(px(28), px(14), px(28), px(14));
		b.setMinWidth(px(230));
		b.setFocusable(true);
		b.setClickable(true);
		GradientDrawable n = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{RED, RED_DARK});
		n.setCornerRadius(px(14));
		GradientDrawable f = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
			new int[]{0xFFFF5A52, RED});
		f.setCornerRadius(px(14));
		f.setStroke(px(3), TEXT);
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[]{android.R.attr.state_focused}, f);
		sld.addState(new int[]{android.R.attr.state_pressed}, f);
		sld.addState(new int[]{}, n);
		b.setBackground(sld);
		b.setElevation(px(6));
		finishButton(b, action);
		return b;
	}

	private TextView outlineButton(String label, Runnable action)
	{
		TextView b = text(17, TEXT, true);
		b.setText(label);
		b.setGravity(Gravity.CENTER);
		b.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		b.setSingleLine(true);
		b.setPadding(px(24), px(14), px(24), px(14));
		b.setFocusable(true);
		b.setClickable(true);
		b.setBackground(stateBg(0xB3121820, 0xFF3A4A5C, 14, false));
		finishButton(b, action);
		return b;
	}

	private TextView seasonChip(String label, Runnable action)
	{
		TextView c = text(16, TEXT, true);
		c.setText("\uD83C\uDF9E  " + label + "   " + (isRtl() ? "\u2039" : "\u203A"));
		c.setSingleLine(true);
		c.setPadding(px(20), px(12), px(20), px(12));
		c.setFocusable(true);
		c.setClickable(true);
		c.setBackground(stateBg(0xB3121820, 0xFF3A4A5C, 10, true));
		finishButton(c, action);
		return c;
	}

	/**
	 * Gives every button the same end margin, click action and a 4% scale-up on focus.
	 * buildSeasons reads this focus listener back and wraps it, so it must be set here before the
	 * chip is returned.
	 */
	private void finishButton(TextView b, final Runnable action)
	{
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.setMarginEnd(px(14));
		b.setLayoutParams(lp);
		b.setOnClickListener(v -> action.run());
		b.setOnFocusChangeListener((v, f) -> v.animate().scaleX(f ? 1.04f : 1f)
			.scaleY(f ? 1.04f : 1f).setDuration(110).start());
		tapClicks(b);
	}

	/**
	 * The listener takes every touch and clicks on any release, wherever the finger moved, so the
	 * view's own touch handling never runs.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private static void tapClicks(View v)
	{
		v.setOnTouchListener((view, e) ->
		{
			if (e.getAction() == MotionEvent.ACTION_UP) view.performClick();
			return true;
		});
	}

	/**
	 * The stroke is applied only when the stroke colour's alpha byte is non-zero, so
	 * Color.TRANSPARENT gives no border. Focused and pressed are listed before selected, so a
	 * focused selected chip shows the focus look.
	 */
	private StateListDrawable stateBg(int normal, int stroke, int radius, boolean selectable)
	{
		GradientDrawable n = new GradientDrawable();
		n.setColor(normal);
		n.setCornerRadius(px(radius));
		if (stroke >>> 24 != 0) n.setStroke(px(1.5f), stroke);
		GradientDrawable sel = new GradientDrawable();
		sel.setColor(0x66B71C1C);
		sel.setCornerRadius(px(radius));
		sel.setStroke(px(2), RED);
		GradientDrawable fo = new GradientDrawable();
		fo.setColor(selectable ? 0x99B71C1C : 0xFF26313E);
		fo.setCornerRadius(px(radius));
		fo.setStroke(px(3), TEXT);
		StateListDrawable s = new StateListDrawable();
		s.addState(new int[]{android.R.attr.state_focused}, fo);
		s.addState(new int[]{android.R.attr.state_pressed}, fo);
		if (selectable) s.addState(new int[]{android.R.attr.state_selected}, sel);
		s.addState(new int[]{}, n);
		return s;
	}

	private TextView hintKey(String label)
	{
		TextView k = text(12, TEXT, true);
		k.setText(label);
		k.setGravity(Gravity.CENTER);
		k.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setStroke(px(1.5f), 0xCCFFFFFF);
		k.setBackground(d);
		k.setLayoutParams(new LinearLayout.LayoutParams(px(34), px(34)));
		return k;
	}

	private TextView hintText(String label)
	{
		TextView t = text(16, TEXT_2, false);
		t.setText(label);
		t.setPadding(px(12), 0, 0, 0);
		return t;
	}

	/**
	 * Formats a position as minutes and seconds, adding hours from one hour on: 65,000 ms gives
	 * "01:05" and 3,725,000 ms gives "1:02:05".
	 */
	private static String fmt(long ms)
	{
		long s = ms / 1000;
		return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
			: String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
	}

	private boolean isRtl()
	{
		return act.getWindow().getDecorView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}

	/**
	 * Rounds to the nearest pixel for positive values: 1.5 dp at density 1.75 is 2.625, plus 0.5
	 * is 3.125, truncated to 3.
	 */
	private int px(float dpVal) { return (int) (dpVal * dp + 0.5f); }

}
