/*
 * Receives event broadcasts for one context and turns them back into typed callbacks. Callers set
 * any of four optional callbacks, which can be chained because the setters return this, and then
 * call register. Each broadcast carries an integer code whose hundreds range selects the callback
 * group and whose value selects the method, while extras hold the device and up to two arguments.
 * The callback fields are read when each broadcast arrives, so they may be swapped after register.
 * unregister must be called on the same instance before the context goes away.
 */
package com.melnovan.ble.mynt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

public class MyntListener implements Listener {

    /**
     * The same context registers and unregisters the receiver; unregisterReceiver needs the
     * context that did the registering.
     */
    private Context mContext;

    private StateCallback mStateCallback;
    private FoundCallback mFoundCallback;
    private PairCallback mPairCallback;
    private EventCallback mEventCallback;

    /**
     * Null exactly while no receiver is registered; register and unregister use this to make
     * repeat calls do nothing.
     */
    private EventReceiver mReceiver;

    public MyntListener(Context context) {
        mContext = context;
    }

    public MyntListener setStateCallback(StateCallback callback) {
        mStateCallback = callback;
        return this;
    }

    public MyntListener setFoundCallback(FoundCallback callback) {
        mFoundCallback = callback;
        return this;
    }

    public MyntListener setPairCallback(PairCallback callback) {
        mPairCallback = callback;
        return this;
    }

    public MyntListener setEventCallback(EventCallback callback) {
        mEventCallback = callback;
        return this;
    }

