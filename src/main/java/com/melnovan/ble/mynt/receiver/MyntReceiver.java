/*
 * A broadcast receiver that passes every received intent through a CallbackDispatcher, with itself
 * set as the state, found, pair, event and HID callback. Each dispatch therefore ends in one of
 * the empty handler methods below. It does nothing on its own: a subclass overrides the handlers
 * it needs and is then declared or registered as a receiver. Unlike MyntListener, it also receives
 * HID callbacks.
 */
package com.melnovan.ble.mynt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnovan.ble.mynt.MyntCallbacks;
import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntConstants;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

public class MyntReceiver extends BroadcastReceiver implements MyntCallbacks, MyntConstants {

    private MyntCallbacks.CallbackDispatcher mCallbacksHelper;

    /**
     * Kept public and without arguments because the system creates manifest-declared receivers
     * through such a constructor, often as a fresh instance for each broadcast. For that reason
     * the dispatcher is built per instance.
     */
    public MyntReceiver() {
        mCallbacksHelper = new MyntCallbacks.CallbackDispatcher();
        mCallbacksHelper.setStateCallback(this);
        mCallbacksHelper.setFoundCallback(this);
        mCallbacksHelper.setPairCallback(this);
        mCallbacksHelper.setEventCallback(this);
        mCallbacksHelper.setHIDCallback(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // No filtering happens here: whatever intents the receiver is registered for go straight
        // to the dispatcher.
        mCallbacksHelper.dispatchIntent(intent);
    }

    @Override
    public void bluetoothStateChanged(int state) {

    }

    @Override
    public void foundFailed(int errorCode) {

    }

    @Override
    public void foundDevice(Device device, boolean isNew) {

    }

    @Override
    public void foundDeviceRemoved(Device device) {
    }

    @Override
    public void pairConnectStart(Device device) {

    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {

    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {

    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {

    }

    @Override
    public void pairBindStart(Device device) {

    }

    @Override
    public void hidBindOver(Device device) {

    }

    @Override
    public void pairBindOver(Device device, boolean success) {

    }

    @Override
    public void pairDisconnect(Device device, boolean byUser) {

    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {

    }

    @Override
    public void eventFired(Device device, MyntEvent event) {

    }

    /**
     * This is an overload of eventFired for click-mode events, so a subclass that overrides one
     * overload should check whether it needs the other.
     */
    @Override
    public void eventFired(Device device, MyntClickMode clickMode) {

    }

    @Override
    public void eventPasswordReceived(Device device, byte[] password) {

    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {

    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {

    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {

    }

    @Override
    public void eventAlarmChanged(Device device, boolean alarm) {

    }

    @Override
    public void onHIDClickChanged(Device device) {

    }

}
