/*
 * Host for trying the app by hand (stubs/run-app): Robolectric stands in for Android TV. It starts
 * the stand-in servers, then the manifest's launcher activity on a 1920x1080 landscape TV screen, follows every activity the
 * app starts, and reads commands (key, click, type, wait, shot, quit), one a line, from the file
 * named by -Drunapp.commands or else from standard input. Not a test: surefire does not run it.
 */
package com.valterel.stubs;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.ForType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi", shadows = RunApp.TvResources.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    private static final java.util.Map<Integer, Integer> DIRECTIONS = new java.util.HashMap<>();
    static {
        DIRECTIONS.put(KeyEvent.KEYCODE_DPAD_UP, View.FOCUS_UP);
        DIRECTIONS.put(KeyEvent.KEYCODE_DPAD_DOWN, View.FOCUS_DOWN);
        DIRECTIONS.put(KeyEvent.KEYCODE_DPAD_LEFT, View.FOCUS_LEFT);
        DIRECTIONS.put(KeyEvent.KEYCODE_DPAD_RIGHT, View.FOCUS_RIGHT);
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private int shots;
    private int toasts;

    /** A TV is never in touch mode, not even for a view that is not attached to a window yet
     *  (such a view asks the framework's config_defaultInTouchMode). */
    @Implements(Resources.class)
    public static class TvResources extends ShadowResources {
        @RealObject private Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            return id != com.android.internal.R.bool.config_defaultInTouchMode
                    && reflector(Direct.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Direct {
            @org.robolectric.util.reflector.Direct
            boolean getBoolean(int id);
        }
    }

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(RunApp.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        StandInServers.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        // A TV has no touch screen. (androidx.test's registry is on the run's class path only.)
        ((Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
                .getMethod("getInstrumentation").invoke(null)).setInTouchMode(false);
        // The TV's active network has the stand-ins' loopback address, so the phone remote can start.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1")), 24));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), lp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launch);
        String file = System.getProperty("runapp.commands", "");
        BufferedReader in = new BufferedReader(new InputStreamReader(
                file.isEmpty() ? System.in : new FileInputStream(file), "UTF-8"));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                command(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
            if (ShadowToast.shownToastCount() > toasts) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = ShadowToast.shownToastCount();
            Activity top = top();
            System.out.println("top: " + (top == null ? "(none)" : top.getClass().getName()));
            if (top == null) break;
            View f = topWindow().findFocus();
            System.out.println("focus: " + (f == null ? "-" : f.getClass().getSimpleName()
                    + (f.getId() == View.NO_ID ? "" : " " + f.getResources().getResourceEntryName(f.getId()))));
        }
        for (int i = stack.size() - 1; i >= 0; i--) stack.get(i).pause().stop().destroy();
    }

    private void command(String line) throws Exception {
        String[] p = line.split(" ", 3);
        switch (p[0]) {
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + p[1]);
                View root = topWindow();
                long now = SystemClock.uptimeMillis();
                KeyEvent down = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0);
                // As the system does: a key nobody handles moves the focus in its direction.
                if (!root.dispatchKeyEvent(down) && DIRECTIONS.containsKey(code) && root.findFocus() != null) {
                    View next = root.findFocus().focusSearch(DIRECTIONS.get(code));
                    if (next != null) next.requestFocus(DIRECTIONS.get(code));
                }
                root.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
                break;
            }
            case "click": {
                String what = line.substring(6).trim();
                View v = find(topWindow(), what);
                if (v == null) throw new IllegalArgumentException("no view " + what);
                click(v);
                break;
            }
            case "type": {
                View v = find(topWindow(), p[1]);
                ((EditText) v).setText(p.length > 2 ? p[2] : "");
                break;
            }
            case "wait":
                pass(Long.parseLong(p[1]));
                break;
            case "shot":
                shot(p.length > 1 ? p[1] : null);
                break;
            default:
                throw new IllegalArgumentException("unknown command " + p[0]);
        }
    }

    /** Lets ms pass: background threads run in real time while the main looper and clock follow. */
    private void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            follow();
        }
    }

    private void settle() throws InterruptedException {
        pass(100);
    }

    private void start(Intent intent) {
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(intent), intent);
        stack.add(c);
        c.setup();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts what the app asked for and destroys what it finished. */
    private void follow() {
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i).get();
                Intent next = shadowOf(a).getNextStartedActivity();
                if (next == null) next = shadowOf((Application) a.getApplicationContext()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    if (top() != null) stack.get(stack.size() - 1).pause();
                    start(next);
                    changed = true;
                    break;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                // A finishing activity stays until what it started has been started.
                if (c.get().isFinishing() && shadowOf(c.get()).peekNextStartedActivity() == null) {
                    stack.remove(i);
                    c.pause().stop().destroy();
                    if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
                    changed = true;
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    private Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The top window: a dialog or popup of the top activity when one shows, else the activity. */
    private View topWindow() {
        View decor = top().getWindow().getDecorView();
        List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = views.size() - 1; i >= 0; i--) {
            View v = views.get(i);
            if (v != decor && v.isShown() && owner(v.getContext()) == top()) return v;
        }
        return decor;
    }

    private static Activity owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c instanceof Activity ? (Activity) c : null;
    }

    private static View find(View root, String what) {
        int id = root.getResources().getIdentifier(what, "id", root.getContext().getPackageName());
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null) return v;
        }
        List<View> all = new ArrayList<>();
        collect(root, all);
        View found = null;
        for (View v : all) {
            if (!(v instanceof TextView) || !what.equals(((TextView) v).getText().toString().trim())) continue;
            // A clickable view (a button, a list row) comes before a title with the same text.
            if (clickable(v)) return v;
            if (found == null) found = v;
        }
        return found;
    }

    private static boolean clickable(View v) {
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable() || c.getParent() instanceof AdapterView) return true;
        }
        return false;
    }

    private static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Clicks a view; a list row is clicked through its list's item click. */
    private static void click(View v) {
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
            if (c.isClickable()) {
                c.performClick();
                return;
            }
        }
        v.performClick();
    }

    private void shot(String name) throws Exception {
        View root = topWindow();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        dir.mkdirs();
        File out = new File(dir, (name != null ? name : String.format("shot-%02d", ++shots)) + ".png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("shot: " + out.getPath());
        List<View> all = new ArrayList<>();
        collect(root, all);
        List<int[]> pos = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        for (View v : all) {
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString().trim();
            if (t.isEmpty()) continue;
            int[] xy = new int[2];
            v.getLocationInWindow(xy);
            pos.add(xy);
            texts.add(t.replace('\n', ' '));
        }
        Integer[] order = new Integer[texts.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> pos.get(a)[1] != pos.get(b)[1]
                ? Integer.compare(pos.get(a)[1], pos.get(b)[1]) : Integer.compare(pos.get(a)[0], pos.get(b)[0]));
        for (int i : order) System.out.println("  | " + texts.get(i));
    }
}
