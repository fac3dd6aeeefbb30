/*
 * Drives the category order screen opened from the classic home screen's settings dialog, and
 * checks the order it saves. Setup fills the live list with three categories. The test picks one
 * up with OK, moves it with the D-pad and drops it, then reads the stored order back through
 * Global.
 */
package com.valterel.code;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.widget.ListView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.model.Category;
import com.valterel.model.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CategoryOrderActivityTest {

    @Before
    public void setUp() {
        AppTest.loginPreferences();
        // Global's lists are static, so they are emptied before the three live categories are
        // added.
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        for (String name : new String[]{"News", "Sports", "Kids"}) {
            Category c = new Category();
            // Ids follow the list size, so News, Sports and Kids get 1, 2 and 3.
            c.id = Global.liveList.size() + 1;
            c.title = name;
            Global.liveList.add(c);
        }
    }

    @Test
    public void settingsOrderMovesAPickedUpCategory() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.btn_settings).performClick();
        AppTest.clickInDialog(home.getString(R.string.settings_order));
        AppTest.clickInDialog(home.getString(R.string.order_pick_live));
        CategoryOrderActivity order = AppTest.next(home);

        // The list is taken as whatever view holds focus when the screen opens.
        ListView list = (ListView) order.getWindow().getDecorView().findFocus();
        list.performItemClick(list.getChildAt(2), 2, 3);             // OK picks "Kids" up
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)); // stays first
        list.performItemClick(list.getChildAt(0), 0, 3);             // OK drops it

        // Starting from 1, 2, 3, the first two UPs move Kids from position 2 to 0, giving 3, 1, 2;
        // the third UP changes nothing.
        assertEquals(Arrays.asList(3, 1, 2), Global.getCatOrder(Global.MODE_LIVE));
        assertEquals("Kids", Global.applyCatOrder(Global.MODE_LIVE, Global.liveList).get(0).title);
        order.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        assertEquals(Arrays.asList(3, 1, 2), Global.getCatOrder(Global.MODE_LIVE));  // dropped: nothing moves
    }
}
