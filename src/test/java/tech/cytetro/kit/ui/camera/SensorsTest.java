/*
 * Feeds both listeners the same scripted readings by calling onSensorChanged directly, so nothing
 * is registered with a SensorManager and no looper runs. Every steadiness report lands in reports,
 * in order, and orientation is read back after each hold. Each test runs one script against a
 * fresh SensorObserver and then a fresh OrientationSensor.
 */
package tech.cytetro.kit.ui.camera;

import static org.junit.Assert.assertEquals;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/**
 * SensorObserver and its twin OrientationSensor: steadiness from the accelerometer until the
 * gyroscope speaks, then from a 0.5 s gyroscope window; orientation (EXIF values) from averaged
 * pitch and roll, with portrait kept while the roll stays within 30 degrees.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorsTest {

    /**
     * Sensor timestamps are in nanoseconds, so SECOND is one second of event time.
     */
    private static final long SECOND = 1_000_000_000L;
    private final List<Boolean> reports = new ArrayList<>();
    /**
     * Starts at one second and rises by one per reading across every hold, so timestamps within a
     * test never repeat or go back.
     */
    private long time = SECOND;

    private static SensorEvent event(int type, int accuracy, long timestamp, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(type))
                .setAccuracy(accuracy).setTimestamp(timestamp).setValues(values).build();
    }

    private static void send(SensorEventListener sensor, int type, long timestamp, float... values) {
        sensor.onSensorChanged(event(type, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, timestamp, values));
    }

    private void steadiness(SensorEventListener sensor) {
        // Four accelerometer readings: a quiet one at 1, a 15 m/s² jolt at 2, one marked
        // SENSOR_STATUS_UNRELIABLE at 3 and a quiet one at 4. Together they must leave exactly
        // false then true.
        send(sensor, Sensor.TYPE_ACCELEROMETER, 1, 0f, 9.81f, 0f);
        send(sensor, Sensor.TYPE_ACCELEROMETER, 2, 15f, 9.81f, 0f);
        sensor.onSensorChanged(event(Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_STATUS_UNRELIABLE, 3, 0f, 9.81f, 0f));
        send(sensor, Sensor.TYPE_ACCELEROMETER, 4, 0f, 9.81f, 0f);
        assertEquals(Arrays.asList(false, true), reports);

        reports.clear();
        // Seven gyroscope readings 0.1 s apart span 0.6 s and add no report.
        for (int i = 0; i <= 6; i++) {
            send(sensor, Sensor.TYPE_GYROSCOPE, SECOND + i * SECOND / 10, 0.1f, 0f, 0.1f);
        }
        assertEquals(Collections.emptyList(), reports);
        send(sensor, Sensor.TYPE_GYROSCOPE, SECOND + 7 * SECOND / 10, 0.1f, 0f, 0.1f);
        // One shake leaves the window's mean below 0.4 rad/s on every axis; a second passes it.
        send(sensor, Sensor.TYPE_GYROSCOPE, SECOND + 8 * SECOND / 10, 0f, 2f, 0f);
        send(sensor, Sensor.TYPE_GYROSCOPE, SECOND + 9 * SECOND / 10, 0f, 2f, 0f);
        send(sensor, Sensor.TYPE_ACCELEROMETER, 5, 15f, 9.81f, 0f);
        assertEquals(Arrays.asList(true, true, false), reports);
    }

    /** Holds the device so for a full averaging window (100 readings); the orientation after it. */
    private int hold(SensorEventListener sensor, IntSupplier orientation, float x, float y, float z) {
        // Each round sends one accelerometer reading and a fixed magnetic field along -z, so a
        // hold is 200 events.
        for (int i = 0; i < 100; i++) {
            send(sensor, Sensor.TYPE_ACCELEROMETER, time++, x, y, z);
            send(sensor, Sensor.TYPE_MAGNETIC_FIELD, time++, 0f, 0f, -40f);
        }
        return orientation.getAsInt();
    }

    private void orientation(SensorEventListener sensor, IntSupplier orientation) {
        // Before any reading the orientation is 6, the EXIF value for a picture turned 90 degrees
        // clockwise. In EXIF, 1 is normal, 3 is turned 180 degrees and 8 is turned 270 degrees
        // clockwise.
        assertEquals(6, orientation.getAsInt());
        assertEquals(6, hold(sensor, orientation, 0f, 9.81f, 0f));
        // Pitch -10, roll -25: still portrait when coming from portrait, landscape from landscape.
        assertEquals(6, hold(sensor, orientation, 4.083f, 1.704f, 8.756f));
        // Gravity along +x reads as 1, along -y as 8 and along -x as 3.
        assertEquals(1, hold(sensor, orientation, 9.81f, 0f, 0f));
        assertEquals(1, hold(sensor, orientation, 4.083f, 1.704f, 8.756f));
        assertEquals(8, hold(sensor, orientation, 0f, -9.81f, 0f));
        assertEquals(3, hold(sensor, orientation, -9.81f, 0f, 0f));
    }

    @Test
    public void steadyUntilShaken() {
        // reports is cleared between the two runs, since each script checks the whole list
        // starting from empty.
        steadiness(new SensorObserver(RuntimeEnvironment.getApplication(), reports::add));
        reports.clear();
        steadiness(new OrientationSensor(RuntimeEnvironment.getApplication(), reports::add));
    }

    @Test
    public void orientationFollowsPitchAndRoll() {
        SensorObserver observer = new SensorObserver(RuntimeEnvironment.getApplication(), reports::add);
        orientation(observer, observer::getOrientation);
        OrientationSensor sensor = new OrientationSensor(RuntimeEnvironment.getApplication(), reports::add);
        orientation(sensor, sensor::getOrientation);
    }
}
