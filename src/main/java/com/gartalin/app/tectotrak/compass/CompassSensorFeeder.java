/*
 * Base for bearing sources that also listen for sensor events; owners bind them with setListener,
 * then toggle delivery with activate and deactivate.
 */
package com.gartalin.app.tectotrak.compass;

import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public abstract class CompassSensorFeeder implements SensorEventListener {

  abstract public void setListener(SensorManager manager, FeederListener listener);
  abstract public void activate();
  abstract public void deactivate();

}
