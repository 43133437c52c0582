/*
 * Listener told, with the Device, when its HID click modes change.
 */
package com.melnovan.ble.mynt.callback;

import com.melnovan.ble.mynt.model.Device;

/**
 * Click modes of a Mynt device in HID mode.
 */
public interface HIDCallback {

    void onHIDClickChanged(Device device);
}
