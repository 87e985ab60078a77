package zennoren.cursorr.mouse.orientation;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import zennoren.cursorr.mouse.representation.Quaternion;
import zennoren.cursorr.network.NetworkManager;

/**
 * Fuses the gyroscope and the rotation vector sensor with a Kalman filter. The gyroscope predicts
 * (the orientation turned by the angular rate over the event's interval); the rotation vector is
 * the measurement. The covariance stays a multiple of the identity, since each prediction is a
 * rotation of the state, so one number carries it. Starts on construction and sends each new
 * orientation to the PC while connected.
 */
public class KalmanFilterProvider extends OrientationProvider {
    private static final float NS2S = 1.0f / 1000000000.0f;
    private static final float PROCESS_NOISE = 1e-4f; // added per second of gyroscope prediction
    private static final float MEASUREMENT_NOISE = 1e-2f;

    private float mCovariance = 1f;
    private long mLastGyroTimestamp = 0;
    private boolean mHasMeasurement = false;

    public KalmanFilterProvider(SensorManager sensorManager) {
        super(sensorManager);
        mSensorList.add(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
        Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (rotationVector != null) {
            mSensorList.add(rotationVector);
        }
        sensorStart();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            if (mLastGyroTimestamp != 0) {
                float dt = (event.timestamp - mLastGyroTimestamp) * NS2S;
                predict(event.values[0], event.values[1], event.values[2], dt);
            }
            mLastGyroTimestamp = event.timestamp;
        } else if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
            float[] q = new float[4];
            SensorManager.getQuaternionFromVector(q, event.values);
            correct(new Quaternion(q[0], q[1], q[2], q[3]));
        } else {
            return;
        }

        if (NetworkManager.sConnectionAlive && NetworkManager.mClientIOThread != null) {
            NetworkManager.mClientIOThread.send3dMouseData(mCurrentOrientation);
        }
    }

    private void predict(float rateX, float rateY, float rateZ, float dt) {
        mCurrentOrientation = mCurrentOrientation.multiply(Quaternion.fromAngularRate(rateX, rateY, rateZ, dt)).normalized();
        mCovariance += PROCESS_NOISE * dt;
    }

    private void correct(Quaternion measurement) {
        if (!mHasMeasurement) {
            // The first measurement sets the orientation: the gyroscope knows no absolute heading
            mCurrentOrientation = measurement;
            mCovariance = MEASUREMENT_NOISE;
            mHasMeasurement = true;
            return;
        }
        // q and -q are the same orientation; measure on the state's side
        if (mCurrentOrientation.dot(measurement) < 0) {
            measurement = measurement.negated();
        }
        float gain = mCovariance / (mCovariance + MEASUREMENT_NOISE);
        mCurrentOrientation = mCurrentOrientation.blend(measurement, gain);
        mCovariance = (1 - gain) * mCovariance;
    }
}
