package com.valterel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valterel.model.Global;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/** What the tests share: waiting on the app's background work, and following its screens. */
public final class AppTest {

    private AppTest() {}

    /** Global's preferences and editor, as LoginActivity sets them up before anything reads them. */
    public static void loginPreferences() {
        Global.spGlobal = RuntimeEnvironment.getApplication().getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
    }

    /** Runs the main looper (the clock stays) until the condition holds or ten seconds pass. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Clicks the first shown clickable TextView with that text in the dialog on top (list rows, buttons). */
    public static void clickInDialog(String text) {
        View v = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text, true);
        if (v == null) throw new AssertionError("no \"" + text + "\" in the dialog");
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top. */
    public static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The screen {@code from} started last and its extras, sorted: "PlayerActivity INITIAL_MODE=1". */
    public static String started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        StringBuilder s = new StringBuilder(intent.getComponent().getClassName().replaceFirst(".*\\.", ""));
        if (intent.getExtras() != null) {
            for (String key : new TreeSet<>(intent.getExtras().keySet())) {
                s.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
        }
        return s.toString();
    }

    /** The first shown TextView with that text on the activity's screen, or null. */
    public static View find(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    /** The first shown TextView with that text under root, or null. */
    public static View find(View root, String text) {
        return findText(root, text, false);
    }

    private static View findText(View v, String text, boolean clickable) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && (!clickable || v.isClickable())
                && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text, clickable);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The activity that {@code from} started, created and resumed as the system would; null if none. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) return null;
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
