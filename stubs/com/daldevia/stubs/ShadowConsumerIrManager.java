/*
 * Stands in for the phone's IR emitter (android.hardware.ConsumerIrManager), which Robolectric
 * does not shadow: it reports an emitter with one carrier range, 36 to 40 kHz, and records every
 * transmit instead of sending it. Registered for all tests in robolectric.properties.
 */
package com.daldevia.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
  /** Each transmit as "frequency:[pattern]", the form IrSearch.key gives a library code. */
  public static final List<String> SENT = new CopyOnWriteArrayList<>();

  @RealObject private ConsumerIrManager real;

  /** The real constructor looks up a system service Robolectric does not have. */
  @Implementation protected void __constructor__(Context context) {}

  @Implementation protected boolean hasIrEmitter() { return true; }

  @Implementation protected ConsumerIrManager.CarrierFrequencyRange[] getCarrierFrequencies() {
    return new ConsumerIrManager.CarrierFrequencyRange[] {real.new CarrierFrequencyRange(36000, 40000)};
  }

  @Implementation protected void transmit(int carrierFrequency, int[] pattern) {
    SENT.add(carrierFrequency + ":" + Arrays.toString(pattern).replace(" ", ""));
  }
}
