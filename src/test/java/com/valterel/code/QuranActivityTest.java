package com.valterel.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valterel.AppTest;
import com.valterel.iptv.R;
import com.valterel.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuranActivityTest {

    @Before
    public void servers() throws Exception {
        StandInServers.start();
    }

    private static QuranActivity open() {
        QuranActivity a = Robolectric.buildActivity(QuranActivity.class).setup().get();
        ListView list = a.findViewById(R.id.qList);
        assertTrue(AppTest.waitFor(() -> list.getCount() > 0));
        return a;
    }

    /** The station names the list's rows show, top to bottom. */
    private static List<String> rows(QuranActivity a) {
        ListView list = a.findViewById(R.id.qList);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null as the recycled view makes the adapter build a new row for each
            // position, so every name is read from its own view.
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.qName)).getText().toString());
        }
        return out;
    }

    @Test
    public void stationsOfEveryQueryLoadOnceEachByClicks() {
        // stubs/data/radio-stations.json: the Arabic-tagged station comes from the second query but
        // has the most clicks; the broken station and those matching no query stay out.
        assertEquals(Arrays.asList("\u0625\u0630\u0627\u0639\u0629 \u0627\u0644\u0642\u0631\u0622\u0646 \u0627\u0644\u0643\u0631\u064a\u0645 \u0645\u0646 \u0627\u0644\u0642\u0627\u0647\u0631\u0629",
                "Makkah Live Quran", "Quran Radio Cairo", "Al-Quran Al-Kareem FM", "Holy Quran Radio Jordan",
                "Mishary Alafasy Recitations", "Sudan Quran Radio", "Radio Koran"), rows(open()));
    }

    @Test
    public void searchBoxFiltersByNameOrCountry() {
        QuranActivity a = open();
        EditText search = a.findViewById(R.id.qSearch);
        TextView message = a.findViewById(R.id.qMessage);
        // Spaces and capitals in the query still match, so the filter trims and ignores case.
        search.setText(" KORAN ");
        assertEquals(Arrays.asList("Radio Koran"), rows(a));
        // Two rows match by country, not by name.
        search.setText("egypt");
        assertEquals(2, rows(a).size());
        search.setText("xyz");
        assertEquals(0, rows(a).size());
        // With no match the empty message is shown in place of rows.
        assertTrue(message.isShown());
        assertEquals(a.getString(R.string.quran_empty), message.getText().toString());
    }

    @Test
    public void pickedStationPlaysLiveAndPauses() {
        QuranActivity a = open();
        ListView list = a.findViewById(R.id.qList);
        TextView status = a.findViewById(R.id.qBarStatus);
        Button playPause = a.findViewById(R.id.qPlayPause);
        // Position 1 is the second row, Makkah Live Quran in the expected order.
        list.performItemClick(null, 1, 1);
        assertTrue(a.findViewById(R.id.qBar).isShown());
        assertEquals("Makkah Live Quran", ((TextView) a.findViewById(R.id.qBarName)).getText().toString());
        // Waits because the live status is set only once the stream starts, not on the click
        // itself.
        assertTrue(AppTest.waitFor(() -> a.getString(R.string.quran_live).equals(status.getText().toString())));

        playPause.performClick();
        assertEquals(a.getString(R.string.quran_paused), status.getText().toString());
        // Paused, the button shows the play glyph.
        assertEquals("\u25B6", playPause.getText().toString());
        playPause.performClick();
        // The second click restores the live status at once, with no wait.
        assertEquals(a.getString(R.string.quran_live), status.getText().toString());
    }

    @Test
    public void failedLoadShowsErrorAndTapRetries() {
        // Makes the stub's station request fail for the activity built next.
        System.setProperty("stubs.radio.fail", "true");
        QuranActivity a = Robolectric.buildActivity(QuranActivity.class).setup().get();
        TextView message = a.findViewById(R.id.qMessage);
        try {
            assertTrue(AppTest.waitFor(message::isShown));
            assertEquals(a.getString(R.string.quran_error), message.getText().toString());
        } finally {
            // Cleared in finally so a failed assertion cannot leave later tests with a failing
            // stub, and so the retry below succeeds.
            System.clearProperty("stubs.radio.fail");
        }
        // A tap on the error message reloads the stations.
        message.performClick();
        ListView list = a.findViewById(R.id.qList);
        assertTrue(AppTest.waitFor(() -> list.getCount() == 8));
        assertFalse(message.isShown());
    }
}
