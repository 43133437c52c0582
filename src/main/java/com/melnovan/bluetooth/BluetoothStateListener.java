/*
 * Four callbacks, one for each adapter state: off, turning on, on and turning off.
 */
package com.melnovan.bluetooth;

/**
 * Receives the adapter state changes that BluetoothStateMonitor observes.
 */
public interface BluetoothStateListener {

    void onBluetoothOff();

    void onBluetoothTurningOn();

    void onBluetoothOn();

    void onBluetoothTurningOff();
}
