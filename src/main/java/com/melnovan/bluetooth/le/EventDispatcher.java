/*
 * Runs GATT requests one at a time on its own thread. The public methods wrap each request in a
 * BleEvent and put it on an unbounded FIFO queue. run takes events in order, calls the matching
 * operation on the owning BleConnection, and passes the outcome to finishEvent. start must be used
 * rather than calling run directly, because run loops only while workerThread is the current
 * thread; shutdown clears that field and queues a TYPE_NONE event so a blocked take returns and
 * the loop ends.
 */
package com.melnovan.bluetooth.le;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melnovan.bluetooth.le.BleEvent.CharacteristicNotifyEvent;
import com.melnovan.bluetooth.le.BleEvent.CharacteristicReadEvent;
import com.melnovan.bluetooth.le.BleEvent.CharacteristicWriteEvent;
import com.melnovan.bluetooth.le.BleEvent.DescriptorReadEvent;
import com.melnovan.bluetooth.le.BleEvent.DescriptorWriteEvent;
import com.melnovan.bluetooth.le.BleEvent.RssiReadEvent;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class EventDispatcher extends Thread {

    /**
     * Volatile so the worker sees the null that shutdown writes from another thread.
     */
    private volatile Thread workerThread;
    private BlockingQueue<BleEvent> queue;
    private BleConnection owner;

    public EventDispatcher(BleConnection connection) {
        owner = connection;
        queue = new LinkedBlockingQueue<>();
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so the first loop check in run already passes.
        workerThread = this;
        super.start();
    }

    /**
     * Events still queued when the worker next checks workerThread are left unprocessed, and their
     * listeners are never called.
     */
    public void shutdown() {
        workerThread = null;
        // wakes the worker blocked in take() so it can leave the loop
        enqueue(new BleEvent());
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic, int timeoutMillis, EventCallback2 listener) {
        enqueue(new CharacteristicReadEvent(characteristic, timeoutMillis, listener));
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value, int timeoutMillis, EventCallback2 listener) {
        enqueue(new CharacteristicWriteEvent(characteristic, value, timeoutMillis, listener));
    }

    public void setCharacteristicNotify(BluetoothGattCharacteristic characteristic, boolean enabled, int timeoutMillis, EventCallback2 listener) {
        enqueue(new CharacteristicNotifyEvent(characteristic, enabled, timeoutMillis, listener));
    }

    public void readDescriptor(BluetoothGattDescriptor descriptor, int timeoutMillis, EventCallback2 listener) {
        enqueue(new DescriptorReadEvent(descriptor, timeoutMillis, listener));
    }

    public void writeDescriptor(BluetoothGattDescriptor descriptor, byte[] value, int timeoutMillis, EventCallback2 listener) {
        enqueue(new DescriptorWriteEvent(descriptor, value, timeoutMillis, listener));
    }

    public void readRssi(int timeoutMillis, EventCallback2 listener) {
        enqueue(new RssiReadEvent(timeoutMillis, listener));
    }

    /**
     * The queue has no capacity limit, so put never waits for space. If the calling thread is
     * interrupted, the event is not queued and its listener never runs.
     */
    public void enqueue(BleEvent event) {
        try {
            queue.put(event);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {

        try {

            Thread current = Thread.currentThread();
            while (workerThread == current) {

                // Blocks until an event arrives; an interrupt here ends the thread.
                BleEvent e = queue.take();

                // TYPE_NONE and unknown types match no case and are dropped without a callback.
                switch (e.type) {

                    case BleEvent.TYPE_CHARACTERISTIC_NOTIFY:
                        handleNotify((CharacteristicNotifyEvent) e);
                        break;

                    case BleEvent.TYPE_CHARACTERISTIC_READ:
                        handleCharacteristicRead((CharacteristicReadEvent) e);
                        break;

                    case BleEvent.TYPE_CHARACTERISTIC_WRITE:
                        handleCharacteristicWrite((CharacteristicWriteEvent) e);
                        break;

                    case BleEvent.TYPE_DESCRIPTOR_READ:
                        handleDescriptorRead((DescriptorReadEvent) e);
                        break;

                    case BleEvent.TYPE_DESCRIPTOR_WRITE:
                        handleDescriptorWrite((DescriptorWriteEvent) e);
                        break;

                    case BleEvent.TYPE_REMOTE_RSSI_READ:
                        handleRssiRead((RssiReadEvent) e);
                        break;

                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a positive handle, a success is replaced by whether the device's ack came within the
     * handle's time. A failure instead calls disableOperationType. The listener, if any, always
     * receives the final result.
     */
    private void finishEvent(BleEvent e, boolean result, int operationType, UUID uuid) {

        // A handle of 0 or less passes the operation's own result straight to the listener. With
        // handle 500 and a successful read, result becomes owner.enqueueOperation(500,
        // TYPE_CHARACTERISTIC_READ, uuid).
        if (e.handle > 0) {

            if (result) {
                result = owner.enqueueOperation(e.handle, operationType, uuid);
            } else {
                owner.disableOperationType(100);
            }
        }

        if (e.listener != null) {
            e.listener.onResult(e, result);
        }
    }

    private void handleCharacteristicRead(CharacteristicReadEvent e) {

        boolean result = owner.readCharacteristic(e.characteristic);

        finishEvent(e, result, BleEvent.TYPE_CHARACTERISTIC_READ, e.characteristic.getUuid());
    }

    @SuppressLint("NewApi")
    private void handleCharacteristicWrite(CharacteristicWriteEvent e) {

        // The value is set only now, on the worker thread, right before the characteristic goes to
        // owner.writeCharacteristic, so a write queued behind another cannot replace that value
        // before its turn.
        e.characteristic.setValue(e.value);

        boolean result = owner.writeCharacteristic(e.characteristic);

        finishEvent(e, result, BleEvent.TYPE_CHARACTERISTIC_WRITE, e.characteristic.getUuid());
    }

    private void handleNotify(CharacteristicNotifyEvent e) {

        boolean result = owner.setNotification(e.characteristic, e.enabled);

        finishEvent(e, result, BleEvent.TYPE_CHARACTERISTIC_NOTIFY, e.characteristic.getUuid());
    }

    private void handleDescriptorRead(DescriptorReadEvent e) {

        boolean result = owner.readDescriptor(e.descriptor);

        finishEvent(e, result, BleEvent.TYPE_DESCRIPTOR_READ, e.descriptor.getUuid());
    }

    @SuppressLint("NewApi")
    private void handleDescriptorWrite(DescriptorWriteEvent e) {

        // As with characteristic writes, the value is applied at dispatch time, not when the event
        // was queued.
        e.descriptor.setValue(e.value);

        boolean result = owner.writeDescriptor(e.descriptor);

        finishEvent(e, result, BleEvent.TYPE_DESCRIPTOR_WRITE, e.descriptor.getUuid());
    }

    private void handleRssiRead(RssiReadEvent e) {

        boolean result = owner.readRemoteRssi();

        // RSSI is not tied to an attribute, so no UUID is passed.
        finishEvent(e, result, BleEvent.TYPE_REMOTE_RSSI_READ, null);
    }

}
