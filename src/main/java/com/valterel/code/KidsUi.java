/*
 * Builds every Parental Mode dialog in code, with no layout files, and drives the PIN and
 * permission flows through nested callbacks. The public actions (openParentMenu, enable,
 * createPin, askPin) chain dialogs by passing Runnables that run only after a PIN step succeeds.
 * The pickers turn KidsMode data into label and value lists for the generic list and checklist
 * dialogs, then write the selection back to KidsMode. All dialogs share the same chrome helpers
 * (box, header, row, bg, show), which scale sizes by the display density so that one dp value
 * looks alike on every screen. Changes to the PIN or to Kids Mode call WatchNext.syncAsync so that
 * it can follow the new state.
 */
package com.valterel.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Channel;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.util.LocaleHelper;
import com.valterel.util.WatchNext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Parental Mode UI: dark-themed dialogs with large rounded, focusable rows
 * and a white focus ring, PIN entry and the pickers for allowed categories
 * and items.
 */
final class KidsUi {

    /**
     * Holds only static helpers, and the private constructor keeps the class from being
     * instantiated.
     */
    private KidsUi() {
    }

    // ==================================================================
    // Public tile actions
    // ==================================================================

    /**
     * Opens Parental Mode. First use: creates a PIN, then reopens this menu.<br>
     * After that: enable mode plus the PIN-protected section/category picker,
     * item picker and change-PIN / remove actions.
     */
    static void openParentMenu(final Activity act) {
        // Without a stored PIN no action in the menu could be guarded, so the first call diverts
        // into PIN creation and re-enters this method afterwards.
        if (!KidsMode.hasPin()) {
            createPin(act, new Runnable() {
                public void run() {
                    openParentMenu(act); // PIN just created -> continue into the menu
                }
            });
            return;
        }
        CharSequence[] items = {
                act.getString(R.string.kids_enable),
                act.getString(R.string.kids_manage),
                act.getString(R.string.kids_items),
                act.getString(R.string.kids_change_pin),
                act.getString(R.string.kids_remove)
        };
        // The cases in the switch are indices into the items array above, so reordering one
        // without the other would bind labels to the wrong actions.
        list(act, act.getString(R.string.kids_title), items, new Pick() {
            public void onPick(int i) {
                switch (i) {
                    case 0: enable(act); break;
                    // Every action except enable is guarded by askPin, so the callback runs only
                    // after a correct PIN and never while a lockout is active.
                    case 1: askPin(act, new Runnable() { public void run() {
                        pickSection(act);
                    }}); break;
                    case 2: askPin(act, new Runnable() { public void run() {
                        editItems(act);
                    }}); break;
                    // Changing the PIN needs the old PIN first and then runs the full create-twice
                    // flow, which overwrites the stored PIN only when both entries match.
                    case 3: askPin(act, new Runnable() { public void run() {
                        createPin(act, new Runnable() { public void run() {
                            toast(act, act.getString(R.string.kids_pin_saved));
                        }});
                    }}); break;
                    case 4: askPin(act, new Runnable() { public void run() {
                        // removeAll runs only once the PIN is verified, and the sync afterwards
                        // lets WatchNext pick up the cleared state.
                        KidsMode.removeAll();
                        WatchNext.syncAsync(act);
                        toast(act, act.getString(R.string.kids_removed));
                    }}); break;
                }
            }
        });
    }

    /** Enables Kids Mode and jumps straight into KidsHomeActivity. */
    static void enable(Activity act) {
        KidsMode.setOn(true);
        WatchNext.syncAsync(act);
        toast(act, act.getString(R.string.kids_enabled_toast));
        Intent i = new Intent(act, KidsHomeActivity.class);
        // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back from the kids home
        // cannot return to the unrestricted screens, and finish() also closes the calling
        // activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        act.startActivity(i);
        act.finish();
    }

    /** Create-a-PIN flow: enter twice, exactly 4 digits. */
    static void createPin(final Activity act, final Runnable done) {
        pinDialog(act, act.getString(R.string.kids_pin_create), new PinResult() {
            public void onPin(final String first) {
                // The length filter in pinDialog caps input at 4 digits but allows fewer, so a
                // short entry such as "12" is rejected here and the flow restarts from the first
                // prompt.
                if (first.length() != 4) {
                    toast(act, act.getString(R.string.kids_pin_four));
                    createPin(act, done);
                    return;
                }
                pinDialog(act, act.getString(R.string.kids_pin_confirm), new PinResult() {
                    public void onPin(String second) {
                        // A mismatch restarts at the create step, not the confirm step, so both
                        // entries are asked for again before anything is stored.
                        if (!first.equals(second)) {
                            toast(act, act.getString(R.string.kids_pin_mismatch));
                            createPin(act, done);
                            return;
                        }
                        // The PIN is stored before done runs, so a callback that reopens the menu
                        // finds hasPin() true and does not loop back here.
                        KidsMode.setPin(first);
                        done.run();
                    }
                });
            }
        });
    }

