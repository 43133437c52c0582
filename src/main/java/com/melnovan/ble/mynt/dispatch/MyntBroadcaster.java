/*
 * Implements every callback by packing its arguments into a Bundle under the shared keys, tagging
 * it with the matching event code, and broadcasting it as ACTION_EVENT within the app's own
 * package. Each method writes its arguments in the same keys and order that
 * CallbackDispatcher.dispatch reads them, so the two must be changed together. Enum arguments are
 * sent as their constant names so the receiver can rebuild them with valueOf. The shared enabled
 * flag is checked at the top of every callback.
 */
package com.melnovan.ble.mynt.dispatch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melnovan.ble.mynt.MyntClickMode;
import com.melnovan.ble.mynt.MyntConstants;
import com.melnovan.ble.mynt.MyntEvent;
import com.melnovan.ble.mynt.model.Device;
import com.melnovan.ble.mynt.model.DeviceInfo;

/**
 * Dispatch Mynt events as broadcasts through the Context
 *
 * Turns each callback into an ACTION_EVENT broadcast that CallbackDispatcher.dispatchIntent
 * decodes. Nothing is sent while disabled, which is the initial state.
 */
public class MyntBroadcaster
        implements
            DispatchCallbacks,
            MyntConstants {

    /**
     * Used only to read the package name and send broadcasts.
     */
    private Context context;
    private boolean enabled;

    public MyntBroadcaster(Context context) {
        this.enabled = false;
        this.context = context;
    }

    /**
     * Can be toggled at any time; it takes effect on the next callback and does not affect
     * broadcasts already sent.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void bluetoothStateChanged(int state) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt(EXTRA_OBJ1, state);
        sendWithCode(CODE_BLUETOOTH_STATE_CHANGED, data);
    }

    @Override
    public void foundFailed(int errorCode) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putInt(EXTRA_OBJ1, errorCode);
        sendWithCode(CODE_FOUND_FAILED, data);
    }

    @Override
    public void foundDevice(Device device, boolean isNew) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putBoolean(EXTRA_OBJ1, isNew);
        sendWithCode(CODE_FOUND_DEVICE, data);
    }

    @Override
    public void foundDeviceRemoved(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_FOUND_DEVICE_REMOVED, data);
    }

    @Override
    public void pairConnectStart(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_PAIR_CONNECT_START, data);
    }

    @Override
    public void pairConnectOver(Device device, int errorCode, int status) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putInt(EXTRA_OBJ1, errorCode);
        data.putInt(EXTRA_OBJ2, status);
        sendWithCode(CODE_PAIR_CONNECT_OVER, data);
    }

    @Override
    public void pairServicesDiscovered(Device device, boolean success) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putBoolean(EXTRA_OBJ1, success);
        sendWithCode(CODE_PAIR_SERVICES_DISCOVERED, data);
    }

    @Override
    public void pairServicesDiscoveredTimeout(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_PAIR_SERVICES_DISCOVERED_TIMEOUT, data);
    }

    @Override
    public void pairBindStart(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_PAIR_BIND_START, data);
    }

    @Override
    public void hidBindOver(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_HID_BIND_OVER, data);
    }

    @Override
    public void pairBindOver(Device device, boolean success) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putBoolean(EXTRA_OBJ1, success);
        sendWithCode(CODE_PAIR_BIND_OVER, data);
    }

    @Override
    public void pairDisconnect(Device device, boolean byUser) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putBoolean(EXTRA_OBJ1, byUser);
        sendWithCode(CODE_PAIR_DISCONNECT, data);
    }

    @Override
    public void pairDisconnectError(Device device, int errorCode, int status) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putInt(EXTRA_OBJ1, errorCode);
        data.putInt(EXTRA_OBJ2, status);
        sendWithCode(CODE_PAIR_DISCONNECT_ERROR, data);
    }

    /**
     * This overload and the click-mode overload below use different codes (401 and 408), which is
     * how the receiver tells which enum to rebuild.
     */
    @Override
    public void eventFired(Device device, MyntEvent event) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        // Sends name(), not a label, because the receiver restores the value with
        // MyntEvent.valueOf. Renaming a constant breaks decoding of broadcasts in flight.
        data.putString(EXTRA_OBJ1, event.name());
        sendWithCode(CODE_EVENT_FIRED, data);
    }

    @Override
    public void eventFired(Device device, MyntClickMode clickMode) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        // Uses Enum.name(), not getName(): for example, CLICK_PLAY_PAUSE is sent, not
        // "play_pause", to match MyntClickMode.valueOf on the receiving side.
        data.putString(EXTRA_OBJ1, clickMode.name());
        sendWithCode(CODE_EVENT_CLICK_MODE_FIRED, data);
    }

    @Override
    public void eventPasswordReceived(Device device, byte[] password) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putByteArray(EXTRA_OBJ1, password);
        sendWithCode(CODE_EVENT_PASSWORD_RECEIVED, data);
    }

    @Override
    public void eventInfoChanged(Device device, DeviceInfo info) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putParcelable(EXTRA_OBJ1, info);
        sendWithCode(CODE_EVENT_INFO_CHANGED, data);
    }

    @Override
    public void eventRssiChanged(Device device, int rssi) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putInt(EXTRA_OBJ1, rssi);
        sendWithCode(CODE_EVENT_RSSI_CHANGED, data);
    }

    @Override
    public void eventBatteryChanged(Device device, int battery) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putInt(EXTRA_OBJ1, battery);
        sendWithCode(CODE_EVENT_BATTERY_CHANGED, data);
    }

    @Override
    public void eventAlarmChanged(Device device, boolean alarm) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        data.putBoolean(EXTRA_OBJ1, alarm);
        sendWithCode(CODE_EVENT_ALARM_CHANGED, data);
    }

    /**
     * Carries only the device. The receiver passes it to the HID listener even when no event
     * listener is set.
     */
    @Override
    public void onHIDClickChanged(Device device) {
        if (!enabled) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(EXTRA_DEVICE, device);
        sendWithCode(CODE_EVENT_HID_CLICK_CHANGED, data);
    }

    /**
     * Adds the code to the same Bundle as the arguments, so one extras map carries both, and
     * dispatchIntent reads EXTRA_CODE from it.
     */
    private void sendWithCode(int code, Bundle data) {
        data.putInt(EXTRA_CODE, code);
        sendBundle(data);
    }

    /**
     * Every broadcast uses the single ACTION_EVENT action; the event type is told apart only by
     * EXTRA_CODE.
     */
    private void sendBundle(Bundle data) {
        Intent intent = new Intent(ACTION_EVENT);
        // Setting the package restricts delivery to receivers in this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtras(data);
        sendIntent(intent);
    }

    /**
     * Goes through the stored Context.
     */
    private void sendIntent(Intent intent) {
        context.sendBroadcast(intent);
    }

}
