/*
 * Robolectric test that drives MainActivity through its options menu. The open helper clicks a
 * menu item, drains the main looper so the fragment transaction commits, and returns whatever
 * fragment fills the container. The single test checks each screen's fragment type and one view
 * from its layout. It then stores an engineer id through Settings, reads it back via
 * MainActivity.sp, and shows the funds screen refusing an empty number once that id is set.
 */
package galsalia.ru.lm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.EditTextPreference;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import galsalia.ru.lm.Fragment.FragmentFoundSim;
import galsalia.ru.lm.Fragment.FragmentMovFunds;
import galsalia.ru.lm.Fragment.FragmentMyResults;
import galsalia.ru.lm.Fragment.FragmentNewClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    private android.app.Fragment open(int item) {
        shadowOf(activity).clickMenuItem(item);
        // commit() is asynchronous. Without idling the looper, findFragmentById would still return
        // the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void menuOpensEachScreenAndSettingsKeepTheEngineerId() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentNewClient);
        // Finding a view by id proves the new fragment's layout was inflated into the activity,
        // not merely that the fragment was added.
        assertNotNull(activity.findViewById(R.id.imei_number));

        assertTrue(open(R.id.nav_found_sim) instanceof FragmentFoundSim);
        assertNotNull(activity.findViewById(R.id.list_info));
        assertTrue(open(R.id.nav_my_results) instanceof FragmentMyResults);
        assertNotNull(activity.findViewById(R.id.fabPrint));
        assertTrue(open(R.id.nav_new_client) instanceof FragmentNewClient);
        assertNotNull(activity.findViewById(R.id.btnImage));

        SettingsFragment settings = (SettingsFragment) open(R.id.nav_settings);
        ((EditTextPreference) settings.findPreference("userid")).setText("000000042");
        // The setText above persists the value immediately, so it can be read back without leaving
        // the Settings screen.
        assertEquals("000000042", MainActivity.sp.getString("userid", null));

        // The funds screen reads the id that Settings stored: with it, only the empty numbers are refused.
        assertTrue(open(R.id.nav_mov_funds) instanceof FragmentMovFunds);
        ((EditText) activity.findViewById(R.id.number_old)).setText("");
        // The number field was emptied and the id is set, so the expected toast is the bad-fields
        // message rather than the missing-id one.
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Не корректно заполнены поля!", ShadowToast.getTextOfLatestToast());
    }
}
