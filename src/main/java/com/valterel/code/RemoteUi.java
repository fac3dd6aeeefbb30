/*
 * Builds the remote-control pairing dialog entirely in code and wires it to the static state of
 * RemoteServer and RemoteActions. show makes sure the server is running, then places a QR image
 * beside texts for the title, instructions, address, code and paired count. One refresh routine
 * fills those texts and runs at open, again after a short delay, after forgetting phones, and on
 * each successful pair. The pair listener is registered for the dialog's lifetime and cleared on
 * dismiss; qrBitmap, text and button are stateless helpers used only by show.
 */
package com.valterel.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valterel.iptv.R;
import com.valterel.remote.RemoteActions;
import com.valterel.remote.RemoteServer;

import java.util.EnumMap;
import java.util.Map;

/**
 * Dialog that shows the remote-control QR code, address and pairing code.
 */
final class RemoteUi {

    private RemoteUi() {
    }

    /** Shows the QR + URL/code panel, starting the server if it was off. */
    static void show(final Activity activity) {
        // An off server is switched on through setEnabled, and an already enabled one goes through
        // start, so opening the dialog always asks for a running server.
        if (!RemoteServer.isEnabled()) {
            RemoteServer.setEnabled(true);
        } else {
            RemoteServer.start();
        }

        // Density scales every dp size below; at density 2.0 the 22 dp padding becomes 44 px and
        // the QR square becomes 380 px.
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        final int pad = (int) (22 * density);
        card.setPadding(pad, pad, pad, pad);
        android.graphics.drawable.GradientDrawable cardBg = new android.graphics.drawable.GradientDrawable();
        cardBg.setColor(0xF01A1A1E);
        cardBg.setCornerRadius(18 * density);
        card.setBackground(cardBg);

        final android.widget.ImageView qr = new android.widget.ImageView(activity);
        int qrSide = (int) (190 * density);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(qrSide, qrSide);
        qrLp.setMarginEnd(pad);
        card.addView(qr, qrLp);

        LinearLayout info = new LinearLayout(activity);
        info.setOrientation(LinearLayout.VERTICAL);
        card.addView(info);

        info.addView(text(activity, "\uD83D\uDCF1  " + activity.getString(R.string.remote_title), 20, true, 0xFFFFFFFF));
        TextView how = text(activity, activity.getString(R.string.remote_how), 14, false, 0xFFB8C2CC);
        how.setPadding(0, (int) (6 * density), 0, (int) (10 * density));
        how.setMaxWidth((int) (380 * density));
        info.addView(how);

        final TextView urlText = text(activity, "", 17, true, 0xFF7FB3FF);
        info.addView(urlText);
        final TextView codeText = text(activity, "", 34, true, 0xFFFFFFFF);
        codeText.setLetterSpacing(0.3f);
        codeText.setPadding(0, (int) (6 * density), 0, (int) (4 * density));
        info.addView(codeText);
        final TextView pairedText = text(activity, "", 13, false, 0xFF9AA6B2);
        info.addView(pairedText);

        // Created before the action buttons so the off button can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(card).create();

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setPadding(0, (int) (14 * density), 0, 0);
        info.addView(actions);

        // Redraws address, code, QR and paired count from the running server's current state.
        final Runnable refresh = () -> {
            String url = RemoteServer.url();
            // A null url is shown as the no-network text, and the code and QR are blanked so no
            // earlier pairing data stays on screen.
            if (url == null) {
                urlText.setText(activity.getString(R.string.remote_no_network));
                codeText.setText("");
                qr.setImageBitmap(null);
            } else {
                urlText.setText(url);
                codeText.setText(RemoteServer.code());
                // For url U and code 4821 the QR encodes U?c=4821, so a scanning phone gets the
                // address and the code together.
                String payload = url + "?c=" + RemoteServer.code(); // the QR carries the code too
                qr.setImageBitmap(qrBitmap(payload, (int) (190 * density)));
            }
            pairedText.setText(activity.getString(R.string.remote_paired_n,
                    String.valueOf(RemoteServer.pairedCount())));
        };

        actions.addView(button(activity, density, activity.getString(R.string.remote_forget),
                () -> {
                    // Runs refresh straight after so the paired count reflects the change.
                    RemoteServer.forgetPhones();
                    refresh.run();
                }));
        actions.addView(button(activity, density, activity.getString(R.string.remote_off),
                () -> {
                    // Turning the server off also closes the dialog, since nothing in it applies
                    // any more.
                    RemoteServer.setEnabled(false);
                    dialog.dismiss();
                    Toast.makeText(activity, activity.getString(R.string.remote_off_done), Toast.LENGTH_SHORT).show();
                }));

        // A successful pair refreshes this dialog and shows a toast.
        RemoteActions.setPairListener(() -> {
            refresh.run();
            Toast.makeText(activity, activity.getString(R.string.remote_paired_toast), Toast.LENGTH_SHORT).show();
        });
        // Clearing on dismiss stops later pairs from refreshing the views of a closed dialog and
        // drops the listener's hold on the activity.
        dialog.setOnDismissListener(d -> RemoteActions.setPairListener(null));
        dialog.show();
        // The window exists only after show; a transparent window background lets the rounded
        // corners of the card show.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
        }
        // Refresh again shortly after, in case the address was not known yet.
        card.postDelayed(refresh, 300);
        // Immediate fill so the dialog is not blank during the first 300 ms.
        refresh.run();
        // Posted so focus is requested after the dialog is laid out, giving D-pad users a starting
        // point on the first action, forget.
        actions.getChildAt(0).post(() -> actions.getChildAt(0).requestFocus());
    }

    /**
     * Renders content into a size by size black and white bitmap with a one-module quiet zone; any
     * encoding failure returns null, which clears the image view. The pixel loop makes size
     * squared setPixel calls, 144,400 for 380 px.
     */
    private static Bitmap qrBitmap(String content, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    private static TextView text(Activity activity, String value, float sp, boolean bold, int color) {
        TextView t = new TextView(activity);
        t.setText(value);
        // setTextSize with a single float uses sp units.
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) {
            t.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return t;
    }

    /**
     * Builds a focusable pill button for D-pad use, where focused and pressed share the
     * highlighted drawable. StateListDrawable picks the first matching entry, so the empty default
     * state must stay last.
     */
    private static TextView button(Activity activity, float density, String label, Runnable action) {
        TextView b = text(activity, label, 15, true, 0xFFFFFFFF);
        int side = (int) (16 * density);
        int vert = (int) (10 * density);
        b.setPadding(side, vert, side, vert);
        b.setFocusable(true);
        b.setClickable(true);
        android.graphics.drawable.GradientDrawable normal = new android.graphics.drawable.GradientDrawable();
        normal.setColor(0xFF2A3540);
        normal.setCornerRadius(12 * density);
        android.graphics.drawable.GradientDrawable focused = new android.graphics.drawable.GradientDrawable();
        focused.setColor(0xFF2979FF);
        focused.setCornerRadius(12 * density);
        focused.setStroke((int) (2 * density), 0xFFFFFFFF);
        android.graphics.drawable.StateListDrawable states = new android.graphics.drawable.StateListDrawable();
        states.addState(new int[]{android.R.attr.state_focused}, focused);
        states.addState(new int[]{android.R.attr.state_pressed}, focused);
        states.addState(new int[]{}, normal);
        b.setBackground(states);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The gap to the next button reuses the vertical padding value, 10 dp.
        lp.setMarginEnd(vert);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> action.run());
        // The touch listener consumes every event, so the default touch handling never runs. A
        // click comes only from performClick on ACTION_UP, which runs the click listener and its
        // action.
        b.setOnTouchListener((v, ev) -> {
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                v.performClick();
            }
            return true;
        });
        return b;
    }
}
