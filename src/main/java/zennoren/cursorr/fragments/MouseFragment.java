package zennoren.cursorr.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import zennoren.cursorr.R;
import zennoren.cursorr.activities.SettingsActivity;
import zennoren.cursorr.controls.Touchpad;
import zennoren.cursorr.mouse.orientation.KalmanFilterProvider;
import zennoren.cursorr.mouse.orientation.OrientationProvider;
import zennoren.cursorr.network.NetworkManager;
import zennoren.cursorr.utils.PreferenceUtil;

/**
 * This is the base fragment of the touchpad/mouse activity. It allows for sending mouse data to a server
 */
public class MouseFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    private Touchpad mTouchpad;

    private OrientationProvider mOrientationProvider;
    /**
     * 0 is 2D mouse mode, 1 is 3D mouse mode.
     */
    private int mMouseMode = 0;
    private boolean mVolumeButtonsEnabled = false;
    private boolean mVibrationEnabled = false;

    private Vibrator mVibrator;
    private boolean mFirstTouch;
    private long mTouchTime;
    private Toast mToast;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mouse, container, false);

        Button touchLeft = view.findViewById(R.id.button_touch_left);
        Button touchRight = view.findViewById(R.id.button_touch_right);
        Button touchMiddle = view.findViewById(R.id.button_touch_middle);

        ImageButton settingsButton = view.findViewById(R.id.button_settings);
        ImageButton backButton = view.findViewById(R.id.button_back);
        ImageButton modeButton = view.findViewById(R.id.button_mode);

        mTouchpad = view.findViewById(R.id.touchpad);

        // A saved mode takes precedence over the default mode preference, so recreating the
        // fragment keeps the current mode.
        if (savedInstanceState != null) {
            mMouseMode = savedInstanceState.getInt("mMouseMode", 0);

        } else {
            mMouseMode = PreferenceUtil.getInstance(getActivity()).getDefaultMouseMode();
        }

        // With animate false, neither the rotation nor the toast is shown. Mode 1 still starts the
        // orientation provider, and the mode is still stored as the last used mode.
        switchMode(mMouseMode, modeButton, false);

        touchLeft.setOnTouchListener(this);
        touchRight.setOnTouchListener(this);
        touchMiddle.setOnTouchListener(this);
        settingsButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);

        // Vibration
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Preferences
        PreferenceUtil pref = PreferenceUtil.getInstance(getActivity());

        mVolumeButtonsEnabled = pref.isVolumeButtonsEnabled();
        mVibrationEnabled = pref.isVibrationEnabled();

        mTouchpad.setGestureRecognition(pref.isGestureRecognitionEnabled());
        mTouchpad.setTouchpadTrail(pref.isTouchpadTrailEnabled());

        // Registration here is paired with the unregister in onDestroyView, so preference
        // callbacks that touch mTouchpad stop with the view.
        pref.registerOnSharedPreferenceChangedListener(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        outState.putInt("mMouseMode", mMouseMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        PreferenceUtil.getInstance(getActivity()).unregisterOnSharedPreferenceChangedListener(this);

        super.onDestroyView();
        stopGyroscopicMouse();
    }





@Override
public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // Keys not listed here are ignored.
        switch(key){
            case"touchpad_trail":
            // Enable/disable touchpad trail
            mTouchpad.setTouchpadTrail(PreferenceUtil.getInstance(getActivity()).isTouchpadTrailEnabled());
break;
      case "vibrate_on_press":
        mVibrationEnabled = PreferenceUtil.getInstance(getActivity()).isVibrationEnabled();
        break;

        case "scroll_sensitivity":
                // Set scroll sensitivity
                NetworkManager.mClientIOThread.setScrollSensitivity(PreferenceUtil.getInstance(getActivity()).getScrollSensitivity());
        break;

        case "recognize_gestures":
        // Enable/disable recognizing gestures
        mTouchpad.setGestureRecognition(PreferenceUtil.getInstance(getActivity()).isGestureRecognitionEnabled());
        break;

        case "volume_buttons":
        mVolumeButtonsEnabled=PreferenceUtil.getInstance(getActivity()).isVolumeButtonsEnabled();
        break;

        case "mouse_3d_sensitivity":
                // Set 3D mouse mode sensitivity
                NetworkManager.mClientIOThread.setMouseSensitivity(1,PreferenceUtil.getInstance(getActivity()).get3dMouseSensitivity());
        break;

        case "mouse_2d_sensitivity":
                // Set 2D mouse mode sensitivity
                NetworkManager.mClientIOThread.setMouseSensitivity(0,PreferenceUtil.getInstance(getActivity()).get2dMouseSensitivity());
        break;
        }
        }


private void sendMouseButtonData(final String s){
        // Sending runs on a new thread, off the UI thread. sConnectionAlive is checked again on
        // that thread, so a connection that drops after the tap skips the send.
        new Thread(() -> {
        if(NetworkManager.sConnectionAlive)NetworkManager.mClientIOThread.sendData("Mouse_Button",s);
        }).start();
        }

/**
 * Handles pressing hardware buttons on the device
 *
 * @param action the hardware button action to send to the server
 * @return true if the hardware buttons are handled by the app,
 * false to revert to the system behaviour
 */
