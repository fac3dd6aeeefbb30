/*
 * Loads stations on a background thread by trying radio-browser API hosts in turn and running
 * every search query against the first host that answers. It merges the results by uuid and shows
 * them in a list that the search box filters as the user types. Picking a row hands the stream URL
 * to a single ExoPlayer, whose listener keeps the bar text and play/pause label in step; the bar
 * button and the media keys reach the same toggle. The lists all and shown, the current station
 * and the chosen host are shared by the loader, the filter, the adapter and playback, and all but
 * the host are touched only on the UI thread.
 */
package com.valterel.code;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.bumptech.glide.Glide;
import com.valterel.iptv.R;
import com.valterel.util.LocaleHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen listing Quran radio stations found on radio-browser.info, with a search box
 * and a player bar for the station that is playing.
 */
public class QuranActivity extends Activity {

    /**
     * Each pair is a radio-browser search field and its value; fetchStations runs them in order
     * against one host and drops stations that an earlier query already returned.
     */
    private static final String[][] QUERIES = {
            {"tag", "quran"},
            {"tag", "\u0642\u0631\u0622\u0646"},
            {"tag", "\u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645"},
            {"name", "quran"},
            {"name", "\u0642\u0631\u0622\u0646"},
            {"name", "koran"},
    };

    /**
     * User-Agent sent both on API calls in httpGet and on stream requests through the ExoPlayer
     * HTTP factory.
     */
    private static final String UA = "Onex/1.0";

    /**
     * One parsed API entry; parse sets each string field from optString with an empty default, and
     * name is trimmed.
     */
    static final class Station {
        String uuid;
        String name;
        String url;
        String favicon;
        String country;
        String codec;
        int bitrate;
        int clicks;
        /**
         * True when the API flags HLS or the URL contains .m3u8; play then forces the HLS MIME
         * type.
         */
        boolean hls;
    }

