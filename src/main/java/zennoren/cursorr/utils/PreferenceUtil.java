/*
 * Wraps the default SharedPreferences in one cached instance and gives typed access to the
 * settings: strings parsed into numbers, a mouse mode that can fall back on the last one used, and
 * premium flags. Favourites are kept as a single JSON string of a ServerInfo list. Each change
 * reads the list, edits it by address and writes it back whole. Listener registration is passed
 * through so screens can react to changes.
 */
package zennoren.cursorr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import zennoren.cursorr.network.models.ServerInfo;

/**
 * The app's settings and stored state, in the default shared preferences that the settings screen
 * writes. Defaults match xml/preferences.
 */
public class PreferenceUtil {
    /**
     * Replaced whenever getInstance is given a different application context.
     */
    private static PreferenceUtil sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PreferenceUtil(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferenceUtil getInstance(Context context) {
        // Keeping the application context rather than the caller's keeps the cached instance from
        // holding on to an activity.
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new PreferenceUtil(appContext);
        }
        return sInstance;
    }

    public String getAppTheme() {
        return mPreferences.getString("app_theme", "system");
    }

    public String getDeviceName() {
        return mPreferences.getString("device_name", Build.MODEL);
    }

    public float get2dMouseSensitivity() {
        // These settings are stored as strings, so they are parsed; a stored value that is not a
        // number makes parseFloat throw NumberFormatException.
        return Float.parseFloat(mPreferences.getString("mouse_2d_sensitivity", "1.0"));
    }

    public float get3dMouseSensitivity() {
        return Float.parseFloat(mPreferences.getString("mouse_3d_sensitivity", "1.0"));
    }

    public float getScrollSensitivity() {
        return Float.parseFloat(mPreferences.getString("scroll_sensitivity", "1.0"));
    }

    /**
     * @return 0 (2D) or 1 (3D); the setting "2" means the last used mode
     */
    public int getDefaultMouseMode() {
        int mode = Integer.parseInt(mPreferences.getString("mouse_mode", "0"));
        // Example: mouse_mode "2" with last_mouse_mode 1 returns 1, and with no last mode stored
        // it returns 0; any other mode is returned as it is.
        return mode == 2 ? mPreferences.getInt("last_mouse_mode", 0) : mode;
    }

    public void setLastMouseMode(int mode) {
        mPreferences.edit().putInt("last_mouse_mode", mode).apply();
    }

    public boolean isVolumeButtonsEnabled() {
        return mPreferences.getBoolean("volume_buttons", false);
    }

    public boolean isVibrationEnabled() {
        return mPreferences.getBoolean("vibrate_on_press", true);
    }

    public boolean isGestureRecognitionEnabled() {
        return mPreferences.getBoolean("recognize_gestures", true);
    }

    public boolean isTouchpadTrailEnabled() {
        return mPreferences.getBoolean("touchpad_trail", true);
    }

    public boolean isBroadcastScanEnabled() {
        return mPreferences.getBoolean("broadcast_scan", true);
    }

    /**
     * Where the discovery request is sent; no screen sets it, so that it can point at a test host.
     */
    public String getBroadcastAddress() {
        // The default is the limited broadcast address, which reaches every host on the local
        // network.
        return mPreferences.getString("broadcast_address", "255.255.255.255");
    }

    public boolean isUserPremium() {
        return mPreferences.getBoolean("user_premium", false);
    }

    /**
     * Becoming premium also raises the first-premium flag, so MainActivity recreates itself once.
     */
    public void setUserPremium(boolean premium) {
        // Both flags go in one edit, so they are written together; passing false also clears
        // first_premium.
        mPreferences.edit().putBoolean("user_premium", premium).putBoolean("first_premium", premium).apply();
    }

    public boolean isFirstPremium() {
        return mPreferences.getBoolean("first_premium", false);
    }

    public void setUserFirstPremium() {
        // Writes false, so isFirstPremium reports a change to premium only until this is called.
        mPreferences.edit().putBoolean("first_premium", false).apply();
    }

    public ArrayList<ServerInfo> getFavouritesDevices() {
        // Returns an empty list when nothing is stored. Each call parses afresh, so callers get
        // new objects that don't affect storage until saved; alive, being transient, comes back
        // false.
        return new Gson().fromJson(mPreferences.getString("favourite_devices", "[]"),
                new TypeToken<ArrayList<ServerInfo>>() {}.getType());
    }

    /**
     * Stores the device as a favourite, replacing a favourite with the same address.
     */
    public void addDeviceToFavourites(ServerInfo device) {
        // Set before serializing so the stored copy carries memorized = true; the caller's object
        // is changed as well.
        device.setMemorized(true);
        ArrayList<ServerInfo> devices = getFavouritesDevices();
        // Entries match by address, not by identity: a PC found again at the same address with a
        // new name replaces the stored entry and keeps its position.
        int index = indexOf(devices, device);
        if (index >= 0) {
            devices.set(index, device);
        } else {
            devices.add(device);
        }
        saveFavourites(devices);
    }

    public void removeDeviceFromFavourites(ServerInfo device) {
        ArrayList<ServerInfo> devices = getFavouritesDevices();
        int index = indexOf(devices, device);
        if (index >= 0) {
            devices.remove(index);
        }
        // Written back even when nothing matched, which stores the same list again.
        saveFavourites(devices);
    }

    public void registerOnSharedPreferenceChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPreferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    private int indexOf(ArrayList<ServerInfo> devices, ServerInfo device) {
        for (int i = 0; i < devices.size(); i++) {
            // The stored entry's address is the receiver of equals.
            if (devices.get(i).getAddress().equals(device.getAddress())) {
                return i;
            }
        }
        return -1;
    }

    private void saveFavourites(ArrayList<ServerInfo> devices) {
        mPreferences.edit().putString("favourite_devices", new Gson().toJson(devices)).apply();
    }
}
