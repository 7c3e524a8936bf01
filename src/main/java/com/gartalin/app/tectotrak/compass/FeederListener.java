/*
 * Callback that receives each computed bearing, in degrees, from a feeder.
 */
package com.gartalin.app.tectotrak.compass;

public interface FeederListener {
  void onNext(float bearing);
}
