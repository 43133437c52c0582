/*
 * Listener for search results: a search failure with its error code, a device found (with whether
 * it is new), and a device taken off the found list.
 */
package com.melnovan.ble.mynt.callback;

import com.melnovan.ble.mynt.model.Device;

/**
 * Search results of the Mynt manager.
 */
public interface FoundCallback {

    void foundFailed(int errorCode);

    void foundDevice(Device device, boolean isNew);

    void foundDeviceRemoved(Device device);
}
