/*
 * Plays a remote BLE device on Robolectric's Bluetooth shadows. addService builds the device's
 * services, and awaitGatt hands them to the shadow gatt once the library calls connectGatt.
 * awaitGatt also swaps the gatt's callback for Answering, which records writes and forwards each
 * answer to the library's own callback. Answers go out after ANSWER_DELAY_MS on a single radio
 * thread. Tests drive the device through advertise, acceptConnection, connectionState and notify.
 * They wait with awaitTrue or runFor, which keep the main looper running so the library's
 * main-thread work goes on.
 */
package com.melnovan.testing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.melnovan.ble.mynt.MyntUuids;
import com.melnovan.bluetooth.le.UuidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The BLE device that the tests play on Robolectric's Bluetooth shadows. Like a real device it
 * answers after each call returns, from another thread, and it records what it is sent.
 */
public class BleTestDevice {

    /**
     * Every answer and delayed event waits this long on the radio thread, so the library sees it
     * after its own call has returned.
     */
    public static final long ANSWER_DELAY_MS = 50;

    public final String address;
    public final BluetoothDevice device;
    /** Characteristic and descriptor writes, in the order the device saw them. */
    public final List<Write> writes = Collections.synchronizedList(new ArrayList<>());
    /** When false the device stays silent: no read, write, descriptor or RSSI answer comes. */
    public volatile boolean answering = true;

    /**
     * awaitGatt gives each new gatt all of these, so services must be added before the connection.
     */
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * A single thread, so answers reach the library in the order they were scheduled.
     */
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    /**
     * The newest gatt the library opened; client holds its original callback, to which Answering
     * forwards.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    public static class Write {
        public final UUID uuid;
        /** The characteristic written, or the one whose descriptor was written. */
        public final UUID characteristic;
        public final byte[] value;

