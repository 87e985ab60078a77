package zennoren.cursorr.mouse.orientation;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.List;

import zennoren.cursorr.mouse.representation.Quaternion;

/**
 * Base of the orientation providers: listens to its sensors and holds the current orientation.
 * Events arrive on a thread of their own, so a provider may send over the network from them.
 */
public abstract class OrientationProvider implements SensorEventListener {
    protected final SensorManager mSensorManager;
    protected final List<Sensor> mSensorList = new ArrayList<>();
    protected Quaternion mCurrentOrientation = new Quaternion();
    private HandlerThread mSensorThread;

    public OrientationProvider(SensorManager sensorManager) {
        mSensorManager = sensorManager;
    }

    /**
     * @return true if the device has a gyroscope
     */
    public static boolean checkGyro(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    public void sensorStart() {
        mSensorThread = new HandlerThread("OrientationProvider");
        mSensorThread.start();
        Handler handler = new Handler(mSensorThread.getLooper());
        for (Sensor sensor : mSensorList) {
            mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME, handler);
        }
    }

    public void sensorStop() {
        mSensorManager.unregisterListener(this);
        if (mSensorThread != null) {
            mSensorThread.quitSafely();
        }
    }

    public Quaternion getQuaternion() {
        return mCurrentOrientation;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