public boolean handleHardwareButtons(final String action){
        // Returns true even when not connected, so the volume keys are kept from the system
        // whenever the option is on.
        if(mVolumeButtonsEnabled){
        new Thread(() -> {
        if (NetworkManager.sConnectionAlive) {
        // Send to the connected server if the device is connected
        NetworkManager.mClientIOThread.sendData("Hardware_Button",action);
        }
        }).start();

        return true;
        }

        return false;
        }

@Override
public boolean onTouch(View view,MotionEvent motionEvent){
        // Button data is sent on ACTION_DOWN only. Returning false lets the button go on handling
        // the event itself.
        if(view.getId()==R.id.button_touch_right){
        if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN){
        if(NetworkManager.sConnectionAlive){
        sendMouseButtonData("right");
        }

        // Vibrate the device
        vibrate();
        }

        // The right and middle buttons vibrate even when not connected, while the left button
        // vibrates only when connected.
        return false;
        }else if(view.getId()==R.id.button_touch_middle){
        if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN){
        // Vibrate the device
        vibrate();

        if(NetworkManager.sConnectionAlive){
        sendMouseButtonData("middle");
        }
        }

        return false;
        }else if(view.getId()==R.id.button_touch_left){
        if(NetworkManager.sConnectionAlive){
        if(motionEvent.getActionMasked()==MotionEvent.ACTION_DOWN){
        // Pairs taps: a second press within 300 ms of the first clears mFirstTouch, so the next
        // press starts a new pair. For example, presses at 0, 250 and 400 ms give true, false and
        // true. "left" is sent on every press either way.
        if(mFirstTouch&&System.currentTimeMillis()-mTouchTime<=300){
        mFirstTouch=false;
        }else{
        mFirstTouch=true;
        mTouchTime=System.currentTimeMillis();
        }

        sendMouseButtonData("left");

        // Vibrate the device
        vibrate();
        }
        }

        return false;
        }

        // Touches on any other view are consumed.
        return true;
        }


/**
 * Creates a haptic feedback (vibration), requires enabling it in settings
 */
@SuppressWarnings("deprecation")
        void vibrate(){
        if(!mVibrationEnabled)return;

        // VibrationEffect needs API 26. Older devices use the deprecated vibrate(long), which the
        // annotation covers. Both vibrate for 80 ms.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
        mVibrator.vibrate(VibrationEffect.createOneShot(80,VibrationEffect.DEFAULT_AMPLITUDE));
        }else{
        mVibrator.vibrate(80);
        }
        }

@Override
public void onClick(View v){
        switch(v.getId()){
        case R.id.button_touch_right:
        sendMouseButtonData("right");

        // Vibrate the device
        vibrate();
        break;
        case R.id.button_touch_middle:
        sendMouseButtonData("middle");

        // Vibrate the device
        vibrate();
        break;
        case R.id.button_back:
        // Go back
        getActivity().onBackPressed();
        break;
        case R.id.button_settings:
        // Show settings activity
        Intent intent=new Intent(getActivity(),SettingsActivity.class);
        getActivity().startActivity(intent);
        break;
        case R.id.button_mode:
        // Toggles between 0 and 1. Any value other than 0 switches to 0.
        switchMode(mMouseMode==0?1:0,(ImageButton)v,true);
        break;
        }
        }

/**
 * Switch between 2D and 3D mouse mode
 *
 * @param mode    the mode to set, 0 (2D mouse) or 1 (3D mouse)
 * @param button  button to alter rotation
 * @param animate whether or not to animate the change of mode and show a toast
 */
private void switchMode(int mode,ImageButton button,boolean animate){
        // Any mode other than 0 is handled as 3D.
        if(mode==0){
        // 2D mouse mode
        stopGyroscopicMouse();

        if(animate){
        animateRotation(button);
        }

        button.setImageResource(R.drawable.ic_mouse_2d);

        if(animate){
        showToast(getString(R.string.toast_2d_mode));
        }

        mTouchpad.setTouchpadEnabled(true);
        mMouseMode=0;

        }else{
        // 3D mouse mode
        startGyroscopicMouse();

        if(animate){
        animateRotation(button);
        }

        button.setImageResource(R.drawable.ic_mouse_3d);

        if(animate){
        showToast(getString(R.string.toast_3d_mode));
        }

        mTouchpad.setTouchpadEnabled(false);
        mMouseMode=1;
        }

        // Remember the last used mode
        PreferenceUtil.getInstance(getActivity()).setLastMouseMode(mode);
        }

/**
 * Shows a toast - message
 *
 * @param text the text to display
 */
private void showToast(String text){
        if(mToast!=null){
        mToast.cancel();
        }

        mToast=Toast.makeText(getContext(),text,Toast.LENGTH_SHORT);
        mToast.show();
        }


/**
 * Animates the rotation of the switch - mode - button
 *
 * @param button button to alter rotation
 */
private void animateRotation(View button){
        // Resetting to 0 makes each toggle spin a full turn over 500 ms, even if the previous spin
        // was cut short.
        button.setRotation(0);
        button.animate().setDuration(500).rotation(360f).setInterpolator(new AccelerateDecelerateInterpolator());
        }

/**
 * Starts 3D mouse mode (orientation values from the device sensors)
 */
private void startGyroscopicMouse(){
        // Assigned on the calling thread, so a stop that follows at once finds and stops it
        mOrientationProvider=new KalmanFilterProvider((SensorManager)getActivity().getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Disables sending orientation data (for 3D mouse mode)
     */
    private void stopGyroscopicMouse(){
        if(mOrientationProvider!=null){
        mOrientationProvider.sensorStop();
        }
    }


}
