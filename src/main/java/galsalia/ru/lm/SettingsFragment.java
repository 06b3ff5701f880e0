/*
 * Builds its whole screen from the preferences XML resource, and changed values go straight into
 * the default SharedPreferences that MainActivity.sp reads.
 */
package galsalia.ru.lm;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Settings: the engineer id ("userid") that the screens send and the 1C server address ("server")
 * that Connection posts to, both kept in the default SharedPreferences.
 */
public class SettingsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
