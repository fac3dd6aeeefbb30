/*
 * Runs the login screen, which signs in either with an activation code or with a username and
 * password, and then opens the home screen that matches the current settings. On start it reads
 * saved credentials from the "user_info" preferences; if there are any, it either opens a recent
 * cached catalog or logs in again automatically. Both login paths work on a background thread and
 * report through shared Global fields such as status, msg and the live, movie and series lists.
 * They then post back to the main thread, which either moves on or re-enables the form. A device
 * address, shown under the form and kept in Global.mac, is chosen once and then reused from
 * preferences.
 */
package com.valterel.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.EpisodeStore;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.model.QualityGroups;
import com.valterel.netutil.CatalogCache;
import com.valterel.netutil.CodeLogin;
import com.valterel.netutil.V6Api;
import com.valterel.remote.RemoteServer;
import com.valterel.util.LocaleHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    private TextView  loginMessage;
    private EditText  loginCode;
    private Button    loginButton;
    private ProgressBar loginLoad;
    private TextView  tvMacAddress;

    private EditText  loginUser, loginPass;
    private TextView  tabCode, tabXtream;
    private View      paneCode, paneXtream;
    /**
     * Chosen tab; submit() reads it to decide which login path runs, and selectMode() keeps it in
     * step with the visible pane.
     */
    private int       uiMode = Global.LOGIN_CODE;

    /**
     * A single worker runs login requests one after another, so a second submit queues behind the
     * first instead of running beside it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Background work posts its UI updates here, because views may only be touched on the main
     * thread.
     */
    private final Handler         handler  = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context before the activity uses it, so every getString call in this
        // class reads resources through LocaleHelper's context.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    private void nextActivity() {
        // A fresh login has just filled the lists, so the old saved catalog is dropped here;
        // openFromCache skips this step because it opens that saved catalog itself.
        CatalogCache.clear(getApplicationContext());
        Intent intent = new Intent(this, homeActivityClass());
        forwardResumeExtras(intent);
        startActivity(intent);
        finish();
    }

    /**
     * Passes on the resume request that started this screen. A history resume wins over a VOD id.
     * A VOD id is passed only when it is above zero and always forces movie mode; with neither
     * present, no extras are added.
     */
    private void forwardResumeExtras(Intent intent) {
        if (getIntent().getBooleanExtra("INITIAL_HISTORY", false)) {
            intent.putExtra("INITIAL_MODE", getIntent().getIntExtra("INITIAL_MODE", 0));
            intent.putExtra("INITIAL_HISTORY", true);
            intent.putExtra("INITIAL_HISTORY_CHN_ID",
                    getIntent().getIntExtra("INITIAL_HISTORY_CHN_ID", -1));
        } else if (getIntent().getIntExtra("INITIAL_VOD_ID", -1) > 0) {
            intent.putExtra("INITIAL_MODE", Global.MODE_MOVIE);
            intent.putExtra("INITIAL_VOD_ID", getIntent().getIntExtra("INITIAL_VOD_ID", -1));
        }
    }

    private Class<? extends Activity> homeActivityClass() {
        // Kids mode is checked first, so it overrides the chosen theme.
        if (KidsMode.isOn())                      return KidsHomeActivity.class;
        if (Global.THEME_MODERN.equals(Global.getHomeTheme())) return HomeActivityV2.class;
        return HomeActivity.class;
    }

    private void openFromCache() {
        // Marks the lists as loaded from cache rather than fetched, unlike both login paths, which
        // set this to true.
        Global.catalogFetchedFresh = false;
        // Only user-mode logins need the bulk preload here. The cache age is passed along so the
        // catalog saved afterwards keeps its original fetch time.
        if (Global.isUserMode()) preloadXtreamContent(CatalogCache.ageMs(this));
        Intent intent = new Intent(this, homeActivityClass());
        forwardResumeExtras(intent);
        startActivity(intent);
        finish();
    }

    void doConnect() {
        // An empty or whitespace-only code stops here with a message and starts no work.
        final String code = loginCode.getText().toString().trim();
        if (code.isEmpty()) {
            loginMessage.setText(getString(R.string.activate_code_empty));
            return;
        }
        Global.code = code;
        // Only the button and code field are disabled here; the user-mode fields keep their state.
        loginButton.setEnabled(false);
        loginCode.setEnabled(false);
        showLoading(true);
        loginMessage.setText(getString(R.string.activating));

        executor.execute(() -> {
            // Starts as failure so that every path that does not reach status 1 below shows the
            // error form.
            Global.status = -1;
            try {
                final String url = Global.loginUrl();
                // Reports downloaded size in MiB
                final CodeLogin.Progress progress = pct ->
                        handler.post(() -> loginMessage.setText(String.format(
                                Locale.US, getString(R.string.login_progress), pct / (float) 0x100000)));
                CodeLogin.Result r = null;
                IOException lastErr = null;
                // Up to two attempts against the same URL
                for (int attempt = 0; attempt < 2 && r == null; attempt++) {
                    try {
                        r = CodeLogin.fetch(url, getFilesDir(), progress);
                    } catch (IOException e) {
                        lastErr = e;
                    }
                }
                // Both attempts threw; a timeout on the last attempt gets the slow-connection
                // message, and any other I/O error gets the dropped-connection message.
                if (r == null) {
                    Global.msg = lastErr instanceof SocketTimeoutException
                            ? getString(R.string.login_slow)
                            : getString(R.string.login_dropped);
                } else {
                    Global.status = r.status;
                    Global.msg    = r.msg;
                    if (Global.status == 1) {
                        try {
                            // The episode data must be stored before status 1 is accepted. If
                            // storing fails, it is discarded, status goes back to -1 and the error
                            // is rethrown, so the outer catch shows the connection-error message.
                            r.episodes.commit();
                        } catch (IOException ce) {
                            r.episodes.discard();
                            Global.status = -1;
                            throw ce;
                        }
                        Global.hash   = r.hash;
                        Global.expire = r.expire;
                        Global.catalogFetchedFresh = true;
                        // Applied to the new live categories before they are copied into the
                        // shared list.
                        QualityGroups.apply(r.live);
                        Global.liveList.clear();  Global.liveList.addAll(r.live);
                        Global.movieList.clear(); Global.movieList.addAll(r.movies);
                        Global.serieList.clear(); Global.serieList.addAll(r.series);
                        // Both values go through the same editor, and the single apply on the next
                        // line saves them together.
                        Global.edGlobal.putString("active_code", Global.code);
                        Global.edGlobal.putInt("login_mode", Global.LOGIN_CODE).apply();
                    } else {
                        r.episodes.discard();
                        // An empty server message on a failed status is replaced with the generic
                        // bad-code text.
                        if (Global.msg.isEmpty()) Global.msg = getString(R.string.login_bad_code);
                    }
                }
            } catch (OutOfMemoryError oom) {
                Global.status = -1;
                Global.msg = getString(R.string.login_no_memory);
            } catch (Exception ex) {
                Global.status = -1;
                Global.msg = getString(R.string.login_conn_error);
            }

            // Runs after every outcome, including the error catches, so the form is always either
            // left or unlocked again.
            handler.post(() -> {
                if (Global.status == 1) {
                    nextActivity();
                } else {
                    loginMessage.setText(Global.msg);
                    loginButton.setEnabled(true);
                    loginCode.setEnabled(true);
                    showLoading(false);
                    // Selecting the whole code lets the user type a new one straight over it after
                    // a failure.
                    loginCode.selectAll();
                }
            });
        });
    }

    private void selectMode(final int mode) {
        uiMode = mode;
        boolean user = (mode == Global.LOGIN_USER);
        tabCode.setSelected(!user);
        tabXtream.setSelected(user);
        paneCode.setVisibility(user ? View.GONE : View.VISIBLE);
        paneXtream.setVisibility(user ? View.VISIBLE : View.GONE);
        // Clears any message left over from the other tab.
        loginMessage.setText("");
    }


    private void submit() {
        // The code path sets the login mode here, while the user path sets it inside doConnectUser
        // only after its fields are checked.
        if (uiMode == Global.LOGIN_USER) doConnectUser(); else { Global.loginMode = Global.LOGIN_CODE; doConnect(); }
    }

    void doConnectUser() {
        final String user = loginUser.getText().toString().trim();
        final String pass = loginPass.getText().toString().trim();
        // Both fields are trimmed first, so blank input counts as empty.
        if (user.isEmpty() || pass.isEmpty()) {
            loginMessage.setText(getString(R.string.login_need_user_pass));
            return;
        }
        Global.loginMode = Global.LOGIN_USER;
        Global.username  = user;
        Global.password  = pass;
        setBusy(true);
        loginMessage.setText(getString(R.string.activating));

        executor.execute(() -> {
            Global.status = -1;
            try {
                JSONObject base = V6Api.baseRequest("login");
                base.put("user", user);
                base.put("pass", pass);
                String resp = V6Api.post(base);
                // A null or empty reply means no usable server answer; status stays -1.
                if (resp == null || resp.isEmpty()) {
                    Global.msg = getString(R.string.login_no_server);
                } else {
                    JSONObject r = new JSONObject(resp);
                    // A missing status field reads as 0, which ends up in messageFor.
                    int st = r.optInt("status", 0);
                    if (st == 1) {
                        // Stored episodes are cleared, since user mode does not fill them at login
                        // the way a code login does.
                        EpisodeStore.clear();
                        Global.expire = r.optString("expire", "");
                        Global.hash   = r.optString("hash", "");
                        // The server's username and password replace the typed ones when it
                        // returns them; the saved preferences below still keep what was typed.
                        Global.username = r.optString("username", user);
                        Global.password = r.optString("password", pass);
                        Global.catalogFetchedFresh = true;
                        // Runs on the executor thread and blocks until the three category lists
                        // are filled or their retries run out; only after that is the preload
                        // started from those lists.
                        loadUserModeContent();
                        preloadXtreamContent(0L);
                        // Status is set to 1 only after the content has loaded, so an exception in
                        // the steps above leaves it at -1.
                        Global.status = 1;
                        Global.edGlobal.putInt("login_mode", Global.LOGIN_USER).putString("xt_user", user).putString("xt_pass", pass).apply();
                    } else {
                        Global.msg = messageFor(st, r.optString("message", ""));
                    }
                }
            } catch (Exception ex) {
                Global.msg = getString(R.string.login_conn_error);
            }
            handler.post(() -> {
                if (Global.status == 1) {
                    nextActivity();
                } else {
                    loginMessage.setText(Global.msg);
                    setBusy(false);
                }
            });
        });
    }

    /**
     * Codes 102 to 108 each map to their own localized text. Any other code uses the server
     * message, or the generic failure text when that is empty; for example status 0 with an empty
     * message gives login_failed.
     */
    private String messageFor(int st, String fallback) {
        switch (st) {
            case 102: return getString(R.string.login_err_102);
            case 103: return getString(R.string.login_err_103);
            case 104: return getString(R.string.login_err_104);
            case 105: return getString(R.string.login_err_105);
            case 106: return getString(R.string.login_err_106);
            case 107: return getString(R.string.login_err_107);
            case 108: return getString(R.string.login_err_108);
            default:  return fallback.isEmpty() ? getString(R.string.login_failed) : fallback;
        }
    }

    private void loadUserModeContent() {
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        // The index ai links each action to its target list and is passed as the category type: 0
        // for live, 1 for movies, 2 for series.
        final String[] acts  = { "packages", "movies_cat", "series_cat" };
        final List<Category>[] dst = new List[] { Global.liveList, Global.movieList, Global.serieList };
        for (int ai = 0; ai < acts.length; ai++) {
            // Each action is called up to three times and stops as soon as its list has entries.
            // The second call waits 1500 ms first and the third waits 3000 ms.
            for (int attempt = 0; attempt < 3 && dst[ai].isEmpty(); attempt++) {
                if (attempt > 0) {
                    // An interrupt only cuts the wait short; the attempt still goes ahead.
                    try { Thread.sleep(attempt * 1_500L); } catch (InterruptedException ignored) { }
                }
                parseV6Cats(V6Api.call(acts[ai]), dst[ai], ai);
            }
        }
    }

    private void preloadXtreamContent(long cacheAgeMs) {
        final Context app = getApplicationContext();
        // Keep the original fetch time so the saved cache does not look newer than it is
        final long fetchedAt = System.currentTimeMillis() - Math.max(0L, cacheAgeMs);
        // One count for each of the three threads started below.
        final AtomicInteger pending = new AtomicInteger(3);
        // Saves the catalog once all three background loads have finished
        final Runnable onPartDone = () -> {
            if (pending.decrementAndGet() == 0) {
                try { CatalogCache.save(app, true, fetchedAt); } catch (Throwable ignored) { }
            }
        };
        // The flags are reset before the threads start, so other code sees each part as loading
        // until its thread sets the flag again.
        Global.liveBulkLoaded   = false;
        Global.serieBulkLoaded  = false;
        Global.moviesPreloadDone = false;
        new Thread(() -> {
            // A failed fetch is ignored, but the flag is still set and the counter still drops, so
            // the cache save is never left waiting.
            try { PlayerActivity.distributeBulk(Global.MODE_LIVE, V6Api.call("channels"), Global.liveList); }
            catch (Exception ignored) { }
            Global.liveBulkLoaded = true;
            onPartDone.run();
        }).start();
        new Thread(() -> {
            try { PlayerActivity.distributeBulk(Global.MODE_SERIE, V6Api.call("series_list"), Global.serieList); }
            catch (Exception ignored) { }
            Global.serieBulkLoaded = true;
            onPartDone.run();
        }).start();
        new Thread(() -> {
            try { PlayerActivity.preloadAllMovieCategories(); }
            catch (Exception ignored) { }
            Global.moviesPreloadDone = true;
            onPartDone.run();
        }).start();
    }

    /**
     * Unreadable or empty input adds nothing. A parse error part way through keeps the categories
     * added before it, and entries whose id is not above zero are skipped.
     */
    private void parseV6Cats(String json, List<Category> out, int type) {
        if (json == null || json.isEmpty()) return;
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Category c = new Category();
                c.id      = intOf(o, "id");
                c.title   = o.optString("category_name", "");
                c.iconUrl = o.optString("category_icon", "");
                c.type    = type;
                if (c.id > 0) out.add(c);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Takes either a JSON number or a numeric string: 7 or " 42 " give 7 and 42, while a missing
     * key or "abc" gives 0.
     */
    static int intOf(JSONObject o, String k) {
        try {
            Object v = o.opt(k);
            if (v == null) return 0;
            if (v instanceof Number) return ((Number) v).intValue();
            return Integer.parseInt(v.toString().trim());
        } catch (Exception e) { return 0; }
    }


    private void setBusy(boolean busy) {
        loginButton.setEnabled(!busy);
        // The other inputs are null-checked, but the button is used as is, so the layout must
        // provide it.
        if (loginCode != null) loginCode.setEnabled(!busy);
        if (loginUser != null) loginUser.setEnabled(!busy);
        if (loginPass != null) loginPass.setEnabled(!busy);
        showLoading(busy);
    }

    private void showLoading(boolean show) {
        loginLoad.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    private static final String MAC_PREFS = "device_identity";
    private static final String MAC_KEY   = "unique_mac";

    /**
     * Builds an address-like string from the first 12 characters of ANDROID_ID, two at a time:
     * "0123456789abcdef" gives "01:23:45:67:89:ab". Case is kept as it is, and an id shorter than
     * 12 characters gives null.
     */
    private String androidIdMac() {
        try {
            String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null) return null;
            id = id.trim();
            if (id.length() < 12) return null;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i += 2) {
                if (sb.length() > 0) sb.append(':');
                sb.append(id, i, i + 2);
            }
            return sb.toString();
        } catch (Exception e) { return null; }
    }

    /**
     * The first value found is saved under MAC_KEY, so later starts return it unchanged, even if
     * the hardware reading changes.
     */
    private String readMac() {
        SharedPreferences sp = getSharedPreferences(MAC_PREFS, MODE_PRIVATE);
        String saved = sp.getString(MAC_KEY, "");
        if (!saved.isEmpty()) return saved;

        String mac = readHardwareMac();
        if (mac == null) mac = androidIdMac();
        // The fixed fallback is returned without being saved, so the next start searches again.
        if (mac == null) return "00:00:00:00:00:00";

        sp.edit().putString(MAC_KEY, mac).apply();
        return mac;
    }

    private String readHardwareMac() {
        String mac = readMacFile("/sys/class/net/eth0/address");
        // Each source is tried in a fixed order: eth0, then wlan0, then eth1, wlan1, eth2 and
        // usb0. The first valid value wins and is returned in upper case.
        if (isValidMac(mac)) return mac.toUpperCase().trim();

        mac = readMacFile("/sys/class/net/wlan0/address");
        if (isValidMac(mac)) return mac.toUpperCase().trim();

        for (String name : new String[]{"eth1", "wlan1", "eth2", "usb0"}) {
            mac = readMacFile("/sys/class/net/" + name + "/address");
            if (isValidMac(mac)) return mac.toUpperCase().trim();
        }

        // Fall back to enumerating interfaces: prefer ethernet, then wifi, then anything else
        String bestEth = null, bestWlan = null, anyOther = null;
        try {
            for (NetworkInterface ni :
                    Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || ni.isVirtual()) continue;
                byte[] b = ni.getHardwareAddress();
                if (b == null || b.length < 6) continue;
                // Only the first six bytes are used; %02X prints each byte as two hex digits,
                // negative bytes included.
                String address = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                        b[0],b[1],b[2],b[3],b[4],b[5]);
                if (!isValidMac(address)) continue;
                String name = ni.getName().toLowerCase();
                // The first match of each kind is kept, so later interfaces of the same kind do
                // not replace it.
                if      (name.startsWith("eth")  && bestEth  == null) bestEth  = address;
                else if (name.startsWith("wlan") && bestWlan == null) bestWlan = address;
                else if (anyOther == null) anyOther = address;
            }
        } catch (Exception ignored) { }

        if (bestEth  != null) return bestEth;
        if (bestWlan != null) return bestWlan;
        if (anyOther != null) return anyOther;

        return null;
    }

    private String readMacFile(String path) {
        try {
            // Only the first line of the file is read; a missing or unreadable file gives null.
            BufferedReader br = new BufferedReader(new FileReader(path));
            String mac = br.readLine();
            br.close();
            return mac != null ? mac.trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    private boolean isValidMac(String mac) {
        // The format must be six colon-separated hex pairs in either case, and the three listed
        // constant addresses are refused.
        return mac != null
                && mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")
                && !mac.equalsIgnoreCase("00:00:00:00:00:00")
                && !mac.equalsIgnoreCase("02:00:00:00:00:00")
                && !mac.equalsIgnoreCase("ff:ff:ff:ff:ff:ff");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attached before the layout is set up, at the very start of creation.
        RemoteServer.attach(this);
        // Window features must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);

        loginMessage = findViewById(R.id.loginMessage);
        loginCode    = findViewById(R.id.loginCode);
        loginButton  = findViewById(R.id.loginButton);
        loginLoad    = findViewById(R.id.loginLoad);
        tvMacAddress = findViewById(R.id.tvMacAddress);

        loginUser  = findViewById(R.id.loginUser);
        loginPass  = findViewById(R.id.loginPass);
        tabCode    = findViewById(R.id.tab_code);
        tabXtream  = findViewById(R.id.tab_xtream);
        paneCode   = findViewById(R.id.pane_code);
        paneXtream = findViewById(R.id.pane_xtream);

        tabCode.setOnClickListener(v -> selectMode(Global.LOGIN_CODE));
        tabXtream.setOnClickListener(v -> selectMode(Global.LOGIN_USER));

        // The shared preferences and editor are set here, and the later steps and both login paths
        // write through Global.edGlobal.
        Global.spGlobal = getSharedPreferences("user_info", MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.loadFavs();

        Global.loadHistory();

        // The product name is used when the device reports its model as "unknown".
        Global.model = Build.MODEL.equalsIgnoreCase("unknown") ? Build.PRODUCT : Build.MODEL;

        Global.mac = readMac();
        if (tvMacAddress != null) {
            String ver = "";
            // If the version cannot be read, only the address is shown.
            try { ver = "  \u2022  v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
            catch (Exception ignored) { }
            tvMacAddress.setText(Global.mac + ver);
            tvMacAddress.setVisibility(View.VISIBLE);
        }

        loginCode.setSelectAllOnFocus(true);
        loginUser.setSelectAllOnFocus(true);
        loginButton.setOnClickListener(v -> submit());
        // Every editor action, whatever its id, submits the form; returning true consumes it.
        loginCode.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });
        loginPass.setOnEditorActionListener((v, actionId, event) -> {
            submit();
            return true;
        });

        final SharedPreferences sp = Global.spGlobal;
        int mode = sp.getInt("login_mode", Global.LOGIN_CODE);
        String code = sp.getString("active_code", "");
        String xu = sp.getString("xt_user", "");
        String xp = sp.getString("xt_pass", "");
        if (!xu.isEmpty()) loginUser.setText(xu);
        if (!xp.isEmpty()) loginPass.setText(xp);
        if (!code.isEmpty()) loginCode.setText(code);

        // Restores the tab that was saved by the last successful login, defaulting to code mode.
        selectMode(mode);

        // User mode needs the saved mode and both saved fields. Otherwise a saved code is used,
        // even when the saved mode was user mode.
        final boolean userMode = (mode == Global.LOGIN_USER) && !xu.isEmpty() && !xp.isEmpty();
        final boolean codeMode = !code.isEmpty();

        if (!userMode && !codeMode) {
            // Focus is requested in a post so it runs after the view is laid out.
            loginCode.post(loginCode::requestFocus);
            return;
        }
        if (userMode) {
            Global.loginMode = Global.LOGIN_USER;
            Global.username  = xu;
            Global.password  = xp;
        } else {
            Global.loginMode = Global.LOGIN_CODE;
            Global.code      = code;
        }
        // An AUTO_LOGIN start always logs in again, whatever the cache age.
        final boolean forceRefetch = getIntent().getBooleanExtra("AUTO_LOGIN", false);
        final Context bgCtx = getApplicationContext();
        setBusy(true);
        new Thread(() -> {
            // The cache is checked off the main thread, and only its result is handed back through
            // the handler.
            long ageMs = CatalogCache.ageMs(bgCtx);
            // Reuse the cached catalog if it is younger than 12 hours
            boolean hit = !forceRefetch
                    && ageMs < 43200000L
                    && CatalogCache.load(bgCtx);
            handler.post(() -> {
                if (hit) {
                    openFromCache();
                } else {
                    // The form is unlocked first, because each login method sets its own busy
                    // state; doConnect disables only the button and code field.
                    setBusy(false);
                    if (userMode) doConnectUser(); else doConnect();
                }
            });
        }).start();
    }

    @Override
    protected void onDestroy() {
        // Interrupts any login still running on the executor and rejects tasks queued after it.
        executor.shutdownNow();
        super.onDestroy();
    }
}
