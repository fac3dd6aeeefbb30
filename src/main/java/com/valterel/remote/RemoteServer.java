/*
 * The phone remote's HTTP server. While enabled it listens on the TV's local network address (the
 * active network's IPv4 address, from ConnectivityManager) at PORT and answers:
 *   /pair?c=CODE        200 with a new phone token, or 403 for a wrong code;
 *   /key?t=TOKEN&k=KEY  200 once the key press is queued, 403 for an unknown phone, 400 for an
 *                       unknown key (KEYS);
 *   anything else       the remote page, which pairs with the code in its own ?c= (or asks for
 *                       it), keeps the token in localStorage and sends it with each press.
 * Paired tokens and the enabled flag last in SharedPreferences until forgetPhones / setEnabled.
 */
package com.valterel.remote;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The phone remote's HTTP server and its pairing state. */
public final class RemoteServer {

    private RemoteServer() {}

    static final int PORT = 8765;
    private static final String K_ON = "remote_on";
    private static final String K_PHONES = "remote_phones";
    private static final SecureRandom RND = new SecureRandom();
    private static final String CODE = String.format(java.util.Locale.US, "%04d", RND.nextInt(10000));
    private static final Map<String, Integer> KEYS = new HashMap<>();
    static {
        KEYS.put("up", KeyEvent.KEYCODE_DPAD_UP);
        KEYS.put("down", KeyEvent.KEYCODE_DPAD_DOWN);
        KEYS.put("left", KeyEvent.KEYCODE_DPAD_LEFT);
        KEYS.put("right", KeyEvent.KEYCODE_DPAD_RIGHT);
        KEYS.put("ok", KeyEvent.KEYCODE_DPAD_CENTER);
        KEYS.put("back", KeyEvent.KEYCODE_BACK);
        KEYS.put("play", KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        KEYS.put("chup", KeyEvent.KEYCODE_CHANNEL_UP);
        KEYS.put("chdown", KeyEvent.KEYCODE_CHANNEL_DOWN);
    }

    private static Context app;
    private static WeakReference<Activity> current = new WeakReference<>(null);
    private static ServerSocket server;

    /** Called by screens in onCreate: from then on key presses go to the resumed screen, whichever it is. */
    public static void attach(Activity activity) {
        if (app != activity.getApplicationContext()) {
            activity.getApplication().registerActivityLifecycleCallbacks(new Resumed());
        }
        app = activity.getApplicationContext();
        if (isEnabled()) start();
    }

    /** Keeps the screen the user sees, the last one resumed, as the one key presses go to. */
    private static final class Resumed implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityResumed(Activity a) { current = new WeakReference<>(a); }
        @Override public void onActivityCreated(Activity a, Bundle b) { }
        @Override public void onActivityStarted(Activity a) { }
        @Override public void onActivityPaused(Activity a) { }
        @Override public void onActivityStopped(Activity a) { }
        @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
        @Override public void onActivityDestroyed(Activity a) { }
    }

    static Activity current() {
        return current.get();
    }

    private static SharedPreferences prefs() {
        return app.getSharedPreferences("remote", Context.MODE_PRIVATE);
    }

    public static boolean isEnabled() {
        return app != null && prefs().getBoolean(K_ON, false);
    }

    public static void setEnabled(boolean enabled) {
        prefs().edit().putBoolean(K_ON, enabled).apply();
        if (enabled) start();
        else stop();
    }

    /** Starts listening if the server is off and the TV has a local network address. */
    public static synchronized void start() {
        if (server != null || app == null) return;
        InetAddress ip = localAddress();
        if (ip == null) return;
        try {
            server = new ServerSocket(PORT, 8, ip);
        } catch (IOException e) {
            return;
        }
        final ServerSocket s = server;
        new Thread(() -> serve(s), "phone-remote").start();
    }

    private static synchronized void stop() {
        if (server == null) return;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        server = null;
    }

    /** The address phones open, or null while the server is not listening. */
    public static synchronized String url() {
        return server == null ? null
                : "http://" + server.getInetAddress().getHostAddress() + ":" + PORT + "/";
    }

    public static String code() {
        return CODE;
    }

    public static int pairedCount() {
        return app == null ? 0 : phones().size();
    }

