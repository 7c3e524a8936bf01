/*
 * Turns accelerometer and magnetometer readings into a compass azimuth in degrees. The owner calls
 * setListener first to bind the SensorManager and look up both default sensors, then calls
 * activate and deactivate to start and stop events. Each reliable event overwrites the stored
 * vector for its sensor, and whenever both vectors yield a rotation matrix the azimuth goes to the
 * FeederListener.
 */
package com.gartalin.app.tectotrak.compass;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

public class AccelerometerAndMagFieldFeeder extends CompassSensorFeeder {
  /**
   * Both vectors start as zeros and are overwritten in place, so a usable rotation matrix needs
   * each sensor to have reported at least once.
   */
  private float[] valuesAccelerometer;
  private float[] valuesMagneticField;
  private float[] matrixR;
  private float[] matrixI;
  private float[] matrixValues;

  private SensorManager manager;
  private Sensor accelerometer;
  private Sensor magneticField;
  private FeederListener listener;

  public AccelerometerAndMagFieldFeeder() {
    valuesAccelerometer = new float[3];
    valuesMagneticField = new float[3];
    matrixR = new float[9];
    matrixI = new float[9];
    matrixValues = new float[3];
  }

  @Override
  public void setListener(SensorManager manager, FeederListener listener) {
    this.manager = manager;
    this.listener = listener;
    this.accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    this.magneticField = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
  }

  public void activate() {
    this.manager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    this.manager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_NORMAL);
  }

  public void deactivate() {
    this.manager.unregisterListener(this, accelerometer);
    this.manager.unregisterListener(this, magneticField);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int i) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    int sensorType;

    // Unreliable readings are dropped before they can overwrite a stored vector.
    if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      return;
    }

    sensorType = event.sensor.getType();

    switch (sensorType) {
      case Sensor.TYPE_ACCELEROMETER:
        System.arraycopy(event.values, 0, valuesAccelerometer, 0, 3);
        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        System.arraycopy(event.values, 0, valuesMagneticField, 0, 3);
        break;
    }

    // Runs after either sensor's update and reuses the other sensor's last stored vector.
    if (SensorManager.getRotationMatrix(matrixR, matrixI, valuesAccelerometer, valuesMagneticField)) {
      float azimuth;

      SensorManager.getOrientation(matrixR, matrixValues);

      // getOrientation gives the azimuth in radians from -pi to pi, so degrees run from -180 to
      // 180; for example -90 becomes 270 and 45 stays 45.
      double degrees = Math.toDegrees(matrixValues[0]);
      // keeps the azimuth within 0-360
      azimuth = (float) ((degrees + 360) % 360);

      listener.onNext(azimuth);
    }
  }

}
