package com.facebook.oxygen.appmanager.configuration.sim;

/**
 * A listener that allows receiving notifications of new SIM cards being inserted into the device.
 *
 * <p>Implementations of this interface need to be registered using the SimListener multibinding.
 */
public interface SimListener {
    /**
     * Callback method that is invoked when the initial SIM is inserted into the device for the
     * first time.
     *
     * @param firstSim The information about the first SIM that was inserted into the device.
     */
    void onFirstSimDetected(SimInfo firstSim);

    /**
     * Callback method that is invoked when a new SIM is inserted into the device and is different
     * than the current SIM that was previously in the device.
     *
     * @param newSim The information about the new SIM that was inserted into the device.
     */
    void onNewSimDetected(SimInfo newSim);
}
