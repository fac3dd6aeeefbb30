package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.valterel.iptv.R;
import com.valterel.model.Global;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void loginScreenInflatesWithMacLine() {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] ids = {R.id.loginMessage, R.id.loginCode, R.id.loginButton, R.id.loginLoad,
                R.id.tvMacAddress, R.id.loginUser, R.id.loginPass, R.id.tab_code, R.id.tab_xtream,
                R.id.pane_code, R.id.pane_xtream};
        for (int id : ids) assertNotNull(a.getResources().getResourceEntryName(id), a.findViewById(id));

        TextView mac = a.findViewById(R.id.tvMacAddress);
        assertEquals(View.VISIBLE, mac.getVisibility());
        assertTrue(Global.mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}"));
        assertTrue(mac.getText().toString().startsWith(Global.mac));
        assertTrue(a.findViewById(R.id.pane_code).isShown());
    }
}