    public static void forgetPhones() {
        prefs().edit().remove(K_PHONES).apply();
    }

    private static Set<String> phones() {
        return prefs().getStringSet(K_PHONES, new HashSet<>());
    }

    /** The first IPv4 address of the active network (API 23+), or null. */
    private static InetAddress localAddress() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network n = cm == null || Build.VERSION.SDK_INT < 23 ? null : cm.getActiveNetwork();
        LinkProperties lp = n == null ? null : cm.getLinkProperties(n);
        if (lp == null) return null;
        for (LinkAddress la : lp.getLinkAddresses()) {
            if (la.getAddress() instanceof Inet4Address) return la.getAddress();
        }
        return null;
    }

    private static void serve(ServerSocket s) {
        while (!s.isClosed()) {
            try (Socket c = s.accept()) {
                c.setSoTimeout(5000);
                handle(c);
            } catch (IOException ignored) {
                // a closed server ends the loop; a broken request is dropped
            }
        }
    }

    private static void handle(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
        String line = in.readLine();
        if (line == null) return;
        // The headers are read off so closing the socket does not reset the connection.
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
        String[] parts = line.split(" ");
        Uri uri = Uri.parse(parts.length > 1 ? parts[1] : "/");
        String path = uri.getPath() == null ? "/" : uri.getPath();
        if (path.equals("/pair")) {
            if (!CODE.equals(uri.getQueryParameter("c"))) {
                reply(c, 403, "text/plain", "wrong code");
                return;
            }
            String token = Long.toHexString(RND.nextLong()) + Long.toHexString(RND.nextLong());
            Set<String> known = new HashSet<>(phones());
            known.add(token);
            prefs().edit().putStringSet(K_PHONES, known).apply();
            reply(c, 200, "text/plain", token);
            RemoteActions.paired();
        } else if (path.equals("/key")) {
            String t = uri.getQueryParameter("t");
            Integer key = KEYS.get(String.valueOf(uri.getQueryParameter("k")));
            if (t == null || !phones().contains(t)) {
                reply(c, 403, "text/plain", "not paired");
            } else if (key == null) {
                reply(c, 400, "text/plain", "unknown key");
            } else {
                RemoteActions.press(key);
                reply(c, 200, "text/plain", "ok");
            }
        } else {
            reply(c, 200, "text/html; charset=utf-8", PAGE);
        }
    }

    private static void reply(Socket c, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = c.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + b.length + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(b);
        out.flush();
    }

    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>TV remote</title>"
            + "<style>body{margin:0;padding:16px;background:#111;color:#eee;font-family:sans-serif;text-align:center}"
            + "button{width:30%;height:70px;margin:4px;font-size:24px;border:0;border-radius:12px;background:#2a3540;color:#fff}"
            + "button:active{background:#2979ff}</style></head><body><p id=\"s\">&nbsp;</p>"
            + "<div><button data-k=\"chup\">CH+</button><button data-k=\"up\">&#9650;</button><button data-k=\"play\">&#9199;</button></div>"
            + "<div><button data-k=\"left\">&#9664;</button><button data-k=\"ok\">OK</button><button data-k=\"right\">&#9654;</button></div>"
            + "<div><button data-k=\"chdown\">CH-</button><button data-k=\"down\">&#9660;</button><button data-k=\"back\">&#8617;</button></div>"
            + "<script>var s=document.getElementById('s'),t=localStorage.getItem('remote_t'),"
            + "c=new URLSearchParams(location.search).get('c');"
            + "function pair(){var code=c||prompt('Code shown on the TV');c=null;if(!code)return;"
            + "fetch('/pair?c='+encodeURIComponent(code),{method:'POST'}).then(function(r){"
            + "if(!r.ok)throw 0;return r.text()}).then(function(x){t=x;localStorage.setItem('remote_t',x);"
            + "s.textContent='Paired'}).catch(function(){s.textContent='Wrong code'})}"
            + "function key(k){if(!t){pair();return}fetch('/key?k='+k+'&t='+t,{method:'POST'}).then(function(r){"
            + "if(r.status==403){t=null;localStorage.removeItem('remote_t');pair()}})}"
            + "document.querySelectorAll('button').forEach(function(b){b.onclick=function(){key(b.dataset.k)}});"
            + "if(!t)pair();</script></body></html>";
}
