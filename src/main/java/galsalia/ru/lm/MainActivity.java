/*
 * Single activity that swaps screens inside one container. onCreate loads the layout, publishes
 * the default SharedPreferences in a static field, and shows the new-client screen on a fresh
 * start. Each menu item replaces the container's fragment with a new instance. All switching goes
 * through show, so exactly one screen sits in the container and none is kept on a back stack.
 */
package galsalia.ru.lm;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import galsalia.ru.lm.Fragment.FragmentFoundSim;
import galsalia.ru.lm.Fragment.FragmentMovFunds;
import galsalia.ru.lm.Fragment.FragmentMyResults;
import galsalia.ru.lm.Fragment.FragmentNewClient;

/**
 * Hosts the four screens and Settings in one container; the options menu switches between them.
 */
public class MainActivity extends AppCompatActivity implements FragmentFoundSim.OnFragmentInteractionListener,
        FragmentMovFunds.OnFragmentInteractionListener, FragmentMyResults.OnFragmentInteractionListener,
        FragmentNewClient.OnFragmentInteractionListener {
    /**
     * Assigned in onCreate before any fragment is shown, so screens and tests can read settings
     * such as userid through it. It stays null until a MainActivity has been created.
     */
    public static SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Skipped after recreation because the fragment manager restores the previous screen by
        // itself; replacing it would throw away that screen's state.
        if (savedInstanceState == null)
            show(new FragmentNewClient());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_new_client:
                show(new FragmentNewClient());
                return true;
            case R.id.nav_found_sim:
                show(new FragmentFoundSim());
                return true;
            case R.id.nav_mov_funds:
                show(new FragmentMovFunds());
                return true;
            case R.id.nav_my_results:
                show(new FragmentMyResults());
                return true;
            case R.id.nav_settings:
                show(new SettingsFragment());
                return true;
        }
        // Ids without a case here go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void show(Fragment fragment) {
        // Nothing is added to the back stack, so back leaves the activity rather than returning to
        // the previous screen. Each call swaps in a fresh fragment, dropping whatever the old one
        // held.
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
