/*
 * Wraps BLE scanning and per-device GATT connections behind one callback interface. Scan results
 * pass from BleScanner through scanCallback to the agent's callback. Connections are held in a map
 * with one BleConnection per BluetoothDevice. Each connect call gives that connection a listener
 * bound to the device, so its state changes, errors and read or write results reach the callback
 * tagged with that device. The read, write and notification calls work only once a connection
 * reports itself connected and the requested service and characteristic are found. Adapter on/off
 * broadcasts are watched only while at least one connection attempt is live, which is tracked by a
 * shared counter.
 */
package com.melnovan.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import com.melnovan.bluetooth.le.BleConnection;
import com.melnovan.bluetooth.le.BleScanner;
import com.melnovan.bluetooth.le.EventCallback2;
import com.melnovan.bluetooth.le.LeState;

import java.util.HashMap;
import java.util.UUID;

/**
 * Bluetooth Low Energy agent.
 *
 * It provides a set of job functions for BLE stuff, like search devices,
 * connect to device, service and characteristic discovery, and etc.
 */
@TargetApi(18)
public class BluetoothLeAgent implements BluetoothStateListener {

    /**
     * Everything the agent reports. Connection, characteristic, descriptor and RSSI methods carry
     * the device they concern, so one callback can serve many devices, while state changes and
     * scan failures apply to the adapter.
     */
    public interface BluetoothLeAgentCallback {

        // device discovery related.
        void bleStateChanged(int state);
        void bleScanFailed(int error);
        void bleScanned(BluetoothDevice device, int rssi, byte[] data);

        // device connection related.
        void bleConnectSuccess(BluetoothDevice device);
        void bleConnectFailed(BluetoothDevice device, int errorCode, int status);
        void bleServicesDiscoveredSuccess(BluetoothDevice device);
        void bleServicesDiscoveredFailed(BluetoothDevice device, int status);
        void bleServicesDiscoveredTimeout(BluetoothDevice device);
        void bleDisconnect(BluetoothDevice device, int reason);
        void bleDisconnectError(BluetoothDevice device, int errorCode, int status);

        // characteristic and rssi related
        void bleCharacteristicChanged(BluetoothDevice device,
                BluetoothGattCharacteristic characteristic, int operation, int status);
        void bleDescriptorChanged(BluetoothDevice device,
                BluetoothGattDescriptor descriptor, int operation, int status);
        void bleRssiChanged(BluetoothDevice device, int rssi, int status);
    }

    static final String TAG = BluetoothLeAgent.class.getName();

    private Context context;
    private BluetoothLeAgentCallback callback;
    private BluetoothStateMonitor stateMonitor;

    private BleScanner scanner;
    private HashMap<BluetoothDevice, BleConnection> connectors;

    private int activeCount = 0;    // connection attempts (state 1) not yet disconnected (state 4)

    /**
     * Both arguments are required because every scan and connection result is forwarded to the
     * callback. The state monitor is created here but only starts listening when the first
     * connection attempt reaches the connecting state.
     */
    public BluetoothLeAgent(Context context, BluetoothLeAgentCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException("unspecified context or callback");
        }

        this.context = context;
        this.callback = callback;

        stateMonitor = new BluetoothStateMonitor(context);
        scanner = new BleScanner(context);

