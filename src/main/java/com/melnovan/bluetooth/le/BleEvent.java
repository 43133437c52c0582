/*
 * Describes one queued GATT request. A base event carries the operation type, a handle and an
 * optional EventCallback2, and each nested subclass fixes the type through its constructor and
 * adds the characteristic, descriptor, value or flag that its request needs. EventDispatcher
 * switches on type and casts to the matching subclass, so type and class must stay paired. A plain
 * BleEvent keeps TYPE_NONE, which matches no dispatcher case and serves as the wake-up event on
 * shutdown. The toString overrides name the attribute by its short UUID and show values in
 * space-separated hex.
 */
package com.melnovan.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import com.melnovan.bluetooth.bytes.ByteUtils;

public class BleEvent {

    /**
     * Type codes select the dispatcher's handler and are also passed on as the operation type in
     * finishEvent, so each must stay distinct.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_CHARACTERISTIC_NOTIFY = 1;
    public static final int TYPE_CHARACTERISTIC_READ = 2;
    public static final int TYPE_CHARACTERISTIC_WRITE = 3;
    public static final int TYPE_DESCRIPTOR_READ = 4;
    public static final int TYPE_DESCRIPTOR_WRITE = 5;
    public static final int TYPE_REMOTE_RSSI_READ = 6;


    public int type;
    /**
     * The time in ms the dispatcher waits for the device's ack once the request is sent. A
     * handle of 0 skips that wait.
     */
    public int handle;
    /**
     * May be null, in which case the dispatcher reports nothing for this event.
     */
    public EventCallback2 listener;

    public BleEvent() {
        this(TYPE_NONE, 0, null);
    }

    public BleEvent(int type, int handle, EventCallback2 listener) {
        this.type = type;
        this.handle = handle;
        this.listener = listener;
    }

    @Override
    public String toString() {
        return "event type: " + type;
    }

    public static class RssiReadEvent extends BleEvent {

        public RssiReadEvent(int handle, EventCallback2 listener) {
            super(TYPE_REMOTE_RSSI_READ, handle, listener);
        }

        @Override
        public String toString() {
            return "rssi read";
        }
    }

    public static class DescriptorWriteEvent extends BleEvent {

        public BluetoothGattDescriptor descriptor;
        /**
         * Held by reference: the dispatcher hands it to the descriptor's setValue only when the
         * event is processed, so edits to the array before then change what is written.
         */
        public byte[] value;

        public DescriptorWriteEvent(BluetoothGattDescriptor descriptor, byte[] value, int handle, EventCallback2 listener) {
            super(TYPE_DESCRIPTOR_WRITE, handle, listener);
            this.descriptor = descriptor;
            this.value = value;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public String toString() {
            // A null value prints as "null", because bytesToHex returns null for it.
            return String.format("desc write: %s, value: %s", UuidUtils.getShortUuid(descriptor.getUuid()), ByteUtils.bytesToHex(value));
        }
    }

    public static class DescriptorReadEvent extends BleEvent {

        public BluetoothGattDescriptor descriptor;

        public DescriptorReadEvent(BluetoothGattDescriptor descriptor, int handle, EventCallback2 listener) {
            super(TYPE_DESCRIPTOR_READ, handle, listener);
            this.descriptor = descriptor;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public String toString() {
            return String.format("desc read: %s", UuidUtils.getShortUuid(descriptor.getUuid()));
        }
    }

    public static class CharacteristicNotifyEvent extends BleEvent {

        public BluetoothGattCharacteristic characteristic;
        /**
         * Passed unchanged, together with the characteristic, to the owner's setNotification call.
         */
        public boolean enabled;

        public CharacteristicNotifyEvent(BluetoothGattCharacteristic characteristic, boolean enabled, int handle, EventCallback2 listener) {
            super(TYPE_CHARACTERISTIC_NOTIFY, handle, listener);
            this.characteristic = characteristic;
            this.enabled = enabled;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public String toString() {
            return String.format("chara notify: %s, enabled: %s", UuidUtils.getShortUuid(characteristic.getUuid()), enabled);
        }
    }

    public static class CharacteristicWriteEvent extends BleEvent {

        public BluetoothGattCharacteristic characteristic;
        /**
         * Held by reference and set on the characteristic only when the dispatcher processes the
         * event.
         */
        public byte[] value;

        public CharacteristicWriteEvent(BluetoothGattCharacteristic characteristic, byte[] value, int handle, EventCallback2 listener) {
            super(TYPE_CHARACTERISTIC_WRITE, handle, listener);
            this.characteristic = characteristic;
            this.value = value;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public String toString() {
            return String.format("chara write: %s, value: %s", UuidUtils.getShortUuid(characteristic.getUuid()), ByteUtils.bytesToHex(value));
        }
    }

    public static class CharacteristicReadEvent extends BleEvent {

        public BluetoothGattCharacteristic characteristic;

        public CharacteristicReadEvent(BluetoothGattCharacteristic characteristic, int handle, EventCallback2 listener) {
            super(TYPE_CHARACTERISTIC_READ, handle, listener);
            this.characteristic = characteristic;
        }

        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
        @Override
        public String toString() {
            return "chara read: " + UuidUtils.getShortUuid(characteristic.getUuid());
        }
    }

}
