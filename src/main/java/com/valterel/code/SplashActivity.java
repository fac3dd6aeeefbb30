/*
 * Shows a full-screen intro GIF, then opens LoginActivity with a fade. Before that, it installs a
 * process-wide handler that writes uncaught crashes to a file, and it shows any report left by an
 * earlier crash. Every exit goes through goNext. It is triggered by the GIF ending (+300 ms), a
 * failed load (+800 ms), a tap, any key except Back, the crash dialog closing, or a 10-second
 * fallback. The leaving flag and the open crash dialog make sure only one of these starts the next
 * screen.
 */
package com.valterel.code;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.Animatable2Compat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.valterel.iptv.R;
import com.valterel.remote.RemoteServer;
import com.valterel.util.LocaleHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;

public class SplashActivity extends Activity {

    /**
     * Every delayed goNext is posted here, so removeCallbacksAndMessages(null) cancels all pending
     * exits at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by the first goNext that gets past the dialog check, so later timers, taps or keys never
     * start LoginActivity a second time.
     */
    private boolean leaving;
    /** Le rapport d'un crash précédent tant qu'il est affiché : le splash attend sa fermeture. */
    private AlertDialog crashDialog;
    /** Le gestionnaire de crash est global au processus : un seul est installé. */
    private static boolean crashHandlerSet;

    @Override
    protected void attachBaseContext(Context base) {
        // The context returned by LocaleHelper.wrap becomes the base, so this activity's resource
        // lookups go through it.
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteServer.attach(this);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        // Enregistre les crashs non gérés dans un fichier, affiché au lancement suivant.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash handler writes to this file and showLastCrashIfAny reads it on the next
        // launch.
        final File crashFile = new File(getFilesDir(), "last_crash.txt");
        final Context app = getApplicationContext();
        // The static flag keeps this to one install per process, so the handler captures the
        // application context and file from the first splash created.
        if (!crashHandlerSet) Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                Log.e("VortexCrash", "on " + t.getName(), e);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String vname = "?";
                // If the package lookup fails, the version stays "?".
                try { vname = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName; } catch (Exception ignored) {}
                long max = Runtime.getRuntime().maxMemory();
                // Heap max is shown in MiB: for example, 268435456 bytes becomes "256 MB".
                String head = "version: " + vname + "  heap max: " + (max / 1048576) + " MB  device: " + Build.MODEL + "\n";
                // The stream overwrites the file, so only the most recent crash is kept.
                FileOutputStream fos = new FileOutputStream(crashFile);
                fos.write((head + "thread: " + t.getName() + "\n" + sw).getBytes("UTF-8"));
                fos.close();
            } catch (Exception ignored) {}
            // The previous handler is called outside the try, so the default crash behaviour still
            // runs even when writing the file failed.
            if (previousHandler != null) previousHandler.uncaughtException(t, e);
        });
        crashHandlerSet = true;
        // This runs before the GIF starts; while its dialog shows, goNext returns early, and
        // closing the dialog moves on.
        showLastCrashIfAny(crashFile);

        ImageView logo = findViewById(R.id.splash_logo);

        // Tap anywhere = passer direct
        findViewById(R.id.splash_root).setOnClickListener((View v) -> goNext());

        // goNext() est déclenché par onAnimationEnd : le splash dure donc juste la durée du GIF.
        Glide.with(this)
                .asGif()
                .load(R.raw.onex_intro)
                .listener(new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model,
                                                Target<GifDrawable> target, boolean isFirstResource) {
                        // If the GIF cannot load, the splash still leaves, after 800 ms.
                        handler.postDelayed(() -> goNext(), 800);
                        // Returning false lets Glide finish its normal failure handling on the
                        // target.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(GifDrawable resource, Object model,
                                                   Target<GifDrawable> target, DataSource dataSource,
                                                   boolean isFirstResource) {
                        // 1 seule boucle : la jouer entière puis enchaîner sur l'écran suivant.
                        resource.setLoopCount(1);
                        // With the loop count set to 1, this fires once after the single
                        // play-through.
                        resource.registerAnimationCallback(new Animatable2Compat.AnimationCallback() {
                            @Override
                            public void onAnimationEnd(Drawable drawable) {
                                handler.postDelayed(() -> goNext(), 300);
                            }
                        });
                        // Returning false lets Glide put the drawable into logo and start it.
                        return false;
                    }
                })
                .into(logo);

        // Filet de sécurité si le timing du GIF ou l'événement onAnimationEnd ne déclenchent pas.
        handler.postDelayed(this::goNext, 10000);
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent ev) {
        // Back keeps the default behaviour; any other key skips the splash.
        if (key == KeyEvent.KEYCODE_BACK) return super.onKeyDown(key, ev);
        goNext();
        return true;
    }

    private void goNext() {
        // This check returns without setting leaving, so a later call made once the dialog is
        // closed can still proceed.
        if (leaving || crashDialog != null && crashDialog.isShowing()) return;
        leaving = true;
        // Clears the 10-second fallback and any other pending exit.
        handler.removeCallbacksAndMessages(null);
        // leaving is already true here, so a finishing or destroyed activity never retries.
        if (isFinishing() || isDestroyed()) return;

        Intent next = new Intent(this, LoginActivity.class);

        // Propager les extras d'historique vers LoginActivity
        Intent incoming = getIntent();
        // The history extras are forwarded only when INITIAL_HISTORY is true, with defaults 0 for
        // the mode and -1 for the channel id.
        if (incoming != null && incoming.getBooleanExtra("INITIAL_HISTORY", false)) {
            next.putExtra("INITIAL_MODE",        incoming.getIntExtra("INITIAL_MODE", 0));
            next.putExtra("INITIAL_HISTORY",     true);
            next.putExtra("INITIAL_HISTORY_CHN_ID", incoming.getIntExtra("INITIAL_HISTORY_CHN_ID", -1));
        }

        startActivity(next);
        // Must come right after startActivity to replace the transition animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Si un crash précédent a écrit le fichier, l'affiche dans une boîte de dialogue ;
     * à sa fermeture, le supprime et passe à l'écran suivant.
     */
    private void showLastCrashIfAny(File crashFile) {
        try {
            // A missing or empty file means no dialog, and the splash runs normally.
            if (!crashFile.exists() || crashFile.length() == 0) return;
            RandomAccessFile raf = new RandomAccessFile(crashFile, "r");
            // At most the first 4000 bytes are read; a longer report is cut.
            byte[] buf = new byte[(int) Math.min(raf.length(), 4000)];
            raf.readFully(buf);
            raf.close();
            String msg = new String(buf, "UTF-8");
            // The dismiss listener runs for the OK button and for a cancel alike; deleting the
            // file means a report is shown only once.
            crashDialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.crash_report_title))
                .setMessage(msg)
                .setPositiveButton(getString(R.string.ok), null)
                .setCancelable(true)
                .setOnDismissListener(d -> { crashFile.delete(); goNext(); })
                .show();
        } catch (Exception ignored) {}
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending goNext posts so none run after destruction.
        handler.removeCallbacksAndMessages(null);
    }
}
