/*
 * Watches the gyroscope, accelerometer and magnetometer to report device stability to a
 * StabilityListener and to track a coarse orientation as an EXIF rotation constant. Gyroscope
 * readings, after a half-second warm-up, drive stability from mean angular rates over a sliding
 * window. The accelerometer reports stability only while no gyroscope event has arrived.
 * Accelerometer and magnetometer readings together give a rotation matrix, whose pitch and roll
 * are smoothed and mapped to an orientation. start() registers the listeners and resets the
 * stability state, and stop() unregisters them.
 */
package tech.cytetro.kit.ui.camera;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;

final class OrientationSensor implements SensorEventListener {

    private static final float GRAVITY = 9.80665f;
    /**
     * Number of readings averaged per angle; the history arrays have exactly this length.
     */
    private static final int ORIENTATION_MEAN_WINDOW = 100;
    private static final float IS_STABLE_THRESHOLD = 1.75f;
    private static final float SENSOR_THRESHOLD = 0.4f;
    private static final float TILT_THRESHOLD = 30.0f;
    private SensorManager sensorManager;
    /**
     * Gyroscope window. Its size is fixed by the number of readings collected during warm-up.
     */
    private Deque<float[]> samples;
    private boolean warmedUp;
    private int orientation;
    private float[] pitchHistory;
    private float[] rollHistory;
    private float pitch;
    private float roll;
    private float[] accelValues;
    private float[] magnetValues;
    /**
     * Time of the first gyroscope event; it stays 0 on devices whose gyroscope never reports.
     */
    private long firstTimestamp;
    private long lastTimestamp;
    private StabilityListener listener;

    OrientationSensor(Context context, StabilityListener listener) {
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.samples = new ArrayDeque<>();
        // Starting orientation before any sensor data; computeOrientation treats landscape as the
        // current state.
        this.orientation = ExifInterface.ORIENTATION_ROTATE_90;
        this.pitchHistory = new float[ORIENTATION_MEAN_WINDOW];
        this.rollHistory = new float[ORIENTATION_MEAN_WINDOW];
        this.listener = listener;
    }