        connectors = new HashMap<>();
    }

    // ----------------------------------------------------------------------
    // device discovery related.
    // ----------------------------------------------------------------------

    private BleScanner.ScanListener scanCallback = new BleScanner.ScanListener() {

        @Override
        public void onScanStart() {
        }

        // Scan results are passed on unchanged, while the scan start and stop events are dropped,
        // so the callback only learns of found devices and errors.
        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi, byte[] rec) {
            callback.bleScanned(device, rssi, rec);
        }

        @Override
        public void onScanStop() {
        }

        @Override
        public void onScanError(int errorCode) {
            callback.bleScanFailed(errorCode);
        }
    };

    /**
     * Start to scan BLE devices with specified service uuids.
     * @param serviceUUIDs  specified service uuids.
     * @param timeoutMillis  scanning period.
     */
    public void startScan(UUID[] serviceUUIDs, long timeoutMillis) {
        // The scanner receives the shared scanCallback, so results from every startScan overload
        // end up in bleScanned and bleScanFailed.
        scanner.startScan(serviceUUIDs, scanCallback, timeoutMillis);
    }

    /**
     * Start to scan BLE devices with specified service uuids.
     * @param serviceUUIDs  specified service uuids.
     */
    public void startScan(UUID[] serviceUUIDs) {
        // Same as the timed overload, with -1 in place of a scanning period.
        scanner.startScan(serviceUUIDs, scanCallback, -1);
    }

    /**
     * Start to scan BLE devices.
     */
    public void startScan() {
        startScan(null);
    }

    /**
     * Stop BLE scanning.
     */
    public void stopScan() {
        scanner.stopScan();
    }

    // ----------------------------------------------------------------------
    // device connection related.
    // ----------------------------------------------------------------------

    /**
     * Connect to a device.
     */
    public boolean connect(BluetoothDevice device) {
        // Connections are reused: a device already in the map keeps its BleConnection, so
        // reconnecting does not create a second one. Because BluetoothDevice equality follows the
        // device address, two instances for the same address share one entry.
        BleConnection connector = getConnector(device);
        if (connector == null) {
            connector = new BleConnection(context);
            connectors.put(device, connector);
        }

        // A fresh listener bound to this device is built on every call. The returned boolean is
        // only what the connection reports for starting; progress and failure arrive later through
        // the listener's state and error callbacks.
        return connector.connect(device.getAddress(), createConnectorCallback(device));
    }

    /**
     * Disconnect connection.
     */
    public boolean disconnect(BluetoothDevice device, int disconnectType) {
        // Returns true whenever a connection exists for the device, whatever the disconnect itself
        // does. The map entry stays, so a later connect reuses it.
        BleConnection connector = getConnector(device);
        if (connector != null) {
            connector.disconnect(disconnectType);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Read a characteristic.
     */
    public boolean readValue(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device) {
        // Reads, writes and notification changes share one pattern: the connection must report
        // connected, and then the service and characteristic are looked up on it. A missing
        // connection or characteristic returns false without calling the device. The returned
        // boolean only says whether the connection accepted the request, not the value itself.
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                return connector.readCharacteristic(chara);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Write a characteristic.
     */
    public boolean writeValue(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device, byte[] value) {
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                // The bytes are stored on the looked-up characteristic before it is handed to the
                // write.
                chara.setValue(value);
                return connector.writeCharacteristic(chara);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Write the characteristic's notification state.
     */
    public boolean notification(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device, boolean enabled) {
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                // Only the characteristic and the flag are passed; any descriptor work needed to
                // change notifications is left to the connection.
                return connector.setNotification(chara, enabled);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Read device's rssi.
     */
    public boolean readRssi(BluetoothDevice device) {
        BleConnection connector = getConnector(device);
        // RSSI reads accept a connection that is still connecting, unlike the characteristic
        // calls, which need isConnected. No service lookup is involved.
        if (connector != null && connector.isConnectingOrConnected()) {
            return connector.readRemoteRssi();
        }
        return false;
    }

    /**
     * Async read characteristic.
     */
    public boolean readValueAsync(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device,
            int timeoutMillis, EventCallback2 cb) {
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                // The async variants differ from the plain ones only in handing a timeout and an
                // EventCallback2 to the connection; the readiness and lookup checks are the same.
                return connector.readCharacteristicAsync(chara, timeoutMillis, cb);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Async write characteristic.
     */
    public boolean writeValueAsync(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device, byte[] value,
            int timeoutMillis, EventCallback2 cb) {
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                // The value is both set on the characteristic and passed separately to the async
                // write.
                chara.setValue(value);
                return connector.writeCharacteristicAsync(chara, value, timeoutMillis, cb);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Async write the notification state of the characteristic.
     */
    public boolean notificationAsync(
            UUID serviceUuid, UUID characteristicUuid, BluetoothDevice device, boolean enabled,
            int timeoutMillis, EventCallback2 cb) {
        BleConnection connector = getConnector(device);
        if (isConnectorReady(connector)) {
            BluetoothGattCharacteristic chara = findCharacteristic(
                    connector, serviceUuid, characteristicUuid);
            if (chara != null) {
                return connector.setNotificationAsync(chara, enabled, timeoutMillis, cb);
            } else {
                Log.w(TAG, "not found: " + characteristicUuid);
            }
        }

        return false;
    }

    /**
     * Async read device's rssi.
     */
    public boolean readRssiAsync(BluetoothDevice device, int timeoutMillis, EventCallback2 cb) {
        BleConnection connector = getConnector(device);
        if (connector != null && connector.isConnectingOrConnected()) {
            return connector.processAsync(timeoutMillis, cb);
        }
        return false;
    }

    // ----------------------------------------------------------------------
    // internal functions.
    // ----------------------------------------------------------------------

    private boolean isConnected(BluetoothDevice device) {
        return isConnectorReady(getConnector(device));
    }

    /**
     * Logs a warning on every refusal, which covers both a device that was never connected and one
     * whose connection is not yet, or no longer, connected.
     */
    private boolean isConnectorReady(BleConnection connector) {
        if (connector != null && connector.isConnected()) {
            return true;
        } else {
            Log.w(TAG, "Should succeed to connect firstly.");
            return false;
        }
    }

    /**
     * Public so callers can reach the BleConnection directly; returns null for a device that was
     * never passed to connect.
     */
    public BleConnection getConnector(BluetoothDevice device) {
        return connectors.get(device);
    }

    private BleConnection removeConnector(BluetoothDevice device) {
        return connectors.remove(device);
    }

    public BluetoothGattService getService(BluetoothDevice device, UUID serviceUuid) {
        return findService(getConnector(device), serviceUuid);
    }

    /**
     * A null connection gives null rather than an exception, so lookups for unknown devices simply
     * report not found.
     */
    private BluetoothGattService findService(
            BleConnection connector, UUID serviceUuid) {
        if (connector == null) {
            return null;
        } else {
            return connector.getService(serviceUuid);
        }
    }

    public BluetoothGattCharacteristic getCharacteristic(
            BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        return findCharacteristic(getConnector(device), serviceUuid, characteristicUuid);
    }

    /**
     * Returns null if the connection, the service or the characteristic is missing; callers treat
     * null as not found and log it.
     */
    private BluetoothGattCharacteristic findCharacteristic(
            BleConnection connector, UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattService service = findService(connector, serviceUuid);
        if (service == null) {
            return null;
        } else {
            return service.getCharacteristic(characteristicUuid);
        }
    }

    /**
     * Counts live connection attempts across all devices and keeps the adapter state monitor
     * registered while any exist: the first attempt registers it and the last disconnect
     * unregisters it. For example, two devices connecting raise the count to 2. The first
     * disconnect drops it to 1 and monitoring continues; the second drops it to 0 and the monitor
     * is unregistered. The method is synchronized so that concurrent state callbacks do not lose
     * an update.
     */
    private synchronized void acquire() {
        if (activeCount == 0) {
            stateMonitor.registerListener(this);
        }
        activeCount++;
    }

    /**
     * Must pair with an earlier acquire, because the monitor is unregistered only when the count
     * reaches exactly 0.
     */
    private synchronized void release() {
        activeCount--;
        if (activeCount == 0) {
            stateMonitor.unregisterListener();
        }
    }

    // ----------------------------------------------------------------------
    // bluetooth adapter state monitoring
    // ----------------------------------------------------------------------

    @Override
    public void onBluetoothOff() {
        // These adapter callbacks fire only while the monitor is registered, that is, while at
        // least one connection attempt is live, so an app with no connections hears no
        // bleStateChanged.
        callback.bleStateChanged(BluetoothAdapter.STATE_OFF);
    }

    @Override
    public void onBluetoothTurningOn() {
        callback.bleStateChanged(BluetoothAdapter.STATE_TURNING_ON);
    }

    @Override
    public void onBluetoothOn() {
        callback.bleStateChanged(BluetoothAdapter.STATE_ON);
    }

    @Override
    public void onBluetoothTurningOff() {
        callback.bleStateChanged(BluetoothAdapter.STATE_TURNING_OFF);
    }

    // ----------------------------------------------------------------------
    // device and bluetooth adapter's callback match
    // ----------------------------------------------------------------------

    private BleConnection.GattEventListener createConnectorCallback(final BluetoothDevice device) {
        return new BleConnection.GattEventListener() {

            @Override
            public void onStateChanged(int newState, int status) {
                // Connection states are turned into callback events by stage. Connecting only
                // takes a monitor reference. Discovering means the link is up and is reported as
                // connect success, and connected means services were found and is reported as
                // discovery success.
                switch (newState) {
                    case BleConnection.STATE_CONNECTING:
                        acquire();
                        break;

                    case BleConnection.STATE_DISCOVERING:
                        callback.bleConnectSuccess(device);
                        break;

                    case BleConnection.STATE_CONNECTED:
                        callback.bleServicesDiscoveredSuccess(device);
                        break;

                    case BleConnection.STATE_DISCONNECTED:
                        // The disconnect callback runs before release, so the adapter monitor is
                        // still registered while the callback handles the disconnect.
                        callback.bleDisconnect(device, status);
                        release();
                        break;

                    case 5:
                        callback.bleServicesDiscoveredTimeout(device);
                        break;

                    default:
                        // other state is ignored.
                        break;
                }
            }

            @Override
            public void onError(int errorCode, int status) {
                // Errors are grouped by stage. Unsupported hardware, adapter off, a failed connect
                // and a bad address all count as connect failures, and a failed discovery has its
                // own callback. An abnormal disconnect is reported with its code, and any other
                // code is dropped.
                switch (errorCode) {
                    case LeState.ERROR_BLE_NOT_SUPPORTED:
                    case LeState.ERROR_BLUETOOTH_NOT_SUPPORTED:
                    case LeState.ERROR_BLUETOOTH_OFF:
                    case LeState.ERROR_CONNECT_FAILED:
                    case LeState.ERROR_ADDRESS_INVALID:
                        callback.bleConnectFailed(device, errorCode, status);
                        break;

                    case LeState.ERROR_DISCOVER_FAILED:
                        callback.bleServicesDiscoveredFailed(device, status);
                        break;

                    case LeState.ERROR_DISCONNECT_ABNORMAL:
                        callback.bleDisconnectError(device, errorCode, status);
                        break;

                    default:
                        break;
                }
            }

            // Characteristic, descriptor and RSSI results are forwarded with the device added,
            // leaving operation and status untouched.
            @Override
            public void onCharacteristicResult(
                    BluetoothGattCharacteristic characteristic, int operation, int status) {
                callback.bleCharacteristicChanged(device, characteristic, operation, status);
            }

            @Override
            public void onDescriptorResult(
                    BluetoothGattDescriptor descriptor, int operation, int status) {
                callback.bleDescriptorChanged(device, descriptor, operation, status);
            }

            @Override
            public void onRssiRead(int rssi, int status) {
                callback.bleRssiChanged(device, rssi, status);
            }
        };
    }
}
