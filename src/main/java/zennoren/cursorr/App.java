/*
 * Application subclass that stores itself in a static field on startup and sets the AppCompat
 * default night mode from the saved theme preference, before any activity is created.
 */
package zennoren.cursorr;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

import zennoren.cursorr.utils.PreferenceUtil;

public class App extends Application
{
	public static App app;

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		applyAppTheme();
	}

	public void applyAppTheme() {
		String app_theme = PreferenceUtil.getInstance(this).getAppTheme();

		// Values other than system, dark or light match no case, so the night mode is left
		// unchanged.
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
	
	public static App getInstance() {
        return app;
    }
	
}
