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
    public void foundDevice(Device device, boolean hasFound) {
        handler.foundDevice(device, hasFound);
        localCallbacks.foundDevice(device, hasFound);
    }

    @Override
    public void foundFailed(int reason) {
        handler.foundFailed(reason);
        localCallbacks.foundFailed(reason);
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
    public void pairConnectOver(Device device, int status, int newState) {
        handler.pairConnectOver(device, status, newState);
        localCallbacks.pairConnectOver(device, status, newState);
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean foundOurService) {
        handler.pairServicesDiscovered(device, foundOurService);
        localCallbacks.pairServicesDiscovered(device, foundOurService);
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
    public void pairBindOver(Device device, boolean firstPair) {
        handler.pairBindOver(device, firstPair);
        localCallbacks.pairBindOver(device, firstPair);
    }

    @Override
    public void pairDisconnect(Device device, boolean byBtn1) {
        handler.pairDisconnect(device, byBtn1);
        localCallbacks.pairDisconnect(device, byBtn1);
    }

    @Override
    public void pairDisconnectError(Device device, int status, int newState) {
        handler.pairDisconnectError(device, status, newState);
        localCallbacks.pairDisconnectError(device, status, newState);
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
    public void eventAlarmChanged(Device device, boolean isAlarm) {
        handler.eventAlarmChanged(device, isAlarm);
        localCallbacks.eventAlarmChanged(device, isAlarm);
    }

    @Override
    public void onHIDClickChanged(Device device) {
        handler.onHIDClickChanged(device);
        localCallbacks.onHIDClickChanged(device);
    }
}