    /**
     * Full merged result of the last successful load, sorted by click count in descending order.
     */
    private final List<Station> all = new ArrayList<Station>();
    /**
     * Subset of all that matches the search text; the adapter and the item click both index into
     * it, so it must only change together with notifyDataSetChanged.
     */
    private final List<Station> shown = new ArrayList<Station>();
    private StationAdapter adapter;
    private ListView list;
    private ProgressBar loading;
    private TextView message;
    private EditText search;
    private View bar;
    private TextView barName;
    private TextView barStatus;
    private ImageView barIcon;
    private Button playPause;
    private ExoPlayer player;
    /**
     * Station last passed to play; while it is null, togglePause and updateBar do nothing.
     */
    private Station current;
    /**
     * Host that served the last successful load; it is written on the loader thread and read on
     * the UI thread by play, hence volatile. It stays null until a load succeeds, and play reports
     * no click while it is null.
     */
    private volatile String apiHost;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this screen is open, so it does not sleep during long
        // playback with no input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_quran);
        list = findViewById(R.id.qList);
        loading = findViewById(R.id.qLoading);
        message = findViewById(R.id.qMessage);
        bar = findViewById(R.id.qBar);
        barName = findViewById(R.id.qBarName);
        barStatus = findViewById(R.id.qBarStatus);
        barIcon = findViewById(R.id.qBarIcon);
        playPause = findViewById(R.id.qPlayPause);
        search = findViewById(R.id.qSearch);
        adapter = new StationAdapter();
        list.setAdapter(adapter);
        // The position indexes shown, not all, so a filtered list never pairs a row with the wrong
        // station.
        list.setOnItemClickListener((parent, view, position, id) -> play(shown.get(position)));
        playPause.setOnClickListener(v -> togglePause());
        // The message view doubles as a retry button after a failed load; showMessage gives it
        // focus so a D-pad OK press reaches it.
        message.setOnClickListener(v -> load());
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                applyFilter();
            }
        });
        // The keyboard's action key moves the D-pad focus into the results list.
        search.setOnEditorActionListener((view, actionId, event) -> {
            if (!shown.isEmpty()) {
                list.requestFocus();
            }
            // Returning false lets the default editor action handling run as well.
            return false;
        });

        // Stream requests use the same User-Agent and follow redirects that switch between http
        // and https.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(UA)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(20000);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(httpFactory))
                .build();
        // Speech content type, with handleAudioFocus set to true so the player requests and gives
        // up audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(), true);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                updateBar();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateBar();
            }

            // updateBar returns early while the player holds an error, so this text stays until
            // togglePause calls play again.
            @Override
            public void onPlayerError(PlaybackException error) {
                barStatus.setText(R.string.quran_play_error);
                barStatus.setTextColor(0xFFFF6B6B);
                playPause.setText("\u25B6");
            }
        });

        // The first load starts at once; later ones come only from tapping the message.
        load();
    }

    /**
     * Network work runs on a named thread; any exception, including every host failing, yields
     * null and the error message. The UI step is skipped if the activity is finishing or
     * destroyed, since its views and player may already be gone.
     */
    private void load() {
        loading.setVisibility(View.VISIBLE);
        message.setVisibility(View.GONE);
        new Thread(() -> {
            List<Station> loaded = null;
            try {
                loaded = fetchStations();
            } catch (Exception ignored) {
                loaded = null;
            }
            final List<Station> result = loaded;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                loading.setVisibility(View.GONE);
                if (result == null) {
                    showMessage(getString(R.string.quran_error));
                } else {
                    all.clear();
                    all.addAll(result);
                    // Re-applies the current search text to the new list and refreshes the
                    // adapter.
                    applyFilter();
                    list.requestFocus();
                }
            });
        }, "quran-load").start();
    }

    /**
     * Builds the ordered host list that fetchStations tries: resolves the shared name, shuffles
     * the addresses, and maps each back to a host name, keeping only names under the api domain.
     * The LinkedHashSet keeps that order and drops repeats, so if a lookup already gave de1, the
     * later fallback add of de1 is ignored. If DNS fails entirely, the list is just the two
     * fallbacks.
     */
    private List<String> servers() {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        try {
            InetAddress[] addrs = InetAddress.getAllByName("all.api.radio-browser.info");
            List<InetAddress> shuffled = new ArrayList<InetAddress>();
            Collections.addAll(shuffled, addrs);
            Collections.shuffle(shuffled);
            for (InetAddress a : shuffled) {
                // getCanonicalHostName does a reverse lookup and returns the address text when
                // that fails, which the suffix check then rejects.
                String host = a.getCanonicalHostName();
                if (host != null && host.endsWith(".api.radio-browser.info")) {
                    out.add(host);
                }
            }
        } catch (Exception ignored) {
        }
        out.add("all.api.radio-browser.info");
        out.add("de1.api.radio-browser.info");
        return new ArrayList<String>(out);
    }

    /**
     * Tries each host in order; a host counts only if every query succeeds, otherwise its partial
     * results are dropped and the next host is tried. Duplicates keep the first copy seen, then
     * the list is sorted by clicks, highest first: 50, 900, 120 become 900, 120, 50. If every host
     * fails, the last exception is thrown.
     */
    private List<Station> fetchStations() throws Exception {
        Exception last = null;
        for (String host : servers()) {
            try {
                Map<String, Station> unique = new LinkedHashMap<String, Station>();
                for (String[] q : QUERIES) {
                    String url = "https://" + host + "/json/stations/search?"
                            + q[0] + "=" + URLEncoder.encode(q[1], "UTF-8")
                            + "&hidebroken=true&order=clickcount&reverse=true&limit=300";
                    JSONArray arr = new JSONArray(httpGet(url));
                    for (int i = 0; i < arr.length(); i++) {
                        Station s = parse(arr.getJSONObject(i));
                        if (s != null && !unique.containsKey(s.uuid)) {
                            unique.put(s.uuid, s);
                        }
                    }
                }
                // Remembered so play can report clicks to the same host.
                apiHost = host;
                ArrayList<Station> stations = new ArrayList<Station>(unique.values());
                Collections.sort(stations, (a, b) -> Integer.compare(b.clicks, a.clicks));
                return stations;
            } catch (Exception e) {
                last = e;
            }
        }
        throw last != null ? last : new Exception("no server");
    }

    /**
     * Prefers url_resolved and falls back to url; an entry with no URL or no uuid returns null,
     * and the caller skips it.
     */
    private static Station parse(JSONObject o) {
        String url = o.optString("url_resolved", "");
        if (url.isEmpty()) {
            url = o.optString("url", "");
        }
        String uuid = o.optString("stationuuid", "");
        if (url.isEmpty() || uuid.isEmpty()) {
            return null;
        }
        Station s = new Station();
        s.uuid = uuid;
        s.name = o.optString("name", "").trim();
        s.url = url;
        s.favicon = o.optString("favicon", "");
        s.country = o.optString("country", "");
        s.codec = o.optString("codec", "");
        s.bitrate = o.optInt("bitrate", 0);
        s.clicks = o.optInt("clickcount", 0);
        // The extension check is case-insensitive, so .M3U8 also matches.
        s.hls = o.optInt("hls", 0) == 1 || url.toLowerCase(Locale.ROOT).contains(".m3u8");
        return s;
    }

    /**
     * Blocking GET used for both API queries and click reports, so it must run off the UI thread.
     * Any status other than 200 throws, and the body is decoded as UTF-8.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestProperty("User-Agent", UA);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != 200) {
                throw new Exception("HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                bo.write(buf, 0, n);
            }
            return bo.toString("UTF-8");
        } finally {
            // Runs both on success and when the status check throws.
            conn.disconnect();
        }
    }

    /**
     * Matches the trimmed, lower-cased query as a substring of name or country; an empty query
     * keeps everything. The no-match message appears only when the loaded list is non-empty, so an
     * empty server result shows an empty list without it.
     */
    private void applyFilter() {
        String q = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        shown.clear();
        for (Station s : all) {
            if (q.isEmpty()
                    || s.name.toLowerCase(Locale.ROOT).contains(q)
                    || s.country.toLowerCase(Locale.ROOT).contains(q)) {
                shown.add(s);
            }
        }
        adapter.notifyDataSetChanged();
        if (shown.isEmpty() && !all.isEmpty()) {
            showMessage(getString(R.string.quran_empty));
        } else {
            message.setVisibility(View.GONE);
        }
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        message.requestFocus();
    }

    /**
     * Replaces whatever was playing with the new item and starts it at once.
     */
    private void play(Station s) {
        current = s;
        MediaItem.Builder b = new MediaItem.Builder().setUri(s.url);
        // Setting the MIME type makes the media source factory choose HLS even when the URL has no
        // .m3u8 extension.
        if (s.hls) {
            b.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        player.setMediaItem(b.build());
        player.prepare();
        player.play();
        bar.setVisibility(View.VISIBLE);
        barName.setText(s.name);
        loadIcon(barIcon, s.favicon);
        updateBar();
        // Redraws the rows so the previous station loses its marker and this one gains it.
        adapter.notifyDataSetChanged();
        // Report the click to radio-browser for the station's click count.
        final String host = apiHost;
        final String uuid = s.uuid;
        // Fire-and-forget on its own thread; failures are ignored.
        if (host != null) {
            new Thread(() -> {
                try {
                    httpGet("https://" + host + "/json/url/" + uuid);
                } catch (Exception ignored) {
                }
            }, "quran-click").start();
        }
    }

    /**
     * After an error, or once the player is idle or its stream ended, the item is rebuilt through
     * play. Otherwise flipping playWhenReady pauses or resumes, and the listener then calls
     * updateBar.
     */
    private void togglePause() {
        if (current == null) {
            return; // nothing chosen yet
        }
        if (needsRebuild()) {
            play(current);
        } else {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    /** An error, an idle player or a stream that ended: only play can start the station again. */
    private boolean needsRebuild() {
        return player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_IDLE
                || player.getPlaybackState() == Player.STATE_ENDED;
    }

    /**
     * Returns early after an error so the text from onPlayerError is not overwritten. For example,
     * playWhenReady true while buffering shows the buffering string, and once the player is ready
     * it shows live.
     */
    private void updateBar() {
        if (current == null || player.getPlayerError() != null) {
            return;
        }
        barStatus.setTextColor(0xFF00E5A0);
        int state = player.getPlaybackState();
        // A stream the server ended plays no more: it shows as paused until play rebuilds it.
        if (!player.getPlayWhenReady() || state == Player.STATE_ENDED) {
            barStatus.setText(R.string.quran_paused);
            playPause.setText("\u25B6");
        } else {
            barStatus.setText(state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
                    ? R.string.quran_buffering : R.string.quran_live);
            playPause.setText("\u275A\u275A");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The media play/pause keys act on audio from anywhere on this screen: play/pause toggles,
        // play only starts and pause only pauses.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // As togglePause: it pauses only a playing player that needs no rebuild.
            boolean pauses = player.getPlayWhenReady() && !needsRebuild();
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE && pauses
                    || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY && !pauses) togglePause();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player; the isDestroyed check in load keeps late results from touching
        // views after this.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * An empty favicon uses the launcher icon directly; otherwise Glide shows that icon while
     * loading and on failure.
     */
    private void loadIcon(ImageView view, String url) {
        if (url == null || url.isEmpty()) {
            view.setImageResource(R.mipmap.ic_launcher);
            return;
        }
        Glide.with(this).load(url)
                .placeholder(R.mipmap.ic_launcher)
                .error(R.mipmap.ic_launcher)
                .into(view);
    }

    /**
     * Backs the list with shown; item ids are positions, so they change whenever the filter
     * changes.
     */
    private final class StationAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when one is given, so every field below must be set on each call
            // to clear values left over from another station.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(QuranActivity.this).inflate(R.layout.item_quran_station, parent, false);
            }
            Station s = shown.get(position);
            ((TextView) row.findViewById(R.id.qName)).setText(s.name);
            // Joins country, codec and bitrate with a separator, adding each separator only after
            // non-empty text. For example, Egypt, MP3 and 128 give Egypt, separator, MP3,
            // separator, 128 kbps.
            StringBuilder meta = new StringBuilder(s.country);
            if (!s.codec.isEmpty()) {
                meta.append(meta.length() > 0 ? "  \u2022  " : "").append(s.codec);
            }
            if (s.bitrate > 0) {
                meta.append(meta.length() > 0 ? "  \u2022  " : "").append(s.bitrate).append(" kbps");
            }
            ((TextView) row.findViewById(R.id.qMeta)).setText(meta);
            // Compares by uuid, marking the playing station's row as activated and showing its
            // now-playing view.
            boolean playingThis = current != null && current.uuid.equals(s.uuid);
            row.setActivated(playingThis);
            View now = row.findViewById(R.id.qNow);
            now.setVisibility(playingThis ? View.VISIBLE : View.GONE);
            loadIcon(row.findViewById(R.id.qIcon), s.favicon);
            return row;
        }
    }
}
