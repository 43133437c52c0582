/*
 * Static helpers for checking Bluetooth hardware, BLE support and adapter state, and for asking
 * the user or the system to turn the adapter on or off. Each adapter helper looks up the default
 * adapter and treats a missing one as unsupported or failed.
 */
package com.melnovan.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.RequiresPermission;

/**
 * Bluetooth utilities.
 *
 * <p>Provide some utilities to access bluetooth resources, like bluetooth
 * adapter and BLE etc.</p>
 */
public class BluetoothUtils {

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBleSupported(Context context) {
        // The API level is checked first because BLE APIs need Android 4.3, and the && stops
        // before the feature lookup on older releases.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public static void requestEnable(Context context) {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(i);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH)
    public static void requestEnableForResult(Activity activity, int requestCode) {
        Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer comes back to the activity's onActivityResult under the given
        // requestCode.
        activity.startActivityForResult(i, requestCode);
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public static boolean enableAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A true result only means the change was started. The adapter reports reaching STATE_ON
        // later through the state broadcast that BluetoothStateMonitor listens for.
        return adapter != null && adapter.enable();
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_ADMIN)
    public static boolean disableAdapter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.disable();
    }
}
