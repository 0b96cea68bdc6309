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

/**
 * Listens to the gyroscope, accelerometer and magnetometer to report whether the device
 * is held steady through {@link SensorObserver.ISensorStatus} and to track its orientation.
 */
final class SensorObserver implements SensorEventListener {
  /**
   * These values match EXIF orientation tags: 1 normal, 3 rotated 180, 6 rotated 90 clockwise, 8
   * rotated 270.
   */
  static final int ORIENTATION_PORTRAIT = ExifInterface.ORIENTATION_ROTATE_90;
  static final int ORIENTATION_LANDSCAPE_REVERSE = ExifInterface.ORIENTATION_ROTATE_180;
  static final int ORIENTATION_LANDSCAPE = ExifInterface.ORIENTATION_NORMAL;
  static final int ORIENTATION_PORTRAIT_REVERSE = ExifInterface.ORIENTATION_ROTATE_270;
  private static final String TAG = "SensorObserver";
  /**
   * This is compared against the squared magnitude of acceleration in units of g. At rest it is
   * about 1.0. The check trips above about 1.32 g, because 1.32 squared is roughly 1.75.
   */
  private static final float ACCELEROMETER_THRESHOLD = 1.75f;
  private static final float GYRO_THRESHOLD = 0.4f;     // The maximum acceptable average rate per axis (0.4 rad/s)
  private static final long GYRO_WINDOW_NANOS = 500000000;      // 0.5 sec
  private SensorManager mSensorManager;
  private Deque<float[]> mGyroscopeEvents;
  private long mGyroscopeStartTime;
  private long mAccelerometerTimestamp;
  private int mOrientation;
  private float[] mGravity;
  private float[] mGeomagnetic;
  private float[] mPitches;
  private float[] mRolls;
  private float mAveragePitch;
  private float mAverageRoll;
  private boolean mGyroscopeQueueReady;
  private ISensorStatus mSensorStatus;

  SensorObserver(Context context, ISensorStatus callback) {
    mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    mGyroscopeEvents = new ArrayDeque<>();
    mOrientation = ORIENTATION_PORTRAIT;
    mPitches = new float[100];
    mRolls = new float[100];
    mSensorStatus = callback;
  }

  void start() {
    Sensor gyroscope = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    if (gyroscope != null) {
      Log.d(TAG, "Gyroscope found, registering listener");
      mSensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_UI);
    } else {
      Log.d(TAG, "Device does not have a gyroscope");
    }

    Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    if (accelerometer != null) {
      Log.d(TAG, "Accelerometer found, registering listener");
      mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    } else {
      Log.d(TAG, "Device does not have an accelerometer");
    }

