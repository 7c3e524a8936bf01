/*
 * Computes a compass bearing from smoothed accelerometer and magnetometer vectors and, when a
 * location is known, shifts it from magnetic to true north. setListener binds the SensorManager
 * and default sensors, and activate and deactivate toggle registration. Each reliable event
 * updates one smoothed vector and then recomputes the azimuth. The LocationFeeder is asked for a
 * location on every recomputation, and a null location leaves the bearing uncorrected.
 */
package com.gartalin.app.tectotrak.compass;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;

public class ImprovedAccelerometerAndMagFieldFeeder extends CompassSensorFeeder {
  /**
   * Weight kept from the previous smoothed value; each new sample contributes 1 - alpha = 0.25, so
   * a higher alpha gives steadier but slower readings.
   */
  private static final float alpha = 0.75f;

  public interface LocationFeeder {
    Location getLastLocation();
  }

  /**
   * Smoothed vectors start at zero, so early outputs are pulled toward zero: a first gravity
   * sample of 9.8 yields 0.75 * 0 + 0.25 * 9.8 = 2.45.
   */
  private float[] mGravity;
  private float[] mGeomagnetic;
  private float[] matrixR;
  private float[] matrixI;
  private float[] matrixValues;

  private SensorManager manager;
  private Sensor accelerometer;
  private Sensor magneticField;
  private FeederListener listener;

  private final LocationFeeder locationFeeder;

  public ImprovedAccelerometerAndMagFieldFeeder(LocationFeeder locationFeeder) {
    this.locationFeeder = locationFeeder;
    mGravity = new float[3];
    mGeomagnetic = new float[3];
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

    if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
      return;
    }

    sensorType = event.sensor.getType();

    switch (sensorType) {
      case Sensor.TYPE_ACCELEROMETER:
        //lowpass filter
        mGravity[0] = alpha * mGravity[0] + (1 - alpha) * event.values[0];
        mGravity[1] = alpha * mGravity[1] + (1 - alpha) * event.values[1];
        mGravity[2] = alpha * mGravity[2] + (1 - alpha) * event.values[2];

        break;
      case Sensor.TYPE_MAGNETIC_FIELD:
        //lowpass filter
        mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha) * event.values[0];
        mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha) * event.values[1];
        mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha) * event.values[2];
        break;
    }

    if (SensorManager.getRotationMatrix(matrixR, matrixI, mGravity, mGeomagnetic)) {
      SensorManager.getOrientation(matrixR, matrixValues);

      double azimuth = Math.toDegrees(matrixValues[0]);
      Location location = locationFeeder.getLastLocation();
      // With a location, applyDeclination rounds the result to whole degrees; without one, the
      // bearing keeps its fraction and is only wrapped into 0-360.
      float azimuthFixed = location != null ? applyDeclination(azimuth, getDeclination(location)) : (float) (azimuth + 360) % 360;

      listener.onNext(azimuthFixed);
    }
  }

  private float applyDeclination(double azimuth, float declination) {
    // Math.round returns a long, so the bearing is whole degrees before wrapping; for example,
    // azimuth -10.4 with declination 3 gives 352.6, which rounds to 353.
    return Math.round(azimuth + declination + 360) % 360;
  }

  private float getDeclination(Location location) {
    return getDeclination((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude());
  }

  private float getDeclination(float lat, float lon, float alt) {
    // Declination depends on place and time, so each call builds a new GeomagneticField for the
    // current clock, once per sensor event that has a location.
    GeomagneticField field = new GeomagneticField(lat, lon, alt, System.currentTimeMillis());
    // A positive (eastward) declination raises the emitted azimuth: true heading is magnetic
    // heading plus declination.
    return field.getDeclination();
  }
}
