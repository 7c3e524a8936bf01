/*
 * Exposes compass bearings as an RxJava stream. The constructor gets the SensorManager from the
 * context and registers itself as the feeder's listener, and each bearing the feeder reports is
 * forwarded to a PublishSubject. onResume and onPause start and stop the sensors, and subscribers
 * receive only bearings emitted after they subscribe.
 */
package com.gartalin.app.tectotrak.compass;

import android.content.Context;
import android.hardware.SensorManager;

import rx.Observable;
import rx.subjects.PublishSubject;

public class Compass implements FeederListener {
  private final CompassSensorFeeder feeder;
  private PublishSubject<Float> publisher = PublishSubject.create();

  public Compass(Context context, CompassSensorFeeder feeder) {
    SensorManager manager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    this.feeder = feeder;
    feeder.setListener(manager, this);
  }

  public Observable<Float> getBearing() {
    return publisher;
  }

  public void onResume() {
    feeder.activate();
  }

  public void onPause() {
    feeder.deactivate();
  }

  @Override
  public void onNext(float bearing) {
    publisher.onNext(bearing);
  }
}
