/*
 * Wraps the adapter's HID host profile proxy. setEnabled(true) asks the adapter for the proxy,
 * which arrives later through onServiceConnected, and setEnabled(false) closes it. Until the proxy
 * is present every query and command degrades: the device list is null, the state is disconnected,
 * and connect and disconnect return false. The connect and disconnect commands look up the method
 * of that name on the proxy's runtime class and call it by reflection. Any failure there is logged
 * and returned as false.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Holds the adapter's HID host profile proxy. Its connect and disconnect calls are hidden by the
 * platform and reached by reflection.
 */
public class HidProfileManager implements BluetoothProfile.ServiceListener {

    /**
     * Log tag for failed reflective calls.
     */
    static final String TAG = HidProfileManager.class.getSimpleName();

    // BluetoothProfile.HID_HOST, hidden by the platform
    public static final int HID_HOST = 4;

    private Context context;
    /**
     * Null until onServiceConnected delivers it, and null again after onServiceDisconnected or
     * setEnabled(false).
     */
    private BluetoothProfile proxy;

    public HidProfileManager(Context context) {
        this.context = context;
    }

    /**
     * Gets the profile proxy, or closes it.
     */
    public void setEnabled(boolean enabled) {
        // Without an adapter, enabling and disabling both do nothing.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        if (enabled) {
            if (proxy == null) {
                // The request is asynchronous. Calls made right after it still see no proxy, and a
                // second enable before the proxy arrives requests it again.
                adapter.getProfileProxy(context, this, HID_HOST);
            }
        } else if (proxy != null) {
            // Clearing the field after closing lets a later enable request a fresh proxy.
            adapter.closeProfileProxy(HID_HOST, proxy);
            proxy = null;
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        // Only the HID host profile is stored. Other profiles are ignored.
        if (profile == HID_HOST) {
            this.proxy = proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == HID_HOST) {
            proxy = null;
        }
    }

    /**
     * @return the connected HID devices, null without a proxy
     */
    public List<BluetoothDevice> getConnectedDevices() {
        return proxy == null ? null : proxy.getConnectedDevices();
    }

    public int getConnectionState(BluetoothDevice device) {
        // Without a proxy every device reads as disconnected.
        return proxy == null ? BluetoothProfile.STATE_DISCONNECTED : proxy.getConnectionState(device);
    }

    public boolean connect(BluetoothDevice device) {
        return invoke("connect", device);
    }

    /**
     * Connects the device again unless it is connected already.
     */
    public boolean reconnect(BluetoothDevice device) {
        // A connected device returns true without a connect call. Any other state, including "no
        // proxy", goes to connect, which fails without a proxy.
        return getConnectionState(device) == BluetoothProfile.STATE_CONNECTED || connect(device);
    }

    public boolean disconnect(BluetoothDevice device) {
        return invoke("disconnect", device);
    }

    /**
     * Requires a public method with this name that takes one BluetoothDevice. A missing method, an
     * access error, an exception inside the call or a null result (which fails unboxing) all end
     * in the catch and give false.
     */
    private boolean invoke(String name, BluetoothDevice device) {
        if (proxy == null || device == null) {
            return false;
        }
        try {
            Method method = proxy.getClass().getMethod(name, BluetoothDevice.class);
            return (Boolean) method.invoke(proxy, device);
        } catch (Exception e) {
            Log.w(TAG, name + " failed: " + e);
            return false;
        }
    }
}
