/*
 * Receives each dispatched event's final result on EventDispatcher's worker thread.
 */
package com.melnovan.bluetooth.le;

public interface EventCallback2 {

    void onResult(BleEvent event, boolean success);
}