        Write(UUID uuid, UUID characteristic, byte[] value) {
            this.uuid = uuid;
            this.characteristic = characteristic;
            // Cloned, so a later setValue on the same characteristic leaves a recorded write
            // unchanged.
            this.value = value == null ? null : value.clone();
        }
    }

    public BleTestDevice(String address, String name) {
        this.address = address;
        device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** Grants the app the Bluetooth permissions, as its manifest would. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
    }

    /** Grants the permissions and turns the adapter and the LE feature on. */
    public static void enableBluetooth() {
        grantPermissions();
        shadowOf(adapter()).setEnabled(true);
        shadowOf(context().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The adapter's state change as the platform broadcasts it. */
    public static void adapterState(int state) {
        context().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }

    /** Adds a service whose characteristics can be read, written and notified. */
    public BluetoothGattService addService(UUID serviceUuid, UUID... charUuids) {
        BluetoothGattService service = new BluetoothGattService(serviceUuid,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : charUuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets the client configuration descriptor, through which
            // notifications are switched on.
            c.addDescriptor(new BluetoothGattDescriptor(UuidUtils.clientConfigUuid,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        services.add(service);
        return service;
    }

    /**
     * Returns the characteristic from the first service with that UUID, or null when that service
     * lacks it. Only a missing service throws.
     */
    public BluetoothGattCharacteristic characteristic(UUID serviceUuid, UUID charUuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(serviceUuid)) {
                return s.getCharacteristic(charUuid);
            }
        }
        throw new IllegalArgumentException("no characteristic " + charUuid);
    }

    /** The value the device answers a read of this characteristic with. */
    public void setValue(UUID serviceUuid, UUID charUuid, byte[] value) {
        characteristic(serviceUuid, charUuid).setValue(value);
    }

    /** A MYNT advertising record: a name, then the serial in the manufacturer data, padded to 23 bytes. */
    public static byte[] myntRecord(String sn) {
        // Two AD structures. The first is length 3, type 9 (complete local name), then "MY". The
        // second's length, sn.length() + 3, covers type 0xFF (manufacturer data), two fixed bytes
        // and the serial. For "SN001" that length is 8, the serial fills bytes 8 to 12, and zeros
        // pad the rest. A serial over 15 characters doesn't fit in 23 bytes, and arraycopy throws.
        byte[] r = Arrays.copyOf(new byte[]{3, 9, 'M', 'Y', (byte) (sn.length() + 3), (byte) 0xFF, 0x34, 0x12}, 23);
        System.arraycopy(sn.getBytes(), 0, r, 8, sn.length());
        return r;
    }

    /** The services of a MYNT button in BLE mode: pairing, button, battery and alarm. */
    public void addMyntServices() {
        addService(MyntUuids.MYNT_SERVICE, MyntUuids.CHAR_1F01, MyntUuids.CHAR_1F02, MyntUuids.CHAR_1F03);
        addService(MyntUuids.FFE0_SERVICE, MyntUuids.FFE1_CHAR);
        addService(MyntUuids.BATTERY_SERVICE, MyntUuids.BATTERY_LEVEL);
        addService(MyntUuids.CHAR_1F10, MyntUuids.CHAR_1F11, MyntUuids.CHAR_1F12, MyntUuids.CHAR_1F13,
                MyntUuids.CHAR_1F14);
    }

    /** A scan result of this device with the given advertising record. */
    public ScanResult scanResult(byte[] record, int rssi) {
        return new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0);
    }

    /** Hands the result to every scan callback that the library registered, as the radio would. */
    public void advertise(byte[] record, int rssi) {
        // Fails after 2 s if no scan has registered a callback.
        awaitTrue(() -> !shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty(), 2000);
        // Iterates a copy, since a callback may stop the scan and leave the shadow's set during
        // the loop.
        for (ScanCallback cb : new ArrayList<>(shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks())) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult(record, rssi));
        }
    }

    /**
     * Waits for the library's connectGatt, gives the gatt the device's services and puts the
     * device between the gatt and the library's callback.
     */
    public BluetoothGatt awaitGatt() {
        awaitTrue(() -> !shadowOf(device).getBluetoothGatts().isEmpty(), 2000);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt; a reconnect opens another one, which must be wired up again.
        BluetoothGatt latest = gatts.get(gatts.size() - 1);
        // Only a gatt not yet seen is set up, so repeated calls add no service twice.
        if (latest != gatt) {
            gatt = latest;
            // The library's callback is saved before it is replaced below.
            client = shadowOf(gatt).getGattCallback();
            for (BluetoothGattService s : services) {
                shadowOf(gatt).addDiscoverableService(s);
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
            shadowOf(gatt).setGattCallback(new Answering());
        }
        return gatt;
    }

    /** The link comes up: the device accepts the connection. */
    public void acceptConnection() {
        awaitGatt();
        // The shadow reports the connection to Answering, which passes it on after the delay.
        shadowOf(gatt).notifyConnection(address);
    }

    /** The link state changes as the device reports it, with a status. */
    public void connectionState(int status, int newState) {
        awaitGatt();
        // Goes straight to the library's callback, skipping Answering's check for a closed gatt.
        later(() -> client.onConnectionStateChange(gatt, status, newState));
    }

    /** The device notifies a new value of a characteristic. */
    public void notify(UUID serviceUuid, UUID charUuid, byte... value) {
        // Needs a gatt from an earlier awaitGatt. The value is set on the radio thread, when the
        // notification is delivered.
        BluetoothGattCharacteristic c = gatt.getService(serviceUuid).getCharacteristic(charUuid);
        later(() -> {
            c.setValue(value);
            client.onCharacteristicChanged(gatt, c);
        });
    }

    /** The device notifies at once, on the calling thread (no race with the library's own setValue). */
    public void notifyNow(UUID serviceUuid, UUID charUuid, byte... value) {
        BluetoothGattCharacteristic c = gatt.getService(serviceUuid).getCharacteristic(charUuid);
        c.setValue(value);
        client.onCharacteristicChanged(gatt, c);
    }

    public void setRssi(int rssi) {
        awaitGatt();
        shadowOf(gatt).setRssi(rssi);
    }

    /** The last value written to the characteristic or descriptor, or null. */
    public byte[] lastWrite(UUID uuid) {
        // Iterating a synchronized list needs its lock, because the radio thread adds to it.
        synchronized (writes) {
            // Searched from the end for the newest write; the stored array itself is returned, not
            // a copy.
            for (int i = writes.size() - 1; i >= 0; i--) {
                if (writes.get(i).uuid.equals(uuid)) {
                    return writes.get(i).value;
                }
            }
        }
        return null;
    }

    public int writeCount(UUID uuid) {
        int n = 0;
        synchronized (writes) {
            for (Write w : writes) {
                if (w.uuid.equals(uuid)) {
                    n++;
                }
            }
        }
        return n;
    }

    public void awaitWrite(UUID uuid, byte... value) {
        awaitTrue(() -> Arrays.equals(lastWrite(uuid), value), 3000);
    }

    private void later(Runnable r) {
        radio.schedule(r, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    private void answer(Runnable r) {
        // When silent, the answer is dropped rather than delayed, so the library never gets that
        // callback.
        if (answering) {
            later(r);
        }
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs of real time. */
    public static void awaitTrue(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The looper runs before each check, so main-thread posts count. The condition is
            // tested before the deadline, so one met on the last pass still passes.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in " + timeoutMs + " ms");
            }
            try {
                // The sleep gives the radio thread time to deliver answers the condition may wait
                // on.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given real time. */
    public static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs at least one pass, even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Stands between the shadow gatt, which answers inside each call, and the library. */
    private class Answering extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The closed check runs at delivery, so closing during the delay still silences the
            // event.
            later(() -> {
                // as on a phone, a closed gatt hears no more of the link
                if (!shadowOf(g).isClosed()) {
                    client.onConnectionStateChange(g, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // Discovery doesn't go through answer, so it arrives even when the device is silent.
            later(() -> client.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            answer(() -> client.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Recorded before the answer is scheduled, so writes are logged even when the device
            // stays silent.
            writes.add(new Write(c.getUuid(), c.getUuid(), c.getValue()));
            answer(() -> client.onCharacteristicWrite(g, c, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // For a descriptor, uuid is the descriptor's UUID and characteristic its owner's.
            writes.add(new Write(d.getUuid(), d.getCharacteristic().getUuid(), d.getValue()));
            answer(() -> client.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            answer(() -> client.onDescriptorRead(g, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            answer(() -> client.onReadRemoteRssi(g, rssi, status));
        }
    }
}
