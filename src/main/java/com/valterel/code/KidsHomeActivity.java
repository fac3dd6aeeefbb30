package com.valterel.code;

import android.app.Activity;

/** The screen kids mode lands on. Its content comes with the kids-mode issue. */
public class KidsHomeActivity extends Activity {
}
