/*
 * Base for Bluetooth LE state classes. It holds the context and a lazily obtained default adapter,
 * and defines integer result codes grouped by hundreds for adapter, scan and connection failures.
 * checkBluetoothState returns one of these codes.
 */
package com.melnovan.bluetooth.le;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melnovan.bluetooth.BluetoothUtils;

public abstract class LeState {

    public static final int SUCCESS = 0;

    public static final int ERROR_BLE_NOT_SUPPORTED = 100;
    public static final int ERROR_BLUETOOTH_NOT_SUPPORTED = 101;
    public static final int ERROR_BLUETOOTH_OFF = 102;

    public static final int ERROR_SCAN_FAILED = 200;

    public static final int ERROR_CONNECT_FAILED = 300;
    public static final int ERROR_ADDRESS_INVALID = 301;
    public static final int ERROR_DISCOVER_FAILED = 302;


    public static final int ERROR_DISCONNECT_ABNORMAL = 303;

    protected Context context;
    protected BluetoothAdapter adapter;


    public LeState(Context context) {
        this.context = context;
    }

    protected int checkBluetoothState() {

        // The support check and adapter lookup run only until an adapter is found; after that,
        // each call only tests whether Bluetooth is enabled.
        if (adapter == null) {

            // Checked first, so a device without LE support reports ERROR_BLE_NOT_SUPPORTED before
            // any adapter lookup.
            if (!BluetoothUtils.isBleSupported(context)) {
                return ERROR_BLE_NOT_SUPPORTED;
            }

            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                return ERROR_BLUETOOTH_NOT_SUPPORTED;
            }
        }


        if (!adapter.isEnabled()) {
            return ERROR_BLUETOOTH_OFF;
        }

        return SUCCESS;
    }

}
