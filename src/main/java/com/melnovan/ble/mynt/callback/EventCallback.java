/*
 * Listener for what a device reports once it is connected: button events, click modes, a received
 * password, read device info, signal strength, battery level and alarm state, each passed with the
 * Device it came from.
 */
package com.melnovan.ble.mynt.callback;

import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

/**
 * Events reported by a connected Mynt device.
 */
public interface EventCallback {

    void eventFired(Device device, MyntEvent event);

    void eventFired(Device device, MyntClickMode clickMode);

    void eventPasswordReceived(Device device, byte[] password);

    void eventInfoChanged(Device device, DeviceInfo info);

    void eventRssiChanged(Device device, int rssi);

    void eventBatteryChanged(Device device, int battery);

    void eventAlarmChanged(Device device, boolean alarm);
}
