/*
 * Turns adapter state broadcasts into calls on a single BluetoothStateListener. registerListener
 * sets the target and adds one receiver for adapter state changes, and unregisterListener removes
 * that receiver. Only the four on and off states are forwarded.
 */
package com.melnovan.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateMonitor {

    private Context context;
    private BluetoothStateListener listener;
    private StateReceiver stateReceiver;

    public BluetoothStateMonitor(Context context) {
        this.context = context;
    }

    public void registerListener(BluetoothStateListener listener) {
        // The listener is replaced even when the receiver already exists, so a second
        // registerListener switches delivery to the new listener without adding a second receiver.
        this.listener = listener;
        if (stateReceiver == null) {
            stateReceiver = new StateReceiver();
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(stateReceiver, filter);
        }
    }

    public void unregisterListener() {
        if (stateReceiver != null) {
            context.unregisterReceiver(stateReceiver);
            // Clearing the field lets a later registerListener add the receiver again; the
            // listener reference itself is kept.
            stateReceiver = null;
        }
    }

    private class StateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is ignored.
            final int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case BluetoothAdapter.STATE_OFF:
                    listener.onBluetoothOff();
                    break;

                case BluetoothAdapter.STATE_TURNING_ON:
                    listener.onBluetoothTurningOn();
                    break;

                case BluetoothAdapter.STATE_ON:
                    listener.onBluetoothOn();
                    break;

                case BluetoothAdapter.STATE_TURNING_OFF:
                    listener.onBluetoothTurningOff();
                    break;

                default:
                    // not care.
                    break;
            }
        }
    }
}
