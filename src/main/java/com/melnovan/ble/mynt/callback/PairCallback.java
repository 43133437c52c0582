/*
 * Listener for one device's connection lifecycle: connect start and result, service discovery or
 * its timeout, bind start and end (HID binding reported on its own), and disconnection, by the
 * user or after an error.
 */
package com.melnovan.ble.mynt.callback;

import com.melnovan.ble.mynt.model.Device;

/**
 * Connection, binding and disconnection of a Mynt device.
 */
public interface PairCallback {

    void pairConnectStart(Device device);

    void pairConnectOver(Device device, int errorCode, int status);

    void pairServicesDiscovered(Device device, boolean success);

    void pairServicesDiscoveredTimeout(Device device);

    void pairBindStart(Device device);

    void hidBindOver(Device device);

    void pairBindOver(Device device, boolean success);

    void pairDisconnect(Device device, boolean byUser);

    void pairDisconnectError(Device device, int errorCode, int status);
}