    /**
     * Prompts for the parent PIN and only runs {@code onOk} on success.<br>
     * On a wrong PIN re-prompts; if that attempt caused a lockout, shows the
     * countdown instead. While locked-out, shows the countdown and never prompts.
     */
    static void askPin(final Activity act, final Runnable onOk) {
        // Reading the lockout before showing the dialog means that a locked-out parent only sees
        // the countdown toast, and no attempt is counted.
        int wait = KidsMode.lockedSeconds();
        if (wait > 0) {
            toast(act, act.getString(R.string.kids_pin_locked, wait));
            return;
        }
        pinDialog(act, act.getString(R.string.kids_pin_enter), new PinResult() {
            public void onPin(String pin) {
                if (KidsMode.checkPin(pin)) {
                    onOk.run();
                    return;
                }
                // The second lockout check comes after checkPin because a failed check can itself
                // start the lockout, and prompting again would then be pointless.
                int w = KidsMode.lockedSeconds(); // this attempt may have triggered a lockout
                if (w > 0) {
                    toast(act, act.getString(R.string.kids_pin_locked, w));
                    return;
                }
                toast(act, act.getString(R.string.kids_pin_wrong));
                // A wrong PIN re-enters askPin, which repeats the lockout check, so retries stop
                // as soon as KidsMode reports a wait.
                askPin(act, onOk);
            }
        });
    }

    // ==================================================================
    // Pickers
    // ==================================================================

    private static void pickSection(final Activity act) {
        CharSequence[] items = {
                act.getString(R.string.kids_live),
                act.getString(R.string.kids_movies),
                act.getString(R.string.kids_series)
        };
        // secs runs parallel to the item labels, so index i of the picked row maps to the section
        // constant and its visible title.
        final int[] secs = {Global.MODE_LIVE, Global.MODE_MOVIE, Global.MODE_SERIE};
        list(act, act.getString(R.string.kids_manage), items, new Pick() {
            public void onPick(int i) {
                pickCategories(act, secs[i], items[i].toString());
            }
        });
    }

    private static void pickCategories(final Activity act, final int section, String title) {
        List<Category> cats = new ArrayList<Category>();
        // Null entries from listFor are skipped so that neither the empty check nor the label loop
        // has to guard against them.
        for (Category c : KidsMode.listFor(section))
            if (c != null) cats.add(c);
        if (cats.isEmpty()) {
            toast(act, act.getString(R.string.kids_no_categories));
            return;
        }
        Set<String> allowed = KidsMode.allowedCats(section);
        List<String> labels = new ArrayList<String>();
        List<String> values = new ArrayList<String>();
        for (Category c : cats) {
            // A category without a title is shown as "#" plus its id, for example "#42", so every
            // row still has a label that can be told apart.
            labels.add(c.title != null ? c.title : ("#" + c.id));
            // Values are id strings because the allowed set from KidsMode and the checklist
            // selection are both compared as strings.
            values.add(String.valueOf(c.id));
        }
        checklist(act, title, labels, values, allowed, new Picked() {
            public void onPicked(Set<String> selected) {
                KidsMode.setAllowedCats(section, selected);
                toast(act, act.getString(R.string.kids_saved));
            }
        });
    }

    private static void editItems(final Activity act) {
        List<String> labels = new ArrayList<String>();
        List<String> keys = new ArrayList<String>();
        final int[] secs = {Global.MODE_LIVE, Global.MODE_MOVIE, Global.MODE_SERIE};
        for (int s : secs) {
            for (Channel c : KidsMode.itemsFor(s)) {
                labels.add(c.title);
                // Keys take the form "section:id", for example "1:42", so items with the same id
                // in different sections stay apart in one checklist.
                keys.add(s + ":" + c.id);
            }
        }
        if (keys.isEmpty()) {
            toast(act, act.getString(R.string.kids_items_empty));
            return;
        }
        checklist(act, act.getString(R.string.kids_items), labels, keys,
                new HashSet<String>(keys), new Picked() {
            public void onPicked(Set<String> selected) {
                // Every item starts checked; toggling an unchecked one removes it.
                for (int s : secs) {
                    // Items are looked up again from KidsMode when Save is pressed, and each one
                    // whose key is missing from the selection is passed to toggleItem.
                    for (Channel c : KidsMode.itemsFor(s)) {
                        if (!selected.contains(s + ":" + c.id))
                            KidsMode.toggleItem(s, c);
                    }
                }
                toast(act, act.getString(R.string.kids_saved));
            }
        });
    }

