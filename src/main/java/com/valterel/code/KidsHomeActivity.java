package com.valterel.code;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valterel.iptv.R;
import com.valterel.model.Global;
import com.valterel.model.KidsMode;
import com.valterel.remote.RemoteServer;
import com.valterel.util.LocaleHelper;

/**
 * The screen kids mode lands on: one entry for each of live, movies and series that has something
 * open for kids, each opening the player in that mode. Leaving (the exit entry or Back) asks the
 * PIN; the right PIN turns kids mode off and opens the home screen the theme setting chooses.
 */
public class KidsHomeActivity extends Activity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RemoteServer.attach(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xFF0B0E13);
        root.addView(KidsUi.header(this, getString(R.string.kids_title), d));

        int[] modes = {Global.MODE_LIVE, Global.MODE_MOVIE, Global.MODE_SERIE};
        int[] names = {R.string.kids_live, R.string.kids_movies, R.string.kids_series};
        View first = null;
        for (int i = 0; i < modes.length; i++) {
            if (!KidsMode.hasContent(modes[i])) continue;
            final int mode = modes[i];
            View row = KidsUi.row(this, getString(names[i]), d, () -> startActivity(
                    new Intent(this, PlayerActivity.class).putExtra("INITIAL_MODE", mode)));
            root.addView(row);
            if (first == null) first = row;
        }
        if (first == null) {
            TextView empty = new TextView(this);
            empty.setText(getString(R.string.kids_empty));
            empty.setTextColor(0xFF8C98A6);
            empty.setPadding(0, (int) (12 * d), 0, (int) (12 * d));
            root.addView(empty);
        }
        View exit = KidsUi.row(this, getString(R.string.kids_exit), d, this::askToLeave);
        root.addView(exit);
        setContentView(root);
        (first != null ? first : exit).requestFocus();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            askToLeave();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void askToLeave() {
        KidsUi.askPin(this, () -> {
            KidsMode.setOn(false);
            startActivity(new Intent(this, Global.THEME_MODERN.equals(Global.getHomeTheme())
                    ? HomeActivityV2.class : HomeActivity.class));
            finish();
        });
    }
}
