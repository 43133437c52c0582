package com.melnovan.ble.mynt.dispatch;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melnovan.ble.mynt.MyntCallbacks;
import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntConstants;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.HIDCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.callback.StateCallback;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

/**
 * Main-looper Handler that hands each MyntCallbacks event to the registered callback, either
 * directly or by posting a message that is unpacked again in handleMessage.
 */
public class MainThreadDispatcher extends Handler implements DispatchCallbacks,
        MyntConstants {

    /**
     * Keeps its own copy of every callback, because posted messages are delivered through it on
     * the main thread.
     */
    private MyntCallbacks.CallbackDispatcher dispatcher;

    private StateCallback stateCallback;
    private FoundCallback foundCallback;
    private PairCallback pairCallback;
    private EventCallback eventCallback;
    private HIDCallback hidCallback;

    private boolean asyncEnabled = true;

    public MainThreadDispatcher() {
        super(Looper.getMainLooper());
        dispatcher = new MyntCallbacks.CallbackDispatcher();
    }

    /**
     * Each setter updates both the local field, which gates whether an event is sent at all, and
     * the dispatcher's copy, which is used when a posted message arrives.
     */
    public void setStateCallback(StateCallback stateCallback) {
        this.stateCallback = stateCallback;
        dispatcher.setStateCallback(this.stateCallback);
    }

    public void setFoundCallback(FoundCallback foundCallback) {
        this.foundCallback = foundCallback;
        dispatcher.setFoundCallback(this.foundCallback);
    }

    public void setPairCallback(PairCallback pairCallback) {
        this.pairCallback = pairCallback;
        dispatcher.setPairCallback(this.pairCallback);
    }

    public void setEventCallback(EventCallback eventCallback) {
        this.eventCallback = eventCallback;
        dispatcher.setEventCallback(this.eventCallback);
    }

    public void setHIDCallback(HIDCallback hidCallback) {
        this.hidCallback = hidCallback;
        dispatcher.setHIDCallback(hidCallback);
    }

    /**
     * With async off, every event runs on whatever thread reported it, even off the main thread.
     */
    public void setAsyncEnabled(boolean asyncEnabled) {
        this.asyncEnabled = asyncEnabled;
    }

    /**
     * A thread without a looper returns null from myLooper, so it counts as not main.
     */
    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Calls from other threads are posted to the main looper when enabled.
    private boolean shouldPostAsync() {
        return asyncEnabled && !isMainThread();
    }

    @Override
    public void bluetoothStateChanged(int state) {
        if (stateCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            // The what code and the "DEVICE", "OBJ1" and "OBJ2" keys must match what
            // dispatcher.dispatchMessage reads. Codes are grouped by callback: 1xx state, 2xx
            // found, 3xx pair, 4xx event.
            data.putInt("OBJ1", state);
            sendBundle(101, data);
        } else {
            stateCallback.bluetoothStateChanged(state);
        }
    }

    @Override
    public void foundDevice(Device device, boolean hasFound) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", hasFound);
            sendBundle(202, data);
        } else {
            foundCallback.foundDevice(device, hasFound);
        }
    }

    @Override
    public void foundFailed(int reason) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putInt("OBJ1", reason);
            sendBundle(201, data);
        } else {
            foundCallback.foundFailed(reason);
        }
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(203, data);
        } else {
            foundCallback.foundDeviceRemoved(device);
        }
    }

    @Override
    public void pairConnectStart(Device device) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(301, data);
        } else {
            pairCallback.pairConnectStart(device);
        }
    }

    @Override
    public void pairConnectOver(Device device, int status, int newState) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", status);
            data.putInt("OBJ2", newState);
            sendBundle(302, data);
        } else {
            pairCallback.pairConnectOver(device, status, newState);
        }
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean foundOurServices) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", foundOurServices);
            sendBundle(303, data);
        } else {
            pairCallback.pairServicesDiscovered(device, foundOurServices);
        }
    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(309, data);
        } else {
            pairCallback.pairServicesDiscoveredTimeout(device);
        }
    }

    @Override
    public void pairBindStart(Device device) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(304, data);
        } else {
            pairCallback.pairBindStart(device);
        }
    }

    @Override
    public void hidBindOver(Device device) {
        if (pairCallback == null) {
            return;
        }

        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(308, data);
        } else {
            pairCallback.hidBindOver(device);
        }
    }

    @Override
    public void pairBindOver(Device device, boolean firstPair) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", firstPair);
            sendBundle(305, data);
        } else {
            pairCallback.pairBindOver(device, firstPair);
        }
    }

    @Override
    public void pairDisconnect(Device device, boolean autoConnect) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", autoConnect);
            sendBundle(306, data);
        } else {
            pairCallback.pairDisconnect(device, autoConnect);
        }
    }

    @Override
    public void pairDisconnectError(Device device, int status, int newState) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", status);
            data.putInt("OBJ2", newState);
            sendBundle(307, data);
        } else {
            pairCallback.pairDisconnectError(device, status, newState);
        }
    }

    @Override
    public void eventFired(Device device, MyntEvent event) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            // A Bundle holds the enum only as its name(), so the receiving side has to map the
            // string back to the constant.
            data.putString("OBJ1", event.name());
            sendBundle(401, data);
        } else {
            eventCallback.eventFired(device, event);
        }
    }

    @Override
    public void eventFired(Device device, MyntClickMode clickMode) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putString("OBJ1", clickMode.name());
            sendBundle(408, data);
        } else {
            eventCallback.eventFired(device, clickMode);
        }
    }

    @Override
    public void eventPasswordReceived(Device device, byte[] password) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putByteArray("OBJ1", password);
            sendBundle(402, data);
        } else {
            eventCallback.eventPasswordReceived(device, password);
        }
    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {
        if (eventCallback == null) {
            return;
        }
        device.deviceInfo = info;
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putParcelable("OBJ1", info);
            sendBundle(403, data);
        } else {
            eventCallback.eventInfoChanged(device, info);
        }
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", rssi);
            sendBundle(404, data);
        } else {
            eventCallback.eventRssiChanged(device, rssi);
        }
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putInt("OBJ1", battery);
            sendBundle(405, data);
        } else {
            eventCallback.eventBatteryChanged(device, battery);
        }
    }

    @Override
    public void eventAlarmChanged(Device device, boolean isAlarm) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            data.putBoolean("OBJ1", isAlarm);
            sendBundle(406, data);
        } else {
            eventCallback.eventAlarmChanged(device, isAlarm);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        dispatcher.dispatchMessage(msg);
    }

    /**
     * Takes a Message from the Handler pool and queues it on the main looper.
     */
    private void sendBundle(int what, Bundle data) {
        Message msg = obtainMessage(what);
        msg.setData(data);
        sendMessage(msg);
    }

    @Override
    public void onHIDClickChanged(Device device) {
        if (hidCallback == null) {
            return;
        }

        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable("DEVICE", device);
            sendBundle(407, data);
        } else {
            hidCallback.onHIDClickChanged(device);
        }
    }

}