    // ==================================================================
    // Generic dialogs (large, focusable rows)
    // ==================================================================

    interface Pick { void onPick(int index); }
    /**
     * Receives the value strings of the rows that are checked when Save is pressed, not their
     * labels or indices.
     */
    interface Picked { void onPicked(Set<String> checkedValues); }
    interface PinResult { void onPin(String pin); }

    /** Tappable single-choice list. Reports the picked index. */
    static void list(final Activity act, String title, CharSequence[] items, final Pick cb) {
        final float d = act.getResources().getDisplayMetrics().density;
        LinearLayout box = box(act, d);
        box.addView(header(act, title, d));
        // The dialog is created before the rows exist because each row callback captures dlg to
        // dismiss it before reporting the index.
        final AlertDialog dlg = new AlertDialog.Builder(act).setView(scroll(act, box)).create();
        TextView firstRow = null;
        for (int i = 0; i < items.length; i++) {
            final int idx = i;
            TextView tv = row(act, items[i].toString(), d, new Runnable() {
                public void run() { dlg.dismiss(); cb.onPick(idx); }
            });
            box.addView(tv);
            if (firstRow == null) firstRow = tv;
        }
        show(dlg);
        // Focus is posted rather than requested at once so that it lands after the dialog has laid
        // out its rows, giving remote or D-pad users a highlighted first row.
        if (firstRow != null) { final TextView f = firstRow; f.post(new Runnable() { public void run() { f.requestFocus(); } }); }
    }

    /**
     * Tappable multi-choice checklist preselected with {@code checked}.
     * Tapping toggles the row and updates its label (enabled/disabled mark);
     * the "Save" row hands back the full selection.
     */
    private static void checklist(final Activity act, String title,
                                  final List<String> labels, final List<String> values,
                                  Set<String> checked, final Picked cb) {
        float d = act.getResources().getDisplayMetrics().density;
        LinearLayout box = box(act, d);
        box.addView(header(act, title, d));
        // The checked set is copied, so toggling rows never changes the caller's set, and Cancel
        // or Back simply drops the copy.
        final Set<String> sel = new HashSet<String>(checked);
        final AlertDialog dlg = new AlertDialog.Builder(act).setView(scroll(act, box)).create();
        // Save is added before the item rows so that it sits at the top and can take the initial
        // focus even in a long list.
        TextView save = row(act, "✔  " + act.getString(R.string.kids_save), d, new Runnable() {
            public void run() { dlg.dismiss(); cb.onPicked(sel); }
        });
        box.addView(save);
        for (int i = 0; i < labels.size(); i++) {
            final String v = values.get(i);
            final String lbl = labels.get(i);
            // The row is needed inside its own click callback but exists only after row() returns,
            // so a one-slot array carries the reference in.
            final TextView[] holder = new TextView[1];
            TextView tv = row(act, mark(sel.contains(v)) + lbl, d, new Runnable() {
                public void run() {
                    // remove returns false when the value was absent, and then it is added, which
                    // toggles membership in one line.
                    if (!sel.remove(v)) sel.add(v);
                    holder[0].setText(mark(sel.contains(v)) + lbl);
                }
            });
            holder[0] = tv;
            box.addView(tv);
        }
        show(dlg);
        save.post(new Runnable() { public void run() { save.requestFocus(); } });
    }

    /**
     * Both marks share the same two-space trailing gap, so labels stay aligned whether a row is
     * checked or not.
     */
    private static String mark(boolean on) {
        return on ? "☑  " : "☐  ";
    }

    // ---- dialog chrome ----

