/*
 * Base activity for the app's screens that adds a helper mapping the saved theme preference to the
 * AppCompat default night mode, in the same way as App.applyAppTheme.
 */
package zennoren.cursorr.activities.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import zennoren.cursorr.utils.PreferenceUtil;

public class BaseAppActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void applyAppTheme() {
        String app_theme = PreferenceUtil.getInstance(this).getAppTheme();

        // Unknown values leave the mode unchanged, and onCreate here does not call this method, so
        // subclasses must call it themselves.
        switch (app_theme) {
            case "system":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case "dark":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            case "light":
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }
}
