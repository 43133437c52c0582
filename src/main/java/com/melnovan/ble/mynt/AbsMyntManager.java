/*
 * Keeps a registry of devices keyed by serial string and leaves the radio work (search, connect,
 * alarms, battery, password, firmware upload) to subclasses. Subclasses report progress through
 * the protected on* methods, and each of those forwards the same notification to both the
 * CallbackHandler and the BroadcastHandler. The callback interfaces declared at the bottom receive
 * Device objects. The constructor must run first because every setter delegates to the handlers it
 * creates.
 */
package com.melnovan.ble.mynt;

import android.content.Context;
import android.util.Log;

import com.melnovan.ble.mynt.handler.BroadcastHandler;
import com.melnovan.ble.mynt.handler.CallbackHandler;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;
import com.melnovan.bluetooth.le.oad.OADUpdater;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbsMyntManager {

    /**
     * Log tag used by the warnings that connect and disconnect write when a serial is not in the
     * registry.
     */
    static final String TAG = "MyntManager";

    protected Context mContext;

    protected CallbackHandler mCallbackHandler;
    protected BroadcastHandler mBroadcastHandler;

    /**
     * Raw map from serial string to Device; every read casts the value to Device, so only Device
     * objects may be stored here or lookups and cleanup fail with a ClassCastException.
     */
    protected HashMap mDevices = new HashMap();

    /**
     * Both handlers are built before the two setters run, since the setters call straight into
     * them. The defaults are callbacks on the main looper and broadcasts switched off.
     */
    public AbsMyntManager(Context context) {
        mContext = context;

        mCallbackHandler = new CallbackHandler(this);
        mBroadcastHandler = new BroadcastHandler(this);

        setCallbackFromMainLooper(true);
        setCallbackBroadcast(false);
    }

    public Context getContext() {
        return mContext;
    }

    public void setCallbackFromMainLooper(boolean fromMainLooper) {
        mCallbackHandler.setFromMainLooper(fromMainLooper);
    }

    public void setCallbackBroadcast(boolean broadcast) {
        mBroadcastHandler.setEnabled(broadcast);
    }

    /**
     * All four setters call the same setCallback name; which overload runs is fixed at compile
     * time by the declared type of the argument.
     */
    public void setStateCallback(StateCallback callback) {
        mCallbackHandler.setCallback(callback);
    }

    public void setFoundCallback(FoundCallback callback) {
        mCallbackHandler.setCallback(callback);
    }

    public void setPairCallback(PairCallback callback) {
        mCallbackHandler.setCallback(callback);
    }

    public void setEventCallback(EventCallback callback) {
        mCallbackHandler.setCallback(callback);
    }

    /**
     * Returns null both for an unknown serial and for a null serial that was never stored, so
     * callers must check the result.
     */
    public Device findDevice(String sn) {
        return (Device) mDevices.get(sn);
    }

    /**
     * A known device in state 1 is removed, reported and gives true. A device in any other state
     * stays in the map with no notification and gives false, as does an unknown serial.
     */
    public boolean removeFoundDevice(String sn) {
        Device device = findDevice(sn);
        // only devices in state 1 are removed and reported
        boolean removed = (device != null) && (device.state == 1);
        if (removed) {
            mDevices.remove(sn);
            onFoundDeviceRemoved(device);
        }

        return removed;
    }

    /**
     * Uses the map's own iterator so entries can be dropped while walking; removing through the
     * map directly inside the loop would throw ConcurrentModificationException.
     */
    public void cleanFoundDevice() {
        Iterator iterator = mDevices.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (((Device) entry.getValue()).state != 1) {
                continue;
            }

            // The entry leaves the map before listeners hear of it, so a listener that calls
            // findDevice for that serial already gets null.
            iterator.remove();
            onFoundDeviceRemoved((Device) entry.getValue());
        }
    }

    public abstract void startSearch();
    public abstract void stopSearch();

    /**
     * Resolves the serial through findDevice and hands the Device to the abstract overload; an
     * unknown serial is logged and gives false without reaching the subclass.
     */
    public boolean connect(String sn) {
        Device device = findDevice(sn);
        if (device == null) {
            Log.w(TAG, "(connect) not found this device: " + sn);
            return false;
        }

        return connect(device);
    }

    public abstract boolean connect(Device device);

    /**
     * Same lookup as connect: an unknown serial is logged and gives false, otherwise the subclass
     * decides the result.
     */
    public boolean disconnect(String sn) {
        Device device = findDevice(sn);
        if (device == null) {
            Log.w(TAG, "(disconnect) not found this device: " + sn);
            return false;
        }

        return disconnect(device);
    }

    public abstract boolean disconnect(Device device);

    public abstract void alarm(String sn, boolean actTwice);
    public abstract void alarmLong(String sn, boolean actInterval);
    public abstract void alarmNum(String sn, int actNum);

    public abstract void alarmDelay(String sn, int delay);

    public abstract void requestBattery(String sn);
    public abstract void readRssi(Device device);

    public abstract void requestPassword(String sn);
    public abstract void sendPassword(String sn, byte[] passwordFlag);

    public abstract void sendOADFile(String sn, boolean force, String baseDir, String filename, OADUpdater.ErrorCallback errorCallback, OADUpdater.SendCallback sendCallback);

    // ======== ======== ======== ======== ======== ======== ======== ======== //
    // callback
    // ======== ======== ======== ======== ======== ======== ======== ======== //

    protected void onBluetoothStateChanged(int state) {
        // Every on* method follows this order, direct callback first and broadcast second, so both
        // paths get the same values for one notification.
        mCallbackHandler.bluetoothStateChanged(state);
        mBroadcastHandler.bluetoothStateChanged(state);
    }

    protected void onFoundFailed(int failCode) {
        mCallbackHandler.foundFailed(failCode);
        mBroadcastHandler.foundFailed(failCode);
    }

    protected void onFoundDevice(Device device, boolean isNewDevice) {
        mCallbackHandler.foundDevice(device, isNewDevice);
        mBroadcastHandler.foundDevice(device, isNewDevice);
    }

    protected void onFoundDeviceRemoved(Device device) {
        mCallbackHandler.foundDeviceRemoved(device);
        mBroadcastHandler.foundDeviceRemoved(device);
    }

    protected void onPairConnectStart(Device device) {
        mCallbackHandler.pairConnectStart(device);
        mBroadcastHandler.pairConnectStart(device);
    }

    /**
     * newState and progress pass through unchanged; this class does not read their values.
     */
    protected void onPairConnectOver(Device device, int newState, int progress) {
        mCallbackHandler.pairConnectOver(device, newState, progress);
        mBroadcastHandler.pairConnectOver(device, newState, progress);
    }

    protected void onPairServicesDiscovered(Device device, boolean success) {
        mCallbackHandler.pairServicesDiscovered(device, success);
        mBroadcastHandler.pairServicesDiscovered(device, success);
    }

    protected void onPairBindStart(Device device) {
        mCallbackHandler.pairBindStart(device);
        mBroadcastHandler.pairBindStart(device);
    }

    protected void onPairBindOver(Device device, boolean isPaired) {
        mCallbackHandler.pairBindOver(device, isPaired);
        mBroadcastHandler.pairBindOver(device, isPaired);
    }

    protected void onPairDisconnect(Device device) {
        mCallbackHandler.pairDisconnect(device);
        mBroadcastHandler.pairDisconnect(device);
    }

    /**
     * Parameter order is progress then errorCode, matching the PairCallback method it feeds.
     */
    protected void onPairDisconnectError(Device device, int progress, int errorCode) {
        mCallbackHandler.pairDisconnectError(device, progress, errorCode);
        mBroadcastHandler.pairDisconnectError(device, progress, errorCode);
    }

    protected void onEventFired(Device device, MyntEvent event) {
        mCallbackHandler.eventFired(device, event);
        mBroadcastHandler.eventFired(device, event);
    }

    protected void onEventPasswordReceived(Device device, byte[] password) {
        mCallbackHandler.eventPasswordReceived(device, password);
        mBroadcastHandler.eventPasswordReceived(device, password);
    }

    protected void onEventInfoChanged(Device device, DeviceInfo info) {
        mCallbackHandler.eventInfoChanged(device, info);
        mBroadcastHandler.eventInfoChanged(device, info);
    }

    protected void onEventRssiChanged(Device device, int rssi) {
        mCallbackHandler.eventRssiChanged(device, rssi);
        mBroadcastHandler.eventRssiChanged(device, rssi);
    }

    protected void onEventBatteryChanged(Device device, int batteryValue) {
        mCallbackHandler.eventBatteryChanged(device, batteryValue);
        mBroadcastHandler.eventBatteryChanged(device, batteryValue);
    }

    protected void onEventAlarmChanged(Device device, boolean isActionStart) {
        mCallbackHandler.eventAlarmChanged(device, isActionStart);
        mBroadcastHandler.eventAlarmChanged(device, isActionStart);
    }


    /**
     * The interfaces below take Device objects; MyntListener declares look-alike interfaces that
     * take only the serial string.
     */
    public interface StateCallback {
        void bluetoothStateChanged(int newState);
    }

    public interface FoundCallback {
        void foundFailed(int errorCode);
        void foundDevice(Device device, boolean isNew);
        void foundDeviceRemoved(Device device);
    }

    public interface PairCallback {
        void pairConnectStart(Device device);
        void pairConnectOver(Device device, int newState, int progress);
        void pairServicesDiscovered(Device device, boolean success);
        void pairBindStart(Device device);
        void pairBindOver(Device device, boolean isPaired);
        void pairDisconnect(Device device);
        void pairDisconnectError(Device device, int progress, int errorCode);
    }

    public interface EventCallback {
        void eventFired(Device device, MyntEvent event);
        void eventPasswordReceived(Device device, byte[] password);
        void eventInfoChanged(Device device, DeviceInfo info);
        void eventRssiChanged(Device device, int rssi);
        void eventBatteryChanged(Device device, int batteryValue);
        void eventAlarmChanged(Device device, boolean isActionStart);
    }

}