    void start() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (sensor != null) {
            Log.d("OrientationSensor", "Gyroscope found, registering listener");
            sensorManager.registerListener(this, sensor, SensorManager
                    .SENSOR_DELAY_UI);
        } else {
            Log.d("OrientationSensor", "Device does not have a gyroscope");
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            Log.d("OrientationSensor", "Accelerometer found, registering listener");
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.d("OrientationSensor", "Device does not have an accelerometer");
        }
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        if (sensor != null) {
            Log.d("OrientationSensor", "magnetometer found, registering listener");
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        } else {
            Log.d("OrientationSensor", "Device does not have a magnetometer");
        }
        firstTimestamp = 0;
        lastTimestamp = 0;
        warmedUp = false;
        samples.clear();
    }

    void stop() {
        sensorManager.unregisterListener(this);
    }

    int getOrientation() {
        return orientation;
    }

    public void onSensorChanged(@NonNull SensorEvent event) {
        int sensorType = event.sensor.getType();
        // Readings below LOW accuracy, including unreliable ones, are dropped for all three
        // sensors.
        boolean reliable = event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW;
        if (!reliable) {
            Log.d("OrientationSensor", "Sensor value low accuracy, ignore ");
            return;
        }

        switch (sensorType) {
            case Sensor.TYPE_ACCELEROMETER:
                // Runs only when no gyroscope event has arrived and an earlier accelerometer event
                // exists, so the very first accelerometer event only records its timestamp.
                if ((firstTimestamp == 0) && (lastTimestamp != 0)) {
                    float accelerationX = event.values[0] / GRAVITY;
                    float accelerationY = event.values[1] / GRAVITY;
                    float accelerationZ = event.values[2] / GRAVITY;
                    // Squared magnitude in units of g. At rest it is about 1.0, which counts as
                    // stable; a total of 1.4 g gives 1.96, above the 1.75 threshold.
                    float force = (accelerationX * accelerationX) + (accelerationY * accelerationY)
                            + (accelerationZ * accelerationZ);
                    listener.onStabilityChanged(force < IS_STABLE_THRESHOLD);
                }
                lastTimestamp = event.timestamp;
                // fall through: accelerometer values also feed the orientation
            case Sensor.TYPE_MAGNETIC_FIELD:
                if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                    this.accelValues = event.values;
                } else {
                    this.magnetValues = event.values;
                }

                // No orientation is computed until both sensors have reported at least once.
                if ((this.accelValues != null) && (this.magnetValues != null)) {
                    float[] i = new float[9];
                    float[] r = new float[9];
                    // When no matrix can be built from the readings, this returns false and pitch,
                    // roll and orientation keep their old values.
                    if (SensorManager.getRotationMatrix(r, i, this.accelValues, this.magnetValues)) {
                        float[] orientations = new float[3];
                        // Fills azimuth, pitch and roll in radians; only pitch and roll are used.
                        SensorManager.getOrientation(r, orientations);

                        pitch = smooth(orientations[1], pitchHistory);
                        roll = smooth(orientations[2], rollHistory);

                        orientation = computeOrientation();
                    }
                }
                break;
            case Sensor.TYPE_GYROSCOPE:
                samples.add(new float[]{
                        event.values[0],
                        event.values[1],
                        event.values[2]
                });

                // The first gyroscope reading starts the warm-up clock and is kept in the window.
                if (firstTimestamp == 0) {
                    firstTimestamp = event.timestamp;
                    return;
                }

                if (warmedUp) {
                    // Dropping the oldest reading keeps the window size constant after warm-up.
                    samples.removeFirst();

                    boolean stable = true;
                    float[] means = new float[3];

                    for (float[] sample : samples) {
                        for (int i = 0; i < means.length; i++) {
                            means[i] += Math.abs(sample[i]);
                        }
                    }

                    for (float val : means) {
                        // A single axis whose mean absolute rate is above 0.4 makes the device
                        // unstable.
                        if ((val / samples.size()) > SENSOR_THRESHOLD) {
                            stable = false;
                            break;
                        }
                    }
                    listener.onStabilityChanged(stable);
                } else if (event.timestamp - firstTimestamp > 500000000L) {
                    warmedUp = true;
                }
                break;
            default:
                Log.d("OrientationSensor", "Should never come here!");
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private float smooth(float orientation, float[] history) {
        // Rounds to whole degrees, shifts the history left by one, appends the new value and
        // averages all 100 slots. The history starts at zeros, so a first reading of 45° yields
        // 0.45.
        float val = Math.round(Math.toDegrees(orientation));
        float sum = 0;
        for (int i = 1; i < ORIENTATION_MEAN_WINDOW; i++) {
            history[i - 1] = history[i];
            sum += history[i];
        }
        history[history.length - 1] = val;
        sum += val;
        return sum / ORIENTATION_MEAN_WINDOW;
    }

    private int computeOrientation() {
        // Hysteresis: while already in landscape with roll inside ±30°, it stays in landscape, and
        // only the sign of pitch picks 270 or 90.
        if (((orientation == ExifInterface.ORIENTATION_ROTATE_90)
                || (orientation == ExifInterface.ORIENTATION_ROTATE_270))
                && ((roll > -TILT_THRESHOLD) && (roll < TILT_THRESHOLD))) {
            if (pitch > 0) {
                return ExifInterface.ORIENTATION_ROTATE_270;
            } else {
                return ExifInterface.ORIENTATION_ROTATE_90;
            }
        } else if (Math.abs(pitch) >= TILT_THRESHOLD) {
            if (pitch > 0f) {
                return ExifInterface.ORIENTATION_ROTATE_270;
            } else {
                return ExifInterface.ORIENTATION_ROTATE_90;
            }
        } else {
            if (roll > 0f) {
                return ExifInterface.ORIENTATION_ROTATE_180;
            } else {
                return ExifInterface.ORIENTATION_NORMAL;
            }
        }
    }

    interface StabilityListener {
        void onStabilityChanged(boolean stable);
    }

}
