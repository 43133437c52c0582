/*
 * Fans out every Mynt callback to two receivers: a MainThreadDispatcher that delivers to the
 * registered listeners, and a MyntBroadcaster built from the given Context. Each callback method
 * passes its arguments unchanged on the calling thread, first to the handler and then to the
 * broadcaster. Callers register listeners through getHandler() and reach the broadcaster through
 * getLocalCallbacks(). Both objects are created once in the constructor and kept for the life of
 * this dispatcher.
 */
package com.melnovan.ble.mynt.dispatch;

import android.content.Context;

import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

/**
 * Implements the same interface it forwards to, so code that reports events can use this one
 * object to reach both receivers.
 */
public class BroadcastDispatcher implements DispatchCallbacks {

    /**
     * Receives each event before the broadcaster does; it may queue the event for the main looper
     * and return, so the broadcaster can run before the handler's listener.
     */
    private MainThreadDispatcher handler;
    private MyntBroadcaster broadcaster;

    public BroadcastDispatcher(Context context) {
        handler = new MainThreadDispatcher();
        // The Context is passed on to the broadcaster; this class keeps no field for it.
        broadcaster = new MyntBroadcaster(context);
    }

    public MainThreadDispatcher getHandler() {
        return handler;
    }

    /**
     * Returns the broadcaster, the second receiver of every forwarded event.
     */
    public MyntBroadcaster getLocalCallbacks() {
        return broadcaster;
    }

    @Override
    public void bluetoothStateChanged(int state) {
        // The handler is called first, so when it calls its listener directly, that listener
        // finishes before the broadcaster sees the event.
        handler.bluetoothStateChanged(state);
        broadcaster.bluetoothStateChanged(state);
    }

    @Override
    public void foundDevice(Device device, boolean isNew) {
        handler.foundDevice(device, isNew);
        broadcaster.foundDevice(device, isNew);
    }

    @Override
    public void foundFailed(int errorCode) {
        handler.foundFailed(errorCode);
        broadcaster.foundFailed(errorCode);
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        handler.foundDeviceRemoved(device);
        broadcaster.foundDeviceRemoved(device);
    }

    @Override
    public void pairConnectStart(Device device) {
        handler.pairConnectStart(device);
        broadcaster.pairConnectStart(device);
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        handler.pairConnectOver(device, errorCode, status);
        broadcaster.pairConnectOver(device, errorCode, status);
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        handler.pairServicesDiscovered(device, success);
        broadcaster.pairServicesDiscovered(device, success);
    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {
        handler.pairServicesDiscoveredTimeout(device);
        broadcaster.pairServicesDiscoveredTimeout(device);
    }

    @Override
    public void pairBindStart(Device device) {
        handler.pairBindStart(device);
        broadcaster.pairBindStart(device);
    }

    @Override
    public void hidBindOver(Device device) {
        handler.hidBindOver(device);
        broadcaster.hidBindOver(device);
    }

    @Override
    public void pairBindOver(Device device, boolean success) {
        handler.pairBindOver(device, success);
        broadcaster.pairBindOver(device, success);
    }

    @Override
    public void pairDisconnect(Device device, boolean byUser) {
        handler.pairDisconnect(device, byUser);
        broadcaster.pairDisconnect(device, byUser);
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        handler.pairDisconnectError(device, errorCode, status);
        broadcaster.pairDisconnectError(device, errorCode, status);
    }

    @Override
    public void eventFired(Device device, MyntEvent event) {
        handler.eventFired(device, event);
        broadcaster.eventFired(device, event);
    }

    @Override
    public void eventFired(Device device, MyntClickMode clickMode) {
        handler.eventFired(device, clickMode);
        broadcaster.eventFired(device, clickMode);
    }

    @Override
    public void eventPasswordReceived(Device device, byte[] password) {
        handler.eventPasswordReceived(device, password);
        broadcaster.eventPasswordReceived(device, password);
    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {
        // When an event listener is set, the handler writes info into device.deviceInfo, so in
        // that case the broadcaster gets a device with this info already attached.
        handler.eventInfoChanged(device, info);
        broadcaster.eventInfoChanged(device, info);
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        handler.eventRssiChanged(device, rssi);
        broadcaster.eventRssiChanged(device, rssi);
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        handler.eventBatteryChanged(device, battery);
        broadcaster.eventBatteryChanged(device, battery);
    }

    @Override
    public void eventAlarmChanged(Device device, boolean alarm) {
        handler.eventAlarmChanged(device, alarm);
        broadcaster.eventAlarmChanged(device, alarm);
    }

    @Override
    public void onHIDClickChanged(Device device) {
        // The handler drops this event when no HID listener is registered, but the broadcaster is
        // still called.
        handler.onHIDClickChanged(device);
        broadcaster.onHIDClickChanged(device);
    }
}
