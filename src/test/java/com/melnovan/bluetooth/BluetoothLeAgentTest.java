/*
 * Drives BluetoothLeAgent against a simulated device: scanning, connecting, discovery, plain and
 * async reads, writes, notification and RSSI, and disconnect, followed by the failure paths. The
 * callback proxy records the method name with each argument: integers as they are, the test's
 * device as "d", and anything else as "x". Tests wait on those strings.
 */
package com.melnovan.bluetooth;

import static com.melnovan.testing.BleTestDevice.*;
import static org.junit.Assert.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melnovan.bluetooth.le.EventCallback2;
import com.melnovan.bluetooth.le.UuidUtils;
import com.melnovan.testing.BleTestDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeAgentTest {

    static final UUID S = UuidUtils.shortToUuid("fff0"), C = UuidUtils.shortToUuid("fff1");
    final List<String> calls = new CopyOnWriteArrayList<>();
    final BleTestDevice dev = new BleTestDevice("11:22:33:44:55:66", "D");
    final BluetoothDevice d = dev.device;
    final BluetoothLeAgent agent = new BluetoothLeAgent(context(), (BluetoothLeAgent.BluetoothLeAgentCallback)
            Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{BluetoothLeAgent.BluetoothLeAgentCallback.class}, (p, m, a) -> {
                        String s = m.getName();
                        for (Object o : a) {
                            s += "," + (o instanceof Integer ? o : o == d ? "d" : "x");
                        }
                        return calls.add(s);
                    }));

    void await(String call) {
        awaitTrue(() -> calls.contains(call), 3000);
    }

    @Test
    public void scansConnectsAndReachesTheDevice() {
        enableBluetooth();
        dev.addService(S, C).getCharacteristic(C).setValue(new byte[]{1});
        // The advertisement carries only a flags structure, and it is reported with its RSSI of
        // -50.
        agent.startScan(null, 300);
        dev.advertise(new byte[]{2, 1, 6}, -50);
        await("bleScanned,d,-50,x");

        // Connect success is checked only after discovery succeeds, so both callbacks must have
        // arrived by then.
        assertTrue(agent.connect(d));
        dev.acceptConnection();
        await("bleServicesDiscoveredSuccess,d");
        assertTrue(calls.contains("bleConnectSuccess,d"));
        assertTrue(agent.readValue(S, C, d));
        await("bleCharacteristicChanged,d,x,2,0");
        assertTrue(agent.writeValue(S, C, d, new byte[]{2}));
        dev.awaitWrite(C, new byte[]{2});
        assertTrue(agent.notification(S, C, d, true));
        await("bleDescriptorChanged,d,x,5,0");
        dev.setRssi(-60);
        assertTrue(agent.readRssi(d));
        await("bleRssiChanged,d,-60,0");
        List<Boolean> results = new CopyOnWriteArrayList<>();
        EventCallback2 cb = (e, ok) -> results.add(ok);
        // The && chain stops at the first false, so all four async calls are queued only if each
        // one is accepted; each then reports a single result within 1000 ms.
        assertTrue(agent.readValueAsync(S, C, d, 1000, cb) && agent.writeValueAsync(S, C, d, new byte[]{3}, 1000, cb)
                && agent.notificationAsync(S, C, d, false, 1000, cb) && agent.readRssiAsync(d, 1000, cb));
        awaitTrue(() -> results.size() == 4, 5000);
        assertFalse(results.contains(false));
        // The value given to disconnect, here 4, is echoed back in bleDisconnect.
        assertTrue(agent.disconnect(d, 4));
        await("bleDisconnect,d,4");
    }

    @Test
    public void failuresAndCallsBeforeConnection() {
        EventCallback2 cb = (e, ok) -> fail();
        byte[] v = {1};
        // Before any connection every call returns false and never reaches the callback, which
        // would fail the test.
        assertFalse(agent.readValue(S, C, d) || agent.writeValue(S, C, d, v) || agent.notification(S, C, d, true)
                || agent.readRssi(d) || agent.readValueAsync(S, C, d, 100, cb) || agent.readRssiAsync(d, 100, cb)
                || agent.writeValueAsync(S, C, d, v, 100, cb) || agent.notificationAsync(S, C, d, true, 100, cb)
                || agent.disconnect(d, 4));

        grantPermissions();
        // Reported at once, before Bluetooth is enabled, since it is checked without waiting.
        agent.startScan();
        assertTrue(calls.contains("bleScanFailed,100"));
        enableBluetooth();
        adapter().disable();
        // With the adapter off, connect returns false and the failure arrives through the
        // callback.
        assertFalse(agent.connect(d));
        await("bleConnectFailed,d,102,257");
        // the link comes up, then discovery fails and the link drops
        enableBluetooth();
        assertTrue(agent.connect(d));
        // Status 0 with state 2 brings the link up, but this device has no services, so discovery
        // fails; after that, reads are refused.
        dev.connectionState(0, 2);
        await("bleServicesDiscoveredFailed,d,0");
        assertFalse(agent.readValue(S, C, d));
        // A drop with status 8 is reported as a disconnect error that carries the 8.
        dev.connectionState(8, 0);
        await("bleDisconnectError,d,303,8");
    }

    @Test
    public void bluetoothOffIsHeardAfterAFailedConnect() {
        enableBluetooth();
        dev.addService(S, C);
        assertTrue(agent.connect(d));
        // Status 133 with state 2 is reported as a disconnect with 5. The agent can still connect
        // again, and it still hears the adapter turn off.
        dev.connectionState(133, 2);
        await("bleDisconnect,d,5");
        assertTrue(agent.connect(d));
        dev.acceptConnection();
        await("bleServicesDiscoveredSuccess,d");
        adapterState(BluetoothAdapter.STATE_OFF);
        await("bleStateChanged,10");
    }
}