    /**
     * A second call without an unregister in between is ignored, so the receiver is never
     * registered twice.
     */
    public void register() {
        if (mReceiver == null) {
            mReceiver = new EventReceiver();
            IntentFilter filter = new IntentFilter("com.melnovan.ble.mynt.action.EVENT");
            // From API 33 the flagged overload is used and the receiver is marked not exported, so
            // broadcasts from other apps do not reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(mReceiver, filter);
            }
        }
    }

    public void unregister() {
        if (mReceiver != null) {
            // Clearing the field after unregistering lets a later register create and register a
            // fresh receiver.
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }


    private class EventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing code reads as -1 and aborts with an exception instead of being dispatched.
            int eventCode = intent.getIntExtra(MyntConstants.EXTRA_CODE, -1);
            if (eventCode == -1) {
                throw new IllegalStateException("not specified event code");
            }

            Bundle bundle = intent.getExtras();
            // The device extra is optional; when it is absent sn is null and every callback below
            // receives a null serial.
            Device device = bundle.getParcelable(MyntConstants.EXTRA_DEVICE);
            String sn = device == null ? null : device.sn;

            // Codes below 200 are state, 200 to 299 found, 300 to 399 pair and 400 and up event.
            // For example 302 goes to the pair branch. A group with no callback set, or a code
            // with no matching case, is dropped silently.
            if (eventCode < 200) {              // state
                if (mStateCallback == null) {
                    return;
                }
                switch (eventCode) {
                    case 101: {
                        // Bundle.getInt yields 0 when the key is absent, so a missing argument
                        // arrives as 0 rather than failing.
                        int newState = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        mStateCallback.bluetoothStateChanged(newState);
                        break;
                    }
                }

            } else if (eventCode < 300) {       // found
                if (mFoundCallback == null) {
                    return;
                }
                switch (eventCode) {
                    case 201: {
                        int errorCode = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        mFoundCallback.foundFailed(errorCode);
                        break;
                    }
                    case 202: {
                        // getBoolean yields false when the key is absent, so a missing flag reads
                        // as an existing device.
                        boolean isNew = bundle.getBoolean(MyntConstants.EXTRA_OBJ1);
                        mFoundCallback.foundDevice(sn, isNew);
                        break;
                    }
                    case 203: {
                        mFoundCallback.foundDeviceRemoved(sn);
                        break;
                    }
                }

            } else if (eventCode < 400) {       // pair
                if (mPairCallback == null) {
                    return;
                }
                switch (eventCode) {
                    case 301: {
                        mPairCallback.pairConnectStart(sn);
                        break;
                    }
                    case 302: {
                        // For 302 OBJ1 carries the new state and OBJ2 the progress, in the same
                        // order as the callback arguments.
                        int newState = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        int progress = bundle.getInt(MyntConstants.EXTRA_OBJ2);
                        mPairCallback.pairConnectOver(sn, newState, progress);
                        break;
                    }
                    case 303: {
                        boolean success = bundle.getBoolean(MyntConstants.EXTRA_OBJ1);
                        mPairCallback.pairServicesDiscovered(sn, success);
                        break;
                    }
                    case 304: {
                        mPairCallback.pairBindStart(sn);
                        break;
                    }
                    case 305: {
                        boolean isPaired = bundle.getBoolean(MyntConstants.EXTRA_OBJ1);
                        mPairCallback.pairBindOver(sn, isPaired);
                        break;
                    }
                    case 306: {
                        mPairCallback.pairDisconnect(sn);
                        break;
                    }
                    case 307: {
                        // For 307 the order differs from 302: OBJ1 carries the progress and OBJ2
                        // the error code.
                        int progress = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        int errorCode = bundle.getInt(MyntConstants.EXTRA_OBJ2);
                        mPairCallback.pairDisconnectError(sn, progress, errorCode);
                        break;
                    }
                }

            } else {                            // event
                if (mEventCallback == null) {
                    return;
                }
                switch (eventCode) {
                    case 401: {
                        // The extra must hold the exact name of a MyntEvent constant, because
                        // valueOf accepts no other string.
                        String event = bundle.getString(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventFired(sn, MyntEvent.valueOf(event));
                        break;
                    }
                    case 402: {
                        // The array is handed on as it comes from the bundle; the callback gets
                        // null when the extra is missing.
                        byte[] password = bundle.getByteArray(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventPasswordReceived(sn, password);
                        break;
                    }
                    case 403: {
                        // Read as a parcelable and cast, so OBJ1 must hold a DeviceInfo for code
                        // 403.
                        DeviceInfo info = (DeviceInfo) bundle.getParcelable(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventInfoChanged(sn, info);
                        break;
                    }
                    case 404: {
                        int rssi = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventRssiChanged(sn, rssi);
                        break;
                    }
                    case 405: {
                        int batteryValue = bundle.getInt(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventBatteryChanged(sn, batteryValue);
                        break;
                    }
                    case 406: {
                        boolean isActionStart = bundle.getBoolean(MyntConstants.EXTRA_OBJ1);
                        mEventCallback.eventAlarmChanged(sn, isActionStart);
                        break;
                    }
                }
            }
        }
    }

    /**
     * These interfaces mirror those in AbsMyntManager but identify the device only by serial
     * string, the one device field this receiver passes on.
     */
    public interface StateCallback {
        void bluetoothStateChanged(int newState);
    }

    public interface FoundCallback {
        void foundFailed(int errorCode);
        void foundDevice(String sn, boolean isNew);
        void foundDeviceRemoved(String sn);
    }

    public interface PairCallback {
        void pairConnectStart(String sn);
        void pairConnectOver(String sn, int newState, int progress);
        void pairServicesDiscovered(String sn, boolean success);
        void pairBindStart(String sn);
        void pairBindOver(String sn, boolean isPaired);
        void pairDisconnect(String sn);
        void pairDisconnectError(String sn, int progress, int errorCode);
    }

    public interface EventCallback {
        void eventFired(String sn, MyntEvent event);
        void eventPasswordReceived(String sn, byte[] password);
        void eventInfoChanged(String sn, DeviceInfo info);
        void eventRssiChanged(String sn, int rssi);
        void eventBatteryChanged(String sn, int batteryValue);
        void eventAlarmChanged(String sn, boolean isActionStart);
    }

}