    Sensor magnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    if (magnetometer != null) {
      Log.d(TAG, "magnetometer found, registering listener");
      mSensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_NORMAL);
    } else {
      Log.d(TAG, "Device does not have a magnetometer");
    }
    // Resetting these values makes the gyroscope wait another 0.5 s window before reporting, each
    // time the observer starts.
    mGyroscopeStartTime = 0;
    mAccelerometerTimestamp = 0;
    mGyroscopeQueueReady = false;
    mGyroscopeEvents.clear();
  }

  void stop() {
    mSensorManager.unregisterListener(this);
  }

  int getOrientation() {
    return mOrientation;
  }

  @Override
  public void onSensorChanged(@NonNull SensorEvent event) {
    boolean sensorStatus = true;
    int sensorType = event.sensor.getType();

    // Readings marked unreliable are dropped, so they never enter the stability window or the
    // orientation averages.
    if (event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
      sensorStatus = true;
    } else {
      Log.d(TAG, "Sensor value low accuracy, ignore ");
      return;
    }

    switch (sensorType) {
      case Sensor.TYPE_GYROSCOPE: {
        // Add each triplet to the queue of events. After we get enough events (time elapse > 0.5s) check
        // whether the average rate of every axis is below threshold; if so we deem the device to be stable.
        // We need to record the first timestamp to measure how long the queue spans time
        mGyroscopeEvents.add(new float[] {event.values[0], event.values[1], event.values[2]});
        if (mGyroscopeStartTime == 0) {
          mGyroscopeStartTime = event.timestamp;
        } else {
          // Once the window spans 0.5 s, each new sample pushes out the oldest. The queue length
          // then stays fixed at however many samples arrived in that first 0.5 s.
          if (mGyroscopeQueueReady) {
            mGyroscopeEvents.removeFirst();

            sensorStatus = true;
            float[] sum = new float[3];

            for (float[] gyroEvent : mGyroscopeEvents) {
              for (int i = 0; i < sum.length; i++) {
                sum[i] += Math.abs(gyroEvent[i]);
              }
            }

            for (float axis : sum) {
              // Stability is judged per axis. For example, absolute rates averaging 0.5 rad/s on
              // any one axis mark the device unsteady, even if the other axes are still.
              if ((axis / mGyroscopeEvents.size()) > GYRO_THRESHOLD) {
                sensorStatus = false;
                break;
              }
            }
            mSensorStatus.status(sensorStatus);
          } else if (event.timestamp - mGyroscopeStartTime > GYRO_WINDOW_NANOS) {
            mGyroscopeQueueReady = true;
          }
        }
        break;
      }
      case Sensor.TYPE_ACCELEROMETER: {
        // The accelerometer reports stability only when no gyroscope sample has arrived yet. It
        // also skips its very first sample.
        if (mGyroscopeStartTime == 0 && mAccelerometerTimestamp != 0) {
          float x = event.values[0] / SensorManager.GRAVITY_EARTH;
          float y = event.values[1] / SensorManager.GRAVITY_EARTH;
          float z = event.values[2] / SensorManager.GRAVITY_EARTH;
          float accSquared = (x * x + y * y + z * z);
          sensorStatus = accSquared < ACCELEROMETER_THRESHOLD;
          mSensorStatus.status(sensorStatus);
        }
        // There is no break here on purpose. Accelerometer events fall through into the magnetic
        // field case so that mGravity is updated.
        mAccelerometerTimestamp = event.timestamp;
      }
      case Sensor.TYPE_MAGNETIC_FIELD: {
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
          // The array is stored by reference, not copied. Later values depend on how the framework
          // reuses it.
          mGravity = event.values;
        } else {
          mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
          float[] r = new float[9];
          float[] i = new float[9];
          if (SensorManager.getRotationMatrix(r, i, mGravity, mGeomagnetic)) {
            // orientation contains azimuth, pitch and roll
            float[] orientation = new float[3];
            SensorManager.getOrientation(r, orientation);
            // Round to nearest to avoid random changing caused by sensors
            mAveragePitch = addValue(orientation[1], mPitches);
            mAverageRoll = addValue(orientation[2], mRolls);

            mOrientation = calculateOrientation();
          }
        }
        break;
      }
      default: {
        Log.d(TAG, "Should never come here!");
      }
    }
  }

  /**
   * Pop the first value and add new value to last. Calculate average value after that.
   *
   * @param value the new value should be added
   * @param values the value history
   * @return the average of values after new value added
   */
  private float addValue(float value, float[] values) {
    // Each angle is rounded to whole degrees before averaging. The buffer starts filled with
    // zeros, so the average only reaches real values after 100 samples. Before that it is pulled
    // toward 0.
    value = (float) Math.round(Math.toDegrees(value));

    float average = 0;

    // The loop shifts the window left by one. Entries 1 through 99 are summed as they move, and
    // the new value is added last.
    for (int i = 1; i < 100; i++) {
      values[i - 1] = values[i];
      average += values[i];
    }
    values[99] = value;
    average = (average + value) / 100;
    return average;
  }

  /**
   * Calculate current orientation by pitch and roll.
   *
   * @return current orientation
   */
  private int calculateOrientation() {
    // Hysteresis. While in a portrait state with roll within ±30°, the device stays portrait.
    // Otherwise, a pitch of 30° or more picks portrait, and a smaller pitch picks landscape by the
    // sign of roll.
    if (((mOrientation == ORIENTATION_PORTRAIT)
            || (mOrientation == ORIENTATION_PORTRAIT_REVERSE))
            && ((mAverageRoll > -30) && (mAverageRoll < 30))) {
      if (mAveragePitch > 0) {
        return ORIENTATION_PORTRAIT_REVERSE;
      } else {
        return ORIENTATION_PORTRAIT;
      }
    } else {
      if (Math.abs(mAveragePitch) >= 30) {
        if (mAveragePitch > 0) {
          return ORIENTATION_PORTRAIT_REVERSE;
        } else {
          return ORIENTATION_PORTRAIT;
        }
      } else {
        if (mAverageRoll > 0) {
          return ORIENTATION_LANDSCAPE_REVERSE;
        } else {
          return ORIENTATION_LANDSCAPE;
        }
      }
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  interface ISensorStatus {
    void status(boolean stable);
  }
}
