/*
 * Delivers Mynt callbacks to the listeners registered through its setters, moving them to the main
 * thread when needed. Each event method first drops the event if its listener group is unset. It
 * then either calls the listener directly or packs the arguments into a Bundle under EXTRA_* keys
 * and queues a Message whose what is a CODE_* constant. Queued messages come back on the main
 * looper in handleMessage, which hands them to a MyntCallbacks.CallbackDispatcher that the setters
 * keep supplied with the same listeners. The null check runs on the caller's thread at call time,
 * so listeners must be set before events arrive.
 */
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
 * A Handler bound to the main looper that also implements the callback interface; implementing
 * MyntConstants brings the CODE_* and EXTRA_* names into scope.
 */
public class MainThreadDispatcher extends Handler implements DispatchCallbacks,
        MyntConstants {

    /**
     * Turns queued messages back into listener calls; it must hold the same listeners as the
     * fields below, which is why every setter updates both.
     */
    private MyntCallbacks.CallbackDispatcher dispatcher;

    private StateCallback stateCallback;
    private FoundCallback foundCallback;
    private PairCallback pairCallback;
    private EventCallback eventCallback;
    private HIDCallback hidCallback;

    /**
     * Defaults to true, so calls from other threads are queued unless a caller turns this off.
     */
    private boolean asyncEnabled = true;

    public MainThreadDispatcher() {
        // Binding to the main looper makes handleMessage run on the main thread, whichever thread
        // constructs this object.
        super(Looper.getMainLooper());
        dispatcher = new MyntCallbacks.CallbackDispatcher();
    }

    /**
     * Passing null unregisters the state listener: later state events are dropped before any
     * message is queued.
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
     * With false, every event runs its listener directly on whatever thread made the call.
     */
    public void setAsyncEnabled(boolean asyncEnabled) {
        this.asyncEnabled = asyncEnabled;
    }

    private boolean isMainThread() {
        // Threads without a Looper get null from myLooper, so they count as not main.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // Calls from other threads are posted to the main looper when enabled.
    private boolean shouldPostAsync() {
        // Example: with asyncEnabled true and a call off the main thread this gives true and the
        // event is queued. On the main thread, or with asyncEnabled false, it gives false and the
        // listener is called directly. A direct call on the main thread runs at once, ahead of
        // messages still waiting in the queue, so events reported from different threads can
        // arrive out of order.
        return asyncEnabled && !isMainThread();
    }

    @Override
    public void bluetoothStateChanged(int state) {
        // Checked first so that no Bundle or Message is created for an unregistered listener.
        if (stateCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            // Single-argument events use EXTRA_OBJ1; the message code alone tells the receiving
            // side which keys to read.
            data.putInt(EXTRA_OBJ1, state);
            sendBundle(CODE_BLUETOOTH_STATE_CHANGED, data);
        } else {
            stateCallback.bluetoothStateChanged(state);
        }
    }

    @Override
    public void foundDevice(Device device, boolean isNew) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            // The device goes into the Bundle as a Parcelable under EXTRA_DEVICE, the key that
            // every device event uses.
            data.putParcelable(EXTRA_DEVICE, device);
            data.putBoolean(EXTRA_OBJ1, isNew);
            sendBundle(CODE_FOUND_DEVICE, data);
        } else {
            foundCallback.foundDevice(device, isNew);
        }
    }

    @Override
    public void foundFailed(int errorCode) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putInt(EXTRA_OBJ1, errorCode);
            sendBundle(CODE_FOUND_FAILED, data);
        } else {
            foundCallback.foundFailed(errorCode);
        }
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (foundCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_FOUND_DEVICE_REMOVED, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_PAIR_CONNECT_START, data);
        } else {
            pairCallback.pairConnectStart(device);
        }
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putInt(EXTRA_OBJ1, errorCode);
            // Two int arguments go under EXTRA_OBJ1 and EXTRA_OBJ2 in parameter order;
            // pairDisconnectError uses the same layout.
            data.putInt(EXTRA_OBJ2, status);
            sendBundle(CODE_PAIR_CONNECT_OVER, data);
        } else {
            pairCallback.pairConnectOver(device, errorCode, status);
        }
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putBoolean(EXTRA_OBJ1, success);
            sendBundle(CODE_PAIR_SERVICES_DISCOVERED, data);
        } else {
            pairCallback.pairServicesDiscovered(device, success);
        }
    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_PAIR_SERVICES_DISCOVERED_TIMEOUT, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_PAIR_BIND_START, data);
        } else {
            pairCallback.pairBindStart(device);
        }
    }

    @Override
    public void hidBindOver(Device device) {
        // Bind completion is reported through the pair listener, so it is dropped when only an HID
        // listener is set.
        if (pairCallback == null) {
            return;
        }

        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_HID_BIND_OVER, data);
        } else {
            pairCallback.hidBindOver(device);
        }
    }

    @Override
    public void pairBindOver(Device device, boolean success) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putBoolean(EXTRA_OBJ1, success);
            sendBundle(CODE_PAIR_BIND_OVER, data);
        } else {
            pairCallback.pairBindOver(device, success);
        }
    }

    @Override
    public void pairDisconnect(Device device, boolean byUser) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putBoolean(EXTRA_OBJ1, byUser);
            sendBundle(CODE_PAIR_DISCONNECT, data);
        } else {
            pairCallback.pairDisconnect(device, byUser);
        }
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        if (pairCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putInt(EXTRA_OBJ1, errorCode);
            data.putInt(EXTRA_OBJ2, status);
            sendBundle(CODE_PAIR_DISCONNECT_ERROR, data);
        } else {
            pairCallback.pairDisconnectError(device, errorCode, status);
        }
    }

    @Override
    public void eventFired(Device device, MyntEvent event) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            // The enum is stored as its name() string so it fits in a Bundle; on this queued path
            // event must not be null, because name() is called on it.
            data.putString(EXTRA_OBJ1, event.name());
            sendBundle(CODE_EVENT_FIRED, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            data.putString(EXTRA_OBJ1, clickMode.name());
            // A code separate from CODE_EVENT_FIRED keeps the two overloads apart, since both
            // store their enum as a string under EXTRA_OBJ1.
            sendBundle(CODE_EVENT_CLICK_MODE_FIRED, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            data.putByteArray(EXTRA_OBJ1, password);
            sendBundle(CODE_EVENT_PASSWORD_RECEIVED, data);
        } else {
            eventCallback.eventPasswordReceived(device, password);
        }
    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {
        if (eventCallback == null) {
            return;
        }
        // The device is updated before either path, so both a direct and a queued listener see the
        // new info on it; this happens only when an event listener is set.
        device.deviceInfo = info;
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putParcelable(EXTRA_OBJ1, info);
            sendBundle(CODE_EVENT_INFO_CHANGED, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            data.putInt(EXTRA_OBJ1, rssi);
            sendBundle(CODE_EVENT_RSSI_CHANGED, data);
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
            data.putParcelable(EXTRA_DEVICE, device);
            data.putInt(EXTRA_OBJ1, battery);
            sendBundle(CODE_EVENT_BATTERY_CHANGED, data);
        } else {
            eventCallback.eventBatteryChanged(device, battery);
        }
    }

    @Override
    public void eventAlarmChanged(Device device, boolean alarm) {
        if (eventCallback == null) {
            return;
        }
        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            data.putBoolean(EXTRA_OBJ1, alarm);
            sendBundle(CODE_EVENT_ALARM_CHANGED, data);
        } else {
            eventCallback.eventAlarmChanged(device, alarm);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the main thread; the dispatcher, not this class, reads the CODE_* value and the
        // Bundle and calls the matching listener.
        dispatcher.dispatchMessage(msg);
    }

    private void sendBundle(int what, Bundle data) {
        // obtainMessage takes a pooled Message targeted at this handler, and sendMessage appends
        // it to the main queue, so queued events keep the order in which they were sent.
        Message msg = obtainMessage(what);
        msg.setData(data);
        sendMessage(msg);
    }

    @Override
    public void onHIDClickChanged(Device device) {
        // This event is gated on the separate HID listener, unlike hidBindOver, which uses the
        // pair listener.
        if (hidCallback == null) {
            return;
        }

        if (shouldPostAsync()) {
            Bundle data = new Bundle();
            data.putParcelable(EXTRA_DEVICE, device);
            sendBundle(CODE_EVENT_HID_CLICK_CHANGED, data);
        } else {
            hidCallback.onHIDClickChanged(device);
        }
    }

}
