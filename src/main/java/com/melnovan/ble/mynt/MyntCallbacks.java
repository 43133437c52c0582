/*
 * Bundles the five listener groups (state, scan, pairing, device events, HID) into one interface,
 * and the nested dispatcher turns a numeric code plus a Bundle back into a call on one of them.
 * The code's hundreds band picks the group, a switch inside the band picks the method, and the
 * arguments come from the EXTRA_DEVICE, EXTRA_OBJ1 and EXTRA_OBJ2 keys that MyntBroadcaster
 * writes. Codes arrive either from a Message, where they sit in what, or from a broadcast Intent,
 * where they sit in EXTRA_CODE. Each group's listener is optional and can be set at any time;
 * while one is null, that band's codes are dropped.
 */
package com.melnovan.ble.mynt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.melnovan.ble.mynt.callback.EventCallback;
import com.melnovan.ble.mynt.callback.FoundCallback;
import com.melnovan.ble.mynt.callback.HIDCallback;
import com.melnovan.ble.mynt.callback.PairCallback;
import com.melnovan.ble.mynt.callback.StateCallback;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

public interface MyntCallbacks
        extends
        StateCallback,
        FoundCallback,
        PairCallback,
        EventCallback,
        HIDCallback {

    /**
     * Implements MyntConstants only so the code and extra-key constants can be used unqualified.
     */
    static class CallbackDispatcher implements MyntConstants {

        /**
         * Each listener starts null. A null listener makes dispatch return early for its whole
         * code band, except HID click changes, which are gated separately.
         */
        private StateCallback stateCallback;
        private FoundCallback foundCallback;
        private PairCallback pairCallback;
        private EventCallback eventCallback;
        private HIDCallback hidCallback;


        public void setStateCallback(StateCallback callback) {
            stateCallback = callback;
        }

        public void setFoundCallback(FoundCallback callback) {
            foundCallback = callback;
        }

        public void setPairCallback(PairCallback callback) {
            pairCallback = callback;
        }

        public void setEventCallback(EventCallback callback) {
            eventCallback = callback;
        }

        public void setHIDCallback(HIDCallback callback) {
            hidCallback = callback;
        }

        /**
         * The value -1 is the default dispatchIntent uses when the intent carries no EXTRA_CODE,
         * so it means "code missing".
         */
        private void checkCode(int code) {
            if (code == -1) {
                throw new IllegalStateException("code must be specified");
            }
        }

        /**
         * Fails fast with IllegalStateException instead of handing a null device to a listener.
         */
        private void checkDevice(Device device) {
            if (device == null) {
                throw new IllegalStateException("device must be specified");
            }
        }

        /**
         * The device is read once up front for every code, even state codes that never use it; a
         * Bundle without EXTRA_DEVICE gives null. Example: code 302 is not below 200 or 300 but is
         * below 400, so it goes to the pair band and calls pairConnectOver with OBJ1 as the error
         * code and OBJ2 as the status. A code with no matching case does nothing.
         */
        public void dispatch(int code, Bundle data) {
            Device device = data.getParcelable(EXTRA_DEVICE);
            // Everything below 200 lands here, including values under 100 such as a Message whose
            // what is 0; only 101 has a case.
            if (code < CODE_FOUND_BASE) {
                if (stateCallback == null) {
                    return;
                }
                switch (code) {
                    case CODE_BLUETOOTH_STATE_CHANGED:
                        stateCallback.bluetoothStateChanged(
                                data.getInt(EXTRA_OBJ1));
                        break;
                }
            } else if (code < CODE_PAIR_BASE) {
                if (foundCallback == null) {
                    return;
                }
                switch (code) {
                    case CODE_FOUND_FAILED:
                        foundCallback.foundFailed(
                                data.getInt(EXTRA_OBJ1));
                        break;
                    case CODE_FOUND_DEVICE:
                        checkDevice(device);
                        foundCallback.foundDevice(device,
                                data.getBoolean(EXTRA_OBJ1));
                        break;
                    case CODE_FOUND_DEVICE_REMOVED:
                        checkDevice(device);
                        foundCallback.foundDeviceRemoved(device);
                        break;
                }
            } else if (code < CODE_EVENT_BASE) {
                if (pairCallback == null) {
                    return;
                }
                // The device is checked before the switch, so any code in this band without a
                // device throws, even one with no case.
                checkDevice(device);
                switch (code) {
                    case CODE_PAIR_CONNECT_START:
                        pairCallback.pairConnectStart(device);
                        break;
                    case CODE_PAIR_CONNECT_OVER:
                        pairCallback.pairConnectOver(device,
                                data.getInt(EXTRA_OBJ1),
                                data.getInt(EXTRA_OBJ2));
                        break;
                    case CODE_PAIR_SERVICES_DISCOVERED:
                        pairCallback.pairServicesDiscovered(device,
                                data.getBoolean(EXTRA_OBJ1));
                        break;
                    case CODE_PAIR_BIND_START:
                        pairCallback.pairBindStart(device);
                        break;
                    case CODE_HID_BIND_OVER:
                        pairCallback.hidBindOver(device);
                        break;
                    case CODE_PAIR_BIND_OVER:
                        pairCallback.pairBindOver(device,
                                data.getBoolean(EXTRA_OBJ1));
                        break;
                    case CODE_PAIR_DISCONNECT:
                        pairCallback.pairDisconnect(device,
                                data.getBoolean(EXTRA_OBJ1));
                        break;
                    case CODE_PAIR_DISCONNECT_ERROR:
                        pairCallback.pairDisconnectError(device,
                                data.getInt(EXTRA_OBJ1),
                                data.getInt(EXTRA_OBJ2));
                        break;
                    case CODE_PAIR_SERVICES_DISCOVERED_TIMEOUT:
                        pairCallback.pairServicesDiscoveredTimeout(device);
                        break;
                }
            } else {
                // HID click changes sit in the event range but go to hidCallback, which gates them
                // in its own case.
                if (eventCallback == null && code != CODE_EVENT_HID_CLICK_CHANGED) {
                    return;
                }
                // This check runs before the HID case looks at hidCallback, so a HID click without
                // a device throws even when no HID listener is set.
                checkDevice(device);
                switch (code) {
                    case CODE_EVENT_BATTERY_CHANGED:
                        eventCallback.eventBatteryChanged(device,
                                data.getInt(EXTRA_OBJ1));
                        break;
                    case CODE_EVENT_ALARM_CHANGED:
                        eventCallback.eventAlarmChanged(device,
                                data.getBoolean(EXTRA_OBJ1));
                        break;
                    case CODE_EVENT_CLICK_MODE_FIRED:
                        // Relies on the sender storing the enum's constant name via name(), not
                        // getName(). A string that matches no constant throws
                        // IllegalArgumentException, and a missing one throws NullPointerException.
                        eventCallback.eventFired(device,
                                MyntClickMode.valueOf(data.getString(EXTRA_OBJ1)));
                        break;
                    case CODE_EVENT_FIRED:
                        eventCallback.eventFired(device,
                                MyntEvent.valueOf(data.getString(EXTRA_OBJ1)));
                        break;
                    case CODE_EVENT_PASSWORD_RECEIVED:
                        eventCallback.eventPasswordReceived(device,
                                data.getByteArray(EXTRA_OBJ1));
                        break;
                    case CODE_EVENT_INFO_CHANGED:
                        // The info is passed through without a null check, so a Bundle without
                        // OBJ1 yields null here.
                        DeviceInfo info = data.getParcelable(EXTRA_OBJ1);
                        eventCallback.eventInfoChanged(device, info);
                        break;
                    case CODE_EVENT_RSSI_CHANGED:
                        eventCallback.eventRssiChanged(device,
                                data.getInt(EXTRA_OBJ1));
                        break;
                    case CODE_EVENT_HID_CLICK_CHANGED:
                        if (hidCallback != null) {
                            hidCallback.onHIDClickChanged(device);
                        }
                        break;
                }
            }
        }

        /**
         * Takes the code straight from what, with no missing-code check. The arguments come from
         * getData, so the sender must build that Bundle with the same keys the broadcaster uses.
         */
        public void dispatchMessage(Message message) {
            dispatch(message.what, message.getData());
        }

        /**
         * EXTRA_CODE stays inside the extras handed to dispatch, which ignores it there.
         */
        public void dispatchIntent(Intent intent) {
            int code = intent.getIntExtra(EXTRA_CODE, -1);
            checkCode(code);
            dispatch(code, intent.getExtras());
        }
    }

}
