/*
 * Listener for changes of the Bluetooth adapter state, passed as a plain int.
 */
package com.melnovan.ble.mynt.callback;

/**
 * Bluetooth adapter state of the Mynt manager.
 */
public interface StateCallback {

    void bluetoothStateChanged(int state);
}
