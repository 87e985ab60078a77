/*
 * Hosts the settings fragment as the whole screen and listens to the shared preferences while
 * alive, so a new theme restyles this screen at once.
 */
package zennoren.cursorr.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import zennoren.cursorr.activities.base.BaseAppActivity;
import zennoren.cursorr.fragments.SettingsFragment;
import zennoren.cursorr.utils.PreferenceUtil;

/**
 * Shows the settings; a new theme is applied as soon as it is chosen.
 */
public class SettingsActivity extends BaseAppActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its fragment back from the fragment manager, so adding one
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
        PreferenceUtil.getInstance(this).registerOnSharedPreferenceChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        // Pairs the registration in onCreate, so the listener lives only as long as this activity.
        PreferenceUtil.getInstance(this).unregisterOnSharedPreferenceChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("app_theme".equals(key)) {
            applyAppTheme();
        }
    }
}
