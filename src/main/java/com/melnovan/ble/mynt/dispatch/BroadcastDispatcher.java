package com.melnovan.ble.mynt.dispatch;

import android.content.Context;

import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

/**
 * Fans every event out to two sinks in a fixed order: first the main-thread handler, then the
 * broadcaster.
 */
public class BroadcastDispatcher implements DispatchCallbacks {

    private MainThreadDispatcher handler;
    private MyntBroadcaster localCallbacks;

    public BroadcastDispatcher(Context context) {
        // One handler per dispatcher; apps register their callbacks on it through getHandler.
        handler = new MainThreadDispatcher();
        localCallbacks = new MyntBroadcaster(context);
    }

    /**
     * Callbacks set here are the ones that receive events from this dispatcher.
     */
    public MainThreadDispatcher getHandler() {
        return handler;
    }

    public MyntBroadcaster getLocalCallbacks() {
        return localCallbacks;
    }

    @Override
    public void bluetoothStateChanged(int state) {
        handler.bluetoothStateChanged(state);
        localCallbacks.bluetoothStateChanged(state);
    }

    @Override
    public void foundDevice(Device device, boolean isNew) {
        handler.foundDevice(device, isNew);
        localCallbacks.foundDevice(device, isNew);
    }

    @Override
    public void foundFailed(int errorCode) {
        handler.foundFailed(errorCode);
        localCallbacks.foundFailed(errorCode);
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        handler.foundDeviceRemoved(device);
        localCallbacks.foundDeviceRemoved(device);
    }

    @Override
    public void pairConnectStart(Device device) {
        handler.pairConnectStart(device);
        localCallbacks.pairConnectStart(device);
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        handler.pairConnectOver(device, errorCode, status);
        localCallbacks.pairConnectOver(device, errorCode, status);
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        handler.pairServicesDiscovered(device, success);
        localCallbacks.pairServicesDiscovered(device, success);
    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {
        handler.pairServicesDiscoveredTimeout(device);
        localCallbacks.pairServicesDiscoveredTimeout(device);
    }

    @Override
    public void pairBindStart(Device device) {
        handler.pairBindStart(device);
        localCallbacks.pairBindStart(device);
    }

    @Override
    public void hidBindOver(Device device) {
        handler.hidBindOver(device);
        localCallbacks.hidBindOver(device);
    }

    @Override
    public void pairBindOver(Device device, boolean success) {
        handler.pairBindOver(device, success);
        localCallbacks.pairBindOver(device, success);
    }

    @Override
    public void pairDisconnect(Device device, boolean byUser) {
        handler.pairDisconnect(device, byUser);
        localCallbacks.pairDisconnect(device, byUser);
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        handler.pairDisconnectError(device, errorCode, status);
        localCallbacks.pairDisconnectError(device, errorCode, status);
    }

    @Override
    public void eventFired(Device device, MyntEvent event) {
        handler.eventFired(device, event);
        localCallbacks.eventFired(device, event);
    }

    @Override
    public void eventFired(Device device, MyntClickMode clickMode) {
        handler.eventFired(device, clickMode);
        localCallbacks.eventFired(device, clickMode);
    }

    @Override
    public void eventPasswordReceived(Device device, byte[] password) {
        handler.eventPasswordReceived(device, password);
        localCallbacks.eventPasswordReceived(device, password);
    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {
        handler.eventInfoChanged(device, info);
        localCallbacks.eventInfoChanged(device, info);
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        handler.eventRssiChanged(device, rssi);
        localCallbacks.eventRssiChanged(device, rssi);
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        handler.eventBatteryChanged(device, battery);
        localCallbacks.eventBatteryChanged(device, battery);
    }

    @Override
    public void eventAlarmChanged(Device device, boolean alarm) {
        handler.eventAlarmChanged(device, alarm);
        localCallbacks.eventAlarmChanged(device, alarm);
    }

    @Override
    public void onHIDClickChanged(Device device) {
        handler.onHIDClickChanged(device);
        localCallbacks.onHIDClickChanged(device);
    }
}