    private static LinearLayout box(Activity act, float d) {
        LinearLayout l = new LinearLayout(act);
        l.setOrientation(LinearLayout.VERTICAL);
        // All sizes are given in dp and multiplied by density, so on a density of 2.0 the 18 dp
        // padding becomes 36 px.
        int p = (int) (18 * d);
        l.setPadding(p, p, p, p);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF01A1A1E);
        bg.setCornerRadius(18 * d);
        l.setBackground(bg);
        return l;
    }

    private static ScrollView scroll(Activity act, View v) {
        ScrollView s = new ScrollView(act);
        s.addView(v);
        return s;
    }

    /**
     * Header and row are package-visible, unlike the other chrome helpers, so code in the same
     * package can reuse them.
     */
    static TextView header(Activity act, String title, float d) {
        TextView tv = new TextView(act);
        tv.setText(title);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(18);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        int hp = (int) (6 * d);
        tv.setPadding(hp, 0, hp, (int) (10 * d));
        return tv;
    }

    static TextView row(Activity act, String text, float d, final Runnable onOk) {
        TextView tv = new TextView(act);
        tv.setText(text);
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(17);
        // Text direction is forced to right-to-left only when LocaleHelper reports an RTL locale;
        // otherwise the view keeps its default.
        if (LocaleHelper.isRtl(act)) tv.setTextDirection(View.TEXT_DIRECTION_RTL);
        int pad = (int) (12 * d);
        int hPad = (int) (18 * d);
        tv.setPadding(hPad, pad, hPad, pad);
        tv.setFocusable(true);
        tv.setClickable(true);
        // A StateListDrawable uses the first matching state, so the focused and pressed highlight
        // must come before the empty-state default, which matches every view.
        StateListDrawable sel = new StateListDrawable();
        GradientDrawable focused = bg(0xFF2979FF, d, 12);
        focused.setStroke((int) (2 * d), 0xFFFFFFFF);
        sel.addState(new int[]{android.R.attr.state_focused}, focused);
        sel.addState(new int[]{android.R.attr.state_pressed}, focused);
        sel.addState(new int[]{}, bg(0xFF2A3540, d, 12));
        tv.setBackground(sel);
        // Fixed 380dp width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (380 * d), LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * d);
        tv.setLayoutParams(lp);
        tv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onOk.run(); }
        });
        // The touch listener consumes every event and fires a click on any ACTION_UP, so a tap
        // counts even if the finger moves between down and up.
        tv.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent e) {
                if (e.getAction() == MotionEvent.ACTION_UP) v.performClick();
                return true;
            }
        });
        return tv;
    }

    /**
     * The radius is given in dp and scaled here, so 12 at a density of 2.0 gives 24 px corners.
     */
    private static GradientDrawable bg(int color, float d, int radius) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(radius * d);
        return g;
    }

    /**
     * Numeric PIN entry: a masked 4-digit field plus an OK row. The IME
     * "Done" action also submits. The field gets focus on open and the soft
     * keyboard is raised shortly after.
     */
    private static void pinDialog(final Activity act, String title, final PinResult cb) {
        final float d = act.getResources().getDisplayMetrics().density;
        LinearLayout box = box(act, d);
        box.addView(header(act, title, d));

        final EditText pin = new EditText(act);
        // Adding the password variation to the number class masks the digits while keeping a
        // numeric keyboard.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pin.setTextColor(0xFFFFFFFF);
        pin.setHintTextColor(0xFF6B7684);
        pin.setHint("••••");
        pin.setTextSize(28);
        pin.setLetterSpacing(0.5f);
        pin.setGravity(Gravity.CENTER);
        pin.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        pin.setBackground(bg(0xFF2A3540, d, 12));
        // The PIN box is narrower than the 380 dp rows, and unlike the lists this dialog is not
        // wrapped in a ScrollView.
        box.addView(pin, new LinearLayout.LayoutParams((int) (260 * d), LinearLayout.LayoutParams.WRAP_CONTENT));

        final AlertDialog dlg = new AlertDialog.Builder(act).setView(box).create();
        TextView ok = row(act, act.getString(R.string.ok), d, new Runnable() {
            public void run() { dlg.dismiss(); cb.onPin(pin.getText().toString()); }
        });
        ((LinearLayout.LayoutParams) ok.getLayoutParams()).topMargin = (int) (12 * d);
        // The OK row's top margin is raised from row()'s 6 dp to 12 dp before it is added, and it
        // reads the field text only when clicked, so it submits whatever was typed, empty or
        // short.
        box.addView(ok);

        // Any editor action submits via the OK row after a short delay.
        pin.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int a, KeyEvent e) {
                // Any editor action, not only Done, submits through the OK row after 300 ms. A
                // hardware Enter raises it on key down and again on key up: only the down submits.
                // Returning true consumes the action.
                if (e != null && e.getAction() == KeyEvent.ACTION_UP) return true;
                v.postDelayed(new Runnable() { public void run() { ok.performClick(); } }, 300);
                return true;
            }
        });

        show(dlg);
        // Focus goes to the field right after show so that typed digits or the IME land in it and
        // not on the OK row.
        pin.requestFocus();

        // Raise the soft keyboard once the dialog is up.
        pin.postDelayed(new Runnable() {
            public void run() {
                // The 200 ms delay gives the dialog window time to take focus before the keyboard
                // is requested.
                InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(pin, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);
    }

    /**
     * The window background is cleared after show() so that only the box's rounded dark background
     * is visible, without the default dialog frame behind it.
     */
    private static void show(AlertDialog dlg) {
        dlg.show();
        if (dlg.getWindow() != null)
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
    }

    private static void toast(Activity act, String msg) {
        // Uses the short duration, so lockout countdowns and error messages vanish on their own
        // without needing to be dismissed.
        Toast.makeText(act, msg, Toast.LENGTH_SHORT).show();
    }
}
