/*
 * Robolectric tests that drive the preference screen of SettingsActivity and follow each changed
 * value to where it is used: PreferenceUtil, the permission request a connected StandIn prints, or
 * an already open MainActivity. They also run the premium buy and restore paths against billing,
 * which ends unpaid. openSettings must run before preference or click, because both read the
 * fragment field it sets. Night mode is global state held by AppCompatDelegate, so the theme check
 * puts it back to "system" before the test ends.
 */
package zennoren.cursorr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import zennoren.cursorr.activities.MainActivity;
import zennoren.cursorr.activities.SettingsActivity;
import zennoren.cursorr.controls.Touchpad;
import zennoren.cursorr.fragments.SettingsFragment;
import zennoren.cursorr.utils.PreferenceUtil;

public class SettingsTest extends AppTestBase {
    /**
     * Set by openSettings and null until then; each test opens its own screen.
     */
    private SettingsActivity settings;
    private SettingsFragment fragment;

    /**
     * The idle call lets posted work settle before the lookup. The fragment is looked up in the
     * framework FragmentManager under android.R.id.content, not in a support manager.
     */
    private void openSettings() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Returns null for a key that is not on the screen; the premium test relies on this to show
     * that items were removed.
     */
    private Preference preference(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Calls the click listener directly instead of performClick, so a missing key or a preference
     * without a listener fails with a NullPointerException. Idling afterwards lets the dialogs and
     * intents started by the listener appear before the caller checks them.
     */
    private void click(String key) {
        Preference preference = preference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        idle();
    }

    /**
     * Looks only at the most recently created dialog, and fails if no dialog has been shown yet.
     */
    private static boolean dialogShows(String text) {
        return containsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search that matches only whole, equal text: for a search for "Buy", a TextView
     * reading "Buy now" does not count.
     */
    private static boolean containsText(android.view.View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (containsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void settingsAreShownSavedAndReachTheNextConnection() throws Exception {
        openSettings();
        // Passing the key as the assertion message names exactly which preference is missing.
        for (String key : new String[]{"device_name", "mouse_2d_sensitivity", "mouse_3d_sensitivity", "scroll_sensitivity",
                "vibrate_on_press", "touchpad_trail", "recognize_gestures", "volume_buttons", "app_theme", "mouse_mode",
                "broadcast_scan", "buy_premium", "restore_premium", "app_license", "app_support", "app_website"}) {
            assertNotNull(key, preference(key));
        }
        // Before any purchase the license row shows the free summary.
        assertEquals(settings.getString(R.string.pref_app_license_free), preference("app_license").getSummary());
        ((EditTextPreference) preference("device_name")).setText("Office phone");
        assertEquals("Office phone", PreferenceUtil.getInstance(app).getDeviceName());

        click("app_support");
        // The support row must open a SENDTO intent whose data is "mailto:" followed by the
        // support address string.
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + settings.getString(R.string.app_support), mail.getDataString());
        click("app_website");
        assertEquals(Intent.ACTION_VIEW, shadowOf(settings).getNextStartedActivity().getAction());

        try (StandIn pc = new StandIn("--name", "Desk")) {
            // A gyroscope is registered with the shadow SensorManager before launch, so the
            // launched screen finds one.
            shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
            ConnectionTest.connect(launch(), pc);
            // Proves that the name saved through the preference is the one sent to the peer when
            // connecting.
            assertTrue(pc.printed("permission request from Office phone"));
        }
        // Last, and back to the default at the end: a new theme recreates every open screen
        ((ListPreference) preference("app_theme")).setValue("dark");
        // "dark" maps to MODE_NIGHT_YES, and "system" maps to MODE_NIGHT_FOLLOW_SYSTEM.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        ((ListPreference) preference("app_theme")).setValue("system");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void changesReachAnOpenMouseScreen() throws Exception {
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        try (StandIn pc = new StandIn("--name", "Desk")) {
            MainActivity activity = launch();
            ConnectionTest.connect(activity, pc);
            // Settings open only after the connection exists, so every change below must reach a
            // running mouse screen without a restart.
            openSettings();
            ((ListPreference) preference("mouse_2d_sensitivity")).setValue("2.0");
            ((ListPreference) preference("scroll_sensitivity")).setValue("0.5");
            ((ListPreference) preference("mouse_3d_sensitivity")).setValue("1.5");
            ((SwitchPreference) preference("vibrate_on_press")).setChecked(false);

            Touchpad touchpad = activity.findViewById(R.id.touchpad);
            touchpad.onTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, 100, 100));
            // Moving from x 100 to 103 gives a delta of 3, 0. The expected line carries that raw
            // delta next to the new sensitivity, formatted to two decimals.
            touchpad.onTouchEvent(MouseTest.touch(MotionEvent.ACTION_MOVE, 103, 100));
            pc.await("move 3 0 sensitivity 2.00");
            // A touch 20 px inside the right edge lands in the scroll strip. A move from y 100 to
            // 102 is expected as "scroll 0 -2", so the vertical sign is inverted.
            float strip = touchpad.getWidth() - 20;
            touchpad.onTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, strip, 100));
            touchpad.onTouchEvent(MouseTest.touch(MotionEvent.ACTION_MOVE, strip, 102));
            pc.await("scroll 0 -2 sensitivity 0.50");
            // Sends a default Quaternion straight through the client thread held by
            // NetworkManager; the expected line must carry the 1.5 sensitivity set above.
            zennoren.cursorr.network.NetworkManager.mClientIOThread.send3dMouseData(new zennoren.cursorr.mouse.representation.Quaternion());
            pc.await("3d w=1.0000 x=0.0000 y=0.0000 z=0.0000 init=true sensitivity 1.50");

            activity.findViewById(R.id.button_touch_right).dispatchTouchEvent(MouseTest.touch(MotionEvent.ACTION_DOWN, 5, 5));
            pc.await("button right");
            // With vibrate_on_press switched off, pressing the right button still reaches the peer
            // but leaves the vibrator idle.
            assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        }
    }

    @Test
    public void premiumGoesThroughBillingWhichAnswersUnpaid() {
        openSettings();
        // Opens the premium description dialog; its buy button then starts billing, whose answer
        // here ends in the error dialog.
        click("buy_premium");
        assertTrue(dialogShows(settings.getString(R.string.premium_description)));
        ShadowDialog.getLatestDialog().findViewById(R.id.buyButton).performClick();
        // Waits with a limit of 5000 until the error dialog appears; the user stays non-premium.
        idleUntil("the error dialog", 5000, () -> dialogShows(settings.getString(R.string.premium_error)));
        assertFalse(PreferenceUtil.getInstance(app).isUserPremium());

        ShadowDialog.getLatestDialog().dismiss();
        click("restore_premium");
        // After the dismiss, the latest dialog is still the dismissed one until a new dialog
        // opens. Checking isShowing makes the wait last until restore shows its own error dialog.
        idleUntil("the error dialog after restore", 5000, () -> ShadowDialog.getLatestDialog().isShowing()
                && dialogShows(settings.getString(R.string.premium_error)));
        assertFalse(PreferenceUtil.getInstance(app).isUserPremium());

        // For a non-premium user, a click on volume_buttons resets the switch to off and opens the
        // buy dialog instead.
        SwitchPreference volume = (SwitchPreference) preference("volume_buttons");
        volume.setChecked(true);
        click("volume_buttons");
        assertFalse(volume.isChecked());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buyButton));
    }

    @Test
    public void premiumRemovesTheOfferAndRecreatesMainActivityOnce() {
        grantPermissions();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Premium is set after MainActivity is created but before settings open, so both screens
        // see it.
        PreferenceUtil.getInstance(app).setUserPremium(true);
        openSettings();
        assertNull(preference("group_premium"));
        assertNull(preference("buy_premium"));
        assertEquals(settings.getString(R.string.pref_app_license_premium), preference("app_license").getSummary());

        MainActivity before = main.get();
        // The first resume after becoming premium clears the first-premium flag and recreates the
        // activity. The second resume must keep the same instance, so the recreation happens only
        // once.
        main.pause().resume();
        idle();
        assertFalse(PreferenceUtil.getInstance(app).isFirstPremium());
        assertTrue(main.get() != before);
        MainActivity recreated = main.get();
        main.pause().resume();
        idle();
        assertTrue(main.get() == recreated);
    }
}
